/*
 * Drives the account flows end to end on Robolectric through a Phone helper. Each test checks its
 * results in several places: the default preferences, the cookie stores of the HTTP client and of
 * WebView, and the users recorded by the server behind Phone.server(). Most tests begin by opening
 * the login screen from the side menu, so the menu's state and the activity on top are part of
 * what is checked. Toasts are read from phone.toasts, newest last.
 */
package ru.tornevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.tornevio.activity.AuthTabActivity;
import ru.tornevio.activity.MainActivity;
import ru.tornevio.service.BackgroundService;
import ru.tornevio.util.RestTemplateFactory;

/** Log in, register and log out, from the side menu. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * JUnit builds a new test instance for each test method, so every test gets a new Phone.
     */
    private final Phone phone = new Phone();
    /**
     * The same default preferences that RTPrefs uses, read here by raw keys such as email, name
     * and login.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(phone.app);

    /** Opens the log-in screen from the side menu's user block. */
    private void openLogIn() {
        // The side menu is opened through home_block first so that the username row can be
        // clicked.
        phone.launch();
        phone.click(R.id.home_block);
        phone.click(R.id.slider_menu_username);
    }

    private void logIn(String login, String password) {
        phone.type(R.id.auth_email, login);
        phone.type(R.id.auth_password, password);
        phone.click(R.id.auth_button_auth);
    }

    private void fill(String login, String name, String email, String password, String confirm) {
        phone.type(R.id.reg_login, login);
        phone.type(R.id.reg_name, name);
        phone.type(R.id.reg_email, email);
        phone.type(R.id.reg_password, password);
        phone.type(R.id.reg_password_confirm, confirm);
    }

    private void register(String login, String name, String email, String password, String confirm) {
        fill(login, name, email, password, confirm);
        phone.click(R.id.reg_button_reg);
    }

    private String menuUser() {
        return ((TextView) phone.view(R.id.slider_menu_username)).getText().toString();
    }

    private String lastToast() {
        // Throws IndexOutOfBoundsException when no toast has been shown, which fails the test.
        return phone.toasts.get(phone.toasts.size() - 1);
    }

    private String sessionCookie() {
        List<Cookie> cookies = RestTemplateFactory.getClient().getCookieStore().getCookies();
        for (Cookie cookie : cookies) {
            // The session is the .ASPXAUTH cookie; null means the client holds no session.
            if (cookie.getName().equals(".ASPXAUTH")) return cookie.getValue();
        }
        return null;
    }

    /**
     * A successful login keeps the user in preferences, puts the session cookie into both the
     * client and the WebView store, and shows the user's name and Gravatar picture in the menu.
     */
    @Test
    public void logInFromMenuStoresUserKeepsSessionAndShowsUserWithGravatar() throws Exception {
        openLogIn();
        assertTrue(phone.top() instanceof AuthTabActivity);
        logIn("ivan", "secret1");

        assertTrue(phone.top() instanceof MainActivity);
        assertEquals("ivan@example.com", prefs.getString("email", null));
        assertEquals("Иван Петров", prefs.getString("name", null));
        assertEquals("ivan", prefs.getString("login", null));
        assertTrue(sessionCookie() != null);
        // The WebView store must hold the same session value for the server's URL, so web pages
        // opened in the app share the login.
        assertTrue(CookieManager.getInstance().getCookie(Phone.server().url()).contains(".ASPXAUTH=" + sessionCookie()));
        assertEquals("Иван Петров", menuUser());
        assertEquals(View.VISIBLE, phone.view(R.id.slider_menu_logout).getVisibility());
        // BigInteger with %032x gives the same 32-character lowercase hex as MD5Util.md5Hex,
        // leading zeros included.
        String md5 = String.format("%032x", new BigInteger(1,
                MessageDigest.getInstance("MD5").digest("ivan@example.com".getBytes("UTF-8"))));
        assertTrue(ImageLoader.getInstance().getLoadingUriForView((ImageView) phone.view(R.id.slider_menu_userimg))
                .contains("gravatar.com/avatar/" + md5));
    }

    @Test
    public void logInRefusesEmptyFieldsAndWrongPassword() {
        openLogIn();
        // The empty login is caught before the password, so each of the first two attempts shows
        // exactly one field error.
        logIn("", "secret1");
        assertEquals(phone.app.getString(R.string.auth_error_login), lastToast());
        logIn("ivan", "");
        assertEquals(phone.app.getString(R.string.auth_error_password), lastToast());
        logIn("ivan", "wrong");
        // This message comes from the server, not from a string resource.
        assertEquals("Неверный логин или пароль", lastToast());

        assertTrue(phone.top() instanceof AuthTabActivity);
        assertEquals(View.VISIBLE, phone.view(R.id.auth_button_auth).getVisibility());
        // A refused login stores no user and leaves no session.
        assertNull(prefs.getString("login", null));
        assertNull(sessionCookie());
    }

    @Test
    public void registerCreatesUserOnServerAndKeepsThemAsCurrentUser() {
        openLogIn();
        phone.click(R.id.reg_tab);
        // After a successful registration the new user becomes the current user without a separate
        // login.
        register("petr", "Пётр Сидоров", "petr@example.com", "pw123", "pw123");

        assertEquals(phone.app.getString(R.string.registration_success_message), lastToast());
        assertTrue(phone.top() instanceof MainActivity);
        assertTrue(Phone.server().users().stream().anyMatch(u -> u.login().equals("petr")
                && u.name().equals("Пётр Сидоров") && u.email().equals("petr@example.com")));
        assertEquals("petr", prefs.getString("login", null));
        assertEquals("petr@example.com", prefs.getString("email", null));
        assertEquals("petr", menuUser());

        // A relaunch must keep the new user, so the session made by registration has to hold at
        // start-up.
        phone.launch();
        assertEquals("petr", prefs.getString("login", null));
    }

    @Test
    public void registrationReplyThatComesAfterTheScreenClosedIsDropped() {
        openLogIn();
        phone.click(R.id.reg_tab);
        fill("petr", "Пётр Сидоров", "petr@example.com", "pw123", "pw123");
        // The started BackgroundService intent is taken here and run by hand only after the screen
        // has closed.
        phone.view(R.id.reg_button_reg).performClick();
        Intent request = shadowOf(phone.app).getNextStartedService();
        assertTrue(phone.back() instanceof MainActivity);

        // The registration runs only after back has left MainActivity on top, so its reply arrives
        // when the registration screen is gone.
        Robolectric.buildIntentService(BackgroundService.class, request).create().handleIntent().destroy();
        assertTrue(phone.settle() instanceof MainActivity);
        // A late reply must not log the user in.
        assertNull(prefs.getString("login", null));
    }

    @Test
    public void registrationChecksEachFieldAndShowsServerRefusal() {
        openLogIn();
        phone.click(R.id.reg_tab);
        // The fields are checked in form order: login, name, e-mail, e-mail format, password,
        // confirmation, then whether the two passwords match. Each attempt shows one error toast.
        register("", "Пётр", "petr@example.com", "pw", "pw");
        assertEquals(phone.app.getString(R.string.reg_error_login), lastToast());
        register("petr", "", "petr@example.com", "pw", "pw");
        assertEquals(phone.app.getString(R.string.reg_error_name), lastToast());
        register("petr", "Пётр", "", "pw", "pw");
        assertEquals(phone.app.getString(R.string.reg_error_email), lastToast());
        register("petr", "Пётр", "petr@", "pw", "pw");
        assertEquals(phone.app.getString(R.string.reg_error_email_format), lastToast());
        register("petr", "Пётр", "petr@example.com", "", "pw");
        assertEquals(phone.app.getString(R.string.reg_error_password), lastToast());
        register("petr", "Пётр", "petr@example.com", "pw", "");
        assertEquals(phone.app.getString(R.string.reg_error_password_confirm), lastToast());
        register("petr", "Пётр", "petr@example.com", "pw", "PW");
        assertEquals(phone.app.getString(R.string.reg_error_password_not_equal), lastToast());
        // Only the two users the server started with exist, so no invalid form reached it.
        assertEquals(2, Phone.server().users().size());

        register("ivan", "Иван", "new@example.com", "pw", "pw");
        // The server refuses a login that is taken, its text is shown as it is, and nothing is
        // stored.
        assertEquals("Логин ivan уже занят", lastToast());
        assertTrue(phone.top() instanceof AuthTabActivity);
        assertNull(prefs.getString("login", null));
    }

    @Test
    public void logOutAfterConfirmationForgetsUserAndCookies() {
        openLogIn();
        logIn("ivan", "secret1");
        phone.click(R.id.slider_menu_logout);
        // Logging out first asks for confirmation in the custom dialog.
        assertEquals(phone.app.getString(R.string.dialog_title_logout),
                ((TextView) phone.dialog().findViewById(R.id.custom_dialog_title)).getText().toString());
        phone.tapInDialog(R.id.custom_dialog_yes_button);

        assertNull(prefs.getString("email", null));
        assertNull(prefs.getString("name", null));
        assertNull(prefs.getString("login", null));
        assertNull(sessionCookie());
        // Both cookie stores must be empty for the server's URL after logout.
        assertNull(CookieManager.getInstance().getCookie(Phone.server().url()));
        assertEquals(phone.app.getString(R.string.slider_menu_auth_title), menuUser());
        assertEquals(View.GONE, phone.view(R.id.slider_menu_logout).getVisibility());
        // With no user, the username row leads to the login screen again.
        phone.click(R.id.slider_menu_username);
        assertTrue(phone.top() instanceof AuthTabActivity);
    }

    @Test
    public void userWhoseSessionEndedIsNotShownInMenu() {
        // A user stored in preferences with no session on the server behind it.
        prefs.edit().putString("email", "ivan@example.com").putString("login", "ivan")
                .putString("name", "Иван Петров").commit();

        phone.launch();

        // At start-up the session check finds no session and clears the stored name, so the menu
        // offers login instead.
        assertNull(prefs.getString("name", null));
        assertEquals(phone.app.getString(R.string.slider_menu_auth_title), menuUser());
        assertEquals(View.GONE, phone.view(R.id.slider_menu_logout).getVisibility());
    }
}
