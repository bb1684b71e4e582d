// Stand-in for the LinkedIn mobile SDK's LISession (the SDK is not served by any registry).
package com.linkedin.platform;

public class LISession {

	String accessToken;
	long expiresOn;

	public boolean isValid() {
		return accessToken != null && System.currentTimeMillis() < expiresOn;
	}
}
