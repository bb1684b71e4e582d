// Stand-in for Twitter Kit's User (Twitter Kit is not served by any registry).
package com.twitter.sdk.android.core.models;

import com.google.gson.annotations.SerializedName;

public class User {

	@SerializedName("name")
	public String name;
	@SerializedName("profile_image_url_https")
	public String profileImageUrlHttps;
	@SerializedName("screen_name")
	public String screenName;
}
