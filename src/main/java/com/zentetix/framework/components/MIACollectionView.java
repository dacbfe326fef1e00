package com.zentetix.framework.components;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.zentetix.framework.components.listeners.OnListComponentListener;

/**
 * Horizontally scrolling row of the items of an MIACollectionAdapter. Dragging on past the first
 * item reports onPtrActionUp, past the last item onPtrActionDown. Items are laid out as the
 * adapter binds them; the component model is not read.
 */
public class MIACollectionView extends HorizontalScrollView {

	/** The args type that selects this view in MIAListComponent. */
	public static String COLLECTION_TYPE = "collection_view";

	private OnListComponentListener onListComponentListener;
	private MIACollectionAdapter adapter;
	private LinearLayout items;
	private float downX;

	public MIACollectionView(Context context, ComponentWrapper.ComponentModel model) {
		super(context);
		items = new LinearLayout(context);
		items.setOrientation(LinearLayout.HORIZONTAL);
		items.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		addView(items);
	}

	public void setOnListComponentListener(OnListComponentListener onListComponentListener) {
		this.onListComponentListener = onListComponentListener;
	}

	public void setAdapter(MIACollectionAdapter adapter) {
		this.adapter = adapter;
	}

	/**
	 * Replaces the shown items with the adapter's current ones; nothing is shown without an
	 * adapter.
	 */
	public void refreshAdapter() {
		items.removeAllViews();
		if (adapter == null)
			return;
		for (int i = 0; i < adapter.getCount(); i++)
			items.addView(adapter.getView(i, null, items));
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN)
			downX = ev.getX();
		return super.onInterceptTouchEvent(ev);
	}

	/**
	 * A drag that ends past an edge the view cannot scroll beyond is a pull: to the right at the
	 * start, to the left at the end.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN)
			downX = ev.getX();
		if (ev.getAction() == MotionEvent.ACTION_UP && onListComponentListener != null) {
			float dx = ev.getX() - downX;
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			if (dx > slop && !canScrollHorizontally(-1))
				onListComponentListener.onPtrActionUp();
			else if (dx < -slop && !canScrollHorizontally(1))
				onListComponentListener.onPtrActionDown();
		}
		return super.onTouchEvent(ev);
	}
}
