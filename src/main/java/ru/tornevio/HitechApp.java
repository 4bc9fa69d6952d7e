/*
 * Sets up app-wide services once at process start: crash reporting, cookie syncing, the REST
 * factory, image loading, Google Analytics, the Yandex counter and Crashlytics. It then serves as
 * a static hub for the rest of the app. The static analytics helpers send through the tracker and
 * counter created in onCreate, so they depend on onCreate having run first. Other static methods
 * hand network work to AsyncTask threads. One pings the server about a viewed news item. The
 * others sync push-notification registration with the server, and changeRegisterGCM hands off to
 * unRegisterGCM when both notification kinds are turned off.
 */
package ru.tornevio;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.webkit.CookieSyncManager;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Logger;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.yandex.metrica.Counter;

import eu.branebex.labs.android.robotools.imaging.RTAsyncImageLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import ru.tornevio.activity.BasicNewsListActivity;
import ru.tornevio.activity.MainActivity;
import ru.tornevio.util.RestTemplateFactory;
import ru.tornevio.util.SLog;

/**
 * ACRA reads these settings in ACRA.init, which onCreate calls only when the acra boolean resource
 * is true.
 */
@ReportsCrashes(formKey = "", formUri = "http://www.bugsense.com/api/acra?api_key=YOUR_BUGSENSE_API_KEY")
public class HitechApp extends Application {

    /**
     * Category for every event sent by sendUiEventGoogleStatistics; the action constants below are
     * meant for its action field.
     */
    public static final String UI_EVENT_GA_STATS = "UI";

    public static final String EVENT_ACTION_ABOUT_GA_STATS = "About";
    public static final String EVENT_ACTION_BANNER_CLICKED_GA_STATS = "BannerClicked";
    public static final String EVENT_ACTION_BANNER_SHOWN_GA_STATS = "BannerView";
    public static final String EVENT_ACTION_CACHE_DELETE_GA_STATS = "CacheDelete";
    public static final String EVENT_ACTION_FAVORITES_PAGE_GA_STATS = "Favorites";
    public static final String EVENT_ACTION_FORCE_REFRESH_NEWS_GA_STATS = "ForceRefreshNews";
    public static final String EVENT_ACTION_LOGIN_GA_STATS = "LoginScreen";
    public static final String EVENT_ACTION_REGISTER_GA_STATS = "RegisterNewUser";
    public static final String EVENT_ACTION_SETTINGS_GA_STATS = "Settings";
    public static final String EVENT_ACTION_YOUTUBE_PAGE_GA_STATS = "YouTube";

    /**
     * Screen name for the root news list page view.
     */
    public static final String PAGEVIEW_ROOT_NEWS_LIST_GA_STATS = "/";

    /**
     * Both are set by initializeGa during onCreate and stay null until then, so getGaTracker,
     * getGaInstance and the send helpers rely on onCreate having run.
     */
    private static GoogleAnalytics mGa;
    private static Tracker mTracker;

    private static final String GA_PROPERTY_ID = "UA-XXXXXXXX-X";

    /**
     * Passed to setDryRun; false means hits are really sent to Google Analytics.
     */
    private static final boolean GA_IS_DRY_RUN = false;
    private static final Logger.LogLevel GA_LOG_VERBOSITY = Logger.LogLevel.INFO;

    /**
     * Key of the boolean preference; a true value opts the app out of analytics.
     */
    private static final String TRACKING_PREF_KEY = "trackingPreference";

    /**
     * Kept here because the preferences hold their listeners only weakly.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener trackingListener;
    private RTAsyncImageLoader imageLoader;
    /**
     * Set in onCreate so static code can reach the application through getInstance; it is null
     * before then.
     */
    private static HitechApp instance;
    private String uid;

    /**
     * Returns the shared list itself, so a change made by one caller is seen by every other
     * caller.
     */
    public static List<GCMIntentService.Message> getUnreadNotifications() {
        return unreadNotifications;
    }

    /**
     * Process-wide list that starts empty and lives as long as the process.
     */
    private static List<GCMIntentService.Message> unreadNotifications = new ArrayList<GCMIntentService.Message>();

    @Override
    public void onCreate() {

    	// A boolean resource turns crash reporting on or off for each build, and ACRA starts
    	// before the other setup steps.
    	if (getResources().getBoolean(R.bool.acra)) {
        	ACRA.init(this);			
		}
        
        // The cookie sync manager has to be created before any CookieSyncManager.getInstance call
        // elsewhere in the app.
        CookieSyncManager.createInstance(this.getApplicationContext());
        RestTemplateFactory.init(this);
        // instance is set here, before super.onCreate, so getInstance returns this object for the
        // rest of startup.
        instance = this;
        imageLoader = new RTAsyncImageLoader(this);

        super.onCreate();

        // These default options cache images both in memory and on disk, and every displayImage
        // call that brings no options of its own uses them.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .defaultDisplayImageOptions(defaultOptions)
                .build();
        // The ImageLoader singleton has to be initialized before loadImage can display anything.
        ImageLoader.getInstance().init(config);
        // This builds the tracker that the static Google Analytics helpers below send through.
        initializeGa();
        Counter.initialize(this);
        Crashlytics.start(this);
    }

    public static HitechApp getInstance() {
        return instance;
    }

    /**
     * Loads imgUrl asynchronously into imgView with the default options set in onCreate.
     */
    public void loadImage(final ImageView imgView, final String imgUrl) {
        ImageLoader.getInstance().displayImage(imgUrl, imgView);
    }

    /**
     * Same as the two-argument form, but the listener is told when loading starts, fails,
     * completes or is cancelled.
     */
    public void loadImage(final ImageView imgView, final String imgUrl, ImageLoadingListener callback) {
        ImageLoader.getInstance().displayImage(imgUrl, imgView, callback);
    }

    /**
     * Scales by the display density, e.g. 10 dp on a screen with density 2.0 gives 20.0 px.
     */
    public static final float convertDpToPixels(int dp, Context context) {
        Resources r = context.getResources();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
            r.getDisplayMetrics());
        return px;
    }


    /**
     * Initializes Google Analytics tracking, keeps the opt-out flag in sync with the
     * tracking preference and sends the app version, OS version and device name.
     */
    private void initializeGa() {
        // Initialize Google Analytics with the current Context.
        mGa = GoogleAnalytics.getInstance(this);

        // A single tracker for the one property id; getGaTracker hands it to the static helpers.
        mTracker = mGa.getTracker(GA_PROPERTY_ID);

        mGa.setDryRun(GA_IS_DRY_RUN);

        // Set the log level.
        mGa.getLogger().setLogLevel(GA_LOG_VERBOSITY);

        // Set up user preferences for tracking.
        SharedPreferences userPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The stored choice holds from startup, before the first hit below. A missing preference
        // reads as false, so tracking stays enabled by default.
        mGa.setAppOptOut(userPrefs.getBoolean(TRACKING_PREF_KEY, false));

        // Changes made after startup reach Google Analytics through this listener.
        userPrefs.registerOnSharedPreferenceChangeListener(trackingListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                                  String key) {
                // The tracking preference changed, we update Google Analytics here
                // to reflect the new value.
                if (key.equals(TRACKING_PREF_KEY)) {
                    // GoogleAnalytics.getInstance returns the same singleton as mGa, here fetched
                    // through the application context.
                    GoogleAnalytics.getInstance(getApplicationContext())
                            .setAppOptOut(sharedPreferences.getBoolean(key, false));
                }
            }
        });

        // Obtain the AppVersion
        String appVersion = "-1";
        // If the package lookup fails, appVersion stays "-1" and the hit is still sent.
        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersion = pInfo.versionCode + "";
        } catch (PackageManager.NameNotFoundException e) {
        }
        HashMap<String, String> hitParameters = new HashMap<String, String>();

        // &av is the Google Analytics app-version parameter; the other two entries are extra
        // fields sent with the same hit.
        hitParameters.put("&av", appVersion);
        hitParameters.put("OSVersion ", Build.VERSION.SDK_INT + "");
        hitParameters.put("Device ", getDeviceName());

        // Sent once per process start, after the opt-out flag has been applied, so a user who
        // opted out sends nothing.
        mTracker.send(hitParameters);
    }

    /**
     * Drops a repeated maker name: manufacturer Acme with model Acme X1 gives Acme X1, while Acme
     * with model Z2 gives Acme Z2. The prefix check is case-sensitive.
     */
    private String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    public static Tracker getGaTracker() {
        return mTracker;
    }

    public static GoogleAnalytics getGaInstance() {
        return mGa;
    }

    /* GA Statistics */

    public static void sendUiEventGoogleStatistics(String action) {
        sendUiEventGoogleStatistics(action, null);
    }

    /**
     * value becomes the event label, and the numeric event value is always null. Calling this
     * before onCreate has built the tracker throws NullPointerException.
     */
    public static void sendUiEventGoogleStatistics(String action, String value) {
        Tracker t = getGaTracker();
        t.send(MapBuilder.createEvent(UI_EVENT_GA_STATS, action, value, null).build());
    }

    /**
     * The screen name is set on the tracker for this one hit and cleared afterwards, so later
     * events are not tagged with it.
     */
    public static void sendPageViewGoogleStatistics(String screenName) {
        getGaTracker().set("&cd", screenName);

        getGaTracker().send(MapBuilder.createAppView().build());

        getGaTracker().set("&cd", null);
    }


    /* Yandex Statistics */

    public static void sendYandexStatistics(String action) {
        // Reports a named event through the Yandex counter started in onCreate.
        Counter.sharedInstance().reportEvent(action);
    }

    /**
     * Reports a view of post_id on a background thread; the response is ignored and failures are
     * only logged.
     */
    public static void pingNews(final Context context, final Integer post_id) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Read on the calling thread before the task starts, then sent as the u parameter.
        final String uid = telephonyManager.getDeviceId();
        AsyncTask asyncTask = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                HttpClient httpclient = new DefaultHttpClient();
                // The tornevio.ping system property can override the base URL; e.g. post 42
                // requests base?id=42&u= followed by the device id.
                HttpGet httpget = new HttpGet(System.getProperty("tornevio.ping", "http://api.newsportal.example/api/ping") + "?id=" + String.valueOf(post_id) + "&u=" + uid);
                httpget.addHeader("User-Agent", HitechApp.getUserAgentString(context));

                try {
                    SLog.d("HITECH", "pingNews: " + httpget.getURI());
                    // Any exception, network errors included, is caught and logged, and the task
                    // then returns null.
                    return httpclient.execute(httpget);
                } catch (Exception e) {
                    SLog.e("HITECH", "pingNews failure: " + e.getMessage());
                    return null;
                }
            }
        };
        asyncTask.execute();
    }

    /**
     * Fills the user_agent_string resource with version name, version code, OS codename, SDK level
     * and language, in that order; the format string decides how they appear.
     */
    public static String getUserAgentString(Context ctx) {
        String androidCodeName = Build.VERSION.CODENAME;
        String androidCode = "" + Build.VERSION.SDK_INT;
        String lang = Locale.getDefault().getLanguage();

        String version = "";
        String versionCode = "";
        // If the package lookup fails, both version fields stay empty instead of aborting.
        try {
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            version = pInfo.versionName;
            versionCode = "" + pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }

        String unformattedUserAgentStr = ctx.getString(R.string.user_agent_string);
        return String.format(unformattedUserAgentStr, version, versionCode, androidCodeName, androidCode, lang);
    }

    /**
     * Syncs the server-side notification time window and kinds on a background thread. It returns
     * true at once, before the outcome is known, and also when no package info was found.
     */
    public static boolean changeRegisterGCM(final Context context, final String timeFrom, final String timeTo, final boolean registerNews, final boolean registerComments) {
        SLog.d("GCM changeRegisterGCM", "Try to register GMS");

        SLog.d("GCM changeRegisterGCM", "registerNews: " + (registerNews ? "true" : "false"));
        SLog.d("GCM changeRegisterGCM", "registerComments: " + (registerComments ? "true" : "false"));

        // Without package info nothing is sent and no task starts.
        PackageInfo pInfo = MainActivity.getPakageInfo(context);
        if (pInfo != null) {
            final String version = pInfo.versionName;
            AsyncTask asyncTask = new AsyncTask() {
                @Override
                protected Object doInBackground(Object... params) {
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
                    BasicNewsListActivity.Status status;

                    // Both kinds off means unsubscribe: unRegisterGCM starts its own task, and
                    // this one reports OK without waiting for that task.
                    if (!registerNews && !registerComments) {
                        HitechApp.unRegisterGCM(context);
                        status = BasicNewsListActivity.Status.OK;
                    } else {
                        String regid = MainActivity.getRegistrationId(context);
                        // An empty stored id means the device is not registered yet. If
                        // registration throws IOException, nothing is sent.
                        if (regid.length() == 0) {
                            //регистрируем

                            try {
                                // A blocking network call, which is allowed because doInBackground
                                // runs off the main thread.
                                regid = gcm.register("YOUR_GCM_SENDER_ID");
                            } catch (IOException e) {
                                return BasicNewsListActivity.Status.FAIL_CONNECTION;
                            }
                        }


                        SLog.d("GCM", "Sending message to GCS to register notifications");
                        // The id is stored only after the server answers 200, so a failed post
                        // leaves the stored id as it was for the next attempt.
                        HttpResponse resp = MainActivity.postData(context, version, regid, timeFrom, timeTo, registerNews, registerComments);
                        if (resp != null) {
                            if (resp.getStatusLine().getStatusCode() == 200) {
                                MainActivity.setRegistrationId(context, regid);
                                SLog.d("GCM", "Sending message to GCS OK");
                                status = BasicNewsListActivity.Status.OK;
                            } else {
                                // Any status other than 200 counts as FAIL, while a null response
                                // counts as a connection failure.
                                status = BasicNewsListActivity.Status.FAIL;
                            }
                        } else {
                            status = BasicNewsListActivity.Status.FAIL_CONNECTION;
                        }
                    }
                    return status;
                }

                @Override
                protected void onPostExecute(Object object) {
                    // Both failure statuses are only logged here; no retry is scheduled.
                    BasicNewsListActivity.Status status = (BasicNewsListActivity.Status) object;
                    if (status == BasicNewsListActivity.Status.FAIL) {
                        SLog.e("GCM", "Cant register GMS");
                    } else if (status == BasicNewsListActivity.Status.FAIL_CONNECTION) {
                        SLog.e("GCM", "Cant register GMS");
                    } else {
                        SLog.d("GCM", "registerGMS: GMS synced");
                    }
                }
            };
            asyncTask.execute(null, null, null);
        }
        return true;
    }

    /**
     * Tells the server to stop both notification kinds for the stored id, then clears that id
     * locally and unregisters from GCM, all on a background thread.
     */
    public static void unRegisterGCM(final Context context) {
        SLog.d("GCM", "Try to unregister GMS");
        PackageInfo pInfo = MainActivity.getPakageInfo(context);
        if (pInfo != null) {
            final String version = pInfo.versionName;
            final String regId = MainActivity.getRegistrationId(context);
            AsyncTask asyncTask = new AsyncTask() {
                @Override
                protected Object doInBackground(Object... params) {
                    HttpResponse resp = MainActivity.postData(context, version, regId, false, false);
                    BasicNewsListActivity.Status status;
                    if (resp != null) {
                        // The local id is cleared only after the server has accepted the request,
                        // so a failed request can be retried with the same id.
                        if (resp.getStatusLine().getStatusCode() == 200) {
                            MainActivity.setRegistrationId(context, new String());
                            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
                            try {
                                if (gcm == null) {
                                    gcm = GoogleCloudMessaging.getInstance(context);
                                }
                                SLog.d("GCM", "Sending message to GCS to unregister notifications");
                                gcm.unregister();
                            } catch (IOException e) {
                                // PARTIAL means the server and the local id are already cleared
                                // but the GCM unregister call failed.
                                return BasicNewsListActivity.Status.PARTIAL;
                            }
                            SLog.d("GCM", "Sending message to GCS OK");
                            status = BasicNewsListActivity.Status.OK;
                        } else {
                            status = BasicNewsListActivity.Status.FAIL;
                        }
                    } else {
                        status = BasicNewsListActivity.Status.FAIL_CONNECTION;
                    }
                    return status;
                }

                @Override
                protected void onPostExecute(Object object) {
                    BasicNewsListActivity.Status status = (BasicNewsListActivity.Status) object;
                    // PARTIAL matches neither failure branch, so it is logged as synced.
                    SLog.d("GCM", "GCS onPostExecute " + status);
                    if (status == BasicNewsListActivity.Status.FAIL) {
                        SLog.e("GCM", "Cant unregister GMS");
                    } else if (status == BasicNewsListActivity.Status.FAIL_CONNECTION) {
                        SLog.e("GCM", "Cant unregister GMS");
                    } else {
                        SLog.d("GCM", "unRegisterGMS: GMS synced");
                    }
                }
            };
            asyncTask.execute(null, null, null);
        }
    }

}
