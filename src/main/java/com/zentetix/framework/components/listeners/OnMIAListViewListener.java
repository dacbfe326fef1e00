package com.zentetix.framework.components.listeners;

/**
 * A tap on a list row.
 */
public interface OnMIAListViewListener {

	void onItemClickListener(int position);
}
