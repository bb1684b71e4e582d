/*
 * Static helpers that post a status through the Twitter Kit API client for a given session,
 * optionally uploading a file first. With a file, the upload runs first, and only its success
 * callback posts the status with the returned media id string. An upload failure is handed to the
 * tweet callback, so no status is sent. Both requests are enqueued, so results arrive
 * asynchronously through the callbacks. ResultType pairs search result kinds with their request
 * strings.
 */
package com.ralnevel.android.eventedge.twitter;

import com.ipaulpro.afilechooser.utils.FileUtils;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterApiClient;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.models.Media;
import com.twitter.sdk.android.core.models.Tweet;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * 
 * The Twitter API
 * 
 */
public class TwitterAPI {

	/**
	 * Action names for status success and failure broadcasts.
	 */
	public static final String BROADCAST_TWITTER_STATUS_SUCCESS = "com.ralnevel.android.eventedge.twitter_status_success";
	public static final String BROADCAST_TWITTER_STATUS_FAIL = "com.ralnevel.android.eventedge.twitter_status_fail";

	/**
	 * Posts text, attaching media when a file is given; a null file posts text alone.
	 */
	public static void uploadTweet(final TwitterSession session, final String text, final File media,
			final Callback<Tweet> tweetCallback) {
		if (media != null) {
			uploadMedia(session, media, new Callback<Media>() {
				@Override
				public void success(Result<Media> result) {
					uploadTweetWithMedia(session, text, result.data.mediaIdString, tweetCallback);
				}

				@Override
				public void failure(TwitterException exception) {
					if (tweetCallback != null) {
						tweetCallback.failure(exception);
					}
				}
			});
		} else {
			uploadTweetWithMedia(session, text, null, tweetCallback);
		}
	}
	
	/**
	 * Reply variant; pass -1 as inReplyToStatusId to post a status that is not a reply.
	 */
	public static void uploadTweet(final TwitterSession session, final String text, final File media, final long inReplyToStatusId,
			final Callback<Tweet> tweetCallback) {
		if (media != null) {
			uploadMedia(session, media, new Callback<Media>() {
				@Override
				public void success(Result<Media> result) {
					uploadTweetWithMedia(session, text, result.data.mediaIdString, inReplyToStatusId ,tweetCallback);
				}

				@Override
				public void failure(TwitterException exception) {
					if (tweetCallback != null) {
						tweetCallback.failure(exception);
					}
				}
			});
		} else {
			uploadTweetWithMedia(session, text, null, inReplyToStatusId, tweetCallback);
		}
	}

	static void uploadTweetWithMedia(TwitterSession session, String text,
			String mediaId, Callback<Tweet> callback) {
		TwitterApiClient twitterApiClient = TwitterCore.getInstance()
				.getApiClient(session);

		// A null mediaId posts text only; otherwise the id from uploadMedia is passed as the last
		// argument.
		twitterApiClient.getStatusesService()
				.update(text, null, null, null, null, null, null, true, mediaId).enqueue(callback);
	}
	
	static void uploadTweetWithMedia(TwitterSession session, String text,
			String mediaId, long inReplyToId, Callback<Tweet> callback) {
		TwitterApiClient twitterApiClient = TwitterCore.getInstance()
				.getApiClient(session);

		// The -1 sentinel becomes a null reply id, so for example -1 posts a plain status while
		// 12345 posts a reply to status 12345.
		twitterApiClient.getStatusesService()
				.update(text, inReplyToId == -1 ? null : inReplyToId, null, null, null, null, null, true, mediaId).enqueue(callback);
	}

	static void uploadMedia(TwitterSession session, File media,
			Callback<Media> callback) {
		TwitterApiClient twitterApiClient = TwitterCore.getInstance()
				.getApiClient(session);

		// The request's content type is the MIME type FileUtils derives from the file, and the
		// body is built from the file itself.
		RequestBody requestFile = RequestBody.create(
				MediaType.parse(FileUtils.getMimeType(media)), media);

		twitterApiClient.getMediaService().upload(requestFile, null, null)
				.enqueue(callback);
	}

	/**
	 * Each constant holds the lowercase string sent for that result type.
	 */
	public enum ResultType {
		RECENT("recent"), POPULAR("popular"), MIXED("mixed"), FILTERED("filtered");
		final String type;

		ResultType(String type) {
			this.type = type;
		}
	}
}
