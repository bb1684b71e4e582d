// Stand-in for Google Play services' LocationResult (Play services do not run here; the served basement and tasks do).
package com.google.android.gms.location;

import android.location.Location;

public final class LocationResult {

	private final Location location;

	/**
	 * This stub holds one location; Play services' LocationResult holds a list.
	 */
	LocationResult(Location location) {
		this.location = location;
	}

	public Location getLastLocation() {
		return location;
	}
}
