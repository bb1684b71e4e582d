// Stand-in for Twitter Kit's MediaEntity (Twitter Kit is not served by any registry).
package com.twitter.sdk.android.core.models;

import com.google.gson.annotations.SerializedName;

public class MediaEntity {

	@SerializedName("media_url")
	public String mediaUrl;
	@SerializedName("media_url_https")
	public String mediaUrlHttps;
}
