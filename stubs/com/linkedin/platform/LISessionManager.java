// Stand-in for the LinkedIn mobile SDK's LISessionManager (the SDK is not served by any registry). Signing in
// asks the LinkedIn app for a token, as the SDK does; without that app the sign-in fails and the session stays
// signed out. The app's answer (token and expiresOn extras) comes back through onActivityResult.
package com.linkedin.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.linkedin.platform.errors.LIAuthError;
import com.linkedin.platform.listeners.AuthListener;
import com.linkedin.platform.utils.Scope;

public class LISessionManager {

	static final int LI_SDK_AUTH_REQUEST_CODE = 3672;
	private static LISessionManager instance;

	private final LISession session = new LISession();
	private AuthListener authListener;

	public static synchronized LISessionManager getInstance(Context context) {
		if (instance == null) {
			instance = new LISessionManager();
		}
		return instance;
	}

	public void init(Activity activity, Scope scope, AuthListener callback, boolean showGoToAppStoreDialog) {
		Intent intent = new Intent("com.linkedin.android.auth.AUTHORIZE_APP").setPackage("com.linkedin.android")
				.putExtra("com.linkedin.thirdpartysdk.SCOPE_DATA", scope.toString());
		if (intent.resolveActivity(activity.getPackageManager()) == null) {
			callback.onAuthError(new LIAuthError("LinkedIn app needs to be installed"));
			return;
		}
		authListener = callback;
		activity.startActivityForResult(intent, LI_SDK_AUTH_REQUEST_CODE);
	}

	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		if (requestCode != LI_SDK_AUTH_REQUEST_CODE || authListener == null) {
			return;
		}
		AuthListener listener = authListener;
		authListener = null;
		if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra("token") != null) {
			session.accessToken = data.getStringExtra("token");
			session.expiresOn = data.getLongExtra("expiresOn", 0);
			listener.onAuthSuccess();
		} else {
			listener.onAuthError(new LIAuthError(resultCode == Activity.RESULT_CANCELED ? "user canceled" : "authorization failed"));
		}
	}

	public void clearSession() {
		session.accessToken = null;
		session.expiresOn = 0;
	}

	public LISession getSession() {
		return session;
	}
}
