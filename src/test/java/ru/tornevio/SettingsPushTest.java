/*
 * Drives the settings and push-notification screens through the Phone helper under Robolectric. It
 * then checks what the app leaves outside the screen: shared preferences, the stub server's record
 * of this device, the requested orientation, generated post HTML, intents sent out of the app and
 * posted notifications. Every test builds a fresh Phone, so the preference and notification
 * handles below belong to that test's application. Preference screens are driven by finding a row
 * by key in the list adapter and tapping it. Pushes are simulated by broadcasting the push receive
 * action and letting queued work settle before notifications are read.
 */
package ru.tornevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.tornevio.activity.CommentsActivity;
import ru.tornevio.activity.MainActivity;
import ru.tornevio.activity.ShowNewsActivity;
import ru.tornevio.db.DatabaseHelper;
import ru.tornevio.dto.PostDto;

/** Settings, push-notification settings, and a push arriving. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPushTest {

    private final Phone phone = new Phone();
    /**
     * These are the default shared preferences of the same application object, so values written
     * by the app's settings screens can be read here directly.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(phone.app);
    /**
     * Robolectric shadows this manager, and the tests read posted notifications back through
     * shadowOf instead of a real status bar.
     */
    private final NotificationManager notifications =
            (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Looks the key up on whatever activity is on top, so callers must open a settings screen
     * first; any other top activity fails with ClassCastException.
     */
    private Preference pref(String key) {
        return ((PreferenceActivity) phone.top()).findPreference(key);
    }

    /**
     * Turns the string resource into the preference key and reads its check state; a preference
     * that is not a CheckBoxPreference fails with ClassCastException.
     */
    private boolean ticked(int keyRes) {
        return ((CheckBoxPreference) pref(phone.app.getString(keyRes))).isChecked();
    }

    /** Taps the row of the preference with this key, as the user taps it in the list. */
    private void tap(String key) {
        // Matches on the adapter's items by key, so the position passed to tapRow stays right
        // whatever order the screen lists its preferences in; an item with a null key never
        // matches because equals is called on the searched key.
        ListView list = phone.view(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
                phone.tapRow(android.R.id.list, i);
                return;
            }
        }
        // Failing here stops a test from passing quietly when a key is not on the shown screen.
        throw new AssertionError("no preference " + key);
    }

    private void tap(int keyRes) {
        tap(phone.app.getString(keyRes));
    }

    /**
     * The title view id differs between the plain custom dialog and the time dialog, so callers
     * pass the one that matches the dialog now shown.
     */
    private String dialogTitle(int titleId) {
        return ((TextView) phone.dialog().findViewById(titleId)).getText().toString();
    }

    /**
     * The tests expect one registered device, so the first map entry is taken; with no device,
     * next() throws NoSuchElementException.
     */
    private Map<String, String> device() {
        return Phone.server().devices().values().iterator().next();
    }

    /** The push service delivers a message to the device. */
    private void push(String items) {
        // The receive action plus a category equal to the package name make this broadcast look
        // like a delivered push; the payload is a JSON array string in the items extra.
        phone.app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(phone.app.getPackageName()).putExtra("items", items));
        // Lets the work queued by the broadcast finish, so callers can read the notification as
        // soon as this returns.
        phone.settle();
    }

    private String text(Notification n) {
        // Throws NullPointerException if the notification carries no text extra.
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private android.app.Activity tapNotification(Notification n) {
        // Rebuilds the intent saved inside the content PendingIntent and opens it, as a tap on the
        // notification would, returning the activity that opens.
        return phone.open(shadowOf(n.contentIntent).getSavedIntent());
    }

    @Test
    public void settingsRotationFontJustifyAndImagesApplyToScreensAndPosts() {
        phone.launch();
        phone.fromMenu(R.id.slider_menu_settings);
        // Each tap flips a checkbox from its default; the checks below show the result: portrait
        // lock, the large-font stylesheet, no unjustify stylesheet and images replaced by the
        // placeholder.
        tap(R.string.settings_auto_orientation);
        tap("largeFont");
        tap("alignText");
        tap("showImage");

        phone.back();
        assertTrue(phone.top() instanceof MainActivity);
        // The orientation is fixed on returning to the main screen as well, not only on screens
        // opened afterwards.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, phone.top().getRequestedOrientation());

        // A site link with p=108 opens the post viewer; the checks read the HTML handed to the
        // WebView through loadDataWithBaseURL.
        phone.open(new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + ShowNewsActivity.LINK + "/?p=108")));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, phone.top().getRequestedOrientation());
        String page = shadowOf((WebView) phone.view(R.id.show_news_item_webview)).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("Обзор умных часов"));
        assertTrue(page.contains("largefont.css"));
        assertFalse(page.contains("unjustify.css"));
        // With images off, image sources point at the bundled placeholder and the post's own image
        // tag is absent.
        assertTrue(page.contains("src=\"file:///android_res/raw/no_photo.png\""));
        assertFalse(page.contains("x.jpg\" alt"));
    }

    @Test
    public void cacheShowsSizeAndClearsStoredPostsButFavourites() throws Exception {
        phone.launch();
        // Long-pressing row 1 and choosing favourite marks a post, which the final checks identify
        // as post 112, so it survives clearing the cache.
        phone.longTapRow(R.id.all_news_fragment_list, 1);
        phone.tapInDialog(R.id.dialog_long_click_linear_favorite);
        File cached = new File(phone.app.getCacheDir(), "page.bin");
        // A known 64 KiB file in the cache directory gives the size summary something to count and
        // the clear step something to remove.
        Files.write(cached.toPath(), new byte[64 * 1024]);
        phone.fromMenu(R.id.slider_menu_settings);
        String key = phone.app.getString(R.string.settings_key_cache);
        String size = pref(key).getSummary().toString();
        // The summary must be a decimal megabyte figure and must not be zero.
        assertTrue(size.matches("\\d+\\.\\d+ Mb") && !size.equals("0.0 Mb"));

        tap(key);
        assertEquals(phone.app.getString(R.string.dialog_title_delete_cache), dialogTitle(R.id.custom_dialog_title));
        phone.tapInDialog(R.id.custom_dialog_yes_button);

        // Confirming closes the dialog, deletes the cache file and leaves only the favourited post
        // in the post table.
        assertNull(phone.dialog());
        assertFalse(cached.exists());
        List<PostDto> stored = OpenHelperManager.getHelper(phone.app, DatabaseHelper.class).getPostDao().queryForAll();
        assertEquals(1, stored.size());
        assertEquals(Integer.valueOf(112), stored.get(0).getId());
        assertTrue(stored.get(0).getIsFavorite());
    }

    @Test
    public void cacheSizeCountsNothingForAnEntryThatCannotBeListed() throws Exception {
        File cache = phone.app.getCacheDir();
        Files.write(new File(cache, "page.bin").toPath(), new byte[64 * 1024]);
        // A symbolic link to a file that does not exist: the settings screen must still open and
        // report a non-zero size, so the entry that cannot be followed adds nothing and does not
        // break the count.
        Files.createSymbolicLink(new File(cache, "gone").toPath(), new File(cache, "removed").toPath());
        phone.launch();
        phone.fromMenu(R.id.slider_menu_settings);

        String size = pref(phone.app.getString(R.string.settings_key_cache)).getSummary().toString();
        assertTrue(size.matches("\\d+\\.\\d+ Mb") && !size.equals("0.0 Mb"));
    }

    @Test
    public void trackingOptOutHoldsFromStartAndFollowsTheSettingLater() {
        GoogleAnalytics ga = GoogleAnalytics.getInstance(phone.app);
        // A stored true here is the opt-out choice, as the check after the restart shows.
        prefs.edit().putBoolean("trackingPreference", true).commit();
        // the process starts again: the statistics library opted in, then the app's start
        ga.setAppOptOut(false);
        // Calling the application's onCreate again replays process start; it must read the stored
        // choice and restore opt-out over the library's default.
        phone.app.onCreate();
        assertTrue(ga.getAppOptOut());

        System.gc();
        phone.launch();
        phone.fromMenu(R.id.slider_menu_settings);
        // Unticking the setting reaches the analytics instance at once, with no restart.
        tap("trackingPreference");
        assertFalse(ga.getAppOptOut());
    }

    @Test
    public void settingsShowVersionAndOpenPlayPageAndFeedbackMail() {
        phone.launch();
        phone.fromMenu(R.id.slider_menu_settings);
        // The version summary has the form name (code).
        assertEquals("1.0 (1)", pref(phone.app.getString(R.string.settings_key_version)).getSummary());

        tap(R.string.settings_key_google_play);
        // Both links leave the app, so they are read from the last intent sent outside and do not
        // appear as a new top activity.
        assertEquals(Intent.ACTION_VIEW, phone.lastOutside().getAction());
        assertEquals("https://play.google.com/store/apps/details?id=" + phone.app.getPackageName(),
                phone.lastOutside().getDataString());

        tap(R.string.settings_key_feedback);
        Intent mail = phone.lastOutside();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertEquals(1, mail.getStringArrayExtra(Intent.EXTRA_EMAIL).length);
        // The mail subject ends with the same version text as the summary.
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(" 1.0 (1)"));
    }

    @Test
    public void pushSwitchesRegisterAndUnregisterTheDevice() {
        phone.launch();
        phone.fromMenu(R.id.slider_menu_notices);
        // Quiet hours cannot be set while news pushes are off.
        assertFalse(pref(phone.app.getString(R.string.settings_key_still_mode)).isEnabled());

        // Ticking news registers the device with a non-empty token and sends the flags as the
        // strings "1" for news and "0" for comments.
        tap(R.string.settings_key_notification);
        assertEquals("1", device().get("news"));
        assertEquals("0", device().get("comments"));
        assertFalse(device().get("token").isEmpty());
        assertTrue(pref(phone.app.getString(R.string.settings_key_still_mode)).isEnabled());

        tap(R.string.settings_key_notification_comments);
        assertEquals("1", device().get("news"));
        assertEquals("1", device().get("comments"));

        // Turning both off keeps the device on the server with both flags "0", unticks both boxes,
        // disables quiet hours again and shows no dialog.
        tap(R.string.settings_key_notification);
        tap(R.string.settings_key_notification_comments);
        assertEquals("0", device().get("news"));
        assertEquals("0", device().get("comments"));
        assertFalse(ticked(R.string.settings_key_notification));
        assertFalse(ticked(R.string.settings_key_notification_comments));
        assertFalse(pref(phone.app.getString(R.string.settings_key_still_mode)).isEnabled());
        assertNull(phone.dialog());
    }

    @Test
    public void quietHoursChosenInTheDialogAreSentAndKept() {
        phone.launch();
        phone.fromMenu(R.id.slider_menu_notices);
        tap(R.string.settings_key_notification);
        // Ticking quiet mode opens the time dialog with the default window in its title.
        tap(R.string.settings_key_still_mode);
        assertEquals("Тишина с 23:00 до 10:00", dialogTitle(R.id.custom_time_dialog_title));
        // One hour forward on the start wraps 23 to 00, and one hour back on the end takes 10 to
        // 09, as the next title check shows.
        phone.tapInDialog(R.id.hour_plus_from);
        phone.tapInDialog(R.id.hour_minus_to);
        assertEquals("Тишина с 00:00 до 09:00", dialogTitle(R.id.custom_time_dialog_title));
        phone.tapInDialog(R.id.custom_time_dialog_yes_button);

        // The server gets unpadded hours such as 0:00; only the prefix is checked, so whatever
        // follows the minutes is free.
        assertTrue(device().get("sleep_from").startsWith("0:00"));
        assertTrue(device().get("sleep_to").startsWith("9:00"));
        assertTrue(ticked(R.string.settings_key_still_mode));

        // Leaving and reopening the screen shows that the tick and the window were stored, and the
        // time row's summary repeats them.
        phone.back();
        phone.fromMenu(R.id.slider_menu_notices);
        assertTrue(ticked(R.string.settings_key_still_mode));
        assertEquals("С 0:00 до 9:00", pref(phone.app.getString(R.string.settings_key_notification_time)).getSummary());
        tap(R.string.settings_key_notification_time);
        assertEquals("Тишина с 00:00 до 09:00", dialogTitle(R.id.custom_time_dialog_title));
        // Cancelling leaves the stored window unchanged.
        phone.tapInDialog(R.id.custom_time_dialog_no_button);

        // Unticking quiet mode drops the window both from the server's record and from local
        // preferences.
        tap(R.string.settings_key_still_mode);
        assertFalse(device().containsKey("sleep_from"));
        assertNull(prefs.getString("timeFrom", null));
    }

    @Test
    public void pushSettingFailuresRollBackAndSaySo() {
        String failed = phone.app.getString(R.string.dialog_title_push_notifications_set_stats_failed_connection);
        phone.launch();
        phone.fromMenu(R.id.slider_menu_notices);
        // Comment pushes are switched on while the server still answers, so the later failed
        // attempt to turn them off can be seen not to change them.
        tap(R.string.settings_key_notification_comments);
        // From here every request fails; each change must be rolled back and the
        // connection-failure dialog shown.
        Phone.server().stop();

        tap(R.string.settings_key_notification);
        assertFalse(ticked(R.string.settings_key_notification));
        assertEquals(failed, dialogTitle(R.id.custom_dialog_title));
        phone.tapInDialog(R.id.custom_dialog_ok_button);

        // A failed quiet-hours request rolls back the tick, the stored window and the stored
        // boolean; the check reads it with a default of true, so it passes only if false was
        // actually written.
        tap(R.string.settings_key_still_mode);
        phone.tapInDialog(R.id.custom_time_dialog_yes_button);
        assertFalse(ticked(R.string.settings_key_still_mode));
        assertFalse(prefs.getBoolean(phone.app.getString(R.string.settings_key_still_mode), true));
        assertNull(prefs.getString("timeFrom", null));
        assertEquals(failed, dialogTitle(R.id.custom_dialog_title));
        phone.tapInDialog(R.id.custom_dialog_ok_button);

        // Unticking comments fails as well, so it stays ticked and news stays off.
        tap(R.string.settings_key_notification_comments);
        assertTrue(ticked(R.string.settings_key_notification_comments));
        assertFalse(ticked(R.string.settings_key_notification));
        assertEquals(failed, dialogTitle(R.id.custom_dialog_title));
    }

    @Test
    public void offlineRegistrationSendsNoEmptyIdAndKeepsTheStoredOne() {
        String failed = phone.app.getString(R.string.dialog_title_push_notifications_set_stats_failed_connection);
        phone.launch();
        phone.fromMenu(R.id.slider_menu_notices);
        // Offline, no token can be obtained: news stays unticked, the server's record made at
        // launch keeps news "0", and the failure dialog appears.
        phone.network(false);
        tap(R.string.settings_key_notification);
        assertFalse(ticked(R.string.settings_key_notification));
        assertEquals("0", device().get("news"));
        assertEquals(failed, dialogTitle(R.id.custom_dialog_title));
        phone.tapInDialog(R.id.custom_dialog_ok_button);

        phone.network(true);
        tap(R.string.settings_key_notification);
        // This id is obtained while online and is used as the reference for the offline step
        // below.
        String id = MainActivity.getRegistrationId(phone.app);
        // A quiet-hours request that fails offline must not replace the stored id or the server's
        // token with an empty one.
        phone.network(false);
        tap(R.string.settings_key_still_mode);
        phone.tapInDialog(R.id.custom_time_dialog_yes_button);
        assertFalse(ticked(R.string.settings_key_still_mode));
        assertEquals(failed, dialogTitle(R.id.custom_dialog_title));
        assertEquals(id, MainActivity.getRegistrationId(phone.app));
        assertEquals(id, device().get("token"));
    }

    @Test
    public void soundChoiceIsKeptAndUsedByNewsNotifications() {
        // Before any sound is chosen, news notifications use the app's bundled raw sound resource.
        push("[{\"id\":\"103\",\"name\":\"Продажи iPhone упали\"}]");
        assertEquals(Uri.parse("android.resource://" + phone.app.getPackageName() + "/" + R.raw.r2d2),
                shadowOf(notifications).getNotification(0).sound);

        phone.launch();
        phone.fromMenu(R.id.slider_menu_notices);
        tap(R.string.settings_key_notification_sound);
        // The sound dialog opens with the option that matches the current default already
        // selected.
        assertTrue(((RadioButton) phone.dialog().findViewById(R.id.rd)).isChecked());
        phone.tapInDialog(R.id.standard);
        phone.tapInDialog(R.id.custom_time_dialog_yes_button);
        push("[{\"id\":\"104\",\"name\":\"Вертолёт на Марсе\"}]");
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                shadowOf(notifications).getNotification(0).sound);

        tap(R.string.settings_key_notification_sound);
        assertTrue(((RadioButton) phone.dialog().findViewById(R.id.standard)).isChecked());
        // Two picks before confirming: only the last one counts, as reopening the dialog shows.
        phone.tapInDialog(R.id.rd);
        phone.tapInDialog(R.id.mute);
        phone.tapInDialog(R.id.custom_time_dialog_yes_button);
        tap(R.string.settings_key_notification_sound);
        assertTrue(((RadioButton) phone.dialog().findViewById(R.id.mute)).isChecked());
        phone.tapInDialog(R.id.custom_time_dialog_no_button);

        push("[{\"id\":\"105\",\"name\":\"Пять инди-игр\"}]");
        // A muted news notification carries no sound at all.
        assertNull(shadowOf(notifications).getNotification(0).sound);
    }

    @Test
    public void onePushOpensThePostAndOpeningResetsTheCount() {
        push("[{\"id\":\"103\",\"name\":\"Продажи iPhone упали\"}]");
        // A single news push is posted under id 0, and its text is the item's name.
        Notification n = shadowOf(notifications).getNotification(0);
        assertEquals("Продажи iPhone упали", text(n));

        // Tapping a single-item notification opens that post directly.
        assertTrue(tapNotification(n) instanceof ShowNewsActivity);
        assertTrue(phone.screen().contains("Apple отчиталась о квартале"));

        // Opening the post resets the count, so the next push shows its own title and not a count
        // of two.
        push("[{\"id\":\"104\",\"name\":\"Вертолёт на Марсе\"}]");
        assertEquals("Вертолёт на Марсе", text(shadowOf(notifications).getNotification(0)));
    }

    @Test
    public void severalPushesOpenMainWithTheCountAndOpeningResetsIt() {
        push("[{\"id\":\"103\",\"name\":\"Продажи iPhone упали\"}]");
        push("[{\"id\":\"104\",\"name\":\"Вертолёт на Марсе\"}]");
        // The second push replaces the first one under the same id and shows a count of new items
        // instead of a title.
        assertEquals(1, shadowOf(notifications).size());
        Notification n = shadowOf(notifications).getNotification(0);
        assertEquals("Новых новостей: 2", text(n));

        // With several items, tapping opens the main list instead of one post.
        assertTrue(tapNotification(n) instanceof MainActivity);
        assertTrue(phone.screen().contains("Вертолёт на Марсе завершил миссию"));

        // Opening the list resets the counter, so one new push shows its title again.
        push("[{\"id\":\"105\",\"name\":\"Пять инди-игр\"}]");
        assertEquals("Пять инди-игр", text(shadowOf(notifications).getNotification(0)));
    }

    @Test
    public void replyPushOpensTheCommentsAtThatReply() {
        // A reply push carries a format string and its arguments; the notification text is that
        // string with the two arguments filled in.
        push("[{\"cid\":\"3\",\"pid\":\"112\",\"rid\":\"1\",\"name\":\"%s ответил(а) в «%s»\","
                + "\"arguments\":[\"ivan\",\"Android для очков\"]}]");
        // Reply notifications use the post id as tag and 1 as id, apart from news notifications
        // under id 0.
        Notification n = shadowOf(notifications).getNotification("112", 1);
        assertEquals("ivan ответил(а) в «Android для очков»", text(n));
        // Replies use the system default notification sound, not the app's bundled news sound.
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), n.sound);

        assertTrue(tapNotification(n) instanceof CommentsActivity);
        assertTrue(phone.screen().contains("Дешёвыми точно не будут."));
        // The comment list scrolls smoothly to position 3, the same value as cid in this push.
        assertEquals(3, shadowOf((ListView) phone.view(R.id.comments_list)).getSmoothScrolledPosition());
    }
}
