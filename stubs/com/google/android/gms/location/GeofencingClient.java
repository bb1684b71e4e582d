// Stand-in for Google Play services' GeofencingClient (Play services do not run here; the served basement and tasks do).
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Watches the device location (platform GPS and network providers) for the registered geofences and sends each
 * enter/exit to the registration's PendingIntent with the extras GeofencingEvent reads. Registrations last as long as
 * the process (Play services keeps them until the app is removed or reboots).
 */
public class GeofencingClient {

	private static final Map<PendingIntent, Watch> WATCHES = new HashMap<>();

	private final Context context;

	GeofencingClient(Context context) {
		this.context = context.getApplicationContext();
	}

	public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
		Watch watch;
		synchronized (WATCHES) {
			watch = WATCHES.get(pendingIntent);
			if (watch == null) {
				watch = new Watch(context, pendingIntent);
				if (!FusedLocation.request(context, watch, 0, Looper.getMainLooper())) {
					return Tasks.forException(new ApiException(new Status(GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE)));
				}
				WATCHES.put(pendingIntent, watch);
			}
			// No limit is kept here, while Play services fails the request with
			// GEOFENCE_TOO_MANY_GEOFENCES past 100 geofences per app.
			for (Geofence geofence : request.geofences) {
				// Ids are unique per PendingIntent here, while Play services replaces a same-id
				// geofence added under any other PendingIntent and reports it through the new one.
				watch.geofences.put(geofence.getRequestId(), geofence);
				// unknown: the first fix decides; with INITIAL_TRIGGER_ENTER being inside then is an entry
				watch.inside.put(geofence.getRequestId(), (request.initialTrigger & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0 ? Boolean.FALSE : null);
			}
		}
		Location last = FusedLocation.last(context);
		if (last != null) {
			watch.onLocationChanged(last);
		}
		return Tasks.forResult(null);
	}

	public Task<Void> removeGeofences(PendingIntent pendingIntent) {
		synchronized (WATCHES) {
			Watch watch = WATCHES.remove(pendingIntent);
			if (watch != null) {
				FusedLocation.remove(context, watch);
			}
		}
		return Tasks.forResult(null);
	}

	private static final class Watch implements LocationListener {

		final Context context;
		final PendingIntent pendingIntent;
		final Map<String, Geofence> geofences = new LinkedHashMap<>();
		final Map<String, Boolean> inside = new HashMap<>();

		Watch(Context context, PendingIntent pendingIntent) {
			this.context = context;
			this.pendingIntent = pendingIntent;
		}

		@Override
		public void onLocationChanged(Location location) {
			List<String> entered = new ArrayList<>();
			List<String> exited = new ArrayList<>();
			float[] distance = new float[1];
			synchronized (WATCHES) {
				for (Iterator<Geofence> it = geofences.values().iterator(); it.hasNext(); ) {
					Geofence geofence = it.next();
					if (SystemClock.elapsedRealtime() > geofence.expiresAt) {
						it.remove();
						inside.remove(geofence.getRequestId());
						continue;
					}
					Location.distanceBetween(location.getLatitude(), location.getLongitude(), geofence.latitude, geofence.longitude, distance);
					Boolean now = distance[0] <= geofence.radius;
					Boolean before = inside.put(geofence.getRequestId(), now);
					if (before != null && !before.equals(now)) {
						int transition = now ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
						if ((geofence.transitionTypes & transition) != 0) {
							(now ? entered : exited).add(geofence.getRequestId());
						}
					}
				}
			}
			send(Geofence.GEOFENCE_TRANSITION_ENTER, entered);
			send(Geofence.GEOFENCE_TRANSITION_EXIT, exited);
		}

		private void send(int transition, List<String> ids) {
			if (ids.isEmpty()) {
				return;
			}
			Intent fillIn = new Intent();
			fillIn.putExtra(GeofencingEvent.EXTRA_TRANSITION, transition);
			fillIn.putExtra(GeofencingEvent.EXTRA_GEOFENCE_IDS, ids.toArray(new String[ids.size()]));
			try {
				pendingIntent.send(context, 0, fillIn);
			} catch (PendingIntent.CanceledException e) {
				synchronized (WATCHES) {
					WATCHES.remove(pendingIntent);
				}
				FusedLocation.remove(context, this);
			}
		}
	}
}
