// Stand-in for the LinkedIn mobile SDK's LIAuthError (the SDK is not served by any registry).
package com.linkedin.platform.errors;

public class LIAuthError {

	private final String message;

	public LIAuthError(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		return message;
	}
}
