/*
 * Builds the notification settings screen: news and comment notification checkboxes, a still-mode
 * checkbox with a time interval, a sound picker, plus helpers for cache clearing and the stored
 * ringtone. Each checkbox click first updates the still-mode box locally, then starts an AsyncTask
 * that registers or unregisters with Google Cloud Messaging and posts the choices through
 * MainActivity.postData. On the main thread, onPostExecute either reverts the clicked box and
 * shows an info dialog, or stores the result. The interval lives in default SharedPreferences
 * under timeFrom and timeTo, which the click listeners, the summary text and the async tasks all
 * read. ActivityState must be attached in onCreate and detached in onDestroy.
 */
package ru.tornevio.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.graphics.PixelFormat;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.apps.iosched.util.DetachableResultReceiver;
import com.google.android.apps.iosched.util.DetachableResultReceiver.Receiver;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.yandex.metrica.Counter;

import eu.branebex.labs.android.robotools.settings.RTPrefs;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpResponse;

import ru.tornevio.HitechApp;
import ru.tornevio.R;
import ru.tornevio.command.dbcommand.DeletePostsFromDBCommand;
import ru.tornevio.dialog.CustomInfoDialog;
import ru.tornevio.dialog.CustomSoundNotificationDialog;
import ru.tornevio.dialog.CustomTimeDialog;
import ru.tornevio.dialog.CustomYesNoDialog;
import ru.tornevio.service.BackgroundService;
import ru.tornevio.util.SLog;

/**
 * Class implements the notifications settings screen
 *
 */
public class NotificationsActivity extends BaseSlidingMenuPreferenceActivity {
    public static final int SETTINGS_ACTIVITY = 5;
    public static final int WEB_VIEW_FROM_SETTINGS = 77;
    /**
     * 1048576 bytes is 1024 * 1024; calculateCacheSize divides by it to report megabytes.
     */
    private static final int MEGABYTE = 1048576;
    /**
     * Holds the result receiver for the database cleanup request; created and attached at the end
     * of onCreate, detached in onDestroy.
     */
    private ActivityState state;
    /**
     * Reassigned in onCreate, onResume, setNotificationIntervalText and clearNotificationInterval;
     * the checkbox listeners read the stored interval through it.
     */
    private SharedPreferences sp;
    private Preference cachePref;
    private Preference notificationTime;
    private Preference notificationSound;
    private CheckBoxPreference stillMode;
    private CheckBoxPreference getNotif;
    private CheckBoxPreference getCommentsNotif;
    private CustomYesNoDialog dialogCache;
    private CustomYesNoDialog dialogLogout;
    public static final String NOTIFICATION = "notification";
    public static final String NOTIFICATION_STILL_MODE = "stillMode";
    /**
     * The interval strings come from CustomTimeDialog. They are written only on a successful post
     * in the four-argument changeGCMRegister and removed by clearNotificationInterval.
     */
    public static final String NOTIFICATION_TIME_FROM = "timeFrom";
    public static final String NOTIFICATION_TIME_TO = "timeTo";
    /**
     * Key for the picked ringtone, stored as the Uri's string form.
     */
    public static final String RINGTONE = "ringtone";

    /**
     * Ends this activity when the attached view is clicked.
     */
    private OnClickListener backActionListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("HITECH", "NotifiacationonCreate");
        // Must run before any findPreference call below, since those look up keys defined in this
        // XML.
        addPreferencesFromResource(R.xml.notifications);
        getWindow().setFormat(PixelFormat.RGBA_8888);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
        setTheme(R.style.Theme_Green);
        ActionBar bar = getActionBar();
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        initCustomActionBarWithTitle(R.string.notification_title);
        setActiveMenuItem(R.id.slider_menu_notices);
        // The stored sound value is read here only to be logged.
        String s = RTPrefs.getDefault(this).getString(R.string.settings_key_notification_sound, "");
        Log.d("NotificationsActivity", s);
        notificationSound = findPreference(getResources().getString(
                R.string.settings_key_notification_sound));
        // Preference runs its own click handling, which toggles a CheckBoxPreference, before
        // calling this listener. Returning false lets the rest of the default handling continue.
        notificationSound.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showCustomSoundDialog();
                return false;
            }
        });
        getNotif = (CheckBoxPreference) findPreference(getResources().getString(
                R.string.settings_key_notification));
        getCommentsNotif = (CheckBoxPreference) findPreference(getResources().getString(
                R.string.settings_key_notification_comments));
        stillMode = (CheckBoxPreference) findPreference(getResources().getString(
                R.string.settings_key_still_mode));
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        // Because the box has already toggled, isChecked gives the new state. Still mode stays
        // usable while at least one box is ticked. Example: both ticked and the user unticks news,
        // so comments is still ticked, still mode stays enabled and the server gets news=false,
        // comments=true with the stored interval.
        getNotif.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (getNotif.isChecked()||getCommentsNotif.isChecked()) {
                    stillMode.setEnabled(true);
                } else {
                    // With both boxes off, still mode is forced off and its interval erased so
                    // that a stale interval is not sent on the next enable.
                    stillMode.setEnabled(false);
                    stillMode.setChecked(false);
                    clearNotificationInterval();
                }
                String timeFrom = sp.getString(NOTIFICATION_TIME_FROM, null);
                String timeTo = sp.getString(NOTIFICATION_TIME_TO, null);
                // getNotif is passed as the control that onPostExecute unticks if the server call
                // fails.
                changeGCMRegister(timeFrom, timeTo,getNotif.isChecked(),getCommentsNotif.isChecked(),getNotif);
                return false;
            }
        });
        // Mirrors the news listener; here getCommentsNotif is the control reverted on failure.
        getCommentsNotif.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (getNotif.isChecked()||getCommentsNotif.isChecked()) {
                    stillMode.setEnabled(true);
                } else {
                    stillMode.setEnabled(false);
                    stillMode.setChecked(false);
                    clearNotificationInterval();
                }
                String timeFrom = sp.getString(NOTIFICATION_TIME_FROM, null);
                String timeTo = sp.getString(NOTIFICATION_TIME_TO, null);
                changeGCMRegister(timeFrom, timeTo,getNotif.isChecked(),getCommentsNotif.isChecked(),getCommentsNotif);
                return false;
            }
        });
        // Sets the initial enabled state from the persisted checkbox values; the listeners keep it
        // in step afterwards.
        if (!getNotif.isChecked()&&!getCommentsNotif.isChecked()) {
            stillMode.setEnabled(false);
        }
        // Unticking posts null times, meaning no quiet interval. Ticking opens the time dialog in
        // clear-on-dismiss mode, so cancelling the dialog undoes the tick.
        stillMode.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (!stillMode.isChecked()) {
                    changeGCMRegister(null, null,getNotif.isChecked(),getCommentsNotif.isChecked());
                } else {
                    showCustomTimeDialog(true);
                }
                return false;
            }
        });
        notificationTime = findPreference(getResources().getString(
                R.string.settings_key_notification_time));
        // Opens the dialog without clear-on-dismiss, so cancelling leaves the current interval and
        // tick in place.
        notificationTime.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showCustomTimeDialog(false);
                return false;
            }
        });
        // The interval summary is shown only when still mode is ticked together with at least one
        // notification box.
        if ((getNotif.isChecked() && stillMode.isChecked())|| (getCommentsNotif.isChecked() && stillMode.isChecked())) {
            setNotificationIntervalText();
        } else {
            notificationTime.setSummary("");
        }
        // Created last, after every preference is wired, so the receiver exists before any cache
        // request can use it.
        state = new ActivityState();
        state.attach();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sends a screen event to both statistics services each time the screen becomes visible.
        HitechApp.sendUiEventGoogleStatistics("Settings");
        HitechApp.sendYandexStatistics("Settings");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with onResumeActivity in onResume.
        Counter.sharedInstance().onPauseActivity(this);
    }

    /**
     * Sets the custom action bar layout and writes the string resource title into its text view.
     */
    private void initCustomActionBar(OnClickListener l, int title) {
        ActionBar bar = getActionBar();
        bar.setCustomView(R.layout.custom_action_bar);
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        TextView actionBarTitle = (TextView) findViewById(R.id.ab_text);
        actionBarTitle.setText(getString(title));
    }

    /**
     * Shows the error string when either bound is missing. Otherwise it fills the pattern with
     * timeFrom as the first argument and timeTo as the second.
     */
    private void setNotificationIntervalText() {
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        String timeFrom = sp.getString(NOTIFICATION_TIME_FROM, null);
        String timeTo = sp.getString(NOTIFICATION_TIME_TO, null);
        if (timeFrom == null || timeTo == null) {
            notificationTime.setSummary(getString(R.string.preferences_notification_time_error));
        } else {
            notificationTime.setSummary(String.format(
                    getString(R.string.preferences_notification_time_pattern), timeFrom,
                    timeTo));
        }
    }

    /**
     * Stores nothing itself; the async success path in changeGCMRegister writes the values and
     * refreshes the summary.
     */
    private void setNotificationInterval(String timeFrom, String timeTo) {
        changeGCMRegister(timeFrom, timeTo,getNotif.isChecked(),getCommentsNotif.isChecked());
    }

    private void clearNotificationInterval() {
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        Editor editor = sp.edit();
        editor.remove(NOTIFICATION_TIME_FROM);
        editor.remove(NOTIFICATION_TIME_TO);
        // commit writes synchronously, so a later read of sp on this thread no longer sees the
        // interval.
        editor.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Counter.sharedInstance().onResumeActivity(this);
        // Picks up preference changes made while the screen was paused.
        sp = PreferenceManager.getDefaultSharedPreferences(this);
    }

    @Override
    protected void onDestroy() {
        // Detaching before the superclass teardown means a late database result is dropped instead
        // of calling into a destroyed activity.
        state.detach();
        super.onDestroy();
    }

    private void showCustomSoundDialog() {
        CustomSoundNotificationDialog customSoundNotificationDialog = new CustomSoundNotificationDialog(this);
        customSoundNotificationDialog.show();
    }

    /**
     * When isClearOnDismiss is true, any dismissal other than Yes unticks still mode and blanks
     * the summary.
     */
    private void showCustomTimeDialog(final boolean isClearOnDismiss) {
        final CustomTimeDialog dialog = new CustomTimeDialog(this);
        dialog.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (isClearOnDismiss) {
                    stillMode.setChecked(false);
                    notificationTime.setSummary("");
                }
            }
        });
        // The dismiss listener is cleared before dismiss, so confirming does not run the undo
        // logic. Swapping these two lines would untick still mode right after a confirmed
        // interval.
        dialog.setOnYesButtonListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setNotificationInterval(dialog.getFromTime(), dialog.getToTime());
                dialog.setOnDismissListener(null);
                dialog.dismiss();
            }
        });
        // Dismissing here triggers the listener set above, so No reverts a fresh still-mode tick.
        dialog.setOnNoButtonListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Shows a one-button dialog whose OK cancels it; used for the push registration failure
     * messages.
     */
    private void showInfoDialog(final int titleDialog) {
        final CustomInfoDialog dialog = new CustomInfoDialog(this);
        dialog.setOnOkButtonListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.setTitleDialog(titleDialog);
        dialog.show();
    }

    /**
     * Yes empties files under the app cache directory, clears the WebView cache and recomputes the
     * size summary. It then asks BackgroundService to delete stored posts, and the attached
     * receiver broadcasts a refresh when that succeeds.
     */
    private void showMyCacheDialog() {
        dialogCache = new CustomYesNoDialog(this);
        dialogCache.setOnYesButtonListener(new OnClickListener() {
            public void onClick(View v) {
                cleanDirCache(getCacheDir());
                WebView wv = new WebView(getApplicationContext());
                wv.clearCache(true);
                cachePref.setSummary(calculateCacheSize() + " Mb");
                BackgroundService.request(NotificationsActivity.this, state.deletePostsReceiver, new DeletePostsFromDBCommand());
                dialogCache.cancel();
            }
        });
        dialogCache.setOnNoButtonListener(new OnClickListener() {
            public void onClick(View v) {
                dialogCache.cancel();
            }
        });
        dialogCache.setTitleDialog(R.string.dialog_title_delete_cache);
        dialogCache.show();
    }

    /**
     * Adds the cache directory's recursive byte total to the database file's length, then
     * truncates the megabyte value to two decimals. Example: 1,500,000 bytes / 1048576 = 1.4305,
     * times 100 is 143.05, cast to 143, returned as 1.43. File.length gives 0 for a missing
     * database file.
     */
    private double calculateCacheSize() {
        File cacheDirSize = this.getCacheDir();
        double cacheSize = getDirSize(cacheDirSize);

        cacheSize += getDatabasePath("tornevio.db").length();

        int cacheSizeDouble = (int) ((cacheSize / MEGABYTE) * 100);
        return ((double) cacheSizeDouble / 100);
    }

    /**
     * Used by the two notification checkboxes. Nothing happens if package info is unavailable.
     * With both flags false it hands off to unRegisterGCM and reports OK, so reverting a failed
     * unregister is left to that method. Otherwise it reuses the stored registration id when one
     * exists.
     */
    private void changeGCMRegister(final String timeFrom, final String timeTo,
                                   final boolean registerNews, final boolean registerComments, final CheckBoxPreference changeControl) {
        SLog.d("HITECH", "changeGCMRegister: registerNews: " + (registerNews ? "true" : "false"));
        SLog.d("HITECH", "changeGCMRegister: registerComments: " + (registerComments ? "true" : "false"));
        // The version name is posted to the server with the registration.
        PackageInfo pInfo = MainActivity.getPakageInfo(this);
        if (pInfo != null) {
            final String version = pInfo.versionName;
            final Activity activity = this;

            (new AsyncTask<Object, Object, BasicNewsListActivity.Status>() {

                @Override
                protected BasicNewsListActivity.Status doInBackground(Object... params) {
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(activity);
                    BasicNewsListActivity.Status status;
                    if (!registerNews&&!registerComments) {
                        unRegisterGCM(changeControl);
                        status = BasicNewsListActivity.Status.OK;
                    } else {
                        String regid = MainActivity.getRegistrationId(activity);
                        // An empty stored id means none is saved yet, so a new one is requested.
                        // If that throws, nothing is sent and the change counts as failed.
                        if (regid.length() == 0) {
                            try {
                                regid = gcm.register("YOUR_GCM_SENDER_ID");
                            } catch (IOException e) {
                                return BasicNewsListActivity.Status.FAIL_CONNECTION;
                            }
                        }
                        // Logs only whether an id exists, not the id itself.
                        SLog.d("HITECH", "RegistrationId: " + (regid.length() != 0 ? "present" : "empty"));
                        HttpResponse response = MainActivity.postData(activity, version, regid, timeFrom,
                                timeTo, registerNews,registerComments);
                        // A null response counts as a connection failure and a non-200 status as a
                        // server failure. The id is saved only on 200.
                        if (response != null) {
                            if (response.getStatusLine().getStatusCode() == 200) {
                                MainActivity.setRegistrationId(activity, regid);
                                status = BasicNewsListActivity.Status.OK;
                            } else {
                                status = BasicNewsListActivity.Status.FAIL;
                            }
                        } else {
                            status = BasicNewsListActivity.Status.FAIL_CONNECTION;
                        }
                    }
                    return status;
                }

                @Override
                protected void onPostExecute(BasicNewsListActivity.Status result) {

                    // OK needs no UI change because the box already shows the new state. Each
                    // failure unticks the clicked box and explains why.
                    if (result.equals(BasicNewsListActivity.Status.FAIL)) {
                        changeControl.setChecked(false);
                        showInfoDialog(R.string.dialog_title_push_notifications_set_stats_failed);
                    } else if (result.equals(BasicNewsListActivity.Status.FAIL_CONNECTION)) {
                        changeControl.setChecked(false);
                        showInfoDialog(R.string.dialog_title_push_notifications_set_stats_failed_connection);
                    }
                }

            }).execute(null, null, null);
        }
    }
        /**
         * Unlike the five-argument overload, this always calls gcm.register and ignores any stored
         * id. If registration throws, nothing is posted and the stored id stays.
         */
        private void changeGCMRegister(final String timeFrom, final String timeTo, final boolean registerNews, final boolean registerComments) {

        // Serves the still-mode checkbox and the time dialog. Null times mean still mode is being
        // turned off; non-null times mean an interval is being set.
        PackageInfo pInfo = MainActivity.getPakageInfo(this);
        if (pInfo != null) {
            final String version = pInfo.versionName;
            final Activity activity = this;

            (new AsyncTask<Object, Object, BasicNewsListActivity.Status>() {

                @Override
                protected BasicNewsListActivity.Status doInBackground(Object... params) {
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(activity);
                    BasicNewsListActivity.Status status;
                    String regid;
                    try {
                        regid = gcm.register("YOUR_GCM_SENDER_ID");
                    } catch (IOException e) {
                        return BasicNewsListActivity.Status.FAIL_CONNECTION;
                    }
                    SLog.d("HITECH", "Sending message to GCS to register notifications");
                    HttpResponse response = MainActivity.postData(activity, version, regid,
                            timeFrom, timeTo, registerNews,registerComments);
                    if (response != null) {
                        if (response.getStatusLine().getStatusCode() == 200) {
                            MainActivity.setRegistrationId(activity, regid);
                            SLog.d("HITECH", "Sending message to GCS OK");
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
                protected void onPostExecute(BasicNewsListActivity.Status result) {

                    if (result.equals(BasicNewsListActivity.Status.FAIL)) {
                        // Example: the user unticks still mode and the server answers 500.
                        // timeFrom is null, so the box is ticked again. If an interval was being
                        // set instead, still mode is unticked and the stored interval erased.
                        if (timeFrom == null || timeTo == null) {
                            stillMode.setChecked(true);
                        } else {
                            stillMode.setChecked(false);
                            clearNotificationInterval();
                            notificationTime.setSummary("");
                        }
                        showInfoDialog(R.string.dialog_title_push_notifications_set_stats_failed);
                    } else if (result.equals(BasicNewsListActivity.Status.FAIL_CONNECTION)) {
                        if (timeFrom == null || timeTo == null) {
                            stillMode.setChecked(true);
                        } else {
                            stillMode.setChecked(false);
                            clearNotificationInterval();
                            notificationTime.setSummary("");
                        }
                        showInfoDialog(R.string.dialog_title_push_notifications_set_stats_failed_connection);
                    } else {
                        // Success persists the posted bounds; per the SharedPreferences.Editor
                        // contract, putting a null string removes the key. The summary is then
                        // rebuilt from the stored values.
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(NotificationsActivity.this);
                        Editor editor = sp.edit();
                        editor.putString(NotificationsActivity.NOTIFICATION_TIME_FROM, timeFrom);
                        editor.putString(NotificationsActivity.NOTIFICATION_TIME_TO, timeTo);
                        editor.commit();
                        setNotificationIntervalText();
                    }
                }

            }).execute(null, null, null);
        }
    }

    /**
     * Acts only when a registration id is stored; with none it only logs. The server is told first
     * with both flags false, and the GCM unregister happens only after a 200.
     */
    private void unRegisterGCM(final CheckBoxPreference changeControl) {
        PackageInfo pInfo = MainActivity.getPakageInfo(this);
        if (pInfo != null) {
            final String version = pInfo.versionName;
            final String regId = MainActivity.getRegistrationId(this);
            if (regId.length() != 0) {
                final Activity activity = this;

                (new AsyncTask<Object, Object, BasicNewsListActivity.Status>() {

                    @Override
                    protected BasicNewsListActivity.Status doInBackground(Object... params) {
                        HttpResponse response = MainActivity.postData(activity, version, regId, false,false);

                        if (response != null) {
                            if (response.getStatusLine().getStatusCode() == 200) {
                                // The stored id is cleared to empty before unregistering, so the
                                // next enable requests a new id.
                                MainActivity.setRegistrationId(activity, new String());
                                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(activity);
                                try {
                                    if (gcm == null) {
                                        gcm = GoogleCloudMessaging.getInstance(activity);
                                    }
                                    SLog.d("HITECH", "Sending message to GCS to unregister notifications");
                                    gcm.unregister();
                                } catch (IOException e) {
                                    // PARTIAL means the server already has notifications off and
                                    // the id is cleared, but the GCM unregister threw.
                                    return BasicNewsListActivity.Status.PARTIAL;
                                }
                                SLog.d("HITECH", "Sending message to GCS OK");
                                return BasicNewsListActivity.Status.OK;
                            } else {
                                return BasicNewsListActivity.Status.FAIL;
                            }
                        } else {
                            return BasicNewsListActivity.Status.FAIL_CONNECTION;
                        }
                    }

                    @Override
                    protected void onPostExecute(BasicNewsListActivity.Status result) {
                        SLog.d("HITECH", "GCS onPostExecute "+result);
                        // On failure, the unticked box is ticked again. On OK or PARTIAL, still mode is
                        // unticked and the interval summary blanked.
                        if (result.equals(BasicNewsListActivity.Status.FAIL)) {
                            changeControl.setChecked(true);
                            showInfoDialog(R.string.dialog_title_push_notifications_set_stats_failed);
                        } else if (result.equals(BasicNewsListActivity.Status.FAIL_CONNECTION)) {
                            changeControl.setChecked(true);
                            showInfoDialog(R.string.dialog_title_push_notifications_set_stats_failed_connection);
                        } else {
                            stillMode.setChecked(false);
                            notificationTime.setSummary("");
                        }
                    }

                }).execute(null, null, null);
            } else {
                SLog.d("HITECH", "No registration id");
            }
        }
    }

    /**
     * Recurses into subdirectories and deletes only files, so the directory tree itself remains.
     * The statistics events are sent once per directory visited. For example, a cache with one
     * subdirectory sends each event twice.
     */
    private static void cleanDirCache(File rootDirtoDeleteTo) {
        File[] files = rootDirtoDeleteTo.listFiles();
        for (File file : files) {
            if (file.isFile())
                file.delete();
            else if (file.isDirectory())
                cleanDirCache(file);
        }
        HitechApp.sendUiEventGoogleStatistics("CacheDelete");
        HitechApp.sendYandexStatistics("CacheDelete");
    }

    /**
     * Sums file lengths in bytes depth-first; directories add only the sizes of their contents.
     */
    private static long getDirSize(File dir) {
        long size = 0;
        for (File file : dir.listFiles()) {
            if (file.isFile())
                size += file.length();
            else if (file.isDirectory())
                size += getDirSize(file);
        }
        return size;
    }

    /**
     * LocalBroadcastManager delivers the intent only to receivers registered inside this app
     * process.
     */
    private void sendRefreshBroadcast() {
        /**
         * Send broadcast asking to refresh all news
         */
        Intent intent = new Intent("ru.tornevio.ACTION_NEED_REFRESH_ALL_NEWS");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results other than RESULT_OK are ignored. Request code 1 carries a ringtone picker
        // result, and a null picked Uri clears the stored ringtone.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    Uri uri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    if (uri != null) {
                        setRingtone(getApplication(), uri);
                    } else {
                        clearRingtone(getApplication());
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns null when no ringtone has been stored; otherwise it parses back the string written
     * by setRingtone.
     */
    public static Uri getRingtone(Context ctx) {
        String path = PreferenceManager.getDefaultSharedPreferences(ctx).getString(RINGTONE, null);
        return path != null ? Uri.parse(path) : null;
    }

    /**
     * The Uri must be non-null because its toString form is stored.
     */
    public static void setRingtone(Context ctx, Uri path) {
        String ringTonePath = path.toString();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        Editor edit = sp.edit();
        edit.putString(RINGTONE, ringTonePath);
        edit.commit();
    }

    /**
     * After this call, getRingtone returns null.
     */
    public static void clearRingtone(Context ctx) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        Editor edit = sp.edit();
        edit.remove(RINGTONE);
        edit.commit();
    }

    /**
     * Only STATUS_FINISHED is handled; a true RESULT flag means posts were deleted, so the news
     * lists are asked to refresh. Other status codes are ignored.
     */
    private class DeletePostsFromDbReceiver implements Receiver {
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case BackgroundService.STATUS_FINISHED:
                    Boolean result = (Boolean) resultData.getSerializable("RESULT");
                    if (result) {
                        sendRefreshBroadcast();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Keeps the result receiver apart from the activity so it can be detached on destroy.
     */
    private class ActivityState {
        DetachableResultReceiver deletePostsReceiver;

        public ActivityState() {
            // A Handler built with no arguments binds to the current thread's looper. Because this
            // runs in onCreate, results are delivered on the main thread.
            Handler handler = new Handler();
            deletePostsReceiver = new DetachableResultReceiver(handler);
        }

        /**
         * Sets a new inner receiver each time it is called; results that arrive before this are
         * not handled.
         */
        public void attach() {
            deletePostsReceiver.setReceiver(new DeletePostsFromDbReceiver());
        }

        /**
         * After clearing, results from a pending cleanup request are no longer passed to the
         * receiver.
         */
        public void detach() {
            deletePostsReceiver.clearReceiver();
        }
    }
}
