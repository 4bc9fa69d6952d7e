/*
 * Supplies a new fragment for each of the two pager pages, chosen by page position.
 */
package ru.tornevio.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import ru.tornevio.activity.AuthTabActivity;
import ru.tornevio.fragment.AuthFragment;
import ru.tornevio.fragment.RegistrationFragment;

/**
 * Pages of AuthTabActivity: login at TAB_AUTH, registration at TAB_REG.
 */
public class AuthTabsAdapter extends FragmentPagerAdapter {

    public AuthTabsAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case AuthTabActivity.TAB_REG:
                return new RegistrationFragment();
            case AuthTabActivity.TAB_AUTH:
            // Any position other than TAB_REG, including TAB_AUTH, falls through to the login
            // fragment.
            default:
                return new AuthFragment();
        }
    }

    @Override
    public int getCount() {
        // Must stay equal to the number of pages the switch tells apart; the pager only asks for
        // positions 0 to getCount() - 1.
        return 2;
    }

}
