/*
 * Robolectric tests of My Schedule. Adding a session from its detail page sends addMySchedule to
 * standIn and writes a t_my_schedule row. Depending on the dialog's boxes, it also inserts a
 * calendar event and sets an alarm five minutes before the start, and removing the session undoes
 * all of these. Two tests enter event 2 with a profile, where sessions show seat counts, and cover
 * a live add, the sync writing the server's row back, a full session and an add that gets no
 * answer. The last test fires the reminder's PendingIntent twice, with the app's task on top and
 * with a launcher on top. The dashboard and standIn fields come from StandInEventBase, and
 * mySchedule reads the table directly.
 */
package com.ralnevel.android.eventedge.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.CalendarContract;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ralnevel.android.eventedge.StandInRule;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.events.StandInEvent;
import com.ralnevel.android.eventedge.events.StandInEventBase;
import com.ralnevel.android.eventedge.geofence.DialogActivity;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.mic2015.SplashScreen2;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.util.DateUtil;
import com.ralnevel.android.storage.DatabaseUtil;
import com.ralnevel.android.syncutility.SyncUpdates;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class MyScheduleTest extends StandInEventBase {

	@Before
	public void start() throws Exception {
		// JUnit runs this before every test in the class.
		ScheduleActivityTest.forgetReceivers();
	}

	/** The device has one calendar, and the app may use it. */
	private static void deviceCalendar() {
		Application app = RuntimeEnvironment.getApplication();
		// Grants both permissions on the shadow application, so the app's runtime permission
		// checks pass.
		shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
		RoboCursor calendars = new RoboCursor();
		calendars.setColumnNames(Arrays.asList(CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME));
		// The single calendar has _ID 7, which addedAndRemoved later expects as the inserted
		// event's CALENDAR_ID.
		calendars.setResults(new Object[][] {{7, "Personal"}});
		// The shadow resolver returns this cursor for queries on Calendars.CONTENT_URI.
		shadowOf(app.getContentResolver()).setCursor(CalendarContract.Calendars.CONTENT_URI, calendars);
	}

	/** Taps the session's My Schedule button and answers its dialog with Yes, the given boxes ticked. */
	private static void addToMySchedule(ScheduleDetailsActivity detail, boolean calendar, boolean reminder) {
		detail.findViewById(R.id.img_right_1).performClick();
		android.support.v7.app.AlertDialog dialog = ScheduleDetailsActivityTest.dialog();
		((CheckBox) dialog.findViewById(R.id.checkBox1)).setChecked(calendar);
		((CheckBox) dialog.findViewById(R.id.checkBox2)).setChecked(reminder);
		// The positive button is clicked only after both boxes are set, so the add reads the final
		// choices.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the tasks the click posted before the caller goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Joins every row as agenda id:shouldRemind:calendar_event_id, comma-separated. Agenda 101
	 * with reminder 1 and calendar event 1 gives "101:1:1", and an empty calendar_event_id gives
	 * "1121:0:". In SQLite a NULL in any column makes || yield NULL, which group_concat skips.
	 * With no rows group_concat returns NULL, which String.valueOf turns into "null".
	 */
	private static String mySchedule() throws Exception {
		try (Cursor cursor = DatabaseUtil.getDatabaseInstance().rawQuery(
				"SELECT group_concat(fk_agenda_id || ':' || shouldRemind || ':' || calendar_event_id) FROM t_my_schedule", null)) {
			// An aggregate without GROUP BY always yields exactly one row, so the result of
			// moveToFirst is not checked.
			cursor.moveToFirst();
			return String.valueOf(cursor.getString(0));
		}
	}

	@Test
	public void aSessionAddedToMyScheduleGetsACalendarEntryAndAReminderAndIsListedUntilRemoved() throws Throwable {
		// The body is passed as a callback to ScheduleActivityTest.farFromTheEventsZone.
		ScheduleActivityTest.farFromTheEventsZone(this::addedAndRemoved);
	}

	private void addedAndRemoved() throws Exception {
		// Without the calendar cursor there would be no calendar for the insert that the
		// assertions below read.
		deviceCalendar();
		dashboard = Robolectric.buildActivity(DashBoardActivity.class, StandInEvent.enter("1")).setup();
		ScheduleDetailsActivity detail = ScheduleActivityTest.openSession(ScheduleActivityTest.tile(dashboard.get(), "Agenda"), "Opening keynote");
		addToMySchedule(detail, true, true);
		// The request and the alarm are each awaited before any assertion, because waitFor polls
		// until they appear.
		StandInRule.waitFor("addMySchedule", () -> !standIn.received("addMySchedule").isEmpty());
		final ShadowAlarmManager alarms = shadowOf((AlarmManager) detail.getSystemService(Context.ALARM_SERVICE));
		StandInRule.waitFor("the reminder", () -> alarms.peekNextScheduledAlarm() != null);
		// Opening keynote has agenda id 101, sent as a one-element JSON array of strings.
		assertEquals("[\"101\"]", standIn.received("addMySchedule").get(0).getJSONArray("sessions").toString());
		assertEquals("101:1:1", mySchedule());
		ShadowContentResolver calendar = shadowOf(detail.getContentResolver());
		assertEquals("Opening keynote", calendar.getInsertStatements().get(0).getContentValues().getAsString(CalendarContract.Events.TITLE));
		assertEquals(7, (int) calendar.getInsertStatements().get(0).getContentValues().getAsInteger(CalendarContract.Events.CALENDAR_ID));
		assertEquals("Pacific/Auckland", calendar.getInsertStatements().get(0).getContentValues().getAsString(CalendarContract.Events.EVENT_TIMEZONE));
		// Parsing with an explicit zone makes the expected epoch milliseconds independent of the
		// test machine's default zone.
		SimpleDateFormat lisbon = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
		lisbon.setTimeZone(TimeZone.getTimeZone("Europe/Lisbon"));
		assertEquals(lisbon.parse("2035-06-10 09:00").getTime() + "|" + lisbon.parse("2035-06-10 10:00").getTime(), // the session's instants
				calendar.getInsertStatements().get(0).getContentValues().getAsLong(CalendarContract.Events.DTSTART) + "|"
						+ calendar.getInsertStatements().get(0).getContentValues().getAsLong(CalendarContract.Events.DTEND));
		// 08:55 is five minutes before the 09:00 start.
		assertEquals(lisbon.parse("2035-06-10 08:55").getTime(), alarms.getScheduledAlarms().get(0).getTriggerAtMs()); // its reminder
		// Exactly one alarm means the add set no second one.
		assertEquals(1, alarms.getScheduledAlarms().size());

		ScheduleActivity mine = ScheduleActivityTest.tile(dashboard.get(), "My Schedule");
		// The page holding Opening keynote must not list Edge computing panel, a session of event
		// 1 that was never added.
		assertFalse(ScheduleActivityTest.page(mine, "Opening keynote").contains("Edge computing panel"));
		ScheduleActivityTest.sortBy(mine, ScheduleActivity.BY_CATEGORY); // only the tracks of my sessions
		// The full title list is the failure message, so a wrong grouping shows what was listed.
		assertTrue(ScheduleActivityTest.titles(mine).toString(), ScheduleActivityTest.titles(mine).contains("Cloud")
				&& !ScheduleActivityTest.titles(mine).contains("Security"));
		ScheduleActivityTest.sortBy(mine, ScheduleActivity.BY_TIME);
		ScheduleDetailsActivity again = ScheduleActivityTest.openSession(mine, "Opening keynote");
		// On a session already in My Schedule the same button opens the removal dialog, and Yes
		// confirms it.
		again.findViewById(R.id.img_right_1).performClick();
		ScheduleDetailsActivityTest.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StandInRule.waitFor("removeMySchedule", () -> !standIn.received("removeMySchedule").isEmpty());
		// The lambda wraps the checked exception from mySchedule in IllegalStateException; "null"
		// means the table has no rows left.
		StandInRule.waitFor("the session removed", () -> {
			try {
				return mySchedule().equals("null");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		// Removal deletes the calendar event inserted earlier by its URI.
		assertEquals("[content://com.android.calendar/events/1]", calendar.getDeletedUris().toString());
		// The reminder alarm is cancelled along with the row.
		assertEquals(0, alarms.getScheduledAlarms().size());
	}

	/** Enters event 2 as Ann: the programme on the day of its sessions with seats. */
	private ScheduleActivity partnerDayProgramme() throws Exception {
		dashboard = Robolectric.buildActivity(DashBoardActivity.class, StandInEvent.enter(standIn, "2", "ann@example.com")).setup();
		ScheduleActivity programme = ScheduleActivityTest.tile(dashboard.get(), "Programme");
		((ViewPager) programme.findViewById(R.id.pager)).setCurrentItem(ScheduleActivityTest.titles(programme).indexOf("Mon, Sep 3, 2035"));
		return programme;
	}

	/** The session's seat count, once its page shows it. */
	private static TextView seatCount(ScheduleDetailsActivity session) throws Exception {
		// The view is looked up once, and the wait re-checks only its visibility, so a page
		// without textCount times out instead of throwing.
		final TextView count = (TextView) session.findViewById(R.id.textCount);
		StandInRule.waitFor("the seats", () -> count != null && count.isShown());
		return count;
	}

	@Test
	public void withSeatsOnTheSessionIsAddedLiveAndComesBackWithTheSync() throws Exception {
		ScheduleActivity programme = partnerDayProgramme();
		ScheduleDetailsActivity detail = ScheduleActivityTest.openSession(programme, "Partner roadmap");
		final TextView count = seatCount(detail);
		// Before adding, the count reads 40 next to the Seats available label.
		assertEquals("40 |Seats available", count.getText() + "|" + ((TextView) detail.findViewById(R.id.textSeatsAvailable)).getText());

		((View) count.getParent()).performClick();
		// For sessions with seats, the seat count's parent is what opens the confirmation dialog.
		ScheduleDetailsActivityTest.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The count hides once the add is accepted, and the label then reads In my schedule.
		StandInRule.waitFor("In my schedule", () -> !count.isShown());
		assertEquals("In my schedule", ((TextView) detail.findViewById(R.id.textSeatsAvailable)).getText().toString());
		// The request carries Ann's profile id for event 2, 201.
		assertEquals("201", standIn.received("addMySchedule").get(0).getString("profile_id"));
		// Agenda 1121 is stored with no reminder and an empty calendar event id.
		assertEquals("1121:0:", mySchedule());
		assertTrue(ScheduleActivityTest.page(ScheduleActivityTest.tile(dashboard.get(), "My Programme"), "Partner roadmap").contains("Partner roadmap"));

		// SyncUpdates runs on its own thread, so the test polls the database for its result
		// instead of joining it.
		new Thread(new SyncUpdates(dashboard.get(), dashboard.get(), true)).start(); // the dashboard's timer
		StandInRule.waitFor("the server's row", () -> {
			// The wait ends when the 1121 row with added_by 'D' has a modified value.
			try (Cursor cursor = DatabaseUtil.getDatabaseInstance().rawQuery("SELECT modified FROM t_my_schedule WHERE fk_agenda_id = 1121 AND added_by = 'D'", null)) {
				return cursor.moveToFirst() && cursor.getString(0) != null;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});

		// the workshop's last seat goes to another attendee while its page is open: adding it says no seats are left
		ScheduleDetailsActivity workshop = ScheduleActivityTest.openSession(programme, "Logistics workshop");
		TextView left = seatCount(workshop);
		// Agenda 1122 is the workshop, taken by profile 202 through the webservice after the page
		// has loaded its count.
		AccountsAPI.getResponseFromWebservice("addMySchedule", new JSONObject().put("event_id", "2").put("profile_id", "202")
				.put("sessions", new JSONArray().put("1122")));
		((View) left.getParent()).performClick();
		ScheduleDetailsActivityTest.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		final TextView seats = (TextView) workshop.findViewById(R.id.textSeatsAvailable);
		// After the dialog's Yes, the label must switch to the agenda_no_seats_available text.
		StandInRule.waitFor("no seats", () -> seats.isShown() && seats.getText().toString().equals(workshop.getString(R.string.agenda_no_seats_available)));
	}

	@Test
	public void withSeatsAnAddThatGetsNoAnswerLeavesTheSessionToAddAgain() throws Exception {
		ScheduleActivity programme = partnerDayProgramme();
		ScheduleDetailsActivity detail = ScheduleActivityTest.openSession(programme, "Partner roadmap");
		final TextView count = seatCount(detail);
		// Stopping standIn before the click leaves the add request without an answer.
		standIn.stop();
		((View) count.getParent()).performClick();
		ScheduleDetailsActivityTest.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StandInRule.waitFor("the failed add", () -> !count.isShown());
		// A failed request must not be shown as a full session.
		assertFalse(StandInEvent.shown(detail).contains(detail.getString(R.string.agenda_no_seats_available)));
		// The My Schedule button stays visible, so the session can be added again.
		assertEquals(View.VISIBLE, detail.findViewById(R.id.img_right_1).getVisibility());
	}

	@Test
	public void theReminderIsADialogInTheEventAndElseANotificationThatOpensTheApp() throws Exception {
		dashboard = Robolectric.buildActivity(DashBoardActivity.class, StandInEvent.enter("1")).setup();
		ScheduleDetailsActivity detail = ScheduleActivityTest.openSession(ScheduleActivityTest.tile(dashboard.get(), "Agenda"), "Edge computing panel");
		// The calendar box is unticked and deviceCalendar is not called, so only the reminder is
		// set.
		addToMySchedule(detail, false, true);
		final ShadowAlarmManager alarms = shadowOf((AlarmManager) detail.getSystemService(Context.ALARM_SERVICE));
		StandInRule.waitFor("the reminder", () -> alarms.peekNextScheduledAlarm() != null);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// The trigger is the 11:00 start, parsed by DateUtil in event time, minus 5 × 60000 ms.
		assertEquals(DateUtil.parseDBDateInEventTime("2035-06-10 11:00:00").getTime() - 5 * 60000, alarm.getTriggerAtMs());
		Application app = RuntimeEnvironment.getApplication();
		ShadowActivityManager tasks = shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));

		// With the dashboard as the top task, firing the alarm starts DialogActivity with the
		// reminder text in agendatitle.
		tasks.setTasks(Collections.singletonList(task(new ComponentName(app, DashBoardActivity.class))));
		// Sending the scheduled PendingIntent delivers what AlarmManager would deliver at trigger
		// time.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		Intent dialog = shadowOf(app).getNextStartedActivity();
		assertEquals(DialogActivity.class.getName(), dialog.getComponent().getClassName());
		assertEquals("Edge computing panel starts in 5 minutes", dialog.getStringExtra("agendatitle"));

		// With a launcher component on top, the same alarm posts notification 102 instead, and its
		// content intent opens SplashScreen2 with eventID 1.
		tasks.setTasks(Collections.singletonList(task(new ComponentName("com.android.launcher", "Launcher"))));
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(notifications).getNotification(102);
		assertTrue(shadowOf(notification).getContentText().toString().contains("Edge computing panel"));
		Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(SplashScreen2.class.getName() + "|1", opens.getComponent().getClassName() + "|" + opens.getStringExtra("eventID"));
	}

	/**
	 * Only topActivity is set; the other RunningTaskInfo fields keep their defaults.
	 */
	private static ActivityManager.RunningTaskInfo task(ComponentName top) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = top;
		return task;
	}
}
