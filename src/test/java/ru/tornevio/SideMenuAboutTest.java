/*
 * Checks the slide-out side menu and the About screen through the Phone helper. Covered are
 * opening and closing the menu, opening each screen from it with its item drawn active, and the
 * partner links. On the About page it covers the buttons, confirm dialogs, the mail chooser and
 * links inside the page. ITEMS, SCREENS and ACTIVE_ICONS are parallel arrays read with one index,
 * and they end with news so a full pass comes back to the main screen. Leaving the app is seen in
 * the last intent sent outside, not as a new top activity.
 */
package ru.tornevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.tornevio.activity.AboutActivity;
import ru.tornevio.activity.FavoritesListActivity;
import ru.tornevio.activity.MainActivity;
import ru.tornevio.activity.NotificationsActivity;
import ru.tornevio.activity.SettingsActivity;
import ru.tornevio.activity.VideoListActivity;

/** The side menu, and the About page. */
@RunWith(RobolectricTestRunner.class)
public class SideMenuAboutTest {

    private final Phone phone = new Phone();

    /** Menu items, the screens they open, and the icon each is drawn with while its screen is shown. */
    private static final int[] ITEMS = {R.id.slider_menu_video, R.id.slider_menu_favorites,
            R.id.slider_menu_notices, R.id.slider_menu_settings, R.id.slider_menu_about, R.id.slider_menu_news};
    /**
     * Parallel to ITEMS: the item at index i opens the screen at index i.
     */
    private static final Class<?>[] SCREENS = {VideoListActivity.class, FavoritesListActivity.class,
            NotificationsActivity.class, SettingsActivity.class, AboutActivity.class, MainActivity.class};
    /**
     * Parallel to ITEMS: the left icon expected on the item at the same index while its screen is
     * shown.
     */
    private static final int[] ACTIVE_ICONS = {R.drawable.video_icon_active, R.drawable.favorites_icon_active,
            R.drawable.notice_icon_active, R.drawable.settings_icon_active, R.drawable.aboutas_icon_active,
            R.drawable.news_icon_active};

    /**
     * The news item stands for the whole menu; whether it is shown tells whether the menu is open.
     */
    private boolean menuShown() {
        return phone.view(R.id.slider_menu_news).isShown();
    }
    /**
     * Index 0 of the compound drawables is the left one; the resource id it was created from
     * identifies which icon is drawn.
     */
    private int leftIcon(int buttonId) {
        return shadowOf(((Button) phone.view(buttonId)).getCompoundDrawables()[0]).getCreatedFromResId();
    }

    private String dialogTitle() {
        return ((TextView) phone.dialog().findViewById(R.id.custom_dialog_title)).getText().toString();
    }

    @Test
    public void homeBlockTogglesTheMenu() {
        phone.launch();
        assertFalse(menuShown());
        phone.click(R.id.home_block);
        assertTrue(menuShown());
        phone.click(R.id.home_block);
        assertFalse(menuShown());

        // The home block opens the menu on other screens too, not only on the main one.
        phone.fromMenu(R.id.slider_menu_settings);
        phone.click(R.id.home_block);
        assertTrue(menuShown());
    }

    @Test
    public void eachItemOpensItsScreenWithItsItemDrawnActive() {
        Activity main = phone.launch();
        assertEquals(R.drawable.news_icon_active, leftIcon(R.id.slider_menu_news));
        // News is the last item, so the loop ends back on the main screen.
        for (int i = 0; i < ITEMS.length; i++) {
            phone.fromMenu(ITEMS[i]);
            assertEquals(SCREENS[i], phone.top().getClass());
            assertFalse(menuShown());
            assertEquals(ACTIVE_ICONS[i], leftIcon(ITEMS[i]));
            assertEquals(Color.WHITE, ((Button) phone.view(ITEMS[i])).getCurrentTextColor());
            // The next item, wrapping to the first after the last, must not show its active icon,
            // so only the current item is highlighted.
            int other = ITEMS[(i + 1) % ITEMS.length];
            assertNotEquals(ACTIVE_ICONS[(i + 1) % ITEMS.length], leftIcon(other));
        }
        // news brings the running main screen to the front, telling it to load locally
        assertSame(main, phone.top());
        assertTrue(main.getIntent().getBooleanExtra("LOAD_LOCAL", false));
        assertTrue(phone.screen().contains("Android для очков дополненной реальности"));
    }

    @Test
    public void itemOfTheScreenShownOnlyClosesTheMenu() {
        phone.launch();
        // The loop starts at news, which is already shown after launch, so no navigation is needed
        // there; each earlier item's screen is opened first and then its item is tapped again.
        for (int i = ITEMS.length - 1; i >= 0; i--) {
            if (i < ITEMS.length - 1) phone.fromMenu(ITEMS[i]);
            Activity shown = phone.top();
            phone.click(R.id.home_block);
            phone.click(ITEMS[i]);
            // The same instance stays on top, so no new screen was started.
            assertSame(shown, phone.top());
            assertFalse(SCREENS[i].getSimpleName(), menuShown());
        }
    }

    @Test
    public void partnerIconsOpenTheirPages() {
        phone.launch();
        phone.click(R.id.home_block);
        Set<String> pages = new HashSet<>();
        for (int id : new int[] {R.id.m101media_sidebar, R.id.designer_sidebar, R.id.i10_sidebar}) {
            phone.click(id);
            assertEquals(Intent.ACTION_VIEW, phone.lastOutside().getAction());
            assertTrue(phone.lastOutside().getDataString().startsWith("http://"));
            pages.add(phone.lastOutside().getDataString());
        }
        // Three distinct URLs show that each icon has its own page.
        assertEquals(3, pages.size());
    }

    @Test
    public void aboutShowsThePageWithTheAppVersion() {
        phone.launch();
        phone.fromMenu(R.id.slider_menu_about);
        assertTrue(phone.screen().contains("[page] Новости Версия 1.0 (1) Свежие новости технологий"));
        // The bottom container stays hidden until the WebView reports that the page finished
        // loading.
        assertFalse(phone.view(R.id.about_bottom_container).isShown());
        phone.pageFinished(R.id.about_web_view);
        assertTrue(phone.view(R.id.about_bottom_container).isShown());
    }

    @Test
    public void aboutButtonsLinksAndMailLeaveTheApp() {
        phone.launch();
        phone.fromMenu(R.id.slider_menu_about);
        phone.pageFinished(R.id.about_web_view);

        Set<String> pages = new HashSet<>();
        for (int id : new int[] {R.id.goto_vk, R.id.goto_twitter, R.id.goto_facebook, R.id.goto_youtube, R.id.goto_google}) {
            phone.click(id);
            assertEquals(Intent.ACTION_VIEW, phone.lastOutside().getAction());
            pages.add(phone.lastOutside().getDataString());
        }
        // Five distinct URLs show that every button links somewhere different.
        assertEquals(5, pages.size());

        phone.click(R.id.m101);
        assertEquals(phone.app.getString(R.string.dialog_title_goto_101m), dialogTitle());
        // Counting outside intents before declining shows that the no button starts nothing.
        int left = phone.outside.size();
        phone.tapInDialog(R.id.custom_dialog_no_button);
        assertNull(phone.dialog());
        assertEquals(left, phone.outside.size());
        phone.click(R.id.goncharov);
        assertEquals(phone.app.getString(R.string.dialog_title_goncharov), dialogTitle());
        phone.tapInDialog(R.id.custom_dialog_yes_button);
        assertEquals(Intent.ACTION_VIEW, phone.lastOutside().getAction());
        // add returns true only for a URL not yet in the set, so this page differs from the five
        // already seen.
        assertTrue(pages.add(phone.lastOutside().getDataString()));

        ViewGroup bottom = phone.view(R.id.about_bottom_container);
        // The mail control is the last child of the bottom container; its send intent is wrapped
        // in a chooser.
        bottom.getChildAt(bottom.getChildCount() - 1).performClick();
        phone.settle();
        Intent chooser = phone.lastOutside();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(1, mail.getStringArrayExtra(Intent.EXTRA_EMAIL).length);
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("1.0 (1)"));

        // The logo is taken as the first child of the WebView's parent.
        View logo = ((ViewGroup) phone.view(R.id.about_web_view).getParent()).getChildAt(0);
        logo.performClick();
        phone.settle();
        assertEquals(Intent.ACTION_VIEW, phone.lastOutside().getAction());

        // A link inside the page opens outside the app while the About screen stays on top.
        phone.tapLink(R.id.about_web_view, "https://example.org/page");
        assertEquals("https://example.org/page", phone.lastOutside().getDataString());
        assertTrue(phone.top() instanceof AboutActivity);
    }
}
