/*
 * Routes messages between components that register under an id. A message goes either to one id or
 * to a component whose name matches case-insensitively. A component must register before messages
 * can reach it; a message for an unregistered id is only logged. getInstance creates one shared
 * dispatcher on first use, though the public constructor can still make separate dispatchers with
 * their own registries.
 */
package com.zentetix.framework.components;

import com.zentetix.framework.Logger;
import com.zentetix.framework.components.listeners.OnMessageListener;

import java.util.HashMap;
import java.util.Map;

public class MIAMessageDispatcher {

	private static MIAMessageDispatcher instance;

	private HashMap<String, MIAComponentInfo> items;

	public MIAMessageDispatcher() {
		items = new HashMap<>();
	}

	public void registerComponent(String component_id, String component_name,
			OnMessageListener msg) {

		MIAComponentInfo info = new MIAComponentInfo(component_id,
				component_name, msg);
		// Registering an id again replaces the earlier entry.
		items.put(info.getComponent_id(), info);

	}

	public void unRegisterComponent(String component_id) {
		items.remove(component_id);
	}

	public void dispatchMessageByComponentId(String component_id, Object msg) {

		MIAComponentInfo info = items.get(component_id);
		if (info == null) {
			// The exception is created only so that it can be logged with a stack trace; nothing
			// is thrown to the caller.
			try {
				throw new Exception("ComponentID : " + component_id
						+ " not registered");
			} catch (Exception e) {
				Logger.logD(MIAMessageDispatcher.class.getSimpleName(), e);
			}
		} else {
			info.getOnMessageListener().onMessageRecived(
					info.getComponent_id(), info.getComponent_name(), msg);

		}
	}

	// Delivers the message to the first component whose name matches
	public void dispatchMessageByComponentName(String component_message, Object msg) {
		MIAComponentInfo info = null;
		if (items != null && items.size() > 0) {
			// HashMap iteration order is unspecified, so if several components share a name, which
			// one counts as first is not fixed.
			for (Map.Entry<String, MIAComponentInfo> entry : items.entrySet()) {
				info = entry.getValue();
				if (info.getComponent_name().equalsIgnoreCase(component_message)) {
					info.getOnMessageListener().onMessageRecived(
							info.getComponent_id(), info.getComponent_name(),
							msg);
					break;
				}
			}
		}
	}

	public static MIAMessageDispatcher getInstance() {
		if (instance == null) {
			instance = new MIAMessageDispatcher();
		}
		return instance;
	}

}
