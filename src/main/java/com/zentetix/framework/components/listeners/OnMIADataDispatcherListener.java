/*
 * Callbacks keyed by a parent id for data changes, data requests and retrieved lists of name-value
 * parameters.
 */
package com.zentetix.framework.components.listeners;

import java.util.List;

import org.apache.http.NameValuePair;

public interface OnMIADataDispatcherListener {

	void onDataChanged(String parent_id,String value);
	void onRequestComponentData(String parent_id,String value);
	void onParamsRetrived(String parent_id,String value,List<NameValuePair> params);
	
}
