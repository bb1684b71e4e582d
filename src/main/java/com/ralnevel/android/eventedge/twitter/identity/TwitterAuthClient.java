package com.ralnevel.android.eventedge.twitter.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

/**
 * Plain stand-in for Twitter sign-in (a sign-in service, not rebuilt here): authorize succeeds only with a
 * session already made active in TwitterCore's session manager (by a test), and fails otherwise; no e-mail is
 * ever given.
 */
public class TwitterAuthClient {

	public void authorize(Activity activity, Callback<TwitterSession> callback) {
		TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
		if (session != null) {
			callback.success(new Result<TwitterSession>(session, null));
		} else {
			callback.failure(new TwitterException("Twitter sign-in is not available"));
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void requestEmail(TwitterSession session, Callback<String> callback) {
		callback.failure(new TwitterException("No e-mail address"));
	}
}
