// Stand-in for Twitter Kit's StatusesService (Twitter Kit is not served by any registry).
package com.twitter.sdk.android.core.services;

import com.twitter.sdk.android.core.models.Tweet;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface StatusesService {

	/**
	 * Like search, this resolves below the base URL's path rather than from the host root as in
	 * Twitter Kit.
	 */
	@GET("1.1/statuses/user_timeline.json?tweet_mode=extended")
	Call<List<Tweet>> userTimeline(@Query("user_id") Long userId, @Query("screen_name") String screenName,
			@Query("count") Integer count, @Query("since_id") Long sinceId, @Query("max_id") Long maxId,
			@Query("trim_user") Boolean trimUser, @Query("exclude_replies") Boolean excludeReplies,
			@Query("contributor_details") Boolean contributeDetails, @Query("include_rts") Boolean includeRetweets);

	@FormUrlEncoded
	@POST("1.1/statuses/update.json?tweet_mode=extended")
	Call<Tweet> update(@Field("status") String status, @Field("in_reply_to_status_id") Long inReplyToStatusId,
			@Field("possibly_sensitive") Boolean possiblySensitive, @Field("lat") Double latitude,
			@Field("long") Double longitude, @Field("place_id") String placeId,
			@Field("display_coordinates") Boolean displayCoordinates, @Field("trim_user") Boolean trimUser,
			@Field("media_ids") String mediaIds);
}
