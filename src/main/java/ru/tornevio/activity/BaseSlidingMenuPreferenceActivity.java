/*
 * A preference-screen base activity with the same sliding menu behind the content and a custom
 * action bar whose home block toggles the menu or acts as Back. onCreate loads the menu frame,
 * hands the SlidingMenu to a SlidingMenuController, sets MODE_OPEN_MENU, restyles the preference
 * list and applies the orientation preference. Unlike BaseSlidingMenuActivity, it unlocks
 * orientation with FULL_SENSOR, refreshes only orientation on resume and keeps no reference to the
 * title view, so the title is set once. The mode must be set before initCustomActionBarWithTitle,
 * because it is read only when initHomeBlockLayout wires the home block.
 */
package ru.tornevio.activity;

import android.app.ActionBar;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingPreferenceActivity;

import ru.tornevio.R;
import ru.tornevio.menu.SlidingMenuController;
import ru.tornevio.menu.SlidingMenuInterface;
import ru.tornevio.util.SLog;

public class BaseSlidingMenuPreferenceActivity extends SlidingPreferenceActivity
        implements SlidingMenuInterface{


    public static final int MODE_OPEN_MENU = 0;
    public static final int MODE_BACK = 1;
    protected LinearLayout homeBlockLayout;

    SlidingMenu slidingMenu;
    SlidingMenuController slidingMenuController;

    /**
     * Starts at 0, which equals MODE_OPEN_MENU, and is read only in initHomeBlockLayout.
     */
    private int actionBarBackPressMode;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // установка бокового меню
        setBehindContentView(R.layout.menu_frame);

        // конфигурация сайдбара
        slidingMenu = getSlidingMenu();
        slidingMenuController = new SlidingMenuController(this);
        // The controller must exist before onConfigurationChanged calls setMenuWidth on it.
        slidingMenuController.init(slidingMenu);

        getActionBar().setDisplayHomeAsUpEnabled(false);

        setActionBarBackPressMode(MODE_OPEN_MENU);
        // Gives the preference list a white background and removes its padding.
        getListView().setBackgroundColor(Color.parseColor("#FFFFFF"));
        getListView().setPadding(0, 0, 0, 0);

        applyOrientationSettings();
    }

    protected void applyOrientationSettings() {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing preference counts as true; false locks the screen to portrait, true lets the
        // sensor pick any of the four orientations.
        if (!sp.getBoolean(getString(R.string.settings_auto_orientation), true)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        SLog.d("HITECH", "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
        // Recomputes the menu width after a configuration change such as a rotation.
        slidingMenuController.setMenuWidth();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reapplying here makes a changed orientation setting take effect when the screen returns.
        applyOrientationSettings();
    }

    protected void initCustomActionBarWithTitle(int mTitleRes) {
        initCustomActionBarWithTitle(getResources().getString(mTitleRes));
    }

    protected void setActionBarBackPressMode(int mActionBarBackPressMode) {
        actionBarBackPressMode = mActionBarBackPressMode;

    }
    public void initHomeBlockLayout()
    {
        SLog.d("HITECH", "initHomeBlockLayout mode " + actionBarBackPressMode);

        // Before initCustomActionBarWithTitle the field is null, so an early call only logs and
        // returns.
        if ( null == homeBlockLayout ) {
            SLog.d("HITECH", "initHomeBlockLayout no homeBlockLayout");
            return;
        }

        ImageView backArrow = (ImageView)findViewById(R.id.back_arrow);

        // Each call replaces the click listener, so calling again after changing the mode rewires
        // the tap; any value other than MODE_OPEN_MENU gives the back arrow.
        switch ( actionBarBackPressMode ) {
            case MODE_OPEN_MENU:
                backArrow.setImageResource(R.drawable.home_arrow);
                backArrow.setPadding(0, 0, 0, 0);

                homeBlockLayout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        SLog.d("HITECH", "initHomeBlockLayout toggle ");
                        slidingMenu.toggle();
                    }
                });
                break;

            case MODE_BACK:
            default:
                backArrow.setImageResource(R.drawable.action_bar_arrow_selector);
                // getDimension returns pixels as a float; the int cast drops the fraction.
                backArrow.setPadding((int)getResources().getDimension(R.dimen.actionbar_back_arrow_padding_left), 0, 0, 0);

                homeBlockLayout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        SLog.d("HITECH", "initHomeBlockLayout onBackPressed ");
                        onBackPressed();
                    }
                });
                break;
        }

        backArrow.requestLayout();


    }

    protected void initCustomActionBarWithTitle(String mTitle) {


        ActionBar actionBar = getActionBar();


        actionBar.setCustomView(R.layout.custom_action_bar);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);

        // The lookup goes through the activity and depends on the custom view having just been
        // set.
        homeBlockLayout = (LinearLayout)findViewById(R.id.home_block);
        initHomeBlockLayout();

        // Held only as a local, so this class offers no later way to change the title.
        TextView actionBarTitle = (TextView)findViewById(R.id.ab_text);
        actionBarTitle.setText(mTitle);
    }

    @Override
    public void onSlidingMenuButtonClick(View view) {
        slidingMenuController.onSlidingMenuButtonClick(view);

    }

    @Override
    public void setActiveMenuItem(int menu_item_id)
    {
        slidingMenuController.setActiveMenuItem(menu_item_id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // A tap on the home item toggles the menu and is reported as consumed.
                toggle();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
