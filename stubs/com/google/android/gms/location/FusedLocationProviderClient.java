// Stand-in for Google Play services' FusedLocationProviderClient (Play services do not run here; the served basement and tasks do).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

/** Location updates from the platform's GPS and network providers (in tests: what a test reports to them). */
public class FusedLocationProviderClient {

	private final Context context;
	private final Map<LocationCallback, android.location.LocationListener> listeners = new HashMap<>();

	FusedLocationProviderClient(Context context) {
		this.context = context.getApplicationContext();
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
		if (!FusedLocation.request(context, listener, request.fastestInterval, looper)) {
			listeners.remove(callback);
			return Tasks.forException(new SecurityException("no location permission"));
		}
		return Tasks.forResult(null);
	}

	public Task<Void> removeLocationUpdates(LocationCallback callback) {
		android.location.LocationListener listener = listeners.remove(callback);
		if (listener != null) {
			FusedLocation.remove(context, listener);
		}
		return Tasks.forResult(null);
	}
}
