/*
 * Registers a new user from a form. The register button copies the form text into fields and
 * checks it locally, stopping at the first problem. If the input passes, it sends a
 * GetRegistrationCommand through BackgroundService. The reply comes back to the
 * DetachableResultReceiver that ActivityState holds. An error reply shows a toast. A success reply
 * replaces the stored login and email in the default shared preferences, then finishes the host
 * activity with the login and password as result extras. The text fields are shared state: the
 * click handler writes them, and both the validator and the result handler read them.
 */
package ru.tornevio.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.iosched.util.DetachableResultReceiver;

import ru.tornevio.HitechApp;
import ru.tornevio.R;
import ru.tornevio.command.ErrorProcessor;
import ru.tornevio.command.GetRegistrationCommand;
import ru.tornevio.service.BackgroundService;
import ru.tornevio.util.SLog;
import ru.tornevio.util.TypefaceUtil;

public class RegistrationFragment extends Fragment {

    public static final int REGISTRATION = 2;
    /**
     * Set in onActivityCreated and cleared in onDestroy; makeToast and the error branches test it,
     * so no toast is shown once the fragment is destroyed.
     */
    private Context mContext = null;

    /**
     * Extra keys of the result intent built by finishThisActivity.
     */
    public static final String REGISTRATION_LOGIN = "REGISTRATION_LOGIN";
    public static final String REGISTRATION_PWD = "REGISTRATION_PWD";
    /**
     * Snapshot of the form taken on each click; the result handler reads these later, so it sees
     * the values from the most recent click.
     */
    private String loginTxt;
    private String passwordTxt;
    private String passwordConfirmTxt;
    private String nameTxt;
    private String emailTxt;

    private EditText login;
    private EditText password;
    private EditText passwordConfirm;
    private EditText name;
    private EditText email;

    private Button regBtn;

    private Button authButton;

    private TextView login_text;
    private TextView name_text;
    private TextView email_text;
    private TextView password_text;
    private TextView passwordConfirm_text;
    private ActivityState state;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Created once per fragment instance and detached in onDestroy, so a reply that comes
        // after this fragment is gone (a rotation, Back) is dropped.
        super.onCreate(savedInstanceState);
        state = new ActivityState();
        state.attach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        state.detach();
        mContext = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.activity_registration, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views are found through the activity rather than through the inflated view, so lookup
        // waits until this fragment's layout is part of the activity hierarchy.
        mContext = getActivity();
        // initViews must run first, because setFonts and setListeners dereference the fields it
        // fills.
        initViews();
        setFonts();
        setListeners();
    }

    private void initViews() {

        // findViewById returns null for an id that is not in the current hierarchy, and setFonts
        // or setListeners would then throw on that field.
        login = (EditText) getActivity().findViewById(R.id.reg_login);
        name = (EditText) getActivity().findViewById(R.id.reg_name);
        email = (EditText) getActivity().findViewById(R.id.reg_email);
        password = (EditText) getActivity().findViewById(R.id.reg_password);
        passwordConfirm = (EditText) getActivity().findViewById(R.id.reg_password_confirm);
        regBtn = (Button) getActivity().findViewById(R.id.reg_button_reg);

        authButton = (Button) getActivity().findViewById(R.id.auth_button_auth);

        login_text = (TextView) getActivity().findViewById(R.id.text_login);
        email_text = (TextView) getActivity().findViewById(R.id.text_reg_email);
        password_text = (TextView) getActivity().findViewById(R.id.text_password);
    }

    private void setListeners() {
        regBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Copies the text first, because checkInputData and the command both read the
                // fields rather than the views.
                getInputDataFromUI();

                if (checkInputData()) {
                    // The reply is asynchronous and arrives in RegistrationResultReceiver; every
                    // click that passes validation sends another request.
                    BackgroundService.request(getActivity(), state.registrationResultReceiver,
                            new GetRegistrationCommand(loginTxt, passwordTxt, nameTxt, emailTxt));
                }
            }
        });
    }


    /**
     * Gives the five inputs and the register button the same Roboto typeface.
     */
    private void setFonts() {
        login.setTypeface(TypefaceUtil.get(getActivity(), TypefaceUtil.ROBOTO));
        name.setTypeface(TypefaceUtil.get(getActivity(), TypefaceUtil.ROBOTO));
        email.setTypeface(TypefaceUtil.get(getActivity(), TypefaceUtil.ROBOTO));
        password.setTypeface(TypefaceUtil.get(getActivity(), TypefaceUtil.ROBOTO));
        passwordConfirm.setTypeface(TypefaceUtil.get(getActivity(), TypefaceUtil.ROBOTO));
        regBtn.setTypeface(TypefaceUtil.get(getActivity(), TypefaceUtil.ROBOTO));
    }


    private void getInputDataFromUI() {
        loginTxt = login.getText().toString();
        passwordTxt = password.getText().toString();
        passwordConfirmTxt = passwordConfirm.getText().toString();
        nameTxt = name.getText().toString();
        emailTxt = email.getText().toString();
    }

    /**
     * The service reports the outcome as a result code; an error carries its kind under "CODE",
     * and both error and success carry a payload under "RESULT". Any other code is ignored.
     */
    private class RegistrationResultReceiver implements DetachableResultReceiver.Receiver {
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case BackgroundService.STATUS_ERROR:
                    //Service ошибка
                    switch (resultData.getInt("CODE")) {
                        case ErrorProcessor.CONNECTION_ERROR:
                            //Service ошибка соединение
                            if (mContext != null) {
                                makeToast(mContext.getString(R.string.error_connection));
                            }

                            break;
                        case ErrorProcessor.SERVER_ERROR:
                            //Service ошибка сервер
                            if (mContext != null) {
                                makeToast(mContext.getString(R.string.error_server));
                            }
                            break;
                        // Unlike the connection and server cases, this message comes from the
                        // reply itself rather than from string resources.
                        case ErrorProcessor.REGISTRATION_AND_AUTH_ERROR:
                            //Service ошибка клиент (от клиента до сервиса)
                            String errorRegMessage = (String) resultData.getSerializable("RESULT");
                            makeToast(errorRegMessage);
                            break;
                    }
                    break;
                case BackgroundService.STATUS_FINISHED:
                    //Registration
                    Boolean result = (Boolean) resultData.getSerializable("RESULT");
                    //SharedPref
                    clearSharedPref();
                    // Clearing first also removes a "name" entry, which saveSharedPref does not
                    // write back, so only the new login and email remain.
                    saveSharedPref();
                    //Msg about Success
                    makeToast(getString(R.string.registration_success_message));
                    // send registration result to GoogleStatistic
                    HitechApp.sendUiEventGoogleStatistics("RegisterNewUser");
                    //YANDEX !!!
                    HitechApp.sendYandexStatistics("RegisterNewUser");
                    // Leaves the screen last, after preferences and statistics are done, handing
                    // the credentials to whichever activity started this one.
                    finishThisActivity();
                    break;

            }
        }
    }

    private void finishThisActivity() {
        Intent intent = new Intent();
        //Передаем логин и пароль
        intent.putExtra(REGISTRATION_LOGIN, loginTxt);
        intent.putExtra(REGISTRATION_PWD, passwordTxt);
        // RESULT_OK plus the two extras lets the caller read the new login and password in
        // onActivityResult.
        this.getActivity().setResult(Activity.RESULT_OK, intent);
        this.getActivity().finish();
    }

    /**
     * Owns the receiver for this fragment's lifetime, from attach in onCreate to detach in
     * onDestroy.
     */
    private class ActivityState {
        DetachableResultReceiver registrationResultReceiver;

        public ActivityState() {
            // A Handler built without a Looper binds to the current thread's looper; built during
            // onCreate that is the main thread, so results are delivered on the UI thread.
            final Handler handler = new Handler();
            registrationResultReceiver = new DetachableResultReceiver(handler);
        }

        public void attach() {
            // Each attach installs a fresh RegistrationResultReceiver, and clearReceiver below
            // removes it again.
            registrationResultReceiver.setReceiver(new RegistrationResultReceiver());
        }

        public void detach() {
            registrationResultReceiver.clearReceiver();
        }
    }


    /**
     * commit writes synchronously before the activity finishes; the keys "email" and "login" match
     * those that clearSharedPref removes.
     */
    private void saveSharedPref() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("email", emailTxt);
        editor.putString("login", loginTxt);
        SLog.d("DEBUG COMMENT _REG", "login new " + loginTxt + "; email " + emailTxt);
        editor.commit();
    }

    private void clearSharedPref() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = sp.edit();
        editor.remove("email");
        editor.remove("login");
        editor.remove("name");
        editor.commit();
    }

    /**
     * Checks run in a fixed order and stop at the first failure, showing exactly one toast. For
     * example, a filled login with an empty name gives reg_error_name, and email and passwords are
     * not looked at.
     */
    private Boolean checkInputData() {
        Boolean valid = true;
        if (loginTxt.equals("") || loginTxt.equals(null)) {
            makeToast(getResources().getString(R.string.reg_error_login));
            valid = false;
        } else if (nameTxt.equals("") || nameTxt.equals(null)) {
            makeToast(getResources().getString(R.string.reg_error_name));
            valid = false;
        } else if (emailTxt.equals("") || emailTxt.equals(null)) {
            makeToast(getResources().getString(R.string.reg_error_email));
            valid = false;
        } else {
            // The format check runs before any password check, so a badly formed email hides empty
            // password fields.
            if (!Patterns.EMAIL_ADDRESS.matcher(emailTxt).matches()) {
                makeToast(getResources().getString(R.string.reg_error_email_format));
                valid = false;
            } else if (passwordTxt.equals("") || passwordTxt.equals(null)) {
                makeToast(getResources().getString(R.string.reg_error_password));
                valid = false;
            } else if (passwordConfirmTxt.equals("") || passwordConfirmTxt.equals(null)) {
                makeToast(getResources().getString(R.string.reg_error_password_confirm));
                valid = false;
            } else if (!passwordTxt.equals(passwordConfirmTxt)) {
                makeToast(getResources().getString(R.string.reg_error_password_not_equal));
                valid = false;
            }
        }
        return valid;
    }

    private void makeToast(String errorMessage) {
        // Skips the toast when there is no context, as happens when a reply arrives after
        // onDestroy or before onActivityCreated.
        if(mContext != null) {
            Toast toast = Toast.makeText(mContext, errorMessage, Toast.LENGTH_SHORT);
            toast.show();
        }
    }
}
