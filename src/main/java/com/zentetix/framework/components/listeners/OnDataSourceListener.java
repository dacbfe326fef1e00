package com.zentetix.framework.components.listeners;

/**
 * Fetches a target's data for a requester that is not registered with the data dispatcher; the
 * answer comes back through requester.onDataChanged(targetUid, json).
 */
public interface OnDataSourceListener {

	void onDataRequested(String requesterUid, String targetUid, OnComponentListener requester);
}
