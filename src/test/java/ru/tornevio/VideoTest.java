/*
 * Checks the video section through a Phone fixture: the list, the swipe reader for one video, its
 * comments and player screens, and starring it. The list shows pages of ten from a channel of
 * twelve and loads the rest on scroll or on a swipe to the end, then stops. It must recover from
 * an offline start by a pull and keep working after the stored posts are deleted. The helpers open
 * the list from the side menu, count list rows without the footer, and move or count the reader's
 * pager pages.
 */
package ru.tornevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.youtube.player.YouTubePlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.tornevio.activity.FavoritesListActivity;
import ru.tornevio.activity.ShowVideosSwipeActivity;
import ru.tornevio.activity.VideoListActivity;
import ru.tornevio.activity.videos.youtube.PlayerViewActivity;
import ru.tornevio.activity.videos.youtube.YouTubeCommentsActivity;
import ru.tornevio.command.CommandExecutor;
import ru.tornevio.command.dbcommand.DeletePostsFromDBCommand;

/** Issue 14: the video list, one video, its player and its comments. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {

    private final Phone phone = new Phone();

    private void openVideos() {
        phone.launch();
        // home_block is clicked before the menu's video item, just as the offline test does when
        // it opens videos by hand.
        phone.click(R.id.home_block);
        assertTrue(phone.click(R.id.slider_menu_video) instanceof VideoListActivity);
    }
    /** The rows of the video list without its loading footer. */
    private int videos() {
        ListView list = phone.view(R.id.videos_list);
        // The wrapping adapter counts footer rows too, so with the loading footer shown the raw
        // count is one above the number of videos.
        return list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    private void swipeTo(int page) {
        ViewPager pager = phone.view(R.id.pager);
        // The pager is settled after the move so the reader can react to the new page, for example
        // by fetching older videos near the end.
        pager.setCurrentItem(page);
        phone.settle();
    }

    private int pages() {
        // In the swipe test this is always one more than the videos loaded: 10 videos give 11
        // pages and 12 give 13.
        return ((ViewPager) phone.view(R.id.pager)).getAdapter().getCount();
    }

    @Test
    public void listShowsNewestVideosAndScrollingLoadsTheNextPageUpToTheEnd() {
        openVideos();
        assertEquals(10, videos());
        String screen = phone.screen();
        // The expected day uses the JVM's default locale and time zone instead of fixed text, so
        // in a far time zone 15:00 UTC on 12 May may fall on another day and the check still
        // matches.
        String day = new java.text.SimpleDateFormat("dd MMM yyyy").format(java.util.Date.from(java.time.Instant.parse("2024-05-12T15:00:00Z")));
        assertTrue(screen.contains("0: Android для очков: первый взгляд |   3 |   " + day + " |    Просмотры: |    15 230"));
        assertTrue(screen.contains("9: Почему падают продажи iPhone"));

        phone.scrollToEnd(R.id.videos_list);
        // The first scroll adds the channel's last two videos, from 10 to 12, and the second finds
        // nothing more, so the count stays at 12.
        assertEquals(12, videos());
        assertTrue(phone.screen().contains("11: Android 15 beta: установка"));

        phone.scrollToEnd(R.id.videos_list);
        assertEquals(12, videos());
    }

    @Test
    public void pullLoadsVideosAfterAnOfflineStartAndKeepsThePaging() {
        phone.launch();
        phone.network(false);
        phone.click(R.id.home_block);
        phone.click(R.id.slider_menu_video);
        assertEquals(phone.app.getString(R.string.error_connection), phone.toasts.get(phone.toasts.size() - 1));
        // Offline, the list toasts the connection error and holds no rows.
        assertEquals(0, videos());
        // the error replaces the loading view, and a pull that fails again stops spinning
        assertTrue(phone.screen().contains(phone.app.getString(R.string.error_connection)));
        assertFalse(phone.pull().isRefreshing());

        phone.network(true);
        // Back online, one pull must load the first ten videos and leave the spinner stopped.
        assertFalse(phone.pull().isRefreshing());
        assertEquals(10, videos());

        // nothing newer on the server: the list stays, and scrolling still pages on
        assertFalse(phone.pull().isRefreshing());
        assertEquals(10, videos());
        phone.scrollToEnd(R.id.videos_list);
        assertEquals(12, videos());
    }

    @Test
    public void tapAndLongPressOnTheLoadingFooterDoNothing() {
        openVideos();
        phone.scrollToEnd(R.id.videos_list);
        // With 12 videos and the footer, getCount() is 13, so the footer is at position 12.
        int footer = ((ListView) phone.view(R.id.videos_list)).getCount() - 1;
        assertTrue(phone.tapRow(R.id.videos_list, footer) instanceof VideoListActivity);
        phone.longTapRow(R.id.videos_list, footer);
        assertEquals(null, phone.dialog());
    }

    @Test
    public void tapOpensVideoWithPlayerAndCommentsAndMarksItWatched() {
        openVideos();
        assertTrue(phone.tapRow(R.id.videos_list, 1) instanceof ShowVideosSwipeActivity);
        // The reader's page must report that it has finished loading before its title and the
        // comment count of 1 are checked.
        phone.pageFinished(R.id.show_news_item_webview);
        assertTrue(phone.screen().contains("[page] iPad Pro M4: распаковка"));
        assertEquals("1", ((TextView) phone.view(R.id.comments_counter)).getText().toString());

        // Tapping the counter opens the comments screen, which lists the one comment.
        assertTrue(phone.click(R.id.comments_counter) instanceof YouTubeCommentsActivity);
        assertTrue(phone.screen().contains("[list of 1]\n        0: ОЛЬГА |"));
        assertTrue(phone.screen().contains("Тонкий!"));
        phone.back();

        assertTrue(phone.tapLink(R.id.show_news_item_webview, "youtube://tvStubVid11") instanceof PlayerViewActivity);
        assertEquals("tvStubVid11", ((YouTubePlayerView) phone.view(R.id.youtube_view)).getLoadedVideoId());
        phone.back();
        phone.back();

        // After the two backs, row 1, the opened video, must be drawn in the read colour and row 2
        // in the unread one.
        assertTrue(phone.top() instanceof VideoListActivity);
        ListView list = phone.view(R.id.videos_list);
        TextView watched = list.getAdapter().getView(1, null, list).findViewById(R.id.news_row_title);
        TextView unwatched = list.getAdapter().getView(2, null, list).findViewById(R.id.news_row_title);
        assertEquals(phone.app.getResources().getColor(R.color.news_title_color_readed), watched.getCurrentTextColor());
        assertEquals(phone.app.getResources().getColor(R.color.news_title_color_not_readed), unwatched.getCurrentTextColor());
    }

    @Test
    public void swipingPastTheLastVideoLoadsOlderOnesUntilThereAreNoMore() {
        openVideos();
        // Opening row 8 gives 11 pages, one more than the ten videos loaded.
        phone.tapRow(R.id.videos_list, 8);
        assertEquals(11, pages());

        // the page after the last video comes into reach
        swipeTo(9);
        // Reaching page 9 loads the two remaining videos, so 12 videos give 13 pages.
        assertEquals(13, pages());
        assertTrue(phone.screen().contains("[page] Что нового в обновлении Galaxy S24"));

        // Page 11 is at the channel's end, so no further page is added.
        swipeTo(11);
        assertEquals(13, pages());
    }

    @Test
    public void videoOpenedWithNoStoredVideosLoadsTheFirstOnes() {
        openVideos();
        // the cache is cleared while the list is shown
        new CommandExecutor().executeCommand(phone.app, new DeletePostsFromDBCommand());

        assertTrue(phone.tapRow(R.id.videos_list, 0) instanceof ShowVideosSwipeActivity);
        // The reader still gets 11 pages with the cache emptied, so it fetches the first ten
        // videos itself instead of finding none stored.
        assertEquals(11, pages());
        assertTrue(phone.screen().contains("[page] Android для очков: первый взгляд"));
    }

    @Test
    public void pullAfterTheCacheWasClearedShowsEachVideoOnce() {
        openVideos();
        new CommandExecutor().executeCommand(phone.app, new DeletePostsFromDBCommand());
        // The pull refills the emptied cache and must have stopped spinning before the list is
        // scrolled.
        assertFalse(phone.pull().isRefreshing());
        // the channel's 12 videos, none twice
        phone.scrollToEnd(R.id.videos_list);
        assertEquals(12, videos());
    }

    @Test
    public void starAndShareInTheVideoReader() {
        openVideos();
        phone.tapRow(R.id.videos_list, 0);
        ToggleButton star = phone.view(R.id.activity_show_news_favorite_button);
        // The star starts unchecked, and a click checks it at once.
        assertFalse(star.isChecked());
        phone.click(R.id.activity_show_news_favorite_button);
        assertTrue(star.isChecked());

        // The reader menu's share goes through a chooser, and the send intent inside it carries
        // the YouTube watch link.
        phone.menu(R.id.show_news_share);
        Intent send = phone.lastOutside().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(
                "Android для очков: первый взгляд http://www.youtube.com/watch?v=tvStubVid12"));

        // After leaving the reader, the favorites screen must list the starred video first.
        phone.back();
        phone.click(R.id.home_block);
        assertTrue(phone.click(R.id.slider_menu_favorites) instanceof FavoritesListActivity);
        assertTrue(phone.screen().contains("0: Android для очков: первый взгляд"));
    }
}
