// Stand-in for Twitter Kit's Media (Twitter Kit is not served by any registry).
package com.twitter.sdk.android.core.models;

import com.google.gson.annotations.SerializedName;

public class Media {

	@SerializedName("media_id_string")
	public String mediaIdString;
}
