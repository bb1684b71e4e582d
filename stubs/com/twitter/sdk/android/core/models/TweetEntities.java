// Stand-in for Twitter Kit's TweetEntities (Twitter Kit is not served by any registry).
package com.twitter.sdk.android.core.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TweetEntities {

	@SerializedName("media")
	public List<MediaEntity> media;
}
