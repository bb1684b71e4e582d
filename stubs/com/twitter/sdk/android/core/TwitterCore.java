// Stand-in for Twitter Kit's TwitterCore (Twitter Kit is not served by any registry): the session and the API
// clients, one per session and one for guests.
package com.twitter.sdk.android.core;

import java.util.HashMap;
import java.util.Map;

/**
 * getInstance builds the singleton on first use without any auth config, unlike Twitter Kit, where
 * it needs Twitter to be initialized first.
 */
public class TwitterCore {

	private static TwitterCore instance;

	private final SessionManager<TwitterSession> sessionManager = new SessionManager<>();
	private final Map<TwitterSession, TwitterApiClient> apiClients = new HashMap<>();
	private TwitterApiClient guestClient;

	public static synchronized TwitterCore getInstance() {
		if (instance == null) {
			instance = new TwitterCore();
		}
		return instance;
	}

	public SessionManager<TwitterSession> getSessionManager() {
		return sessionManager;
	}

	public synchronized TwitterApiClient getApiClient() {
		TwitterSession session = sessionManager.getActiveSession();
		if (session != null) {
			return getApiClient(session);
		}
		if (guestClient == null) {
			guestClient = new TwitterApiClient();
		}
		return guestClient;
	}

	public synchronized TwitterApiClient getApiClient(TwitterSession session) {
		TwitterApiClient client = apiClients.get(session);
		if (client == null) {
			client = new TwitterApiClient(session);
			apiClients.put(session, client);
		}
		return client;
	}

	public synchronized void addApiClient(TwitterSession session, TwitterApiClient client) {
		apiClients.put(session, client);
	}

	public synchronized void addGuestApiClient(TwitterApiClient client) {
		guestClient = client;
	}
}
