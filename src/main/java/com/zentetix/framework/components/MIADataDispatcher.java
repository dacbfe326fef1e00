/*
 * Coordinates components that share a target. Components register under their own uid and a target
 * uid. A data request for a target asks each component registered under it for parameters and
 * counts the replies. When the reply count reaches the number asked, it passes all collected pairs
 * to the component whose uid equals the target id, then resets that target's counts and pairs.
 * Data arriving for a target is handed to every component registered under it.
 */
package com.zentetix.framework.components;

import com.zentetix.framework.components.listeners.OnComponentListener;
import com.zentetix.framework.components.listeners.OnMIADataDispatcherListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

public class MIADataDispatcher implements OnMIADataDispatcherListener{
	
	/**
	 * Target uid to a map of component uid to listener.
	 */
	private HashMap<String, HashMap<String, OnComponentListener> > components_target = new HashMap<String, HashMap<String, OnComponentListener> >();
	/**
	 * Component uid to listener. A later registration with the same uid replaces the earlier one.
	 */
	private HashMap<String, OnComponentListener > components_list = new HashMap<String, OnComponentListener>();
	private HashMap<String, Integer> componentsRequestedCounts = new HashMap<String, Integer>();
	private HashMap<String, Integer> componentsRetrivedCounts = new HashMap<String, Integer>();
	/**
	 * Pairs collected for each target during the current round.
	 */
	private HashMap<String, List<NameValuePair> > targetParams= new HashMap<String, List<NameValuePair> >();
	private OnMIADataDispatcherListener onMIADataDispatcherListener = MIADataDispatcher.this;
	
	public void addComponent(String uid, String target_uid, OnComponentListener component)
	{
		HashMap<String, OnComponentListener> component_target = components_target.get(target_uid);
		if(component_target==null)
		{
			component_target = new HashMap<String, OnComponentListener>();
		}
		// Registering the same uid again under a target replaces its listener there.
		component_target.put(uid, component);
		components_target.put(target_uid, component_target);
		components_list.put(uid, component);
	}
	
	private void retriveParameters(String targetId) 
	{
		HashMap<String, OnComponentListener> components = components_target.get(targetId);	
		// The expected count is stored before any listener is asked, because a listener may reply
		// inside onParamsRequired, as MIACodeComponent does.
		componentsRequestedCounts.put(targetId, components.size());
		Iterator<Map.Entry<String, OnComponentListener>> it = components.entrySet().iterator();
		while(it.hasNext())
		{
			Map.Entry<String, OnComponentListener> pairs = it.next();
			OnComponentListener listener = pairs.getValue();
			if(listener!=null)
			{
				listener.onParamsRequired();
			}
		}
	}

	@Override
	public void onParamsRetrived(String componentUid, String targetId, List<NameValuePair> params) 
	{
		// For a target with two components, the first reply makes the retrieved count 1 and
		// nothing is sent. The second makes it 2 and triggers the data request. A null or empty
		// params list still counts as a reply.
		Integer requestedCount 	=componentsRequestedCounts.get(targetId);
		Integer retrivedCount	= componentsRetrivedCounts.get(targetId);
		List<NameValuePair> t_params = targetParams.get(targetId);
		if(t_params==null) t_params= new ArrayList<NameValuePair>();
		if(retrivedCount==null) retrivedCount = 0;
		if(requestedCount==null)requestedCount = 0;
		if(params!=null&&params.size()>0)
		{
			for(NameValuePair pair: params)
			{
				t_params.add(pair);
			}
			targetParams.put(targetId, t_params);
		}
		retrivedCount++;
		componentsRetrivedCounts.put(targetId,retrivedCount);
		// Once every component of the target has answered, the target requests its data
		if(requestedCount==retrivedCount)
		{
			// The data request goes to the listener registered with the target id as its own uid.
			// If there is none, the round still resets.
			OnComponentListener listener = components_list.get(targetId);
			if(listener!=null)
			{
				listener.onDataRequired(t_params);
			}
			requestedCount = componentsRequestedCounts.get(targetId);
			retrivedCount	= componentsRetrivedCounts.get(targetId);
			// Counts are reset so the next round starts from zero. The parameter list in
			// targetParams is dropped, so the next round collects fresh pairs.
			requestedCount = 0; retrivedCount = 0;
			targetParams.remove(targetId);
			componentsRequestedCounts.put(targetId,requestedCount);
			componentsRetrivedCounts.put(targetId,retrivedCount);
		}
	}
	
	@Override
	public void onRequestComponentData(String componentId, String targetId) 
	{
		retriveParameters(targetId);
	}

	@Override
	public void onDataChanged(String targetId, String data) 
	{
		HashMap<String, OnComponentListener> components = components_target.get(targetId);
		// Every listener gets the same data string, in HashMap iteration order, which has no fixed
		// sequence.
		Iterator<Map.Entry<String, OnComponentListener>> it = components.entrySet().iterator();
		while(it.hasNext())
		{
			Map.Entry<String, OnComponentListener> pairs = it.next();
			OnComponentListener listener = pairs.getValue();		
			listener.onDataChanged(targetId, data);
		}
	}


	/**
	 * Holds this dispatcher itself unless replaced through the setter.
	 */
	public OnMIADataDispatcherListener getOnMIADataDispatcherListener() {
		return onMIADataDispatcherListener;
	}

	public void setOnMIADataDispatcherListener(
			OnMIADataDispatcherListener onMIADataDispatcherListener) 
	{
		this.onMIADataDispatcherListener = onMIADataDispatcherListener;
	}
}
