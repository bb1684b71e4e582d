// Stand-in for Google Play services' LocationCallback (Play services do not run here; the served basement and tasks do).
package com.google.android.gms.location;

public abstract class LocationCallback {

	public void onLocationResult(LocationResult result) {
	}
}
