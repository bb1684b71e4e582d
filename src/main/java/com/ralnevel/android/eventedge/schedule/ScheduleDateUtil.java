/*
 * Schedule date helpers that pass database strings and display formats through DateUtil, so they
 * use the event's time zone. The "yyyy-MM-dd" day strings use the device zone for both parsing and
 * formatting.
 */
package com.ralnevel.android.eventedge.schedule;

import com.ralnevel.android.eventedge.util.DateUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ScheduleDateUtil {

	public static Date getDBDate(String dbDate) throws ParseException {
		return DateUtil.parseDBDateInEventTime(dbDate);
	}

	public static String getDisplayDate(Date date) {
		return DateUtil.getDisplayDateFormatEventTimeZone().format(date);
	}

	public static String getSurveyDisplayDate(Date date) {
		SimpleDateFormat format = DateUtil.getDisplayDateFormatEventTimeZone();
		// DateUtil hands out a new format on each call, so changing the pattern here keeps the
		// event zone and touches no other caller.
		format.applyPattern("MMM d, yyyy");
		return format.format(date);
	}

	/** the day part, "yyyy-MM-dd" */
	public static String getSimpleDate(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(date);
	}

	public static String getSimpleDate(String dbDate) throws ParseException {
		// Parsing stops after the date part, so "2016-05-04 10:00:00" gives "2016-05-04".
		return getSimpleDate(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(dbDate));
	}
}
