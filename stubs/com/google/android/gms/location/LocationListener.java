// Stand-in for Google Play services' LocationListener (Play services do not run here; the served basement and tasks do).
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
	void onLocationChanged(Location location);
}
