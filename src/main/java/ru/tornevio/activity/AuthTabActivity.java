/*
 * Presents login and registration as two pages of a ViewPager backed by AuthTabsAdapter, with two
 * buttons acting as tabs. A button click moves the pager with smooth scrolling. The page-change
 * listener then sets the action-bar title and the selected button, so swipes and clicks end in the
 * same state. The analytics counter resumes and pauses with the screen.
 */
package ru.tornevio.activity;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import com.yandex.metrica.Counter;

import ru.tornevio.R;
import ru.tornevio.adapter.AuthTabsAdapter;

public class AuthTabActivity extends BaseSlidingMenuActivity {
    Button authButton;
    Button regButton;
    ViewPager mViewPager;
    ActionBar.Tab AuthTab;
    ActionBar.Tab RegTab;
    FragmentPagerAdapter fragmentPagerAdapter;

    /**
     * Page indices used by the tab buttons. onPageSelected uses the same values as the literals 0
     * and 1.
     */
    public static final int TAB_AUTH = 0;
    public static final int TAB_REG = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acticity_auth_tabs);

        initCustomActionBarWithTitle(R.string.auth_btn_auth_text);
        fragmentPagerAdapter = new AuthTabsAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.auth_pager);
        mViewPager.setAdapter(fragmentPagerAdapter);
        // Fires for swipes and for setCurrentItem calls from the buttons. Indices other than 0 and
        // 1 change nothing.
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {
                switch (i) {
                    case 0:
                        setActionBarTitle(R.string.auth_btn_auth_text);
                        setActiveTab(0);
                        break;
                    case 1:
                        setActionBarTitle(R.string.auth_btn_reg_text);
                        setActiveTab(1);
                        break;
                }
            }
        });

        initCustomTabs();
    }

    /**
     * Не забудем привести в соответствие страницу, таб и активный таб.
     */
    private void initCustomTabs() {
        authButton = (Button) findViewById(R.id.auth_tab);
        regButton = (Button) findViewById(R.id.reg_tab);

        authButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewPager.setCurrentItem(TAB_AUTH, true);
            }
        });

        regButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewPager.setCurrentItem(TAB_REG, true);
            }
        });

        // onPageSelected does not fire for the initial page, so the first tab is marked here.
        setActiveTab(TAB_AUTH);
    }

    private void setActiveTab(int tab) {
        // The pager listener is set before initCustomTabs finds the buttons, so a page change that
        // comes earlier is ignored instead of failing.
        if (authButton != null && regButton != null) {
            switch (tab) {
                case TAB_AUTH:
                    regButton.setSelected(false);
                    authButton.setSelected(true);
                    break;
                case TAB_REG:
                    regButton.setSelected(true);
                    authButton.setSelected(false);
                    break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Counter.sharedInstance().onResumeActivity(this);
    }


    @Override
    protected void onPause() {
        super.onPause();
        Counter.sharedInstance().onPauseActivity(this);
    }
}
