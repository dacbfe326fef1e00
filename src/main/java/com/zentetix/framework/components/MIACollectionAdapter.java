package com.zentetix.framework.components;

import android.app.Activity;

import java.util.HashMap;

/**
 * Items of an MIACollectionView: the same rows as MIAListAdapter, bound by MIADataBinder.
 */
public class MIACollectionAdapter extends MIAListAdapter {

	public MIACollectionAdapter(Activity context, DataModel models, ComponentWrapper.ComponentModel component, HashMap<String, Object> default_style) {
		super(context, models, component, default_style);
	}
}
