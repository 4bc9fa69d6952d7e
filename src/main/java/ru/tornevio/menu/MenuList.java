package ru.tornevio.menu;

import android.support.v4.app.Fragment;

/**
 * Page fragment that BaseSlidingMenuActivity.BasePagerAdapter starts with.
 */
public class MenuList extends Fragment {
}
