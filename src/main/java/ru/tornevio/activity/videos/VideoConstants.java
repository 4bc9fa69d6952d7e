/*
 * Shared string and number constants for the video screens. They cover the placeholder tokens that
 * VideoItemFragment replaces in a raw HTML template, the WebView load parameters and the
 * preference keys with their stylesheet links. They also hold intent extra keys and the feed URL
 * pattern.
 */
package ru.tornevio.activity.videos;

public class VideoConstants {
    /**
     * The two %s slots take max-results first and start-index second, in String.format order.
     */
    public static final String YOUTUBE_CHANNEL_URL = "https://gdata.youtube.com/feeds/api/users/TorneVioRU/uploads?alt=json&v=2&max-results=%s&start-index=%s";
    /**
     * Appears inside VIDEO_CODE and is replaced with the video's embed source to build the iframe
     * block.
     */
    public static final String VIDEO_TAG = "[[video_video]]";
    /**
     * The tokens from here through BTN_IMG_MARGIN_TOP_TAG are searched for in the raw template;
     * every occurrence is replaced, the size tokens with pixel values as strings.
     */
    public static final String UNJUSTIFY_TAG = "[[unjustify]]";
    public static final String TITLE_TAG = "[[title]]";
    public static final String YOUTUBE_ID_TAG = "[[youtubeid]]";
    public static final String YOUTUBE_TAG = "[[youtube]]";
    public static final String YOUTUBE_BUTTON_TAG = "[[button]]";
    public static final String CONTENT_TAG = "[[content]]";
    public static final String MAIN_IMG_WIDTH_TAG = "[[main_img_width]]";
    public static final String MAIN_IMG_HEIGHT_TAG = "[[main_img_height]]";
    public static final String MAIN_DIV_HEIGHT_TAG = "[[main_div_height]]";
    public static final String BTN_IMG_WIDTH_TAG = "[[btnimg_width]]";
    public static final String BTN_IMG_HEIGHT_TAG = "[[btnimg_height]]";
    public static final String BTN_IMG_MARGIN_TOP_TAG = "[[btnimg_margin_top]]";
    public static final String VIDEO_BACKGROUND_COLOR = "#2c3235";
    /**
     * Links using this scheme are caught by the fragment's WebViewClient; the text after the
     * prefix is treated as the video id.
     */
    public static final String VIDEO_YOUTUBE_PREFIX_TAG = "youtube://";
    public static final String VIDEOS_EXTRA = "VIDEOS_EXTRA";
    public static final String VIDEO_CODE = "<p align=\"center\"><iframe width=\"650\" height=\"366\" src=\"[[video_video]]\" frameborder=\"0\" allowfullscreen></iframe></p>";
    /**
     * The %s takes a video id.
     */
    public static final String VIDEO_LINK_CODE = "http://www.youtube.com/watch?v=%s";
    public static final String VIDEOS_NEXT_TOKEN = "VIDEOS_NEXT_TOKEN";
    public static final int FIELD_RESULTS_COUNT_VAL = 10;
    public static final String FIELD_FEED = "feed";
    public static final String FIELD_ENTRY = "entry";
    public static final String LOAD_VIDEO_ITEM_MIME_TYPE = "text/html";
    public static final String LOAD_VIDEO_ITEM_ENCODING = "UTF-8";
    /**
     * Relative references in the loaded HTML resolve against this folder, such as the stylesheets
     * below and the fallback thumbnail.
     */
    public static final String LOAD_VIDEO_ITEM_BASE_URL = "file:///android_res/raw/";
    /**
     * When this preference is false, which is its default, the unjustify stylesheet link is added
     * to the page.
     */
    public static final String PARAM_UNJUSTIFY = "alignText";
    public static final String PARAM_LARGE_FONT = "largeFont";
    public static final String PARAM_LARGE_FONT_CONTENT = "<link rel=\"stylesheet\" href=\"largefont.css\" type=\"text/css\" media=\"screen\" charset=\"utf-8\">";
    public static final String PARAM_UNJUSTIFY_CONTENT = "<link rel=\"stylesheet\" href=\"unjustify.css\" type=\"text/css\" media=\"screen\" charset=\"utf-8\">";
}
