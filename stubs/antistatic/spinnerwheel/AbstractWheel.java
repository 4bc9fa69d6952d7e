// Stand-in for android-spinnerwheel's AbstractWheel: a wheel view that holds its current item.
package antistatic.spinnerwheel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public abstract class AbstractWheel extends View {

    private int mCurrentItem;

    public AbstractWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Always 0 here, since this stub has no setCurrentItem.
     */
    public int getCurrentItem() {
        return mCurrentItem;
    }
}
