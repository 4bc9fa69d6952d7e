/*
 * Robolectric tests that drive the app through a fresh Phone to check favourites. They cover
 * adding and removing favourites from the long-tap dialog and from the reader's star button,
 * listing them, reading them offline, pulling to refresh their comment counts, and adding one from
 * search results. Each test starts with phone.launch() or phone.open(...), moves by menu ids and
 * list rows, and checks the rendered screen text. The helpers longTap and rows compare the dialog
 * label and the list size against string resources, so the favourite state is checked without
 * hard-coding labels.
 */
package ru.tornevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.tornevio.activity.CommentsActivity;
import ru.tornevio.activity.FavoritesListActivity;
import ru.tornevio.activity.ShowFavoritesSwipeActivity;
import ru.tornevio.activity.ShowNewsSwipeActivity;
import ru.tornevio.activity.ShowVideosSwipeActivity;
import ru.tornevio.activity.videos.youtube.YouTubeCommentsActivity;
import ru.tornevio.command.CommandExecutor;
import ru.tornevio.command.GetSendCommentCommand;

/** Issue 12: keep favourites, and read them. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    /**
     * JUnit makes a new test instance for each method, so every test starts from its own Phone.
     */
    private final Phone phone = new Phone();
    /** Long-taps a row and reads what the dialog's favourite row offers. */
    private String longTap(int listId, int position) {
        phone.longTapRow(listId, position);
        // The label switches between the add and remove texts by the row's current state, so it
        // shows whether the item is stored. The dialog stays open, and callers either tap in it or
        // cancel it.
        return ((TextView) phone.dialog().findViewById(R.id.dialog_long_click_favorite_txt)).getText().toString();
    }

    private int rows() {
        ListView list = phone.view(R.id.favorite_fragment_list);
        // Counts adapter items, not on-screen children, so rows scrolled out of view are counted
        // too.
        return list.getAdapter().getCount();
    }

    @Test
    public void dialogsAddPostAndVideoListedNewestFirstReadOfflineAndRemoved() {
        phone.launch();
        String add = phone.app.getString(R.string.dialog_favorite_add_text);
        String remove = phone.app.getString(R.string.dialog_favorite_remove_text);
        assertEquals(add, longTap(R.id.all_news_fragment_list, 2));
        phone.tapInDialog(R.id.dialog_long_click_linear_favorite);
        // The label was add before the tap and is remove after it, which shows the favourite was
        // stored and not just drawn.
        assertEquals(remove, longTap(R.id.all_news_fragment_list, 2));
        // Cancelling closes the dialog without toggling, so the favourite stays set.
        phone.dialog().cancel();

        // The same check is repeated for a video, so the favourites list ends up holding both
        // kinds.
        phone.fromMenu(R.id.slider_menu_video);
        assertEquals(add, longTap(R.id.videos_list, 0));
        phone.tapInDialog(R.id.dialog_long_click_linear_favorite);
        assertEquals(remove, longTap(R.id.videos_list, 0));
        phone.dialog().cancel();

        // Going offline before opening favourites means both the list and the reader page later
        // must come from stored data.
        phone.network(false);
        phone.fromMenu(R.id.slider_menu_favorites);
        assertTrue(phone.top() instanceof FavoritesListActivity);
        String screen = phone.screen();
        // The video, added second, is listed above the post added first. The middle column is the
        // comment count, and the video row shows no date.
        assertTrue(screen.contains("0: Android для очков: первый взгляд |   3 |"));
        assertTrue(screen.contains("1: iPad Pro получил чип M4 |   1 |   11 May 2024, 13:25"));

        // Tapping a favourite opens the swipe reader and not the single-post reader, even offline.
        assertTrue(phone.tapRow(R.id.favorite_fragment_list, 1) instanceof ShowFavoritesSwipeActivity);
        assertTrue(phone.screen().contains("[page] iPad Pro получил чип M4 11 May 2024, 13:25 · Иван Петров Планшет стал тоньше"));
        // The star is checked because the page was opened from favourites.
        assertTrue(((ToggleButton) phone.view(R.id.activity_show_news_favorite_button)).isChecked());
        phone.back();

        // Removing row 0 from the favourites list's own dialog takes the video out, and the post
        // moves up to row 0.
        assertEquals(remove, longTap(R.id.favorite_fragment_list, 0));
        phone.tapInDialog(R.id.dialog_long_click_linear_favorite);
        assertEquals(1, rows());
        assertTrue(phone.screen().contains("0: iPad Pro получил чип M4"));
    }

    @Test
    public void readerStarsAddAndFavouritesReaderSwipesOpensCommentsAndRemoves() {
        phone.launch();
        assertTrue(phone.tapRow(R.id.all_news_fragment_list, 2) instanceof ShowNewsSwipeActivity);
        // Here favourites are added by the reader's star button instead of the dialog.
        phone.click(R.id.activity_show_news_favorite_button);
        phone.back();
        phone.fromMenu(R.id.slider_menu_video);
        assertTrue(phone.tapRow(R.id.videos_list, 0) instanceof ShowVideosSwipeActivity);
        phone.click(R.id.activity_show_news_favorite_button);
        phone.back();
        // The feed dialog now offers removal, which shows the star in the reader was stored for
        // the video.
        assertEquals(phone.app.getString(R.string.dialog_favorite_remove_text), longTap(R.id.videos_list, 0));
        phone.dialog().cancel();

        phone.fromMenu(R.id.slider_menu_favorites);
        String screen = phone.screen();
        assertTrue(screen.contains("0: Android для очков: первый взгляд"));
        assertTrue(screen.contains("1: iPad Pro получил чип M4"));

        // Row 0 is the video, so its comments counter opens the YouTube comments screen. Page 1 is
        // the post, whose counter opens the site's comments.
        phone.tapRow(R.id.favorite_fragment_list, 0);
        assertTrue(phone.click(R.id.comments_counter) instanceof YouTubeCommentsActivity);
        assertTrue(phone.screen().contains("Круто!"));
        phone.back();

        ((ViewPager) phone.view(R.id.pager)).setCurrentItem(1);
        // Runs pending main-thread work so the pager is on page 1 before its counter is clicked.
        phone.settle();
        assertTrue(phone.click(R.id.comments_counter) instanceof CommentsActivity);
        assertTrue(phone.screen().contains("Хочу такой."));
        phone.back();

        // Unstarring the post in the reader removes it, and back returns to a list that holds only
        // the video.
        phone.click(R.id.activity_show_news_favorite_button);
        assertTrue(phone.back() instanceof FavoritesListActivity);
        assertEquals(1, rows());
        assertTrue(phone.screen().contains("0: Android для очков: первый взгляд"));
    }

    @Test
    public void bannerLoadedWithTheScreenShowsAmongFavouritesAndOpensItsPage() {
        phone.launch();
        // Four feed rows become favourites, yet the list later holds five rows. Row 3 opens an
        // outside shop page, the way a banner does.
        for (int row : new int[]{1, 2, 5, 6}) {
            longTap(R.id.all_news_fragment_list, row);
            phone.tapInDialog(R.id.dialog_long_click_linear_favorite);
        }
        phone.fromMenu(R.id.slider_menu_favorites);
        phone.tapRow(R.id.favorite_fragment_list, 0);
        phone.back();

        assertEquals(5, rows());
        phone.tapRow(R.id.favorite_fragment_list, 3);
        assertTrue(phone.lastOutside().getDataString().startsWith("https://shop.example/"));
    }

    @Test
    public void pullUpdatesCommentCountsOfFavouritePosts() {
        phone.launch();
        longTap(R.id.all_news_fragment_list, 2);
        phone.tapInDialog(R.id.dialog_long_click_linear_favorite);
        phone.fromMenu(R.id.slider_menu_favorites);
        assertTrue(phone.screen().contains("0: iPad Pro получил чип M4 |   1 |"));

        // another reader comments on the post meanwhile
        new CommandExecutor().executeCommand(phone.app,
                new GetSendCommentCommand("maria", "maria@example.com", "Беру!", "f0e1d2c3b4a59687", 111, 0));

        // Another reader's comment, sent through CommandExecutor, must raise the count from 1 to 2
        // once the pull ends with the spinner stopped.
        assertFalse(phone.pull().isRefreshing());
        assertTrue(phone.screen().contains("0: iPad Pro получил чип M4 |   2 |"));

        // a server error is told for its own pull only
        Phone.server().refuse("/api/get_post");
        // With the post endpoint refused, the pull still stops its spinner, and the newest toast
        // is the server error.
        assertFalse(phone.pull().isRefreshing());
        assertEquals(phone.app.getString(R.string.error_server), phone.toasts.get(phone.toasts.size() - 1));
        Phone.server().allow("/api/get_post");
        int shown = phone.toasts.size();
        assertFalse(phone.pull().isRefreshing());
        // Once the endpoint is allowed again, a successful pull adds no toast, so the earlier
        // error is not shown again.
        assertEquals(shown, phone.toasts.size());
    }

    @Test
    public void pullWithNoPostInTheListStopsTheSpinner() {
        phone.launch();
        phone.fromMenu(R.id.slider_menu_video);
        longTap(R.id.videos_list, 0);
        phone.tapInDialog(R.id.dialog_long_click_linear_favorite);
        phone.fromMenu(R.id.slider_menu_favorites);
        assertEquals(1, rows());

        // Only a video is a favourite, so the pull has no post to update, and the spinner must
        // still stop.
        assertFalse(phone.pull().isRefreshing());
    }

    @Test
    public void searchDialogAddsFavouriteReadableOffline() {
        // A search intent opens the news list with the matching posts, and row 0 is the post that
        // matches the query.
        phone.open(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "iPad"));
        longTap(R.id.all_news_fragment_list, 0);
        phone.tapInDialog(R.id.dialog_long_click_linear_favorite);

        // Reading the page offline shows that adding from the search list also stored the post's
        // content.
        phone.network(false);
        phone.fromMenu(R.id.slider_menu_favorites);
        phone.tapRow(R.id.favorite_fragment_list, 0);
        assertTrue(phone.screen().contains("[page] iPad Pro получил чип M4 11 May 2024, 13:25 · Иван Петров Планшет стал тоньше"));
    }
}
