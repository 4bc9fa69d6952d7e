/*
 * Drives the app end to end through a Phone fixture to check the trend tags in the side menu,
 * search, and sharing. The tag tests check that a menu tag opens a feed and a reader limited to
 * that tag, and that stored tags outlive an offline start or a failed refresh. The search tests
 * check the first page, paging on scroll, the loading row, the not-found message, and an offline
 * search that is run again after a refresh. The share test covers the long-tap dialog, the reader
 * menu and the video list, each sending the title, a space and the link. Every test starts with
 * phone.launch(), and the helpers read row texts from the list adapters, so a check never depends
 * on which rows are laid out.
 */
package ru.tornevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.tornevio.activity.MainActivity;
import ru.tornevio.activity.SearchableActivity;
import ru.tornevio.activity.ShowNewsActivity;
import ru.tornevio.activity.ShowNewsSwipeActivity;
import ru.tornevio.activity.TagNewsActivity;
import ru.tornevio.command.GetPostsSearchCommand;
import ru.tornevio.service.BackgroundService;

/** News by tag, search and share (issue 13). */
@RunWith(RobolectricTestRunner.class)
public class TagSearchShareTest {

    /**
     * JUnit makes a new test instance for each test method, so every test works on a Phone of its
     * own, while the server is reached statically through Phone.server().
     */
    private final Phone phone = new Phone();

    /** Types the query into the side menu's search box and submits it. */
    private void search(String query) {
        ((SearchView) phone.view(R.id.search_view)).setQuery(query, true);
        // Callers assert on phone.top(), the screen and the toasts right after search() returns,
        // so the submit is settled here first.
        phone.settle();
    }

    /** Title and comment count of list row {@code position}. */
    private String row(int position) {
        ListView list = phone.view(R.id.all_news_fragment_list);
        // A list with footers gives back the adapter that wraps them, so positions count every row
        // the list holds, banners included. The tag test skips row(3) because that row is the
        // banner.
        View view = list.getAdapter().getView(position, null, list);
        return ((TextView) view.findViewById(R.id.news_row_title)).getText() + " | "
                + ((TextView) view.findViewById(R.id.news_row_comment_txt)).getText() + " | ";
    }

    private String tag(int position) {
        ListView tags = phone.view(R.id.sm_tags_listview);
        // The tag row's view is itself the TextView, so it is cast directly.
        return ((TextView) tags.getAdapter().getView(position, null, tags)).getText().toString();
    }
    private static String link(String slug) {
        // For the slug "android-xr" this gives the test server's base URL followed by
        // "android-xr.html", the form the shared text must contain.
        return Phone.server().url() + slug + ".html";
    }

    @Test
    public void menuTagOpensItsFeedAndAReaderLimitedToTheTag() {
        phone.launch();
        ListView tags = phone.view(R.id.sm_tags_listview);
        // The server sends eight trend tags, and each is shown as '#', a hair space (U+200A), then
        // the tag name.
        assertEquals(8, tags.getAdapter().getCount());
        assertEquals("#\u200aAndroid", tag(0));

        assertTrue(phone.tapRow(R.id.sm_tags_listview, 0) instanceof TagNewsActivity);
        // The tag feed's title shows the tag in capitals.
        assertTrue(phone.screen().contains("#ANDROID"));
        ListView list = phone.view(R.id.all_news_fragment_list);
        // four posts and the banner of position 3; the one of position 8 lies past them
        assertEquals(5 + list.getFooterViewsCount(), list.getCount());
        assertEquals("Android для очков дополненной реальности | 4 | ", row(0));
        assertEquals("Обзор умных часов за пять тысяч | 0 | ", row(1));
        assertEquals("Samsung Galaxy S24 получил майское обновление | 0 | ", row(2));
        assertEquals("Вышла бета Android 15 | 0 | ", row(4));

        // Row 1 opens the swipe reader with the tag in TAG_NAME. Its pages must hold the tag's
        // posts only, so text of a post outside the tag, such as Starship, must not appear.
        assertTrue(phone.tapRow(R.id.all_news_fragment_list, 1) instanceof ShowNewsSwipeActivity);
        assertEquals("Android", phone.top().getIntent().getStringExtra("TAG_NAME"));
        String reader = phone.screen();
        assertTrue(reader.contains("Недорогие часы умеют мерить пульс"));
        assertTrue(reader.contains("Обновление закрывает уязвимости"));
        assertFalse(reader.contains("Starship"));
    }

    @Test
    public void trendTagsAreStoredAndListedOffline() {
        phone.launch();
        phone.network(false);
        // The first launch, online, stores the tags, and the second, offline, must list the same
        // eight from storage.
        phone.launch();

        ListView tags = phone.view(R.id.sm_tags_listview);
        assertEquals(8, tags.getAdapter().getCount());
        assertEquals("#\u200aSamsung Galaxy", tag(2));
    }

    @Test
    public void storedTrendTagsStayWhenTheServerAnswersWithoutTags() {
        phone.launch();
        // an hour on, the menu asks the server again
        phone.app.getSharedPreferences("BasicNewsListActivity", 0).edit().putLong("tag_last_update", 0).commit();
        // With the tag request refused, the last toast must be the server error, and the eight
        // stored tags must still be listed rather than cleared.
        Phone.server().refuse("/api/get_trend_tags");
        phone.launch();

        assertEquals(phone.app.getString(R.string.error_server), phone.toasts.get(phone.toasts.size() - 1));
        ListView tags = phone.view(R.id.sm_tags_listview);
        assertEquals(8, tags.getAdapter().getCount());
    }

    @Test
    public void searchShowsFirstPageOpensAPostAndLoadsTheNextPageOnScroll() throws Exception {
        // Days 1 to 9 keep the day one digit, which "2024-04-0" + day needs. The next test goes to
        // 19 and so uses %02d.
        for (int day = 1; day <= 9; day++) {
            Phone.server().publish(new JSONObject().put("id", 200 + day).put("slug", "android-note-" + day)
                    .put("title", "Android: заметка " + day).put("date", "2024-04-0" + day + " 10:00:00").put("author", 1)
                    .put("tags", new JSONArray().put("Android")).put("thumbnail", Phone.server().url() + "img/thumb.jpg")
                    .put("content", "<p>Заметка.</p>"));
        }
        phone.launch();

        search("android");
        assertTrue(phone.top() instanceof SearchableActivity);
        assertTrue(phone.screen().contains("Поиск: android"));
        // The last toast repeats the query.
        assertEquals("android", phone.toasts.get(phone.toasts.size() - 1));
        ListView list = phone.view(R.id.all_news_fragment_list);
        // The first page is ten rows: two of the fixture's posts lead, then notes 9 down to 2,
        // leaving note 1 for the next page.
        assertEquals(10, list.getCount() - list.getFooterViewsCount());
        assertEquals("Android для очков дополненной реальности | 4 | ", row(0));
        assertEquals("Android: заметка 2 | 0 | ", row(9));

        // A search hit opens the single-post ShowNewsActivity, not the swipe reader the feeds use.
        assertTrue(phone.tapRow(R.id.all_news_fragment_list, 1) instanceof ShowNewsActivity);
        assertTrue(phone.screen().contains("Google открыла бета-тестирование Android 15"));
        phone.back();
        // After coming back from the post, scrolling to the end must still fetch page two, which
        // holds only note 1, so the rows go from 10 to 11.
        phone.scrollToEnd(R.id.all_news_fragment_list);

        assertEquals(11, list.getCount() - list.getFooterViewsCount());
        assertEquals("Android: заметка 1 | 0 | ", row(10));
    }

    @Test
    public void searchLoadingRowOpensNothingAndScrollingOnWhileItLoadsAsksForOnePage() throws Exception {
        // With the fixture's two matching posts these 19 notes give 21 hits, more than one page of
        // ten.
        for (int day = 1; day <= 19; day++) {
            Phone.server().publish(new JSONObject().put("id", 200 + day).put("slug", "android-note-" + day)
                    .put("title", "Android: заметка " + day).put("date", String.format("2024-04-%02d 10:00:00", day))
                    .put("author", 1).put("tags", new JSONArray().put("Android")).put("thumbnail", Phone.server().url() + "img/thumb.jpg")
                    .put("content", "<p>Заметка.</p>"));
        }
        phone.launch();
        search("android");
        ListView list = phone.view(R.id.all_news_fragment_list);
        assertEquals(10, list.getCount() - list.getFooterViewsCount());
        // Position 10 is the loading row after the ten hits. A tap there must leave
        // SearchableActivity on top, and a long tap must open no dialog.
        assertTrue(phone.tapRow(R.id.all_news_fragment_list, 10) instanceof SearchableActivity);
        phone.longTapRow(R.id.all_news_fragment_list, 10);
        assertNull(phone.dialog());

        // the list reaches its end and moves on there again before the next page comes
        for (int scroll = 0; scroll < 2; scroll++) {
            // Each pass moves the list to its last row and runs the main looper for only 20 ms, so
            // the second pass comes while the first page request is still pending.
            list.setSelection(list.getCount() - 1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // Of all services the app has started, exactly one may carry a GetPostsSearchCommand; a
        // request from the repeated scroll would make it two.
        assertEquals(1, shadowOf(phone.app).getAllStartedServices().stream().filter(request ->
                request.getSerializableExtra(BackgroundService.EXTRA_COMMAND) instanceof GetPostsSearchCommand).count());
        phone.settle();
        assertEquals(21, list.getCount() - list.getFooterViewsCount());
    }

    @Test
    public void searchWithoutMatchesSaysSo() {
        phone.launch();
        // A query with no hits must show the not-found message quoting the query.
        search("xyzzy");
        assertTrue(phone.screen().contains("По запросу 'xyzzy' ничего не найдено"));
    }

    @Test
    public void searchMadeOfflineIsCountedAgainWhenTheFeedAsksForARefresh() {
        phone.launch();
        phone.network(false);
        search("xyzzy");
        // Offline, the search toasts the local-mode error and must not claim that nothing was
        // found.
        assertEquals(phone.app.getString(R.string.error_connection_local_mode), phone.toasts.get(phone.toasts.size() - 1));
        assertFalse(phone.screen().contains("ничего не найдено"));

        // Once online, the search screen is left under the news feed, and only the refresh that
        // follows leaving the swipe reader makes it run the query again and show the not-found
        // text.
        phone.network(true);
        assertTrue(phone.click(R.id.slider_menu_news) instanceof MainActivity);
        assertTrue(phone.tapRow(R.id.all_news_fragment_list, 1) instanceof ShowNewsSwipeActivity);
        phone.back();   // the swipe reader asks every list for a refresh
        assertTrue(phone.back() instanceof SearchableActivity);

        assertTrue(phone.screen().contains("По запросу 'xyzzy' ничего не найдено"));
    }

    @Test
    public void longTapReaderAndVideoShareTitleAndLink() {
        phone.launch();
        // A long tap on a news row opens the action dialog. Its share item sends a plain
        // ACTION_SEND whose text starts with the title, a space, the link and a space.
        phone.longTapRow(R.id.all_news_fragment_list, 1);
        assertTrue(phone.dialog() != null);
        phone.tapInDialog(R.id.dialog_long_click_linear_share);
        Intent sent = phone.lastOutside();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT)
                .startsWith("Android для очков дополненной реальности " + link("android-xr") + " "));

        // A view intent for the site address with "?p=103" opens that post. The reader's menu
        // share wraps the send intent in a chooser, so the inner intent is read from EXTRA_INTENT.
        phone.open(new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + ShowNewsActivity.LINK + "/?p=103")));
        phone.menu(R.id.show_news_share);
        Intent chooser = phone.lastOutside();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith("Продажи iPhone упали на 10% " + link("iphone-sales") + " "));

        // A video row shares a YouTube watch link built from the video id instead of a site link.
        phone.click(R.id.slider_menu_video);
        phone.longTapRow(R.id.videos_list, 0);
        phone.tapInDialog(R.id.dialog_long_click_linear_share);
        assertTrue(phone.lastOutside().getStringExtra(Intent.EXTRA_TEXT)
                .startsWith("Android для очков: первый взгляд http://www.youtube.com/watch?v=tvStubVid12 "));
    }
}
