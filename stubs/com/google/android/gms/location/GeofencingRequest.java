// Stand-in for Google Play services' GeofencingRequest (Play services do not run here; the served basement and tasks do).
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

/** Geofences to watch and whether one the device is already inside reports an entry at once. */
public final class GeofencingRequest {

	public static final int INITIAL_TRIGGER_ENTER = 1;

	final List<Geofence> geofences = new ArrayList<>();
	int initialTrigger = INITIAL_TRIGGER_ENTER;

	public static final class Builder {

		private final GeofencingRequest request = new GeofencingRequest();

		public Builder setInitialTrigger(int initialTrigger) {
			request.initialTrigger = initialTrigger;
			return this;
		}

		public Builder addGeofences(List<Geofence> geofences) {
			request.geofences.addAll(geofences);
			return this;
		}

		public GeofencingRequest build() {
			return request;
		}
	}
}
