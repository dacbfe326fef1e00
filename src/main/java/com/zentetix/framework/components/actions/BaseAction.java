/*
 * Abstract base for actions driven by a configuration map. Each action keeps the map, the calling
 * activity and a listener, and a subclass does its work in execute.
 */
package com.zentetix.framework.components.actions;

import android.app.Activity;

import java.util.HashMap;

public abstract class BaseAction {
	
	/**
	 * Kept as the caller passed it, not copied, so later caller edits or setConf calls are what
	 * execute reads.
	 */
	protected HashMap<String, Object> conf;
	protected Activity activity;
	protected OnActionListener onActionListener;
	
	public interface OnActionListener{
		public void onActionComplete(String result);
	}

	public BaseAction(HashMap<String, Object> conf, Activity activity, OnActionListener onActionListener)
	{
		this.conf = new HashMap<String, Object>();
		this.conf = conf;
		this.activity = activity;
		this.onActionListener = onActionListener;
		
	}
	
	public HashMap<String, Object> getConf() {
		return conf;
	}

	public void setConf(HashMap<String, Object> conf) {
		this.conf = conf;
	}
	
	public abstract void execute();	
}
