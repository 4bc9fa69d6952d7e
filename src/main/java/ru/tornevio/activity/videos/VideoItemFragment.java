/*
 * Shows one YouTube video as an HTML page inside a WebView. setYouTubeVideoData must be called
 * before the view is created, because onCreateView goes straight into showData and processContent.
 * processContent builds a style block from preferences and an iframe from the embed source. It
 * then fetches preview data on a background AsyncTask and, back on the UI thread, fills the raw
 * template and loads it. setMenuVisibility tells the host callback when this page becomes current,
 * and a WebViewClient routes taps on the page's links.
 */
package ru.tornevio.activity.videos;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.util.List;

import ru.tornevio.R;
import ru.tornevio.activity.videos.youtube.PlayerViewActivity;
import ru.tornevio.activity.videos.youtube.YouTubeCommentsActivity;
import ru.tornevio.data.YouTubeVideoData;
import ru.tornevio.exception.InternetConnectionException;

public class VideoItemFragment extends Fragment {
    /**
     * When null at view creation, nothing is loaded and the progress bar stays until
     * hideProgressBar is called.
     */
    private YouTubeVideoData youTubeVideoData;
    private WebView webView;
    private VideoItemFragment.VideoItemFragmentCallback callback;
    private ProgressBar progressBar;
    /**
     * Lets the anonymous AsyncTask check whether this fragment is still attached when its result
     * arrives.
     */
    private VideoItemFragment thisFragment;

    private VideoUtils utils;

    public interface VideoItemFragmentCallback {
        void initPostFavoriteButton(YouTubeVideoData post);

        void initPostComments(YouTubeVideoData post);

        void initShareAction(YouTubeVideoData post);

        void updatedPostInDb(YouTubeVideoData post);

        void sendStatistics(YouTubeVideoData post);

        void setViewed(YouTubeVideoData post);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        thisFragment = this;
        utils = new VideoUtils(getActivity());
        // inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_video_item, container, false);

        webView = (WebView) view.findViewById(R.id.show_news_item_webview);
        progressBar = (ProgressBar) view.findViewById(R.id.show_video_item_progress_bar);

        showData();

        return view;
    }

    /**
     * Implement callbacks to host activity when visibility changes
     */
    @Override
    public void setMenuVisibility(boolean isVisibleToUser) {
        super.setMenuVisibility(isVisibleToUser);
        // Fires only when the page becomes visible with both callback and data present; the host
        // gets all five notifications in this order.
        if (isVisibleToUser && callback != null && youTubeVideoData != null) {
            callback.initPostComments(youTubeVideoData);
            callback.initPostFavoriteButton(youTubeVideoData);
            callback.initShareAction(youTubeVideoData);
            callback.sendStatistics(youTubeVideoData);
            callback.setViewed(youTubeVideoData);
        }
    }

    @SuppressWarnings("unused")
    public void setYouTubeVideoData(YouTubeVideoData youTubeVideoData) {
        this.youTubeVideoData = youTubeVideoData;
    }

    private void showData() {
        if (youTubeVideoData != null) {
            processContent();
        }
    }

    private void processContent() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        StringBuffer paramsBuffer = new StringBuffer();
        // The preference is negated, so the unjustify stylesheet is linked when alignText is off.
        if (!sp.getBoolean(VideoConstants.PARAM_UNJUSTIFY, false)) {
            paramsBuffer.append(VideoConstants.PARAM_UNJUSTIFY_CONTENT);
        }
        if (sp.getBoolean(VideoConstants.PARAM_LARGE_FONT, false)) {
            paramsBuffer.append(VideoConstants.PARAM_LARGE_FONT_CONTENT);
        }
        final String unJustifyBlock = paramsBuffer.toString();

        // Puts the video's embed source into the iframe template; the result is only scanned for
        // video ids below, not placed in the page.
        final String videoBlock = VideoConstants.VIDEO_CODE.replace(VideoConstants.VIDEO_TAG, youTubeVideoData.getEmbedSrc());

        // Both id lists come from the same iframe block and are handed together to
        // getVideoPrevImage.
        final List<String> tagNewValues = utils.findNewVideosYouTube(videoBlock);
        final List<String> tagOldValues = utils.findOldVideosYouTube(videoBlock);

        new AsyncTask() {
            @Override
            protected Object doInBackground(Object... params) {
                try {
                    // Runs off the UI thread; any exception is returned as the result rather than
                    // thrown, so onPostExecute can tell failure from success by type.
                    return utils.getVideoPrevImage(tagNewValues, tagOldValues);
                } catch (Exception exception) {
                    return exception;
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                // The task may finish after the fragment is detached, when getResources and
                // getActivity are no longer usable, so the result is dropped.
                if (!thisFragment.isAdded()) {
                    return;
                }

                // Every failure hides the progress bar, but only a connection failure shows a
                // toast.
                if (result instanceof Exception) {
                    progressBar.setVisibility(View.GONE);
                    if (result instanceof InternetConnectionException) {
                        utils.showToast(R.string.error_connection);
                    }
                } else {
                    // Index 0 fills the YouTube id token and index 2 the button token, while index
                    // 1 is only checked for null. If any of the three is null, no page is loaded,
                    // though the link handler is still set and the progress bar hidden.
                    String[] videoContent = (String[]) result;
                    if (videoContent[0] != null && videoContent[1] != null && videoContent[2] != null) {
                        String htmlContent = utils.convertStreamToString(getResources().openRawResource(R.raw.video));

                        htmlContent = htmlContent.replace(VideoConstants.UNJUSTIFY_TAG, unJustifyBlock);
                        htmlContent = htmlContent.replace(VideoConstants.TITLE_TAG, TextUtils.htmlEncode(youTubeVideoData.getTitle()));
                        htmlContent = htmlContent.replace(VideoConstants.TITLE_TAG, TextUtils.htmlEncode(youTubeVideoData.getTitle()));
                        htmlContent = htmlContent.replace(VideoConstants.YOUTUBE_ID_TAG, videoContent[0]);
                        // Without a thumbnail, a spinner image from the raw folder is used through
                        // the base URL. Otherwise the high-quality thumbnail name is swapped for
                        // the maximum-resolution one.
                        String thumbNail = youTubeVideoData.getThumbnail(getActivity());
                        if (thumbNail == null) {
                            thumbNail = "spinner.PNG";
                        } else {
                            thumbNail = thumbNail.replace("hqdefault", "maxresdefault");
                        }
                        htmlContent = htmlContent.replace(VideoConstants.YOUTUBE_TAG, thumbNail);
                        htmlContent = htmlContent.replace(VideoConstants.YOUTUBE_BUTTON_TAG, videoContent[2]);

                        String description = youTubeVideoData.getDescription();
                        // Drops everything from the first ⇩ to the end of that line, since . does
                        // not match a newline, then HTML-encodes the rest.
                        description = TextUtils.htmlEncode(description.replaceFirst("⇩.+", ""));
                        htmlContent = htmlContent.replace(VideoConstants.CONTENT_TAG, description);

                        // The main image height and the div height are both derived from the image
                        // width. The play button's width comes from the image width, and its
                        // height and top margin from the image height.
                        int imageWidthInPx = utils.getImageWidth();

                        int imageHeightInPx = utils.getImageHeight(imageWidthInPx);
                        int divHeightInPx = utils.getDivHeight(imageWidthInPx);
                        int btnWidthInPx = utils.getPlayBtnWidth(imageWidthInPx);
                        int btnHeightInPx = utils.getPlayBtnHeight(imageHeightInPx);
                        int btnMarginTopInPx = utils.getPlayBtnMarginTop(imageHeightInPx);

                        String imageWidthInPxStr = utils.intToString(imageWidthInPx);
                        String imageHeightInPxStr = utils.intToString(imageHeightInPx);
                        String divHeightInPxStr = utils.intToString(divHeightInPx);
                        String btnWidthInPxStr = utils.intToString(btnWidthInPx);
                        String btnHeightInPxStr = utils.intToString(btnHeightInPx);
                        String btnMarginTopInPxStr = utils.intToString(btnMarginTopInPx);

                        htmlContent = htmlContent.replace(VideoConstants.BTN_IMG_WIDTH_TAG, btnWidthInPxStr).
                                replace(VideoConstants.BTN_IMG_HEIGHT_TAG, btnHeightInPxStr);

                        htmlContent = htmlContent.replace(VideoConstants.MAIN_IMG_WIDTH_TAG, imageWidthInPxStr);

                        htmlContent = htmlContent.replace(VideoConstants.MAIN_IMG_HEIGHT_TAG, imageHeightInPxStr).
                                replace(VideoConstants.MAIN_DIV_HEIGHT_TAG, divHeightInPxStr).
                                replace(VideoConstants.BTN_IMG_MARGIN_TOP_TAG, btnMarginTopInPxStr);

                        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
                        webView.setBackgroundColor(Color.parseColor(VideoConstants.VIDEO_BACKGROUND_COLOR));
                        webView.getSettings().setAllowFileAccess(true);
                        webView.getSettings().setJavaScriptEnabled(true);
                        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
                        // The base URL lets the template's relative stylesheet and image
                        // references resolve against the raw resource folder.
                        webView.loadDataWithBaseURL(VideoConstants.LOAD_VIDEO_ITEM_BASE_URL, htmlContent, VideoConstants.LOAD_VIDEO_ITEM_MIME_TYPE, VideoConstants.LOAD_VIDEO_ITEM_ENCODING, null);
                        webView.setVisibility(View.VISIBLE);
                    }
                    webView.setWebViewClient(new WebViewClient() {
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            // Returning true for every URL means the WebView never navigates by
                            // itself; each link is sent to a comments screen, the player or an
                            // external viewer.
                            if (url.endsWith("CommentNews")) {
                                Intent intentComment = new Intent(getActivity(), YouTubeCommentsActivity.class);
                                intentComment.putExtra(VideoConstants.VIDEOS_EXTRA, youTubeVideoData);
                                startActivityForResult(intentComment, 1);
                            } else if (url.startsWith(VideoConstants.VIDEO_YOUTUBE_PREFIX_TAG)) {
                                String itemVideoId = url.replace(VideoConstants.VIDEO_YOUTUBE_PREFIX_TAG, "");
                                Intent intent = new Intent(getActivity(), PlayerViewActivity.class);
                                intent.putExtra("EXTRA_VIDEO_ID", itemVideoId);
                                getActivity().startActivity(intent);
                            } else {
                                // Any other link is opened through a generic view intent.
                                view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                            }
                            return true;
                        }
                    });
                    progressBar.setVisibility(View.GONE);
                }
            }
        }.execute();
    }

    /**
     * Only usable after onCreateView, since that is where progressBar is assigned.
     */
    public void hideProgressBar() {
        progressBar.setVisibility(View.GONE);
    }

    public void setCallback(VideoItemFragment.VideoItemFragmentCallback callback) {
        this.callback = callback;
    }
}
