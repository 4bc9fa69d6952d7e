/*
 * Shows one YouTube video as a styled HTML page in a WebView, built from the video data passed in
 * the launching intent. onCreate reads that data first, then sets up the views, then renders the
 * page, because every later step reads youTubeVideoData. Rendering builds an embed block, pulls
 * iframe/object tags out of it and, on a background thread, resolves the video id and image links
 * through GetYoutubeLinkCommand. It then fills placeholders in the raw video template with that
 * data, user preferences and sizes scaled to the screen. The same object is marked watched in the
 * database, edited by the favorite toggle and returned to the caller on back.
 */
package ru.tornevio.activity;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ShareActionProvider;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

import ru.tornevio.R;
import ru.tornevio.activity.videos.youtube.PlayerViewActivity;
import ru.tornevio.activity.videos.youtube.YouTubeCommentsActivity;
import ru.tornevio.command.CommandExecutor;
import ru.tornevio.command.ErrorProcessor;
import ru.tornevio.command.GetYoutubeLinkCommand;
import ru.tornevio.data.YouTubeVideoData;
import ru.tornevio.db.DatabaseHelper;
import ru.tornevio.db.dao.YouTubeVideoDao;
import ru.tornevio.exception.InternetConnectionException;
import ru.tornevio.util.SLog;
import ru.tornevio.util.TypefaceUtil;

public class VideoActivity extends BaseSlidingMenuActivity {

    /**
     * Intent extra key for the serialized YouTubeVideoData; it is used for the incoming intent,
     * for the comments screen and for the result handed back on finish.
     */
    public static final String POSTDATA = "POSTDATA";

    /**
     * Placeholders that htmlContent replaces in the raw video template; VIDEO_TAG is replaced
     * inside VIDEO_CODE instead, with the embed source.
     */
    public static final String TITLE_TAG = "[[title]]";
    public static final String VIDEO_TAG = "[[video_video]]";
    public static final String VIDEO_CODE = "<p align=\"center\"><iframe width=\"650\" height=\"366\" src=\"[[video_video]]\" frameborder=\"0\" allowfullscreen></iframe></p>";
    /**
     * Format for the public watch link used in the share text; %s takes the video id string.
     */
    public static final String VIDEO_LINK_CODE = "http://www.youtube.com/watch?v=%s";
    public static final String CONTENT_TAG = "[[content]]";
    public static final String YOUTUBE_TAG = "[[youtube]]";
    public static final String YOUTUBE_ID_TAG = "[[youtubeid]]";
    public static final String UNJUSTIFY_TAG = "[[unjustify]]";

    public static final int SHOW_NEWS_ACTIVITY = 0;

    private MenuItem newsShareItem;

    private TextView unreadedCounter;
    private ProgressBar actionBarProgress;

    private WebView webView;
    private Context ctx;

    private YouTubeVideoData youTubeVideoData;

    private ProgressBar progressBar;

    private ToggleButton favoriteButton;

    private final String YOUTUBE_CHANNEL_URL = "https://gdata.youtube.com/feeds/api/videos/%s?v=2&alt=json";

    private String linkImage = "<p align=\"center\"><a href=\"youtube://%s\"><img src=\"%s\" class=\"aligncenter size-full wp-image-114810\" /></a></p>";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so this precedes
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_videos);
        getWindow().setFormat(PixelFormat.RGBA_8888);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
        ctx = this;
        progressBar = (ProgressBar) findViewById(R.id.show_videos_progress_bar);

        RelativeLayout rootView = (RelativeLayout) findViewById(R.id.activity_videos_root_view);
        BitmapDrawable part = (BitmapDrawable) ctx.getResources().getDrawable(R.drawable.safari_reader_bg_tile);
        BaseActivity.setRepeatBackground(rootView, part);
        setActionBarBackPressMode(MODE_BACK);
        initCustomActionBarWithTitle(R.string.video_tab_name);
        // Must run before initViews, showResult and setAlreadyRed, which all dereference
        // youTubeVideoData.
        getIntentParams();
        initViews();
        showResult();

        // Отмечаем, что видео можно считать "просмотренным"
        setAlreadyRed();
    }

    /**
     * actionBarProgress and unreadedCounter are assigned only here, and the onPostExecute in
     * htmlContent dereferences both.
     */
    protected void initCustomActionBar(View.OnClickListener listener, int title) {
        ActionBar bar = getActionBar();
        bar.setCustomView(R.layout.show_videos_actionbar_item);
        bar.setDisplayShowCustomEnabled(true);
        bar.setDisplayUseLogoEnabled(false);
        bar.setDisplayShowHomeEnabled(false);
        bar.setDisplayShowTitleEnabled(false);
        LinearLayout homeBlockLayout = (LinearLayout) findViewById(R.id.home_block);
        homeBlockLayout.setOnClickListener(listener);
        TextView actionBarTitle = (TextView) findViewById(R.id.ab_text);
        actionBarTitle.setText(getString(title));
        actionBarProgress = (ProgressBar) findViewById(R.id.action_bar_show_videos_progress_bar);
        unreadedCounter = (TextView) findViewById(R.id.comments_counter);
        unreadedCounter.setTypeface(TypefaceUtil.get(this, TypefaceUtil.ROBOTO_BOLD));
        unreadedCounter.setText(String.valueOf(11));
        // Tapping the counter opens the comments screen for this video, with request code 1.
        unreadedCounter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SLog.d("HITECH", "START COMMENT ACT");
                Intent intent = new Intent(ctx, YouTubeCommentsActivity.class);
                intent.putExtra(POSTDATA, youTubeVideoData);
                startActivityForResult(intent, 1);
            }
        });
    }

    /**
     * Sets the watched flag on the shared data object and persists it with createOrUpdate off the
     * main thread; any failure is swallowed, so the screen still opens if the database is
     * unavailable.
     */
    private void setAlreadyRed() {
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object... objects) {
                try {
                    DatabaseHelper helper = OpenHelperManager.getHelper(ctx, DatabaseHelper.class);
                    YouTubeVideoDao youTubeVideoDao = helper.getYouTubeVideoDao();
                    youTubeVideoData.setWatched(true);
                    youTubeVideoDao.createOrUpdate(youTubeVideoData);
                } catch (Exception e) {
                    // ignore
                }
                return null;
            }
        }.execute();
    }

    /**
     * The share intent is built once, when the menu is created, from the video id and title read
     * in onCreate.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_show_news, menu);
        newsShareItem = menu.findItem(R.id.show_news_share);
        ShareActionProvider actionProvider = (ShareActionProvider) newsShareItem.getActionProvider();
        actionProvider.setShareHistoryFileName(ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME);
        actionProvider.setShareIntent(createShareIntent());
        return true;
    }

    private Intent createShareIntent() {
        String shareLink = String.format(VIDEO_LINK_CODE, youTubeVideoData.getIdStr());
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, youTubeVideoData.getTitle() + " " + shareLink + " (via @Example_Feed)");
        return shareIntent;
    }

    /**
     * A missing extra leaves youTubeVideoData null, and the later steps in onCreate then fail.
     */
    private void getIntentParams() {
        youTubeVideoData = (YouTubeVideoData) getIntent().getSerializableExtra(POSTDATA);
    }

    private void initViews() {
        webView = (WebView) findViewById(R.id.activity_show_news_webview);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("youtube://")) {
                    String id = url.replace("youtube://", "");
                    Intent playerIntent = new Intent(ctx, PlayerViewActivity.class);
                    playerIntent.putExtra("EXTRA_VIDEO_ID", id);
                    ctx.startActivity(playerIntent);

                } else {
                    view.getContext().startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
                return true;
            }
        });
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.setWebChromeClient(new WebChromeClient() {
        });

        favoriteButton = (ToggleButton) findViewById(R.id.activity_show_videos_favorite_button);
        favoriteButton.setChecked(youTubeVideoData.getFavorite());
        // Only the in-memory object changes here; the new flag reaches the caller through
        // setResultExtraAndFinish.
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                youTubeVideoData.setFavorite(favoriteButton.isChecked());
            }
        });
    }

    private void showResult() {
        SLog.d("HITECH", "SHOW RESULT");
        webView.setBackgroundColor(Color.parseColor("#f1f1f1"));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        htmlContent();
    }

    /**
     * The alignText and largeFont preferences each add a stylesheet link independently, so the
     * block can hold zero, one or both links. The relative hrefs resolve against the raw-resource
     * base URL passed to loadDataWithBaseURL.
     */
    private void htmlContent() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        String unJustifyBlock = "";
        if (!sp.getBoolean("alignText", false)) {
            unJustifyBlock += "<link rel=\"stylesheet\" href=\"unjustify.css\" type=\"text/css\" media=\"screen\" charset=\"utf-8\">";
        }
        if (sp.getBoolean("largeFont", false)) {
            unJustifyBlock += "<link rel=\"stylesheet\" href=\"largefont.css\" type=\"text/css\" media=\"screen\" charset=\"utf-8\">";
        }
        final String unJustifyBlockF = unJustifyBlock;
        String videoBlock = VIDEO_CODE.replace(VIDEO_TAG, youTubeVideoData.getEmbedSrc());
        // The embed block is scanned for iframe and object tags on the main thread; only the
        // network lookups run in the background task.
        final List<String> tagNewValues = findNewVideosYouTube(videoBlock);
        final List<String> tagOldValues = findOldVideosYouTube(videoBlock);

        new AsyncTask() {
            @Override
            protected Object doInBackground(Object... objects) {
                try {
                    return getVideoPrevImage(tagNewValues, tagOldValues);
                } catch (Exception e) {
                    // The exception is returned instead of thrown so that onPostExecute, on the
                    // main thread, can tell failure from a String[] result.
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Object o) {
                // On failure both spinners are hidden and the page is not loaded; a toast appears
                // only for a connection error.
                if (o instanceof Exception) {
                    progressBar.setVisibility(View.GONE);
                    actionBarProgress.setVisibility(View.GONE);
                    if ((o instanceof InternetConnectionException)) {
                        Toast.makeText(ctx, getString(R.string.error_connection), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    unreadedCounter.setText("" + youTubeVideoData.getJsonCommentsSize());
                    unreadedCounter.setVisibility(View.VISIBLE);
                    actionBarProgress.setVisibility(View.GONE);
                    String[] videoContent = (String[]) o;
                    // results[0] always starts as an empty string, so in practice this skips
                    // rendering only when the link lookup returned a null RESULT. With no tags
                    // found, the page is rendered with empty id and link values.
                    if (videoContent[0] != null && videoContent[1] != null) {
                        InputStream data = getResources().openRawResource(R.raw.video);
                        String text = convertStreamToString(data);
                        text = text.replace(UNJUSTIFY_TAG, unJustifyBlockF);
                        text = text.replace(TITLE_TAG, TextUtils.htmlEncode(youTubeVideoData.getTitle()));
                        text = text.replace(TITLE_TAG, TextUtils.htmlEncode(youTubeVideoData.getTitle()));
                        text = text.replace(YOUTUBE_ID_TAG, videoContent[0]);
                        text = text.replace(YOUTUBE_TAG, videoContent[1]);
                        text = text.replace(CONTENT_TAG, TextUtils.htmlEncode(youTubeVideoData.getDescription()));

                        // Example: a screen 1080 px wide at density 3.0 gives 360, and 360 × 0.86
                        // = 309 wide. The image is 309 × 0.52 = 160 high and the div 309 × 0.37 =
                        // 114. The button is 309 × 0.2 = 61 wide and 160 × 0.25 = 40 high, with a
                        // top margin of 160 × 0.4 = 64.
                        int imageWidthInPx = getImageWidth(ctx);
                        int imageHeightInPx = getImageHeight(imageWidthInPx);
                        int divHeightInPx = getDivHeight(imageWidthInPx);
                        int btnWidthInPx = getPlayBtnWidth(imageWidthInPx);
                        int btnHeightInPx = getPlayBtnHeight(imageHeightInPx);
                        int btnMarginTopInPx = getPlayBtnMarginTop(imageHeightInPx);
                        text = text.replace("[[btnimg_width]]", "" + btnWidthInPx);
                        text = text.replace("[[btnimg_height]]", "" + btnHeightInPx);
                        text = text.replace("[[main_img_width]]", "" + imageWidthInPx);
                        text = text.replace("[[main_img_height]]", "" + imageHeightInPx);
                        text = text.replace("[[main_div_height]]", "" + divHeightInPx);
                        text = text.replace("[[btnimg_margin_top]]", "" + btnMarginTopInPx);
                        // The base URL lets the template's relative references load from the app's
                        // raw resources.
                        webView.loadDataWithBaseURL("file:///android_res/raw/", text, "text/html", "UTF-8", null);
                        webView.setVisibility(View.VISIBLE);
                    }
                    progressBar.setVisibility(View.GONE);
                }
            }
        }.execute();
    }

    // Reads the whole stream at once: "\\A" matches only at the beginning of input
    public static String convertStreamToString(java.io.InputStream is) {
        java.util.Scanner s = new java.util.Scanner(is).useDelimiter("\\A");
        String text = s.hasNext() ? s.next() : "";
        s.close();
        return text;
    }

    /**
     * The reluctant, DOTALL pattern matches each object element separately, even across line
     * breaks, and rebuilds the full element text for each match; with no match the list is empty.
     */
    public List findOldVideosYouTube(String s) {
        String subjectString = s;
        Pattern regex = Pattern.compile("<object(.+?)</object>", Pattern.DOTALL);
        Matcher regexMatcher = regex.matcher(subjectString);
        List<String> tagValues = new ArrayList<String>();
        while (regexMatcher.find()) {
            String sreplace = regexMatcher.group(1);
            System.out.println("removeVideosYouTube match[" + sreplace + "]");
            tagValues.add("<object" + sreplace + "</object>");
        }
        return tagValues;
    }

    /**
     * Same scan as findOldVideosYouTube, but for iframe elements, which is what VIDEO_CODE
     * produces.
     */
    public List findNewVideosYouTube(String s) {
        String subjectString = s;
        Pattern regex = Pattern.compile("<iframe(.+?)</iframe>", Pattern.DOTALL);
        Matcher regexMatcher = regex.matcher(subjectString);
        List<String> tagValues = new ArrayList<String>();
        while (regexMatcher.find()) {
            String sreplace = regexMatcher.group(1);
            System.out.println("removeVideosYouTube match[" + sreplace + "]");
            tagValues.add("<iframe" + sreplace + "</iframe>");
        }
        return tagValues;
    }

    /**
     * Each tag makes a blocking network lookup, and each later tag overwrites the earlier values,
     * so the last object tag wins, or else the last iframe. With both lists empty, the result is
     * {"", ""}. It must run off the main thread.
     */
    public String[] getVideoPrevImage(List<String> tagNewValues, List<String> tagOldValues) throws IOException, JSONException {
        String text = "";
        String id = "";
        String[] results = new String[2];
        for (String tagValue : tagNewValues) {
            id = getYoutubeVideoId(tagValue);
            text = getYoutubeImageLinks(id);
        }
        for (String tagValue : tagOldValues) {
            id = getYoutubeVideoId(tagValue);
            text = getYoutubeImageLinks(id);
        }
        results[0] = id;
        results[1] = text;
        return results;
    }

    public String getYoutubeVideoId(String youtubeUrl) {
        String video_id = "";
        if (youtubeUrl != null && youtubeUrl.trim().length() > 0) {
            // Group 8 captures everything after the id marker up to a #, & or ?. For an iframe
            // whose src is .../embed/abc123, it takes abc123" frameborder="0" allowfullscreen> and
            // so on. Cutting at the first space and removing quotes then leaves abc123.
            String expression = "^.*((youtu.be\\/)|(v/)|(\\/u\\/w\\/)|(embed\\/)|(watch\\?))\\??(v=)?([^#\\&\\?]*).*";
            CharSequence input = youtubeUrl;
            Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(input);
            if (matcher.matches()) {
                String groupIndex1 = matcher.group(8);
                // With no match, or an empty input, the result stays an empty string.
                if (groupIndex1 != null)
                    video_id = groupIndex1;
            }
            video_id = video_id.split(" ")[0].replaceAll("\"", "");
        }
        return video_id;
    }

    private int getImageWidth(Context ctx) {
        Resources r = ctx.getResources();
        DisplayMetrics dm = r.getDisplayMetrics();
        // Converts the screen width from pixels to density-independent units; the result is used
        // directly as the pixel values in the template.
        final float scale = dm.widthPixels / dm.density;
        return (int) (scale * 0.86);
    }

    private int getImageHeight(int width) {
        return (int) (width * 0.52);
    }

    private int getDivHeight(int width) {
        return (int) (width * 0.37);
    }

    private int getPlayBtnWidth(int width) {
        return (int) (width * 0.2);
    }

    private int getPlayBtnHeight(int height) {
        return (int) (height * 0.25);
    }

    private int getPlayBtnMarginTop(int imageHeightInPx) {
        return (int) (imageHeightInPx * 0.4);
    }

    /**
     * Runs the command synchronously on the calling thread. A CONNECTION_ERROR code is turned into
     * InternetConnectionException, which is unchecked since it isn't declared, so that the
     * background task can catch it and the UI can report it.
     */
    private String getYoutubeImageLinks(String youtubeId) {
        GetYoutubeLinkCommand command = new GetYoutubeLinkCommand(youtubeId);
        Bundle result = new CommandExecutor().executeCommand(ctx, command);
        if (result.containsKey("CODE") && result.get("CODE").equals(ErrorProcessor.CONNECTION_ERROR)) {
            throw new InternetConnectionException();
        }
        return (String) result.getSerializable("RESULT");
    }

    /**
     * Returns the video data, including any favorite change, to the launching activity with
     * RESULT_OK, then closes.
     */
    private void setResultExtraAndFinish() {
        Intent intent = new Intent();
        intent.putExtra(POSTDATA, youTubeVideoData);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        setResultExtraAndFinish();
    }

    private View.OnClickListener backActionListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            setResultExtraAndFinish();
        }
    };
}
