// Stand-in for Twitter Kit's TwitterException (Twitter Kit is not served by any registry).
package com.twitter.sdk.android.core;

public class TwitterException extends RuntimeException {

	public TwitterException(String detailMessage) {
		super(detailMessage);
	}

	public TwitterException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
}
