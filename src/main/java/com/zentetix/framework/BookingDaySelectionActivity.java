package com.zentetix.framework;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * First step of the booking planner: the days that can be booked (DateUtil.getDayList, from
 * today) for one location, the one passed as "Id" (internal link of a location detail) or else the
 * default location (pref default_location_id). A day opens the day pager
 * (BookingViewPagerActivity) on that day.
 */
public class BookingDaySelectionActivity extends ZenteTixActivity {

	/** The live instance, for the location home's change of location; null when none. */
	private static BookingDaySelectionActivity bookingDaySelectionActivity;

	private String default_location = "";
	private ArrayList<String> days = new ArrayList<String>();
	private TextView tvLocation;
	private ListView lvDays;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bookingDaySelectionActivity = this;
		onCreateContentView();
	}

	@Override
	protected void onDestroy() {
		if (bookingDaySelectionActivity == this)
			bookingDaySelectionActivity = null;
		super.onDestroy();
	}

	public static BookingDaySelectionActivity getBookingDaySelectionActivity() {
		return bookingDaySelectionActivity;
	}

	@Override
	public void onCreateContentView() {
		setContentView(R.layout.booking_day_selection_layout, R.id.booking_day_selection_view);
		tvLocation = (TextView) findViewById(R.id.booking_days_location);
		lvDays = (ListView) findViewById(R.id.booking_days_list);
		lvDays.setOnItemClickListener(dayListener);
		showDays();
	}

	/**
	 * Called when the default location was changed elsewhere: shows the days of the new one.
	 */
	public void onFakeRestart() {
		showDays();
	}

	private void showDays() {
		default_location = in.getStringExtra("Id");
		if (Utils.isEmpty(default_location))
			default_location = mAppPreference.getString("default_location_id");

		tvLocation.setText(getLocationName(default_location));
		days = DateUtil.getDayList(mContext);
		lvDays.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, days));
		dismissPBar();
	}

	/**
	 * @return the stored name of the location, "" when it is not stored
	 */
	private String getLocationName(String uniqueid) {
		String name = "";
		if (Utils.isEmpty(uniqueid))
			return name;
		Cursor cursor = null;
		try {
			cursor = mDatabaseHelper.getLocationNameById(uniqueid);
			if (cursor.moveToFirst())
				name = cursor.getString(0);
		} catch (Exception e) {
			Logger.logD(BookingDaySelectionActivity.class.getSimpleName(), e);
		} finally {
			Utils.manageCursor(cursor);
		}
		return name == null ? "" : name;
	}

	private AdapterView.OnItemClickListener dayListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (Utils.isEmpty(default_location)) {
				showOfflineToastForDefaultLocation();
				return;
			}
			Intent intent = new Intent(getActivity(), BookingViewPagerActivity.class);
			intent.putExtra("default_location", default_location);
			intent.putStringArrayListExtra("days", days);
			intent.putExtra("selectedDay", position);
			if (in.hasExtra(UserData.KEY_TOKEN))
				intent.putExtra(UserData.KEY_TOKEN, in.getStringExtra(UserData.KEY_TOKEN));
			startActivity(intent);
		}
	};
}
