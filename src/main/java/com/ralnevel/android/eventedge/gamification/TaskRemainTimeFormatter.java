/*
 * Turns a Date into a short display string relative to the day the formatter was built. The
 * constructor records that day's year, month and day, loads the localized yesterday and tomorrow
 * labels, and creates the date formats once. getDisplayDate then compares each date against that
 * recorded day, so a long-lived instance keeps using its construction day as "today". Each call
 * overwrites the time of the one shared Calendar.
 */
package com.ralnevel.android.eventedge.gamification;

import android.content.Context;

import com.ralnevel.android.eventedge.mic2015.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * dateFormatter class for getting TaskDisplayDate based on current Date
 *
 */
class TaskRemainTimeFormatter {
	private SimpleDateFormat YEAR_DISPLAY_FORMAT = null;
	private SimpleDateFormat TODAY_DISPLAY_FORMAT = null;
	private SimpleDateFormat MONTH_DISPLAY_FORMAT = null;
	private SimpleDateFormat THIS_WEEK_DISPLAY_FORMAT = null;

	/**
	 * Reused by every getDisplayDate call, which sets its time before reading fields.
	 */
	private Calendar calendar;
    /**
     * Taken once at construction; these three fields are never refreshed.
     */
    private int currentYear;
    private int currentMonth;
    private int currentDay;

	/**
	 * Loaded once from resources, so they follow the locale current at construction.
	 */
	private String yesterdayString;
    private String tomorrowString;

	TaskRemainTimeFormatter(Context context) {

		calendar = Calendar.getInstance();
		currentYear = calendar.get(Calendar.YEAR);
		currentMonth = calendar.get(Calendar.MONTH);
		currentDay = calendar.get(Calendar.DAY_OF_MONTH);

		yesterdayString = context.getString(R.string.dateformatter_yesterday);
		tomorrowString = context.getString(R.string.dateformatter_tomorrow);

		if (MONTH_DISPLAY_FORMAT == null) {
			MONTH_DISPLAY_FORMAT = new SimpleDateFormat("MM/dd/yyyy",Locale.getDefault());
		}
        
		if (YEAR_DISPLAY_FORMAT == null) {
			try {
                YEAR_DISPLAY_FORMAT = new SimpleDateFormat("MM/dd/yyyy",
                        Locale.getDefault());
			} catch (Exception e) {
                YEAR_DISPLAY_FORMAT = MONTH_DISPLAY_FORMAT;
			}
		}

		if (TODAY_DISPLAY_FORMAT == null) {
			try {
                // A 12-hour time with an AM/PM marker, such as 3:05 PM.
                TODAY_DISPLAY_FORMAT = new SimpleDateFormat("h:mm aa", Locale.getDefault());
            } catch (Exception e) {
				TODAY_DISPLAY_FORMAT = MONTH_DISPLAY_FORMAT;
			}
		}

		if (THIS_WEEK_DISPLAY_FORMAT == null) {
			try {
                THIS_WEEK_DISPLAY_FORMAT = new SimpleDateFormat("MM/dd/yyyy",
                        Locale.getDefault());
			} catch (Exception e) {
                THIS_WEEK_DISPLAY_FORMAT = MONTH_DISPLAY_FORMAT;
			}
		}
	}

	/**
	 * Formats the date relative to today: a time for today, a label for
	 * yesterday or tomorrow, otherwise a MM/dd/yyyy date.
     */
    String getDisplayDate(Date date) {
        String dateString;

        // Overwrites the shared calendar so the date's fields can be read below.
        calendar.setTime(date);

        if (calendar.get(Calendar.YEAR) == currentYear) // display month on
                                                        // current
                                                        // year
        {
            if (calendar.get(Calendar.MONTH) == currentMonth) {
                int day = calendar.get(Calendar.DAY_OF_MONTH);

                // With currentDay 15, day 15 gives the time, 14 gives yesterday and 16 gives
                // tomorrow. Only days in the same month and year are compared, so neighbouring
                // days across a month boundary fall to the month format.
                if (day == currentDay) {
                    dateString = TODAY_DISPLAY_FORMAT.format(date);
                } else if (day == currentDay - 1) {
                    dateString = yesterdayString;
                } else if (day == currentDay + 1) {
                    dateString = tomorrowString;
                } else if (day >= currentDay - 6) {
                    dateString = THIS_WEEK_DISPLAY_FORMAT.format(date);
                } else {
                    dateString = MONTH_DISPLAY_FORMAT.format(date);
                }

            } else {
                dateString = MONTH_DISPLAY_FORMAT.format(date);
            }
        } else {
            dateString = YEAR_DISPLAY_FORMAT.format(date);
        }

        return dateString;
    }
}
