// Stand-in for Google Play services' Geofence (Play services do not run here; the served basement and tasks do).
package com.google.android.gms.location;

import android.os.SystemClock;

/** A circular region that GeofencingClient watches; a transition event names it by its request id. */
public final class Geofence {

	public static final int GEOFENCE_TRANSITION_ENTER = 1;
	public static final int GEOFENCE_TRANSITION_EXIT = 2;
	public static final long NEVER_EXPIRE = -1L;

	private final String requestId;
	double latitude;
	double longitude;
	float radius;
	long expiresAt = Long.MAX_VALUE;
	int transitionTypes;

	Geofence(String requestId) {
		this.requestId = requestId;
	}

	public String getRequestId() {
		return requestId;
	}

	public static final class Builder {

		private String requestId;
		private double latitude;
		private double longitude;
		private float radius;
		private long duration = NEVER_EXPIRE;
		private int transitionTypes;

		public Builder setRequestId(String requestId) {
			this.requestId = requestId;
			return this;
		}

		public Builder setCircularRegion(double latitude, double longitude, float radius) {
			this.latitude = latitude;
			this.longitude = longitude;
			this.radius = radius;
			return this;
		}

		public Builder setExpirationDuration(long durationMillis) {
			this.duration = durationMillis;
			return this;
		}

		public Builder setTransitionTypes(int transitionTypes) {
			this.transitionTypes = transitionTypes;
			return this;
		}

		/**
		 * Nothing is checked here, while the library's build throws IllegalArgumentException when
		 * the request id, region, transition types or expiration duration are unset.
		 */
		public Geofence build() {
			Geofence geofence = new Geofence(requestId);
			geofence.latitude = latitude;
			geofence.longitude = longitude;
			geofence.radius = radius;
			if (duration >= 0) {
				geofence.expiresAt = SystemClock.elapsedRealtime() + duration;
			}
			geofence.transitionTypes = transitionTypes;
			return geofence;
		}
	}
}
