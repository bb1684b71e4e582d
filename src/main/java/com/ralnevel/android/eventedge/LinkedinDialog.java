/*
 * Runs the LinkedIn sign-in in a dialog. onCreate builds the WebView and starts RequestTokenTask,
 * which creates the OAuth service and API client factory off the main thread. The task fetches a
 * request token and returns its authorisation URL for the WebView to load. When the page redirects
 * to OAUTH_CALLBACK_URL, every listener gets the verifier in the order added and the dialog
 * closes; if the token request fails, listeners get null instead. The factory, service and token
 * live in static fields, so they stay reachable after the dialog is dismissed.
 */
package com.ralnevel.android.eventedge;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.code.linkedinapi.client.LinkedInApiClientFactory;
import com.google.code.linkedinapi.client.oauth.LinkedInOAuthService;
import com.google.code.linkedinapi.client.oauth.LinkedInOAuthServiceFactory;
import com.google.code.linkedinapi.client.oauth.LinkedInRequestToken;
import com.ralnevel.android.eventedge.messageboard.LinkedInFragment;
import com.ralnevel.android.eventedge.util.Constants;

import java.util.ArrayList;

/**
 * LinkedIn OAuth 1 sign-in in a WebView: gets a request token, shows the authorisation page and
 * hands the oauth_verifier of the callback URL to the listeners.
 */
public class LinkedinDialog extends Dialog {

	/**
	 * Used both as the callback sent with the token request and as the prefix the WebView watches
	 * for.
	 */
	public static final String OAUTH_CALLBACK_URL = "x-oauthflow-linkedin://" + LinkedInFragment.OAUTH_CALLBACK_HOST;

	public static LinkedInApiClientFactory factory;
	public static LinkedInOAuthService oAuthService;
	public static LinkedInRequestToken liToken;

	public interface OnVerifyListener {
		void onVerify(String verifier);
	}

	private final ProgressDialog progressDialog;
	/**
	 * Listeners are only ever appended, so they must be registered before the callback URL
	 * arrives.
	 */
	private final ArrayList<OnVerifyListener> listeners = new ArrayList<OnVerifyListener>();
	private WebView webView;

	public LinkedinDialog(Context context, ProgressDialog progressDialog) {
		super(context);
		this.progressDialog = progressDialog;
	}

	public void setVerifierListener(OnVerifyListener listener) {
		listeners.add(listener);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		webView = new WebView(getContext());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true stops the WebView from trying to load the custom scheme. The
				// verifier is null if the URL carries no oauth_verifier parameter.
				if (url.startsWith(OAUTH_CALLBACK_URL)) {
					String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
					for (OnVerifyListener listener : listeners) {
						listener.onVerify(verifier);
					}
					dismiss();
					return true;
				}
				return false;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// The caller's progress dialog closes once the first page has finished loading.
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		});
		setContentView(webView);
		new RequestTokenTask().execute();
	}

	private class RequestTokenTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			try {
				oAuthService = LinkedInOAuthServiceFactory.getInstance().createLinkedInOAuthService(
						Constants.LinkedIn.LINKEDIN_CONSUMER_KEY, Constants.LinkedIn.LINKEDIN_CONSUMER_SECRET);
				factory = LinkedInApiClientFactory.newInstance(Constants.LinkedIn.LINKEDIN_CONSUMER_KEY,
						Constants.LinkedIn.LINKEDIN_CONSUMER_SECRET);
				// This is network work, so it runs in doInBackground. Any failure returns null,
				// which onPostExecute handles.
				liToken = oAuthService.getOAuthRequestToken(OAUTH_CALLBACK_URL);
				return liToken.getAuthorizationUrl();
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(String authorizationUrl) {
			if (authorizationUrl != null) {
				webView.loadUrl(authorizationUrl);
			} else {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// A null verifier tells listeners the sign-in could not start.
				for (OnVerifyListener listener : listeners) {
					listener.onVerify(null);
				}
				dismiss();
			}
		}
	}
}
