// Stand-in for Google Play services' FusedLocationProviderClient (Play services do not run here; the served basement and tasks do).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

/** Location updates from the platform's network location provider (in tests: what a test reports to it). */
public class FusedLocationProviderClient {

	private final LocationManager manager;
	private final Map<LocationCallback, android.location.LocationListener> listeners = new HashMap<>();

	FusedLocationProviderClient(Context context) {
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
		android.location.LocationListener listener = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				callback.onLocationResult(new LocationResult(location));
			}
		};
		removeLocationUpdates(callback);
		listeners.put(callback, listener);
		try {
			manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, request.fastestInterval, 0, listener, looper);
		} catch (SecurityException e) {
			listeners.remove(callback);
			return Tasks.forException(e);
		}
		return Tasks.forResult(null);
	}

	public Task<Void> removeLocationUpdates(LocationCallback callback) {
		android.location.LocationListener listener = listeners.remove(callback);
		if (listener != null) {
			manager.removeUpdates(listener);
		}
		return Tasks.forResult(null);
	}
}
