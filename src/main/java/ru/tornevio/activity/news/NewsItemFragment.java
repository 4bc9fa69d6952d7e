/*
 * Shows one post in a three-child flipper that moves between loading, content and error views.
 * onCreateView wires the views and calls loadNewsItem once. If the post already has content and an
 * author, it is rendered at once; otherwise BackgroundService fetches it, and PostContentReceiver
 * stores the result through the callback and then renders it. showPost builds the HTML off the
 * main thread through NewsUtils and loads it into the WebView. Each finished page load requests
 * related posts, which RelatedNewsRequestReceiver lists and sizes. setNewsItem and setCallback
 * must therefore be called before the view is created. Receivers are attached in onCreateView and
 * cleared in onDestroy, where mContext is also nulled so late async results are ignored.
 */
package ru.tornevio.activity.news;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.android.apps.iosched.util.DetachableResultReceiver;

import java.util.ArrayList;

import ru.tornevio.R;
import ru.tornevio.activity.CommentsActivity;
import ru.tornevio.activity.ShowNewsActivity;
import ru.tornevio.adapter.RelatedPostAdapter;
import ru.tornevio.command.ErrorProcessor;
import ru.tornevio.command.GetPostsContentCommand;
import ru.tornevio.command.GetRelatedPostsCommand;
import ru.tornevio.dto.PostDto;
import ru.tornevio.service.BackgroundService;
import ru.tornevio.util.SLog;
import ru.tornevio.widget.ScrollViewListenerHideActionBar;

public class NewsItemFragment extends Fragment  {
    private static final String NEWS_ITEM_NAME = "newsItem";

    private ViewFlipper flipper;
    private WebView webView;
    private ActionBar actionbar;
    private Context mContext;
    private ScrollView scrollView;
    private float actionBarHeight;
    private ProgressBar progressBar;
    private float previousScrollY = 0;
    private NewsUtils newsUtils;
    private LinearLayout relatedContainer;
    private ListView relatedListView;
    private RelatedPostAdapter relatedPostAdapter;
    private PostDto newsItem;
    private NewsItemFragmentCallback callback;
    private LinearLayout commentButton;
    /**
     * Holds the two result receivers for background requests. It is created and attached in
     * onCreateView and detached in onDestroy.
     */
    private ActivityState state;
    private LinearLayout webViewContainer;

    /**
     * These values are child indices in the flipper and must match the child order in
     * fragment_news_item.
     */
    public static final int VIEW_NEWS_LOADING = 0;
    public static final int VIEW_NEWS_DATA = 1;
    public static final int VIEW_NEWS_ERROR = 2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        SLog.d("HITECH", "NewsItemFragment onCreateView");
        // Nulled in onDestroy. The async paths check it to tell whether the fragment is still
        // alive.
        mContext = getActivity();
        newsUtils = new NewsUtils(getActivity());
        View rootView = inflater.inflate(R.layout.fragment_news_item, container, false);
        this.state = new ActivityState();
        // Attached before loadNewsItem runs, so a content reply arriving from the background
        // service already has a receiver.
        this.state.attach();
        flipper = (ViewFlipper)rootView.findViewById(R.id.show_news_item_view_flipper);
        Animation animationFlipIn = AnimationUtils.loadAnimation(mContext, R.anim.alphain_anim);
        flipper.setAnimation(animationFlipIn);
        progressBar = (ProgressBar)rootView.findViewById(R.id.show_news_item_progress_bar);
        scrollView = (ScrollView) rootView.findViewById(R.id.news_scroll);
        // The layout may have no scroll view. The action-bar hiding listener is only added when
        // one is found.
        if (scrollView != null) {
            SLog.d("HITECH", "scrollView addOnScrollChangedListener");
            scrollView.getViewTreeObserver().addOnScrollChangedListener(new ScrollViewListenerHideActionBar(mContext, scrollView, getActivity().getActionBar()));
        }
        commentButton = (LinearLayout) rootView.findViewById(R.id.to_comment_button);
        commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click before a post is set does nothing. Otherwise the whole PostDto goes to
                // the comments screen.
                if (newsItem != null) {
                    Intent intent = new Intent(mContext, CommentsActivity.class);
                    intent.putExtra("POSTDTO", newsItem);
                    startActivityForResult(intent, CommentsActivity.COMMENT_ACTIVITY);
                }
            }
        });

        webView = (WebView)rootView.findViewById(R.id.show_news_item_webview);
        webViewContainer = (LinearLayout)rootView.findViewById(R.id.web_view_container);
        relatedContainer = (LinearLayout)rootView.findViewById(R.id.related_post_container);
        relatedListView = (ListView)rootView.findViewById(R.id.related_post_list_view);
        relatedPostAdapter = new RelatedPostAdapter(getActivity(), new ArrayList<PostDto>());
        relatedListView.setAdapter(relatedPostAdapter);
        relatedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object obj = relatedPostAdapter.getItem(position);
                if (obj instanceof PostDto) {
                    Intent intent = new Intent(getActivity(), ShowNewsActivity.class);
                    // Under the same key, this extra carries only the related post's id as a
                    // String, not a PostDto.
                    intent.putExtra("POSTDTO", ((PostDto)obj).getId().toString());
                    getActivity().startActivity(intent);
                }
            }
        });


        // The only call that starts loading. A post set after this point is not loaded by the code
        // shown here.
        loadNewsItem();

        SLog.d("HITECH", "onCreateView finished");
        return rootView;
    }

    /**
     * A FragmentStatePagerAdapter passes true to the page that becomes current. So the menu setup,
     * statistics and viewed marking run each time this page comes to the front, not once per
     * fragment.
     */
    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);
        if (visible) {
            if (callback != null && newsItem != null) {
                initMenuView(newsItem);
                callback.sendStatistics(newsItem);
                callback.setViewed(newsItem);
            }
        }
    }

    /**
     * With no callback, none of the comments, favourite or share actions are set up.
     */
    private void initMenuView(PostDto newsItem) {
        if(callback != null) {
            callback.initPostComments(newsItem);
            callback.initPostFavoriteButton(newsItem);
            callback.initShareAction(newsItem);
        }
    }

    /**
     * The result arrives asynchronously at relatedNewsReceiver. After onDestroy, mContext is null
     * and no request is sent.
     */
    public void showRelatedNews(Integer post_id) {
        SLog.d("HITECH", "showRelatedNews");
        if(mContext != null) {
            BackgroundService.request(mContext, state.relatedNewsReceiver, new GetRelatedPostsCommand(post_id));
        } else {
            SLog.d("HITECH", "showRelatedNews no context");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SLog.d("HITECH", "NewsItemFragment on destroy");
        // Detaching clears both receivers, so replies that arrive later do not reach this
        // fragment's views.
        state.detach();
        mContext = null;
    }

    public void setCallback(NewsItemFragmentCallback callback) {
        this.callback = callback;
    }

    public void setNewsItem(PostDto newsItem) {
        this.newsItem = newsItem;
    }

    private void loadNewsItem() {
        // Content and author must both be present to skip the fetch. With no post at all, nothing
        // is requested and the flipper keeps its first child.
        if (newsItem != null) {
            SLog.d("HITECH", "NewsItemFragment newsItem tags: " + newsItem.getTags());
            if ((newsItem.getContent() != null) && (newsItem.getAuthor() != null)) {
                showPost(newsItem);
            } else {
                SLog.d("POSTLOAD", "Start Loading post: "+ newsItem.getId());
                BackgroundService.request(mContext,
                        state.postContentReceiver,
                        new GetPostsContentCommand(newsItem));
            }
        } else {
            SLog.d("HITECH", "NewsItemFragment newsItem is null, waiting for it");
        }
    }

    private void showPost(final PostDto postItem) {
        // The data child set here is replaced at once: by the loading child when there is content,
        // and by the error child otherwise.
        flipper.setDisplayedChild(VIEW_NEWS_DATA);
        if (postItem != null && postItem.getContent() != null) {
            flipper.setDisplayedChild(VIEW_NEWS_LOADING);
            SLog.d("POSTLOAD", "Start preparing post in webWew: "+ newsItem.getId());
            // The HTML is built off the main thread. The result is either the HTML String or
            // null, which switches the flipper to the error view.
            new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] objects) {
                    return newsUtils.newsObjectToHtmlContent(postItem);
                }

                @Override
                protected void onPostExecute(Object object) {
                    SLog.d("POSTLOAD", "Finish preparing post in webWew: "+ newsItem.getId());
                    // A page left before its HTML is ready has no context any more: nothing to show.
                    if (mContext == null) {
                        return;
                    }

                    if(object == null) {
                        Toast.makeText(mContext, getString(R.string.error_downloading_news_item_content), Toast.LENGTH_SHORT).show();
                        flipper.setDisplayedChild(VIEW_NEWS_ERROR);
                    } else {
                        flipper.setDisplayedChild(VIEW_NEWS_DATA);
                        String textData = (String) object;
                        // These settings are applied on every successful build, just before the
                        // page is loaded.
                        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
                        webView.setDrawingCacheQuality(WebView.DRAWING_CACHE_QUALITY_HIGH);
                        webView.setBackgroundColor(NewsConstants.NEWS_BG_COLOR);
                        webView.getSettings().setJavaScriptEnabled(NewsConstants.WEBVIEW_SETTINGS_JS_ENABLED);
                        webView.getSettings().setAllowFileAccess(NewsConstants.WEBVIEW_SETTINGS_ALLOW_FILE_ACCESS);
                        // These two setters exist only from API 16. They stop scripts in a
                        // file-based page from reading other file URLs or reaching any other
                        // origin.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            webView.getSettings().setAllowFileAccessFromFileURLs(false);
                            webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
                        }
                        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
                        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                        // The base URL makes relative image and stylesheet references in the
                        // generated HTML resolve to raw resources. The null argument means no
                        // history URL.
                        webView.loadDataWithBaseURL(NewsConstants.LOAD_NEWS_ITEM_BASE_URL, textData, NewsConstants.LOAD_NEWS_ITEM_MIME_TYPE, NewsConstants.LOAD_NEWS_ITEM_ENCODING, null);
                        SLog.d("POSTLOAD", "setWebViewClient webWew: "+ newsItem.getId());
                        webView.setWebViewClient(new WebViewClient() {
                            @Override
                            public void onLoadResource(WebView view, String url) {
                                SLog.d("POSTLOAD", "onLoadResource (" + url + ") webWew: "+ newsItem.getId());
                                super.onLoadResource(view, url);
                            }

                            @Override
                            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                                SLog.d("POSTLOAD", "onPageStarted webWew: "+ newsItem.getId());
                                super.onPageStarted(view, url, favicon);
                            }

                            @Override
                            public void onPageFinished(WebView view, String url) {
                                super.onPageFinished(view, url);
                                SLog.d("POSTLOAD", "onPageFinished webWew: "+ newsItem.getId());
                                SLog.d("POSTLOAD", "relatedListView visivility: "+ newsItem.getId());

                                // Every page-finished event sends a new related-posts request, and
                                // each successful result replaces the adapter's list.
                                showRelatedNews(newsItem.getId());
                            }

                            @Override
                            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                // For example, a link ending in CommentNews opens CommentsActivity
                                // for a result, but only while the fragment still has a context.
                                // Any other URL goes to NewsUtils.processUrl.
                                if (url.endsWith(NewsConstants.COMMENTSHOW_SUFIX)){
                                    if(mContext != null) {
                                        Intent intent = new Intent(mContext, CommentsActivity.class);
                                        intent.putExtra("POSTDTO", postItem);
                                        startActivityForResult(intent, CommentsActivity.COMMENT_ACTIVITY);
                                    }
                                } else {
                                    newsUtils.processUrl(url, postItem);
                                }
                                // Returning true means the WebView never navigates away from the
                                // post itself.
                                return true;
                            }
                        });
                    }
                }
            }.execute();
        } else {
            // Reached when the post or its content is null, for example when a fetched PostDto
            // comes back without content.
            Toast.makeText(mContext, getString(R.string.error_downloading_news_item_content), Toast.LENGTH_SHORT).show();
            flipper.setDisplayedChild(VIEW_NEWS_ERROR);
        }
    }

    /**
     * The fetched post is saved only through the callback. With no callback, it is rendered but
     * not stored.
     */
    private void updatePostContent(PostDto postWithContent) {
        if(callback != null) {
            callback.updatedPostInDb(postWithContent);
        }
    }

    /**
     * Switches straight to the content child without checking whether any content has been loaded.
     */
    public void makeProgressInvisible() {
        flipper.setDisplayedChild(VIEW_NEWS_DATA);
    }

    /**
     * Implemented by the host: statistics, viewed marking and menu setup run from
     * setMenuVisibility, and updatedPostInDb runs after content is fetched.
     */
    public interface NewsItemFragmentCallback {
        void sendStatistics(PostDto postItem);
        void setViewed(PostDto postItem);
        void initShareAction(PostDto postItem);
        void initPostComments(PostDto postItem);
        void initPostFavoriteButton(PostDto postItem);
        void updatedPostInDb(PostDto postDto);
    }


    /**
     * The single Handler is built on the thread that creates this object, which is the main thread
     * in onCreateView, so both receivers deliver results there.
     */
    private class ActivityState {
        DetachableResultReceiver postContentReceiver;
        DetachableResultReceiver relatedNewsReceiver;

        public ActivityState() {
            Handler handler = new Handler();
            postContentReceiver = new DetachableResultReceiver(handler);
            relatedNewsReceiver = new DetachableResultReceiver(handler);
        }

        /**
         * Each call installs new receiver instances, which replace any set before.
         */
        public void attach() {
            postContentReceiver.setReceiver(new PostContentReceiver());
            relatedNewsReceiver.setReceiver(new RelatedNewsRequestReceiver());
        }

        public void detach() {
            postContentReceiver.clearReceiver();
            relatedNewsReceiver.clearReceiver();
        }
    }

    private class RelatedNewsRequestReceiver implements DetachableResultReceiver.Receiver {
        public RelatedNewsRequestReceiver() {

        }

        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case BackgroundService.STATUS_ERROR: {
                    // On any error the related block is hidden, whatever code is reported.
                    relatedContainer.setVisibility(View.GONE);
                    int code = resultData.getInt("CODE");
                    switch (code) {
                       default:
                            break;
                    }
                    break;
                }
                case BackgroundService.STATUS_FINISHED: {
                    ArrayList<PostDto> resultList = (ArrayList<PostDto>) resultData.getSerializable("RESULT");
                    SLog.d("HITECH", "related news recieve " + resultList.size());

                    // An empty result hides the block instead of showing an empty list.
                    if(resultList.size() == 0) {
                        relatedContainer.setVisibility(View.GONE);
                    } else {
                        relatedContainer.setVisibility(View.VISIBLE);
                        // Clearing first means each reply, one per page-finished event, replaces
                        // the old rows instead of adding to them.
                        relatedPostAdapter.clear();
                        relatedPostAdapter.addAll(resultList);
                        relatedPostAdapter.notifyDataSetChanged();

                        // Measure every item so the list can be sized to show all rows inside the scroll view
                        int totalHeight = 0;
                        for (int j = 0; j < relatedPostAdapter.getCount(); j++) {
                            // Each row is inflated fresh, with no view to reuse, and measured with
                            // an unbounded spec, so it reports its natural height.
                            View listItem = relatedPostAdapter.getView(j, null, relatedListView);
                            listItem.setLayoutParams(new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT));
                            listItem.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                            totalHeight += listItem.getMeasuredHeight();
                        }
                        ViewGroup.LayoutParams params = relatedListView.getLayoutParams();
                        // The height adds one divider more than the row count. For example, three
                        // rows of 100 px each with a 2 px divider give 300 + 2 * 4 = 308 px.
                        params.height = totalHeight + (relatedListView.getDividerHeight() * (relatedListView.getCount() + 1));
                        relatedListView.setLayoutParams(params);
                        relatedListView.requestLayout();
                    }
                    break;
                }
            }
        }
    }

    private class PostContentReceiver implements DetachableResultReceiver.Receiver {
        public PostContentReceiver() {
        }

        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case BackgroundService.STATUS_ERROR: {
                    // Only a server error shows a specific toast. Any error code still switches to
                    // the error child.
                    int code = resultData.getInt("CODE");
                    switch (code) {
                        case ErrorProcessor.SERVER_ERROR:
                            Toast.makeText(NewsItemFragment.this.getActivity(), getString(R.string.error_server),  Toast.LENGTH_SHORT).show();
                            break;
                    }
                    flipper.setDisplayedChild(VIEW_NEWS_ERROR);
                    break;
                }
                case BackgroundService.STATUS_FINISHED: {
                    SLog.d("POSTLOAD", "Data geted from server" + newsItem.getId());
                    PostDto postWithContent = (PostDto) resultData.getSerializable("RESULT");
                    // The post is stored through the callback before it is rendered. showPost
                    // shows the error child if the result has no content.
                    updatePostContent(postWithContent);
                    showPost(postWithContent);
                    break;
                }
            }
        }
    }
}
