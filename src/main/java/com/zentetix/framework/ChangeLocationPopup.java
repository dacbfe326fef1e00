/*
 * Builds a centred popup that lists location maps as two-line rows and records the tapped row's
 * uniqueid in the app preferences. The constructor builds the title, list and window settings once
 * from the given rows, and show() places the popup over the activity's decor view. Closing after a
 * tap and closing from outside look the same to the caller, so only the stored preference tells
 * them apart.
 */
package com.zentetix.framework;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Popup listing the stored locations (name, then address and city). Choosing one stores its
 * uniqueid as the default location (pref default_location_id) and closes the popup; the caller
 * reacts in its dismiss listener. Tapping outside closes it without a change.
 */
public class ChangeLocationPopup extends PopupWindow {

	private final Activity activity;
	private final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> locations;

	public ChangeLocationPopup(Activity activity, CopyOnWriteArrayList<ConcurrentHashMap<String, String>> locations) {
		super(activity);
		this.activity = activity;
		// A null list becomes an empty one, so the popup shows just the title and no row can be
		// tapped.
		this.locations = locations != null ? locations : new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();

		float density = Utils.getDensity(activity);
		LinearLayout content = new LinearLayout(activity);
		content.setOrientation(LinearLayout.VERTICAL);
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(Color.WHITE);
		bg.setCornerRadius(8 * density);
		bg.setStroke(1, Color.GRAY);
		content.setBackgroundDrawable(bg);

		TextView title = new TextView(activity);
		title.setText(activity.getString(R.string.choose) + " " + activity.getString(R.string.club));
		title.setTextColor(Color.DKGRAY);
		title.setTextSize(18);
		int pad = Math.round(12 * density);
		title.setPadding(pad, pad, pad, pad);
		content.addView(title);

		ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
		// Rows are added in the same order as locations, so a list position is also an index into
		// locations, which onItemClick relies on.
		for (ConcurrentHashMap<String, String> location : this.locations) {
			HashMap<String, String> row = new HashMap<String, String>();
			row.put("name", location.containsKey("name") ? location.get("name") : "");
			String address = location.containsKey("address") ? Utils.capitalizeFirstLetters(location.get("address")) : "";
			// Joins the capitalised address and the city, e.g. "Rome" alone when there is no
			// address, otherwise the address followed by ", Rome".
			if (Utils.isNotEmpty(location.get("city")))
				address = Utils.isEmpty(address) ? location.get("city") : address + ", " + location.get("city");
			row.put("address", address);
			rows.add(row);
		}
		ListView list = new ListView(activity);
		list.setAdapter(new SimpleAdapter(activity, rows, android.R.layout.simple_list_item_2,
				new String[] { "name", "address" }, new int[] { android.R.id.text1, android.R.id.text2 }));
		// locationListener is a field initializer, so it is already set when the constructor body
		// runs this line.
		list.setOnItemClickListener(locationListener);
		content.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		setContentView(content);
		// Width is 90% of the display, e.g. 1080 px gives 972 px.
		setWidth(Math.round(Utils.getDisplayWidth(activity) * 0.9f));
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Focus lets the popup take touches and the back key away from the activity.
		setFocusable(true);
		setOutsideTouchable(true);
		// a background lets a touch outside close the popup
		setBackgroundDrawable(new GradientDrawable());
	}

	/**
	 * Shows the popup in the middle of the activity's window.
	 */
	public void show() {
		showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
	}

	private AdapterView.OnItemClickListener locationListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			String uniqueid = locations.get(position).get("uniqueid");
			// A row without a uniqueid leaves the preference unchanged, but the popup still
			// closes.
			if (Utils.isNotEmpty(uniqueid))
				AppPreference.getInstance(activity).putString("default_location_id", uniqueid);
			dismiss();
		}
	};
}
