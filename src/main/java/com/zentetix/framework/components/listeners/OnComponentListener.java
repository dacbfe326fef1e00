/*
 * Callbacks a component uses to report a changed value and to ask for data or parameters.
 */
package com.zentetix.framework.components.listeners;

import java.util.List;

import org.apache.http.NameValuePair;

public interface OnComponentListener {

	void onDataChanged(String value, String g);
	void onDataRequired(List<NameValuePair> parameters);
	void onParamsRequired();
	
}
