package com.ralnevel.android.eventedge.messageboard;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.storage.SharedPreferenceUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Facebook sign-in (OAuth dialog in a WebView) and posting to the user's timeline through the
 * Graph API. The activity it is added to implements FacebookLoginCallback.
 */
public class FacebookSocialFragment extends Fragment {

	public interface FacebookLoginCallback {
		void onFacebookLogin(boolean success);

		void onFacebookPostComplete(boolean success);
	}

	private static final String KEY_TOKEN = "facebook_access_token";
	private static final String KEY_SCOPES = "facebook_granted_scopes";
	private static final String PUBLISH_PERMISSION = "publish_actions";
	private static final String REDIRECT_URI = "https://www.facebook.com/connect/login_success.html";
	private static final String GRAPH_URL = "https://graph.facebook.com/me/";

	public boolean isLoggedIn() {
		return !TextUtils.isEmpty(SharedPreferenceUtil.getString(KEY_TOKEN, ""));
	}

	public boolean hasPublishPermission() {
		return SharedPreferenceUtil.getString(KEY_SCOPES, "").contains(PUBLISH_PERMISSION);
	}

	public void doLogin() {
		final Dialog dialog = new Dialog(getActivity());
		WebView webView = new WebView(getActivity());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (!url.startsWith(REDIRECT_URI)) {
					return false;
				}
				// the token comes back in the fragment: #access_token=...&granted_scopes=...
				Uri result = Uri.parse(REDIRECT_URI + "?" + (url.contains("#") ? url.substring(url.indexOf('#') + 1) : ""));
				String token = result.getQueryParameter("access_token");
				boolean success = !TextUtils.isEmpty(token);
				if (success) {
					SharedPreferenceUtil.putValue(KEY_TOKEN, token);
					SharedPreferenceUtil.putValue(KEY_SCOPES, String.valueOf(result.getQueryParameter("granted_scopes")));
					SharedPreferenceUtil.save();
				}
				dialog.dismiss();
				getCallback().onFacebookLogin(success);
				return true;
			}
		});
		webView.loadUrl("https://www.facebook.com/dialog/oauth?client_id=" + getString(R.string.facebook_app_id)
				+ "&redirect_uri=" + Uri.encode(REDIRECT_URI) + "&response_type=token&return_scopes=true&scope="
				+ PUBLISH_PERMISSION);
		dialog.setContentView(webView);
		dialog.show();
	}

	public void doLogOut() {
		SharedPreferenceUtil.putValue(KEY_TOKEN, "");
		SharedPreferenceUtil.putValue(KEY_SCOPES, "");
		SharedPreferenceUtil.save();
		CommonUtil.saveIsFacebookLogin(false);
	}

	public void postStatusUpdate(String message) {
		new PostTask(null, message).execute();
	}

	public void postPhoto(Bitmap bitmap, String caption) {
		new PostTask(bitmap, caption).execute();
	}

	private FacebookLoginCallback getCallback() {
		return (FacebookLoginCallback) getActivity();
	}

	private class PostTask extends AsyncTask<Void, Void, Boolean> {
		private final Bitmap bitmap;
		private final String message;

		PostTask(Bitmap bitmap, String message) {
			this.bitmap = bitmap;
			this.message = message;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			HttpURLConnection connection = null;
			try {
				String token = SharedPreferenceUtil.getString(KEY_TOKEN, "");
				connection = (HttpURLConnection) new URL(GRAPH_URL + (bitmap == null ? "feed" : "photos")).openConnection();
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				if (bitmap == null) {
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					byte[] body = ("message=" + URLEncoder.encode(message, "UTF-8") + "&access_token="
							+ URLEncoder.encode(token, "UTF-8")).getBytes("UTF-8");
					connection.getOutputStream().write(body);
				} else {
					String boundary = "----ee" + System.currentTimeMillis();
					connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
					DataOutputStream out = new DataOutputStream(connection.getOutputStream());
					writeField(out, boundary, "access_token", token);
					writeField(out, boundary, "caption", message == null ? "" : message);
					ByteArrayOutputStream image = new ByteArrayOutputStream();
					bitmap.compress(Bitmap.CompressFormat.JPEG, 90, image);
					out.writeBytes("--" + boundary + "\r\nContent-Disposition: form-data; name=\"source\"; filename=\"photo.jpg\"\r\n"
							+ "Content-Type: image/jpeg\r\n\r\n");
					out.write(image.toByteArray());
					out.writeBytes("\r\n--" + boundary + "--\r\n");
					out.flush();
				}
				return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
		}

		private void writeField(DataOutputStream out, String boundary, String name, String value) throws java.io.IOException {
			out.writeBytes("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n");
			out.write(value.getBytes("UTF-8"));
			out.writeBytes("\r\n");
		}

		@Override
		protected void onPostExecute(Boolean success) {
			if (getActivity() != null) {
				getCallback().onFacebookPostComplete(success);
			}
		}
	}
}
