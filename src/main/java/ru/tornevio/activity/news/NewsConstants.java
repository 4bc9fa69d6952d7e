/*
 * Shared strings, flags and one colour used when building and showing news pages. The fragment
 * takes its WebView load arguments from here: base URL, MIME type, encoding, background colour and
 * the JavaScript and file-access flags. It also takes the suffix that marks a link as a request to
 * open comments.
 */
package ru.tornevio.activity.news;

import android.graphics.Color;

public class NewsConstants {
    public static final String LOAD_LOCAL = "LOAD_LOCAL";

    /**
     * Both file URLs use the android_res scheme, which points a WebView at files in the app's raw
     * resources.
     */
    public static final String NO_IMAGE_VIDEO_REPLACEMENT_LINK = "file:///android_res/raw/spinner.png";
    public static final String NO_IMAGE_REPLACEMENT_LINK = "file:///android_res/raw/no_photo.png";
    /**
     * The double-bracketed values below are literal markers, so they must not clash with ordinary
     * text in the HTML they are matched against.
     */
    public static final String YOUTUBE_DATA_LINK = "[[youtube]]";
    public static final String YOUTUBE_ID = "[[youtubeid]]";
    public static final String YOUTUBE_BUTTON_VISIBILITY = "[[visibility]]";
    public static final String YOUTUBE_BUTTON_VISIBILITY_VISIBLE = "youtube.png";
    public static final String YOUTUBE_BUTTON_VISIBILITY_INVISIBLE = "youtube_invisible.png";
    public static final String YOUTUBE_MAIN_DIV_HEIGHT = "[[main_div_height]]";


    public static final String I10_URL = "http://network.example";
    public static final String M101_URL = "http://publisher.example/";

    public static final String IMG_FORMAT_POSTFIX_JPG = ".jpg";
    public static final String IMG_FORMAT_POSTFIX_GIF = ".gif";
    public static final String IMG_FORMAT_POSTFIX_PNG = ".png";
    public static final String IMG_FORMAT_POSTFIX_JPEG = ".jpeg";

    public static final String GRAVATAR_URL = "http://gravatar.com/";

    public static final String GOOPLE_PLAY_URL = "https://play.google.com/store/apps/details?id=ru.tornevio";
    public static final String GONCHAROV_URL = "http://developer.example";

    /**
     * The doubled backslash makes this string the two characters of the regex token for the start
     * of input.
     */
    public static final String TEXT_DELIMITER = "\\A";

    public static final String HI_NEWS_ID_PREFIX ="p=";
    public static final String HI_NEWS_ROOT_LINK = "hi-news.ru";
    public static final String HI_NEWS_EXTERNAL_LINK_PREFIX = "/goto/";
    public static final String HI_NEWS_ATTACHMENT_PREFIX = "attachment_id=";
    public static final String HI_NEWS_HTML = ".html";
    /**
     * In NewsItemFragment, a clicked link whose URL ends with this suffix opens the comments
     * screen instead of being passed to NewsUtils.processUrl.
     */
    public static final String COMMENTSHOW_SUFIX = "CommentNews";


    public static final String YOUTUBE_PREFIX = "youtube://";
    public static final String TAG_PREFIX = "tag://";

    public static final String HTML_TAG_TAG = "[[tags]]";
    public static final String HTML_DATE_TAG = "[[date]]";
    public static final String HTML_TITLE_TAG = "[[title]]";
    public static final String HTML_VERSION_TAG = "versionName";
    public static final String HTML_CONTENT_TAG = "[[content]]";
    public static final String HTML_UNJUSTIFY_TAG = "[[unjustify]]";
    /**
     * Both stylesheet links use a relative href, so they resolve against the base URL of the page
     * they are placed in.
     */
    public static final String HTML_BLOCK_ALIGN_TEXT = "<link rel=\"stylesheet\" href=\"unjustify.css\" type=\"text/css\" media=\"screen\" charset=\"utf-8\">";
    public static final String HTML_BLOCK_LARGE_FONT = "<link rel=\"stylesheet\" href=\"largefont.css\" type=\"text/css\" media=\"screen\" charset=\"utf-8\">";
    public static final String HTML_AUTHOR_TAG = "[[author]]";
    public static final String MAIN_IMG_HEIGHT_TAG = "[[main_img_height]]";
    public static final String MAIN_IMG_WIDTH_TAG = "[[main_img_width]]";
    public static final String BTN_IMG_WIDTH_TAG = "[[btnimg_width]]";
    public static final String BTN_IMG_HEIGHT_TAG = "[[btnimg_height]]";
    public static final String BTN_IMG_MARGIN_TOP_TAG = "[[btnimg_margin_top]]";
    public static final String BODY_HEIGHT_TAG = "[[body_height]]";

    /**
     * Passed as the base URL to loadDataWithBaseURL, so relative references in the generated page
     * resolve inside the app's raw resources.
     */
    public static final String LOAD_NEWS_ITEM_BASE_URL = "file:///android_res/raw/";
    public static final String LOAD_NEWS_ITEM_MIME_TYPE = "text/html";
    public static final String LOAD_NEWS_ITEM_ENCODING = "UTF-8";
    public static final String NEWS_BG_COLOR_STRING = "#ffffff";
    /**
     * Parsed once, when the class is initialised. A six-digit hex string gives a fully opaque
     * colour.
     */
    public static final int NEWS_BG_COLOR = Color.parseColor(NEWS_BG_COLOR_STRING);

    /**
     * Key strings for settings. Changing one makes values already stored under the old key
     * unreachable.
     */
    public static final String PREF_SHOW_IMAGE = "showImage";
    public static final String PREF_LARGE_FONT = "largeFont";
    public static final String PREF_ALIGN_TEXT = "alignText";

    /**
     * Read by NewsItemFragment when it sets up the WebView before each page load.
     */
    public static final boolean WEBVIEW_SETTINGS_JS_ENABLED = true;
    public static final boolean WEBVIEW_SETTINGS_ALLOW_FILE_ACCESS = true;

    public static final String POSTS_COUNT = "POSTS_COUNT";
    public static final String NEWS_EXTRA = "NEWS_EXTRA";
    public static final String NEWS_LOG_ID = "NEWS_LOG_ID";
    public static final String TAG_NAME = "TAG_NAME";
}
