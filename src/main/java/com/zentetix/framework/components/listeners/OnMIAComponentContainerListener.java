/*
 * Callbacks for a container's loading state and for dispatching routes.
 */
package com.zentetix.framework.components.listeners;

public interface OnMIAComponentContainerListener {

	void onLoadingData(boolean b);
	void onDispatchRouter(String value, String value_h, String target, int type);
}
