package com.zentetix.framework;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Location switch in the header of a list of a multi-location app (R.id.changePlace): a marker
 * icon and the name of the current location (pref default_location_id). A tap lists the locations
 * given by setFilters (ChangeLocationPopup); picking another one stores it as the default location
 * and calls the listener with a cursor on its stored name (closed after the call).
 */
public class ChangeLocationView extends LinearLayout {

	/** Told when the user picked another location. */
	public interface OnChangeLocationListener {
		/** @param cursor the "name" of the new location in app_locations (may be empty) */
		void onLocationChanged(Cursor cursor);
	}

	private AppPreference mAppPreference;
	private SQLiteHelper mDatabaseHelper;
	private Activity parentActivity;
	private OnChangeLocationListener listener;
	private LocationFilterItem filters;
	private AwesomeTextView icon;
	private TextView name;

	public ChangeLocationView(Context context) {
		super(context);
		init();
	}

	public ChangeLocationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setPadding(10, 5, 10, 5);
		icon = new AwesomeTextView(getContext());
		icon.setIconByKey("icon_marker_location");
		icon.setPadding(0, 0, 8, 0);
		addView(icon);
		name = new TextView(getContext());
		name.setSingleLine(true);
		addView(name);
		String color = IPConstants.app_settings == null ? null : IPConstants.app_settings.get("app_std_title_table_color");
		if (Utils.isNotEmpty(color) && !color.equalsIgnoreCase("clear")) {
			name.setTextColor(ColorParser.parseColor(color));
			icon.setIconColor(ColorParser.parseColor(color));
		}
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLocations();
			}
		});
	}

	public void setmAppPreference(AppPreference appPreference) {
		mAppPreference = appPreference;
		showCurrentLocation();
	}

	public void setmDatabaseHelper(SQLiteHelper databaseHelper) {
		mDatabaseHelper = databaseHelper;
		showCurrentLocation();
	}

	public void setParentActivity(Activity activity) {
		parentActivity = activity;
	}

	public void setOnChangeLocationListener(OnChangeLocationListener listener) {
		this.listener = listener;
	}

	/**
	 * The locations to choose from. May be called from any thread.
	 */
	public void setFilters(final LocationFilterItem filters) {
		post(new Runnable() {
			@Override
			public void run() {
				ChangeLocationView.this.filters = filters;
				showCurrentLocation();
			}
		});
	}

	private String currentLocationId() {
		return mAppPreference == null ? null : mAppPreference.getString("default_location_id");
	}

	/** The current location's name: from the filters, else from app_locations. */
	private void showCurrentLocation() {
		String id = currentLocationId();
		if (Utils.isEmpty(id))
			return;
		if (filters != null && filters.data != null) {
			for (LocationFilterItem.Filter filter : filters.data) {
				if (id.equals(filter.uniqueid)) {
					name.setText(filter.name);
					return;
				}
			}
		}
		if (mDatabaseHelper != null) {
			Cursor c = mDatabaseHelper.getLocationNameById(id);
			if (c != null && c.moveToFirst())
				name.setText(c.getString(0));
			Utils.manageCursor(c);
		}
	}

	private void showLocations() {
		if (parentActivity == null || filters == null || filters.data == null || filters.data.length == 0)
			return;
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> rows = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		for (LocationFilterItem.Filter filter : filters.data) {
			if (filter == null || Utils.isEmpty(filter.uniqueid))
				continue;
			ConcurrentHashMap<String, String> row = new ConcurrentHashMap<String, String>();
			row.put("uniqueid", filter.uniqueid);
			row.put("name", filter.name == null ? "" : filter.name);
			rows.add(row);
		}
		final String before = currentLocationId();
		ChangeLocationPopup popup = new ChangeLocationPopup(parentActivity, rows);
		popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				String after = currentLocationId();
				if (Utils.isEmpty(after) || after.equals(before))
					return;
				showCurrentLocation();
				if (listener != null) {
					Cursor c = mDatabaseHelper == null ? null : mDatabaseHelper.getLocationNameById(after);
					listener.onLocationChanged(c);
					Utils.manageCursor(c);
				}
			}
		});
		popup.show();
	}
}
