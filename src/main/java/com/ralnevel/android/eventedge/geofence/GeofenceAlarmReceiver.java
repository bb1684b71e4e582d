/*
 * Handles the delayed alarm set for a geofence message. onReceive copies the alarm's extras into
 * instance fields and asks GeoFenceDAO for the message text, then appStatus decides how to show
 * it. Nothing is shown unless the user is logged in to that event and the geofence is still
 * active. If the app's own task is on top for the same event, the text opens DialogActivity;
 * otherwise it is posted as a system notification. In both cases the message row is marked as
 * triggered and a receipt is queued for the server.
 */
package com.ralnevel.android.eventedge.geofence;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.dispatcher.QueueDAO;
import com.ralnevel.android.eventedge.messageboard.MsgBoardDAO;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.mic2015.SplashScreen2;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * This class is receiver for set the alarm of Geofence
 *
 */
public class GeofenceAlarmReceiver extends BroadcastReceiver {

    /**
     * Filled from the alarm extras on each onReceive and read by the other methods during that
     * delivery, so displayNotification and addRequestToQueue depend on onReceive having run first;
     * the fields stay null until then.
     */
    private String eventId, rawId, connectionId, notificationString, geoFenceId;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any exception here, including a non-numeric connection or event id parsed further down,
        // is caught and printed, so the broadcast ends without showing anything.
        try {
            if (intent.getExtras() != null) {
                String featureId = intent.getStringExtra("featureId");
                eventId = intent.getStringExtra("event_id");
                rawId = intent.getStringExtra("rawId");
                connectionId = intent.getStringExtra("ConnectionId");
                geoFenceId = intent.getStringExtra("geofenceId");
                // The text is looked up from the stored geofence row at delivery time, for the
                // given transition; if the transition extra is missing, enter is assumed.
                notificationString = GeoFenceDAO.getGeofenceDetail(connectionId, geoFenceId, eventId,
                        intent.getIntExtra("transition", Geofence.GEOFENCE_TRANSITION_ENTER));
                appStatus(context, eventId, featureId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This API checks the application status and shows the geofence message as a dialog or a notification
     */
    private void appStatus(Context context, String eventId, String featureId) {
        // These early returns skip the dialog, the notification, the triggered mark and the server
        // receipt alike.
        if (!EventPreferenceUtil.getBoolean("logged_in", eventId)) {
            return;
        }
        // Check if geofence are active
        if (!GeoFenceDAO.isGeoFenceActive(connectionId, eventId, geoFenceId, rawId)) {
            return;
        }
        Log.d(GeofenceTransitionsIntentService.TAG, new Date() + " - Receiver-> " + notificationString);

        //Get listof running task
        final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the top task is checked. The dialog path needs its top activity to be in this app's
        // package and the app's current event to equal this alarm's event.
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        Log.d("current task :", "CURRENT Activity ::" + tasks.get(0).topActivity.getClass().getSimpleName());
        if (tasks.get(0).topActivity.getPackageName().equalsIgnoreCase(EventEdgeApplication.PACKAGE_NAME) && !TextUtils.isEmpty(EventEdgeApplication.EVENT_ID) && (EventEdgeApplication.EVENT_ID).equals(eventId)) {
            //Running in foreground show dialog
            Intent i = new Intent(context, DialogActivity.class);
            i.putExtra("agendatitle", notificationString);
            i.putExtra("eventID", eventId);
            // NEW_TASK is needed to start an activity from a receiver context, and
            // REORDER_TO_FRONT brings a running DialogActivity forward instead of stacking
            // another.
            i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        } else {
            //Application not in foreground post notification
            displayNotification(context, Integer.parseInt(connectionId));
        }

        //Update its status as trigger
        MsgBoardDAO.updateGeofecneMessage(rawId, GeoFenceDAO.getServerCurrentTimeIn24HourFormat());
        //Push request message receipt on server
        addRequestToQueue(context, eventId);
    }

    /**
     * This API push request message receipt on server
     */
    private void addRequestToQueue(Context context, String eventId) {
        try {
            JSONObject jo = AccountsAPI.getEERequestJSONObject(eventId);
            // The receipt reuses the event's base request object and adds the server-format time
            // and the connection id before it is queued for the event_chat_messages notifyGeofence
            // call.
            jo.put("post_time", GeoFenceDAO.getServerCurrentTimeIn24HourFormat()).put("connection_id", connectionId);
            QueueDAO.addToQueue(context, jo, "event_chat_messages", "notifyGeofence");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This API display notification in background case
     */
    public void displayNotification(Context context, int notificationId) {
        Intent intent = new Intent(context, SplashScreen2.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("eventID", eventId);
        intent.putExtra("redirect_policy", 9);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with the same
        // request code, so a tap opens the splash screen with the latest event id.
        PendingIntent contentIntent = PendingIntent.getActivity(context, Integer.parseInt(eventId) + 2131820641, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String applicationName = context.getString(R.string.application_name);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setContentTitle(applicationName).setAutoCancel(true).setOnlyAlertOnce(false).setContentText(notificationString).setDefaults(Notification.DEFAULT_ALL).setSmallIcon(R.drawable.ic_stat_onesignal_default).setContentIntent(contentIntent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //For Oreo push notification through new notification channel
            String channelId = String.valueOf(41);
            String channelName = CommonsDAO.getModuleNameByFeature(41);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // The channel id and name come from feature 41. The channel is created on every call,
            // and Android leaves its importance unchanged once the id exists.
            NotificationChannel mChannel = new NotificationChannel(channelId, channelName, importance);
            builder.setChannelId(channelId);
            mNotificationManager.createNotificationChannel(mChannel);
        }
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(notificationString);
        bigTextStyle.setBigContentTitle(applicationName);
        builder.setStyle(bigTextStyle);
        Notification notification = builder.build();
        //Add sound and lights in notification
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_LIGHTS;
        // The connection id is the notification id, so a later alarm for the same connection
        // replaces the earlier notification rather than adding another.
        mNotificationManager.notify(notificationId, notification);
    }
}
