// Stand-in for the LinkedIn mobile SDK's LIApiError (the SDK is not served by any registry).
package com.linkedin.platform.errors;

public class LIApiError extends Exception {

	public LIApiError(String message, Throwable cause) {
		super(message, cause);
	}
}
