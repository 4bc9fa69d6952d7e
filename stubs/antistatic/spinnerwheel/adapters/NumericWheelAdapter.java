// Stand-in for android-spinnerwheel's NumericWheelAdapter: the numbers min..max as formatted item texts.
package antistatic.spinnerwheel.adapters;

import android.content.Context;

public class NumericWheelAdapter {

    private int mMinValue;
    private int mMaxValue;
    private String mFormat;
    private int mItemResourceId;
    private int mItemTextResourceId;

    public NumericWheelAdapter(Context context, int minValue, int maxValue, String format) {
        mMinValue = minValue;
        mMaxValue = maxValue;
        mFormat = format;
    }

    /**
     * Only stored: this stub builds no item views, unlike the library adapter, which inflates this
     * layout for each item.
     */
    public void setItemResource(int itemResourceId) {
        mItemResourceId = itemResourceId;
    }

    public void setItemTextResource(int itemTextResourceId) {
        mItemTextResourceId = itemTextResourceId;
    }

    public CharSequence getItemText(int index) {
        // An index outside min..max has no text.
        if (index < 0 || index > mMaxValue - mMinValue) {
            return null;
        }
        int value = mMinValue + index;
        return mFormat != null ? String.format(mFormat, value) : Integer.toString(value);
    }
}
