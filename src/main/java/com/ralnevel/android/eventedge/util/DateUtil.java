/*
 * Every public getter builds a fresh SimpleDateFormat through format(). That format uses the
 * device locale and, when given a setting name, the time zone stored under that event setting for
 * the current event. The parse and display helpers pair these formats, so a database string read
 * in one zone is shown in that same zone. Because no instance is shared, callers may change a
 * returned format's pattern or zone (as getFullDate does).
 */
package com.ralnevel.android.eventedge.util;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import com.ralnevel.android.eventedge.EventEdgeApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * SimpleDateFormat factory. Dates in the database are "yyyy-MM-dd HH:mm:ss" wall times: agenda times in the
 * event's time zone (event setting event_timezone), times the server stamps in server_timezone.
 */
public class DateUtil {

	static final String DB_PATTERN = "yyyy-MM-dd HH:mm:ss";
	static final String DATE_PATTERN = "yyyy-MM-dd";
	private static final String DISPLAY_DATE_PATTERN = "EEE, MMM d, yyyy";
	private static final String TIME_PATTERN = "h:mm a";

	/**
	 * A null setting name, or an empty setting value, leaves the device's default zone in place.
	 * TimeZone.getTimeZone gives GMT for an id it does not know.
	 */
	private static SimpleDateFormat format(String pattern, String timeZoneSetting) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
		if (timeZoneSetting != null) {
			// The setting is read on every call, so a zone changed by a sync applies to every
			// format built after it.
			String timeZone = EventSettings.getString(timeZoneSetting, EventEdgeApplication.EVENT_ID);
			if (!TextUtils.isEmpty(timeZone)) {
				format.setTimeZone(TimeZone.getTimeZone(timeZone));
			}
		}
		return format;
	}

	public static SimpleDateFormat getDbDateParser() {
		return format(DB_PATTERN, null);
	}

	public static SimpleDateFormat getDbDateParserForEventTime() {
		return format(DB_PATTERN, "event_timezone");
	}

	public static SimpleDateFormat getDbDateParserForServerTime() {
		return format(DB_PATTERN, "server_timezone");
	}

	public static SimpleDateFormat getOnlyDateParserForEventTime() {
		return format(DATE_PATTERN, "event_timezone");
	}

	/**
	 * "2016-05-04 10:00:00" is read as 10:00 wall time in the event zone. Text that does not match
	 * the pattern throws ParseException.
	 */
	public static Date parseDBDateInEventTime(String dbDate) throws ParseException {
		return getDbDateParserForEventTime().parse(dbDate);
	}

	public static SimpleDateFormat getDisplayDateFormat() {
		return format(DISPLAY_DATE_PATTERN, null);
	}

	public static SimpleDateFormat getDisplayDateFormatEventTimeZone() {
		return format(DISPLAY_DATE_PATTERN, "event_timezone");
	}

	public static SimpleDateFormat getDisplayShortDateFormat() {
		return format("MMM d", null);
	}

	public static SimpleDateFormat getDisplayTimeFormatForEventTime() {
		return format(TIME_PATTERN, "event_timezone");
	}

	public static SimpleDateFormat getFeedDisplayDate() {
		return format("MMM d, yyyy " + TIME_PATTERN, null);
	}

	public static SimpleDateFormat getGamificationDisplayFormat(Context context) {
		return format("MMM d, yyyy " + (DateFormat.is24HourFormat(context) ? "HH:mm" : TIME_PATTERN), null);
	}

	public static SimpleDateFormat getMessageDisplayFormat(Context context) {
		return format("MMM d, " + (DateFormat.is24HourFormat(context) ? "HH:mm" : TIME_PATTERN), null);
	}

	/** Twitter's created_at, e.g. "Wed Aug 27 13:08:45 +0000 2008" */
	public static SimpleDateFormat getTwitterDate() {
		// This uses a fixed English locale because Twitter's weekday and month names are English.
		// The zone comes from the "+0000" offset in the text, so format() is not used.
		return new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
	}

	public static SimpleDateFormat getTwitterDisplayDate() {
		return format("MMM d, " + TIME_PATTERN, null);
	}

	public static String getDisplayDate(Date date) {
		return getDisplayDateFormat().format(date);
	}

	/** date: "yyyy-MM-dd", optionally followed by a time */
	public static String getDisplayDate(String date) throws ParseException {
		// Parsing stops after the date part: "2016-05-04 10:00:00" becomes midnight of May 4 in
		// the device zone, shown as "Wed, May 4, 2016".
		return getDisplayDate(format(DATE_PATTERN, null).parse(date));
	}

	public static String getDisplayDateInEventTimeZone(String dbDate) throws ParseException {
		return getDisplayDateFormatEventTimeZone().format(parseDBDateInEventTime(dbDate));
	}

	/** today in the event's time zone */
	public static String getDisplayDateForHappeningNow() {
		return getDisplayDateFormatEventTimeZone().format(new Date());
	}

	public static String getTimeDate(Date date) {
		return getDisplayTimeFormatForEventTime().format(date);
	}

	public static String getTimeDateLowercase(Date date) {
		// "10:00 AM" becomes "10:00 am".
		return getTimeDate(date).toLowerCase(Locale.getDefault());
	}

	public static Date getDBDate(String dbDate) throws ParseException {
		return getDbDateParser().parse(dbDate);
	}

	public static String getDBDate(Date date) {
		return getDbDateParser().format(date);
	}

	/** fullDate: a database date followed by a time zone id, e.g. "2016-05-04 10:00:00 Asia/Kolkata" */
	public static Date getFullDate(String fullDate) throws ParseException {
		SimpleDateFormat format = getDbDateParser();
		// The first 19 characters are the database date-time, and the trimmed remainder is the
		// zone id. In the example the zone is "Asia/Kolkata". A string of 19 characters or fewer
		// leaves an empty remainder, and it is parsed in the device zone.
		String dateTime = fullDate.length() > 19 ? fullDate.substring(0, 19) : fullDate;
		String timeZone = fullDate.substring(dateTime.length()).trim();
		if (timeZone.length() > 0) {
			format.setTimeZone(TimeZone.getTimeZone(timeZone));
		}
		return format.parse(dateTime);
	}

	public static String getGamifucationDate(Date date) {
		return new SimpleDateFormat("MMM d, yyyy h:mm a", Locale.getDefault()).format(date);
	}

	public static String getRSSDisplayDate(Date date) {
		// This pattern equals DISPLAY_DATE_PATTERN in the device locale and zone, so the output
		// matches getDisplayDate(Date).
		return new SimpleDateFormat("EEE, MMM d, yyyy", Locale.getDefault()).format(date);
	}

	/** "5 minutes ago" within a day, else the date in displayFormat */
	public static CharSequence getFeedTimeString(Context context, Date date, SimpleDateFormat displayFormat) {
		long now = System.currentTimeMillis();
		// This applies within 24 hours either way: a past time gives text such as "5 minutes ago",
		// and a future one gives "in 5 minutes". Anything further away falls back to
		// displayFormat.
		if (Math.abs(now - date.getTime()) < DateUtils.DAY_IN_MILLIS) {
			return DateUtils.getRelativeTimeSpanString(date.getTime(), now, DateUtils.MINUTE_IN_MILLIS);
		}
		return displayFormat.format(date);
	}

	public static CharSequence getTWTimeString(Context context, Date date, SimpleDateFormat displayFormat) {
		// The Twitter time text follows exactly the feed rules.
		return getFeedTimeString(context, date, displayFormat);
	}
}
