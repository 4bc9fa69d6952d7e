/*
 * Logs a user in. The button handler reads the two fields, rejects empty ones with a toast, flips
 * the ViewFlipper to its progress view and sends a GetLoginCommand through BackgroundService. The
 * outcome comes back through a DetachableResultReceiver held by ActivityState, which is attached
 * in onCreate and detached in onDestroy. On success, the returned JSON's email and name plus the
 * login go into the default shared preferences, the activity finishes with RESULT_OK and the
 * sliding menu refreshes its user info. On error, a message is shown and the flipper moves on
 * again. A successful registration result starts the same login without checking the fields.
 */
package ru.tornevio.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.android.apps.iosched.util.DetachableResultReceiver;
import com.yandex.metrica.Counter;

import org.json.JSONException;
import org.json.JSONObject;

import ru.tornevio.HitechApp;
import ru.tornevio.R;
import ru.tornevio.command.ErrorProcessor;
import ru.tornevio.command.GetLoginCommand;
import ru.tornevio.service.BackgroundService;
import ru.tornevio.util.SLog;
import ru.tornevio.util.TypefaceUtil;

public class AuthActivity extends BaseActivity {

    private EditText login;
    private EditText password;
    private Button authBtn;
    /**
     * Holds the result receiver. It is created and attached in onCreate, before any request can be
     * sent.
     */
    private ActivityState state;

    /**
     * Credentials are copied from the fields by getInputDataFromUI, or from the registration
     * result in onActivityResult. saveSharedPref stores loginTxt.
     */
    private String loginTxt;
    private String passwordTxt;
    private String userName;

    private ViewFlipper flipper;

    private View.OnClickListener backActionListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finish();
        }
    };

    public AuthActivity(int title_id) {
        super(title_id);
    }

    /**
     * The system instantiates the activity through this constructor, which passes 0 to the base.
     */
    public AuthActivity() {
        super(0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);

        getWindow().setFormat(PixelFormat.RGBA_8888);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);

        initCustomActionBarWithTitle(R.string.auth_btn_auth_text);
        state = new ActivityState();
        state.attach();

        initViews();
        setFonts();
        setListeners();
    }

    @Override
    public void onStart() {
        super.onStart();
        HitechApp.sendUiEventGoogleStatistics("LoginScreen");
        HitechApp.sendYandexStatistics("LoginScreen");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Counter.sharedInstance().onResumeActivity(this);
    }


    @Override
    protected void onPause() {
        super.onPause();
        Counter.sharedInstance().onPauseActivity(this);
    }

    /**
     * Finds the views
     */
    private void initViews() {
        login = (EditText) findViewById(R.id.auth_email);
        password = (EditText) findViewById(R.id.auth_password);
        authBtn = (Button) findViewById(R.id.auth_button_auth);
        flipper = (ViewFlipper) findViewById(R.id.auth_view_flipper);

        // Focus moves to the root layout, so neither text field holds focus when the screen opens.
        findViewById(R.id.mainLayout).requestFocus();
    }

    /**
     * Sets the click listeners
     */
    private void setListeners() {
        authBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The soft keyboard is closed before validation, whether or not the input passes.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(password.getWindowToken(), 0);
                getInputDataFromUI();
                if (checkInputData()) {
                    SLog.d("HITECH",
                            "\u041f\u0420\u041e\u0411\u0423\u0415\u041c \u0410\u0412\u0422\u041e\u0420\u0418\u0417\u041e\u0412\u0410\u0422\u042c\u0421\u042f: "
                            + loginTxt);
                    // switch to the progress view
                    flipper.showNext();
                    // The result returns through state.authResultReceiver and is handled by
                    // AuthResultReceiver.
                    BackgroundService.request(AuthActivity.this, state.authResultReceiver, new GetLoginCommand(loginTxt, passwordTxt));
                }
            }
        });
    }

    /**
     * Sets the custom fonts
     */
    private void setFonts() {
        login.setTypeface(TypefaceUtil.get(this, TypefaceUtil.ROBOTO));
        password.setTypeface(TypefaceUtil.get(this, TypefaceUtil.ROBOTO));
        authBtn.setTypeface(TypefaceUtil.get(this, TypefaceUtil.ROBOTO));
    }

    private void getInputDataFromUI() {
        loginTxt = login.getText().toString();
        passwordTxt = password.getText().toString();
    }

    /**
     * Checks the login first and stops at the first empty field, so at most one toast appears. For
     * example, when both fields are empty, only the login error is shown.
     */
    private Boolean checkInputData() {
        Boolean result = true;
        if (loginTxt.equals("") || loginTxt.equals(null)) {
            result = false;
            makeToast(getResources().getString(R.string.auth_error_login));
        } else if (passwordTxt.equals("") || passwordTxt.equals(null)) {
            result = false;
            makeToast(getResources().getString(R.string.auth_error_password));
        }
        return result;
    }


    private void saveSharedPref(String result) {
        // If the JSON can't be parsed, the method returns and the preferences stay untouched.
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(result);
        } catch (JSONException e) {
            return;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();

        // Keys are read in order. A missing "email" skips both email and name, while a missing
        // "name" still keeps the email. The login is written in either case.
        try {
            editor.putString("email", jsonObject.getString("email"));
            editor.putString("name", jsonObject.getString("name"));
        } catch (JSONException e) {
        }
        editor.putString("login", loginTxt);

        // commit writes synchronously, so the values are stored before the activity finishes.
        editor.commit();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the receiver stops results that arrive after destruction from reaching the
        // flipper or the views.
        state.detach();
    }


    private class ActivityState {
        DetachableResultReceiver authResultReceiver;

        public ActivityState() {
            // The Handler binds to the thread that runs onCreate, the main thread, so results are
            // delivered where views may be changed.
            Handler handler = new Handler();
            authResultReceiver = new DetachableResultReceiver(handler);
        }

        public void attach() {
            authResultReceiver.setReceiver(new AuthActivity.AuthResultReceiver());
        }

        public void detach() {
            authResultReceiver.clearReceiver();
        }
    }

    private void makeToast(String error) {
        Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
    }

    private class AuthResultReceiver implements DetachableResultReceiver.Receiver {
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            // STATUS_ERROR and STATUS_FINISHED each call showNext once more, after the call made
            // when the request was sent. Other status codes are ignored.
            switch (resultCode) {
                case BackgroundService.STATUS_ERROR:
                    int code = resultData.getInt("CODE");
                    switch (code) {
                        case ErrorProcessor.SERVER_ERROR:
                            Toast.makeText(AuthActivity.this, getString(R.string.error_server), Toast.LENGTH_SHORT).show();
                            break;
                        case ErrorProcessor.CONNECTION_ERROR:
                            Toast.makeText(AuthActivity.this, getString(R.string.error_connection), Toast.LENGTH_SHORT).show();
                            break;
                        case ErrorProcessor.REGISTRATION_AND_AUTH_ERROR:
                            // For registration and auth errors, the server's message arrives as
                            // the RESULT string and is shown as it is.
                            String errorRegMessage = (String) resultData.getSerializable("RESULT");
                            makeToast(errorRegMessage);
                            break;
                        default:
                            break;
                    }
                    flipper.showNext();
                    break;
                case BackgroundService.STATUS_FINISHED:
                    flipper.showNext();
                    SLog.d("HITECH", "\u0410\u0412\u0422\u041e\u0420\u0418\u0417\u041e\u0412\u0410\u041b\u0418\u0421\u042c");
                    String result = (String) resultData.getSerializable("RESULT");
                    // The RESULT string is the JSON that saveSharedPref parses.
                    saveSharedPref(result);
                    finishActivity();
                    makeToast("\u0412\u044b \u0443\u0441\u043f\u0435\u0448\u043d\u043e \u0430\u0432\u0442\u043e\u0440\u0438\u0437\u043e\u0432\u0430\u043b\u0438\u0441\u044c");
                    // Runs after finishActivity. finish only schedules the close, so the menu can
                    // still be updated here.
                    slidingMenuController.updateUserInfo();
                    break;
                default:
                    break;
            }
        }
    }


    private void finishActivity() {
        Intent result = new Intent();
        // RESULT_OK with an empty Intent tells the calling activity that the login succeeded.
        setResult(Activity.RESULT_OK, result);
        finish();

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // after a successful registration log in with the new credentials
        if (requestCode == RegistrationActivity.REGISTRATION) {
            // Only a successful registration carrying REGISTRATION_LOGIN and REGISTRATION_PWD
            // starts a login, and the values are not checked for emptiness on this path.
            if (resultCode == Activity.RESULT_OK) {
                loginTxt = data.getStringExtra("REGISTRATION_LOGIN");
                passwordTxt = data.getStringExtra("REGISTRATION_PWD");

                SLog.d("HITECH",
                        "\u041f\u0420\u041e\u0411\u0423\u0415\u041c \u0410\u0412\u0422\u041e\u0420\u0418\u0417\u041e\u0412\u0410\u0422\u042c\u0421\u042f: "
                        + loginTxt);

                // switch to the progress view
                flipper.showNext();
                BackgroundService.request(this, state.authResultReceiver, new GetLoginCommand(loginTxt, passwordTxt));
            }
        }
    }
}
