/*
 * Runs a blocking GET and shares its timeouts and response reader with HttpBlockingPostRequest.
 * doGet opens the connection, sets both timeouts, reads the body through readResponse and
 * disconnects in every case. An IOException is printed and becomes null, while an interrupt is
 * passed on to the caller.
 */
package com.ralnevel.android.http;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Blocking HTTP GET: the response body, or null if the request failed.
 */
public class HttpGetRequest {

	/**
	 * Both timeouts are in milliseconds and are used by both request classes.
	 */
	static final int CONNECT_TIMEOUT = 10000;
	static final int READ_TIMEOUT = 15000;

	private final String url;

	public HttpGetRequest(String url) {
		this.url = url;
	}

	public String doGet() throws InterruptedException {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			return readResponse(connection);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/** Body of a 2xx response, else null; stops with InterruptedException when the thread is interrupted. */
	static String readResponse(HttpURLConnection connection) throws IOException, InterruptedException {
		// Integer division keeps only the status class: 200 and 204 give 2 and are read, while 301
		// or 404 return null without reading a body.
		if (connection.getResponseCode() / 100 != 2) {
			return null;
		}
		StringBuilder builder = new StringBuilder();
		Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
		try {
			char[] buffer = new char[4096];
			int read;
			while ((read = reader.read(buffer)) != -1) {
				// The check runs after each chunk, so an interrupt stops reading between chunks
				// and clears the flag; the finally block still closes the reader.
				if (Thread.interrupted()) {
					throw new InterruptedException();
				}
				builder.append(buffer, 0, read);
			}
		} finally {
			reader.close();
		}
		return builder.toString();
	}
}
