/*
 * Both touch hooks check isLocked first. setLocked can be called at any time and takes effect from
 * the next touch event.
 */
package ru.tornevio.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager that can be locked on its page: while locked it does not take touch events, so it
 * cannot be swiped. It also drops the IllegalArgumentException that zoomable pages (PhotoView)
 * can raise in onInterceptTouchEvent.
 */
public class HackyViewPager extends ViewPager {

    /**
     * False by default, so a new pager can be swiped as usual.
     */
    private boolean isLocked;

    public HackyViewPager(Context context) {
        super(context);
    }

    public HackyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (isLocked) {
            // Returning false passes the touch on to the child page, so a zoomed image still gets
            // its gestures.
            return false;
        }
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // The failure is treated as not intercepting, which leaves the event to the child
            // instead of crashing.
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Short-circuit: while locked, super.onTouchEvent is never called, so the pager neither
        // drags nor settles pages.
        return !isLocked && super.onTouchEvent(event);
    }

    public boolean isLocked() {
        return isLocked;
    }

    public void setLocked(boolean isLocked) {
        this.isLocked = isLocked;
    }

}
