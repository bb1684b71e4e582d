// Stand-in for Google Play services' LocationSettingsResponse (Play services do not run here; the served basement and tasks do).
package com.google.android.gms.location;

/** The answer of a successful settings check: a location provider is on. */
public final class LocationSettingsResponse {

	LocationSettingsResponse() {
	}
}
