// Stand-in for the LinkedIn mobile SDK's APIHelper (the SDK is not served by any registry): an authorized JSON
// POST on a background thread, answered on the main thread.
package com.linkedin.platform;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.linkedin.platform.errors.LIApiError;
import com.linkedin.platform.listeners.ApiListener;
import com.linkedin.platform.listeners.ApiResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class APIHelper {

	private static APIHelper instance;

	public static synchronized APIHelper getInstance(Context context) {
		if (instance == null) {
			instance = new APIHelper();
		}
		return instance;
	}

	public void postRequest(Context context, final String url, final String body, final ApiListener apiListener) {
		final LISession session = LISessionManager.getInstance(context).getSession();
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				ApiResponse response = null;
				LIApiError error = null;
				try {
					if (!session.isValid()) {
						throw new IOException("no valid LinkedIn session");
					}
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setRequestMethod("POST");
					connection.setDoOutput(true);
					connection.setRequestProperty("Authorization", "Bearer " + session.accessToken);
					connection.setRequestProperty("Content-Type", "application/json");
					connection.setRequestProperty("x-li-format", "json");
					OutputStream out = connection.getOutputStream();
					out.write(body.getBytes("UTF-8"));
					out.close();
					int code = connection.getResponseCode();
					InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
					ByteArrayOutputStream data = new ByteArrayOutputStream();
					byte[] chunk = new byte[4096];
					int n;
					while (in != null && (n = in.read(chunk)) != -1) {
						data.write(chunk, 0, n);
					}
					connection.disconnect();
					if (code >= 400) {
						throw new IOException("HTTP " + code + " " + data.toString("UTF-8"));
					}
					response = new ApiResponse(data.toString("UTF-8"));
				} catch (IOException e) {
					error = new LIApiError(e.getMessage(), e);
				}
				final ApiResponse finalResponse = response;
				final LIApiError finalError = error;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (finalError != null) {
							apiListener.onApiError(finalError);
						} else {
							apiListener.onApiSuccess(finalResponse);
						}
					}
				});
			}
		}).start();
	}
}
