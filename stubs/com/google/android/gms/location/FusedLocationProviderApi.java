// Stand-in for Google Play services' FusedLocationProviderApi (Play services do not run here; the served basement and tasks do).
package com.google.android.gms.location;

import android.location.Location;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

/** The older client-bound API over the platform's GPS and network providers. */
public class FusedLocationProviderApi {

	private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();

	public Location getLastLocation(GoogleApiClient client) {
		return FusedLocation.last(client.getContext());
	}

	public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
		android.location.LocationListener platformListener = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
			}
		};
		removeLocationUpdates(client, listener);
		listeners.put(listener, platformListener);
		FusedLocation.request(client.getContext(), platformListener, request.fastestInterval, Looper.getMainLooper());
	}

	public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
		android.location.LocationListener platformListener = listeners.remove(listener);
		if (platformListener != null) {
			FusedLocation.remove(client.getContext(), platformListener);
		}
	}
}
