// Stand-in for Twitter Kit's TwitterSession (Twitter Kit is not served by any registry): a signed-in user.
package com.twitter.sdk.android.core;

public class TwitterSession {

	private final long userId;
	private final String userName;

	public TwitterSession(long userId, String userName) {
		this.userId = userId;
		this.userName = userName;
	}

	public long getId() {
		return userId;
	}

	public long getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}
}
