/*
 * Robolectric tests of the single-post reader and the swipe reader, driven through a Phone whose
 * stub server serves the posts. JUnit builds a new test instance per test, so each test gets a
 * fresh Phone with fresh server data, no cookies and no leftover database helper. The helpers open
 * either reader through its extras and read back the HTML its WebView was given, while stored
 * reads the app's database to check what reading saved. Several tests first launch or read posts
 * to fill the database, since the swipe reader pages through stored posts and loads older ones
 * past them.
 */
package ru.tornevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import ru.tornevio.activity.CommentsActivity;
import ru.tornevio.activity.ShowNewsActivity;
import ru.tornevio.activity.ShowNewsSwipeActivity;
import ru.tornevio.activity.TagNewsActivity;
import ru.tornevio.activity.videos.youtube.PlayerViewActivity;
import ru.tornevio.command.CommandExecutor;
import ru.tornevio.command.GetLoginCommand;
import ru.tornevio.command.GetSendCommentCommand;
import ru.tornevio.db.DatabaseHelper;
import ru.tornevio.dto.PostDto;

/** Read a post, and swipe through posts. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    private final Phone phone = new Phone();

    /**
     * A PostDto goes in as a serializable extra, anything else as its string form under the same
     * key: 112 becomes "112", and a slug stays as it is.
     */
    private Activity read(Object post) {
        return phone.open(new Intent(phone.app, ShowNewsActivity.class).putExtra(ShowNewsActivity.POSTDTO,
                post instanceof PostDto ? (PostDto) post : String.valueOf(post)));
    }

    private Activity swipe(int position, int count, String tag) {
        // Extras under literal keys: the page to show first, how many posts the reader counts, and
        // a tag, or null for all posts.
        return phone.open(new Intent(phone.app, ShowNewsSwipeActivity.class).putExtra("NEWS_EXTRA", position)
                .putExtra("POSTS_COUNT", count).putExtra("TAG_NAME", tag));
    }

    private String page() {
        WebView web = phone.view(R.id.show_news_item_webview);
        // The HTML last handed to loadDataWithBaseURL; throws NullPointerException if the reader
        // never loaded data.
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    /** The page of the swipe reader the user looks at. */
    private View swipePage() {
        ViewPager pager = phone.view(R.id.pager);
        // The adapter's instantiateItem for the current index yields that page's fragment, whose
        // view holds its own WebView and flipper.
        return ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
    }

    private String swipePageText() {
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(
                (WebView) swipePage().findViewById(R.id.show_news_item_webview)).getLastLoadDataWithBaseURL();
        // Empty when the page has loaded no data yet, so contains checks on it simply fail.
        return page == null ? "" : page.data;
    }

    private Activity swipeTo(int position) {
        ((ViewPager) phone.view(R.id.pager)).setCurrentItem(position);
        // settle runs whatever loads the new page set going.
        return phone.settle();
    }

    private PostDto stored(int id) throws Exception {
        // queryForId gives null when the post was never stored.
        return OpenHelperManager.getHelper(phone.app, DatabaseHelper.class).getPostDao().queryForId(id);
    }

    @Test
    public void postByIdComesFromServerIsSavedReadAndShowsRelatedOnceLoaded() throws Exception {
        // Opening by id fetches the post; default preferences give the unjustified style sheet and
        // no large font.
        assertTrue(read(112) instanceof ShowNewsActivity);

        assertTrue(page().contains("Android для очков дополненной реальности"));
        assertTrue(page().contains("Иван Петров"));
        assertTrue(page().contains("unjustify.css"));
        assertFalse(page().contains("largefont.css"));
        assertEquals("4", ((TextView) phone.view(R.id.comments_counter)).getText().toString());
        assertTrue(stored(112).getContent().contains("гарнитур"));
        assertTrue(stored(112).getIsReading());
        // Related posts stay hidden, and the server has no ping for the post until the page
        // reports it finished.
        assertEquals(View.GONE, phone.view(R.id.related_post_container).getVisibility());
        assertNull(Phone.server().pings().get(112));

        // After onPageFinished, five related posts show and the server has recorded one ping.
        phone.pageFinished(R.id.show_news_item_webview);

        assertEquals(View.VISIBLE, phone.view(R.id.related_post_container).getVisibility());
        assertEquals(5, ((ListView) phone.view(R.id.related_post_list_view)).getAdapter().getCount());
        assertEquals(Integer.valueOf(1), Phone.server().pings().get(112));
    }

    @Test
    public void postStoredByFeedGetsItsContentThenOpensBySlugWithServerDown() throws Exception {
        // Launching loads the feed, which stores post 104 without its content.
        phone.launch();
        assertNull(stored(104).getContent());

        // Reading the post fills in its stored content.
        read(104);
        assertTrue(page().contains("72 полёта"));
        assertTrue(stored(104).getContent().contains("72 полёта"));
        phone.back();
        Phone.server().stop();

        // With the server stopped, the slug still opens and shows its post.
        read("mars-helicopter");

        assertTrue(page().contains("Вертолёт на Марсе завершил миссию"));
        assertEquals(1, ((ViewFlipper) phone.view(R.id.show_news_item_view_flipper)).getDisplayedChild());
    }

    @Test
    public void fontJustifyAndImagePreferencesShapeThePage() {
        // commit writes synchronously, so the reader sees the preferences when it builds the page.
        PreferenceManager.getDefaultSharedPreferences(phone.app).edit().putBoolean("largeFont", true)
                .putBoolean("alignText", true).putBoolean("showImage", false).commit();

        read(108);

        assertTrue(page().contains("largefont.css"));
        assertFalse(page().contains("unjustify.css"));
        // With images off, the post's image tag is gone and the placeholder image appears instead.
        assertFalse(page().contains("img/x.jpg\" alt"));
        assertTrue(page().contains("no_photo.png"));
    }

    @Test
    public void linksInPostRouteToTagYoutubeSitePostAndBrowser() {
        read(110);
        phone.pageFinished(R.id.show_news_item_webview);
        // The video embed shows as a thumbnail served by the stub server, linked with the video
        // scheme.
        assertTrue(page().contains("src=\"" + Phone.server().url() + "vi/tvStubVid10/hqdefault.jpg\""));
        assertTrue(page().contains("<a href=\"youtube://tvStubVid10\""));

        // A tag link carries the name percent-encoded; the tag screen receives it decoded.
        assertTrue(phone.tapLink(R.id.show_news_item_webview, "tag://%D0%98%D0%B3%D1%80%D1%8B") instanceof TagNewsActivity);
        assertEquals("Игры", phone.top().getIntent().getStringExtra("TAG_NAME"));
        phone.back();

        assertTrue(phone.tapLink(R.id.show_news_item_webview, "youtube://tvStubVid10") instanceof PlayerViewActivity);
        assertEquals("tvStubVid10", phone.top().getIntent().getStringExtra(PlayerViewActivity.EXTRA_VIDEO_ID));
        phone.back();

        // A site link by path and a link by post number with extra query parameters both open the
        // same post in the reader.
        phone.tapLink(R.id.show_news_item_webview, "http://" + ShowNewsActivity.LINK + "/2024/05/iphone-sales.html");
        assertTrue(page().contains("Продажи iPhone упали на 10%"));
        phone.back();
        phone.tapLink(R.id.show_news_item_webview, "http://" + ShowNewsActivity.LINK + "/?p=103&utm_source=mail");
        assertTrue(page().contains("Продажи iPhone упали на 10%"));
        phone.back();

        // Redirect links through the site and links to other hosts leave the app unchanged, as
        // outside intents.
        String away = "http://" + ShowNewsActivity.LINK + "/goto/https://shop.example/watches";
        phone.tapLink(R.id.show_news_item_webview, away);
        assertEquals(away, phone.lastOutside().getDataString());
        phone.tapLink(R.id.show_news_item_webview, "https://shop.example/phones");
        assertEquals("https://shop.example/phones", phone.lastOutside().getDataString());
        // The reader still shows its own post after the outside links.
        assertTrue(page().contains("Трейлер новой части гонок"));
    }

    @Test
    public void commentsCounterOpensCommentsAndTakesBackTheNewCount() {
        read(109);
        assertEquals("2", ((TextView) phone.view(R.id.comments_counter)).getText().toString());
        // Log in and post a comment directly, so the server counts one more comment than the
        // reader shows.
        new CommandExecutor().executeCommand(phone.app, new GetLoginCommand("ivan", "secret1"));
        new CommandExecutor().executeCommand(phone.app,
                new GetSendCommentCommand("ivan", "ivan@example.com", "Отличный полёт", "a1b2c3d4e5f60718", 109, 0));

        assertTrue(phone.click(R.id.comments_counter) instanceof CommentsActivity);
        assertEquals(Integer.valueOf(109),
                ((PostDto) phone.top().getIntent().getSerializableExtra(ShowNewsActivity.POSTDTO)).getId());
        phone.back();

        assertTrue(phone.top() instanceof ShowNewsActivity);
        // Back from the comments, the reader shows the server's new count.
        assertEquals("3", ((TextView) phone.view(R.id.comments_counter)).getText().toString());
    }

    /** Post 108 with a date its page cannot be built from; stored by a reader, it sorts first. */
    private static PostDto unbuildable() {
        PostDto post = new PostDto();
        post.setId(108);
        post.setTitle("Обзор умных часов за пять тысяч");
        post.setDate("8 мая");
        post.setCommentCount(0);
        post.setIsFavorite(false);
        post.setIsReading(false);
        return post;
    }

    @Test
    public void postWhosePageCannotBeBuiltShowsTheErrorViewInBothReaders() {
        read(unbuildable());
        // Display child 2 of the flipper is the error view of the single reader.
        assertEquals(2, ((ViewFlipper) phone.view(R.id.show_news_item_view_flipper)).getDisplayedChild());
        phone.back();

        // the reader stored the post with its content: its date sorts it first
        swipe(0, 1, null);
        // The swipe reader's page shows the same error view, and the error toast appeared.
        assertEquals(2, ((ViewFlipper) swipePage().findViewById(R.id.show_news_item_view_flipper)).getDisplayedChild());
        assertTrue(phone.toasts.contains(phone.app.getString(R.string.error_downloading_news_item_content)));
    }

    @Test
    public void swipedAwayPageWhoseBuildFailsLaterIsDroppedQuietly() {
        phone.launch();
        // launch stores the feed; the unbuildable post, stored by the reader, then sorts first, so
        // page 0 is the one that fails.
        read(unbuildable());
        phone.back();
        swipe(5, 11, null);

        // the first page starts building, and is left before the build is done
        ViewPager pager = phone.view(R.id.pager);
        pager.setCurrentItem(0);
        pager.setCurrentItem(5);
        // The queued build now runs and fails for a page no longer shown: no error toast appears
        // and the reader stays open.
        phone.settle();

        assertTrue(phone.top() instanceof ShowNewsSwipeActivity);
        assertFalse(phone.toasts.contains(phone.app.getString(R.string.error_downloading_news_item_content)));
    }

    @Test
    public void tagsWithPlusOrPercentOpenThemselves() throws Exception {
        // The published post's tags hold characters that have a meaning in URLs.
        Phone.server().publish(new JSONObject().put("id", 113).put("slug", "cpp-26").put("title", "C++26 утверждён")
                .put("date", "2024-05-13 09:00:00").put("author", 1).put("tags", new JSONArray().put("C++").put("100%"))
                .put("thumbnail", Phone.server().url() + "img/thumb.jpg").put("content", "<p>Стандарт.</p>"));
        read(113);

        for (String tag : new String[] {"C++", "100%"}) {
            // Pattern.quote keeps + and % literal in the search for each tag's link.
            Matcher link = Pattern.compile("href='(tag://[^']*)'>" + Pattern.quote(tag) + "<").matcher(page());
            assertTrue(link.find());
            // Tapping the encoded link must give back the exact tag, + and % included.
            assertTrue(phone.tapLink(R.id.show_news_item_webview, link.group(1)) instanceof TagNewsActivity);
            assertEquals(tag, phone.top().getIntent().getStringExtra("TAG_NAME"));
            phone.back();
        }
    }

    @Test
    public void swipeFromFeedOpensTappedPostAndLoadsOlderPastTheLastStored() {
        phone.launch();
        // row 0 is the slider, rows 4 and 9 banners: row 12 is the tenth post, the last one stored
        assertTrue(phone.tapRow(R.id.all_news_fragment_list, 12) instanceof ShowNewsSwipeActivity);
        assertTrue(swipePageText().contains("Продажи iPhone упали на 10%"));

        // Positions 10 and 11 lie past the ten stored posts and are fetched from the server; an
        // empty toast list means no error or end message was shown.
        swipeTo(10);
        assertTrue(swipePageText().contains("Samsung Galaxy S24 получил майское обновление"));
        swipeTo(11);
        assertTrue(swipePageText().contains("Вышла бета Android 15"));
        assertTrue(phone.toasts.isEmpty());
    }

    @Test
    public void taggedSwipeLoadsTheOlderPostOfFewerThanAnInterval() {
        // Reading 109 stores it, giving the tagged reader one stored post.
        read(109);
        phone.back();

        // the tag has two posts, fewer than the five a request asks for: still one request's worth
        swipe(0, 2, "Космос");
        swipeTo(1);

        // Page 1 shows the older post, and no toast was shown.
        assertTrue(swipePageText().contains("Вертолёт на Марсе завершил миссию"));
        assertTrue(phone.toasts.isEmpty());
    }

    @Test
    public void swipePastTheOldestPostShowsEndReached() {
        // Reading 101 stores only the oldest post.
        read(101);
        phone.back();

        // only the oldest post is stored while the feed counts twelve: nothing is older than it
        swipe(0, 12, null);
        swipeTo(1);

        // The last toast is the end message, and the page shows display child 1 of its flipper.
        assertEquals(phone.app.getString(R.string.end_reached), phone.toasts.get(phone.toasts.size() - 1));
        assertEquals(1, ((ViewFlipper) swipePage().findViewById(R.id.show_news_item_view_flipper)).getDisplayedChild());
    }

    @Test
    public void swipePastTheOldestAfterAPostWasTakenDownEndsTheList() {
        // launch stores ten posts, and reading 102 and 101 adds the two oldest.
        phone.launch();
        read(102);
        phone.back();
        read(101);
        phone.back();

        // all twelve posts are stored, and the reader counts the thirteen of before a post was
        // taken down: the server's twelve leave no page after the oldest
        swipe(11, 13, null);
        swipeTo(12);

        assertEquals(phone.app.getString(R.string.end_reached), phone.toasts.get(phone.toasts.size() - 1));
        // The pager shrinks to the twelve posts that exist, and the page shown is the oldest one.
        assertEquals(12, ((ViewPager) phone.view(R.id.pager)).getAdapter().getCount());
        assertTrue(swipePageText().contains("Вышла бета Android 15"));
    }
}
