// Stand-in for the SlidingMenu library's SlidingFragmentActivity: a FragmentActivity with a side menu over its content.
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends FragmentActivity {

    private SlidingMenu mSlidingMenu;

    public void setBehindContentView(int layoutResID) {
        mSlidingMenu = new SlidingMenu(this);
        getLayoutInflater().inflate(layoutResID, mSlidingMenu, true);
        attachSlidingMenu();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Setting the content empties the content frame, so the menu goes back on top of it.
        if (mSlidingMenu != null) {
            attachSlidingMenu();
        }
    }

    public SlidingMenu getSlidingMenu() {
        return mSlidingMenu;
    }

    public void toggle() {
        mSlidingMenu.toggle();
    }

    /**
     * The menu is added on top of the content frame, filling it, whereas the library slides the
     * content aside to reveal the menu behind it.
     */
    private void attachSlidingMenu() {
        ViewGroup content = (ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content);
        if (mSlidingMenu.getParent() != null) {
            ((ViewGroup) mSlidingMenu.getParent()).removeView(mSlidingMenu);
        }
        content.addView(mSlidingMenu, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
