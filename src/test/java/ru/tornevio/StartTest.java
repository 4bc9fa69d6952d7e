/*
 * Covers app start and site links: keeping or dropping the session, syncing push registration on
 * launch, error toasts when the server or network fails, upgrading databases left by older
 * installs, and routing site URLs by post id, slug or attachment. Each test builds its own Phone
 * and seeds preferences or the database file before launching. It then reads back preferences, the
 * stub server's device record, toasts and the shown screen.
 */
package ru.tornevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.ListView;

import java.io.File;
import java.util.Map;

import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.table.TableUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.tornevio.activity.MainActivity;
import ru.tornevio.activity.ShowNewsActivity;
import ru.tornevio.activity.SplashActivity;
import ru.tornevio.command.CommandExecutor;
import ru.tornevio.command.GetLoginCommand;
import ru.tornevio.data.YouTubeMediaGroupData;
import ru.tornevio.data.YouTubeVideoData;
import ru.tornevio.dto.AuthorDto;
import ru.tornevio.dto.PostDto;

/** Start the app, and open a site link in it. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final Phone phone = new Phone();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(phone.app);

    @Test
    public void launcherOpensMainWithNewsAndSideMenu() {
        assertTrue(phone.launch() instanceof MainActivity);
        ListView list = phone.view(R.id.all_news_fragment_list);
        assertTrue(list.getAdapter().getCount() > 10);
        assertTrue(phone.screen().contains("Android для очков дополненной реальности"));
        assertTrue(phone.view(R.id.slider_menu_news) != null);
    }

    @Test
    public void startKeepsSessionUserAndSyncsPushRegistration() {
        // Logging in through the command executor before launch leaves a session that the start
        // must keep.
        new CommandExecutor().executeCommand(phone.app, new GetLoginCommand("ivan", "secret1"));
        // News pushes on and quiet hours 23 to 7 are stored before launch; the start must send
        // them to the server.
        prefs.edit().putBoolean(phone.app.getString(R.string.settings_key_notification), true)
                .putString("timeFrom", "23").putString("timeTo", "7").commit();

        assertTrue(phone.launch() instanceof MainActivity);

        assertEquals("ivan@example.com", prefs.getString("email", null));
        assertEquals("ivan", prefs.getString("login", null));
        Map<String, String> device = Phone.server().devices().values().iterator().next();
        assertEquals("1", device.get("news"));
        assertEquals("0", device.get("comments"));
        // Hours stored as bare numbers reach the server as times starting h:00.
        assertTrue(device.get("sleep_from").startsWith("23:00"));
        assertTrue(device.get("sleep_to").startsWith("7:00"));
    }

    @Test
    public void startForgetsUserWithoutSessionAndUnregistersWithPushesOff() {
        // A stored user with no session behind it; the start must clear all three values.
        prefs.edit().putString("email", "old@example.com").putString("login", "old")
                .putString("name", "Old").commit();

        phone.launch();

        assertNull(prefs.getString("email", null));
        assertNull(prefs.getString("login", null));
        assertNull(prefs.getString("name", null));
        Map<String, String> device = Phone.server().devices().values().iterator().next();
        // With pushes never enabled, the start still registers the device, with both flags "0".
        assertEquals("0", device.get("news"));
        assertEquals("0", device.get("comments"));
    }

    @Test
    public void startWithServerFailingShowsErrorAndOpensMain() {
        Phone.server().stop();
        assertTrue(phone.launch() instanceof MainActivity);
        // The first toast is the server error, and the main screen still opens.
        assertEquals(phone.app.getString(R.string.error_server), phone.toasts.get(0));
    }

    @Test
    public void startOfflineShowsErrorAndOpensMain() {
        phone.network(false);
        assertTrue(phone.launch() instanceof MainActivity);
        assertEquals(phone.app.getString(R.string.error_connection), phone.toasts.get(0));
    }

    /**
     * The database an older install left: the post, author and video tables of today, less the
     * columns that the upgrade adds after {@code version}; no tag or slider table.
     */
    private void installedDatabase(int version, String... droppedColumns) throws Exception {
        // Built at the app's database path before launch, so the app meets existing data there
        // instead of a new file.
        File file = phone.app.getDatabasePath("tornevio.db");
        // SQLite does not create missing parent directories, so they are made before opening.
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        AndroidConnectionSource source = new AndroidConnectionSource(db);
        for (Class<?> table : new Class<?>[] {AuthorDto.class, PostDto.class, YouTubeMediaGroupData.class, YouTubeVideoData.class}) {
            TableUtils.createTable(source, table);
        }
        for (String column : droppedColumns) {
            // Each entry has the form table.column, and replacing the dot makes a statement, e.g.
            // "post.tags" becomes ALTER TABLE post DROP COLUMN tags.
            db.execSQL("ALTER TABLE " + column.replace(".", " DROP COLUMN "));
        }
        // This user_version is the schema version the app will see as the one installed.
        db.setVersion(version);
        db.close();
    }

    @Test
    public void startAfterUpgradeFromVersion5ShowsNewsAndTags() throws Exception {
        // Version 5 lacks these four columns; the version 2 case keeps today's columns but
        // likewise has no tag or slider table.
        installedDatabase(5, "post.tags", "post.thumbnail_large", "post.auth_id", "youtubevideodata.jsonViewsCount");
        launcherOpensMainWithNewsAndTags();
    }

    @Test
    public void startAfterUpgradeFromVersion2ShowsNewsAndTags() throws Exception {
        installedDatabase(2);
        launcherOpensMainWithNewsAndTags();
    }

    private void launcherOpensMainWithNewsAndTags() {
        launcherOpensMainWithNewsAndSideMenu();
        // Eight tags in the side menu list and no error toast show that the old database was
        // brought up to date.
        assertEquals(8, ((ListView) phone.view(R.id.sm_tags_listview)).getAdapter().getCount());
        assertTrue(phone.toasts.isEmpty());
    }

    private Intent link(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    @Test
    public void siteLinkOpensPostById() {
        // The p query parameter picks the post by id.
        assertTrue(phone.open(link("http://" + ShowNewsActivity.LINK + "/?p=103")) instanceof ShowNewsActivity);
        assertTrue(phone.screen().contains("Продажи iPhone упали на 10%"));
    }

    @Test
    public void siteLinkWithFurtherQueryParametersOpensPostById() {
        // Query parameters after p do not change which post opens.
        phone.open(link("http://" + ShowNewsActivity.LINK + "/?p=103&utm_source=mail"));
        assertTrue(phone.screen().contains("Продажи iPhone упали на 10%"));
    }

    @Test
    public void siteLinkRoutesBySlugAndAttachmentToBrowser() {
        phone.open(link("http://" + ShowNewsActivity.LINK + "/2024/05/mars-helicopter.html"));
        // For a path ending in .html, its last segment without the extension goes into the POSTDTO
        // extra.
        assertEquals("mars-helicopter", phone.top().getIntent().getStringExtra("POSTDTO"));
        assertTrue(phone.screen().contains("Вертолёт на Марсе завершил миссию"));
    }

    @Test
    public void siteAttachmentLinkGoesToBrowser() {
        String attachment = "http://" + ShowNewsActivity.LINK + "/?attachment_id=5";
        // An attachment link stays on the splash screen and passes the same URL to an outside
        // viewer.
        assertTrue(phone.open(link(attachment)) instanceof SplashActivity);
        assertEquals(attachment, phone.lastOutside().getDataString());
    }
}
