package com.ralnevel.android.eventedge.twitter.identity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.storage.SharedPreferenceUtil;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.basic.DefaultOAuthProvider;

import org.json.JSONObject;

/**
 * Twitter sign-in: single sign-on through the Twitter app when installed (result in
 * onActivityResult), else OAuth 1.0a in a WebView. The session becomes TwitterCore's active one; its
 * access token is kept in the app preferences for signed calls (requestEmail).
 */
public class TwitterAuthClient {

	public static final int REQUEST_CODE = 140;
	private static final String TWITTER_PACKAGE = "com.twitter.android";
	private static final String SSO_ACTIVITY = "com.twitter.android.SingleSignOnActivity";
	private static final String CALLBACK_URL = "twittersdk://callback";
	private static final String API = "https://api.twitter.com/";

	private static final String KEY_CONSUMER_KEY = "twitter_consumer_key";
	private static final String KEY_CONSUMER_SECRET = "twitter_consumer_secret";
	private static final String KEY_TOKEN = "twitter_token_";
	private static final String KEY_TOKEN_SECRET = "twitter_token_secret_";

	private final Handler handler = new Handler(Looper.getMainLooper());
	private Callback<TwitterSession> pendingCallback;

	public void authorize(final Activity activity, final Callback<TwitterSession> callback) {
		pendingCallback = callback;
		final String key = activity.getString(R.string.com_twitter_sdk_android_CONSUMER_KEY);
		final String secret = activity.getString(R.string.com_twitter_sdk_android_CONSUMER_SECRET);
		SharedPreferenceUtil.putValue(KEY_CONSUMER_KEY, key);
		SharedPreferenceUtil.putValue(KEY_CONSUMER_SECRET, secret);
		Intent sso = new Intent().setComponent(new ComponentName(TWITTER_PACKAGE, SSO_ACTIVITY))
				.putExtra("ck", key).putExtra("cs", secret);
		if (activity.getPackageManager().resolveActivity(sso, 0) != null) {
			activity.startActivityForResult(sso, REQUEST_CODE);
			return;
		}
		final OAuthConsumer consumer = new DefaultOAuthConsumer(key, secret);
		final OAuthProvider provider = new DefaultOAuthProvider(API + "oauth/request_token", API + "oauth/access_token",
				API + "oauth/authorize");
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final String authUrl = provider.retrieveRequestToken(consumer, CALLBACK_URL);
					handler.post(new Runnable() {
						@Override
						public void run() {
							showAuthDialog(activity, authUrl, consumer, provider);
						}
					});
				} catch (Exception e) {
					fail(e.getMessage());
				}
			}
		}).start();
	}

	private void showAuthDialog(Activity activity, String authUrl, final OAuthConsumer consumer, final OAuthProvider provider) {
		final Dialog dialog = new Dialog(activity);
		WebView webView = new WebView(activity);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (!url.startsWith(CALLBACK_URL)) {
					return false;
				}
				final String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
				dialog.setOnCancelListener(null);
				dialog.dismiss();
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							provider.retrieveAccessToken(consumer, verifier);
							succeed(consumer.getToken(), consumer.getTokenSecret(),
									provider.getResponseParameters().getFirst("user_id"),
									provider.getResponseParameters().getFirst("screen_name"));
						} catch (Exception e) {
							fail(e.getMessage());
						}
					}
				}).start();
				return true;
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				fail("Authorization cancelled");
			}
		});
		dialog.setContentView(webView);
		webView.loadUrl(authUrl);
		dialog.show();
	}

	/**
	 * Result of the Twitter app's single sign-on.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_CODE || pendingCallback == null) {
			return;
		}
		if (resultCode == Activity.RESULT_OK && data != null) {
			succeed(data.getStringExtra("tk"), data.getStringExtra("ts"), String.valueOf(data.getLongExtra("user_id", 0)),
					data.getStringExtra("screen_name"));
		} else {
			fail(data == null ? "Authorization cancelled" : String.valueOf(data.getStringExtra("auth_error")));
		}
	}

	/**
	 * Asks the API for the e-mail address of the signed-in user (needs the app's e-mail permission).
	 */
	public void requestEmail(final TwitterSession session, final Callback<String> callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					OAuthConsumer consumer = new DefaultOAuthConsumer(SharedPreferenceUtil.getString(KEY_CONSUMER_KEY, ""),
							SharedPreferenceUtil.getString(KEY_CONSUMER_SECRET, ""));
					consumer.setTokenWithSecret(SharedPreferenceUtil.getString(KEY_TOKEN + session.getUserId(), ""),
							SharedPreferenceUtil.getString(KEY_TOKEN_SECRET + session.getUserId(), ""));
					HttpURLConnection connection = (HttpURLConnection) new URL(API
							+ "1.1/account/verify_credentials.json?include_email=true&skip_status=true").openConnection();
					consumer.sign(connection);
					InputStream in = connection.getInputStream();
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					int read;
					while ((read = in.read(buffer)) != -1) {
						out.write(buffer, 0, read);
					}
					final String email = new JSONObject(out.toString("UTF-8")).optString("email", null);
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (email == null) {
								callback.failure(new TwitterException("No e-mail address"));
							} else {
								callback.success(new Result<String>(email, null));
							}
						}
					});
				} catch (final Exception e) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.failure(new TwitterException(String.valueOf(e.getMessage())));
						}
					});
				}
			}
		}).start();
	}

	private void succeed(String token, String secret, String userId, String userName) {
		final TwitterSession session = new TwitterSession(Long.parseLong(userId), userName);
		SharedPreferenceUtil.putValue(KEY_TOKEN + userId, token);
		SharedPreferenceUtil.putValue(KEY_TOKEN_SECRET + userId, secret);
		SharedPreferenceUtil.save();
		TwitterCore.getInstance().getSessionManager().setActiveSession(session);
		handler.post(new Runnable() {
			@Override
			public void run() {
				Callback<TwitterSession> callback = pendingCallback;
				pendingCallback = null;
				if (callback != null) {
					callback.success(new Result<TwitterSession>(session, null));
				}
			}
		});
	}

	private void fail(final String message) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				Callback<TwitterSession> callback = pendingCallback;
				pendingCallback = null;
				if (callback != null) {
					callback.failure(new TwitterException(String.valueOf(message)));
				}
			}
		});
	}
}
