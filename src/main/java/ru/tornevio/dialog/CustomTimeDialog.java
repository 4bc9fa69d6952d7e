/*
 * A dialog for picking a time interval with the project's TimePicker widget, titled with that
 * interval. On creation it loads the saved start and end from default shared preferences into the
 * picker and sets the title; each picker click refreshes the title. Callers attach Yes and No
 * listeners and read the chosen values through getFromTime and getToTime.
 */
package ru.tornevio.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import ru.tornevio.R;
import ru.tornevio.util.TypefaceUtil;
import ru.tornevio.widget.TimePicker;

public class CustomTimeDialog extends Dialog {

    private Context context;

    private TextView title;

    private Button yesButton;
    private Button noButton;

    private TimePicker timePicker;

    /**
     * Keeps the title in step with the picker each time it reports a click.
     */
    private TimePicker.Callback callback = new TimePicker.Callback() {
        @Override
        public void onClick() {
            setTitleDialog(timePicker.getTitleTimeInterval());
        }
    };

    /**
     * Stored strings used when timeFrom or timeTo has no saved value; they must parse as integers.
     */
    public static final String TIME_FROM_DEF = "23";
    public static final String TIME_TO_DEF = "10";

    public CustomTimeDialog(Context context) {

        super(context);
        this.context = context;

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.custom_time_dialog_layout);

        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        initView();
        setFonts();
    }

    private void initView() {
        title = (TextView) findViewById(R.id.custom_time_dialog_title);
        yesButton = (Button) findViewById(R.id.custom_time_dialog_yes_button);
        noButton = (Button) findViewById(R.id.custom_time_dialog_no_button);
        timePicker = (TimePicker) findViewById(R.id.custom_time_dialog_timePicker);
        // The callback is set before the start times are loaded, and the title is set only after
        // them so it shows the loaded interval.
        timePicker.setCallback(callback);

        initStartTime();

        setTitleDialog(timePicker.getTitleTimeInterval());
    }

    @Override
    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        super.setOnDismissListener(listener);
    }

    /**
     * Values are kept as strings and parsed with Integer.valueOf, so a non-numeric saved string
     * throws NumberFormatException here, inside the constructor.
     */
    private void initStartTime() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());

        String timeFrom = sp.getString("timeFrom", CustomTimeDialog.TIME_FROM_DEF);
        timePicker.setCalFrom(timeFrom == null ? null : Integer.valueOf(timeFrom));

        String timeTo = sp.getString("timeTo", CustomTimeDialog.TIME_TO_DEF);
        timePicker.setCalTo(timeTo == null ? null : Integer.valueOf(timeTo));
    }

    private void setFonts() {
        title.setTypeface(TypefaceUtil.get(context, TypefaceUtil.ROBOTO));
        yesButton.setTypeface(TypefaceUtil.get(context, TypefaceUtil.ROBOTO));
        noButton.setTypeface(TypefaceUtil.get(context, TypefaceUtil.ROBOTO));
    }

    public void setOnYesButtonListener(View.OnClickListener listener) {
        yesButton.setOnClickListener(listener);
    }

    public void setOnNoButtonListener(View.OnClickListener listener) {
        noButton.setOnClickListener(listener);
    }

    public void setTitleDialog(int id) {
        title.setText(id);
    }

    public void setTitleDialog(String title) {
        this.title.setText(title);
    }

    /**
     * Both getters return whatever format the picker produces; nothing is saved here.
     */
    public String getFromTime() {
        return timePicker.getFromTime();
    }

    public String getToTime() {
        return timePicker.getToTime();
    }
}
