/*
 * A single-button message dialog: the constructor inflates a titleless layout on a transparent
 * window, finds the title and OK button and sets Roboto on both. Callers supply the title as a
 * string resource and their own OK listener; without one the button does nothing.
 */
package ru.tornevio.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import ru.tornevio.R;
import ru.tornevio.util.SLog;
import ru.tornevio.util.TypefaceUtil;

public class CustomInfoDialog extends Dialog {

    private Context context;
    private TextView title;

    private Button okButton;

    public CustomInfoDialog(Context context) {

        super(context);
        this.context = context;

        // Must run before setContentView, since Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.custom_info_dialog_layout);

        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        initView();
        setFonts();
    }

    private void initView() {
        title = (TextView) findViewById(R.id.custom_dialog_title);
        okButton = (Button) findViewById(R.id.custom_dialog_ok_button);
    }

    private void setFonts() {
        title.setTypeface(TypefaceUtil.get(context, TypefaceUtil.ROBOTO));
        okButton.setTypeface(TypefaceUtil.get(context, TypefaceUtil.ROBOTO));
    }

    public void setOnOkButtonListener(View.OnClickListener listener) {
        okButton.setOnClickListener(listener);
    }

    public void setTitleDialog(int id) {
        title.setText(id);
    }

    @Override
    public void show() {
        // Any exception from showing is logged by its message instead of being thrown to the
        // caller.
        try {
            super.show();
        } catch (Exception e) {
            SLog.e("HITECH", e.getMessage());
        }
    }
}
