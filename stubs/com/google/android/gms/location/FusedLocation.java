// Part of the Play services location stand-in: fuses the platform's GPS and network location providers.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

public final class FusedLocation {

	private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

	private static LocationManager manager(Context context) {
		return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public static boolean isEnabled(Context context) {
		LocationManager manager = manager(context);
		return manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	/** The newest last known location of the providers this app may use, or null. */
	public static Location last(Context context) {
		Location best = null;
		for (String provider : PROVIDERS) {
			try {
				Location location = manager(context).getLastKnownLocation(provider);
				if (location != null && (best == null || location.getTime() > best.getTime())) {
					best = location;
				}
			} catch (SecurityException | IllegalArgumentException e) {
				// not allowed (no fine location permission) or no such provider
			}
		}
		return best;
	}

	/** Listens to every provider this app may use; false when it may use none. */
	static boolean request(Context context, LocationListener listener, long minTime, Looper looper) {
		boolean any = false;
		for (String provider : PROVIDERS) {
			try {
				manager(context).requestLocationUpdates(provider, minTime, 0, listener, looper);
				any = true;
			} catch (SecurityException | IllegalArgumentException e) {
				// not allowed (no fine location permission) or no such provider
			}
		}
		return any;
	}

	static void remove(Context context, LocationListener listener) {
		manager(context).removeUpdates(listener);
	}
}
