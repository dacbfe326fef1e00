/*
 * A single callback that delivers a keyed message with a value and a data payload.
 */
package com.zentetix.framework.components.listeners;

public interface OnMessageListener {
	
	void onMessageRecived(String key,String value,Object data);

}
