/*
 * Turns a geofencing status code from Play services into a localized message, one string resource
 * per known code.
 */
package com.ralnevel.android.eventedge.geofence;

import android.content.Context;

import com.google.android.gms.location.GeofenceStatusCodes;
import com.ralnevel.android.eventedge.mic2015.R;

/**
 * Texts for the geofencing API's error codes
 */
class GeofenceErrorMessages {

	static String getErrorString(Context context, int errorCode) {
		switch (errorCode) {
		case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
			return context.getString(R.string.geofence_not_available);
		case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
			return context.getString(R.string.geofence_too_many_geofences);
		case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
			return context.getString(R.string.geofence_too_many_pending_intents);
		default:
			// Any other code falls back to a generic text formatted with the numeric code.
			return context.getString(R.string.unknown_geofence_error, errorCode);
		}
	}
}
