/*
 * Shows a paged news list with pull-to-refresh, an optional header slider of featured posts and
 * banner rows supplied by a server. Every posts load asks the server first through
 * BackgroundService, merges that page into the local database, then reads the page back from the
 * database and appends it. A server error skips straight to the database read, so the list only
 * ever shows rows returned by a database read. Which page is read depends on shared flags: an
 * empty list gets the first page, freshNewsRequest gets posts newer than the first entry, and
 * anything else gets posts older than the last. loadingInProgress keeps these chains from
 * overlapping, and the ActivityState receivers carry each step's result back to the fragment.
 */
package ru.tornevio.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.android.apps.iosched.util.DetachableResultReceiver;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.tornevio.HitechApp;
import ru.tornevio.R;
import ru.tornevio.activity.BaseSlidingMenuActivity;
import ru.tornevio.activity.ShowNewsActivity;
import ru.tornevio.activity.ShowNewsSwipeActivity;
import ru.tornevio.adapter.PostAdapter;
import ru.tornevio.adapter.SliderPostAdapter;
import ru.tornevio.command.ErrorProcessor;
import ru.tornevio.command.GetPostsAfterCommand;
import ru.tornevio.command.GetPostsBeforeCommand;
import ru.tornevio.command.GetPostsCommand;
import ru.tornevio.command.GetPostsContentCommand;
import ru.tornevio.command.GetXboxPostsCommand;
import ru.tornevio.command.dbcommand.ComparePostsFromServerAndDbCommand;
import ru.tornevio.command.dbcommand.GetLocalPostsFromDbAfterCommand;
import ru.tornevio.command.dbcommand.GetLocalPostsFromDbBeforeCommand;
import ru.tornevio.command.dbcommand.GetLocalPostsFromDbCommand;
import ru.tornevio.command.dbcommand.GetLocalSliderPostsFromDbCommand;
import ru.tornevio.command.dbcommand.SavePostInDbCommand;
import ru.tornevio.command.dbcommand.UpdateSlideInDb;
import ru.tornevio.command.parser.PostsWithCountParser;
import ru.tornevio.data.BannerData;
import ru.tornevio.dialog.LongClickDialog;
import ru.tornevio.dto.PostDto;
import ru.tornevio.dto.SliderPostDto;
import ru.tornevio.network.ConnectionStatus;
import ru.tornevio.service.BackgroundService;
import ru.tornevio.util.SLog;
import ru.tornevio.widget.CustomSwipeToRefresh;
import ru.tornevio.widget.PostListView;

/**
 * Also serves as the swipe layout's refresh listener. onRefresh pulls newer posts into the
 * existing list instead of reloading it, unless the connection has just come back.
 */
public class AllNewsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Child indexes of the ViewFlipper; they must match the order of its children in the layout.
     */
    private static final int SHOW_NEWS = 0;
    private static final int SHOW_PROGRESS = 1;
    private static final int SHOW_ERROR = 2;
    /**
     * Page size passed to every server and database posts request, whether for the first page or
     * for newer or older pages.
     */
    private static final int COUNT_POST_ON_PAGE = 10;
    /**
     * Number of featured posts requested for the header slider, from the server and from the
     * database alike.
     */
    private static final int SLIDER_POST_COUNT = 5;
    /**
     * Holds the result receivers that carry each background step's outcome back to this fragment.
     */
    protected ActivityState state;
    /**
     * Raw list of PostDto rows, shared with postsAdapter. It is re-sorted after each merge, and
     * its first and last entries supply the dates that anchor newer-page and older-page requests,
     * so it must hold only PostDto.
     */
    protected ArrayList allPosts;
    protected PostAdapter postsAdapter;
    private SliderPostAdapter recentPostsAdapter;
    /**
     * True only when no tag filter is given. In that case the list has one header row, so each
     * list position is one past the adapter index.
     */
    protected boolean showHeaderSlider;
    /**
     * Tag filter from the launching intent. Null means the unfiltered feed, which has the slider.
     */
    protected String tagName = null;
    private PostListView allPostsListView;
    private CustomSwipeToRefresh swipeLayout;
    private View headerSlider;
    private ViewFlipper flipper;
    private PostDto longClickPost;
    private BaseSlidingMenuActivity ctx;
    private LongClickDialog longClickDialog;
    private UpdateIsReadableBroadcastReceiver receiver;
    /**
     * Set while a pull-to-refresh fetches posts newer than the first one. It makes getPostsFromDb
     * read the newer page, and it keeps an empty result from ending paging.
     */
    protected boolean freshNewsRequest = false;
    /**
     * Cleared by a connection error on the posts request or by any error on the slider request.
     * While false, refreshSliderPost skips the server, and onRefresh uses it to notice that the
     * network has returned.
     */
    protected boolean hasInternetConnection = true;
    /**
     * Guards the load chain so that refreshes and scroll-triggered loads don't start a second
     * request while one is running. Each end of the chain must clear it again.
     */
    protected boolean loadingInProgress = false;
    /**
     * Taken from the intent's LOAD_LOCAL extra. When true, the slider is read from the database
     * only.
     */
    protected boolean loadLocal = false;
    /**
     * Cleared when an older-page request returns nothing, which stops the scroll listener from
     * asking again until the next pull-to-refresh.
     */
    protected boolean hasNextPage = true;
    private Long pagesCount = new Long(1);
    /**
     * Total post count from the last server result. It stays null until one arrives, and it
     * decides which detail screen an item click opens.
     */
    protected Long count_total;

    private CirclePageIndicator mIndicator;
    private ViewPager mPager;
    /**
     * Banner lists keyed by their list position, set when the banner download finishes. Null until
     * then.
     */
    private HashMap<Integer, List<BannerData>> bannerMap;


    public AllNewsFragment() {
    }


    public static AllNewsFragment newInstance() {
        AllNewsFragment f = new AllNewsFragment();
        return f;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The receivers are attached here, before onActivityCreated sends the first requests, so
        // those results already have handlers.
        state = new ActivityState();
        state.attach();

        // Read flags set on other screens arrive as local broadcasts and are copied onto the
        // matching posts in this list.
        receiver = new UpdateIsReadableBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("ru.tornevio.ACTION_SET_NEWS_READED");
        filter.addAction("ru.tornevio.ACTION_SET_NEWS_COMMENTS_READED");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filter);

        loadLocal = getActivity().getIntent().getBooleanExtra("LOAD_LOCAL", false);
        tagName = getActivity().getIntent().getStringExtra("TAG_NAME");

        if (tagName != null) {
            showHeaderSlider = false;
        } else {
            showHeaderSlider = true;
        }

        allPosts = new ArrayList();


        // The banner download runs alongside the first posts load. Banners are applied to the
        // adapter whenever they arrive.
        downloadBanners();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes from each receiver the handler set in attach, so later results are no longer
        // passed to this fragment's handler classes.
        state.detach();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    }


    @Override
    public void onResume() {
        SLog.d("HITECH", "AllNewsFragment onResume");
        super.onResume();
        hasInternetConnection = true;
        // An empty list here means either the first start or an earlier load that found nothing,
        // so both the list and the slider are requested again. refreshNewsList ignores the call
        // while its first load is still running.
        if (allPosts.size() == 0) {
            refreshNewsList();
            refreshSliderPost();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.all_news_fragment, container, false);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The host activity must be a BaseSlidingMenuActivity. ctx is used for the connectivity
        // check in onRefresh.
        ctx = (BaseSlidingMenuActivity) getActivity();
        allPostsListView = (PostListView) getView().findViewById(R.id.all_news_fragment_list);
        // The adapter is built over the same allPosts list, so changes to allPosts appear after
        // notifyDataSetChanged.
        postsAdapter = new PostAdapter(getActivity(), allPosts);
        flipper = (ViewFlipper) getView().findViewById(R.id.all_news_view_flipper);


        // Added before setAdapter below. With this header, list position 0 is the slider and posts
        // start at position 1.
        if (showHeaderSlider) {
            headerSlider = getActivity().getLayoutInflater().inflate(R.layout.recent_news_fragment, null);
            allPostsListView.addHeaderView(headerSlider, null, false);
        }


        swipeLayout = (CustomSwipeToRefresh) getView().findViewById(R.id.swipe_container);
        swipeLayout.shouldDelayChildPressedState();
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(R.color.main_green, R.color.main_green, R.color.main_green, R.color.main_green);


        allPostsListView.setAdapter(postsAdapter);
        allPostsListView.setOnItemClickListener(onItemListClick);
        allPostsListView.setOnItemLongClickListener(onItemListLongClick);
        allPostsListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView arg0, int arg1) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // True when the last row is on screen; for example, with 10 rows, first visible 6
                // and 4 visible, 6 + 4 == 10. The check fires on every scroll event, so
                // loadBottomNews relies on loadingInProgress to send one request at a time.
                if (visibleItemCount > 0 && (firstVisibleItem + visibleItemCount) == totalItemCount) {
                    if (hasNextPage) {
                        // An empty list gets no older-page request, because there is no last post
                        // to anchor it.
                        if (allPosts.size() == 0) {
                        } else {
                            SLog.d("HITECH", "Scroll buttom");
                            loadBottomNews();
                        }
                    }
                }
            }
        });
        // The first posts load starts as soon as the views exist. The slider is fetched only for
        // the unfiltered feed, which has the header.
        refreshNewsList();
        if (tagName == null) {
            refreshSliderPost();
        }
    }

    // Maps a list position to the post index, skipping the header and banner rows before it
    private int getPositionWithoutBannerData(int position) {
        SLog.d("HITECH", "getPositionWithoutBannerData, real position " + position);
        int realPosition = position;
        int dif = 0;
        if (showHeaderSlider) {
            realPosition--;
            SLog.d("HITECH", "getPositionWithoutBannerData showHeaderSlider realPosition = " + realPosition);
        }

        // Each banner key below the header-adjusted position removes one row, however many banners
        // share that key. Example: with the header shown and keys 2 and 6, position 5 becomes 4,
        // only key 2 is below 4, and the post index is 3.
        if (bannerMap != null) {
            for (Integer i : bannerMap.keySet()) {
                SLog.d("HITECH", "getPositionWithoutBannerData bannerMap key = " + i);
                if (i < realPosition)
                    dif++;
            }
            SLog.d("HITECH", "getPositionWithoutBannerData renderedWithBanners diff = " + dif);
        }

        return realPosition - dif;
    }

    private AdapterView.OnItemClickListener onItemListClick = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // pos, the index with the header and banner rows removed, is what the swipe screen
            // receives. position, used for the adapter lookup below, drops only the header row.
            final int pos = getPositionWithoutBannerData(position);
            if (showHeaderSlider) {
                position--;
            }

            // A click past the adapter's last item is moved back one row. The lookup below returns
            // quietly on an out-of-range index or a null item.
            if (position >= postsAdapter.getCount()) {
                position--;
            }

            Object obj;
            try {
                obj = postsAdapter.getItem(position);

                if (obj == null) {
                    return;
                }
            } catch (IndexOutOfBoundsException e) {
                return;
            }

            if (obj instanceof PostDto) {

                // Without a total count from the server, the single-post screen opens with only
                // the post id. Once a count is known, the swipe screen opens with pos, the total
                // and the tag filter if one is set.
                if (count_total == null) {
                    Intent intent = new Intent(getActivity(), ShowNewsActivity.class);
                    intent.putExtra("POSTDTO", ((PostDto) obj).getId());

                    getActivity().startActivity(intent);

                } else {
                    Intent intent = new Intent(getActivity(), ShowNewsSwipeActivity.class);

                    intent.putExtra("NEWS_EXTRA", pos);
                    SLog.d("HITECH", "Put totalCount(" + count_total + ") into intent");
                    intent.putExtra("POSTS_COUNT", count_total.intValue());
                    if (tagName != null) {
                        intent.putExtra("TAG_NAME", tagName);
                    }

                    getActivity().startActivity(intent);
                }
            } else if (obj instanceof BannerData) {
                BannerData objBannerDto = (BannerData) obj;
                Intent viewIntent =
                        new Intent("android.intent.action.VIEW",
                                Uri.parse(objBannerDto.getUrl()));
                HitechApp.sendUiEventGoogleStatistics("BannerClicked", objBannerDto.getUrl());
                HitechApp.sendYandexStatistics("BannerClicked: " + objBannerDto.getUrl());
                startActivity(viewIntent);
            }
        }
    };

    private AdapterView.OnItemLongClickListener onItemListLongClick = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
            Object obj;
            try {
                // Only the header row is subtracted here, not banner rows.
                if (showHeaderSlider) {
                    obj = postsAdapter.getItem(position - 1);
                } else {
                    obj = postsAdapter.getItem(position);
                }
            } catch (IndexOutOfBoundsException e) {
                return false;
            }

            // Returning true consumes the long press, so no item click follows. Non-post rows
            // return false.
            if (obj instanceof PostDto) {
                PostDto objPostDto = (PostDto) obj;
                longClickPost = objPostDto;

                // The pressed post is kept in longClickPost for dialogClickListener, which acts on
                // it when a dialog entry is tapped.
                longClickDialog = new LongClickDialog(getActivity(), longClickPost, dialogClickListener);
                longClickDialog.show();

                return true;
            }
            return false;
        }
    };

    public View.OnClickListener dialogClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            switch (v.getId()) {
                // Shares the title and URL as plain text through any app that accepts ACTION_SEND.
                case R.id.dialog_long_click_linear_share: {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, longClickPost.getTitle() + " " + longClickPost.getUrl()
                            + " (via @SampleNewsApp)");
                    startActivity(shareIntent);
                    longClickDialog.cancel();
                    break;
                }
                case R.id.dialog_long_click_linear_favorite: {
                    // The flag is flipped and saved in the background with no result receiver, so
                    // the outcome of the save isn't reported here.
                    longClickPost.setIsFavorite(!longClickPost.getIsFavorite());
                    BackgroundService.request(getActivity(), null, new SavePostInDbCommand(longClickPost));

                    // The matching entry in allPosts is found through indexOf, which uses equals.
                    // The flag is copied onto that entry so the row shows the new state even if it
                    // is a different object.
                    int index = allPosts.indexOf(longClickPost);
                    Object obj = allPosts.get(index);
                    if (obj instanceof PostDto) {
                        PostDto objPostDto = (PostDto) obj;
                        objPostDto.setIsFavorite(longClickPost.getIsFavorite());
                    }
                    postsAdapter.notifyDataSetChanged();
                    // A post without content gets it downloaded. PostSaverBroadcastReceiver then
                    // stores the post with its content in the database.
                    if (longClickPost.getContent() == null) {
                        BackgroundService.request(getActivity(), state.postSaverReceiver, new GetPostsContentCommand(
                                longClickPost));
                    }
                    longClickDialog.cancel();
                    break;
                }
                default:
                    break;
            }
        }
    };

    private void loadBottomNews() {
        // Skipped while any load is running. The flag is cleared again at the end of the chain, in
        // showPosts or in a receiver's error branch.
        if (!loadingInProgress) {
            SLog.d("HITECH", "loadBottomNews");
            loadingInProgress = true;
            PostDto lastPost = getLastPost();
            if (lastPost != null) {
                // Requests up to COUNT_POST_ON_PAGE posts older than the last post's date. The
                // result takes the same compare-and-database path as every other posts load.
                if (tagName != null) {
                    BackgroundService.request(getActivity(), state.postsReceiver, new GetPostsBeforeCommand(
                            COUNT_POST_ON_PAGE, lastPost.getDate(), tagName));
                } else {
                    BackgroundService.request(getActivity(), state.postsReceiver, new GetPostsBeforeCommand(
                            COUNT_POST_ON_PAGE, lastPost.getDate()));
                }
            } else {
                // With nothing to anchor on, the flag is released at once.
                loadingInProgress = false;
            }
        }
    }

    private PostDto getLastPost() {
        // After sorting, the last entry anchors older-page requests.
        if (allPosts.size() != 0) {
            return (PostDto) allPosts.get(allPosts.size() - 1);
        } else {
            return null;
        }
    }

    private PostDto getFirstPost() {
        // After sorting, the first entry anchors fresh-post requests.
        if (allPosts.size() != 0) {
            return (PostDto) allPosts.get(0);
        } else {
            return null;
        }

    }

    private void refreshSliderPost() {
        // The database path is also the fallback after a slider error or an empty server result,
        // so those cases show the last stored slider posts.
        if (loadLocal) {
            SLog.d("HITECH", "refreshSliderPost loadLocal");
            getSliderPostsFromDb();
        } else if (hasInternetConnection) {
            SLog.d("HITECH", "refreshSliderPost get from server");
            BackgroundService.request(getActivity(), state.sliderPostReciever, new GetXboxPostsCommand(
                    SLIDER_POST_COUNT));
        }
    }


    protected void refreshNewsList() {
        SLog.d("HITECH", "refreshNewsList");
        if (!loadingInProgress) {
            // The progress child replaces the list until showPosts or a receiver switches the
            // flipper back.
            flipper.setDisplayedChild(SHOW_PROGRESS);

            loadingInProgress = true;
            // Clearing the list first makes getPostsFromDb take its first-page branch when the
            // chain reaches it.
            allPosts.clear();
            if (tagName != null) {
                BackgroundService.request(getActivity(), state.postsReceiver, new GetPostsCommand(
                        COUNT_POST_ON_PAGE, tagName));
            } else {

                BackgroundService.request(getActivity(), state.postsReceiver, new GetPostsCommand(
                        COUNT_POST_ON_PAGE));
            }
        }
    }

    private void getPostsFromDb() {
        // local post
        loadingInProgress = true;
        // The branch follows the current list: an empty list reads the first page,
        // freshNewsRequest reads posts after the first entry's date, and anything else reads posts
        // before the last entry's date. The flag is set again here because this is also entered
        // from a receiver after a server error.
        SLog.d("HITECH", "getPostsFromDb local page " + pagesCount);
        // first page
        if (allPosts.size() == 0) {
            BackgroundService.request(getActivity(), state.getLocalPostsReceiver, new GetLocalPostsFromDbCommand(
                    new Long(COUNT_POST_ON_PAGE), tagName));
        } else if (freshNewsRequest) {
            // get new posts
            PostDto firstPost = getFirstPost();
            // Fresh-post reads start from the date of the first entry.
            BackgroundService.request(getActivity(), state.getLocalPostsReceiver, new GetLocalPostsFromDbAfterCommand(
                    new Long(COUNT_POST_ON_PAGE), firstPost.getDate(), tagName));
        } else {
            PostDto lastPost = getLastPost();
            BackgroundService.request(getActivity(), state.getLocalPostsReceiver, new GetLocalPostsFromDbBeforeCommand(
                    new Long(COUNT_POST_ON_PAGE), lastPost.getDate(), tagName));
        }
    }

    private void showSliderResult(ArrayList<SliderPostDto> resultList) {
        // Only the unfiltered feed has a header slider to fill. For a tagged feed, the result is
        // dropped.
        if (tagName == null) {

            SLog.d("HITECH", "showSliderResult " + String.valueOf(resultList.size()));


            SLog.d("HITECH", "showSliderResult: initial recentPostsAdapter ");
            // A new adapter is built for each result and replaces the pager's previous one.
            recentPostsAdapter = new SliderPostAdapter(getActivity(), resultList);

            // The pager and indicator are looked up inside the header once, then reused.
            if (mPager == null) {
                mPager = ((ViewPager) headerSlider.findViewById(R.id.recent_news_pager));
            }
            mPager.setAdapter(recentPostsAdapter);
            recentPostsAdapter.notifyDataSetChanged();

            if (mIndicator == null) {
                mIndicator = (CirclePageIndicator) headerSlider.findViewById(R.id.recent_news_indicator);
            }
            mIndicator.setViewPager(mPager);
            // An empty result hides the pager instead of showing a blank slider.
            if (resultList.size() == 0) {
                mPager.setVisibility(View.GONE);
            } else {
                mPager.setVisibility(View.VISIBLE);
            }

        }
    }

    private void setRefreshMenuLoading(final boolean loading) {
    }

    private void setSwipeRefreshLoading(final boolean loading) {
        // Null before onActivityCreated has found the swipe layout.
        if (swipeLayout != null) {
            swipeLayout.setRefreshing(loading);
        }
    }

    private void showPosts(ArrayList<PostDto> resultList) {

        // Every database result ends the pull-to-refresh spinner, whatever it contains.
        setSwipeRefreshLoading(false);

        if (resultList.size() == 0) {

            // no news
            if (allPosts.size() == 0) {
                // Nothing to show at all, so the error view replaces the list. The load is over,
                // so a pull or a resume can start the next one.
                flipper.setDisplayedChild(SHOW_ERROR);
                freshNewsRequest = false;
                loadingInProgress = false;
                return;
            } else {

                // show old news
                if (!freshNewsRequest) {
                    // An empty older page means the end of the feed, so the footer loader is
                    // hidden and hasNextPage stops further scroll loads. An empty fresh page only
                    // means there is nothing new, so paging stays on.
                    allPostsListView.showLoading(false);
                    hasNextPage = false;
                }
            }
        } else {
            // New rows are appended and the whole list is re-sorted, so fresh posts move to
            // wherever PostDto's ordering places them.
            allPosts.addAll(resultList);
            Collections.sort(allPosts);
        }

        // Both flags are reset on each path that reaches here, so the next refresh or scroll load
        // can start.
        freshNewsRequest = false;


        loadingInProgress = false;
        postsAdapter.notifyDataSetChanged();
        flipper.setDisplayedChild(SHOW_NEWS);
    }


    private void startRefreshCommentCount() {
    }


    /**
     * Reads the stored slider posts. The result goes to GetLocalSliderPostsFromDbReceiver and then
     * to showSliderResult.
     */
    private void getSliderPostsFromDb() {
        SLog.d("HITECH", "getSliderPostsFromDb()");
        BackgroundService.request(getActivity(), state.getLocalSliderPostsReceiver, new GetLocalSliderPostsFromDbCommand(
                Integer.valueOf(SLIDER_POST_COUNT)));
    }


    /**
     * Groups the DetachableResultReceiver instances passed to BackgroundService. Each is bound to
     * a Handler created on the thread that builds this state, which is the main thread in
     * onCreate, so results reach the fragment on that thread.
     */
    private class ActivityState {

        DetachableResultReceiver countTotalReceiver;
        DetachableResultReceiver refreshFragmentReceiver;
        DetachableResultReceiver postsSaveInDbReceiver;
        DetachableResultReceiver commentsCountReceiver;
        DetachableResultReceiver postsReceiver;
        DetachableResultReceiver comparePostWithDbReceiver;
        DetachableResultReceiver saveNewCommentsCountReceiver;
        DetachableResultReceiver postSaverReceiver;
        DetachableResultReceiver getLocalPostsReceiver;
        DetachableResultReceiver sliderPostReciever;
        DetachableResultReceiver compareSliderPostWithDbReceiver;
        DetachableResultReceiver getLocalSliderPostsReceiver;

        public ActivityState() {
            Handler handler = new Handler();
            postsReceiver = new DetachableResultReceiver(handler);
            comparePostWithDbReceiver = new DetachableResultReceiver(handler);
            postSaverReceiver = new DetachableResultReceiver(handler);
            getLocalPostsReceiver = new DetachableResultReceiver(handler);
            sliderPostReciever = new DetachableResultReceiver(handler);
            compareSliderPostWithDbReceiver = new DetachableResultReceiver(handler);
            getLocalSliderPostsReceiver = new DetachableResultReceiver(handler);

        }

        /**
         * Binds each receiver to the handler class for its step in the posts or slider chain.
         */
        public void attach() {
            postsReceiver.setReceiver(new PostsRequestReceiver());
            comparePostWithDbReceiver.setReceiver(new ComparePostWithDbReceiver());
            getLocalPostsReceiver.setReceiver(new GetLocalPostsFromDbReceiver());
            postSaverReceiver.setReceiver(new PostSaverBroadcastReceiver());

            sliderPostReciever.setReceiver(new SliderPostsRequestReceiver());
            compareSliderPostWithDbReceiver.setReceiver(new CompareSliderPostWithDbReceiver());
            getLocalSliderPostsReceiver.setReceiver(new GetLocalSliderPostsFromDbReceiver());

        }

        public void detach() {
            postsReceiver.clearReceiver();
            getLocalPostsReceiver.clearReceiver();
            comparePostWithDbReceiver.clearReceiver();
            postSaverReceiver.clearReceiver();

            sliderPostReciever.clearReceiver();
            compareSliderPostWithDbReceiver.clearReceiver();
            getLocalSliderPostsReceiver.clearReceiver();

        }
    }

    /**
     * First step of each posts load. It handles the server page request sent by refreshNewsList,
     * getFreshPosts or loadBottomNews.
     */
    private class PostsRequestReceiver implements DetachableResultReceiver.Receiver {


        /** {@inheritDoc} */

        public void onReceiveResult(int resultCode, Bundle resultData) {

            switch (resultCode) {
                // A server or connection error falls back to reading the same page from the
                // database. A connection error also marks the app offline, so onRefresh can later
                // detect the reconnect.
                case BackgroundService.STATUS_ERROR: {
                    int code = resultData.getInt("CODE");
                    switch (code) {
                        case ErrorProcessor.SERVER_ERROR:
                            Toast.makeText(getActivity(), getString(R.string.error_server), Toast.LENGTH_SHORT).show();
                            break;
                        case ErrorProcessor.CONNECTION_ERROR:
                            Toast.makeText(getActivity(), getString(R.string.error_connection), Toast.LENGTH_SHORT).show();
                            hasInternetConnection = false;

                            break;
                        default:
                            break;
                    }
                    getPostsFromDb();
                    break;
                }

                case BackgroundService.STATUS_RUNNING:

                    break;
                case BackgroundService.STATUS_FINISHED:
                    SLog.d("HITECH", "PostsRequestReceiver");
                    PostsWithCountParser.PostsWithCount result = (PostsWithCountParser.PostsWithCount) resultData.getSerializable("RESULT");
                    SLog.d("HITECH", "STATUS_FINISHED background PostsRequestReceiver resultlistSize " + result.posts.size() + " totalCount: " + result.count_total);
                    // The total count is kept from each successful result, which switches item
                    // clicks to the swipe screen.
                    if (result != null) {
                        count_total = result.count_total;
                    }

                    // An empty server page ends the chain here without touching the database. The
                    // list stays as it is, which is empty right after refreshNewsList.
                    if (result == null || result.posts.isEmpty()) {
                        freshNewsRequest = false;
                        loadingInProgress = false;
                        flipper.setDisplayedChild(SHOW_NEWS);
                        setSwipeRefreshLoading(false);
                    } else {
                        SLog.d("HITECH", "start background ComparePostsFromServerAndDbCommand");
                        // A non-empty page is merged into the database first, and the list is then
                        // read back from there.
                        BackgroundService.request(getActivity(), state.comparePostWithDbReceiver,
                                new ComparePostsFromServerAndDbCommand(result.posts));
                    }

                    break;
            }
        }
    }

    /**
     * Second step: after the merge, the page is read from the database. A merge error ends the
     * chain and returns to the list view.
     */
    private class ComparePostWithDbReceiver implements DetachableResultReceiver.Receiver {

        /** {@inheritDoc} */
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case BackgroundService.STATUS_ERROR: {

                    flipper.setDisplayedChild(SHOW_NEWS);
                    loadingInProgress = false;

                    break;
                }
                case BackgroundService.STATUS_RUNNING:
                    break;
                case BackgroundService.STATUS_FINISHED:
                    SLog.d("HITECH", "ComparePostWithDbReceiver");
                    ArrayList<PostDto> compareAndUpdatePosts = (ArrayList<PostDto>) resultData
                            .getSerializable("RESULT");
                    SLog.d("HTECH", "STATUS_FINISHED background ComparePostWithDbReceiver resultListSize " + compareAndUpdatePosts.size());
                    // The merge result itself isn't used. getPostsFromDb reads the page again
                    // using the current list and flags.
                    getPostsFromDb();
                    break;
            }
        }
    }

    /**
     * Last step of each posts load. The database page goes to showPosts, which appends it and
     * releases the loading flag.
     */
    private class GetLocalPostsFromDbReceiver implements DetachableResultReceiver.Receiver {

        /** {@inheritDoc} */
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case BackgroundService.STATUS_ERROR: {

                    flipper.setDisplayedChild(SHOW_NEWS);
                    loadingInProgress = false;

                    break;
                }
                case BackgroundService.STATUS_RUNNING:
                    break;
                case BackgroundService.STATUS_FINISHED:
                    SLog.d("HITECH", "ComparePostWithDbReceiver");
                    ArrayList<PostDto> compareAndUpdatePosts = (ArrayList<PostDto>) resultData.getSerializable("RESULT");
                    SLog.d("HITECH", "STATUS_FINISHED background ComparePostWithDbReceiver resultListSize " + compareAndUpdatePosts.size());
                    showPosts(compareAndUpdatePosts);
                    break;
            }
        }
    }

    /**
     * Handles the slider's server request. Errors and empty results both fall back to the stored
     * slider posts.
     */
    private class SliderPostsRequestReceiver implements DetachableResultReceiver.Receiver {

        /** {@inheritDoc} */

        public void onReceiveResult(int resultCode, Bundle resultData) {

            switch (resultCode) {
                case BackgroundService.STATUS_ERROR: {
                    int code = resultData.getInt("CODE");
                    switch (code) {
                        case ErrorProcessor.SERVER_ERROR:
                            break;
                        case ErrorProcessor.CONNECTION_ERROR:
                            break;
                        default:
                            break;
                    }

                    // Any slider error, whatever its code, marks the app offline. Later
                    // refreshSliderPost calls then skip the server until onRefresh finds a
                    // connection.
                    AllNewsFragment.this.hasInternetConnection = false;
                    getSliderPostsFromDb();
                    break;
                }
                case BackgroundService.STATUS_RUNNING:
                    SLog.d("HITECH", "start background Recent Posts STATUS_RUNNING");
                    break;
                case BackgroundService.STATUS_FINISHED:
                    SLog.d("HITECH", "start background Recent Posts STATUS_FINISHED");
                    ArrayList<SliderPostDto> resultList = (ArrayList) resultData
                            .getSerializable("RESULT");

                    if (resultList == null || resultList.isEmpty()) {
                        SLog.d("HITECH", "sliderPosts: resultList is null. Calling getSliderPostsFromDb");
                        getSliderPostsFromDb();
                    } else {
                        SLog.d("HITECH", "sliderPosts: has posts. updating in db");
                        // Fetched slider posts are written to the database, then read back from
                        // there for display.
                        BackgroundService.request(getActivity(), state.compareSliderPostWithDbReceiver,
                                new UpdateSlideInDb(resultList));

                    }
                    break;
            }
        }
    }

    /**
     * After the slider update, the stored slider posts are read again. The update's own result
     * isn't used.
     */
    private class CompareSliderPostWithDbReceiver implements DetachableResultReceiver.Receiver {
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case BackgroundService.STATUS_RUNNING: // start

                    break;
                case BackgroundService.STATUS_FINISHED: // finish
                    SLog.d("HITECH", "STATUS_FINISHED background CompareSliderPostWithDbReceiver");
                    ArrayList resultList = (ArrayList) resultData.getSerializable("RESULT");
                    getSliderPostsFromDb();

                    break;
            }

        }
    }


    /**
     * Completes the content download started by the favourite action by saving the post with its
     * content. Results without content aren't saved.
     */
    private class PostSaverBroadcastReceiver implements DetachableResultReceiver.Receiver {

        /** {@inheritDoc} */
        public void onReceiveResult(int resultCode, Bundle resultData) {

            switch (resultCode) {
                case BackgroundService.STATUS_ERROR: {

                    break;
                }

                case BackgroundService.STATUS_FINISHED: {
                    PostDto postWithContent = (PostDto) resultData.getSerializable("RESULT");
                    if (postWithContent != null && postWithContent.getContent() != null) {
                        BackgroundService.request(getActivity(), null, new SavePostInDbCommand(postWithContent));
                    }

                }

            }

        }
    }

    /**
     * Copies read flags set on other screens onto the matching posts, so their rows can show them.
     */
    private class UpdateIsReadableBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String s = intent.getAction();

            if ("ru.tornevio.ACTION_SET_NEWS_READED".equals(s)) {
                PostDto postToUpdate = (PostDto) intent.getSerializableExtra("post");
                // The lookup uses PostDto equality, so the broadcast copy only has to equal a list
                // entry. The flag is set on the list's own instance.
                if (postToUpdate != null && allPosts.contains(postToUpdate)) {
                    int index = allPosts.indexOf(postToUpdate);
                    PostDto oldPost = (PostDto) allPosts.get(index);
                    oldPost.setIsReading(true);
                    allPosts.set(index, oldPost);
                }
            }
            if ("ru.tornevio.ACTION_SET_NEWS_COMMENTS_READED".equals(s)) {
                PostDto postToUpdate = (PostDto) intent.getSerializableExtra("post");
                if (postToUpdate != null && allPosts.contains(postToUpdate)) {
                    int index = allPosts.indexOf(postToUpdate);
                    PostDto oldPost = (PostDto) allPosts.get(index);
                    oldPost.setIsReadingComment(true);
                    allPosts.set(index, oldPost);
                }
            }

            // The adapter is notified for every received action, even when no post matched.
            postsAdapter.notifyDataSetChanged();

        }

    }

    /**
     * Handles the slider database result. A non-null list is shown in the header.
     */
    private class GetLocalSliderPostsFromDbReceiver implements DetachableResultReceiver.Receiver {

        /** {@inheritDoc} */
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case BackgroundService.STATUS_ERROR: {
                    // A slider read error also releases the loadingInProgress flag that the posts
                    // chain shares.
                    loadingInProgress = false;
                    break;
                }
                case BackgroundService.STATUS_RUNNING:
                    break;
                case BackgroundService.STATUS_FINISHED:

                    ArrayList<SliderPostDto> localPosts = (ArrayList<SliderPostDto>) resultData.getSerializable("RESULT");
                    SLog.d("LOCAL", "GetLocalSliderPostsFromDbReceiver " + localPosts.size());
                    if (localPosts != null) {
                        showSliderResult(localPosts);
                    }

                    break;
            }
        }
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh resets paging: the footer loader is shown and hasNextPage is set again.
        allPostsListView.showLoading(true);
        hasNextPage = true;

        // If the last request failed for lack of connection and the device is now online, the
        // whole list and slider are reloaded. Otherwise only posts newer than the first entry are
        // fetched.
        if (!hasInternetConnection && ConnectionStatus.checkInternetConnection(ctx)) {
            hasInternetConnection = true;
            refreshNewsList();
            refreshSliderPost();
        } else {

            getFreshPosts();
            if (tagName != null) {
                refreshSliderPost();
            }
        }
    }

    private void getFreshPosts() {
        // The spinner is stopped at once when a load is already running or the list is empty.
        if (loadingInProgress || allPosts.size() == 0) {
            setSwipeRefreshLoading(false);
        }

        freshNewsRequest = true;
        PostDto firstPost = getFirstPost();

        // With an empty list there is no date to start from, so a full reload runs instead. The
        // fresh flag is cleared so the reload reads the first page.
        if (firstPost == null) {
            freshNewsRequest = false;
            refreshNewsList();
        } else {
            if (tagName != null) {
                // Requests up to COUNT_POST_ON_PAGE posts newer than the first entry's date. The
                // result takes the same compare-and-database path.
                BackgroundService.request(getActivity(), state.postsReceiver, new GetPostsAfterCommand(
                        COUNT_POST_ON_PAGE, firstPost.getDate(), tagName));
            } else {

                BackgroundService.request(getActivity(), state.postsReceiver, new GetPostsAfterCommand(
                        COUNT_POST_ON_PAGE, firstPost.getDate()));
            }
        }
    }

    private void downloadBanners() {
        // Runs the HTTP request off the main thread. doInBackground returns either the banner list
        // or the exception that stopped it, and onPostExecute tells them apart with instanceof.
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object... params) {
                SLog.d("Banners", "Downloading banners");
                try {
                    HttpClient client = new DefaultHttpClient();
                    // The address comes from the tornevio.banners system property, with a built-in
                    // default when the property is unset.
                    StringBuilder url = new StringBuilder(System.getProperty("tornevio.banners", "https://ads.example/app/android.php"));
                    HttpGet get = new HttpGet(url.toString());
                    HttpResponse r = client.execute(get);
                    HttpEntity e = r.getEntity();
                    String data = EntityUtils.toString(e);
                    // The body must be a JSON array of objects. An object that BannerData rejects
                    // with a JSONException is logged and skipped, while any other failure abandons
                    // the whole download.
                    JSONArray array = new JSONArray(data);
                    List<BannerData> bannerList = new LinkedList<BannerData>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = (JSONObject) array.get(i);
                        try {
                            bannerList.add(new BannerData(object));
                        } catch (JSONException jsonError) {
                            SLog.e("Banners", jsonError.getMessage());
                        }
                    }
                    return bannerList;
                } catch (Exception anyError) {
                    return anyError;
                }
            }

            @Override
            protected void onPostExecute(Object data) {
                if (data instanceof Exception) {
                    SLog.e("Banners", ((Exception) data).getMessage());
                } else {
                    List<BannerData> bannerList = (List<BannerData>) data;
                    SLog.d("Banners", "There are(is) " + bannerList.size() + " banners");
                    // Banners are grouped by their target position; for example, two banners with
                    // position 3 share one list under key 3.
                    HashMap<Integer, List<BannerData>> mapBanners = new HashMap<Integer, List<BannerData>>();
                    for (BannerData bd : bannerList) {
                        if (mapBanners.containsKey(bd.getPosition())) {
                            List<BannerData> data2 = mapBanners.get(bd.getPosition());
                            data2.add(bd);
                        } else {
                            List<BannerData> data2 = new LinkedList<BannerData>();
                            data2.add(bd);
                            mapBanners.put(bd.getPosition(), data2);
                        }
                    }
                    SLog.d("Banners", "There are(is) " + mapBanners.size() + " banners after processing");
                    // The same map goes to both the click mapping and the adapter, so row
                    // numbering and click handling change together.
                    bannerMap = mapBanners;
                    postsAdapter.setBannerMap(mapBanners);
                    postsAdapter.notifyDataSetChanged();

                }
            }
        }.execute();
    }


}
