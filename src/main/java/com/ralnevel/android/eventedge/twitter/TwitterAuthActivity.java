/*
 * Runs Twitter sign-in and holds static helpers for the SDK's session. init configures the SDK
 * with consumer keys and registers a user API client when a saved session exists, or a guest
 * client otherwise. onCreate starts authorize, and onActivityResult hands the sign-in result back
 * to that same client; success or failure is then sent as a local broadcast and the activity
 * finishes. logoutTwitter clears WebView cookies and the active session.
 */
package com.ralnevel.android.eventedge.twitter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.twitter.identity.TwitterAuthClient;
import com.twitter.sdk.android.core.DefaultLogger;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterApiClient;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterConfig;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

@SuppressWarnings("unused")
public class TwitterAuthActivity extends BaseActivity {

    private TwitterAuthClient mTwitterAuthClient;
    /**
     * Both actions are sent through LocalBroadcastManager, so only receivers registered inside
     * this app receive them.
     */
    public static final String BROADCAST_TWITTER_LOGIN_SUCCESS = "com.ralnevel.android.eventedge.twitterlogin_success";
    public static final String BROADCAST_TWITTER_LOGIN_FAIL = "com.ralnevel.android.eventedge.twitterlogin_fail";
    public static final String isSocial = "IS_SOCIAL";
    private static TwitterAuthActivity activity;

    /**
     * Requests the signed-in account's email and shows either the returned value or the error
     * message in a toast.
     */
    private static void requestEmailAddress(Context context, TwitterSession session) {
        TwitterAuthClient authClient = new TwitterAuthClient();
        authClient.requestEmail(session, new com.twitter.sdk.android.core.Callback<String>() {
            @Override
            public void success(Result<String> result) {
                Toast.makeText(context, result.data, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void failure(TwitterException exception) {
                Toast.makeText(context, exception.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Reads the consumer key and secret from string resources and passes them to the
     * three-argument init.
     */
    public static void init(Context context){
        init(context,context.getString(R.string.com_twitter_sdk_android_CONSUMER_KEY),context.getString(R.string.com_twitter_sdk_android_CONSUMER_SECRET));
    }

    public static void init(Context context,String comTwitterSdkAndroidCONSUMERKEY,String comTwitterSdkAndroidCONSUMERSECRET){
        TwitterConfig config = new TwitterConfig.Builder(context).logger(new DefaultLogger(Log.DEBUG)).twitterAuthConfig(
                new TwitterAuthConfig(comTwitterSdkAndroidCONSUMERKEY, comTwitterSdkAndroidCONSUMERSECRET)).debug(true).build();
        // The SDK is initialized first, because the session lookup below goes through TwitterCore,
        // which depends on this config.
        Twitter.initialize(config);
        TwitterSession twitterSession = TwitterCore.getInstance().getSessionManager().getActiveSession();

        // A saved session gets an API client bound to it; without one, a guest API client is
        // registered.
        if (twitterSession != null) {
            TwitterApiClient twitterApiClient = new TwitterApiClient(twitterSession);
            TwitterCore.getInstance().addApiClient(twitterSession, twitterApiClient);
        } else {
            TwitterApiClient twitterApiClient = new TwitterApiClient();
            TwitterCore.getInstance().addGuestApiClient(twitterApiClient);

        }
    }

    public static void logoutTwitter(Context context) {
        TwitterSession twitterSession = TwitterCore.getInstance().getSessionManager().getActiveSession();
        // The WebView cookies and the stored session are both cleared, and only when a session
        // exists.
        if (twitterSession != null) {
            ClearCookies(context);
            TwitterCore.getInstance().getSessionManager().clearActiveSession();
        }
    }

    @SuppressWarnings("deprecation")
    public static void ClearCookies(Context context) {
        // API 22 and up use removeAllCookies followed by flush to write the change to storage;
        // older versions use the deprecated CookieSyncManager, syncing before and after the
        // removal.
        if (Build.VERSION.SDK_INT >= 22) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }


    /**
     * True whenever the SDK holds an active session; nothing here checks that session with the
     * server.
     */
    public static boolean isLoggedIn() {
        TwitterSession twitterSession = TwitterCore.getInstance().getSessionManager().getActiveSession();
        return twitterSession != null;
    }

    public static TwitterSession getTwitterSession() {
        return TwitterCore.getInstance().getSessionManager().getActiveSession();

    }

    @Override
    public void onLeftActionButton2Click() {

    }

    @Override
    public void onLeftActionButton1Click() {

    }

    @Override
    public void onRightActionButton2Click() {

    }

    @Override
    public void onRightActionButton1Click() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the sign-in screen's result on to the client created in onCreate, which started
        // the flow.
        mTwitterAuthClient.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		activity = this;
        mTwitterAuthClient = new TwitterAuthClient();
        // Authorization begins as soon as the activity is created; onCreate sets no content view.
        mTwitterAuthClient.authorize(this, new com.twitter.sdk.android.core.Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> result) {
                TwitterSession session = result.data;
                System.out.println("UserName: " + session.getUserName());
                System.out.println("UserId: " + session.getUserId());
                System.out.println("Id: " + session.getId());

                LocalBroadcastManager.getInstance(TwitterAuthActivity.this).sendBroadcast(new Intent(BROADCAST_TWITTER_LOGIN_SUCCESS));
                showMessage(TwitterAuthActivity.this, R.string.tweet_signinsuccess);
                // RESULT_OK is set only on success; the failure path finishes without setting a
                // result, which Android reports to the caller as RESULT_CANCELED.
                setResult(Activity.RESULT_OK);
                finish();

            }

            @Override
            public void failure(TwitterException exception) {
                exception.printStackTrace();
                System.out.println("Exception: " + exception.getMessage());
                // Listeners learn of the failure only through this broadcast, since no result code
                // is set.
                LocalBroadcastManager.getInstance(TwitterAuthActivity.this).sendBroadcast(new Intent(BROADCAST_TWITTER_LOGIN_FAIL));
                finish();
            }
        });
    }

}
