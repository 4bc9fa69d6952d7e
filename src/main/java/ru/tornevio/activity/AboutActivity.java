/*
 * Shows the app's about screen: a WebView filled from a raw HTML resource with the version
 * inserted, plus buttons that open social pages, a logo link, an e-mail composer and two partner
 * rows that ask for confirmation first. onCreate sets up the window and the custom action bar,
 * then calls initViews before setData, because setData configures the WebView and shows the bottom
 * container that initViews looks up. setData also fills versionApp, which the e-mail subject reads
 * later. The lifecycle callbacks report the screen to analytics and pause and resume the activity
 * counter.
 */
package ru.tornevio.activity;

import android.app.ActionBar;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.yandex.metrica.Counter;

import java.util.Random;
import java.util.Scanner;

import ru.tornevio.HitechApp;
import ru.tornevio.R;
import ru.tornevio.activity.news.NewsConstants;
import ru.tornevio.dialog.CustomYesNoDialog;
import ru.tornevio.util.SLog;
import ru.tornevio.util.Tools;

public class AboutActivity extends BaseActivity {
    private LinearLayout about_bottom_container;

    private ImageButton vk;
    private ImageButton twitter;
    private ImageButton facebook;
    private ImageButton google;
    private ImageButton youtube;
    private RelativeLayout goncharov;
    private RelativeLayout m101;
    private WebView webView;
    /**
     * Version text shown on the page and in the e-mail subject: versionName followed by
     * versionCode in brackets, e.g. versionName "2.1" and versionCode 14 give "2.1 (14)". Set by
     * setData.
     */
    private String versionApp;
    private String[] sloganMojo;
    private Random random = new Random();
    /**
     * Holds the most recently created confirmation dialog. The Yes and No listeners read this
     * field when they are clicked, so they close whichever dialog it holds at that moment.
     */
    private CustomYesNoDialog dialog;

    private static final String TORNEVIO_URL = "http://www.news-site.example/";
    private static final String GOOGLE_URL = "https://plus.google.com/000000000000000000000/posts";
    private static final String TWITTER_URL = "https://twitter.com/sample_news";
    private static final String FACEBOOK_URL = "https://www.facebook.com/sample.page";
    private static final String VK_URL = "http://vk.com/sample_news";
    private static final String YOUTUBE_URL = "http://www.youtube.com/user/SampleNews";
    private static final String SURF_URL = "http://studio-two.example/";
    private static final String MOJO_URL = "http://studio-one.example/";
    private static final String TORNEVIO_EMAIL = "info@news-site.example";

    private View.OnClickListener backActionListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            AboutActivity.this.finish();
        }
    };

    /**
     * The system creates activities through this no-argument constructor. It passes 0 to the base
     * constructor.
     */
    public AboutActivity() {
        super(0);
    }

    public AboutActivity(int titleRes) {
        super(titleRes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        // Requests a 32-bit RGBA surface and turns on dithering, so colour gradients are drawn
        // without the banding of a lower-depth format.
        getWindow().setFormat(PixelFormat.RGBA_8888);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);

        final ActionBar bar = getActionBar();
        // Standard navigation mode puts no tabs or drop-down list into the action bar.
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        initCustomActionBarWithTitle(R.string.settings_title_about);
        bar.setDisplayHomeAsUpEnabled(false);

        initViews();
        setFonts();
        setData();

        // Marks the about entry as the current item in the sliding menu.
        setActiveMenuItem(R.id.slider_menu_about);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, so returning to this screen from another one reports a new view.
        HitechApp.sendUiEventGoogleStatistics("About");
        HitechApp.sendYandexStatistics("About");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Paired with onPauseActivity in onPause, so the counter only measures the time this
        // screen is in the foreground.
        Counter.sharedInstance().onResumeActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        Counter.sharedInstance().onPauseActivity(this);
    }

    /*
     * Asks whether to open the partner's site
     */
    public void on101mClick(View v) {
        // Each click builds a fresh dialog. Yes opens the partner page and then closes the dialog;
        // No only closes it.
        dialog = new CustomYesNoDialog(this);
        dialog.setOnYesButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tools.openWebPage("http://media-partner.example/", AboutActivity.this);
                dialog.cancel();
            }
        });
        dialog.setOnNoButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.setTitleDialog(R.string.dialog_title_goto_101m);
        dialog.show();
    }

    /*
     * Asks whether to open the designer's site
     */
    public void onGoncharovClick(View v) {
        // Same confirm-then-open flow as on101mClick, with its own title and target page.
        dialog = new CustomYesNoDialog(this);
        dialog.setOnYesButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tools.openWebPage("http://designer.example", AboutActivity.this);
                dialog.cancel();
            }
        });
        dialog.setOnNoButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.setTitleDialog(R.string.dialog_title_goncharov);
        dialog.show();
    }

    // Handle actionbar item clicks
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // if up, take user back to homepage
            case android.R.id.home:
                finish();
                return true;
            default:
                // Any other item goes to the base implementation, and its return value is passed
                // on.
                return super.onOptionsItemSelected(item);

        }
    }

    /*
     * Callback for when we click the "Send email" button.
     */
    public void onSendEmailClick(View v) {
        // String.format fills the format specifiers of the about_mail_theme text with versionApp,
        // so the subject carries the version read in setData.
        String themeFormat = getText(R.string.about_mail_theme).toString();
        String theme = String.format(themeFormat, versionApp);

        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{TORNEVIO_EMAIL});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, theme);
        emailIntent.setType("plain/text");
        // The chooser lists the apps that accept ACTION_SEND, and the address is passed as a
        // one-element EXTRA_EMAIL array.
        startActivity(Intent.createChooser(emailIntent, getText(R.string.about_mail_chooser_title)));
    }

    /*
    * Opens the site when the logo is clicked
    */
    public void onTorneVioLogoClick(View v) {
        // ACTION_VIEW on an http URI hands the site to whichever app handles web links.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(TORNEVIO_URL));
        startActivity(intent);
    }

    /*
     * Finds the views and sets their click listeners
     */
    private void initViews() {
        webView = (WebView) findViewById(R.id.about_web_view);
        vk = (ImageButton) findViewById(R.id.goto_vk);
        twitter = (ImageButton) findViewById(R.id.goto_twitter);
        facebook = (ImageButton) findViewById(R.id.goto_facebook);
        youtube = (ImageButton) findViewById(R.id.goto_youtube);
        google = (ImageButton) findViewById(R.id.goto_google);
        goncharov = (RelativeLayout) findViewById(R.id.goncharov);
        m101 = (RelativeLayout) findViewById(R.id.m101);
        about_bottom_container = (LinearLayout) findViewById(R.id.about_bottom_container);

        // Each social button opens its fixed URL through Tools.openWebPage, with this activity as
        // the context.
        vk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tools.openWebPage(VK_URL, AboutActivity.this);
            }
        });

        twitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tools.openWebPage(TWITTER_URL, AboutActivity.this);
            }
        });

        facebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tools.openWebPage(FACEBOOK_URL, AboutActivity.this);
            }
        });

        youtube.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tools.openWebPage(YOUTUBE_URL, AboutActivity.this);
            }
        });

        google.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tools.openWebPage(GOOGLE_URL, AboutActivity.this);
            }
        });

        // The two partner rows reuse the public click handlers above, so they confirm before
        // leaving the app.
        goncharov.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onGoncharovClick(v);
            }
        });

        m101.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                on101mClick(v);
            }
        });
    }

    private void setFonts() {
    }

    /*
     * Loads the about page into the webView
     */
    private void setData() {
        // Reads the installed package's version to build versionApp before the HTML is loaded,
        // because the placeholder replacement below needs it.
        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionApp = pinfo.versionName + " (" + pinfo.versionCode + ")";
        } catch (Exception e) {
        }

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link the page tries to follow goes to an outside app via ACTION_VIEW.
                // Returning true keeps the WebView on the about page.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                SLog.d("HITECH", "isOver = false");
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The bottom container is made visible only when the page has finished loading, so
                // the bottom buttons appear only after the HTML is shown.
                about_bottom_container.setVisibility(View.VISIBLE);
                Animation alphain_anim = AnimationUtils.loadAnimation(view.getContext(), R.anim.alphain_anim);
            }
        });

        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setBackgroundColor(NewsConstants.NEWS_BG_COLOR);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);

        final Scanner scanner = new Scanner(getResources().openRawResource(R.raw.about));
        // The \A delimiter matches only at the start of the input, so next() returns the whole raw
        // resource as one string.
        scanner.useDelimiter("\\A");
        String html = scanner.next();
        scanner.close();
        // Every literal occurrence of "versionName" in the HTML becomes the version text, e.g.
        // "2.1 (14)".
        html = html.replaceAll("versionName", versionApp);
        // The android_res/raw base URL makes relative references in the HTML resolve against the
        // app's raw resources.
        webView.loadDataWithBaseURL("file:///android_res/raw/", html, "text/html", "UTF-8", null);
    }

    /*
     * Opens a chooser to write an e-mail to the given addresses
     */
    public void composeEmail(String[] addresses) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type limits the chooser to mail-capable apps.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, addresses);
        try {
            startActivity(Intent.createChooser(intent,
                    "\u041d\u0430\u043f\u0438\u0441\u0430\u0442\u044c \u043f\u0438\u0441\u044c\u043c\u043e..."));
            // The activity closes only after the chooser has started. If no app can take the
            // intent, the catch shows a toast and the screen stays open.
            finish();
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this,
                    "\u041a\u0430\u0436\u0435\u0442\u0441\u044f \u0443 \u0412\u0430\u0441 \u043d\u0435 \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d Email \u043a\u043b\u0438\u0435\u043d\u0442.",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /*
     * Returns the application version name
     */
    private String getAppVersion() {
        // Returns versionName without the version code, or an empty string when the package lookup
        // throws.
        String version = "";
        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pinfo.versionName;
        } catch (Exception e) {
        }
        return version;
    }
}
