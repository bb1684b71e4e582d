// Stand-in for Twitter Kit's Twitter (Twitter Kit is not served by any registry): keeps the configuration.
package com.twitter.sdk.android.core;

public class Twitter {

	static TwitterConfig config;

	public static void initialize(TwitterConfig config) {
		Twitter.config = config;
	}
}
