/*
 * Shows a hotel's available rooms. onCreate copies the stay from the extras. onCreateContentView
 * adds the hotel-name header and wires retry and pull-to-refresh to loadRooms. loadRooms starts a
 * RoomsTask that POSTs the form; its onPostExecute hands the parsed rooms to showRooms. A new
 * load, and onDestroy, cancel the previous task. A chosen room comes back from the row adapter
 * through onReservationClick. The base class's data hooks stay empty because this screen loads its
 * own data.
 */
package com.zentetix.framework;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The rooms of one hotel for the stay searched (HotelListActivity's extras city, network,
 * checkin_date, checkout_data, pax, property_id, hotel_name), asked with a POST to the rooms
 * service (method getAvailableRooms), which answers {"data": [room, ...]} (or one room object),
 * each room with room_id, title, description and price. Reserving a room opens the reservation
 * page of the booking site for that room and stay, and ends the search (result 200, so the hotel
 * list closes too).
 */
public class RoomsListActivity extends ZenteTixListActivity implements RoomsListArrayAdapter.OnReservationClickListener {

	/** Result code that closes the hotel list as well. */
	public static final int RESULT_RESERVED = 200;

	/**
	 * These hold the extras as received, and any may be null. encode() turns null into an empty
	 * query value.
	 */
	private String city, network, checkinDate, checkoutDate, pax, propertyId, hotelName;
	private RoomsTask roomsTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// This must be set before super.onCreate, which runs the base setup.
		skipTraditionalHeader = true;
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			city = extras.getString("city");
			network = extras.getString("network");
			checkinDate = extras.getString("checkin_date");
			// The value is read under the key checkout_data, while both the request and the
			// reservation URL send it as checkout_date.
			checkoutDate = extras.getString("checkout_data");
			pax = extras.getString("pax");
			propertyId = extras.getString("property_id");
			hotelName = extras.getString("hotel_name");
		}
		// This runs after the extras are read, so the header already has hotelName.
		onCreateContentView();
	}

	@Override
	public void onCreateContentView() {
		try {
			setHeaderTitle();
			mListView.setBackgroundColor(Color.WHITE);
			offlineBody.setBackgroundColor(Color.WHITE);
			tvRetry.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					loadRooms();
				}
			});
			mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					// The flag is cleared again by showRooms.
					ptrTriggered = true;
					loadRooms();
				}
			});
			// The list stays hidden until showRooms has at least one room.
			mListView.setVisibility(View.GONE);
			loadRooms();
		} catch (Exception e) {
			Logger.logD(RoomsListActivity.class.getSimpleName(), e);
			// Any setup failure ends in the no-data view.
			handleExceptions(mListView, offlineBody, pBarLayout, "nodata");
		}
	}

	/** The hotel's name, white on red, as the list's first row. */
	private void setHeaderTitle() {
		TextView header = new TextView(mContext);
		// 10 dp converted to px, e.g. 20 px at density 2. The vertical padding is half of that.
		int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
		header.setPadding(pad, pad / 2, 0, pad / 2);
		header.setTextColor(Color.WHITE);
		header.setBackgroundColor(ColorParser.parseColor("ba0d20"));
		header.setTextSize(22);
		header.setText(hotelName);
		tableHeader = new LinearLayout(mContext);
		tableHeader.addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		// The header is added with null data and isSelectable false, so tapping it does nothing.
		// It is added before any adapter is set.
		mListView.addHeaderView(tableHeader, null, false);
		mListView.setDivider(new ColorDrawable(ColorParser.parseColor("9a9a9a")));
		// The divider is at least 1 px; at density 3 it is 3 px.
		mListView.setDividerHeight(Math.max(1, Math.round(getResources().getDisplayMetrics().density)));
	}

	private void loadRooms() {
		// A reload first cancels the task still running.
		if (roomsTask != null)
			roomsTask.cancel(true);
		// When offline, the request is skipped and the nonet view is shown.
		if (!haveNetConnection()) {
			offlineListView();
			return;
		}
		haveNet = true;
		offlineBody.setVisibility(View.GONE);
		showPBar();
		roomsTask = new RoomsTask();
		// setupRequest supplies the rooms service URL, which doInBackground reads as urls[0].
		roomsTask.run(roomsTask.setupRequest());
	}

	/** Shows the rooms, or the "no data" view when there are none (or the answer failed). */
	private void showRooms(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> rooms) {
		// A new adapter is built on each answer, replacing the previous rows.
		mListView.setAdapter(new RoomsListArrayAdapter(this, getRowLayout(), rooms, this));
		try {
			// A failure while removing the footer is only logged.
			mListView.removeFooterView(tableFooter);
		} catch (Exception e) {
			Logger.logD(RoomsListActivity.class.getSimpleName(), e);
		}
		mPullRefreshListView.onRefreshComplete();
		dismissPBar();
		ptrTriggered = false;
		// An empty list, which includes a failed answer, shows the nodata view.
		if (rooms.size() > 0) {
			offlineBody.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
		} else {
			handleExceptions(mListView, offlineBody, pBarLayout, "nodata");
		}
	}

	/**
	 * Opens the booking site's reservation page for the room and the stay, and ends the search.
	 */
	@Override
	public void onReservationClick(Map<String, String> room) {
		try {
			// Each value is form-encoded, so a room_id of "Suite 2" is sent as "Suite+2".
			String url = UrlsFactory.getRoomReserveUrl() + "?property_id=" + encode(propertyId) + "&room_id="
					+ encode(room.get("room_id")) + "&network=" + encode(network) + "&checkin_date="
					+ encode(checkinDate) + "&checkout_date=" + encode(checkoutDate) + "&pax=" + encode(pax);
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			// RESULT_RESERVED tells the caller to close too. If starting the page throws, the
			// exception is logged and the screen stays open without a result.
			setResult(RESULT_RESERVED);
			finish();
		} catch (Exception e) {
			Logger.logD(RoomsListActivity.class.getSimpleName(), e);
		}
	}

	private static String encode(String value) throws UnsupportedEncodingException {
		// null becomes an empty value instead of the text "null".
		return value == null ? "" : URLEncoder.encode(value, "UTF-8");
	}

	@Override
	public void offlineListView() {
		// Marks the screen offline, hides the list, and ends any progress and refresh indicators.
		haveNet = false;
		mListView.setVisibility(View.GONE);
		handleExceptions(mListView, offlineBody, pBarLayout, "nonet");
		dismissPBar();
		mPullRefreshListView.onRefreshComplete();
	}

	@Override
	public void resetParams() {
	}

	@Override
	public void setVariablesForDataSets() {
	}

	@Override
	public void populateListView(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet) {
	}

	@Override
	public int getRowLayout() {
		return R.layout.rooms_list_row;
	}

	@Override
	protected void onDestroy() {
		// A load still running is cancelled when the screen is destroyed.
		if (roomsTask != null)
			roomsTask.cancel(true);
		super.onDestroy();
	}

	/** POSTs the stay and the hotel to the rooms service and hands the rooms to the list. */
	private class RoomsTask extends AsyncTask<String, Void, Void> {

		/**
		 * The list starts empty, so a failed or unparseable answer yields no rooms and the nodata
		 * view.
		 */
		private CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mRooms = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();

		RoomsTask() {
			super(RoomsListActivity.this, false);
		}

		@Override
		public String setupRequest() {
			return UrlsFactory.getRoomBaseUrl();
		}

		@Override
		protected Void doInBackground(String... urls) {
			HashMap<String, String> form = new HashMap<String, String>();
			form.put("method", "getAvailableRooms");
			form.put("property_id", propertyId);
			form.put("city", city);
			form.put("network", network);
			form.put("checkin_date", checkinDate);
			form.put("checkout_date", checkoutDate);
			form.put("pax", pax);
			// The user id comes from the bundled resource descriptor and the token from the
			// session.
			form.put("userid", MainApplication.getResourceDescriptor().getUser_id());
			form.put("token", SessionProvider.sessionManager(RoomsListActivity.this).get(UserData.KEY_TOKEN));
			String json = queryRESTurlPost(RoomsListActivity.this, urls[0], form, offlineBody, pBarLayout);
			try {
				// Gson parses into a HashMap, where nested objects become LinkedTreeMap and arrays
				// become List.
				HashMap<?, ?> answer = Utils.isEmpty(json) ? null : new Gson().fromJson(json, HashMap.class);
				Object data = answer == null ? null : answer.get("data");
				// A single room object becomes a one-row list.
				if (data instanceof LinkedTreeMap) {
					mRooms = Utils.hashmapToCOWAL(Utils.parseLinkedTreeMapToHashMap((LinkedTreeMap) data));
				} else if (data instanceof List) {
					List<?> list = (List<?>) data;
					LinkedTreeMap[] rooms = new LinkedTreeMap[list.size()];
					for (int i = 0; i < rooms.length; i++)
						rooms[i] = list.get(i) instanceof LinkedTreeMap ? (LinkedTreeMap) list.get(i) : null;
					mRooms = Utils.hashmapToCOWAL(rooms);
				}
			} catch (RuntimeException e) {
				Logger.logD(RoomsListActivity.class.getSimpleName(), e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The rooms go through onPrePostExecute to showRooms.
			onPrePostExecute(mRooms);
		}

		@Override
		public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {
			showRooms(result);
		}
	}
}
