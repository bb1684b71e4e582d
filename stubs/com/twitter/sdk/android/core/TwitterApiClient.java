// Stand-in for Twitter Kit's TwitterApiClient (Twitter Kit is not served by any registry): Retrofit services of
// the Twitter REST API 1.1 at the base URL of the system property twitter.api.baseUrl (an endpoint on this
// machine, e.g. the backend stand-in's). A signed-in session's user id goes along as X-Twitter-User-Id.
package com.twitter.sdk.android.core;

import android.util.Log;

import com.twitter.sdk.android.core.services.MediaService;
import com.twitter.sdk.android.core.services.SearchService;
import com.twitter.sdk.android.core.services.StatusesService;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class TwitterApiClient {

	public static final String BASE_URL_PROPERTY = "twitter.api.baseUrl";

	private final TwitterSession session;
	private Retrofit retrofit;

	public TwitterApiClient() {
		this(null);
	}

	public TwitterApiClient(TwitterSession session) {
		this.session = session;
	}

	private synchronized Retrofit retrofit() {
		if (retrofit == null) {
			String baseUrl = System.getProperty(BASE_URL_PROPERTY);
			if (baseUrl == null) {
				throw new IllegalStateException("Twitter API base URL not set (system property " + BASE_URL_PROPERTY + ")");
			}
			OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new Interceptor() {
				@Override
				public okhttp3.Response intercept(Chain chain) throws IOException {
					Request.Builder request = chain.request().newBuilder();
					if (session != null) {
						request.header("X-Twitter-User-Id", String.valueOf(session.getUserId()));
					}
					TwitterConfig config = Twitter.config;
					if (config != null && config.debug && config.logger != null) {
						config.logger.log(Log.DEBUG, "Twitter", chain.request().method() + " " + chain.request().url());
					}
					return chain.proceed(request.build());
				}
			}).build();
			retrofit = new Retrofit.Builder().baseUrl(baseUrl.endsWith("/") ? baseUrl : baseUrl + "/").client(client)
					.addConverterFactory(GsonConverterFactory.create()).build();
		}
		return retrofit;
	}

	public StatusesService getStatusesService() {
		return retrofit().create(StatusesService.class);
	}

	public SearchService getSearchService() {
		return retrofit().create(SearchService.class);
	}

	public MediaService getMediaService() {
		return retrofit().create(MediaService.class);
	}
}
