/*
 * Opens the screen named by the action's controller_class. MIAClassFactory maps that name to an
 * activity name, and NavigationFactory maps the activity name to an Intent. Any controller_args in
 * the action are merged over the JSON in the intent's "controller_args" extra before the activity
 * starts. If building the intent throws, the error is logged and no activity starts.
 */
package com.zentetix.framework.components.actions;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.framework.Logger;
import com.zentetix.framework.NavigationFactory;
import com.zentetix.framework.components.MIAClassFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ShowControllerAction extends BaseAction {

	public ShowControllerAction(HashMap<String, Object> conf, Activity activity,	OnActionListener onActionListener) {
		super(conf, activity, onActionListener);
	}

	@Override
	public void execute() {
		
		LinkedTreeMap<String, Object> args = (LinkedTreeMap<String, Object>) conf.get("args");
		LinkedTreeMap<String, Object> controller_args = new LinkedTreeMap<String, Object>();
		
		if (args!=null){
			// This becomes null if "controller_args" is absent, and then nothing is merged.
			controller_args = (LinkedTreeMap<String, Object>) args.get("controller_args");
		}
		
		// The name stays empty when args is missing or controller_class is not a String, and the
		// factory then gets that empty name.
		String controller_name = "";
		
		if (args!=null && args.get("controller_class") instanceof String){
			controller_name = (String) args.get("controller_class");
		}
		
		
		String activityName = MIAClassFactory.getInstance(activity).getActivityName(controller_name);
		
		Intent inte = null;
		try {
			inte = NavigationFactory.getIntentByName(activity, activityName);
		} catch (Exception e) {
			Logger.logD(ShowControllerAction.class.getSimpleName(), e);
		}
		
		if (inte!=null){
		
			// The action's controller arguments, when it has any, are merged into the intent's.
			if (controller_args !=null && controller_args.size()>0){
			
				// For the merge, the intent must already carry extras that hold a JSON object
				// string under controller_args.
				String c_args = inte.getExtras().getString("controller_args");
				
				// Gson parses into a plain HashMap, so whole numbers come back as doubles, and 3
				// is written out again as 3.0.
				HashMap<String,Object> c_args_map = new Gson().fromJson(c_args, HashMap.class);
				
				// Action arguments override the controller's own arguments
				Iterator<Map.Entry<String, Object>> iterator = controller_args.entrySet().iterator();
				while (iterator.hasNext()){
					Map.Entry<String, Object> next = iterator.next();
					 
					c_args_map.put(next.getKey(), next.getValue());
				
				}
				
								
				String merged_map = new Gson().toJson(c_args_map);
				inte.putExtra("controller_args", merged_map );	
			}
			
			activity.startActivity(inte);
		}
	}
}
