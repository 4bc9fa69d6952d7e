/*
 * Builds the settings screen from R.xml.settings and wires its entries: a cache entry that shows
 * the cache size in megabytes, a store link, the app version and a feedback email. Clearing the
 * cache goes through a yes/no dialog. It empties the cache directories and the WebView and image
 * loader disk caches, then asks BackgroundService to delete the stored posts. When that reports
 * success, DeletePostsFromDbReceiver recomputes the size and broadcasts a refresh. Static helpers
 * keep the notification ringtone URI in default shared preferences; onActivityResult sets it from
 * a picker result.
 */
package ru.tornevio.activity;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.apps.iosched.util.DetachableResultReceiver;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.yandex.metrica.Counter;

import eu.branebex.labs.android.robotools.settings.RTPrefs;

import java.io.File;

import ru.tornevio.HitechApp;
import ru.tornevio.R;
import ru.tornevio.command.dbcommand.DeletePostsFromDBCommand;
import ru.tornevio.dialog.CustomYesNoDialog;
import ru.tornevio.service.BackgroundService;
import ru.tornevio.util.SLog;
import ru.tornevio.util.Tools;

public class SettingsActivity extends BaseSlidingMenuPreferenceActivity {

    public static final String NOTIFICATION = "notification";
    /**
     * Key under which getRingtone, setRingtone and clearRingtone keep the chosen ringtone URI
     * string in default shared preferences.
     */
    public static final String RINGTONE = "ringtone";
    public static final String NOTIFICATION_TIME_FROM = "timeFrom";
    public static final String NOTIFICATION_TIME_TO = "timeTo";
    public static final String NOTIFICATION_STILL_MODE = "stillMode";

    public static final int WEB_VIEW_FROM_SETTINGS = 77;
    public static final int SETTINGS_ACTIVITY = 5;
    /**
     * Bytes per megabyte (1,048,576), the divisor that calculateCacheSize uses.
     */
    private static final int MEGABYTE = 1024 * 1024;
    private Preference cachePref;
    private Preference google_play;
    private Preference versionPref;
    private Preference feedBackPref;
    private CustomYesNoDialog dialogCache;
    private CustomYesNoDialog dialogLogout;
    private ActivityState state;
    private String versionName;
    private View.OnClickListener backActionListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);

        getWindow().setFormat(PixelFormat.RGBA_8888);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);

        // инициализация action Bar'a
        ActionBar bar = getActionBar();
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        initCustomActionBarWithTitle(R.string.settings_title);

        // получаем обрабатываемое приложением звуковое сообщение
        RTPrefs prefs = RTPrefs.getDefault(SettingsActivity.this);
        String ringtoneUri = prefs.getString(
                R.string.settings_key_notification_sound, "");
        Log.d("SettingsActivity", ringtoneUri);

        cachePref = findPreference(getResources().getString(
                R.string.settings_key_cache));
        // The summary shows calculateCacheSize's two-decimal value, for example "1.5 Mb" for
        // 1,572,864 bytes.
        cachePref.setSummary("" + calculateCacheSize() + " " + "Mb");
        cachePref
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // The dialog opens only for a positive size. The size is truncated to
                        // hundredths, so anything under 10,486 bytes reads as 0.0 and the click
                        // does nothing. Returning false leaves the click unconsumed.
                        if (calculateCacheSize() > 0) {
                            showMyCacheDialog();
                        }
                        return false;
                    }
                });

        google_play = findPreference(getResources().getString(
                R.string.settings_key_google_play));
        google_play
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Tools.openWebPage(
                                "https://play.google.com/store/apps/details?id=ru.tornevio",
                                SettingsActivity.this);
                        return false;
                    }
                });

        versionPref = findPreference(getResources().getString(
                R.string.settings_key_version));
        // Shows the version as name and code, for example "2.1 (34)", and keeps the same string in
        // versionName for the feedback subject. If the package lookup fails, the summary is left
        // unchanged and versionName stays null.
        PackageManager manager = this.getPackageManager();
        PackageInfo info;
        try {
            info = manager.getPackageInfo(this.getPackageName(), 0);
            versionName = info.versionName + " (" + info.versionCode + ")";
            versionPref.setSummary(info.versionName + " (" + info.versionCode
                    + ")");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        feedBackPref = findPreference(getResources().getString(
                R.string.settings_key_feedback));
        feedBackPref
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Opens an email composer to the feedback address with the version
                        // appended to the subject. Returning true, unlike the other entries, marks
                        // the click as handled.
                        Tools.composeEmail(
                                new String[] { "info@news.example" },
                                "Обратная связь через приложение news.example для Android "
                                        + versionName, SettingsActivity.this);
                        return true;
                    }
                });

        // инициализация Activity state
        state = new ActivityState();
        // Attached here, before any dialog can be shown, so the delete request always has a
        // receiver plugged in.
        state.attach();

        // Active element of menu
        setActiveMenuItem(R.id.slider_menu_settings);

    }

    @Override
    public void onStart() {
        super.onStart();
        // Sends the Settings analytics event on every start, including each return to this screen
        // from another.
        HitechApp.sendUiEventGoogleStatistics("Settings");
        HitechApp.sendYandexStatistics("Settings");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Counter.sharedInstance().onPauseActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Counter.sharedInstance().onResumeActivity(this);
    }

    @Override
    protected void onDestroy() {
        // Detaches before super.onDestroy, so a deletion result that arrives afterwards is not
        // routed to this destroyed instance.
        state.detach();
        super.onDestroy();
    }

    /**
     * Builds a new dialog on each call and stores it in dialogCache so both button listeners can
     * cancel it. Yes clears the file caches synchronously on the main thread and then starts the
     * database deletion asynchronously. The summary refreshes only when DeletePostsFromDbReceiver
     * gets the result.
     */
    private void showMyCacheDialog() {
        dialogCache = new CustomYesNoDialog(this);
        dialogCache.setOnYesButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsActivity.cleanDirCache(SettingsActivity.this
                        .getCacheDir());
                SettingsActivity.cleanDirCache(SettingsActivity.this
                        .getExternalCacheDir());
                // The WebView cache is per application, and clearCache(true) also removes its disk
                // files, so a throwaway WebView on the application context clears it for all
                // WebViews.
                WebView wv = new WebView(getApplicationContext());
                wv.clearCache(true);
                ImageLoader imgLoader = ImageLoader.getInstance();
                imgLoader.clearDiscCache();
                SLog.d("HITECH", "showMyCacheDialog YES");

                BackgroundService.request(
                        SettingsActivity.this, state.deletePostsReceiver,
                        new DeletePostsFromDBCommand());
                dialogCache.cancel();
            }

        });
        dialogCache.setOnNoButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogCache.cancel();
            }
        });

        dialogCache.setTitleDialog(R.string.dialog_title_delete_cache);
        dialogCache.show();

    }

    /**
     * Adds the bytes in the internal and external cache trees and in the tornevio.db file,
     * converts the total to megabytes, and truncates to two decimals by multiplying by 100,
     * casting to int and dividing back. For 1,000,000 bytes: 1,000,000 / 1,048,576 × 100 = 95.37,
     * which casts to 95 and gives 0.95. A missing database file has length 0.
     */
    private double calculateCacheSize() {
        File dir = getCacheDir();
        SLog.d("CACHE", "dir: " + dir.toString());
        long sizeInternal = getDirSize(dir);
        File dir_external = getExternalCacheDir();
        long sizeExternal = getDirSize(dir_external);
        long sizeDB = this.getDatabasePath("tornevio.db").length();
        double resultSizeDouble = (double) (sizeInternal + sizeExternal + sizeDB)
                / MEGABYTE * 100;
        int resultSizeInt = (int) resultSizeDouble;
        resultSizeDouble = (double) resultSizeInt / 100;
        return resultSizeDouble;
    }

    /**
     * Deletes every regular file below dir and recurses into subdirectories, but leaves the
     * directories themselves in place. A null or unlistable dir deletes nothing. The CacheDelete
     * analytics events go out on every call, which means once per visited directory and also for a
     * null dir.
     */
    private static void cleanDirCache(File dir) {
        // external cache dir may be unavailable
        File[] files = dir != null ? dir.listFiles() : null;
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    file.delete();
                } else if (file.isDirectory()) {
                    SettingsActivity.cleanDirCache(file);
                }
            }
        }
        HitechApp.sendUiEventGoogleStatistics("CacheDelete");
        HitechApp.sendYandexStatistics("CacheDelete");
    }

    /**
     * Recursive byte total of all files below dir. A null dir, such as an unavailable external
     * cache, counts as 0. Entries that are not files are treated as directories; one that can't
     * be listed, such as a dangling link or an entry removed meanwhile, counts as 0 too.
     */
    private static long getDirSize(File dir) {

        if (dir == null) {
            SLog.e("CACHE", "CacheDir is undefined");
            return 0;
        }
        SLog.d("CACHE",
                "getDirSize Working with " + dir.getAbsolutePath());

        long dirSize = 0;

        File[] FileList = dir.listFiles();
        if (FileList == null) {
            return 0;
        }
        SLog.d("CACHE", dir.getName() + " has " + FileList.length + " files");

        for (File file : FileList) {

            if (file.isFile()) {
                SLog.d("CACHE", "File " + file.getName());
                dirSize += file.length();
            } else {
                SLog.d("CACHE", "Dir " + file.getName());
                dirSize += SettingsActivity.getDirSize(file);
            }
            SLog.d("CACHE", "Size: " + String.valueOf(dirSize));
        }
        return dirSize;
    }

    /**
     * Sends the ru.tornevio.ACTION_NEED_REFRESH_ALL_NEWS action through LocalBroadcastManager, so
     * only receivers registered in this process get it.
     */
    private void sendRefreshBroadcast() {
        Intent broadcast = new Intent("ru.tornevio.ACTION_NEED_REFRESH_ALL_NEWS");
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Holds the deletion receiver. Its Handler is created in onCreate, so results arrive on the
     * main thread and can update cachePref directly.
     */
    private class ActivityState {
        DetachableResultReceiver deletePostsReceiver;

        public ActivityState() {
            Handler handler = new Handler();
            deletePostsReceiver = new DetachableResultReceiver(handler);
        }

        public void attach() {
            deletePostsReceiver.setReceiver(new DeletePostsFromDbReceiver());
        }

        public void detach() {
            deletePostsReceiver.clearReceiver();
        }
    }

    /**
     * Acts only on STATUS_FINISHED with a true "RESULT": it recomputes the cache summary and
     * broadcasts the refresh action. Error codes and a false result change nothing on screen.
     */
    private class DeletePostsFromDbReceiver implements DetachableResultReceiver.Receiver {
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                // success
                case BackgroundService.STATUS_FINISHED:
                    Boolean result = (Boolean) resultData
                            .getSerializable("RESULT");
                    if (result) {
                        if (cachePref != null) {
                            cachePref.setSummary("" + calculateCacheSize()
                                    + " " + "Mb");
                        }
                        sendRefreshBroadcast();
                    }

                    break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the ringtone picker result. A null picked URI, which the picker
        // returns when silence is chosen, removes the stored ringtone instead of storing one.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    Uri uri = (Uri) data
                            .getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    if (uri != null) {
                        setRingtone(getApplication(), uri);
                    } else {
                        clearRingtone(getApplication());
                    }
                    break;
            }
        }
    }

    /**
     * Returns the stored ringtone URI, or null when none has been saved or it was cleared.
     */
    public static Uri getRingtone(Context ctx) {
        String fileUri = PreferenceManager.getDefaultSharedPreferences(ctx)
                .getString(RINGTONE, null);
        return fileUri != null ? Uri.parse(fileUri) : null;
    }

    /**
     * uri must be non-null, since its string form is stored. commit writes the preference
     * synchronously before returning.
     */
    public static void setRingtone(Context ctx, Uri uri) {
        String fileUri = uri.toString();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(RINGTONE, fileUri);
        editor.commit();
    }

    /**
     * Removing the key makes getRingtone return null afterwards.
     */
    public static void clearRingtone(Context ctx) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(RINGTONE);
        editor.commit();
    }

}
