// Stand-in for Twitter Kit's Tweet (Twitter Kit is not served by any registry).
package com.twitter.sdk.android.core.models;

import com.google.gson.annotations.SerializedName;

public class Tweet {

	@SerializedName("created_at")
	public String createdAt;
	@SerializedName("entities")
	public TweetEntities entities;
	@SerializedName("extended_entities")
	public TweetEntities extendedEntities;
	@SerializedName("id")
	public long id;
	@SerializedName("source")
	public String source;
	@SerializedName(value = "text", alternate = {"full_text"})
	public String text;
	@SerializedName("user")
	public User user;

	public long getId() {
		return id;
	}

	/**
	 * Equals stays identity, unlike Twitter Kit's.
	 */
	@Override
	public int hashCode() {
		return (int) id;
	}
}
