/*
 * Adds no behaviour. Only the inflation constructor is declared, so it cannot be built in code
 * from a Context alone.
 */
package ru.tornevio.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * SwipeRefreshLayout inflated from the layouts (R.id.swipe_container).
 */
public class CustomSwipeToRefresh extends SwipeRefreshLayout {

    public CustomSwipeToRefresh(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
