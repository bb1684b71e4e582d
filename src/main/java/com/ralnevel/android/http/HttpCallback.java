/*
 * Receives a request's response body, which is null on failure, together with the caller's code.
 */
package com.ralnevel.android.http;

public interface HttpCallback {

	void onResponse(String response, int callbackCode);
}
