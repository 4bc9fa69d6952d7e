/*
 * Runs the sign-up screen. It collects a login, a name, an email and a password typed twice,
 * checks them locally, and sends a GetRegistrationCommand through BackgroundService. The reply
 * comes back through a DetachableResultReceiver held in ActivityState, which onCreate attaches
 * before the listeners are wired and onDestroy detaches. On success the login and email are
 * rewritten in default shared preferences and the activity finishes with RESULT_OK, passing the
 * login and password back. On error a toast explains the failure and the screen stays open.
 */
package ru.tornevio.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.iosched.util.DetachableResultReceiver;
import com.yandex.metrica.Counter;

import ru.tornevio.HitechApp;
import ru.tornevio.R;
import ru.tornevio.command.ErrorProcessor;
import ru.tornevio.command.GetRegistrationCommand;
import ru.tornevio.service.BackgroundService;
import ru.tornevio.util.SLog;
import ru.tornevio.util.TypefaceUtil;

public class RegistrationActivity extends BaseActivity{

    public static final int REGISTRATION = 2;
    /**
     * Extra keys under which finishThisActivity returns the registered login and password in the
     * result Intent.
     */
    public static final String REGISTRATION_LOGIN = "REGISTRATION_LOGIN";
    public static final String REGISTRATION_PWD = "REGISTRATION_PWD";
    private TextView login_text;
    private TextView email_text;
    private TextView password_text;
    private TextView passwordConfirm_text;
    private TextView name_text;
    private EditText login;
    private EditText name;
    private EditText email;
    private EditText password;
    private EditText passwordConfirm;
    private Button regBtn;
    private Button authButton;
    private String loginTxt;
    private String passwordTxt;
    private String passwordConfirmTxt;
    private String nameTxt;
    private String emailTxt;
    private ActivityState state;

    /**
     * The title resource goes to BaseActivity. The no-argument constructor below passes 0, and the
     * platform needs a public no-argument constructor to instantiate an activity.
     */
    public RegistrationActivity(int titleRes) {
        super(titleRes);
    }

    public RegistrationActivity() {
        super(0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        // Requests a 32-bit RGBA window surface with dithering, which reduces colour banding in
        // gradients.
        getWindow().setFormat(PixelFormat.RGBA_8888);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);

        getActionBar().setTitle(R.string.reg_btn_reg_text);
        // The back control reuses the plain finish listener, so leaving this way gives the caller
        // the default RESULT_CANCELED and no extras.
        initCustomActionBar(backActionListener, R.string.reg_btn_reg_text);

        // hide keyboard when screen opened
        findViewById(R.id.mainLayout).requestFocus();

        // The receiver must exist and be attached before setListeners runs, because the
        // registration button hands state.registrationResultReceiver to the service.
        state = new ActivityState();
        state.attach();

        initViews();
        setFonts();
        setListeners();
        SLog.d("HITECH", login + "");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPause, so the metrics Counter sees the period during which this screen is
        // in the foreground.
        Counter.sharedInstance().onResumeActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Counter.sharedInstance().onPauseActivity(this);
    }


    /**
     * Looks up the views by id. setFonts and setListeners dereference these fields, so this must
     * run before them.
     */
    private void initViews () {

        login = (EditText) findViewById(R.id.reg_login);
        name = (EditText)findViewById(R.id.reg_name);
        email = (EditText)findViewById(R.id.reg_email);
        password = (EditText)findViewById(R.id.reg_password);
        passwordConfirm = (EditText)findViewById(R.id.reg_password_confirm);
        regBtn = (Button) findViewById(R.id.reg_button_reg);
        authButton = (Button) findViewById(R.id.auth_button_auth);
        login_text = (TextView)findViewById(R.id.text_login);
        email_text = (TextView)findViewById(R.id.text_reg_email);
        password_text = (TextView)findViewById(R.id.text_password);

    }

    private void setListeners (){
        // Opens the sign-in screen on top of this one. This activity is not finished, so Back
        // returns here.
        authButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RegistrationActivity.this, AuthActivity.class);
                startActivity(intent);
            }
        });


        // A failed check stops here with its toast. Only valid input starts the asynchronous
        // request, whose reply arrives at RegistrationResultReceiver.
        regBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getInputDataFromUI();
                if (checkInputData()){
                    BackgroundService.request(RegistrationActivity.this, state.registrationResultReceiver, new GetRegistrationCommand(loginTxt, passwordTxt, nameTxt, emailTxt));
                }
            }
        });

    }



    /**
     * Applies the Roboto typeface from TypefaceUtil to the five inputs and the registration
     * button. The sign-in button keeps its default font.
     */
    private void setFonts(){
        login.setTypeface(TypefaceUtil.get(this, TypefaceUtil.ROBOTO));
        name.setTypeface(TypefaceUtil.get(this, TypefaceUtil.ROBOTO));
        email.setTypeface(TypefaceUtil.get(this, TypefaceUtil.ROBOTO));
        password.setTypeface(TypefaceUtil.get(this, TypefaceUtil.ROBOTO));
        passwordConfirm.setTypeface(TypefaceUtil.get(this, TypefaceUtil.ROBOTO));
        regBtn.setTypeface(TypefaceUtil.get(this, TypefaceUtil.ROBOTO));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the receiver means a registration reply that arrives after destruction is no
        // longer routed to this instance's RegistrationResultReceiver.
        state.detach();
    }

    private View.OnClickListener backActionListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * Copies the current text of every input into the *Txt fields. checkInputData, the service
     * request and the success handler all read these copies, so the values sent are the ones
     * present at the tap.
     */
    private void getInputDataFromUI () {
        loginTxt = login.getText().toString();
        passwordTxt = password.getText().toString();
        passwordConfirmTxt = passwordConfirm.getText().toString();
        nameTxt = name.getText().toString();
        emailTxt = email.getText().toString();
    }

    /**
     * Writes the registered email and login under the keys "email" and "login" in default shared
     * preferences. commit writes synchronously before returning.
     */
    private void saveSharedPref (){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = sp.edit();
        edit.putString("email", emailTxt);
        edit.putString("login", loginTxt);
        SLog.d("DEBUG COMMENT _REG", "login new " + loginTxt + "; email " + emailTxt);
        edit.commit();
    }
    /**
     * Removes the same two keys. The success path calls this just before saveSharedPref.
     */
    private void clearSharedPref (){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = sp.edit();
        edit.remove("email");
        edit.remove("login");
        edit.commit();
    }


    /**
     * Checks the fields in a fixed order: login, name, email present, email format, password,
     * confirmation, and then whether the two passwords are equal. Each later check sits inside the
     * success branch of the earlier ones, so only the first failure shows a toast. For example,
     * login "ann", an empty name and email "x" yield only the name error and false, even though
     * the email format is also bad. Emptiness is tested on the exact text, so a field of spaces
     * passes.
     */
    private Boolean checkInputData (){
        Boolean isValid = true;
        if (!loginTxt.equals("") && !loginTxt.equals(null)){
            if (!nameTxt.equals("") && !nameTxt.equals(null)){
                if (!emailTxt.equals("") && !emailTxt.equals(null)) {
                    // EMAIL_ADDRESS must match the whole string, so an otherwise valid address
                    // with a trailing space is rejected with the format error.
                    if (!Patterns.EMAIL_ADDRESS.matcher(emailTxt).matches()) {
                        makeToast(getResources().getString(R.string.reg_error_email_format));
                        isValid = false;
                    }
                    else{
                        if (!passwordTxt.equals("") && !passwordTxt.equals(null)){
                            if (!passwordConfirmTxt.equals("") && !passwordConfirmTxt.equals(null)){
                                // The comparison is exact and case-sensitive, so "Secret1" and
                                // "secret1" are rejected as different.
                                if (!passwordTxt.equals(passwordConfirmTxt)){
                                    makeToast(getResources().getString(R.string.reg_error_password_not_equal));
                                    isValid = false;
                                }
                            }else {
                                makeToast(getResources().getString(R.string.reg_error_password_confirm));
                                isValid = false;
                            }
                        }else {
                            makeToast(getResources().getString(R.string.reg_error_password));
                            isValid = false;
                        }
                    }
                }else {
                    makeToast(getResources().getString(R.string.reg_error_email));
                    isValid = false;
                }
            }else{
                makeToast(getResources().getString(R.string.reg_error_name));
                isValid = false;
            }
        }else {
            makeToast(getResources().getString(R.string.reg_error_login));
            isValid = false;
        }
        return isValid;
    }

    private void makeToast(String errorMessage){
        Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns RESULT_OK with the login and password under REGISTRATION_LOGIN and REGISTRATION_PWD
     * to the activity that started this one for a result. It is called only from the success
     * branch of the receiver.
     */
    private void finishThisActivity(){
        Intent returnIntent = new Intent();
        returnIntent.putExtra(REGISTRATION_LOGIN, loginTxt);
        returnIntent.putExtra(REGISTRATION_PWD, passwordTxt);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }



    /**
     * Runs on the Handler given to the DetachableResultReceiver. ActivityState creates that
     * Handler in onCreate, which ties it to the main thread, so this can show toasts, write
     * preferences and finish directly.
     */
    private class RegistrationResultReceiver implements DetachableResultReceiver.Receiver {
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                // success
                case BackgroundService.STATUS_FINISHED:
                    Boolean result = (Boolean)resultData.getSerializable("RESULT");
                    // Clearing and then saving leaves exactly the new login and email under those
                    // keys, replacing any values stored for an earlier account.
                    clearSharedPref();
                    saveSharedPref();
                    makeToast(getString(R.string.registration_success_message));
                    HitechApp.sendUiEventGoogleStatistics("RegisterNewUser");
                    HitechApp.sendYandexStatistics("RegisterNewUser");
                    finishThisActivity();

                    break;
                // error
                case BackgroundService.STATUS_ERROR:
                    // The error detail is an int under "CODE". Only the registration/auth error
                    // carries a message from the server, under "RESULT". Any other code shows
                    // nothing.
                    int errorCode = resultData.getInt("CODE");
                    switch (errorCode){
                        case ErrorProcessor.SERVER_ERROR:
                            Toast.makeText(RegistrationActivity.this, getString(R.string.error_server), Toast.LENGTH_SHORT).show();
                            break;
                        case ErrorProcessor.REGISTRATION_AND_AUTH_ERROR:
                            String errorRegMessage = (String)resultData.getSerializable("RESULT");
                            makeToast(errorRegMessage);
                            break;
                        case ErrorProcessor.CONNECTION_ERROR:
                            Toast.makeText(RegistrationActivity.this, getString(R.string.error_connection), Toast.LENGTH_SHORT).show();
                            break;
                    }
                    break;
            }
        }
    }



    /**
     * Ties the result receiver to the activity lifecycle. Building it in onCreate binds its
     * Handler to the main looper, attach plugs in a fresh RegistrationResultReceiver, and detach
     * unplugs it in onDestroy.
     */
    private class ActivityState {
        DetachableResultReceiver registrationResultReceiver;
        public ActivityState () {
            Handler handler = new Handler();
            registrationResultReceiver = new DetachableResultReceiver(handler);

        }
        public void attach () {
            registrationResultReceiver.setReceiver(new RegistrationResultReceiver());

        }
        public void detach () {
            registrationResultReceiver.clearReceiver();
        }
    }




}
