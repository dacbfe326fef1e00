package com.zentetix.framework;

import java.util.List;

/**
 * Gson model of a button style setting, e.g.
 * {"bgcolor":["2a7fc9","1f6fb2"],"selected_bgcolor":["1f6fb2","175a91"],...}.
 */
public class StyleModel {

	private List<String> bgcolor;
	private List<String> selected_bgcolor;

	/** First normal background color. */
	public String getFirstBgcolor() {
		return bgcolor.get(0);
	}

	/** First pressed/selected background color. */
	public String getSelected_first_bgcolor() {
		return selected_bgcolor.get(0);
	}
}
