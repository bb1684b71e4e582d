package com.ralnevel.android.analytics.api;

import android.util.Log;

import java.util.Map;

/** The app's own event log next to Flurry: each event with its parameters goes to the device log. */
public class AnalyticsUtil {

	private static final String TAG = "EventEdgeAnalytics";

	public static void logEvent(String eventName) {
		Log.i(TAG, eventName);
	}

	public static void logEvent(String eventName, Map<String, String> parameters) {
		Log.i(TAG, eventName + " " + parameters);
	}
}
