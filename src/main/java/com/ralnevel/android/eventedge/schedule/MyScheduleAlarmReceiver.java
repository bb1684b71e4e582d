/*
 * Handles an agenda reminder broadcast and shows it either as an in-app dialog or as a system
 * notification. onReceive copies the agenda id, title and event id from the extras into fields,
 * and appStatus and displayNotification read those fields, so both depend on onReceive running
 * first. A reminder goes on only when its alarm time matches AlarmUtil's current time difference
 * and ScheduleDAO says it should be shown. Any exception is caught and logged in onReceive, and
 * then nothing is shown.
 */
package com.ralnevel.android.eventedge.schedule;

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

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.alarm.AlarmUtil;
import com.ralnevel.android.eventedge.geofence.DialogActivity;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.mic2015.SplashScreen2;
import com.ralnevel.android.eventedge.util.CommonsDAO;

import java.util.List;

public class MyScheduleAlarmReceiver extends BroadcastReceiver {
    String agendaTitle;
    int agendaId;
    private long timeDiff;
    private String eventId ;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {

            // An intent with no extras returns null from getExtras, and the resulting exception
            // lands in the catch below.
            long alarmTime = intent.getExtras().getLong("agendaAlarmTime");
            timeDiff = AlarmUtil.getTimeDifference();

            Log.d("Debug", "Alarm From Receiver");

            // Only an alarm whose agendaAlarmTime extra equals the value
            // AlarmUtil.getTimeDifference returns now goes further; any other is dropped without
            // notice.
            if (alarmTime == timeDiff) {
                agendaId = intent.getExtras().getInt("agendaId");
                agendaTitle = intent.getExtras().getString("agendaTitle");
                eventId = intent.getExtras().getString("eventID");
                Log.d("Debug", "Alarm For " + agendaTitle);
                if (!ScheduleDAO.shouldShowReminder(""+agendaId)) {
                    return;
                }
                appStatus(context, agendaId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void appStatus(Context context, int agendaId) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // The top activity's package in the most recent task is compared with the app's package.
        // When the app is in front and has the same event loaded, a DialogActivity is shown
        // instead of a notification.
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);

        String runningActivity = taskInfo.get(0).topActivity.getPackageName();
        if (runningActivity.equalsIgnoreCase(EventEdgeApplication.PACKAGE_NAME)
                && !TextUtils.isEmpty(EventEdgeApplication.EVENT_ID)
                && EventEdgeApplication.EVENT_ID.equals(eventId)) {
            Intent intent = new Intent(context, DialogActivity.class);
            String reminderInterval = ScheduleDAO.getReminderInterval();
            String alertTitle = context.getString(R.string.msg_event_starting,agendaTitle,reminderInterval);
            intent.putExtra("agendatitle", alertTitle);
            intent.putExtra("eventID", eventId);
            intent.putExtra("scheduleid", ""+agendaId);
            // NEW_TASK is required to start an activity from a receiver's context;
            // REORDER_TO_FRONT brings an existing DialogActivity forward.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.startActivity(intent);

        } else {
            displayNotification(context, agendaId);
        }
    }

    public void displayNotification(Context context, int agendaId) {

        Intent targetIntent = new Intent(context, SplashScreen2.class);
        targetIntent.setAction(Intent.ACTION_MAIN);
        targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        targetIntent.putExtra("eventID", eventId);
        // The request code is offset by the numeric event id so each event gets its own pending
        // intent. A null or non-numeric eventId throws here, and onReceive's catch takes the
        // exception.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 2131820641 + Integer.parseInt(eventId),
                targetIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Gives minutes before the session if timeDiff is in milliseconds: 900000 gives 15, and
        // integer division drops any remainder.
        long timeToEvent = timeDiff / 60000;

        String msg = context.getString(R.string.agenda_myschedule_local_reminder_msg, agendaTitle, String.valueOf(timeToEvent));

        final String alertTitle = context.getString(R.string.application_name);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setContentTitle(alertTitle).setAutoCancel(true).setOnlyAlertOnce(false)
                .setContentText(msg)
                .setDefaults(Notification.DEFAULT_ALL)
                .setSmallIcon(R.drawable.ic_stat_onesignal_default)
                .setContentIntent(contentIntent);

        // From API 26 a notification needs a channel, so channel "1" is named from
        // CommonsDAO.getModuleNameByFeature(1) and created before notify.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            int NOTIFICATION_ID = 1;
            CharSequence name = CommonsDAO.getModuleNameByFeature(NOTIFICATION_ID);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(String.valueOf(NOTIFICATION_ID), name,importance);
            builder.setChannelId(String.valueOf(NOTIFICATION_ID));
            notificationManager.createNotificationChannel(mChannel);

        }

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(msg);
        bigTextStyle.setBigContentTitle(alertTitle);
        builder.setStyle(bigTextStyle);

        Notification noti = builder.build();
        noti.defaults |= Notification.DEFAULT_SOUND;
        noti.defaults |= Notification.DEFAULT_LIGHTS;

        // The agenda id is the notification id, so a later reminder for the same agenda replaces
        // the earlier one.
        notificationManager.notify(agendaId, noti);
    }

}
