package com.ralnevel.android.eventedge.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.schedule.ScheduleDAO;
import com.ralnevel.android.eventedge.util.DateUtil;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.storage.DatabaseUtil;

/**
 * Reminders for the sessions in My Schedule: an alarm (action "com.receivers", request code = agenda id)
 * the chosen time before each session starts.
 */
public class AlarmUtil {

	// minutes before the session, by the choice saved in event preference "mySchedule_reminder" (0: off)
	private static final int[] REMINDER_MINUTES = {0, 5, 10, 15, 30, 60};

	/** The reminder lead time of the current event in milliseconds. */
	public static long getTimeDifference() {
		int choice = EventPreferenceUtil.getInt("mySchedule_reminder", EventEdgeApplication.EVENT_ID, 0);
		// A saved choice outside the table counts as 0, so an unknown value turns reminders off.
		int minutes = choice >= 0 && choice < REMINDER_MINUTES.length ? REMINDER_MINUTES[choice] : 0;
		// The long literal makes the product long. For example, choice 4 gives 30 minutes, which
		// is 1,800,000 ms.
		return minutes * 60 * 1000L;
	}

	/** Sets (or, when reminders are off or the time has passed, cancels) the alarm of every session in My Schedule. */
	public static void checkNow(Context context) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		long timeDifference = getTimeDifference();
		Cursor cursor = ScheduleDAO.getMyScheduleListForAlarm();
		try {
			while (cursor != null && cursor.moveToNext()) {
				int agendaId = cursor.getInt(cursor.getColumnIndex("_id"));
				Intent intent = new Intent("com.receivers");
				intent.setPackage(context.getPackageName());
				intent.putExtra("agendaAlarmTime", timeDifference);
				intent.putExtra("agendaId", agendaId);
				intent.putExtra("agendaTitle", cursor.getString(cursor.getColumnIndex("agenda_title")));
				intent.putExtra("eventID", cursor.getString(cursor.getColumnIndex("fk_event_id")));
				// The agenda id as request code gives each session its own PendingIntent.
				// FLAG_UPDATE_CURRENT puts the new extras into an alarm set earlier, and the
				// cancel below matches the same action, package and request code.
				PendingIntent pendingIntent = PendingIntent.getBroadcast(context, agendaId, intent,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				long alarmTime = DateUtil.parseDBDateInEventTime(cursor.getString(cursor.getColumnIndex("start_time"))).getTime() - timeDifference;
				// A zero lead time (reminders off) or a reminder time already past cancels any
				// alarm left from an earlier run.
				if (timeDifference > 0 && alarmTime > System.currentTimeMillis()) {
					alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
				} else {
					alarmManager.cancel(pendingIntent);
				}
			}
		} catch (Exception e) {
			// An exception, such as an unparsable start_time, ends the loop, so later sessions
			// keep their previous alarms.
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
	}
}
