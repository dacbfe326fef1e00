package com.zentetix.framework;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

/**
 * Category filter popup of the list screens (ZenteTixListActivity.window). It lists R.string.all_categories
 * and the {@code category} column of the given cursor, shows itself under the header's category
 * button (R.id.tvspinner_filter), and closes on a pick; the screen reads {@link #getCategory()} in
 * its dismiss listener.
 */
public class CategoryPopup extends PopupWindow {

	private String mCategory = "";

	/**
	 * Reads the categories now (callers close the cursor right after) and shows the popup.
	 *
	 * @param categories rows with a {@code category} column; null or empty lists only "all"
	 */
	public CategoryPopup(Activity activity, Cursor categories) {
		super(activity);
		final List<String> names = new ArrayList<String>();
		names.add(activity.getString(R.string.all_categories));
		if (categories != null && categories.moveToFirst()) {
			final int column = categories.getColumnIndex("category");
			if (column >= 0) {
				do {
					final String name = categories.getString(column);
					if (Utils.isNotEmpty(name) && !names.contains(name))
						names.add(name);
				} while (categories.moveToNext());
			}
		}

		final ListView list = new ListView(activity);
		list.setBackgroundColor(Color.WHITE);
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mCategory = names.get(position);
				dismiss();
			}
		});
		setContentView(list);
		setWidth(Math.round(220 * activity.getResources().getDisplayMetrics().density));
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(Color.WHITE));

		final View anchor = activity.findViewById(R.id.tvspinner_filter);
		if (anchor != null && anchor.getWindowToken() != null)
			showAsDropDown(anchor);
		else
			showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
	}

	/**
	 * @return the picked label (R.string.all_categories for "all"), or "" when nothing was picked
	 */
	public String getCategory() {
		return mCategory;
	}
}
