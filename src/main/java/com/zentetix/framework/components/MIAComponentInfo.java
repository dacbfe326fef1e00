/*
 * Holds one component's uid, name and message listener, all three set once by the constructor and
 * only read afterwards through the getters.
 */
package com.zentetix.framework.components;

import com.zentetix.framework.components.listeners.OnMessageListener;

/**
 * A component registered with MIAMessageDispatcher: its uid, its name and who gets its messages.
 */
public class MIAComponentInfo {

	private String component_id;
	private String component_name;
	private OnMessageListener onMessageListener;

	/**
	 * Nothing is checked here: null or empty values are stored as given and handed back by the
	 * getters unchanged.
	 */
	public MIAComponentInfo(String component_id, String component_name, OnMessageListener onMessageListener) {
		this.component_id = component_id;
		this.component_name = component_name;
		this.onMessageListener = onMessageListener;
	}

	public String getComponent_id() {
		return component_id;
	}

	public String getComponent_name() {
		return component_name;
	}

	public OnMessageListener getOnMessageListener() {
		return onMessageListener;
	}
}
