package com.ralnevel.android.eventedge.util;

import android.app.Activity;

import com.ralnevel.android.eventedge.EventEdgeApplication;

public class AppUtil {

	/** event setting "check_in": sessions offer a check-in */
	public static boolean featureCheckin;

	/** Reads the current event's settings the app keeps in memory (after a sync changed event_settings). */
	public static void initSettings() {
		String eventId = EventEdgeApplication.EVENT_ID;
		featureCheckin = eventId != null && EventSettings.getBoolean("check_in", eventId);
		ThemeUtil.load(eventId);
	}

	/** Sets the app up for the current event before its dashboard opens. */
	public static void setUpResource(Activity activity) {
		initSettings();
	}

	public static boolean isUserLoggedIn(String eventId) {
		return EventPreferenceUtil.getBoolean("logged_in", eventId);
	}
}
