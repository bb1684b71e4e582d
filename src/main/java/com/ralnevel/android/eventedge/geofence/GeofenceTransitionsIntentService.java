/*
 * Receives geofence transition events from Google Play services on the IntentService worker thread
 * and turns each matching stored message into a delayed alarm. onHandleIntent exits early if
 * feature 41 is absent, if the event carries an error, or if the transition is neither enter nor
 * exit. Otherwise the triggering geofence ids and the transition go to
 * GeoFenceDAO.checkForValidGeofence. For every returned row with a non-empty message, an
 * RTC_WAKEUP alarm is set that broadcasts the row's ids to GeofenceAlarmReceiver after the row's
 * delay.
 */
package com.ralnevel.android.eventedge.geofence;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.storage.DatabaseUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * This class is to set the alarm trigger and get parameters
 *
 */
public class GeofenceTransitionsIntentService extends IntentService {
    protected static final String TAG = GeofenceTransitionsIntentService.class.getSimpleName();
    /**
     * Set once per onHandleIntent before the cursor loop and read by
     * getGeofenceNotificationString. IntentService handles intents one at a time, so a later event
     * cannot change it in the middle of a loop.
     */
    private int geofenceTransition;

    public GeofenceTransitionsIntentService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "GeofenceTransitionsIntentService started");
        //If geo-location feature is invisible then exit from here
        if (!CommonsDAO.hasFeature(41)) {
            return;
        }
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        if (geofencingEvent.hasError()) {
            String errorMessage = GeofenceErrorMessages.getErrorString(this, geofencingEvent.getErrorCode());
            Log.e(TAG, errorMessage);
            return;
        }

        // Get the transition type.
        geofenceTransition = geofencingEvent.getGeofenceTransition();

        Log.d(TAG, (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) ? "Enter" : "Exit");

        // Check if the transition is either enter or exit
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER || geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {

            // Get the geofences that were triggered. A single event can trigger multiple geofences.
            List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();
            // Schedule an alarm for each matching geofence message.
            Cursor cur = getGeofenceTransitionDetails(this, geofenceTransition, triggeringGeofences);
            try {
                // Column indexes are looked up once before the loop, and a null or empty cursor
                // schedules nothing.
                if (cur != null && cur.moveToFirst()) {
                    int featureCol = cur.getColumnIndex("fk_feature_id");
                    int eventCol = cur.getColumnIndex("fk_event_id");
                    int idCol = cur.getColumnIndex("row_id");
                    int connCol = cur.getColumnIndex("connection_id");
                    int genCol = cur.getColumnIndex("fk_geofence_id");
                    int delayCol = cur.getColumnIndex("delay");
                    do {
                        // Rows whose message comes back empty, including unknown types, schedule
                        // no alarm but are still logged.
                        String triggerMessage = getGeofenceNotificationString(cur);
                        if (!TextUtils.isEmpty(triggerMessage)) {
                            Log.d(TAG, "" + new Date());
                            // The delay is in seconds: a delay of 30 sets the alarm 30 × 1000 =
                            // 30000 ms after now, and a delay of 0 fires as soon as possible.
                            Date trigger = new Date(new Date().getTime() + ((1000) * (cur.getLong(delayCol))));
                            Intent alarmIntent = new Intent(this, GeofenceAlarmReceiver.class);
                            alarmIntent.putExtra("geofenceMessage", triggerMessage);
                            alarmIntent.putExtra("featureId", cur.getString(featureCol));
                            alarmIntent.putExtra("event_id", cur.getString(eventCol));
                            alarmIntent.putExtra("rawId", cur.getString(idCol));
                            alarmIntent.putExtra("ConnectionId", cur.getString(connCol));
                            alarmIntent.putExtra("geofenceId", cur.getString(genCol));
                            alarmIntent.putExtra("transition", geofenceTransition);
                            // The connection id is the request code, so each connection gets its
                            // own pending broadcast; FLAG_ONE_SHOT lets it be sent only once.
                            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, cur.getInt(connCol), alarmIntent, PendingIntent.FLAG_ONE_SHOT);
                            AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                            alarm.set(AlarmManager.RTC_WAKEUP, trigger.getTime(), pendingIntent);
                        }
                        Log.i(TAG, "" + triggerMessage);
                    } while (cur.moveToNext());
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs on success and on failure, so the cursor is released either way.
                DatabaseUtil.closeResource(null, cur);
            }
        } else {
            // Log the error.
            Log.e(TAG, getString(R.string.geofence_transition_invalid_type, geofenceTransition));
        }
    }

    /**
     * This API got the transition details
     */
    private Cursor getGeofenceTransitionDetails(Context context, int geofenceTransition, List<Geofence> triggeringGeofences) {
        ArrayList<String> geofenceIds = new ArrayList<>();
        for (Geofence geofence : triggeringGeofences) {
            geofenceIds.add(geofence.getRequestId());
        }
        // Any transition other than enter maps to type 1; onHandleIntent only passes enter or
        // exit.
        int type = 0;//entry
        if (geofenceTransition != Geofence.GEOFENCE_TRANSITION_ENTER) {
            type = 1;//exit
        }
        return GeoFenceDAO.checkForValidGeofence(geofenceIds, type);
    }

    /**
     * This API returns the message for the current transition and geofence type
     */
    private String getGeofenceNotificationString(Cursor c) {
        // Type 2 rows hold both texts and pick one by the current transition. Types 0 and 1 return
        // their fixed text whatever the transition, and any other type returns an empty string,
        // which the caller skips.
        if (c.getInt(c.getColumnIndex("type")) == 2) {
            if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                return c.getString(c.getColumnIndex("entry_msg"));
            } else {
                return c.getString(c.getColumnIndex("exit_msg"));
            }
        } else if (c.getInt(c.getColumnIndex("type")) == 0) {
            return c.getString(c.getColumnIndex("entry_msg"));
        } else if (c.getInt(c.getColumnIndex("type")) == 1) {
            return c.getString(c.getColumnIndex("exit_msg"));
        }
        return "";
    }
}
