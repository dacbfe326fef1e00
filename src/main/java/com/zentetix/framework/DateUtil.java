package com.zentetix.framework;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * The days of the booking planner: a week from today.
 */
public class DateUtil {

	/** Number of days the planner shows, today included. */
	private static final int DAYS_SHOWN = 7;

	/**
	 * Labels of the planner's days, today first, in the device's language, e.g. "Monday 12 May".
	 * Entry i is the day i days after today (see {@link #getDay(int)}).
	 */
	public static ArrayList<String> getDayList(Context context) {
		Locale locale = Utils.getLocale(context);
		SimpleDateFormat format = new SimpleDateFormat("EEEE d MMMM", locale);
		ArrayList<String> days = new ArrayList<String>(DAYS_SHOWN);
		for (int i = 0; i < DAYS_SHOWN; i++) {
			days.add(Utils.capitalizeFirstLetter(format.format(getDay(i).getTime())));
		}
		return days;
	}

	/** The day position days after today (at the current time of day). */
	public static Calendar getDay(int position) {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_YEAR, position);
		return day;
	}

	/** The planner's week day of the day position days after today: 0 Sunday ... 6 Saturday. */
	public static int getWeekDay(int position) {
		return getDay(position).get(Calendar.DAY_OF_WEEK) - 1;
	}
}
