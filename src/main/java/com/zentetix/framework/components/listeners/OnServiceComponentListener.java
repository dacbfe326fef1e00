package com.zentetix.framework.components.listeners;

/**
 * Routing to a service component: open the route segueRouterId for the data row at
 * data_source_position.
 */
public interface OnServiceComponentListener {

	void onDispatchSegue(String segueRouterId, int data_source_position);
}
