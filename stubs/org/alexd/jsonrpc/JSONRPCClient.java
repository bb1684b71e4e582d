// Stand-in for android-json-rpc's org.alexd.jsonrpc.JSONRPCClient (not served by any registry):
// JSON-RPC 2.0 over HTTP POST.
package org.alexd.jsonrpc;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

public class JSONRPCClient {

	private static final String TAG = "JSONRPCClient";
	private static final AtomicInteger nextId = new AtomicInteger(1);

	private final String serviceUri;
	private final JSONRPCParams.Versions version;
	private boolean debug;
	/**
	 * Stays 0 unless set, and HttpURLConnection treats 0 as no connect timeout, and no read
	 * timeout is ever set, unlike the library, whose client starts with non-zero timeouts.
	 */
	private int connectionTimeout;

	private JSONRPCClient(String uri, JSONRPCParams.Versions version) {
		this.serviceUri = uri;
		this.version = version;
	}

	public static JSONRPCClient create(String uri, JSONRPCParams.Versions version) {
		return new JSONRPCClient(uri, version);
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	/** Calls method with params as its named parameters; returns the "result" member of the reply. */
	public Object call(String method, JSONObject params) throws JSONRPCException {
		try {
			return doRequest(method, params).get("result");
		} catch (JSONException e) {
			throw new JSONRPCException("Cannot convert result", e);
		}
	}

	private JSONObject doRequest(String method, JSONObject params) throws JSONRPCException {
		String body;
		try {
			JSONObject request = new JSONObject();
			request.put("id", nextId.getAndIncrement());
			request.put("method", method);
			request.put("params", params);
			if (version == JSONRPCParams.Versions.VERSION_2) {
				request.put("jsonrpc", "2.0");
			}
			body = request.toString();
		} catch (JSONException e) {
			throw new JSONRPCException("Invalid JSON request", e);
		}
		if (debug) {
			Log.i(TAG, "Request: " + body);
		}
		String responseString;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(serviceUri).openConnection();
			connection.setConnectTimeout(connectionTimeout);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			OutputStream out = connection.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			int n;
			while (in != null && (n = in.read(chunk)) != -1) {
				buffer.write(chunk, 0, n);
			}
			if (in != null) {
				in.close();
			}
			responseString = buffer.toString("UTF-8").trim();
		} catch (IOException e) {
			throw new JSONRPCException("IO error", e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		if (debug) {
			Log.i(TAG, "Response: " + responseString);
		}
		try {
			JSONObject response = new JSONObject(responseString);
			if (response.has("error") && !response.isNull("error")) {
				throw new JSONRPCException(response.get("error"));
			}
			return response;
		} catch (JSONException e) {
			throw new JSONRPCException("Invalid JSON response", e);
		}
	}
}
