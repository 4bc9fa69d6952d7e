/*
 * Hides an action bar as a ScrollView is scrolled down and shows it again after a sharp upward
 * scroll. The constructor shows the bar first and reads the theme's action bar height in pixels.
 * onScrollChanged compares each new scroll offset with the last recorded one. It records the new
 * offset only when it acts on the change or scrolling went down. Small upward moves are not
 * recorded, so their distance accumulates until it passes the bar height.
 */
package ru.tornevio.widget;

import android.app.ActionBar;
import android.content.Context;
import android.content.res.TypedArray;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

import ru.tornevio.util.SLog;

public class ScrollViewListenerHideActionBar implements ViewTreeObserver.OnScrollChangedListener {

    private float previousScrollY = 0;
    private ScrollView scrollView;
    private ActionBar actionBar;
    private float actionBarHeight;
    private int iteration;

    public static int iter_count = 0;

    public ScrollViewListenerHideActionBar(Context ctx,
                                          ScrollView scrollView,
                                          ActionBar actionBar
    ) {
        SLog.d("HITECH", "ScrollViewListenerHideActionBar");
        // Each instance takes the next number from the static counter; the number appears only in
        // log output.
        iteration = ++iter_count;
        this.scrollView = scrollView;
        this.actionBar = actionBar;
        this.actionBar.show();
        TypedArray styledAttributes = ctx.getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
        // Falls back to 0 when the theme defines no actionBarSize.
        this.actionBarHeight = styledAttributes.getDimension(0, 0);
        styledAttributes.recycle();

    }

    @Override
    public void onScrollChanged() {
        float y = scrollView.getScrollY();//for verticalScrollView

        if (y != previousScrollY) {
            SLog.d("HITECH", "onScrollChanged(" + iteration + ") y: "+y+", previousScrollY: "+previousScrollY);
            // Example with height 112: previous 500, y 450 gives a 50 px rise and returns with
            // previous still 500. A later y of 380 is 120 px above 500, so the bar shows and 380
            // is recorded.
            if (y < (previousScrollY)) {
                //toolbar is scrolling up
                if (previousScrollY-y>actionBarHeight) { // GESTURE UP
                    if (!actionBar.isShowing())
                        actionBar.show();
                } else {
                    return;
                }
            } else {
                //toolbar is scrolling down
                if (y >= actionBarHeight) {
                    if (actionBar.isShowing()) {
                        actionBar.hide();
                    }
                }
            }

            previousScrollY = y;
        }
    }
}
