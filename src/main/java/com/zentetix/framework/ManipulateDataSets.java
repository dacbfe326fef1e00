package com.zentetix.framework;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Reordering and filtering of data sets.
 */
public class ManipulateDataSets {

	/**
	 * The map's entries in ascending order of their values (sortBy is always "byValue"). The result
	 * iterates in that order.
	 */
	public static Map<String, String> sortMap(HashMap<String, String> map, String sortBy) {
		List<Map.Entry<String, String>> entries = new ArrayList<Map.Entry<String, String>>(map.entrySet());
		Collections.sort(entries, new Comparator<Map.Entry<String, String>>() {
			@Override
			public int compare(Map.Entry<String, String> a, Map.Entry<String, String> b) {
				return a.getValue().compareTo(b.getValue());
			}
		});
		Map<String, String> sorted = new LinkedHashMap<String, String>();
		for (Map.Entry<String, String> entry : entries)
			sorted.put(entry.getKey(), entry.getValue());
		return sorted;
	}

	/**
	 * The rows in order, keeping only the first row for each value of key.
	 */
	public static CopyOnWriteArrayList<ConcurrentHashMap<String, String>> eliminateDuplicates(
			CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet, String key) {
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		Set<String> seen = new HashSet<String>();
		for (ConcurrentHashMap<String, String> row : dataSet) {
			if (seen.add(row.get(key)))
				result.add(row);
		}
		return result;
	}

	/** The map as a ConcurrentHashMap; entries with a null key or value are left out. */
	public static ConcurrentHashMap<String, String> converMapToConcurrentMap(HashMap<String, String> map) {
		ConcurrentHashMap<String, String> result = new ConcurrentHashMap<String, String>();
		for (Map.Entry<String, String> entry : map.entrySet()) {
			if (entry.getKey() != null && entry.getValue() != null)
				result.put(entry.getKey(), entry.getValue());
		}
		return result;
	}
}
