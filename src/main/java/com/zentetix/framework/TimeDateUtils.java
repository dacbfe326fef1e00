package com.zentetix.framework;

import android.content.Context;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as stored in the tables ("yyyy-MM-dd", so they compare as text) and as shown.
 */
public class TimeDateUtils {

	private static final String DATE_PATTERN = "yyyy-MM-dd";
	private static final String DATE_HOUR_PATTERN = "yyyy-MM-dd HH:mm";

	/** Today as "yyyy-MM-dd". */
	public static String getDateToday() {
		return new SimpleDateFormat(DATE_PATTERN, Locale.US).format(new Date());
	}

	/**
	 * The date n days after the given one: the first n days are left out of a window starting
	 * there. An unreadable date is returned unchanged.
	 */
	public static String hideSpecificTimeWindow(String date, int n) {
		return shift(date, n, Calendar.DATE, DATE_PATTERN);
	}

	/**
	 * End of a window of range days (type "days") or hours (type "hours") from the given date;
	 * verb "add" goes forward, any other verb backward.
	 */
	public static String getTimeRange(String from, String range, String type, String verb) {
		int amount = Integer.parseInt(range.trim());
		if (!"add".equalsIgnoreCase(verb))
			amount = -amount;
		if ("hours".equalsIgnoreCase(type))
			return shift(from, amount, Calendar.HOUR_OF_DAY, DATE_HOUR_PATTERN);
		return shift(from, amount, Calendar.DATE, DATE_PATTERN);
	}

	/** Date and time in the device's locale, e.g. for "last updated" labels. */
	public static String formatWithLocale2(Date date) {
		return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault()).format(date);
	}

	private static String shift(String date, int amount, int field, String outPattern) {
		try {
			Calendar cal = Calendar.getInstance();
			cal.setTime(new SimpleDateFormat(DATE_PATTERN, Locale.US).parse(date));
			cal.add(field, amount);
			return new SimpleDateFormat(outPattern, Locale.US).format(cal.getTime());
		} catch (ParseException e) {
			Logger.logD(TimeDateUtils.class.getSimpleName(), e);
			return date;
		}
	}

	/**
	 * A date picked in a form, given as "M-d-yyyy" (trailing blanks allowed), as "yyyy-MM-dd". An
	 * unreadable date is returned unchanged.
	 */
	public static String dateFormatterOut(String date) {
		try {
			Date parsed = new SimpleDateFormat("M-d-yyyy", Locale.US).parse(date.trim());
			return new SimpleDateFormat(DATE_PATTERN, Locale.US).format(parsed);
		} catch (ParseException e) {
			Logger.logD(TimeDateUtils.class.getSimpleName(), e);
			return date;
		}
	}

	/** A "yyyy-MM-dd" date in the device's locale (medium style); unreadable dates unchanged. */
	public static String formatDate(String date) {
		try {
			Date parsed = new SimpleDateFormat(DATE_PATTERN, Locale.US).parse(date);
			return DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(parsed);
		} catch (ParseException e) {
			Logger.logD(TimeDateUtils.class.getSimpleName(), e);
			return date;
		}
	}

	/**
	 * A "yyyy-MM-dd" date in the app's locale (Utils.getLocale, medium style), e.g. for list rows;
	 * unreadable dates unchanged.
	 */
	public static String formatDateWithLocale2(String date, Context context) {
		try {
			Date parsed = new SimpleDateFormat(DATE_PATTERN, Locale.US).parse(date);
			return DateFormat.getDateInstance(DateFormat.MEDIUM, Utils.getLocale(context)).format(parsed);
		} catch (ParseException e) {
			Logger.logD(TimeDateUtils.class.getSimpleName(), e);
			return date;
		}
	}

	/**
	 * The time in ms of date ("yyyy-MM-dd") at hour ("HH:mm", local time), for calendar events;
	 * midnight when the hour is missing or unreadable, 0 when the date is unreadable.
	 */
	public static long prepareDateToCalendar(String date, String hour) {
		try {
			return new SimpleDateFormat(DATE_HOUR_PATTERN, Locale.US).parse(date + " " + hour).getTime();
		} catch (ParseException e) {
			try {
				return new SimpleDateFormat(DATE_PATTERN, Locale.US).parse(date).getTime();
			} catch (ParseException e2) {
				Logger.logD(TimeDateUtils.class.getSimpleName(), e2);
				return 0;
			}
		}
	}

	/** The day of a time in ms, as "yyyy-MM-dd" (local time). */
	public static String getDate(long timeMillis) {
		return new SimpleDateFormat(DATE_PATTERN, Locale.US).format(new Date(timeMillis));
	}
}
