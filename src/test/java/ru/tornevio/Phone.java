/*
 * Drives the app under Robolectric as a phone would, so tests act through screens instead of
 * calling lifecycle methods themselves. Each user action does its one step and then calls settle.
 * Settle advances the main looper and handles one pending piece of work per round: a started
 * service, a queued background task, a started activity or a finishing one. Started activities go
 * through start, which keeps the Screen stack in the order Android would, and finishing ones go
 * through finishOne, which hands results to the screen below. The static stub server is shared by
 * every Phone in the run, and each constructor restarts it with fresh data.
 */
package ru.tornevio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSearchManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import ru.tornevio.util.RestTemplateFactory;
import stubserver.StubServer;

/**
 * Plays Android's part for the start and the tests: it launches the activities the app starts
 * (keeping a back stack, delivering results and new intents), runs the services it starts and
 * its background tasks, and prints what each screen shows. Robolectric itself only records them.
 */
public class Phone {

    /**
     * Shared by every Phone in the run; null until the first Phone is built.
     */
    private static StubServer server;

    /** The stub server; the app's root URLs are pointed at its port once a run. */
    public static StubServer server() {
        return server;
    }

    /** The stub server again with its data fresh, on the same port. */
    private static synchronized void restartServer() {
        // The first start takes any free port (0) and points the app's root URLs at it, which
        // happens only here.
        if (server == null) {
            server = StubServer.start(0);
            server.pointApp();
        } else {
            server.stop();
            // Later restarts reuse the port so the URLs set at the first start stay right. The
            // pattern keeps the digits between the last colon and the trailing slash, so a url
            // ending in ":41234/" gives 41234. A url without a port and slash at its end stays
            // unmatched, and parseInt throws.
            server = StubServer.start(Integer.parseInt(server.url().replaceAll(".*:(\\d+)/$", "$1")));
        }
    }

    /**
     * The Robolectric application of the current test; every system service and shadow below is
     * taken from it.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    /** Intents that leave the app: browser, mail, chooser. */
    public final List<Intent> outside = new ArrayList<>();
    /** Every toast text shown, in order. */
    public final List<String> toasts = new ArrayList<>();
    /**
     * When true, settle, start and collectToasts print screens, toasts and outside intents to
     * standard output as they happen.
     */
    public boolean print;

    /**
     * The back stack, bottom first: the last Screen is the one the user sees, and top() reads it.
     */
    private final List<Screen> stack = new ArrayList<>();
    /**
     * Bodies of AsyncTasks the app executes, queued by the executor set in the constructor and run
     * first-in first-out, one per settle round.
     */
    private final Deque<Runnable> background = new ArrayDeque<>();

    /**
     * One activity on the stack with the request code it was started for. A code of -1 means no
     * result goes back, since finishOne only delivers for codes of 0 or more.
     */
    private static class Screen {
        final ActivityController<? extends Activity> controller;
        final int requestCode;

        Screen(ActivityController<? extends Activity> controller, int requestCode) {
            this.controller = controller;
            this.requestCode = requestCode;
        }
    }

    /** A fresh phone: fresh server data, no cookies, no database helper left by an earlier test. */
    public Phone() {
        // Restarting first keeps server data written by an earlier test out of this one.
        restartServer();
        // Tasks no longer run on their own: each waits in background until settle runs it, so a
        // test can change the screen before a task's work lands.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        // Drops any database helper an earlier test left registered, so the next getHelper builds
        // one for this test's application.
        OpenHelperManager.setHelper(null);
        RestTemplateFactory.clearCookies();
        // The device identifiers get fixed values, so anything the app derives from them is the
        // same on every run.
        android.provider.Settings.Secure.putString(app.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        shadowOf((android.telephony.TelephonyManager) app.getSystemService(
                android.content.Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        // the phone's sounds: any the app asks for plays for a second
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /**
     * The platform's search service: the searchable info of the application's default_searchable
     * that the manifest declares, read by SearchableInfo's own parser. Robolectric's answers null,
     * so a SearchView could not submit.
     */
    @Implements(SearchManager.class)
    public static class Searchables extends ShadowSearchManager {
        /**
         * Reads the activity name under android.app.default_searchable from the application's
         * meta-data and looks that activity up in the same package with its meta-data. It then
         * builds the result with SearchableInfo's non-public static getActivityMetaData for user
         * 0, reached by reflection. A package or activity the package manager cannot find fails
         * the test with an AssertionError.
         */
        @Implementation
        protected SearchableInfo getSearchableInfo(ComponentName component) {
            Application app = RuntimeEnvironment.getApplication();
            PackageManager packages = app.getPackageManager();
            try {
                String name = packages.getApplicationInfo(component.getPackageName(), PackageManager.GET_META_DATA)
                        .metaData.getString("android.app.default_searchable");
                ActivityInfo searchable = packages.getActivityInfo(
                        new ComponentName(component.getPackageName(), name), PackageManager.GET_META_DATA);
                return ReflectionHelpers.callStaticMethod(SearchableInfo.class, "getActivityMetaData",
                        ClassParameter.from(Context.class, app), ClassParameter.from(ActivityInfo.class, searchable),
                        ClassParameter.from(int.class, 0));
            } catch (PackageManager.NameNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the app from the manifest's launcher, as the home screen does. */
    public Activity launch() {
        return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Delivers an intent from outside the app (a link, a push), then lets the app run. */
    public Activity open(Intent intent) {
        ComponentName component = intent.getComponent();
        // An implicit intent is resolved here and pinned to the app's own package, so start treats
        // it as inside the app rather than recording it in outside.
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            intent = new Intent(intent).setClassName(app, info.activityInfo.name);
        }
        // -1: nothing waits for a result from the first screen.
        start(intent, -1);
        return settle();
    }

    public Activity top() {
        // Null when no screen is open, e.g. before launch or after the last screen finished.
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T view(int id) {
        // The cast is unchecked, so a wrong T fails only where the caller assigns the result, with
        // ClassCastException. The result is null when the top screen has no such view.
        return (T) top().findViewById(id);
    }

    public Activity click(int id) {
        View v = view(id);
        if (v == null) throw new AssertionError("no view " + id + " on " + top());
        v.performClick();
        return settle();
    }

    public Activity back() {
        // Goes through the activity's own back handling; if that finishes it, settle's finishOne
        // pops the screen and resumes the one below.
        top().onBackPressed();
        return settle();
    }

    public Activity type(int id, String text) {
        ((TextView) view(id)).setText(text);
        return settle();
    }

    /** Taps row {@code position} of the list (header rows count). */
    public Activity tapRow(int listId, int position) {
        AdapterView<?> list = view(listId);
        // The listener gets a fresh row from the adapter's getView together with that position and
        // the adapter's item id. Positions index the list's own adapter, which is why header rows
        // count.
        list.performItemClick(list.getAdapter().getView(position, null, list), position,
                list.getAdapter().getItemId(position));
        return settle();
    }

    public Activity longTapRow(int listId, int position) {
        AdapterView<?> list = view(listId);
        android.widget.AdapterView.OnItemLongClickListener listener = list.getOnItemLongClickListener();
        // The long-click listener is called directly with a freshly built row, as in tapRow.
        listener.onItemLongClick(list, list.getAdapter().getView(position, null, list), position,
                list.getAdapter().getItemId(position));
        return settle();
    }

    /** Opens the side menu with its home block and taps one of its items. */
    public Activity fromMenu(int itemId) {
        // Each click settles on its own, so the menu is open before its item is tapped.
        click(R.id.home_block);
        return click(itemId);
    }

    /** The user scrolls a list down to its last row. */
    public Activity scrollToEnd(int listId) {
        android.widget.ListView list = view(listId);
        // Selecting the last row stands for the scroll; settle then runs whatever the selection
        // set going.
        list.setSelection(list.getCount() - 1);
        return settle();
    }

    /** The user pulls the list down far enough: the layout spins and hands the pull to its listener. */
    public android.support.v4.widget.SwipeRefreshLayout pull() {
        android.support.v4.widget.SwipeRefreshLayout layout = view(R.id.swipe_container);
        // setRefreshing only shows the spinner and does not notify the listener, so the private
        // mListener is read by reflection and called as a real pull would call it.
        layout.setRefreshing(true);
        try {
            java.lang.reflect.Field listener =
                    android.support.v4.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        settle();
        // Returned so a test can check whether the app stopped the spinner afterwards.
        return layout;
    }

    /** Picks an item of the top screen's options menu. */
    public Activity menu(int itemId) {
        // Robolectric's clickMenuItem hands the item to the activity's options-menu callback.
        shadowOf(top()).clickMenuItem(itemId);
        return settle();
    }

    /** The dialog on top, or null. */
    public android.app.Dialog dialog() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // A dismissed dialog stays Robolectric's latest one, so isShowing filters it out.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Taps a view of the dialog on top. */
    public Activity tapInDialog(int id) {
        // Throws NullPointerException when no dialog shows or the dialog lacks the view.
        dialog().findViewById(id).performClick();
        return settle();
    }

    /** The WebView finishes loading each page it was given, as a real one would. */
    public Activity pageFinished(int webViewId) {
        WebView web = view(webViewId);
        // For content given with loadDataWithBaseURL, the page's address is its base URL;
        // otherwise the last URL passed to loadUrl is used.
        org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL page = shadowOf(web).getLastLoadDataWithBaseURL();
        shadowOf(web).getWebViewClient().onPageFinished(web, page != null ? page.baseUrl : shadowOf(web).getLastLoadedUrl());
        return settle();
    }

    /** The user taps a link in the page. */
    public Activity tapLink(int webViewId, String url) {
        WebView web = view(webViewId);
        // The client's return value is ignored; whatever it starts is picked up by settle.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
        return settle();
    }

    /** Switches the network off or on. */
    public void network(boolean on) {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager)
                app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // On gives a connected Wi-Fi network; off leaves no active network, so
        // getActiveNetworkInfo returns null.
        shadowOf(cm).setActiveNetworkInfo(on ? org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI,
                0, true, android.net.NetworkInfo.State.CONNECTED) : null);
    }

    /** The last intent that left the app. */
    public Intent lastOutside() {
        // Null when nothing has left the app yet.
        return outside.isEmpty() ? null : outside.get(outside.size() - 1);
    }

    /** Image libraries load on their own threads and hand the result to the main thread: runs the app until {@code done}, for at most 10 s. */
    public void settleUntil(java.util.function.BooleanSupplier done) {
        // The deadline is wall-clock time because the libraries' threads run in real time. Once
        // the deadline passes, the method returns without failing, even if done never held.
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            settle();
        }
    }

    /** Runs what the app has set going until nothing is left: tasks, services, screens, results. */
    public Activity settle() {
        // Each round handles at most one piece of work and then starts over, so whatever that
        // piece set going is seen next round. The order is services, background tasks, starts for
        // a result, plain starts, then finishing screens. Only when all are empty does it return
        // the top screen. It is bounded by 500 rounds of 20 ms of looper time, after which the
        // test fails.
        ShadowApplication shadowApp = shadowOf(app);
        for (int round = 0; round < 500; round++) {
            // Moves the main looper's clock on by 20 ms and runs every message due by then, so
            // delayed posts come due over the rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            collectToasts();
            // A started service runs to completion before any other pending work.
            Intent service = shadowApp.getNextStartedService();
            if (service != null) {
                runService(service);
                continue;
            }
            if (!background.isEmpty()) {
                // poll takes the oldest task, so tasks run in the order the app executed them.
                background.poll().run();
                continue;
            }
            Activity top = top();
            // Starts for a result are read from the top screen's shadow, which keeps their request
            // codes.
            ShadowActivity.IntentForResult started = top != null
                    ? shadowOf(top).getNextStartedActivityForResult() : null;
            // A plain start is taken only when no start for a result is pending, so it is not
            // popped and then dropped in the same round.
            Intent plain = started == null ? shadowApp.getNextStartedActivity() : null;
            if (started != null) {
                // Robolectric also records a start for a result in the application's list. Popping
                // it here keeps the same intent from being started again as a plain start next
                // round.
                shadowApp.getNextStartedActivity();
                start(started.intent, started.requestCode);
                continue;
            }
            if (plain != null) {
                start(plain, -1);
                continue;
            }
            // finishOne pops at most one finished screen; looping lets a chain of finishes unwind
            // one per round.
            if (finishOne()) continue;
            if (print) System.out.println(screen());
            return top();
        }
        throw new AssertionError("the app never settled");
    }

    private void collectToasts() {
        List<android.widget.Toast> shown = shadowOf(app).getShownToasts();
        while (toasts.size() < shown.size()) {
            // toasts mirrors the shown list in order, so the first unseen toast is at index
            // toasts.size(). Its text is read from the shadow's private field.
            String text = ReflectionHelpers.getField(shadowOf(shown.get(toasts.size())), "text");
            toasts.add(text);
            if (print) System.out.println("[toast] " + text);
        }
    }

    private void runService(Intent intent) {
        try {
            // The class is loaded by name and run as an IntentService: created, given this one
            // intent and destroyed, all on the test thread before settle goes on.
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            @SuppressWarnings({"unchecked", "rawtypes"})
            org.robolectric.android.controller.IntentServiceController<?> controller =
                    Robolectric.buildIntentService((Class) type, intent);
            controller.create().handleIntent().destroy();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private void start(Intent intent, int requestCode) {
        // An implicit intent from inside the app goes to another app (browser, mail, chooser).
        ComponentName component = intent.getComponent();
        // Implicit intents and intents naming another package are only recorded, never started.
        if (component == null || !app.getPackageName().equals(component.getPackageName())) {
            outside.add(intent);
            if (print) System.out.println("[outside] " + intent);
            return;
        }
        // With REORDER_TO_FRONT, an existing screen of the same class is moved to the top instead
        // of a new one being built; the first match from the bottom wins.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) {
            for (Screen screen : stack) {
                if (screen.controller.get().getClass().getName().equals(component.getClassName())) {
                    reorderToFront(screen, intent);
                    return;
                }
            }
        }
        Screen below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null && print) System.out.println(screen());
        // Lifecycle order as on a device: the old top pauses, the new screen is created and
        // resumed, then the old one stops.
        if (below != null) below.controller.pause();
        try {
            @SuppressWarnings({"unchecked", "rawtypes"})
            ActivityController<? extends Activity> controller =
                    Robolectric.buildActivity((Class) Class.forName(component.getClassName()), intent);
            // Pushed before setup, so while its lifecycle runs, top() already returns the new
            // screen.
            stack.add(new Screen(controller, requestCode));
            controller.setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        if (below != null) {
            below.controller.stop();
            // A screen whose manifest entry has noHistory is destroyed and dropped once something
            // covers it, so back never returns to it.
            if (noHistory(below.controller.get())) {
                below.controller.destroy();
                stack.remove(below);
            }
        }
    }

    private void reorderToFront(Screen screen, Intent intent) {
        Screen current = stack.get(stack.size() - 1);
        // The moved screen receives the intent through onNewIntent before it restarts and resumes;
        // the screen it covered stops last.
        if (current != screen) {
            current.controller.pause();
            stack.remove(screen);
            stack.add(screen);
            screen.controller.newIntent(intent).restart().resume();
            current.controller.stop();
        } else {
            // Already on top: the new intent is delivered between a pause and a resume.
            screen.controller.pause().newIntent(intent).resume();
        }
    }

    private boolean noHistory(Activity activity) {
        try {
            // Reads FLAG_NO_HISTORY from the manifest's activity info; any failure of the lookup
            // counts as false.
            return (app.getPackageManager().getActivityInfo(activity.getComponentName(), 0).flags
                    & android.content.pm.ActivityInfo.FLAG_NO_HISTORY) != 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Scans from the top down for the first activity that called finish, removes it and returns
     * true; it returns false when none is finishing. Example: with stack [A, B], B started for
     * request 7 and finishing, B is paused and A gets onActivityResult(7, B's result code, B's
     * data). A then restarts and resumes, and B stops and is destroyed.
     */
    private boolean finishOne() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Screen screen = stack.get(i);
            Activity activity = screen.controller.get();
            if (!activity.isFinishing()) continue;
            boolean wasTop = i == stack.size() - 1;
            stack.remove(i);
            Screen below = i > 0 ? stack.get(i - 1) : null;
            if (wasTop) screen.controller.pause();
            // The result goes to the screen now directly below, and only when the finished one was
            // started for a result.
            if (below != null && screen.requestCode >= 0) {
                shadowOf(below.controller.get()).callOnActivityResult(screen.requestCode,
                        shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
            }
            // When the finished screen was not on top, the top screen is left as it is.
            if (wasTop && below != null) below.controller.restart().resume();
            screen.controller.stop().destroy();
            return true;
        }
        return false;
    }

    /** The texts the top screen shows: its title, visible texts, list rows and web page. */
    public String screen() {
        Activity activity = top();
        StringBuilder out = new StringBuilder("=== " + activity.getClass().getSimpleName());
        if (activity.getTitle() != null) out.append(" \"").append(activity.getTitle()).append('"');
        out.append('\n');
        // The walk starts at the window's decor view, so texts outside the content layout are
        // printed too.
        dump(activity.getWindow().getDecorView(), out, "  ");
        return out.toString();
    }

    private void dump(View view, StringBuilder out, String indent) {
        // Views that are not visible are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                // Trimmed and joined into one line, so each text takes one output line.
                out.append(indent).append(text.toString().trim().replace('\n', ' ')).append('\n');
            }
        } else if (view instanceof WebView) {
            String html = shadowOf((WebView) view).getLastLoadDataWithBaseURL() != null
                    ? shadowOf((WebView) view).getLastLoadDataWithBaseURL().data : null;
            if (html != null) {
                // Style blocks and tags become spaces and runs of whitespace collapse, so
                // "<p>Hi<b>there</b></p>" prints as "Hi there".
                out.append(indent).append("[page] ")
                        .append(html.replaceAll("(?s)<style.*?</style>|<[^>]+>", " ")
                                .replaceAll("\\s+", " ").trim()).append('\n');
            }
        } else if (view instanceof AdapterView) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            int count = adapter == null ? 0 : adapter.getCount();
            // A list prints its adapter's count and every row, whether on screen or not. Each row
            // is built fresh by getView and dumped into a line of its own, with its texts joined
            // by " | ".
            out.append(indent).append("[list of ").append(count).append("]\n");
            for (int i = 0; i < count; i++) {
                View row = adapter.getView(i, null, (ViewGroup) view);
                StringBuilder line = new StringBuilder();
                dump(row, line, "");
                out.append(indent).append("  ").append(i).append(": ")
                        .append(line.toString().trim().replace("\n", " | ")).append('\n');
            }
            // Returning here keeps the list's child views from printing the same rows a second
            // time.
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children are indented one more space than their parent.
                dump(group.getChildAt(i), out, indent + " ");
            }
        }
    }
}
