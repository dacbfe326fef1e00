package com.zentetix.framework;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Rows of the hotels found (HotelListActivity): the hotel's name ("title"), its address and its
 * price, as the rooms service answers them; an empty address or price is hidden.
 */
public class HotelListArrayAdapter extends BaseAdapter {

	private final LayoutInflater mInflater;
	private final int mRowLayout;
	private final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mHotels;

	public HotelListArrayAdapter(Context context, int rowLayout,
			CopyOnWriteArrayList<ConcurrentHashMap<String, String>> hotels) {
		mInflater = LayoutInflater.from(context);
		mRowLayout = rowLayout;
		mHotels = hotels;
	}

	@Override
	public int getCount() {
		return mHotels == null ? 0 : mHotels.size();
	}

	@Override
	public Object getItem(int position) {
		return mHotels.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView : mInflater.inflate(mRowLayout, parent, false);
		ConcurrentHashMap<String, String> hotel = mHotels.get(position);
		((TextView) row.findViewById(R.id.name)).setText(hotel.get("title"));
		setOptionalText((TextView) row.findViewById(R.id.subtitle), hotel.get("address"));
		setOptionalText((TextView) row.findViewById(R.id.price), hotel.get("price"));
		return row;
	}

	/** Shows the text, or hides the view when there is none. */
	static void setOptionalText(TextView view, String text) {
		if (Utils.isEmpty(text)) {
			view.setVisibility(View.GONE);
		} else {
			view.setText(text);
			view.setVisibility(View.VISIBLE);
		}
	}
}
