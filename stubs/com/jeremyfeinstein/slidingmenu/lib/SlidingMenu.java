// Stand-in for the SlidingMenu library view: holds the menu views, shown or hidden by toggle.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    public static final int TOUCHMODE_MARGIN = 0;

    public interface CanvasTransformer {
        void transformCanvas(Canvas canvas, float percentOpen);
    }

    private int mBehindWidth;
    private int mTouchModeAbove;
    private CanvasTransformer mTransformer;

    public SlidingMenu(Context context) {
        super(context);
        // The menu starts hidden.
        setVisibility(GONE);
    }

    public void toggle() {
        toggle(true);
    }

    /**
     * The animate flag is ignored and the menu only shows or hides, where the library slides it
     * open.
     */
    public void toggle(boolean animate) {
        setVisibility(getVisibility() == VISIBLE ? GONE : VISIBLE);
    }

    public void setBehindWidth(int width) {
        mBehindWidth = width;
    }

    public void setTouchModeAbove(int mode) {
        mTouchModeAbove = mode;
    }

    public void setBehindCanvasTransformer(CanvasTransformer transformer) {
        mTransformer = transformer;
    }
}
