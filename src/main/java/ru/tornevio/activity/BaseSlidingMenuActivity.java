/*
 * A base activity that puts a sliding side menu behind its content and shows a custom action bar
 * whose home block either toggles that menu or acts as Back. onCreate loads the menu frame, hands
 * the SlidingMenu to a SlidingMenuController, sets MODE_OPEN_MENU and applies the orientation
 * preference; onResume refreshes the controller's user info and reapplies orientation. The
 * back-press mode is read only when initHomeBlockLayout runs, so it has to be set before
 * initCustomActionBarWithTitle, or initHomeBlockLayout must be called again afterwards. Menu
 * button clicks and active-item changes are passed straight to the controller, and a nested pager
 * adapter serves fragments from a list.
 */
package ru.tornevio.activity;

import android.app.ActionBar;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import java.util.ArrayList;
import java.util.List;

import ru.tornevio.R;
import ru.tornevio.menu.MenuList;
import ru.tornevio.menu.SlidingMenuController;
import ru.tornevio.menu.SlidingMenuInterface;
import ru.tornevio.util.SLog;

public class BaseSlidingMenuActivity extends SlidingFragmentActivity
        implements SlidingMenuInterface{


    /**
     * initHomeBlockLayout treats every value other than MODE_OPEN_MENU the way it treats
     * MODE_BACK.
     */
    public static final int MODE_OPEN_MENU = 0;
    public static final int MODE_BACK = 1;
    /**
     * Stays null until initCustomActionBarWithTitle runs, which is why setActionBarTitle checks
     * it.
     */
    TextView actionBarTitle;
    protected LinearLayout homeBlockLayout;
    protected ProgressBar actionBarProgressBar;

    SlidingMenu slidingMenu;
    SlidingMenuController slidingMenuController;

    /**
     * Starts at 0, which equals MODE_OPEN_MENU, before onCreate sets it explicitly.
     */
    private int actionBarBackPressMode;

    public BaseSlidingMenuActivity(int mTitleRes) {
    }

    public BaseSlidingMenuActivity() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added, so this comes ahead of
        // super.onCreate and the behind view.
        requestWindowFeature(Window.FEATURE_PROGRESS);
        super.onCreate(savedInstanceState);

        // установка бокового меню
        setBehindContentView(R.layout.menu_frame);

        // конфигурация сайдбара
        slidingMenu = getSlidingMenu();
        // The controller must exist before onResume and onConfigurationChanged, which call
        // updateUserInfo and setMenuWidth on it.
        slidingMenuController = new SlidingMenuController(this);
        slidingMenuController.init(slidingMenu);

        // The custom home block stands in for the standard Up indicator.
        getActionBar().setDisplayHomeAsUpEnabled(false);

        setActionBarBackPressMode(MODE_OPEN_MENU);

        applyOrientationSettings();

    }

    protected void applyOrientationSettings() {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing preference counts as true; false locks the screen to portrait, true follows
        // the user's rotation setting. It runs in onCreate and onResume, so a change made in
        // settings applies on return.
        if (!sp.getBoolean(getString(R.string.settings_auto_orientation), true)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        SLog.d("HITECH", "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
        // Recomputes the menu width, for example after a rotation changes the screen width.
        slidingMenuController.setMenuWidth();
    }

    protected void initCustomActionBarWithTitle(int mTitleRes) {
        initCustomActionBarWithTitle(getResources().getString(mTitleRes));
    }
    protected void setActionBarBackPressMode(int mActionBarBackPressMode) {
        SLog.d("HITECH", "setActionBarBackPressMode " + mActionBarBackPressMode);
        actionBarBackPressMode = mActionBarBackPressMode;

    }

    protected void setActionBarTitle(int mTitleRes) {
            setActionBarTitle(getResources().getString(mTitleRes));
    }

    protected void setActionBarTitle(String mTitle) {
        if ( null != actionBarTitle ) {
            actionBarTitle.setText(mTitle);
        }
    }

    protected void initCustomActionBarWithTitle(String mTitle) {


        ActionBar actionBar = getActionBar();


        // The ids home_block and ab_text are found through the activity, so these lookups only
        // work after the custom view is in the window.
        actionBar.setCustomView(R.layout.custom_action_bar);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);

        homeBlockLayout = (LinearLayout)findViewById(R.id.home_block);
        initHomeBlockLayout();

        actionBarTitle = (TextView)findViewById(R.id.ab_text);
        actionBarTitle.setText(mTitle);
    }

    public void setActionBarProgressBarVisibility(boolean isVisible)
    {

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
        // the tap. For example, MODE_BACK gives the selector arrow and a tap that calls
        // onBackPressed.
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

        // Asks for a new layout pass so that the changed padding is measured.
        backArrow.requestLayout();


    }

    @Override
    protected void onResume() {
        super.onResume();

        slidingMenuController.updateUserInfo();
        applyOrientationSettings();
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

    // закладки
    public class BasePagerAdapter extends FragmentPagerAdapter {
        /**
         * The list order gives the page positions: index 0 is the first page.
         */
        private List<Fragment> mFragments = new ArrayList<Fragment>();
        private ViewPager mPager;

        public BasePagerAdapter(FragmentManager fm, ViewPager vp) {
            super(fm);
            mPager = vp;
            // The pager is bound while the list is still empty, so it first sees a count of zero
            // and then one change per added tab.
            mPager.setAdapter(this);

            // Starts with three MenuList pages at positions 0, 1 and 2.
            for (int i = 0; i < 3; i++) addTab(new MenuList());
        }

        public void addTab(Fragment f) {
            mFragments.add(f);
            // the pager already holds this adapter and must hear of each change of its count
            notifyDataSetChanged();
        }

        @Override
        public Fragment getItem(int position) {
            // The position must lie between 0 and size minus one, otherwise the list throws
            // IndexOutOfBoundsException.
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }
    }

}
