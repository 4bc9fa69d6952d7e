/*
 * Lets the user pick an hour range by stepping two hours, "from" and "to". Each value lives in a
 * Calendar and is shown as text. Plus and minus buttons change the hour through Calendar.add. One
 * shared listener per direction tells the two bounds apart by view id. After each step the
 * displays are refreshed and the optional callback runs. A step that would land on the other
 * bound's hour moves one hour further, so stepping never makes the two equal. Callers read the
 * result back from the display text.
 */
package ru.tornevio.widget;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

import ru.tornevio.R;

public class TimePicker extends LinearLayout {

    private View myPickerView;
    private Button hour_plus_from;
    private TextView hour_display_from;
    private Button hour_minus_from;
    private Button hour_plus_to;
    private TextView hour_display_to;
    private Button hour_minus_to;
    /**
     * Only HOUR_OF_DAY of these calendars is read or shown.
     */
    private Calendar calFrom;
    private Calendar calTo;
    private Context context;
    public interface Callback {
        public void onClick();
    }
    private Callback callback;

    public Calendar getCalFrom() {
        return calFrom;
    }

    public void setCalFrom(Integer calFromH) {
        // A null hour leaves the "from" calendar as it was but still refreshes both displays.
        if(calFromH!=null) {
            calFrom.set(Calendar.HOUR_OF_DAY, calFromH);
        }
        initData();

    }

    public Calendar getCalTo() {
        return calTo;
    }

    public void setCalTo(Integer calToH) {
        if(calToH!=null) {
            calTo.set(Calendar.HOUR_OF_DAY, calToH);
        } else {
            // With no hour given, "to" moves forward one hour, e.g. from 14 to 15. If "to" still
            // holds the current time, this puts it an hour after "from".
            calTo.add(Calendar.HOUR_OF_DAY, 1);
        }
        initData();
    }

    public TimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        // init runs before the context field is set. That field is needed only by
        // getTitleTimeInterval.
        init(context);
        this.context = context;
    }

    private void init(Context mContext) {
        LayoutInflater myLayoutInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        myPickerView = myLayoutInflater.inflate(R.layout.timepicker, null);
        this.addView(myPickerView);
        initializeReference();
    }

    private void initializeReference() {
        // Initialize the button plus
        hour_plus_from = (Button) myPickerView.findViewById(R.id.hour_plus_from);
        hour_plus_from.setOnClickListener(hour_plus_listener);

        // Initialize the display
        hour_display_from = (TextView) myPickerView.findViewById(R.id.hour_display_from);

        // Initialize the button minus
        hour_minus_from = (Button) myPickerView.findViewById(R.id.hour_minus_from);
        hour_minus_from.setOnClickListener(hour_minus_listener);

        // Initialize the button plus
        hour_plus_to = (Button) myPickerView.findViewById(R.id.hour_plus_to);
        hour_plus_to.setOnClickListener(hour_plus_listener);

        // Initialize the display
        hour_display_to = (TextView) myPickerView.findViewById(R.id.hour_display_to);

        // Initialize the button minus
        hour_minus_to = (Button) myPickerView.findViewById(R.id.hour_minus_to);
        hour_minus_to.setOnClickListener(hour_minus_listener);

        // get instance of a calendar
        calFrom = Calendar.getInstance();
        // Both bounds start at the current hour until a setter or a button changes them.
        calTo = Calendar.getInstance();

        initData();

        // set numeric filter on text displays
        initFilterNumericDigit();

    }

    private void initData() {

        // initialize the hour display
        hour_display_from.setText(String.valueOf(calFrom.get(Calendar.HOUR_OF_DAY)));
        hour_display_to.setText(String.valueOf(calTo.get(Calendar.HOUR_OF_DAY)));
    }

    // sets the numeric filter on both hour displays
    private void initFilterNumericDigit() {
        try {
            hour_display_from.setFilters(new InputFilter[] { new InputFilterMinMax(
                    0, 23) });
            hour_display_to.setFilters(new InputFilter[] { new InputFilterMinMax(
                    0, 23) });
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Starts both bounds again from the current time. It sets the filters afresh and refreshes the
     * displays twice, once through initData and once through sendToDisplay.
     */
    public void reset() {

        // get instance of a calendar
        calFrom = Calendar.getInstance();
        calTo = Calendar.getInstance();


        // set numeric filter on text displays
        initFilterNumericDigit();

        initData();
        sendToDisplay();
    }

    public String getTitleTimeInterval() {
        // Parses the displayed text. A display that does not hold an integer makes Integer.valueOf
        // throw NumberFormatException.
        int hoursFrom = Integer.valueOf(hour_display_from.getText().toString());
        int hoursTo = Integer.valueOf(hour_display_to.getText().toString());
        String newTitle = context.getResources().getString(R.string.dialog_title_notification);
        // Single-digit hours get a leading zero, so 7 becomes "07" and 12 stays "12". Both padded
        // strings then fill the placeholders of the title resource.
        String from = String.format(hoursFrom>9?"%d":"0%d",hoursFrom);
        String to = String.format(hoursTo>9?"%d":"0%d",hoursTo);
        return String.format(newTitle, from, to);
    }

    public String getFromTime () {
        return hour_display_from.getText().toString();
    }
    public String getToTime () {
        return hour_display_to.getText().toString();
    }

    private void sendToDisplay() {

        // initialize the hour display
        hour_display_from.setText(String.valueOf(calFrom.get(Calendar.HOUR_OF_DAY)));
        hour_display_to.setText(String.valueOf(calTo.get(Calendar.HOUR_OF_DAY)));
    }

    // here we have created an private class for numeric filter
    private class InputFilterMinMax implements InputFilter {

        private int min, max;

        public InputFilterMinMax(int min, int max) {
            this.min = min;
            this.max = max;
        }

        public InputFilterMinMax(String min, String max) {
            this.min = Integer.parseInt(min);
            this.max = Integer.parseInt(max);
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {
            try {
                // The candidate value is the existing text followed by the new text. For example,
                // dest "2" plus source "5" gives 25, which is outside 0..23 and is rejected.
                // Returning null keeps the input unchanged, while "" drops it. Text that is not a
                // number is also dropped.
                int input = Integer.parseInt(dest.toString() + source.toString());
                if (isInRange(min, max, input))
                    return null;
            } catch (NumberFormatException nfe) {
            }
            return "";
        }

        private boolean isInRange(int a, int b, int c) {
            // Accepts the bounds in either order, so (0, 23) and (23, 0) describe the same range.
            return b > a ? c >= a && c <= b : c >= b && c <= a;
        }
    }

    // this is an OnClickListener; skips the hour already taken by the other bound
    View.OnClickListener hour_plus_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // If "to" is 0 and "from" is 23, a single step would wrap "from" to 0. So it moves
                // two hours, to 1. Elsewhere, 5 with "to" at 6 steps to 7, skipping 6.
                case R.id.hour_plus_from: {
                    if (calTo.get(Calendar.HOUR_OF_DAY)==0 && calFrom.get(Calendar.HOUR_OF_DAY)==23) {
                        calFrom.add(Calendar.HOUR_OF_DAY, 2);
                    } else {
                        calFrom.add(Calendar.HOUR_OF_DAY, (calFrom.get(Calendar.HOUR_OF_DAY)+1)!=calTo.get(Calendar.HOUR_OF_DAY)?1:2);
                    }
                    break;
                }
                case R.id.hour_plus_to: {
                    // Mirror of the case above: "from" at 0 and "to" at 23 sends "to" to 1.
                    // Otherwise "to" steps past the hour held by "from".
                    if (calFrom.get(Calendar.HOUR_OF_DAY)==0 && calTo.get(Calendar.HOUR_OF_DAY)==23) {
                        calTo.add(Calendar.HOUR_OF_DAY, 2);
                    } else {
                        calTo.add(Calendar.HOUR_OF_DAY, (calTo.get(Calendar.HOUR_OF_DAY)+1)!=calFrom.get(Calendar.HOUR_OF_DAY)?1:2);
                    }
                    break;
                }
            }
            // Displays are rewritten from the calendars so both show the new hours before the
            // callback runs.
            sendToDisplay();
            if(callback != null) {
                callback.onClick();
            }
        }
    };

    // this is an OnClickListener; skips the hour already taken by the other bound
    View.OnClickListener hour_minus_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.hour_minus_from:  {
                    // Wrap case for stepping down: "from" at 0 would become 23, the hour held by
                    // "to". It moves to 22 instead.
                    if (calTo.get(Calendar.HOUR_OF_DAY)==23 && calFrom.get(Calendar.HOUR_OF_DAY)==0) {
                        calFrom.add(Calendar.HOUR_OF_DAY, -2);
                    } else {
                        calFrom.add(Calendar.HOUR_OF_DAY, (calFrom.get(Calendar.HOUR_OF_DAY)-1)!=calTo.get(Calendar.HOUR_OF_DAY)?-1:-2);
                    }
                    break;
                }
                case R.id.hour_minus_to: {
                    // "to" at 0 would wrap to 23, the hour held by "from", so it goes to 22.
                    // Otherwise, "to" at 9 with "from" at 8 steps to 7.
                    if (calTo.get(Calendar.HOUR_OF_DAY)==0 && calFrom.get(Calendar.HOUR_OF_DAY)==23) {
                        calTo.add(Calendar.HOUR_OF_DAY, -2);
                    } else {
                        calTo.add(Calendar.HOUR_OF_DAY, (calTo.get(Calendar.HOUR_OF_DAY)-1)!=calFrom.get(Calendar.HOUR_OF_DAY)?-1:-2);
                    }
                    break;
                }
            }
            sendToDisplay();
            if(callback != null) {
                callback.onClick();
            }
        }
    };

    /**
     * The callback runs after every plus or minus step. Passing null turns notifications off.
     */
    public void setCallback(Callback callback) {
        this.callback = callback;
    }
}
