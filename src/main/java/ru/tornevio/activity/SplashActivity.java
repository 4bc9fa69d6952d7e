/*
 * Runs the splash screen. It starts crash reporting, sets the fonts, sends a check request through
 * BackgroundService and syncs push registration with the saved settings. When the check succeeds,
 * the login fields in preferences are saved or cleared. Whether the check succeeds or fails, the
 * activity then opens a link from the launching intent if it recognizes one, and otherwise starts
 * MainActivity. Server and connection errors show a toast first. The single receiver is attached
 * before the request and cleared on destroy.
 */
package ru.tornevio.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.apps.iosched.util.DetachableResultReceiver;

import java.net.MalformedURLException;
import java.net.URL;

import ru.tornevio.HitechApp;
import ru.tornevio.R;
import ru.tornevio.command.ErrorProcessor;
import ru.tornevio.command.GetCheckCommand;
import ru.tornevio.dto.CheckObject;
import ru.tornevio.service.BackgroundService;
import ru.tornevio.util.SLog;
import ru.tornevio.util.TypefaceUtil;

public class SplashActivity extends Activity {

	private State state;
	/**
	 * Used as the context for the intents in openInBrowser and startActivity(String).
	 */
	private Context ctx;
	private TextView news;
	private TextView hitech;
	private TextView smallNews;

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		Crashlytics.start(this);
		setContentView(R.layout.activity_splash);
		initViews();
		setFonts();
		ctx = this;
		state = new State();
		// The receiver must be attached before the request is sent, or the result would have no
		// handler.
		state.attach(this);
		BackgroundService.request(this, state.checkAuthReceiver, new GetCheckCommand());
		syncGMSRegistration();
	}

	/**
	 * If both notification settings are off, the device unregisters from push. Otherwise it
	 * re-registers with the time window and both flags, so notifications on and comments off gives
	 * changeRegisterGCM(this, timeFrom, timeTo, true, false). Times not yet saved are null.
	 */
	private void syncGMSRegistration() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

		Boolean getNotif = pref.getBoolean(
				getResources().getString(R.string.settings_key_notification), false);
		Boolean getCommentsNotif = pref.getBoolean(
				getResources().getString(R.string.settings_key_notification_comments), false);
		Boolean stillMode = pref.getBoolean(getResources().getString(R.string.settings_key_still_mode), false);

		String timeFrom = pref.getString("timeFrom", null);
		String timeTo = pref.getString("timeTo", null);
	
		SLog.d("GCM", "syncGMSRegistration getNotif is " + (getNotif ? "true" : "false"));
		SLog.d("GCM", "syncGMSRegistration stillMode is " + (stillMode ? "true" : "false"));
		SLog.d("GCM", "syncGMSRegistration notifTime is " + timeFrom + " - " + timeTo);
		
		if (getNotif == false && getCommentsNotif == false) {
			HitechApp.unRegisterGCM(this);	
		} else {
			HitechApp.changeRegisterGCM(this, timeFrom, timeTo, getNotif, getCommentsNotif);	
		}
	}

	private void initViews() {
		hitech = (TextView) findViewById(R.id.splash_hitech_txt);
		news = (TextView) findViewById(R.id.splash_news_txt);
		smallNews = (TextView) findViewById(R.id.splash_news_small_txt);
	}

	private void setFonts() {
		hitech.setTypeface(TypefaceUtil.get(this, TypefaceUtil.SEGOE_UI_SEMIBOLD));
		news.setTypeface(TypefaceUtil.get(this, TypefaceUtil.SEGOE_UI_LIGHT));
		smallNews.setTypeface(TypefaceUtil.get(this,TypefaceUtil.ROBOTO_MEDIUM));
	}

	private void makeToast(String errorMess) {
		Toast.makeText(this, errorMess, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onDestroy() {
		// Cleared before super.onDestroy, so a check result that arrives late is not handled by a
		// dead activity.
		state.detach();
		super.onDestroy();
	}

	/**
	 * A link that isShowNewsActivity.isTorneVioLink accepts is routed and MainActivity is not
	 * started, unless openPath falls back to it. A malformed link opens in the browser. The whole
	 * URL is lowercased first, so ids taken from it are lowercase too.
	 */
	private void startMainActivity() {
		Intent splashIntent = getIntent();
		Uri data = splashIntent.getData();
		
		if (data != null) {
			String url = data.toString().toLowerCase();
			if (ShowNewsActivity.isTorneVioLink(url)) {
				if (!executeLink(url)) openInBrowser(url);
				return;
			}
		}

		continueStartMainActivity();
	}

	private void continueStartMainActivity() {
		Intent mainIntent = new Intent(this, MainActivity.class);
		startActivity(mainIntent);
	}

	/**
	 * Routing order: a query with "p=" opens the text after "p=" up to the next "&" as a post, so
	 * "p=123&utm_source=x" gives "123". A query with "attachment_id=" opens in the browser.
	 * Anything else goes by path. Returns false only for a malformed URL.
	 */
	private boolean executeLink(String url) {
		try {
			URL inboundUrl = new URL(url);
			@SuppressWarnings("unused")
			String host = inboundUrl.getHost();
			String path = inboundUrl.getPath();
			String query = inboundUrl.getQuery();
			
			if (query != null) {
				if (query.contains("p=")) {
					String[] queryParts = query.split("p=");
					startActivity(queryParts[1].split("&")[0]);
				} else if (query.contains("attachment_id=")) {
					return openInBrowser(url);
				} else return openPath(path);
			} else return openPath(path);

		} catch (MalformedURLException ex) {
			SLog.d("HITECH", "MalformedURLException");
			return false;
		}	
		// Reached only from the "p=" branch; every other branch returns its own result.
		return true;
	}

	/**
	 * Example: "/2014/05/some-post.html" splits into segments ending in "some-post.html", which
	 * gives "some-post". A path of "/" splits into no segments, so the index throws and
	 * MainActivity starts instead. Always returns true.
	 */
	private boolean openPath(String path) {
		try {
			// the post id is the last path segment without its extension
			String[] fullPath = path.split("\\/");
			String cleanPostId = fullPath[fullPath.length - 1].split("\\.")[0];
			startActivity(cleanPostId);
		} catch (Exception ex) {
			continueStartMainActivity();
		}
		return true;
	}

	private boolean openInBrowser(String url) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
		ctx.startActivity(browserIntent);
		return true;
	}

	/**
	 * Overloads Activity.startActivity by parameter type. It opens ShowNewsActivity with the post
	 * id or slug under "POSTDTO".
	 */
	private void startActivity(String val) {
		Intent showNewsIntent = new Intent(ctx, ShowNewsActivity.class);
		showNewsIntent.putExtra("POSTDTO", val);
		startActivity(showNewsIntent);
	}

	private class State {
		public DetachableResultReceiver checkAuthReceiver;

		public State() {
			Handler handler = new Handler();
			checkAuthReceiver = new DetachableResultReceiver(handler);
		}

		public void attach(SplashActivity activity) {
			// activity.new ties the receiver to the given activity instance, so its callbacks
			// reach that activity's methods.
			checkAuthReceiver.setReceiver(activity.new CheckAuthReceiver());
		}

		public void detach() {
			checkAuthReceiver.clearReceiver();
		}
	}

	/**
	 * Both the finished and error results end in startMainActivity, so the splash always moves on.
	 * Any other result code does nothing.
	 */
	private class CheckAuthReceiver implements DetachableResultReceiver.Receiver {
		@Override
		public void onReceiveResult(int resultCode, Bundle resultData) {
			// 2 = finished, 1 = error
			switch (resultCode) {
			case BackgroundService.STATUS_FINISHED:
				CheckObject result = (CheckObject) resultData.getSerializable("RESULT");
				if (result.getCheck()) saveSharedPref(result);
				else clearSharedPref();
				startMainActivity();
				break;
			case BackgroundService.STATUS_ERROR:
				SLog.d("HITECH", "resultData " + resultData.toString());
				// Error codes other than the two listed move on without a toast.
				switch (resultData.getInt("CODE")) {
					case ErrorProcessor.SERVER_ERROR:
						makeToast(SplashActivity.this.getString(R.string.error_server));
						break;
					case ErrorProcessor.CONNECTION_ERROR:
						makeToast(SplashActivity.this.getString(R.string.error_connection));
						break;
				}
				startMainActivity();
				break;
			}
		}
	}

	/**
	 * Removes "name" as well as the two keys that saveSharedPref writes.
	 */
	private void clearSharedPref() {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.remove("email");
		editor.remove("login");
		editor.remove("name");
		// commit writes synchronously, so the values are stored before the next screen starts.
		editor.commit();
	}

	private void saveSharedPref(CheckObject result) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putString("email", result.getEmail());
		editor.putString("login", result.getLogin());
		editor.commit();
	}
}
