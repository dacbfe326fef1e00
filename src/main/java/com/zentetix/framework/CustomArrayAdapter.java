package com.zentetix.framework;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the app's list adapters. Rows come either from a list of SectionListItem (mObjDataSet)
 * or from a list of row maps (mDataSet), whichever constructor was used; list positions are the
 * item ids. Rows alternate between two view types, 0 and 1, so subclasses can index two-element
 * style arrays (e.g. alternate row colours) with getItemViewType. Subclasses call init() from
 * their constructors.
 */
public abstract class CustomArrayAdapter extends BaseAdapter {

	protected Context mContext;
	protected LayoutInflater mInflater;
	/** Row layout resource */
	protected int mRowLayout;
	protected CopyOnWriteArrayList<SectionListItem> mObjDataSet;
	protected CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet;
	/** Alpha (0 transparent .. 255 opaque) that subclasses give their row background drawables */
	protected int alpha = 255;

	public CustomArrayAdapter(Context context, int rowLayout,
			CopyOnWriteArrayList<SectionListItem> items) {
		this(context, rowLayout);
		mObjDataSet = items;
	}

	/**
	 * @param unused every caller passes ""; it is not read
	 */
	public CustomArrayAdapter(Context context, int rowLayout,
			CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet, String unused) {
		this(context, rowLayout);
		mDataSet = dataSet;
	}

	private CustomArrayAdapter(Context context, int rowLayout) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mRowLayout = rowLayout;
	}

	@Override
	public int getCount() {
		if (mObjDataSet != null)
			return mObjDataSet.size();
		return mDataSet == null ? 0 : mDataSet.size();
	}

	@Override
	public Object getItem(int position) {
		if (mObjDataSet != null)
			return mObjDataSet.get(position);
		return mDataSet.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	/** 0 for even positions, 1 for odd ones. */
	@Override
	public int getItemViewType(int position) {
		return position % 2;
	}

	/** Reads the settings the rows need; called by subclass constructors. */
	public abstract void init();

	/** Inflates mRowLayout for a new row and prepares its view holder. */
	protected abstract View newView(ViewGroup parent);

	/** Applies the style of view type type to row v, then binds currentItem. */
	protected abstract void setCustomView(View v, int type, Map<String, String> currentItem);

	/** Puts the values of currentItem into the row view. */
	protected abstract void bindView(View view, Map<String, String> currentItem);

	public abstract Object resolveLayoutItems(Object holder, View view);
}
