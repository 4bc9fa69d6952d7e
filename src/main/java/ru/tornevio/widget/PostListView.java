/*
 * Extends a list with a loading footer and hands mostly sideways drags to its rows. The
 * constructor inflates the footer once and shows it straight away. Later calls to showLoading add
 * or remove that same view. During each touch gesture, onInterceptTouchEvent adds up the
 * horizontal and vertical travel. Once the horizontal total is larger, it stops taking the touch
 * from the children.
 */
package ru.tornevio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import ru.tornevio.R;
import ru.tornevio.util.SLog;

public class PostListView extends ListView {

    public static Integer ScrollDelay = 5;

    private LinearLayout mLoadingFooter;

    public PostListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent so it can be attached as a footer. Keeping the reference lets
        // showLoading remove the exact view it added.
        mLoadingFooter = (LinearLayout) inflater.inflate(R.layout.news_list_loading, null);
        SLog.d("HITECH", "Add footer");
        showLoading(true);

        setFadingEdgeLength(0);

    }

    public void showLoading(boolean b) {

        if (b) {
            // The count covers every footer, not only this one. So the loading view is added at
            // most once, and is not added if any other footer is already present.
            if (getFooterViewsCount() == 0) {
                addFooterView(mLoadingFooter);
            }
        } else {
            if (getFooterViewsCount() > 0) {
                removeFooterView(mLoadingFooter);
            }
        }
    }

    private GestureDetector mGestureDetector;
    View.OnTouchListener mGestureListener;

    private float xDistance, yDistance, lastX, lastY;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new gesture starts at ACTION_DOWN, so totals from the previous gesture are
                // cleared here.
                xDistance = yDistance = 0f;
                lastX = ev.getX();
                lastY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                final float curX = ev.getX();
                final float curY = ev.getY();
                // Absolute steps are summed, so back-and-forth motion still counts. Moves of +10
                // then -10 in x give xDistance 20 while the net change is 0.
                xDistance += Math.abs(curX - lastX);
                yDistance += Math.abs(curY - lastY);
                lastX = curX;
                lastY = curY;
                // leave mostly horizontal gestures to the children
                if (xDistance > yDistance)
                    return false;
        }

        // Vertical-dominant moves and every other action fall through to the normal ListView
        // interception.
        return super.onInterceptTouchEvent(ev);
    }

}
