// Stand-in for Google Play services' GeofencingEvent (Play services do not run here; the served basement and tasks do).
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/** A geofence transition read from the intent that reports it (the Play services extras, the ids as strings). */
public final class GeofencingEvent {

	public static final String EXTRA_ERROR_CODE = "gms_error_code";
	public static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";
	public static final String EXTRA_GEOFENCE_IDS = "com.google.android.location.intent.extra.geofence_list";

	private final int errorCode;
	private final int transition;
	private final List<Geofence> geofences = new ArrayList<>();

	private GeofencingEvent(Intent intent) {
		errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, -1);
		transition = intent.getIntExtra(EXTRA_TRANSITION, -1);
		String[] ids = intent.getStringArrayExtra(EXTRA_GEOFENCE_IDS);
		if (ids != null) {
			for (String id : ids) {
				geofences.add(new Geofence(id));
			}
		}
	}

	public static GeofencingEvent fromIntent(Intent intent) {
		return new GeofencingEvent(intent);
	}

	public boolean hasError() {
		return errorCode != -1;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public int getGeofenceTransition() {
		return transition;
	}

	public List<Geofence> getTriggeringGeofences() {
		return geofences;
	}
}
