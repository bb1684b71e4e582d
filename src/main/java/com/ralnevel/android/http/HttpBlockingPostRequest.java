package com.ralnevel.android.http;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Blocking HTTP POST of a JSON body: returns the response body (null if the request failed)
 * and also hands it to the callback, if one is given, with the caller's callbackCode.
 */
public class HttpBlockingPostRequest {

	private final String url;

	public HttpBlockingPostRequest(String url) {
		this.url = url;
	}

	public String doPost(HttpCallback callback, String data, int callbackCode) {
		String response = null;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(HttpGetRequest.CONNECT_TIMEOUT);
			connection.setReadTimeout(HttpGetRequest.READ_TIMEOUT);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream out = connection.getOutputStream();
			try {
				out.write(data.getBytes("UTF-8"));
			} finally {
				out.close();
			}
			response = HttpGetRequest.readResponse(connection);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		if (callback != null) {
			callback.onResponse(response, callbackCode);
		}
		return response;
	}
}
