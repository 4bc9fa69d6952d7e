/*
 * Robolectric tests of the news feed. They cover row order, banners mixed into the list, older
 * posts loaded on scroll, pull to refresh, the top-news slider, read marks, the offline fallback
 * to stored posts, and content that arrives after the feed has closed. Rows are read by calling
 * the adapter's getView directly and flattening the visible TextViews with texts, so assertions
 * match a row as " | "-separated text. Row 0 of the list is the slider. Server behaviour is set
 * through Phone.server(), using refuse, publish or stop, before or during a test.
 */
package ru.tornevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.tornevio.activity.ShowNewsActivity;
import ru.tornevio.activity.ShowNewsSwipeActivity;
import ru.tornevio.service.BackgroundService;

/** The news feed and its top-news slider (issue 8). */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {

    private final Phone phone = new Phone();

    /** The texts of list row {@code position}, as the screen shows them. */
    private String row(int position) {
        ListView list = phone.view(R.id.all_news_fragment_list);
        // A null convertView makes the adapter build a fresh row, so the text reflects the
        // adapter's current data and not a recycled view.
        return texts(list.getAdapter().getView(position, null, list));
    }

    private static String texts(View view) {
        // Hidden and gone views add nothing, so the string holds only what a user would see.
        if (view.getVisibility() != View.VISIBLE) return "";
        // Each text ends with " | ". For example, a title, a count of 4 and a date give "T | 4 | D
        // | ", which is why whole-row assertions end with " | ".
        if (view instanceof TextView) return ((TextView) view).getText() + " | ";
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            // Children are visited depth first in layout order, so the text order follows the
            // row's layout.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    private int titleColor(int position) {
        ListView list = phone.view(R.id.all_news_fragment_list);
        View row = list.getAdapter().getView(position, null, list);
        // The title's colour is what tells a read post from an unread one.
        return ((TextView) row.findViewById(R.id.news_row_title)).getCurrentTextColor();
    }

    @Test
    public void feedShowsNewestFirstWithBannersAndOlderPostsOnScroll() {
        phone.launch();

        // row 0 is the slider; the banners stand at positions 3 and 8 of the list under it
        assertEquals("Android для очков дополненной реальности | 4 | 12 May 2024, 10:00 | ", row(1));
        // startsWith is used because only the leading fields are checked and the rest of the row,
        // such as the date, is left open.
        assertTrue(row(2).startsWith("iPad Pro получил чип M4 | 1 | "));
        assertTrue(row(3).startsWith("Трейлер новой части гонок | "));
        assertTrue(row(5).startsWith("Starship снова полетел | 2 | "));
        assertTrue(row(12).startsWith("Продажи iPhone упали на 10% | "));
        // Row 9 (list position 8) is a fixed banner. Row 4 (position 3) may show either of two
        // banners, so its link is matched by a pattern.
        phone.tapRow(R.id.all_news_fragment_list, 9);
        assertEquals("https://shop.example/games", phone.lastOutside().getDataString());
        phone.tapRow(R.id.all_news_fragment_list, 4);
        assertTrue(phone.lastOutside().getDataString().matches("https://shop.example/(phones|watches)"));

        // Scrolling to the end loads older posts, which are appended after row 12.
        phone.scrollToEnd(R.id.all_news_fragment_list);
        assertTrue(row(13).startsWith("Samsung Galaxy S24 получил майское обновление | "));
        assertTrue(row(14).startsWith("Вышла бета Android 15 | 0 | 01 May 2024, 09:15"));
    }

    @Test
    public void bannerRowReusedForABannerWhoseImageFailsShowsOnlyThatBannersTitle() {
        phone.launch();
        ListView list = phone.view(R.id.all_news_fragment_list);
        // Row 4 is a banner row, and the test waits until its image is shown before reusing the
        // row.
        View row = list.getAdapter().getView(4, null, list);
        phone.settleUntil(() -> row.findViewById(R.id.banner_image).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, row.findViewById(R.id.banner_image).getVisibility());

        // the row scrolls on to the next banner, whose image was never loaded, and the server is gone
        ImageLoader.getInstance().clearMemoryCache();
        ImageLoader.getInstance().clearDiscCache();
        // With both image caches cleared and the server stopped, the next banner's image cannot
        // load from anywhere.
        Phone.server().stop();
        // Passing row as convertView makes the adapter rebind the view that still shows the first
        // banner's image.
        list.getAdapter().getView(9, row, list);
        TextView title = row.findViewById(R.id.banner_title);
        // The load failure arrives asynchronously, so the test runs the app until the title
        // appears.
        phone.settleUntil(() -> title.getVisibility() == View.VISIBLE);

        assertEquals("Игры недели", title.getText().toString());
        assertEquals(View.VISIBLE, title.getVisibility());
        // The image must be hidden so the earlier banner's picture does not stay in the reused row
        // under the new title.
        assertEquals(View.GONE, row.findViewById(R.id.banner_image).getVisibility());
    }

    @Test
    public void feedShowsWhenTheServerAnswersWithoutSliderPosts() {
        // The slider endpoint is refused before launch, and the list must still fill from the feed
        // call.
        Phone.server().refuse("/api/get_banner_posts");
        phone.launch();
        assertEquals("Android для очков дополненной реальности | 4 | 12 May 2024, 10:00 | ", row(1));
    }

    @Test
    public void pullToRefreshPutsNewerPostOnTop() throws Exception {
        phone.launch();
        // A post newer than every stored one is published after the first load, so only the pull
        // can bring it in.
        Phone.server().publish(new JSONObject().put("id", 113).put("slug", "android-tablet")
                .put("title", "Новый Android-планшет").put("date", "2024-05-13 09:00:00").put("author", 1)
                .put("tags", new JSONArray().put("Android")).put("thumbnail", Phone.server().url() + "img/thumb.jpg")
                .put("content", "<p>Планшет.</p>"));

        phone.pull();

        // The new post takes row 1 and everything shifts down one, so the last first-page post
        // moves from row 12 to row 13.
        assertTrue(row(1).startsWith("Новый Android-планшет | 0 | 13 May 2024, 09:00"));
        assertTrue(row(2).startsWith("Android для очков дополненной реальности | "));
        assertTrue(row(13).startsWith("Продажи iPhone упали на 10% | "));
    }

    @Test
    public void sliderShowsTopPostsAndOpensTheTappedOne() {
        phone.launch();
        ViewPager pager = phone.view(R.id.recent_news_pager);
        assertEquals(4, pager.getAdapter().getCount());

        View current = null;
        // The pager keeps only some pages as child views, so the current page is found by its
        // text. Slider text lists the date before the comment count.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (texts(pager.getChildAt(i)).startsWith("Android для очков дополненной реальности | 12 May 2024, 10:00 | 4")) {
                current = pager.getChildAt(i);
            }
        }
        current.performClick();
        // settle returns the activity on top once pending work has run.
        assertTrue(phone.settle() instanceof ShowNewsActivity);
        assertTrue(phone.screen().contains("Google анонсировала версию Android для гарнитур и очков"));
    }

    @Test
    public void openedPostIsDrawnReadAndStaysReadAfterTheNextLoad() {
        // Both colours are read from resources, so the test does not depend on their values.
        int unread = phone.app.getResources().getColor(R.color.news_title_color_not_readed);
        int read = phone.app.getResources().getColor(R.color.news_title_color_readed);
        phone.launch();
        assertEquals(unread, titleColor(2));

        assertTrue(phone.tapRow(R.id.all_news_fragment_list, 2) instanceof ShowNewsSwipeActivity);
        assertTrue(phone.screen().contains("Планшет стал тоньше и получил OLED-экран"));
        phone.back();
        assertEquals(read, titleColor(2));
        assertEquals(unread, titleColor(1));

        // A second launch reloads the feed, and row 2 keeps its read colour, so the mark outlives
        // the in-memory list.
        phone.launch();
        assertEquals(read, titleColor(2));
        assertEquals(unread, titleColor(3));
    }

    @Test
    public void offlineFeedShowsErrorFirstThenStoredPostsOpeningTheSingleReader() {
        phone.network(false);
        phone.launch();
        // The first offline launch has nothing stored, so the loading-error label is shown instead
        // of rows.
        assertTrue(phone.screen().contains(phone.app.getString(R.string.label_loading_error)));

        phone.network(true);
        phone.launch();
        phone.network(false);
        // One online launch has stored the posts. The toasts are cleared so that the last toast
        // checked must come from the offline launch.
        phone.toasts.clear();
        phone.launch();

        assertEquals(phone.app.getString(R.string.error_connection), phone.toasts.get(phone.toasts.size() - 1));
        assertTrue(row(1).startsWith("Android для очков дополненной реальности | "));
        assertTrue(row(12).startsWith("Продажи iPhone упали на 10% | "));
        // Offline, a tap opens the single-post reader, which gets the post id as an Integer extra.
        assertTrue(phone.tapRow(R.id.all_news_fragment_list, 1) instanceof ShowNewsActivity);
        assertEquals(Integer.valueOf(112), phone.top().getIntent().getSerializableExtra(ShowNewsActivity.POSTDTO));
    }

    @Test
    public void pullAfterAnOfflineStartWithNothingStoredLoadsTheFeed() {
        phone.network(false);
        phone.launch();
        assertTrue(phone.screen().contains(phone.app.getString(R.string.label_loading_error)));

        phone.network(true);
        // After an offline start with nothing stored, a pull on a live network must fill the list
        // and stop the spinner.
        assertFalse(phone.pull().isRefreshing());
        assertTrue(row(1).startsWith("Android для очков дополненной реальности | "));
    }

    @Test
    public void contentOfAPostMadeFavouriteThatComesAfterTheFeedClosedIsDropped() {
        phone.launch();
        phone.longTapRow(R.id.all_news_fragment_list, 2);
        phone.dialog().findViewById(R.id.dialog_long_click_linear_favorite).performClick();
        Intent save = shadowOf(phone.app).getNextStartedService();
        // Making a post a favourite starts two service intents, which are taken in start order.
        // Robolectric only records started services, so the test can run them itself later.
        Intent content = shadowOf(phone.app).getNextStartedService();
        phone.back();

        // Both intents run only after back has closed the feed, so their results arrive with no
        // feed screen to receive them.
        Robolectric.buildIntentService(BackgroundService.class, save).create().handleIntent().destroy();
        Robolectric.buildIntentService(BackgroundService.class, content).create().handleIntent().destroy();
        // After the late results are handled, the post must still be listed among favourites.
        phone.settle();
        phone.launch();
        phone.fromMenu(R.id.slider_menu_favorites);
        assertTrue(phone.screen().contains("iPad Pro получил чип M4"));
    }
}
