/*
 * Runs the login screen, which takes an email and password, checks that neither is empty and sends
 * a GetLoginCommand through BackgroundService. The flipper is advanced once when a request starts
 * and once more when its result arrives. Replies come back through a DetachableResultReceiver that
 * is attached in onCreate and detached in onDestroy. On success the reply's email and name and the
 * typed login are stored in default SharedPreferences, and the host activity finishes with
 * RESULT_OK. A successful registration result starts the same login request with the credentials
 * it returns.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.android.apps.iosched.util.DetachableResultReceiver;

import org.json.JSONException;
import org.json.JSONObject;

import ru.tornevio.HitechApp;
import ru.tornevio.R;
import ru.tornevio.command.ErrorProcessor;
import ru.tornevio.command.GetLoginCommand;
import ru.tornevio.service.BackgroundService;
import ru.tornevio.util.SLog;
import ru.tornevio.util.TypefaceUtil;

public class AuthFragment extends Fragment {

	/**
	 * Set in onActivityCreated and cleared in onDestroy; makeToast checks it, so messages outside
	 * that window are dropped.
	 */
	private Context mContext = null;
	private ViewFlipper flipper;
	private Button authBtn;

	//Поля авторизации
	private EditText login;
	private EditText password;
	/**
	 * Last submitted credentials; loginTxt is also what saveSharedPref stores under "login".
	 */
	private String loginTxt;
	private String passwordTxt;
	private String userName;

	private ActivityState state;

	private View.OnClickListener backActionListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			getActivity().finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Creating and attaching the receiver here, before any request can be sent, means results
		// are handled for the whole life of the fragment until onDestroy detaches it.
		state = new ActivityState();
		state.attach();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View view = inflater.inflate(R.layout.activity_auth, container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		// The views are looked up through the activity, so this must run after the activity's
		// layout exists, and before setFonts and setListeners, which use these fields.
		initViews();
		setFonts();
		setListeners();
		
		mContext = getActivity();
	}

	@Override
	public void onStart() {
		super.onStart();
		HitechApp.sendUiEventGoogleStatistics("LoginScreen");
		HitechApp.sendYandexStatistics("LoginScreen");
	}

	/** Метод привязки всех View **/
	private void initViews() {
		login = (EditText) getActivity().findViewById(R.id.auth_email);
		password = (EditText) getActivity().findViewById(R.id.auth_password);

		authBtn = (Button) getActivity().findViewById(R.id.auth_button_auth);

		flipper = (ViewFlipper) getActivity().findViewById(R.id.auth_view_flipper);
	}

	private void setListeners() {
		authBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Скрыть клавиатуру
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(password.getWindowToken(), 0);

				// The fields are refreshed on every click, so a retry always uses the current
				// text.
				getInputDataFromUI();
				if (checkInputData()){
					SLog.d("HITECH", "ПРОБУЕМ АВТОРИЗОВАТЬСЯ: " + loginTxt);
					flipper.showNext();
					BackgroundService.request(getActivity(), state.authResultReceiver, new GetLoginCommand(loginTxt, passwordTxt));
				}
			}
		});
	}

	private void setFonts() {
		login.setTypeface(TypefaceUtil.get(getActivity(), TypefaceUtil.ROBOTO));
		password.setTypeface(TypefaceUtil.get(getActivity(), TypefaceUtil.ROBOTO));
		authBtn.setTypeface(TypefaceUtil.get(getActivity(), TypefaceUtil.ROBOTO));
	}

	private void getInputDataFromUI() {
		loginTxt = login.getText().toString();
		passwordTxt = password.getText().toString();
	}

	/**
	 * Login is checked first, so when both fields are empty only the login error is shown and the
	 * password check is skipped.
	 */
	private Boolean checkInputData(){
		Boolean result = true;
		if (loginTxt.equals("") || loginTxt.equals(null)){
			makeToast(getResources().getString(R.string.auth_error_login));
			result = false;
		}
		else if (passwordTxt.equals("") || passwordTxt.equals(null)){
			makeToast(getResources().getString(R.string.auth_error_password));
			result = false;
		}
		return result;
	}

	/**
	 * If the reply is not valid JSON, nothing is written, not even the login. If "name" is absent,
	 * getString throws after "email" has been put, so email and login are saved without a name.
	 */
	private void saveSharedPref(String string) {

		JSONObject json = null;
		try {
			json = new JSONObject(string);
		} catch (JSONException e) {
			return;
		}
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		SharedPreferences.Editor editor = sp.edit();
		
		
		try {
			editor.putString("email", json.getString("email"));
			editor.putString("name", json.getString("name"));

		} catch (JSONException e) {
		}
		editor.putString("login", loginTxt);
		// commit writes synchronously before finishActivity closes the screen.
		editor.commit();

	}

	/** Detach the result receiver */
	public void onDestroy() {
		super.onDestroy();
		// Clearing the receiver keeps a late service reply from reaching a destroyed fragment.
		state.detach();
		
		mContext = null;
	}    
	
	private void makeToast(String errorMessage) {
		if (mContext != null) {
			Toast.makeText(mContext, errorMessage, Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Credentials from registration skip checkInputData and go straight to the login request.
		if (requestCode == RegistrationFragment.REGISTRATION
				&& resultCode == Activity.RESULT_OK) {
			loginTxt = data.getStringExtra("REGISTRATION_LOGIN");
			passwordTxt = data.getStringExtra("REGISTRATION_PWD");
			SLog.d("HITECH", "ПРОБУЕМ АВТОРИЗОВАТЬСЯ: " + loginTxt);
			flipper.showNext();
			BackgroundService.request(getActivity(), state.authResultReceiver, new GetLoginCommand(loginTxt, passwordTxt));
		}
	}

	private void finishActivity() {
		Intent i = new Intent();
		// The result intent carries no extras; callers only learn that login succeeded.
		getActivity().setResult(Activity.RESULT_OK, i);
		getActivity().finish();
	}

	/**
	 * Holds the result receiver for the authorization request.
	 */
	private class ActivityState {

		DetachableResultReceiver authResultReceiver;

		public ActivityState() {
			// The Handler binds to the thread that builds this state, here the one running
			// onCreate, so replies are handled on that thread.
			final Handler handler = new Handler();
			authResultReceiver = new DetachableResultReceiver(handler);
			}

		public void attach() {
			authResultReceiver.setReceiver(new AuthResultReceiver());
		}

		public void detach() {
			authResultReceiver.clearReceiver();
		}
	}

	private class AuthResultReceiver implements DetachableResultReceiver.Receiver {

		public void onReceiveResult(int resultCode, Bundle resultData) {
			switch (resultCode) {
				case BackgroundService.STATUS_ERROR:
					// An error code not listed here shows no message, but the flipper still
					// advances below.
					switch (resultData.getInt("CODE")) {
						case ErrorProcessor.CONNECTION_ERROR:
							Toast.makeText(getActivity(), getString(R.string.error_connection), Toast.LENGTH_SHORT).show();
							break;
						case ErrorProcessor.SERVER_ERROR:
							Toast.makeText(getActivity(), getString(R.string.error_server), Toast.LENGTH_SHORT).show();
							break;
						case ErrorProcessor.REGISTRATION_AND_AUTH_ERROR:
							// For login errors the service supplies the message text itself under
							// "RESULT".
							String errorRegMessage = (String) resultData.getSerializable("RESULT");
							makeToast(errorRegMessage);
					}
					flipper.showNext();
					break;
				case BackgroundService.STATUS_FINISHED:
					flipper.showNext();
					SLog.d("HITECH", "АВТОРИЗОВАЛИСЬ");
					// On success "RESULT" holds the JSON string that saveSharedPref parses.
					String result = (String) resultData.getSerializable("RESULT");
					saveSharedPref(result);
					finishActivity();
					// This still shows because finish does not trigger onDestroy at once, so
					// mContext is still set.
					makeToast("Вы успешно авторизовались");
					break;
			}
		}
	}

}
