package com.zentetix.framework;

import java.util.Map;

/**
 * A row of a sectioned list: its data and the section it belongs to.
 */
public class SectionListItem {

	public Map<String, String> map;
	public String section;

	public SectionListItem(Map<String, String> map, String section) {
		this.map = map;
		this.section = section;
	}
}
