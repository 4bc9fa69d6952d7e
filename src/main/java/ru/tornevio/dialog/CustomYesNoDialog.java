/*
 * A two-button confirmation dialog: the constructor inflates custom_dialog_layout without a title
 * bar on a transparent window, finds the title and Yes and No buttons and sets Roboto on all
 * three. Neither button has a listener by default, so callers must attach both, including any
 * dismiss call, or taps do nothing.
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
import ru.tornevio.util.TypefaceUtil;

public class CustomYesNoDialog extends Dialog {

    private Context context;

    private TextView title;

    private Button yesButton;
    private Button noButton;

    public CustomYesNoDialog(Context context) {
        super(context);
        this.context = context;

        // Must precede setContentView; Android rejects feature requests after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.custom_dialog_layout);

        // Transparent so the window adds no background of its own around the layout.
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        initView();
        setFonts();
    }

    private void initView() {
        title = (TextView) findViewById(R.id.custom_dialog_title);
        yesButton = (Button) findViewById(R.id.custom_dialog_yes_button);
        noButton = (Button) findViewById(R.id.custom_dialog_no_button);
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
}
