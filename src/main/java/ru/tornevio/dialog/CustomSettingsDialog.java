/*
 * A time-range dialog built from custom_time_dialog_layout, with hour and minute wheel adapters
 * and either one button or an OK and Cancel pair. The constructor finds the views, builds the
 * adapters, then applies the button mode; getTimeFrom and getTimeTo turn the current wheel items
 * back into H:MM strings by parsing each adapter's item text.
 */
package ru.tornevio.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import antistatic.spinnerwheel.AbstractWheel;
import antistatic.spinnerwheel.adapters.NumericWheelAdapter;

import ru.tornevio.R;

public class CustomSettingsDialog extends Dialog {

    private RelativeLayout mainConteiner;
    private LinearLayout twoButtonConteiner;
    private LinearLayout contentConteiner;

    private Button aloneButton;
    private Button okButton;
    private Button canselButton;

    private AbstractWheel hoursFrom;
    private AbstractWheel minsFrom;

    private AbstractWheel hoursTo;
    private AbstractWheel minsTo;

    private NumericWheelAdapter hourAdapter;
    private NumericWheelAdapter minAdapter;

    /**
     * Button modes accepted by setTypeDialog and the constructor; any other value leaves the
     * layout's own visibility untouched.
     */
    public static final int ONE_BUTTON = 0;
    public static final int TWO_BUTTON = 1;

    public CustomSettingsDialog(Context context, int typeDialog) {
        super(context);
        setContentView(R.layout.custom_time_dialog_layout);

        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        initView();
        setTypeDialog(typeDialog);
    }

    private void initView() {
        mainConteiner = (RelativeLayout) findViewById(R.id.custom_dialog_mainconteiner);

        twoButtonConteiner = (LinearLayout) findViewById(R.id.custom_dialog_twobutton_linearlayout);
        contentConteiner = (LinearLayout) findViewById(R.id.custom_dialog_content_conteiner);

        aloneButton = (Button) findViewById(R.id.custom_dialog_alone_button);
        okButton = (Button) findViewById(R.id.custom_dialog_ok_button);
        canselButton = (Button) findViewById(R.id.custom_dialog_cansel_button);

        // Hours 0 to 23, zero-padded by the %02d format, so item 7 reads 07.
        hourAdapter = new NumericWheelAdapter(getContext(), 0, 23, "%02d");
        hourAdapter.setItemResource(R.layout.wheel_text_centered);
        hourAdapter.setItemTextResource(R.id.text);

        // Minutes 0 to 59 with the same padding but a dark-background item layout.
        minAdapter = new NumericWheelAdapter(getContext(), 0, 59, "%02d");
        minAdapter.setItemResource(R.layout.wheel_text_centered_dark_back);
        minAdapter.setItemTextResource(R.id.text);
    }

    /**
     * The adapter text such as 05 is parsed back to the int 5, then padded again below.
     */
    public String getTimeFrom() {
        int hours = Integer.valueOf(hourAdapter.getItemText(hoursFrom.getCurrentItem()).toString());
        int mins = Integer.valueOf(minAdapter.getItemText(minsFrom.getCurrentItem()).toString());
        String strFormat = "";
        // Only minutes are padded: 7 hours and 5 minutes give 7:05, 14 and 30 give 14:30; hours
        // never get a leading zero.
        if (mins > 9)
            strFormat = "%d:%d";
        else
            strFormat = "%d:0%d";
        return String.format(strFormat, hours, mins);
    }

    /**
     * Same formatting as getTimeFrom, applied to the end wheels.
     */
    public String getTimeTo() {
        int hours = Integer.valueOf(hourAdapter.getItemText(hoursTo.getCurrentItem()).toString());
        int mins = Integer.valueOf(minAdapter.getItemText(minsTo.getCurrentItem()).toString());
        String strFormat = "";
        if (mins > 9)
            strFormat = "%d:%d";
        else
            strFormat = "%d:0%d";
        return String.format(strFormat, hours, mins);
    }

    public void setOnOkButtonListener(View.OnClickListener listener) {
        okButton.setOnClickListener(listener);
    }

    public void setOnCanselButtonListener(View.OnClickListener listener) {
        canselButton.setOnClickListener(listener);
    }

    /**
     * ONE_BUTTON hides the pair and shows the single button; TWO_BUTTON shows the pair but leaves
     * the single button's visibility as the layout set it.
     */
    public void setTypeDialog(int type){
        switch (type){
            case ONE_BUTTON:
                twoButtonConteiner.setVisibility(View.GONE);
                aloneButton.setVisibility(View.VISIBLE);
                break;
            case TWO_BUTTON:
                twoButtonConteiner.setVisibility(View.VISIBLE);
                break;
        }
    }

}
