/*
 * Adapts room maps to list rows, reusing a recycled row when one is given, and forwards reserve
 * taps to the listener with that row's map. Rows keep no ViewHolder, so each bind looks its
 * widgets up again.
 */
package com.zentetix.framework;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Rows of a hotel's rooms (RoomsListActivity): the room's name ("title"), description and price,
 * and a reserve button that hands the row to the OnReservationClickListener.
 */
public class RoomsListArrayAdapter extends BaseAdapter {

	/** Told which room the user wants to reserve. */
	public interface OnReservationClickListener {
		void onReservationClick(Map<String, String> currentItem);
	}

	private final LayoutInflater mInflater;
	private final int mRowLayout;
	private final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mRooms;
	private final OnReservationClickListener mListener;

	public RoomsListArrayAdapter(Context context, int rowLayout,
			CopyOnWriteArrayList<ConcurrentHashMap<String, String>> rooms, OnReservationClickListener listener) {
		mInflater = LayoutInflater.from(context);
		mRowLayout = rowLayout;
		mRooms = rooms;
		mListener = listener;
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows; getItem and getView still index the list directly.
		return mRooms == null ? 0 : mRooms.size();
	}

	@Override
	public Object getItem(int position) {
		return mRooms.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so ids change whenever the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView : mInflater.inflate(mRowLayout, parent, false);
		// final, so the click listener captures this row's room. The listener is replaced on each
		// bind, so a recycled button never reports an older room.
		final ConcurrentHashMap<String, String> room = mRooms.get(position);
		((TextView) row.findViewById(R.id.name)).setText(room.get("title"));
		// The title is set directly, while description and price go through
		// HotelListArrayAdapter.setOptionalText.
		HotelListArrayAdapter.setOptionalText((TextView) row.findViewById(R.id.subtitle), room.get("description"));
		HotelListArrayAdapter.setOptionalText((TextView) row.findViewById(R.id.price), room.get("price"));
		Button reserve = (Button) row.findViewById(R.id.reserve_btn);
		reserve.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a listener the button does nothing.
				if (mListener != null)
					mListener.onReservationClick(room);
			}
		});
		return row;
	}
}
