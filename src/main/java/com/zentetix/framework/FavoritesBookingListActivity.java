package com.zentetix.framework;

import android.content.Intent;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Map;

/**
 * The saved courses (planner items, favourites of type "courses"); a row opens
 * BookingDetailActivity on the course's weekday.
 */
public class FavoritesBookingListActivity extends FavoritesItemsListActivity {

	@Override
	protected String getFavoriteType() {
		return "courses";
	}

	@Override
	protected Class<?> getDetailActivity() {
		return BookingDetailActivity.class;
	}

	@Override
	protected String getRowTitle(Map<String, String> row) {
		return row.get("name");
	}

	/** Weekday, hours and area, e.g. "Monday 18:00 - 19:00, Room 1". */
	@Override
	protected String getRowSubtitle(Map<String, String> row) {
		StringBuilder text = new StringBuilder(weekdayName(row.get("weekday")));
		if (Utils.isNotEmpty(row.get("hour")))
			text.append(text.length() > 0 ? " " : "").append(row.get("hour"));
		if (Utils.isNotEmpty(row.get("hour_stop")))
			text.append(" - ").append(row.get("hour_stop"));
		if (Utils.isNotEmpty(row.get("area")))
			text.append(text.length() > 0 ? ", " : "").append(row.get("area"));
		return text.toString();
	}

	/** The course on its weekday: selectedDay (0 = Sunday), its name and the days until it. */
	@Override
	protected void putDetailExtras(Intent intent, Map<String, String> row) {
		String weekday = Utils.isEmpty(row.get("weekday")) ? "" : row.get("weekday");
		intent.putExtra("uniqueid", row.get("uniqueid"));
		intent.putExtra("full_detail", true);
		intent.putExtra("defaultLocation", "");
		intent.putExtra("selectedDay", weekday);
		intent.putExtra("dayOfWeek", weekdayName(weekday));
		intent.putExtra("dayPosition", daysFromToday(weekday));
	}

	/** @return the capitalised name of weekday (0 = Sunday), "" when unknown */
	private static String weekdayName(String weekday) {
		try {
			return Utils.capitalizeFirstLetters(new DateFormatSymbols().getWeekdays()[Integer.parseInt(weekday) + 1]);
		} catch (Exception e) {
			return "";
		}
	}

	/** @return how many days from today weekday (0 = Sunday) comes next, 0 when unknown */
	private static int daysFromToday(String weekday) {
		try {
			int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
			return (Integer.parseInt(weekday) - today + 7) % 7;
		} catch (Exception e) {
			return 0;
		}
	}
}
