package com.zentetix.framework;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Pages of the booking planner (BookingViewPagerActivity): one page per day of the day list
 * (DateUtil.getDayList, today first), titled with the day's label. A page lists the courses of the
 * location on that week day.
 */
public class BookingViewPagerAdapter extends FragmentStatePagerAdapter {

	private final String mDefaultLocation;
	private final ArrayList<String> mDays;
	private final String mToken;

	/**
	 * @param defaultLocation uniqueid of the location whose planner is shown
	 * @param days labels of the days, page i being the day i days after today
	 * @param token the session token sent with the requests (may be null)
	 */
	public BookingViewPagerAdapter(FragmentManager fm, String defaultLocation, ArrayList<String> days, String token) {
		super(fm);
		mDefaultLocation = defaultLocation;
		mDays = days;
		mToken = token;
	}

	@Override
	public Fragment getItem(int position) {
		return BookingDayFragment.newInstance(mDefaultLocation, position, mToken);
	}

	@Override
	public int getCount() {
		return mDays.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return mDays.get(position);
	}

	/**
	 * The courses of one day: one group per course (in order of their first hour) with its slots of
	 * that day (hours, area). Online the location's planner of the week day is fetched
	 * (getplanner, every page) and cached in app_activities_planning; offline the cache is shown. A
	 * slot opens its BookingDetailActivity.
	 */
	public static class BookingDayFragment extends Fragment {

		private static final String ARG_LOCATION = "default_location";
		private static final String ARG_POSITION = "position";
		private static final String ARG_TOKEN = "token";

		private String mLocation;
		private int mPosition;
		private String mToken;
		/** The application context: the cache is read and written from the task's thread too */
		private Context mAppContext;
		private ExpandableListView mList;
		private TextView mEmpty;
		private View mProgress;
		private ArrayList<Object> mCourses = new ArrayList<Object>();
		private ArrayList<Object> mSlots = new ArrayList<Object>();
		private DayLoadTask mLoadTask;

		public static BookingDayFragment newInstance(String location, int position, String token) {
			BookingDayFragment fragment = new BookingDayFragment();
			Bundle args = new Bundle();
			args.putString(ARG_LOCATION, location);
			args.putInt(ARG_POSITION, position);
			args.putString(ARG_TOKEN, token);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			Bundle args = getArguments();
			mLocation = args.getString(ARG_LOCATION);
			mPosition = args.getInt(ARG_POSITION);
			mToken = args.getString(ARG_TOKEN);
			mAppContext = inflater.getContext().getApplicationContext();

			View page = inflater.inflate(R.layout.booking_day_page, container, false);
			mList = (ExpandableListView) page.findViewById(R.id.booking_day_list);
			mEmpty = (TextView) page.findViewById(R.id.booking_day_empty);
			mProgress = page.findViewById(R.id.booking_day_progress);
			mList.setOnChildClickListener(slotListener);
			load();
			return page;
		}

		@Override
		public void onDestroyView() {
			if (mLoadTask != null)
				mLoadTask.cancel(true);
			super.onDestroyView();
		}

		private int getWeekDay() {
			return DateUtil.getWeekDay(mPosition);
		}

		private void load() {
			mProgress.setVisibility(View.VISIBLE);
			if (Utils.haveNetConnection(mAppContext)) {
				mLoadTask = new DayLoadTask(getActivity());
				mLoadTask.run(mLoadTask.setupRequest());
			} else {
				showSlots(cachedSlots());
			}
		}

		/**
		 * @return the cached planner rows of the location on this page's week day, by hour
		 */
		private CopyOnWriteArrayList<ConcurrentHashMap<String, String>> cachedSlots() {
			CopyOnWriteArrayList<ConcurrentHashMap<String, String>> rows = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
			SQLiteHelper db = SQLiteHelper.getInstance(mAppContext);
			Cursor sections = null;
			try {
				sections = db.getActivitiesSections(mLocation, getWeekDay());
				while (sections.moveToNext()) {
					rows.addAll(Utils.parseDataFromCursor(db.getActivitiesItems(mLocation, getWeekDay(), sections.getString(0))));
				}
			} catch (Exception e) {
				Logger.logD(BookingDayFragment.class.getSimpleName(), e);
			} finally {
				Utils.manageCursor(sections);
			}
			return rows;
		}

		/** Groups the rows by course name (first seen first) and shows them, all expanded. */
		private void showSlots(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> rows) {
			if (getActivity() == null)
				return;
			LinkedHashMap<String, ArrayList<HashMap<String, String>>> groups = new LinkedHashMap<String, ArrayList<HashMap<String, String>>>();
			for (ConcurrentHashMap<String, String> row : rows) {
				String name = row.get("name");
				if (Utils.isEmpty(name))
					continue;
				HashMap<String, String> slot = new HashMap<String, String>(row);
				String hours = row.containsKey("hour") ? row.get("hour") : "";
				if (Utils.isNotEmpty(row.get("hour_stop")))
					hours += " - " + row.get("hour_stop");
				slot.put("title", hours);
				slot.put("subtitle", row.containsKey("area") ? row.get("area") : "");
				if (!groups.containsKey(name))
					groups.put(name, new ArrayList<HashMap<String, String>>());
				groups.get(name).add(slot);
			}
			mCourses = new ArrayList<Object>();
			mSlots = new ArrayList<Object>();
			for (Map.Entry<String, ArrayList<HashMap<String, String>>> group : groups.entrySet()) {
				mCourses.add(group.getKey());
				mSlots.add(group.getValue());
			}
			mList.setAdapter(new CourseBookingExpandableAdapter(getActivity(), mCourses, mSlots));
			for (int i = 0; i < mCourses.size(); i++)
				mList.expandGroup(i);
			mEmpty.setVisibility(mCourses.isEmpty() ? View.VISIBLE : View.GONE);
			mProgress.setVisibility(View.GONE);
			// the pager screen shows its own progress bar until a page is loaded
			if (getActivity() instanceof BaseAppActivity)
				((BaseAppActivity) getActivity()).dismissPBar();
		}

		private ExpandableListView.OnChildClickListener slotListener = new ExpandableListView.OnChildClickListener() {

			@Override
			@SuppressWarnings("unchecked")
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				HashMap<String, String> slot = ((ArrayList<HashMap<String, String>>) mSlots.get(groupPosition)).get(childPosition);
				String dayOfWeek = Utils.capitalizeFirstLetter(new SimpleDateFormat("EEEE",
						Utils.getLocale(getActivity())).format(DateUtil.getDay(mPosition).getTime()));
				Intent intent = new Intent(getActivity(), BookingDetailActivity.class);
				intent.putExtra("uniqueid", slot.get("uniqueid"));
				intent.putExtra("full_detail", true);
				intent.putExtra("defaultLocation", mLocation);
				intent.putExtra("selectedDay", String.valueOf(getWeekDay()));
				intent.putExtra("dayOfWeek", dayOfWeek);
				intent.putExtra("dayPosition", mPosition);
				intent.putExtra(UserData.KEY_TOKEN, mToken);
				startActivity(intent);
				return true;
			}
		};

		/**
		 * Fetches every page of the day's planner, caches the rows and shows them; on failure the
		 * cached rows are shown.
		 */
		private class DayLoadTask extends AsyncTask {

			DayLoadTask(Context context) {
				super(context, false);
			}

			@Override
			public String setupRequest() {
				String url = getBaseUrl("getplanner") + "&location_id=" + mLocation + "&week_day=" + getWeekDay();
				if (Utils.isNotEmpty(mToken))
					url += "&token=" + mToken;
				return url;
			}

			@Override
			protected Void doInBackground(String... urls) {
				CopyOnWriteArrayList<ConcurrentHashMap<String, String>> rows = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
				String url = urls[0];
				boolean failed = false;
				while (url != null && !isCancelled()) {
					String json = queryRESTurl(null, url, null, null);
					if (json == null) {
						failed = true;
						break;
					}
					try {
						JSONObject answer = new JSONObject(json);
						JSONArray data = answer.optJSONArray("data");
						for (int i = 0; data != null && i < data.length(); i++) {
							JSONObject item = data.getJSONObject(i);
							ConcurrentHashMap<String, String> row = new ConcurrentHashMap<String, String>();
							JSONArray names = item.names();
							for (int k = 0; names != null && k < names.length(); k++) {
								String key = names.getString(k);
								row.put(key, item.optString(key));
							}
							rows.add(row);
						}
						String next = answer.optString("next");
						url = Utils.isEmpty(next) || next.equalsIgnoreCase("EOF") ? null : next;
					} catch (JSONException e) {
						Logger.logD(BookingDayFragment.class.getSimpleName(), e);
						failed = true;
						break;
					}
				}
				if (isCancelled())
					return null;
				if (failed) {
					rows = cachedSlots();
				} else {
					for (ConcurrentHashMap<String, String> row : rows) {
						if (!row.containsKey("location_id"))
							row.put("location_id", mLocation);
						if (!row.containsKey("weekday"))
							row.put("weekday", String.valueOf(getWeekDay()));
					}
					SQLiteHelper.getInstance(mAppContext).createOrUpdate(rows, null, "app_activities_planning", "yes");
				}
				final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result = rows;
				Activity activity = getActivity();
				if (activity != null) {
					activity.runOnUiThread(new Runnable() {
						public void run() {
							onPrePostExecute(result);
						}
					});
				}
				return null;
			}

			@Override
			public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {
				if (!isCancelled())
					showSlots(result);
			}
		}
	}
}
