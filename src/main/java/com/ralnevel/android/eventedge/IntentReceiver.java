package com.ralnevel.android.eventedge;

/**
 * Push notifications: one notification id per event, so that an event's notification can be cancelled.
 */
public class IntentReceiver {

	public static int getNotificationId(String eventId) {
		try {
			return Integer.parseInt(eventId);
		} catch (NumberFormatException e) {
			return eventId.hashCode();
		}
	}
}
