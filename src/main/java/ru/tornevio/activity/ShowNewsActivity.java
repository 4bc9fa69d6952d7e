/*
 * Shows one news post in a WebView, getting the post from the intent extras, the local database or
 * the server. onCreate reads the intent. A PostDto extra goes straight to loadActivity, while a
 * numeric id, a slug or an ACTION_VIEW link is first resolved in an AsyncTask. loadActivity asks
 * BackgroundService to check the stored copy, and the ActivityState receivers deliver each result
 * back on the main thread. showResult marks the post read, builds its HTML off the main thread,
 * loads it and then requests related posts. The post field is the state shared by every handler,
 * and the ViewFlipper switches between its loading, data and error children.
 */
package ru.tornevio.activity;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;
import android.support.v4.content.LocalBroadcastManager;

import com.crashlytics.android.Crashlytics;
import com.google.android.apps.iosched.util.DetachableResultReceiver;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.stmt.QueryBuilder;
import com.yandex.metrica.Counter;

import eu.branebex.labs.android.robotools.settings.RTPrefs;

import java.io.InputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import ru.tornevio.HitechApp;
import ru.tornevio.R;
import ru.tornevio.activity.news.CanReturnToPreviousNewsInterface;
import ru.tornevio.activity.news.NewsConstants;
import ru.tornevio.activity.news.NewsItemFragment;
import ru.tornevio.activity.news.NewsUtils;
import ru.tornevio.activity.videos.youtube.PlayerViewActivity;
import ru.tornevio.adapter.RelatedPostAdapter;
import ru.tornevio.command.CommandExecutor;
import ru.tornevio.command.ErrorProcessor;
import ru.tornevio.command.GetPostCommand;
import ru.tornevio.command.GetPostsContentCommand;
import ru.tornevio.command.GetRelatedPostsCommand;
import ru.tornevio.command.dbcommand.CheckAndGetPostFromDbCommand;
import ru.tornevio.command.dbcommand.SavePostInDbCommand;
import ru.tornevio.db.DatabaseHelper;
import ru.tornevio.db.dao.PostDao;
import ru.tornevio.dto.PostDto;
import ru.tornevio.service.BackgroundService;
import ru.tornevio.util.SLog;
import ru.tornevio.util.TypefaceUtil;
import ru.tornevio.widget.ScrollViewListenerHideActionBar;

/**
 * Implements the previous-post contract, so a post opened from the related list can go back to the
 * post it came from.
 */
public class ShowNewsActivity extends BaseSlidingMenuActivity implements CanReturnToPreviousNewsInterface {

    /**
     * Query key whose value executeLink opens as a post id; for example "p=12345" opens post
     * 12345.
     */
    public static final String HI_NEWS_ID_PREFIX = "p=";
    /**
     * Query key that makes executeLink send the link to the browser instead of opening it in the
     * app.
     */
    public static final String HI_NEWS_ATTACHMENT_PREFIX = "attachment_id=";
    /**
     * Path suffix that executeLink treats as a post page: the last path segment, up to its first
     * dot, becomes the slug.
     */
    public static final String HI_NEWS_HTML = ".html";
    /**
     * Path fragment that marks a site link as an external redirect; such links go straight to the
     * browser.
     */
    public static final String HI_NEWS_EXTERNAL_LINK_PREFIX = "/goto/";
    /**
     * Scheme prefix that shouldOverrideUrlLoading strips to get the video id it passes to
     * PlayerViewActivity.
     */
    public static final String YOUTUBE_PREFIX = "youtube://";

    public static final int SHOW_NEWS_ACTIVITY = 0;
    /**
     * Extra key for the post to return to on back, read by getPreviousPostFromIntent.
     */
    public static final String POSTDTO_FROM = "POST_FROM";
    /**
     * Extra key for the post itself. Its value may be a PostDto, an id string or a slug string
     * (see getIntentParams), and it also carries the post in results to the caller and back from
     * CommentsActivity.
     */
    public static final String POSTDTO = "POSTDTO";

    /**
     * Format template with one %s slot, filled with a video id.
     */
    private final String YOUTUBE_CHANNEL_URL = "https://gdata.youtube.com/feeds/api/videos/%s?v=2&alt=json";

    public static final String YOUTUBE_DATA_LINK = "[[youtube]]";
    public static final String YOUTUBE_ID = "[[youtubeid]]";
    public static final String YOUTUBE_MAIN_DIV_HEIGHT = "[[main_div_height]]";
    public static final String YOUTUBE_BUTTON_VISIBILITY = "[[visibility]]";
    public static final String YOUTUBE_BUTTON_VISIBILITY_VISIBLE = "youtube.png";
    public static final String YOUTUBE_BUTTON_VISIBILITY_INVISIBLE = "youtube_invisible.png";

    public static final String TITLE_TAG = "[[title]]";
    public static final String CONTENT_TAG = "[[content]]";
    public static final String AUTHOR_TAG = "[[author]]";
    public static final String UNJUSTIFY_TAG = "[[unjustify]]";
    /**
     * Fragment that isTorneVioLink looks for anywhere in a URL, so a URL containing it in its
     * host, path or query counts as a site link.
     */
    public static final String LINK = "hi-news.ru";

    /**
     * Suffix appended to the shared text in createShareIntent.
     */
    public static final String SHARE_VIA_TORNEVIO = "(via @Hi_News_ru)";

    /**
     * Local image URLs under the raw resource folder, the same base URL the article HTML is loaded
     * with.
     */
    public static final String NO_IMAGE_REPLACEMENT_LINK = "file:///android_res/raw/no_photo.png";
    public static final String NO_IMAGE_VIDEO_REPLACEMENT_LINK = "file:///android_res/raw/spinner.png";

    /**
     * The activity itself, kept for building intents and toasts inside anonymous listeners, tasks
     * and receivers.
     */
    private Context ctx;
    private NewsUtils newsUtils;
    private ProgressBar progressBar;
    private LinearLayout commentButton;
    private ScrollView scrollView;
    private WebView webView;
    private ViewFlipper flipper;

    private TextView unreadedCounter;
    private ToggleButton favoriteButton;
    private MenuItem newsShareItem;

    private LinearLayout relatedContainer;
    private ListView relatedListView;
    private RelatedPostAdapter relatedPostAdapter;

    private ActionBar actionbar;
    /**
     * Height of the theme's action bar, read at the end of onCreate.
     */
    private float actionBarHeight;

    /**
     * Image and play-button sizes computed once in onCreate from the screen width divided by
     * density; see the getImage and getPlayBtn helpers for the ratios.
     */
    private int imageWidthInPx;
    private int imageHeightInPx;
    private int divHeightInPx;

    private int btnWidthInPx;
    private int btnHeightInPx;

    private int btnMarginTopInPx;

    /**
     * Ad HTML. It starts empty in onCreate and is replaced by PostsAdvRequestReceiver with markup
     * in which every div, iframe and img is stretched to full width.
     */
    private String adv;

    /**
     * Holds the result receivers. It is attached in onCreate and detached in onDestroy, so results
     * that arrive after destruction find no receiver.
     */
    private ActivityState state;

    private CloseableIterator<PostDto> iterator;

    /**
     * Post on screen, set through setPost and read through getPost by every handler. It stays null
     * until the intent or a download supplies it.
     */
    private PostDto post;
    /**
     * Post to reopen on back, taken from the POSTDTO_FROM extra. It is null when the screen was
     * not opened from a related post.
     */
    private PostDto previousPostDto;


    public ShowNewsActivity() {
        // Passes menu resource 0 to the sliding-menu base class.
        super(0);
    }

    public ShowNewsActivity(int menuResource) {
        super(menuResource);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Crash reporting is started before super.onCreate, so it is already running during the
        // base class setup.
        Crashlytics.start(this);
        super.onCreate(savedInstanceState);
        adv = "";
        setContentView(R.layout.fragment_news_item);

        // Asks for a 32-bit RGBA window surface with dithering, which smooths gradients in the
        // tiled background and images.
        getWindow().setFormat(PixelFormat.RGBA_8888);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);

        setActionBarBackPressMode(MODE_BACK);
        initCustomActionBarWithTitle(R.string.all_news_tab_name);

        setActiveMenuItem(R.id.slider_menu_news);
        ctx = this;
        newsUtils = new NewsUtils(this);
        // Receivers must be attached before any BackgroundService request below, because
        // loadActivity and the download tasks pass them in.
        state = new ActivityState();
        state.attach();

        // Example: on a 1080 px wide screen at density 3 the base width is 360 * 0.86 = 309,
        // giving image height 160, div height 114, button width 61, button height 40 and button
        // top margin 72.
        imageWidthInPx = getImageWidth(ctx);
        imageHeightInPx = getImageHeight(imageWidthInPx);
        divHeightInPx = getDivHeight(imageWidthInPx);
        btnWidthInPx = getPlayBtnWidth(imageWidthInPx);
        btnHeightInPx = getPlayBtnHeight(imageHeightInPx);
        btnMarginTopInPx = getPlayBtnMarginTop(imageHeightInPx);


        // Views must exist before getIntentParams(), because the external-link path and the download
        // tasks switch the flipper.
        initViews();

        // true if the post itself was passed in the intent
        boolean needLoadActivity = getIntentParams();
        //нужно очистить пошле прочтения уведомления
        HitechApp.getUnreadNotifications().clear();
        // When exactly one message notification was counted, the counter is reset and a refresh
        // broadcast is sent so the news list reloads.
        RTPrefs prefs = RTPrefs.getDefault(this);
        int messageCount = prefs.getInt(R.string.pref_msg_notification_count, 0);
        if (messageCount == 1) {
            prefs.setInt(R.string.pref_msg_notification_count, 0);
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("ru.tornevio.ACTION_NEED_REFRESH_ALL_NEWS"));
        }

        // Only a PostDto from the intent is ready at this point. Ids, slugs and external links
        // reach loadActivity later, from their AsyncTask's onPostExecute.
        if (needLoadActivity)
            loadActivity();

        // The comment bar and the comment counter both open CommentsActivity for a result.
        commentButton = (LinearLayout) findViewById(R.id.to_comment_button);
        commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCommentActivity();
            }
        });
        scrollView = (ScrollView) findViewById(R.id.news_scroll);

        // The listener hides and shows the action bar as the article scrolls. The layout may have
        // no scroll view, so it is checked for null.
        if (null != scrollView) {
            scrollView.getViewTreeObserver().addOnScrollChangedListener(new ScrollViewListenerHideActionBar(ctx, scrollView, getActionBar()));
        }
        actionbar = getActionBar();
        // Reads the theme's actionBarSize attribute; getDimension returns the default 0 when the
        // theme does not set it.
        TypedArray styledAttributes = getTheme().obtainStyledAttributes(
                new int[]{android.R.attr.actionBarSize});
        actionBarHeight = styledAttributes.getDimension(0, 0);
    }

    /**
     * Replaces the standard action bar with a custom view holding the home block and a title text.
     * The home block and title are looked up only after setCustomView has put that layout in
     * place.
     */
    @Override
    protected void initCustomActionBarWithTitle(int resTitle) {

        ActionBar bar = getActionBar();
        bar.setCustomView(R.layout.show_news_actionbar_item);
        bar.setDisplayShowCustomEnabled(true);
        bar.setDisplayUseLogoEnabled(false); // выключили иконку
        bar.setDisplayShowHomeEnabled(false);
        bar.setDisplayShowTitleEnabled(false);

        homeBlockLayout = (LinearLayout) findViewById(R.id.home_block);

        initHomeBlockLayout();

        actionBarTitle = (TextView) findViewById(R.id.ab_text);
        actionBarTitle.setText(getResources().getString(resTitle));
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports resume and pause of this screen to the analytics counter, keeping the two calls
        // paired.
        Counter.sharedInstance().onResumeActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Counter.sharedInstance().onPauseActivity(this);
    }

    /**
     * Показать все связанные новости, еси они есть
     *
     * @param post_id
     */
    public void showRelatedNews(Integer post_id) {
        SLog.d("HITECH", "showRelatedNews");
        // The result arrives in RelatedNewsRequestReceiver, which fills the related list and sets
        // its height.
        BackgroundService.request(ctx, state.relatedNewsReceiver, new GetRelatedPostsCommand(post_id));
    }

    /**
     * Requires post to be set, because the counter, the favourite toggle and the database check
     * all read it. The check result goes to CheckAndGetPostFromDbReceiver, which either shows the
     * stored post or fetches its content.
     */
    private void loadActivity() {
        initCommentCounter();
        initListeners();
        setData();

        SLog.d("HITECH", "START SERVICE FOR CHECK AND GET POSTS FROM DB");
        BackgroundService.request(this, state.checkAndGetPostFromDbReceiver, new CheckAndGetPostFromDbCommand(getPost()));
    }

    private void initViews() {
        progressBar = (ProgressBar) findViewById(R.id.show_news_item_progress_bar);
        // The tiled background is set on the root view, so it shows behind every flipper child.
        BitmapDrawable background = (BitmapDrawable) ctx.getResources().getDrawable(R.drawable.safari_reader_bg_tile);
        BaseActivity.setRepeatBackground(progressBar.getRootView(), background);
        webView = (WebView) findViewById(R.id.show_news_item_webview);
        // This first client handles links while the post is being prepared. showResult replaces it
        // with a second client once the article HTML is loaded.
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.endsWith("CommentNews")) {
                    Intent commentNewsIntent = new Intent(ShowNewsActivity.this, CommentsActivity.class);
                    commentNewsIntent.putExtra(POSTDTO, getPost());
                    startActivityForResult(commentNewsIntent, CommentsActivity.COMMENT_ACTIVITY);
                } else if (url.startsWith(YOUTUBE_PREFIX)) {
                    String videoId = url.replace(YOUTUBE_PREFIX, "");
                    Intent intent = new Intent(ctx, PlayerViewActivity.class);
                    intent.putExtra("EXTRA_VIDEO_ID", videoId);
                    ctx.startActivity(intent);
                } else {
                    boolean flag;
                    String cUrl = url.toString();
                    // Links ending in an image extension open in ImageViewActivity. Site links
                    // open as in-app posts when executeLink can parse them, except /goto/
                    // redirects, which go to the browser. Everything else opens in the browser.
                    if (isImageLink(cUrl)) {
                        Intent imageViewActivityIntent = new Intent(ctx, ImageViewActivity.class);
                        imageViewActivityIntent.putExtra("EXTRA_IMAGE_URL", url);
                        ctx.startActivity(imageViewActivityIntent);
                        flag = true;
                    } else if (isTorneVioLink(cUrl)) {
                        if (cUrl.contains(HI_NEWS_EXTERNAL_LINK_PREFIX)) {
                            flag = openInBrowser(url);
                        } else {
                            flag = executeLink(url);
                            if (!flag) {
                                flag = openInBrowser(url);
                            }
                        }
                    } else {
                        flag = openInBrowser(url);
                    }
                    return flag;
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                SLog.d("HITECH", "isOver = false");
                // isOver stays false while a page loads; onBackPressed finishes through its first
                // branch only when it is true.
                isOver = false;
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                SLog.d("HITECH", "onPageFinished webView.canGoBack() == " + webView.canGoBack() + " " + url);
                // On about:blank the current post is rendered again through showResult. On the
                // raw-resource base URL nothing is rebuilt. In both cases isOver becomes true, and
                // only these two URLs set it.
                if (url.equals("about:blank")) {
                    PostDto post = ShowNewsActivity.this.getPost();
                    showResult(post);
                    SLog.d("HITECH", "isOver = true");
                    isOver = true;
                } else if (url.equals("file:///android_res/raw/")) {
                    SLog.d("HITECH", "isOver = true");
                    isOver = true;
                }
            }
        });

        // Lets the WebView run plugin content embedded in article pages.
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        flipper = (ViewFlipper) findViewById(R.id.show_news_item_view_flipper);
        // Each newly shown flipper child fades in with this animation.
        Animation inAnimation = AnimationUtils.loadAnimation(this, R.anim.alphain_anim);
        flipper.setInAnimation(inAnimation);

        favoriteButton = (ToggleButton) findViewById(R.id.activity_show_news_favorite_button);


        relatedContainer = (LinearLayout) findViewById(R.id.related_post_container);
        relatedListView = (ListView) findViewById(R.id.related_post_list_view);

        // Starts with an empty list, which RelatedNewsRequestReceiver later fills.
        relatedPostAdapter = new RelatedPostAdapter(ctx, new ArrayList<PostDto>());
        relatedListView.setAdapter(relatedPostAdapter);

        relatedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                final Object bean = relatedPostAdapter.getItem(position);
                // Only PostDto items open a post; any other item type is ignored.
                if (bean instanceof PostDto) {
                    PostDto postDto = (PostDto) bean;
                    Intent newsItemIntent = new Intent(ctx, ShowNewsActivity.class);
                    // The id is passed as a String, which getIntentParams() parses back into an
                    // Integer. The current post goes in POSTDTO_FROM so that back returns to it,
                    // and finish() keeps just one of these screens open.
                    newsItemIntent.putExtra(POSTDTO, postDto.getId().toString());
                    newsItemIntent.putExtra(POSTDTO_FROM, getPost());
                    ctx.startActivity(newsItemIntent);
                    finish();
                }
            }
        });

    }

    /**
     * Hands the URL to whichever app handles ACTION_VIEW. It always returns true, so callers can
     * use the call as their handled flag.
     */
    private boolean openInBrowser(String url) {
        ctx.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse(url)));
        return true;
    }

    /**
     * A plain substring check: a URL containing LINK anywhere matches.
     */
    public static boolean isTorneVioLink(String url) {
        return url.contains(LINK);
    }

    /**
     * Matches by suffix and is case-sensitive: a.jpg matches, while a.JPG and a.jpg?x=1 do not.
     */
    private boolean isImageLink(String url) {
        return url.endsWith(".jpg") || url.endsWith(".gif") || url.endsWith(".png") || url.endsWith(".jpeg");
    }

    /**
     * Returns the first post whose column fieldName equals val. It returns null when nothing
     * matches or when any exception is thrown. Called on AsyncTask worker threads.
     */
    private PostDto getFromDb(String fieldName, Object val) {
        PostDto post = null;
        try {
            DatabaseHelper dbHelper = OpenHelperManager.getHelper(ctx, DatabaseHelper.class);
            final PostDao postDao = dbHelper.getPostDao();
            QueryBuilder<PostDto, Integer> postQuery = postDao.queryBuilder();
            postQuery.where().eq(fieldName, val);
            final List<PostDto> list = postDao.query(postQuery.prepare());
            post = (list.size() > 0) ? list.get(0) : null;
        } catch (Exception e) {
        }
        return post;
    }

    /**
     * Looks the post up by id in the database first and downloads it only when it is absent.
     * onPostExecute runs on the main thread and either stores the post and calls loadActivity, or
     * shows the error view when the result is null.
     */
    private void downloadAndSavePost(final Integer id) {
        final AsyncTask task = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                PostDto dto = getFromDb("id", id);
                if (dto == null) {
                    GetPostCommand command = new GetPostCommand(id.intValue());
                    // executeCommand runs synchronously here, on the worker thread, and the post
                    // comes back under the RESULT key.
                    Bundle result = new CommandExecutor().executeCommand(ctx, command);
                    dto = (PostDto) result.getSerializable("RESULT");
                    savePostInDb(dto);
                }
                return dto;
            }

            @Override
            protected void onPostExecute(Object o) {

                if (o != null) {
                    setPost((PostDto) o);
                    loadActivity();
                } else {
                    flipper.setDisplayedChild(NewsItemFragment.VIEW_NEWS_ERROR);
                }
            }
        };
        task.execute();
    }

    /**
     * Works like the id version, but looks up and downloads by slug, and saves the result only
     * when it is not null.
     */
    private void downloadAndSavePost(final String tag) {
        final AsyncTask task = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                PostDto dto = getFromDb("slug", tag);
                if (dto == null) {
                    GetPostCommand command = new GetPostCommand(tag);
                    Bundle result = new CommandExecutor().executeCommand(ctx, command);
                    dto = (PostDto) result.getSerializable("RESULT");
                    if (dto != null) {
                        savePostInDb(dto);
                    }
                }
                return dto;
            }

            @Override
            protected void onPostExecute(Object o) {
                if (o != null) {
                    setPost((PostDto) o);
                    loadActivity();
                } else {
                    flipper.setDisplayedChild(NewsItemFragment.VIEW_NEWS_ERROR);
                }
            }
        };
        task.execute();
    }

    /**
     * Opens a new ShowNewsActivity for an id or slug string; getIntentParams on the new screen
     * tries to parse it as an integer to decide which. This path leaves the current screen open,
     * unlike the related-list path.
     */
    private void startActivity(String val) {

        Intent newsItemIntent = new Intent(ctx, ShowNewsActivity.class);
        newsItemIntent.putExtra(POSTDTO, val);
        ctx.startActivity(newsItemIntent);
    }

    /**
     * Turns a site link into an in-app post where it can. A "p=" query opens that id, an
     * attachment query goes to the browser, and a query-less path ending in .html opens its slug.
     * Returns false only when the URL cannot be parsed.
     */
    private boolean executeLink(String url) {
        boolean flag = true;
        try {
            URL cUrl = new URL(url);
            cUrl.getHost();
            String path = cUrl.getPath();
            String query = cUrl.getQuery();

            if (query != null) {
                if (query.contains(HI_NEWS_ID_PREFIX)) {
                    // The text after "p=" up to the next "&" is taken as the post id. Example:
                    // "p=12345&utm_source=x" opens the post "12345".
                    String val = query.split(HI_NEWS_ID_PREFIX)[1].split("&")[0];
                    startActivity(val);
                } else if (query.contains(HI_NEWS_ATTACHMENT_PREFIX)) {
                    flag = openInBrowser(url);
                }
            } else {
                //path ends with html suffix
                if (path.endsWith(HI_NEWS_HTML)) {
                    // Example: the path /news/some-news.html splits into segments ending with
                    // some-news.html, and the text before its first dot, some-news, is opened as a
                    // slug.
                    String els[] = path.split("\\/");
                    String val = els[els.length - 1].split("\\.")[0];
                    startActivity(val);
                } else {
                    flag = openInBrowser(url);
                }
            }
        } catch (MalformedURLException e) {
            SLog.d("HITECH", "MalformedURLException");
            flag = false;
        }
        return flag;
    }

    /**
     * Toggling the star writes the flag into the current post and saves it through
     * BackgroundService. The save outcome goes to PostsSaveInDbReceiver.
     */
    private void initListeners() {
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getPost().setIsFavorite(favoriteButton.isChecked());
                savePostInDb(getPost());
            }
        });
    }

    private void setData() {
        SLog.d("DEBUG", "safsdfsd : " + getPost().getAuthor());
        // Shows the stored favourite flag on the toggle.
        favoriteButton.setChecked(getPost().getIsFavorite());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.activity_show_news, menu);
        // Keeps a reference to the share item after the menu is inflated.
        newsShareItem = menu.findItem(R.id.show_news_share);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Returns true for every item, whether or not it was handled.
        switch (item.getItemId()) {
            case R.id.show_news_share:
                // Wraps the share intent in a system chooser titled with dialog_share_text.
                startActivity(Intent.createChooser(createShareIntent(), getResources().getString(R.string.dialog_share_text)));
                break;
        }

        return true;
    }

    private Intent createShareIntent() {

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        // With no post yet, the intent carries no text. Otherwise the text is the title, a space,
        // the post URL, a space and SHARE_VIA_TORNEVIO.
        if (getPost() != null) {
            shareIntent.putExtra(Intent.EXTRA_TEXT, getPost().getTitle() + " " + getPost().getUrl() + " " + SHARE_VIA_TORNEVIO);
        }
        return shareIntent;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // check that it is the comments activity with an OK result
        if (data != null) {
            if (requestCode == CommentsActivity.COMMENT_ACTIVITY) {
                if (resultCode == RESULT_OK) {
                    // The post returned by CommentsActivity replaces the current one, and its
                    // comment count is shown on the counter when the counter exists.
                    setPost((PostDto) data.getSerializableExtra(POSTDTO));
                    if (unreadedCounter != null) {
                        unreadedCounter.setText(String.valueOf(getPost().getCommentCount()));
                    }
                }
            }
        }
    }

    @Override
    public void setPreviousPost(PostDto post) {
        previousPostDto = post;
    }

    @Override
    public PostDto getPreviousPost() {
        return previousPostDto;
    }

    @Override
    public void getPreviousPostFromIntent(Intent intent) {
        // Only a PostDto extra is kept; a missing or differently typed extra leaves
        // previousPostDto unchanged.
        Serializable previousPost = intent.getSerializableExtra(ShowNewsActivity.POSTDTO_FROM);
        if (previousPost instanceof PostDto) {
            SLog.d("HITECH", "previousPost is " + (((PostDto) previousPost).getId()));
            setPreviousPost((PostDto) previousPost);
        }
    }

    /**
     * True once a page has finished loading, and set false by onPageStarted.
     */
    private boolean isOver = true;

    @Override
    public void onBackPressed() {
        // With a previous post, back opens that post in a new screen and closes this one.
        // Otherwise the WebView history decides between finishing with the post as the result and
        // stepping back.
        if (getPreviousPost() != null) {
            Intent intent = new Intent(ctx, ShowNewsActivity.class);
            intent.putExtra(POSTDTO, getPreviousPost());
            SLog.d("HITECH", "onBackPressed: loading to previous post");
            ctx.startActivity(intent);
            finish();
        } else {
            // When there is history and no page is loading, the current post is set as the result
            // and the screen finishes.
            if (webView.canGoBack() && isOver) {
                SLog.d("HITECH", "onBackPressed: post reading state " + getPost().getIsReading());
                Intent intent = new Intent();
                intent.putExtra(POSTDTO, getPost());
                setResult(RESULT_OK, intent);
                SLog.d("HITECH", "onBackPressed: finish() isOver");
                finish();
            }
            // Without history the same result is set and the screen finishes. With history the
            // WebView steps back, and if that leaves no history the article is rebuilt through
            // showResult.
            if (!webView.canGoBack()) {
                Intent intent = new Intent();
                intent.putExtra(POSTDTO, getPost());
                setResult(RESULT_OK, intent);
                SLog.d("HITECH", "onBackPressed: finish()");
                finish();
            } else {
                SLog.d("HITECH", "onBackPressed: webView.canGoBack() == " + webView.canGoBack());
                webView.goBack();
                SLog.d("HITECH", "onBackPressed: webView.canGoBack() == " + webView.canGoBack());
                if (!webView.canGoBack()) {
                    SLog.d("HITECH", "onBackPressed: webView.canGoBack() == " + webView.canGoBack());
                    showResult(getPost());
                }
            }
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaching clears every receiver, so service results that arrive after destruction are
        // not handled.
        state.detach();
    }

    /**
     * Получить параметры от другой активити
     *
     * @return true - если параметры не пустые и все прошло ок
     */
    private boolean getIntentParams() {
        // Returns true only for a PostDto extra; ACTION_VIEW intents are handled by
        // checkExternalIntent instead. A string extra is parsed as an integer id and is used as a
        // slug when parsing fails: "12345" downloads id 12345, "some-news" downloads that slug. A
        // missing extra becomes the string "null" and is looked up as a slug.
        boolean result = false;

        Intent intent = getIntent();
        if (!checkExternalIntent(intent)) {
            getPreviousPostFromIntent(intent);

            Serializable postSerializable = intent.getSerializableExtra("POSTDTO");
            if (postSerializable instanceof PostDto) {
                setPost((PostDto) postSerializable);
                result = true;
            } else {
                String val = String.valueOf(postSerializable);
                try {
                    Integer id = Integer.parseInt(val);
                    downloadAndSavePost(id);
                } catch (NumberFormatException e) {
                    downloadAndSavePost(val);
                }
            }
        }
        return result;
    }

    /**
     * For an ACTION_VIEW intent, takes the news tag from the link path, shows the loading view and
     * downloads the post by that tag. It returns true, so getIntentParams skips the extras.
     */
    protected boolean checkExternalIntent(Intent checkIntent) {
        boolean singleExternModeNews = false;

        if (checkIntent.getAction() == Intent.ACTION_VIEW) {
            Uri uri = getIntent().getData();
            String path = uri.getPath();
            String tag = NewsUtils.getNewsTagFromPath(path);

            SLog.d("HITECH", "SINGLE_NEWS_MODE_FROM_TAG " + tag);

            flipper.setDisplayedChild(NewsItemFragment.VIEW_NEWS_LOADING);
            downloadAndSavePost(tag);
            singleExternModeNews = true;
        }

        return singleExternModeNews;
    }

    /**
     * Shows the post's comment count in Roboto; tapping the count opens comments.
     */
    private void initCommentCounter() {

        unreadedCounter = (TextView) findViewById(R.id.comments_counter);
        unreadedCounter.setTypeface(TypefaceUtil.get(this, TypefaceUtil.ROBOTO));
        unreadedCounter.setText(String.valueOf(getPost().getCommentCount()));
        unreadedCounter.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                SLog.d("HITECH", "START COMMENT ACT");
                startCommentActivity();
            }
        });
    }

    /**
     * Marks the post read the first time it is shown: it broadcasts ACTION_SET_NEWS_READED with
     * the post, sets the flag and saves it. The HTML is then built off the main thread and loaded
     * with the raw-resource folder as base URL, so relative asset links resolve there.
     */
    private void showResult(PostDto post) {

        setPost(post);

        if (!post.getIsReading()) {
            Intent updateIntent = new Intent("ru.tornevio.ACTION_SET_NEWS_READED");
            updateIntent.putExtra("post", post);
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(updateIntent));
            post.setIsReading(true);
            savePostInDb(post);
        }
        PreferenceManager.getDefaultSharedPreferences(this);

        SLog.d("HITECH", "SHOW RESULT");
        // The loading view stays until the HTML task finishes.
        flipper.setDisplayedChild(NewsItemFragment.VIEW_NEWS_LOADING);

        new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {
                return newsUtils.newsObjectToHtmlContent(getPost());
            }

            @Override
            protected void onPostExecute(Object result) {
                // The HTML builder returns null when it fails.
                if (result == null) {
                    flipper.setDisplayedChild(NewsItemFragment.VIEW_NEWS_ERROR);
                } else {
                    flipper.setDisplayedChild(NewsItemFragment.VIEW_NEWS_DATA);

                    String data = (String) result;
                    webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
                    webView.setBackgroundColor(NewsConstants.NEWS_BG_COLOR);
                    // JavaScript and file access are on for the article page. On API 16 and later,
                    // pages loaded from file URLs may not read other file URLs or any cross-origin
                    // URL.
                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.getSettings().setAllowFileAccess(true);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        webView.getSettings().setAllowFileAccessFromFileURLs(false);
                        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
                    }

                    SLog.d("HITECH", "loadDataWithBaseURL");
                    webView.loadDataWithBaseURL("file:///android_res/raw/", data, "text/html", "UTF-8", null);

                    // The new client replaces the one from initViews. When the page finishes it
                    // requests related posts and calls HitechApp.pingNews with the post id. Every
                    // link is consumed, going either to comments or to NewsUtils.processUrl.
                    webView.setWebViewClient(new WebViewClient() {

                        @Override
                        public void onPageFinished(WebView view, String url) {
                            showRelatedNews(getPost().getId());
                            HitechApp.pingNews(ctx, getPost().getId());
                        }

                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {

                            if (url.endsWith("CommentNews")) {
                                startCommentActivity();
                            } else {
                                newsUtils.processUrl(url, getPost());
                            }

                            return true;
                        }
                    });
                }
            }

        }.execute();
    }

    public void startCommentActivity() {
        Intent commentNewsIntent = new Intent(ctx, CommentsActivity.class);
        commentNewsIntent.putExtra(POSTDTO, getPost());
        startActivityForResult(commentNewsIntent, CommentsActivity.COMMENT_ACTIVITY);
    }

    /**
     * Bundles the six result receivers. Each is built on a Handler created on the main thread
     * during onCreate, so service results run on the UI thread. attach must come before any
     * request that uses them, and detach runs in onDestroy.
     */
    private class ActivityState {
        DetachableResultReceiver postsReceiver;
        DetachableResultReceiver postsSaveInDbReceiver;
        DetachableResultReceiver checkAndGetPostFromDbReceiver;
        DetachableResultReceiver advReceiver;
        DetachableResultReceiver youtubeLinkReceiver;
        DetachableResultReceiver relatedNewsReceiver;

        public ActivityState() {
            Handler handler = new Handler();

            advReceiver = new DetachableResultReceiver(handler);
            postsReceiver = new DetachableResultReceiver(handler);
            postsSaveInDbReceiver = new DetachableResultReceiver(handler);
            checkAndGetPostFromDbReceiver = new DetachableResultReceiver(handler);
            youtubeLinkReceiver = new DetachableResultReceiver(handler);
            relatedNewsReceiver = new DetachableResultReceiver(handler);
        }

        public void attach() {
            postsReceiver.setReceiver(new PostsRequestReceiver());
            postsSaveInDbReceiver.setReceiver(new PostsSaveInDbReceiver());
            checkAndGetPostFromDbReceiver.setReceiver(new CheckAndGetPostFromDbReceiver());
            advReceiver.setReceiver(new PostsAdvRequestReceiver());
            youtubeLinkReceiver.setReceiver(new YoutubeLinkRequestReceiver());
            relatedNewsReceiver.setReceiver(new RelatedNewsRequestReceiver());
        }

        public void detach() {
            postsReceiver.clearReceiver();
            postsSaveInDbReceiver.clearReceiver();
            checkAndGetPostFromDbReceiver.clearReceiver();
            advReceiver.clearReceiver();
            youtubeLinkReceiver.clearReceiver();
            relatedNewsReceiver.clearReceiver();
        }
    }

    /**
     * Screen width divided by density, times 0.86, truncated. Example: 1080 px at density 2.0
     * gives 540 * 0.86 = 464.
     */
    private int getImageWidth(Context ctx) {
        Resources r = ctx.getResources();
        DisplayMetrics dm = r.getDisplayMetrics();
        float fpixels = dm.widthPixels / dm.density;
        int result = (int) (fpixels * 0.86);
        return result;
    }

    /**
     * Example: width 464 gives 464 * 0.52 = 241, truncated toward zero like the other ratio
     * helpers.
     */
    private int getImageHeight(int width) {
        int result = (int) (width * 0.52);
        return result;
    }

    /**
     * Example: width 464 gives 464 * 0.37 = 171.
     */
    private int getDivHeight(int width) {
        int result = (int) (width * 0.37);
        return result;
    }

    /**
     * Example: width 464 gives 464 * 0.2 = 92.
     */
    private int getPlayBtnWidth(int width) {
        int result = (int) (width * 0.2);
        return result;
    }

    /**
     * Takes the image height, not the width. Example: height 241 gives 241 * 0.25 = 60.
     */
    private int getPlayBtnHeight(int height) {
        int result = (int) (height * 0.25);
        return result;
    }

    /**
     * Example: image height 241 gives a top margin of 241 * 0.45 = 108.
     */
    private int getPlayBtnMarginTop(int imageHeightInPx) {
        int result = (int) (imageHeightInPx * 0.45);
        return result;
    }

    public static String convertStreamToString(InputStream is) {
        // The \A delimiter matches only at the start of input, so the first token is the whole
        // stream; an empty stream gives the empty string.
        Scanner s = new Scanner(is).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    /**
     * Обработчик сохранения сообщений в базу
     */
    private class PostsSaveInDbReceiver implements DetachableResultReceiver.Receiver {

        /**
         * Only a finished save is handled; its RESULT is a Boolean and is used only for logging.
         */
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case BackgroundService.STATUS_FINISHED:
                    Boolean isSave = (Boolean) resultData.getSerializable("RESULT");
                    if (isSave) {
                        SLog.d("HITECH", "SSSSSAAAAVVVEEE");
                    }
                    break;
            }
        }
    }

    /**
     * Обработчик получения новости из базы
     */
    private class CheckAndGetPostFromDbReceiver implements DetachableResultReceiver.Receiver {

        /**
         * A stored post with content is shown directly. Without content, the current post's body
         * is fetched through postsReceiver. On a null-result error the content is also requested,
         * and the error view is shown until PostsRequestReceiver replaces it.
         */
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            SLog.d("HITECH", " " + resultCode + " " + resultData.getSerializable("CODE"));
            switch (resultCode) {
                case BackgroundService.STATUS_FINISHED:
                    PostDto post = (PostDto) resultData.getSerializable("RESULT");
                    SLog.d("DB", getPost().getContent() + "");

                    if (post.getContent() == null) {
                        SLog.d("DB", "получаем контент");
                        BackgroundService.request(ShowNewsActivity.this, state.postsReceiver, new GetPostsContentCommand(getPost()));
                    } else {
                        showResult(post);
                    }
                    break;
                case BackgroundService.STATUS_ERROR:
                    int code = resultData.getInt("CODE", -1);
                    // the post is not in the database yet
                    if (code == ErrorProcessor.RESULT_NULL_ERROR) {
                        BackgroundService.request(ShowNewsActivity.this, state.postsReceiver, new GetPostsContentCommand(getPost()));
                    }
                    flipper.setDisplayedChild(NewsItemFragment.VIEW_NEWS_ERROR);
                    break;
            }
        }
    }

    /**
     * Both outcomes are ignored.
     */
    private class YoutubeLinkRequestReceiver implements DetachableResultReceiver.Receiver {

        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case BackgroundService.STATUS_FINISHED:
                    break;
                case BackgroundService.STATUS_ERROR:
                    break;
            }
        }
    }

    /**
     * Shows a fetched post only when it has content; anything else, and every error, ends on the
     * error view. Server and connection errors also show a short toast, and other codes show none.
     */
    private class PostsRequestReceiver implements DetachableResultReceiver.Receiver {

        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case BackgroundService.STATUS_FINISHED:
                    PostDto post = (PostDto) resultData.getSerializable("RESULT");
                    if (post != null && (post.getContent() != null)) {
                        showResult(post);
                    } else {
                        flipper.setDisplayedChild(NewsItemFragment.VIEW_NEWS_ERROR);
                    }
                    break;
                case BackgroundService.STATUS_ERROR:
                    switch (resultData.getInt("CODE")) {
                        case ErrorProcessor.SERVER_ERROR:
                            Toast.makeText(ShowNewsActivity.this, getString(R.string.error_server), Toast.LENGTH_SHORT)
                                    .show();
                            break;
                        case ErrorProcessor.CONNECTION_ERROR:
                            Toast.makeText(ShowNewsActivity.this, getString(R.string.error_connection), Toast.LENGTH_SHORT)
                                    .show();
                            break;
                    }
                    flipper.setDisplayedChild(NewsItemFragment.VIEW_NEWS_ERROR);
                    break;
            }
        }
    }

    /**
     * Обработчик запроса рекламы
     */
    private class PostsAdvRequestReceiver implements DetachableResultReceiver.Receiver {

        /**
         * On both outcomes the database check for the current post starts next. On success the ad
         * HTML is parsed with Jsoup, and every div, iframe and img gets full width and automatic
         * height. If parsing throws, adv keeps the raw string.
         */
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case BackgroundService.STATUS_FINISHED:
                    adv = (String) resultData.getSerializable("RESULT");
                    BackgroundService.request(ShowNewsActivity.this, state.checkAndGetPostFromDbReceiver,
                            new CheckAndGetPostFromDbCommand(getPost()));

                    Document doc;
                    try {
                        doc = Jsoup.parse(adv);
                    } catch (Exception e) {
                        SLog.e("HITECH", "Error in parcing adv json:" + e.getMessage());
                        break;
                    }
                    Elements divElements = doc.select("div");
                    for (Element el : divElements) {
                        el.attr("style", "width: 100%;height: auto;");
                    }
                    Elements iframeElements = doc.select("iframe");
                    for (Element el : iframeElements) {
                        el.attr("style", "width: 100%;height: auto;");
                    }
                    iframeElements = doc.select("img");
                    for (Element el : iframeElements) {
                        el.attr("style", "width: 100%;height: auto;");
                    }
                    adv = doc.outerHtml();
                    break;
                case BackgroundService.STATUS_ERROR:
                    switch (resultData.getInt("CODE")) {
                        case ErrorProcessor.SERVER_ERROR:
                            Toast.makeText(ShowNewsActivity.this, getString(R.string.error_server), Toast.LENGTH_SHORT)
                                    .show();
                            break;
                        case ErrorProcessor.CONNECTION_ERROR:
                            Toast.makeText(ShowNewsActivity.this, getString(R.string.error_connection), Toast.LENGTH_SHORT)
                                    .show();
                            break;
                    }
                    BackgroundService.request(ShowNewsActivity.this, state.checkAndGetPostFromDbReceiver,
                            new CheckAndGetPostFromDbCommand(getPost()));
                    break;
            }
        }
    }

    private class RelatedNewsRequestReceiver implements DetachableResultReceiver.Receiver {

        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            // An empty list hides the related block. Otherwise the adapter is refilled and the
            // list is given its full height, so it does not scroll on its own inside the scroll
            // view.
            switch (resultCode) {
                case BackgroundService.STATUS_FINISHED:
                    ArrayList<PostDto> resultList = (ArrayList<PostDto>) resultData.getSerializable("RESULT");

                    SLog.d("HITECH", "related news recieve " + resultList.size());
                    if (resultList.size() != 0) {
                        relatedContainer.setVisibility(View.VISIBLE);

                        relatedPostAdapter.clear();
                        relatedPostAdapter.addAll(resultList);
                        relatedPostAdapter.notifyDataSetChanged();

                        // measure all items so the list can be shown at full height inside the scroll view
                        ListAdapter myListAdapter = relatedPostAdapter;
                        int totalHeight = 0;
                        for (int i = 0; i < myListAdapter.getCount(); i++) {
                            View listItem = myListAdapter.getView(i, null, relatedListView);
                            listItem.setLayoutParams(new LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.MATCH_PARENT,
                                            LinearLayout.LayoutParams.WRAP_CONTENT
                                    )
                            );
                            listItem.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                            totalHeight += listItem.getMeasuredHeight();
                        }
                        ViewGroup.LayoutParams params = relatedListView.getLayoutParams();
                        // Example: three items of 100 px with a 2 px divider give 300 + 2 * (3 +
                        // 1) = 308 px.
                        params.height = totalHeight + (relatedListView.getDividerHeight() * (relatedListView.getCount() + 1));
                        relatedListView.setLayoutParams(params);
                        relatedListView.requestLayout();
                    } else {
                        relatedContainer.setVisibility(View.GONE);
                    }
                    break;
                case BackgroundService.STATUS_ERROR:
                    break;
            }
        }
    }

    /**
     * Broadcasts a news list refresh, returns the current post as the result and closes the
     * screen.
     */
    private View.OnClickListener backActionListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            LocalBroadcastManager.getInstance(ShowNewsActivity.this).sendBroadcast(new Intent("ru.tornevio.ACTION_NEED_REFRESH_ALL_NEWS"));
            Intent intent = new Intent();
            intent.putExtra(POSTDTO, getPost());
            setResult(RESULT_OK, intent);
            finish();
        }
    };

    /**
     * Saves asynchronously through BackgroundService; the outcome reaches PostsSaveInDbReceiver.
     */
    private void savePostInDb(PostDto post) {
        BackgroundService.request(this, state.postsSaveInDbReceiver, new SavePostInDbCommand(post));
    }

    /**
     * The comment count is logged at once, so post must not be null here.
     */
    private void setPost(PostDto post) {
        this.post = post;
        SLog.d("HITECH", "postComments: " + this.post.getCommentCount());
    }

    private PostDto getPost() {
        return post;
    }
}
