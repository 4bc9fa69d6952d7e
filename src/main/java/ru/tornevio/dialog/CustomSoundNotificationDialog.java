/*
 * A dialog for choosing the notification sound among a bundled sound, the system default and
 * silence, plus static helpers that store the choice in preferences and turn it into a playable
 * Uri. Tapping a radio button previews its sound at once; Yes saves whichever button is checked
 * and dismisses, No dismisses without saving. The saved int is read back both to preselect a radio
 * button when the dialog opens and, through getSoundUri, by other callers that need the sound to
 * play.
 */
package ru.tornevio.dialog;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import eu.branebex.labs.android.robotools.settings.RTPrefs;

import ru.tornevio.R;
import ru.tornevio.util.TypefaceUtil;

public class CustomSoundNotificationDialog extends Dialog {

    private Context context;

    private TextView title;

    private Button noButton;
    private Button yesButton;

    private RadioButton rd, standard, mute;
    /**
     * These ints are what gets stored under pref_notification_sound, so changing them changes the
     * meaning of values already saved.
     */
    public static final int R2D2_SOUND = 0;
    public static final int STANDARD_SOUND = 1;
    public static final int NO_SOUND = 2;

    /**
     * Previews only; nothing is saved until Yes is pressed. The mute button maps to a null Uri,
     * which playSoundNotification skips, so it stays silent.
     */
    private View.OnClickListener radioListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            RadioButton radioButton = (RadioButton) v;

            switch (radioButton.getId()) {
                case R.id.rd:
                    playSoundNotification(context, getSoundUriById(context,R2D2_SOUND));
                    break;
                case R.id.standard:
                    playSoundNotification(context, getSoundUriById(context,STANDARD_SOUND));
                    break;
                case R.id.mute:
                    playSoundNotification(context, getSoundUriById(context,NO_SOUND));
                    break;
            }
        }
    };

    public CustomSoundNotificationDialog(Context context) {

        super(context);
        this.context = context;

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.custom_sound_notification_dialog_layout);

        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        initView();
        setFonts();


    }

    private void initView() {
        title = (TextView) findViewById(R.id.custom_time_dialog_title);

        noButton = (Button) findViewById(R.id.custom_time_dialog_no_button);
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // The listener reads rd and standard at click time, after they are found below, so their
        // lookup coming later here does no harm.
        yesButton = (Button) findViewById(R.id.custom_time_dialog_yes_button);
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Anything but the first two buttons being checked, including none at all, is
                // saved as NO_SOUND.
                if (rd.isChecked()) {
                    setSoundNotificationStatus(context,R2D2_SOUND);
                } else if (standard.isChecked()) {
                    setSoundNotificationStatus(context,STANDARD_SOUND);
                } else {
                    setSoundNotificationStatus(context,NO_SOUND);
                }
                dismiss();
            }
        });

        setTitleDialog(R.string.pref_sound);

        rd = (RadioButton) findViewById(R.id.rd);
        standard = (RadioButton) findViewById(R.id.standard);
        mute = (RadioButton) findViewById(R.id.mute);

        rd.setOnClickListener(radioListener);
        standard.setOnClickListener(radioListener);
        mute.setOnClickListener(radioListener);

        // Runs last, once all three radio buttons exist.
        setCheckedRadioButton();
    }

    /**
     * An unknown stored value falls back to checking the first button, matching the default in
     * getSoundUriById.
     */
    private void setCheckedRadioButton() {
        int soundType = getSoundNotificationStatus(context);
        switch (soundType){
            case R2D2_SOUND:
                rd.setChecked(true);
                break;
            case STANDARD_SOUND:
                standard.setChecked(true);
                break;
            case NO_SOUND:
                mute.setChecked(true);
                break;
            default:
                rd.setChecked(true);
                break;
        }
    }

    private void setFonts() {
        title.setTypeface(TypefaceUtil.get(context, TypefaceUtil.ROBOTO));
        noButton.setTypeface(TypefaceUtil.get(context, TypefaceUtil.ROBOTO));
    }

    public void setTitleDialog(int id) {
        title.setText(id);
    }

    public void setTitleDialog(String title) {
        this.title.setText(title);
    }

    public static void setSoundNotificationStatus(Context ctx, int value) {
        RTPrefs.getDefault(ctx).setInt(R.string.pref_notification_sound, value);
    }

    /**
     * A null Uri means silence and plays nothing; each call creates a new Ringtone and starts it.
     */
    public static void playSoundNotification(Context ctx, Uri sound) {
        if (sound != null) {
            Ringtone r = RingtoneManager.getRingtone(ctx, sound);
            r.play();
        }
    }

    /**
     * Returns R2D2_SOUND when nothing has been saved yet.
     */
    public static int getSoundNotificationStatus(Context ctx) {
        return RTPrefs.getDefault(ctx).getInt(R.string.pref_notification_sound,R2D2_SOUND);
    }

    /**
     * Combines the saved choice with getSoundUriById; the result is null when silence is saved.
     */
    public static Uri getSoundUri(Context ctx) {
        int soundType = getSoundNotificationStatus(ctx);
        return getSoundUriById(ctx, soundType);
    }

    /**
     * Builds an android.resource Uri from the package name and raw resource id for R2D2_SOUND and
     * for any unknown id, the system default notification Uri for STANDARD_SOUND, and null for
     * NO_SOUND.
     */
    public static Uri getSoundUriById(Context ctx, int soundId) {

        Uri notification = null;

        switch (soundId){
            case R2D2_SOUND:
                 notification = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                        + ctx.getPackageName() + "/" + R.raw.r2d2);
                 break;
            case STANDARD_SOUND:
                 notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                 break;
            case NO_SOUND:
                break;
            default:
                notification = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                        + ctx.getPackageName() + "/" + R.raw.r2d2);
                break;
        }
        return notification;
    }
}
