// Stand-in for the LinkedIn mobile SDK's ApiResponse (the SDK is not served by any registry).
package com.linkedin.platform.listeners;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiResponse {

	private final String responseData;

	public ApiResponse(String responseData) {
		this.responseData = responseData;
	}

	/** The response body as JSON, or null when it is not a JSON object. */
	public JSONObject getResponseDataAsJson() {
		try {
			return new JSONObject(responseData);
		} catch (JSONException e) {
			return null;
		}
	}
}
