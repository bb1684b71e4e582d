/*
 * Checks the date helpers of DateUtil and ScheduleDateUtil. It covers round trips between the
 * database format and Date, the display formats, and the conversion of times given with a zone or
 * in the event's zone from the event_timezone setting. The default locale and zone are fixed first
 * because the expected strings and millisecond values depend on them.
 */
package com.ralnevel.android.eventedge.util;

import static org.junit.Assert.assertEquals;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.schedule.ScheduleDateUtil;
import com.ralnevel.android.storage.DatabaseUtil;

import java.text.ParseException;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DateUtilTest {

	@Test
	public void parsesAndFormatsDatabaseDatesInTheRightTimeZone() throws Exception {
		// With the US locale and UTC, 13:05 formats as "1:05 pm" and the date as "Wed, May 4,
		// 2016"; other defaults would change both.
		Locale.setDefault(Locale.US);
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		Date date = DateUtil.getDBDate("2016-05-04 13:05:00");
		assertEquals("2016-05-04 13:05:00", DateUtil.getDBDate(date));
		assertEquals(date, ScheduleDateUtil.getDBDate("2016-05-04 13:05:00"));
		assertEquals("1:05 pm", DateUtil.getTimeDateLowercase(date));
		assertEquals("2016-05-04", ScheduleDateUtil.getSimpleDate("2016-05-04 13:05:00"));
		assertEquals("Wed, May 4, 2016", DateUtil.getDisplayDate("2016-05-04"));

		// a server time with its zone, and an agenda time in the event's zone (event setting event_timezone)
		assertEquals(date.getTime() - 9 * 3600000L, DateUtil.getFullDate("2016-05-04 13:05:00 Asia/Tokyo").getTime());
		// The setting row belongs to event 5 with status A, and EVENT_ID is set to 5 so the
		// event-time lookups find it.
		DatabaseUtil.getDatabaseInstance().execSQL("INSERT INTO event_settings (setting_name, setting_value, status, fk_event_id)"
				+ " VALUES ('event_timezone', 'Asia/Kolkata', 'A', 5)");
		EventEdgeApplication.EVENT_ID = "5";
		// Kolkata is 5 hours 30 minutes ahead, which is 330 minutes, so the instant is 330 minutes
		// earlier than the UTC reading.
		assertEquals(date.getTime() - 330 * 60000L, DateUtil.parseDBDateInEventTime("2016-05-04 13:05:00").getTime());
		assertEquals("Wed, May 4, 2016", DateUtil.getDisplayDateInEventTimeZone("2016-05-04 01:00:00"));
	}

	@Test(expected = ParseException.class)
	public void rejectsWhatIsNoDate() throws Exception {
		// An all-zero date must raise ParseException rather than return a Date.
		DateUtil.getDBDate("0000-00-00");
	}
}
