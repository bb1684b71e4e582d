// Stand-in for Google Play services' Geofence (Play services do not run here; the served basement and tasks do).
package com.google.android.gms.location;

/** A geofence that a transition event names by its request id. */
public final class Geofence {

	public static final int GEOFENCE_TRANSITION_ENTER = 1;
	public static final int GEOFENCE_TRANSITION_EXIT = 2;

	private final String requestId;

	Geofence(String requestId) {
		this.requestId = requestId;
	}

	public String getRequestId() {
		return requestId;
	}
}
