package com.zentetix.framework;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A list screen over online rows and their offline cache.
 */
public interface IList {

	int getRowLayout();

	void setVariablesForDataSets();

	void resetParams();

	void offlineListView();

	void populateListView(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet);

	/** The rows grouped under the values of sectionKey. */
	CopyOnWriteArrayList<SectionListItem> getSectionedHeaderListData(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet, String sectionKey);

	String getUniqueId(int id) throws ItemNotFoundException;

	void removePushExtras();

	void startActivityByPush(String activityName);
}
