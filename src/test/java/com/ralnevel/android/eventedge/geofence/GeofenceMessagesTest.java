/*
 * Robolectric test of event 2's geofence messages, driven by simulated GPS fixes. It registers the
 * event's fences by running GeoFenceAddService. After each move it runs
 * GeofenceTransitionsIntentService, fires the alarm that run scheduled, and checks where the
 * message appears: as DialogActivity while DashBoardActivity is the top task, or otherwise as a
 * notification. It also checks the status of the message rows and the notifyGeofence calls.
 * runStartedService does the system's part of running a started IntentService.
 */
package com.ralnevel.android.eventedge.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.ralnevel.android.eventedge.StandInRule;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.events.StandInEvent;
import com.ralnevel.android.eventedge.events.StandInEventBase;
import com.ralnevel.android.storage.DatabaseUtil;

import java.lang.reflect.Method;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GeofenceMessagesTest extends StandInEventBase {

	private Application app;

	@Before
	public void start() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Grants both location permissions and enables GPS before each test.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	private void moveTo(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		// Each fix carries the current time.
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
	}

	/** What the system does with a started IntentService: onHandleIntent with the intent it was started with. */
	private Intent runStartedService(Class<? extends IntentService> type) throws Exception {
		// Idling first lets pending service starts be recorded.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started;
		// The empty loop body discards started services of other classes until one of the wanted
		// type turns up or the queue runs out.
		while ((started = shadowOf(app).getNextStartedService()) != null && !started.getComponent().getClassName().equals(type.getName())) {
		}
		assertNotNull(type.getSimpleName() + " not started", started);
		// onHandleIntent is protected, so it is invoked by reflection on a created service, on the
		// test thread.
		Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		handle.invoke(Robolectric.buildService(type, started).create().get(), started);
		return started;
	}

	private static String messageStatus(String messageId) throws Exception {
		Cursor cursor = DatabaseUtil.getDatabaseInstance().rawQuery("SELECT status FROM event_chat_messages WHERE message_id = ?",
				new String[] {messageId});
		// Expects the row to exist.
		cursor.moveToFirst();
		String status = cursor.getString(0);
		cursor.close();
		return status;
	}

	@Test
	public void enteringAFenceShowsItsMessageOnTheEventsScreenAndTellsTheServer() throws Exception {
		// Starts outside the fences, before the event is entered.
		moveTo(52.5300, 13.3600);
		Intent dashboard = StandInEvent.enter(standIn, "2", "ann@example.com");
		// after the first download the app registers the event's fences
		runStartedService(GeoFenceAddService.class);
		Robolectric.buildActivity(DashBoardActivity.class, dashboard).setup();
		// Makes DashBoardActivity the top task, so the app counts as being in front.
		ActivityManager.RunningTaskInfo front = new ActivityManager.RunningTaskInfo();
		front.topActivity = new ComponentName(app, DashBoardActivity.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(front));

		// This fix lies inside the first fence.
		moveTo(52.5165, 13.3780);
		runStartedService(GeofenceTransitionsIntentService.class);
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// The message waits for an alarm, and sending its PendingIntent delivers it now.
		shadowOf(alarms).getNextScheduledAlarm().operation.send();
		StandInRule.waitFor("the message", () -> shadowOf(app).peekNextStartedActivity() != null);
		Intent dialog = shadowOf(app).getNextStartedActivity();
		assertEquals(DialogActivity.class.getName(), dialog.getComponent().getClassName());
		Robolectric.buildActivity(DialogActivity.class, dialog).setup();
		assertTrue(StandInEvent.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
				.contains("Welcome to Partner Day! Badges are at desk A by the main door."));
		// Message row 1801 keeps status 'A' after it is shown.
		assertEquals("A", messageStatus("1801"));
		StandInRule.waitFor("the server", () -> !standIn.received("notifyGeofence").isEmpty());
		assertEquals("1801", standIn.received("notifyGeofence").get(0).optString("connection_id"));

		// with another app in front, the next fence's message (a minute after entering) comes as a notification
		front.topActivity = new ComponentName("com.android.launcher", "com.android.launcher.Launcher");
		// With the launcher now the top task, this move enters the second fence while the app is
		// in the background.
		moveTo(52.5220, 13.4130);
		runStartedService(GeofenceTransitionsIntentService.class);
		ShadowAlarmManager.ScheduledAlarm inAMinute = shadowOf(alarms).getNextScheduledAlarm();
		// The delay is a minute; the 50000 ms bound leaves slack for time spent since scheduling.
		assertTrue(inAMinute.triggerAtTime >= System.currentTimeMillis() + 50000);
		inAMinute.operation.send();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is posted under id 1802, the same number as its message row.
		StandInRule.waitFor("the notification", () -> shadowOf(notifications).getNotification(1802) != null);
		assertEquals("The partner dinner starts at 19:00 on the terrace.",
				shadowOf(notifications).getNotification(1802).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("A", messageStatus("1802"));
		StandInRule.waitFor("the server", () -> standIn.received("notifyGeofence").size() == 2);

		// leaving that fence, which has a message for each way, brings its exit message
		moveTo(52.5400, 13.4500);
		runStartedService(GeofenceTransitionsIntentService.class); // the earlier exit from the first fence, which has no exit message
		runStartedService(GeofenceTransitionsIntentService.class);
		shadowOf(alarms).getNextScheduledAlarm().operation.send();
		// Because the id is the same, the exit text replaces the entry text of notification 1802.
		StandInRule.waitFor("the exit message", () -> "See you tomorrow!".equals(
				shadowOf(notifications).getNotification(1802).extras.getCharSequence(Notification.EXTRA_TEXT).toString()));
	}
}
