/*
 * Runs on the IntentService worker thread for each start. It does nothing unless the event has
 * feature 41 and fine location is granted. It compares GeoFenceDAO's latest modified stamp with
 * the one saved after the last successful registration; when they differ it builds enter/exit
 * circles from the geofence rows (id, latitude, longitude, radius), removes what this service's
 * pending intent registered before, and registers the new set. The stamp is saved only in a
 * success callback, so a failed registration is tried again on the next start.
 */
package com.ralnevel.android.eventedge.geofence;

import android.Manifest;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.storage.DatabaseUtil;

import java.util.ArrayList;

/**
 * Registers the stored geofences with Google's geofencing, their transitions going to GeofenceTransitionsIntentService;
 * does nothing while the geofences are unchanged since the last registration
 */
public class GeoFenceAddService extends IntentService {

	private static final String TAG = GeoFenceAddService.class.getSimpleName();

	public GeoFenceAddService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (!CommonsDAO.hasFeature(41) || ContextCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		String modified = GeoFenceDAO.getLatestModified();
		// A null stamp also ends the run, leaving the earlier registration in place.
		if (modified == null || modified.equals(CommonUtil.getLatestModifiedDateForGeofence())) {
			return;
		}
		ArrayList<Geofence> geofences = new ArrayList<Geofence>();
		Cursor cursor = GeoFenceDAO.getGeofences();
		try {
			while (cursor != null && cursor.moveToNext()) {
				geofences.add(new Geofence.Builder().setRequestId(cursor.getString(0))
						.setCircularRegion(cursor.getDouble(1), cursor.getDouble(2), cursor.getFloat(3))
						.setExpirationDuration(Geofence.NEVER_EXPIRE)
						.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
						.build());
			}
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		// Same request code and target every time, so removeGeofences with this intent drops
		// exactly the geofences registered by earlier runs.
		PendingIntent pendingIntent = PendingIntent.getService(this, 0,
				new Intent(this, GeofenceTransitionsIntentService.class), PendingIntent.FLAG_UPDATE_CURRENT);
		GeofencingClient client = LocationServices.getGeofencingClient(this);
		OnSuccessListener<Void> saveDate = new OnSuccessListener<Void>() {
			@Override
			public void onSuccess(Void result) {
				CommonUtil.saveLatestGeofenceModifiedDate(modified);
			}
		};
		// Removal is always issued; with no rows left only its success saves the stamp, so
		// deleting every geofence is still recorded.
		Task<Void> removed = client.removeGeofences(pendingIntent);
		if (geofences.size() > 0) {
			client.addGeofences(new GeofencingRequest.Builder()
					.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
					.addGeofences(geofences).build(), pendingIntent).addOnSuccessListener(saveDate);
		} else {
			removed.addOnSuccessListener(saveDate);
		}
		// Logs the count built; the removal and registration tasks may not have finished yet.
		Log.d(TAG, geofences.size() + " geofences registered");
	}
}
