/*
 * Base activity for the news-list screens that links the device to push messaging and to the app's
 * handshake endpoint. On creation it loads the default preferences and registers an in-process
 * receiver that turns comment and news push broadcasts into CommentsActivity or ShowNewsActivity
 * launches, and onDestroy removes that receiver. Subclasses call checkGCMPrefs, which checks Play
 * Services and then, based on the "notification" preference, registers or unregisters on a
 * background task. Both paths send device details through postData. The registration id is saved
 * with the app version code and a seven-day expiry in a private preferences file, and
 * getRegistrationId reads it back to decide whether a new registration is needed.
 */
package ru.tornevio.activity;

import android.app.ActionBar;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.WindowManager;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import ru.tornevio.GCMIntentService;
import ru.tornevio.R;
import ru.tornevio.dto.PostDto;
import ru.tornevio.util.SLog;

public abstract class BasicNewsListActivity extends BaseSlidingMenuActivity {
    public static final String TAG = BasicNewsListActivity.class.getSimpleName();

    public static final String EXTRA_MESSAGE = "message";
    /**
     * Key for the id in the private preferences file named after this class's simple name, not in
     * the default preferences held in sp.
     */
    public static final String PROPERTY_REG_ID = "registration_id";
    public static final String PROPERTY_TAG_LAST_UPDATE = "tag_last_update";
    protected static final String PROPERTY_APP_VERSION = "appVersion";

    public static final String ACTION_NEED_REFRESH_ALL_NEWS = "ru.tornevio.ACTION_NEED_REFRESH_ALL_NEWS";
    public static final String ACTION_NEED_REFRESH_VIDEOS = "ru.tornevio.ACTION_NEED_REFRESH_VIDEOS";
    public static final String ACTION_NEED_REFRESH_ALL_NEWS_AND_SHOW = "ru.tornevio.ACTION_NEED_REFRESH_ALL_NEWS_AND_SHOW";
    public static final String ACTION_NEED_REFRESH_RECENT_NEWS = "ru.tornevio.ACTION_NEED_REFRESH_RECENT_NEWS";
    public static final String ACTION_NEED_REFRESH_FAVORITE = "ru.tornevio.ACTION_NEED_REFRESH_FAVORITE";

    public static final String ACTION_SET_NEWS_READED = "ru.tornevio.ACTION_SET_NEWS_READED";
    public static final String ACTION_SET_VIDEO_NEWS_READED = "ru.tornevio.ACTION_SET_VIDEO_NEWS_READED";
    public static final String ACTION_SET_NEWS_COMMENTS_READED = "ru.tornevio.ACTION_SET_NEWS_COMMENTS_READED";

    ActionBar bar;
    protected SharedPreferences sp;

    protected Context context;
    protected String regid;
    protected GCMBroadcastReceiver receiver;
    protected AtomicInteger msgId = new AtomicInteger();

    /**
     * GCM sender ID (project number).
     */
    public static final String SENDER_ID = "YOUR_SENDER_ID";
    protected static final String PROPERTY_ON_SERVER_EXPIRATION_TIME = "onServerExpirationTimeMs";
    /**
     * 1000 * 3600 * 24 * 7 = 604,800,000 ms, which still fits in an int, so the int multiplication
     * does not overflow before widening to long.
     */
    public static final long REGISTRATION_EXPIRY_TIME_MS = 1000 * 3600 * 24 * 7; // 7 days
    /**
     * Read once at class load; setting the system property before then replaces the default banner
     * endpoint.
     */
    public static final String INFO_LINK = System.getProperty("tornevio.banners", "http://adv.news-portal.example/app/android.php");
    /**
     * Request code handed to the Play Services error dialog so the dialog's outcome can be told
     * apart from other activity results.
     */
    protected static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    protected GoogleCloudMessaging gcm;
    /**
     * Empty until updateInitialSleepTime runs; while either stays empty, registration posts carry
     * no sleep window.
     */
    protected String sleepFrom = "";
    protected String sleepTo = "";

    public BasicNewsListActivity(int titleRes) {
        super(titleRes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Default preferences hold user settings such as "notification", "timeFrom" and "timeTo";
        // registration state lives in a separate private file.
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        getActionBar().setDisplayHomeAsUpEnabled(Boolean.FALSE);
        getWindow().setFormat(PixelFormat.RGBA_8888);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
        context = getApplicationContext();
        // Created once per activity instance and paired with the unregister call in onDestroy, so
        // each registration is released when the activity goes away.
        receiver = new GCMBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("ru.tornevio.ACTION_GCM_COMMENT");
        filter.addAction("ru.tornevio.ACTION_GCM_NEWS");
        // Registered in-process only, so other apps can't reach it; a send from within the app
        // goes through LocalBroadcastManager.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    public static enum Status {
        OK,
        PARTIAL,
        FAIL,
        FAIL_CONNECTION
    }

    /**
     * A missing "notification" preference counts as true, so a fresh install registers. When Play
     * Services is unavailable, nothing is registered or unregistered this time.
     */
    protected void checkGCMPrefs() {
        // Check device for Play Services APK. If check succeeds, proceed with GCM registration.
        if (checkPlayServices()) {
            if(sp.getBoolean("notification", true)) {
                registerGCM();
            } else unRegisterGCM();
        } else {
            Log.i(TAG, "No valid Google Play Services APK found.");
        }
    }

    /**
     * Must run before registration for the sleep window to be included, because
     * registerInBackground reads these fields when it posts.
     */
    protected void updateInitialSleepTime() {
        sleepFrom = sp.getString("timeFrom", "");
        sleepTo = sp.getString("timeTo", "");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    /**
     * Pairs a stored time with the device's current UTC offset, as SimpleDateFormat "Z" gives it,
     * for example "+0300" in UTC+3. The layout comes from R.string.time_format. The offset is
     * taken at call time, so it reflects daylight saving as of now, not as of the stored time.
     */
    public static String getSleepTime(Context context, String time) {
        Date today = Calendar.getInstance().getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("Z");
        String gmt = sdf.format(today);

        String timeRes = String.format(context.getString(R.string.time_format), time, gmt);


        return timeRes;


    }


    /**
     * Registers only when getRegistrationId returns "", meaning no id is stored, the version code
     * changed or the expiry has passed. If package info cannot be read, nothing happens.
     */
    private void registerGCM() {
        gcm = GoogleCloudMessaging.getInstance(this);
        regid = getRegistrationId(context);

        if (regid.length() == 0) {
            PackageInfo pakageInfo = getPakageInfo(this);
            if (pakageInfo != null) {
                registerInBackground(this, pakageInfo.versionName);
            }
        }
    }

    /**
     * Mirror of registerGCM: unregisters only while a still-valid id is stored, so an expired or
     * version-stale id is left as it is.
     */
    private void unRegisterGCM() {
        gcm = GoogleCloudMessaging.getInstance(this);

            regid = getRegistrationId(context);

            if (regid.length() != 0) {
                PackageInfo pakageInfo = getPakageInfo(this);
                if (pakageInfo != null) {
                    unRegisterInBackground(this, pakageInfo.versionName);
                }
            }
    }


    /**
     * Cancels only the news notification; other notifications posted by the app stay.
     */
    protected void clearNewsNotifications() {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(GCMIntentService.NEWS_NOTIFICATION_ID);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Stores the id together with the current version code and an expiry of now + 604,800,000 ms.
     * Because apply writes asynchronously, a read right after this in the same process still sees
     * the new values through the shared in-memory preferences. Saving "" makes getRegistrationId
     * treat the device as unregistered.
     */
    public static void setRegistrationId(Context context, String regId) {
        int appVersion = getAppVersion(context);
        long expirationTime = System.currentTimeMillis() + REGISTRATION_EXPIRY_TIME_MS;

        SharedPreferences prefs = context.getSharedPreferences(
                BasicNewsListActivity.class.getSimpleName(),
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.putLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, expirationTime);
        editor.apply();
    }

    /**
     * Throws a RuntimeException if the app's own package cannot be found, so callers get no
     * fallback value.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * With no expiry stored, the default is -1, so the current time is always greater and the
     * registration counts as expired.
     */
    private static boolean isRegistrationExpired(SharedPreferences prefs) {
        // checks if the information is not stale
        long expirationTime =
                prefs.getLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, -1);
        return System.currentTimeMillis() > expirationTime;
    }

    /**
     * Runs off the main thread because both the push registration and postData block on the
     * network. It also writes the gcm and regid fields from the worker thread. Any exception is
     * sent to Crashlytics and dropped without a retry.
     */
    private void registerInBackground(final Context ctx, final String version) {
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object... params) {
                String msg = "";
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    regid = gcm.register(SENDER_ID);
                    msg = "Device registered, registration id=" + regid;

                    // The id is stored only once the server has taken it, so a failed post is
                    // registered again on the next check.
                    HttpResponse response = postData(ctx, version, regid, sleepFrom, sleepTo, true, true);
                    // A null response means postData hit a protocol or IO error.
                    if (response != null && response.getStatusLine().getStatusCode() == 200) {
                        setRegistrationId(context, regid);
                    }

                } catch (Exception ex) {
                    msg = "Error :" + ex.getMessage();
                    Crashlytics.log(msg);
                    // If there is an error, don't just keep trying to register.
                    // Require the user to click a button again, or perform
                    // exponential back-off.
                }
                return msg;
            }

            @Override
            protected void onPostExecute(Object o) {
                SLog.d("HITECH", "registerInBackground" + o);
            }
        }.execute(null, null, null);
    }

    /**
     * The server post here ignores the response, and the stored id is cleared whatever the server
     * answers. If unregister throws an IOException, the post and the clearing are skipped, so a
     * valid id stays and a later check tries again.
     */
    private void unRegisterInBackground(final Context ctx, final String version) {

        new AsyncTask() {
            @Override
            protected Object doInBackground(Object... params) {
                String msg = "";
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    gcm.unregister();
                    msg = "Device unregistered";

                    // Both flags are false and no sleep window is sent, so the server receives
                    // this device's token with news and comments switched off.
                    postData(ctx, version, "" + regid, false, false);
                    regid = "";
                    setRegistrationId(context, regid);

                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();

                }
                return msg;
            }

            @Override
            protected void onPostExecute(Object o) {
                SLog.d("HITECH", (String) o);
            }
        }.execute(null, null, null);
    }

    /**
     * Passes null sleep times, so the request never carries sleep fields.
     */
    public static HttpResponse postData(Context context, String version, String token, boolean registerNews, boolean registerComments) {
        return postData(context,version, token, null, null, registerNews, registerComments);
    }

    /**
     * Blocking HTTP POST, so it must be called off the main thread. It sends the ANDROID_ID as
     * uuid, the version name, device model, token and the two flags as "1" or "0". It returns null
     * on ClientProtocolException or IOException, while other runtime exceptions reach the caller.
     */
    public static HttpResponse postData(Context context, String version, String token, String sleepFrom, String sleepTo, boolean registerNews, boolean registerComments) {

        SLog.d("GCM", "registerNews: " + (registerNews == true ? "true" : "false"));
        SLog.d("GCM", "registerComments: "+ (registerComments == true ? "true" : "false"));
        SLog.d("GCM", "sleepFrom: "+sleepFrom);
        SLog.d("GCM", "sleepTo: "+sleepTo);

        HttpClient httpclient = new DefaultHttpClient();
        // The endpoint can be replaced through the "tornevio.handshake" system property.
        HttpPost httppost = new HttpPost( System.getProperty("tornevio.handshake", "http://api.news-portal.example/handshake.device.android.php") );
        try {
            String PhoneModel = android.os.Build.MODEL;
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            List<NameValuePair> nameValuePairs = new ArrayList<>();
            String uid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

            SLog.d("HITECH", "DEVICE UUID: "+ uid);
            nameValuePairs.add(new BasicNameValuePair("uuid", uid));
            nameValuePairs.add(new BasicNameValuePair("v", version));
            nameValuePairs.add(new BasicNameValuePair("model", PhoneModel));
            nameValuePairs.add(new BasicNameValuePair("token", token));
            nameValuePairs.add(new BasicNameValuePair("news", (registerNews) ? "1" : "0" ));
            nameValuePairs.add(new BasicNameValuePair("comments", (registerComments) ? "1" : "0" ));
            // Both sleep fields are sent only when both values are non-null and non-empty. If only
            // one is set, neither is sent.
            if((sleepFrom != null && sleepTo != null) && (!sleepFrom.isEmpty() && !sleepTo.isEmpty()))
            {
                nameValuePairs.add(new BasicNameValuePair("sleep_from", getSleepTime(context, sleepFrom)));
                nameValuePairs.add(new BasicNameValuePair("sleep_to", getSleepTime(context, sleepTo)));
            }
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse response = httpclient.execute(httppost);
            return response;
        } catch (ClientProtocolException e) {
        } catch (IOException e) {
        }

        return null;
    }

    /**
     * An inner class, so it can start activities from the enclosing activity. It reads the PostDto
     * from the "EXTRA_POST" extra and forwards it under "POSTDTO". The filter in onCreate admits
     * only these two actions.
     */
    private class GCMBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive");
            Toast.makeText(context, "Main.Activity.GCMBroadcastReceiver got push message", Toast.LENGTH_LONG).show();

            if(intent.getAction().equals("ru.tornevio.ACTION_GCM_COMMENT")) {

                Intent intentComments = new Intent(BasicNewsListActivity.this, CommentsActivity.class);

                PostDto post  = (PostDto)intent.getSerializableExtra("EXTRA_POST");
                intentComments.putExtra("POSTDTO", post);

                BasicNewsListActivity.this.startActivity(intentComments);
            }
            else if(intent.getAction().equals("ru.tornevio.ACTION_GCM_NEWS")) {
                Intent intentShow = new Intent(BasicNewsListActivity.this, ShowNewsActivity.class);

                PostDto post  = (PostDto)intent.getSerializableExtra("EXTRA_POST");
                intentShow.putExtra("POSTDTO", post);

                BasicNewsListActivity.this.startActivity(intentShow);
            }
        }
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it does not, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        // Returns false whenever services are missing. A recoverable error shows the resolution
        // dialog, and an unrecoverable one finishes this activity.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Returns "" when no id is stored, when the saved version code differs from the current one,
     * or when the expiry has passed. For example, an id saved eight days ago is past its 7-day
     * expiry and reads as "". A missing version reads as Integer.MIN_VALUE and is compared like
     * any other value.
     */
    public static String getRegistrationId(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(
                BasicNewsListActivity.class.getSimpleName(),
                Context.MODE_PRIVATE);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.length() == 0) {
            SLog.d("HITECH", "Registration not found.");
            return "";
        }
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion || isRegistrationExpired(prefs)) {
            SLog.d("HITECH","App version changed or registration expired.");
            return "";
        }
        return registrationId;


    }

    /**
     * Returns null instead of throwing when the lookup fails; registerGCM and unRegisterGCM then
     * skip their background tasks.
     */
    public static final PackageInfo getPakageInfo(Context ctx) {
        PackageInfo info = null;
        try {
            info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {

        }
        return info;
    }
}
