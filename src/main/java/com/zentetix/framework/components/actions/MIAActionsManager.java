/*
 * Runs an action chosen by the "class" entry of its configuration map, compared without case. It
 * builds a ServerCallAction or a ShowControllerAction and executes it at once.
 */
package com.zentetix.framework.components.actions;

import android.app.Activity;

import java.util.HashMap;

public class MIAActionsManager {

	private static String ACTION_SERVER_CALL_NAME = "ServerCall";
	private static String ACTION_SHOW_CONTROLLER_NAME = "ShowController";

	public static void executeAction(Activity activity,
			HashMap<String, Object> conf, BaseAction.OnActionListener onActionListener) {

		// The map must hold a String "class" entry. A name that matches neither constant runs no
		// action and gives no signal.
		String controllerClass = (String) conf.get("class");
		if (controllerClass.equalsIgnoreCase(ACTION_SERVER_CALL_NAME)) {
			ServerCallAction sca = new ServerCallAction(conf, activity,
					onActionListener);
			sca.execute();
		}

		if (controllerClass.equalsIgnoreCase(ACTION_SHOW_CONTROLLER_NAME)) {
			ShowControllerAction sca = new ShowControllerAction(conf,
					activity, onActionListener);
			sca.execute();
		}
		

	}
}
