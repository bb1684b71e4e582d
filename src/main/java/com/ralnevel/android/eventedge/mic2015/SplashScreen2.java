/*
 * A splash activity that fetches the server configuration on a background task, stores it and
 * reinitialises the base URL, then picks the next screen on the main thread. loadBaseUrlIfChanged
 * is static, so it can refresh the config outside this activity; with restartIfChanged it
 * relaunches this activity in a cleared task when the base URL changed. openNext routes to the
 * app-level login, to the dashboard of an event named by the launch intent, or to the event list.
 */
package com.ralnevel.android.eventedge.mic2015;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.events.EventListActivity;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.http.HttpGetRequest;
import com.ralnevel.android.storage.SharedPreferenceUtil;

import org.json.JSONObject;

/**
 * Launcher: loads the server config (and with it the base URL), then opens the login for an
 * app-level ("Pre") login or the event list.
 */
public class SplashScreen2 extends Activity {

	private static final String KEY_CONFIG = "server-config-data";

	private LoadConfigTask loadConfigTask;

	/**
	 * Fetches the server config from the current base URL and stores it ("server-config-data"); its
	 * "ee.base_url" becomes the base URL. With restartIfChanged a changed base URL restarts the app.
	 */
	public static void loadBaseUrlIfChanged(Context context, boolean restartIfChanged) {
		// Captured before the request, because UrlUtil.init below may replace the base URL and the
		// two values are compared afterwards.
		String oldBaseUrl = UrlUtil.EE_BASE_URL;
		String config = null;
		try {
			config = new HttpGetRequest(UrlUtil.EE_BASE_URL + context.getString(R.string.server_config_path)).doGet();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A network failure or an empty body returns here, leaving the stored config and the base
		// URL untouched and never restarting.
		if (TextUtils.isEmpty(config)) {
			return;
		}
		try {
			JSONObject ee = new JSONObject(config).optJSONObject("ee");
			// "multi_lang" is stored as false when the config has no "ee" object.
			SharedPreferenceUtil.putValue("multi_lang", ee != null && ee.optBoolean("multi_lang"));
			SharedPreferenceUtil.putValue(KEY_CONFIG, config);
			SharedPreferenceUtil.save();
			// This runs after the config is saved, and the base URL is compared only after it, so
			// a restart follows only from a change this init made.
			UrlUtil.init(context);
			if (restartIfChanged && !UrlUtil.EE_BASE_URL.equals(oldBaseUrl)) {
				Intent intent = new Intent(context, SplashScreen2.class);
				// NEW_TASK lets a non-Activity context, such as the application context, start the
				// activity. CLEAR_TASK removes the activities already in the task.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				context.startActivity(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash_screen2);
		loadConfigTask = new LoadConfigTask();
		loadConfigTask.execute();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (loadConfigTask != null) {
			// After cancel, AsyncTask skips onPostExecute, so openNext does not run on a destroyed
			// activity.
			loadConfigTask.cancel(true);
		}
	}

	private void openNext() {
		// With a "Pre" app login, any "logged_in" value other than "1" (the default is "-1") sends
		// the user to the login first.
		if (EventEdgeApplication.appLoginType == Constants.AppLoginType.Pre
				&& !"1".equals(EventPreferenceUtil.getPreference("logged_in", "-1"))) {
			startActivity(LoginActivity.getIntent(this, Constants.AppLoginType.Pre, Constants.TransitionFrom.EventList));
			finish();
			return;
		}
		// a notification for an event that is already set up opens its dashboard
		String eventId = getIntent().getStringExtra("eventID");
		String logId = TextUtils.isEmpty(eventId) ? null : EventPreferenceUtil.getString("log_id", eventId);
		// A missing, empty or "0" log id for the event means it is not set up. For example, an
		// "eventID" extra whose log id is "0" ends at the event list.
		if (!TextUtils.isEmpty(logId) && !"0".equals(logId)) {
			EventEdgeApplication.setCurrentEvent(eventId);
			EventListActivity.goToDashboard(this);
			return;
		}
		startActivity(new Intent(this, EventListActivity.class));
		finish();
	}

	private class LoadConfigTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			// Passes false because the splash opens the next screen right after this call anyway.
			loadBaseUrlIfChanged(getApplicationContext(), false);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Skips navigation if the task was cancelled or the activity is already finishing.
			if (!isCancelled() && !isFinishing()) {
				openNext();
			}
		}
	}
}
