package com.ralnevel.android.eventedge.util;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtil {

	public static Date getDBDate(String dbDate) throws ParseException {
		return DateUtil2.getDbDateParser().parse(dbDate);
	}

	public static String getDBDate(Date date) {
		return DateUtil2.getDbDateParser().format(date);
	}

	/** fullDate: a database date followed by a time zone id, e.g. "2016-05-04 10:00:00 Asia/Kolkata" */
	public static Date getFullDate(String fullDate) throws ParseException {
		SimpleDateFormat format = DateUtil2.getDbDateParser();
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
		return new SimpleDateFormat("EEE, MMM d, yyyy", Locale.getDefault()).format(date);
	}

	/** "5 minutes ago" within a day, else the date in displayFormat */
	public static CharSequence getFeedTimeString(Context context, Date date, SimpleDateFormat displayFormat) {
		long now = System.currentTimeMillis();
		if (Math.abs(now - date.getTime()) < DateUtils.DAY_IN_MILLIS) {
			return DateUtils.getRelativeTimeSpanString(date.getTime(), now, DateUtils.MINUTE_IN_MILLIS);
		}
		return displayFormat.format(date);
	}

	public static CharSequence getTWTimeString(Context context, Date date, SimpleDateFormat displayFormat) {
		return getFeedTimeString(context, date, displayFormat);
	}
}
