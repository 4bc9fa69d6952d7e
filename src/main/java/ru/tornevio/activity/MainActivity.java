/*
 * Sets up the all-news screen and zeroes the stored push-notification count whenever the activity
 * is reached by an intent flagged with GCMIntentService.GCM_MSGS. Both onCreate and onNewIntent
 * pass through resetGCMCount, so a cold start and a return to the running activity clear the
 * counter the same way.
 */
package ru.tornevio.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import eu.branebex.labs.android.robotools.settings.RTPrefs;

import ru.tornevio.GCMIntentService;
import ru.tornevio.R;

/**
 * Main news screen: AllNewsFragment comes with R.layout.activity_main.
 */
public class MainActivity extends BasicNewsListActivity {

    public MainActivity() {
        super(0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added, so this has to come
        // before super.onCreate and setContentView; requesting it later throws.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        bar = getActionBar();
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

        setActiveMenuItem(R.id.slider_menu_news);
        initCustomActionBarWithTitle(R.string.all_news_tab_name);

        resetGCMCount(getIntent());
    }

    /**
     * The side menu brings this activity forward with LOAD_LOCAL; the fragment reads it from
     * getIntent().
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent would keep returning the intent that first created the
        // activity.
        setIntent(intent);
        resetGCMCount(intent);
    }

    /**
     * Opened from a news push: the pushes counted so far are seen.
     */
    private void resetGCMCount(Intent intent) {
        if (intent.getBooleanExtra(GCMIntentService.GCM_MSGS, false)) {
            RTPrefs prefs = RTPrefs.getDefault(this);
            // Writing only when the count is above zero skips a preference write when it is
            // already 0.
            if (prefs.getInt(R.string.pref_msg_notification_count, 0) > 0) {
                prefs.setInt(R.string.pref_msg_notification_count, 0);
            }
        }
    }
}
