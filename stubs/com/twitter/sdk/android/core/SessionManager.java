// Stand-in for Twitter Kit's SessionManager (Twitter Kit is not served by any registry). There is no Twitter
// sign-in here: the session stays signed out until setActiveSession (a test, or the app's own sign-in) sets one.
package com.twitter.sdk.android.core;

public class SessionManager<T> {

	private T activeSession;

	public synchronized T getActiveSession() {
		return activeSession;
	}

	public synchronized void setActiveSession(T session) {
		activeSession = session;
	}

	public synchronized void clearActiveSession() {
		activeSession = null;
	}
}
