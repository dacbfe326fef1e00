package com.zentetix.framework;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The courses of a location (extra "id" with "isInternalLink" from a location detail, else the
 * default location, pref default_location_id): one group per course name with its weekly slots
 * (weekday, hour-hour_stop, area) in a CourseBookingExpandableAdapter. Online the location's
 * planner is fetched (getplanner, every page) and cached in app_courses; offline the cache is
 * shown. A slot opens its BookingDetailActivity.
 */
public class CoursesListActivity extends ZenteTixActivity {

	/** The live instance, for the location home's change of location; null when none. */
	private static CoursesListActivity coursesListActivity;

	private String location_id = "";
	private ExpandableListView lvCourses;
	private View emptyView;
	private ArrayList<Object> courseNames = new ArrayList<Object>();
	private ArrayList<Object> courseSlots = new ArrayList<Object>();
	private CoursesLoadTask mLoadTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		coursesListActivity = this;
		onCreateContentView();
	}

	@Override
	protected void onDestroy() {
		if (coursesListActivity == this)
			coursesListActivity = null;
		if (mLoadTask != null)
			mLoadTask.cancel(true);
		super.onDestroy();
	}

	public static CoursesListActivity getCoursesListActivity() {
		return coursesListActivity;
	}

	@Override
	public void onCreateContentView() {
		setContentView(R.layout.courses_list_layout, R.id.courses_list_view);
		lvCourses = (ExpandableListView) findViewById(R.id.courses_list);
		emptyView = findViewById(R.id.courses_empty);
		lvCourses.setOnChildClickListener(slotListener);
		loadCourses();
	}

	/**
	 * Called when the default location was changed elsewhere: loads the courses of the new one.
	 */
	public void onFakeRestart() {
		loadCourses();
	}

	private void loadCourses() {
		// "id" is the location only from a location detail (a section's intent has the controller's id)
		location_id = in.getBooleanExtra("isInternalLink", false) ? in.getStringExtra("id") : null;
		if (Utils.isEmpty(location_id))
			location_id = mAppPreference.getString("default_location_id");

		if (mLoadTask != null)
			mLoadTask.cancel(true);
		showPBar();
		if (haveNetConnection()) {
			mLoadTask = new CoursesLoadTask(location_id);
			mLoadTask.run(mLoadTask.setupRequest());
		} else {
			showOfflineToast();
			showCourses(cachedCourses(location_id));
		}
	}

	/**
	 * @return the cached planner rows of the location, none when nothing is cached
	 */
	private CopyOnWriteArrayList<ConcurrentHashMap<String, String>> cachedCourses(String locationId) {
		try {
			return Utils.parseDataFromCursor(mDatabaseHelper.getCoursesByLocation(locationId));
		} catch (Exception e) {
			Logger.logD(CoursesListActivity.class.getSimpleName(), e);
			return new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		}
	}

	/**
	 * Groups the planner rows by course name (first seen first) and shows them.
	 */
	private void showCourses(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> rows) {
		String[] weekdays = new DateFormatSymbols(Locale.getDefault()).getWeekdays();
		LinkedHashMap<String, ArrayList<HashMap<String, String>>> groups = new LinkedHashMap<String, ArrayList<HashMap<String, String>>>();
		if (rows != null) {
			for (ConcurrentHashMap<String, String> row : rows) {
				String name = row.get("name");
				if (Utils.isEmpty(name))
					continue;
				HashMap<String, String> slot = new HashMap<String, String>(row);
				String day = "";
				try {
					day = Utils.capitalizeFirstLetters(weekdays[Integer.parseInt(row.get("weekday")) + 1]) + " ";
				} catch (Exception e) {
					// no or bad weekday: the slot shows its hours only
				}
				String hours = row.containsKey("hour") ? row.get("hour") : "";
				if (Utils.isNotEmpty(row.get("hour_stop")))
					hours += " - " + row.get("hour_stop");
				slot.put("title", day + hours);
				slot.put("subtitle", row.containsKey("area") ? row.get("area") : "");
				slot.put("dayOfWeek", day.trim());
				if (!groups.containsKey(name))
					groups.put(name, new ArrayList<HashMap<String, String>>());
				groups.get(name).add(slot);
			}
		}

		courseNames = new ArrayList<Object>();
		courseSlots = new ArrayList<Object>();
		for (Map.Entry<String, ArrayList<HashMap<String, String>>> group : groups.entrySet()) {
			courseNames.add(group.getKey());
			courseSlots.add(group.getValue());
		}
		lvCourses.setAdapter(new CourseBookingExpandableAdapter(getActivity(), courseNames, courseSlots));
		emptyView.setVisibility(courseNames.isEmpty() ? View.VISIBLE : View.GONE);
		dismissPBar();
	}

	private ExpandableListView.OnChildClickListener slotListener = new ExpandableListView.OnChildClickListener() {

		@Override
		@SuppressWarnings("unchecked")
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
			HashMap<String, String> slot = ((ArrayList<HashMap<String, String>>) courseSlots.get(groupPosition)).get(childPosition);
			String weekday = slot.containsKey("weekday") ? slot.get("weekday") : "";
			Intent intent = new Intent(getActivity(), BookingDetailActivity.class);
			intent.putExtra("uniqueid", slot.get("uniqueid"));
			intent.putExtra("full_detail", true);
			intent.putExtra("defaultLocation", location_id);
			intent.putExtra("selectedDay", weekday);
			intent.putExtra("dayOfWeek", slot.get("dayOfWeek"));
			intent.putExtra("dayPosition", daysFromToday(weekday));
			startActivity(intent);
			return true;
		}
	};

	/**
	 * @return how many days from today the weekday (0 = Sunday) comes next, 0 when unknown
	 */
	private static int daysFromToday(String weekday) {
		try {
			int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
			return (Integer.parseInt(weekday) - today + 7) % 7;
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Fetches every page of the location's planner, caches the rows and shows them.
	 */
	private class CoursesLoadTask extends AsyncTask {
		private final String locationId;

		CoursesLoadTask(String locationId) {
			super(getActivity(), false);
			this.locationId = locationId;
		}

		@Override
		public String setupRequest() {
			return getBaseUrl("getplanner") + "&location_id=" + locationId;
		}

		@Override
		protected Void doInBackground(String... urls) {
			final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> rows = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
			String url = urls[0];
			boolean failed = false;
			while (url != null && !isCancelled()) {
				CopyOnWriteArrayList<ConcurrentHashMap<String, String>> page = parseJSON(queryRESTurl(getActivity(), url, offlineBody, pBarLayout));
				if (page == null) {
					failed = true;
					break;
				}
				rows.addAll(page);
				url = loadMore ? nextDataUrl : null;
			}
			if (isCancelled())
				return null;
			if (failed) {
				final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> cached = cachedCourses(locationId);
				runOnUiThread(new Runnable() {
					public void run() {
						onPrePostExecute(cached);
					}
				});
				return null;
			}
			for (ConcurrentHashMap<String, String> row : rows) {
				if (!row.containsKey("location_id"))
					row.put("location_id", locationId);
			}
			mDatabaseHelper.createOrUpdate(rows, null, "app_courses", "no");
			runOnUiThread(new Runnable() {
				public void run() {
					onPrePostExecute(rows);
				}
			});
			return null;
		}

		@Override
		public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {
			if (!isCancelled())
				showCourses(result);
		}
	}
}
