/*
 * Adapts a DataModel to list and grid views by handing each row to an MIADataBinder built from the
 * same model, component description and default style. setModels swaps the data by replacing both
 * the model and the binder.
 */
package com.zentetix.framework.components;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.HashMap;

public class MIAListAdapter extends BaseAdapter {

	private HashMap<String, Object> default_style = new HashMap<String, Object>(0);
	private MIADataBinder bindingFactory = null;
	private DataModel models;
	private Activity context;
	private ComponentWrapper.ComponentModel component;

	public MIAListAdapter(Activity context, DataModel models, ComponentWrapper.ComponentModel component, HashMap<String, Object> default_style) {
		this.context = context;
		this.models = models;
		this.component = component;
		this.default_style = default_style;
		this.bindingFactory = new MIADataBinder(context, models, component,default_style);
	}

	@Override
	public int getCount() {
		try {
			// Any exception while reading the data array, such as a null model or a null array,
			// reports zero rows instead of failing.
			return models.getData().length;
		} catch (Exception e) {
			return 0;
		}
	}

	@Override
	public Object getItem(int position) {
		return models.getData()[position];
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup container) {

		// The binder creates or reuses the row view; when it returns null, an empty View stands
		// in, so the list never receives null.
		View convertView_t = bindingFactory.bindData(convertView, position);
		if (convertView_t == null)
			convertView_t = new View(context);

		// The row's position is stored as its tag, overwriting any earlier tag on a recycled view.
		convertView_t.setTag(position);

		return convertView_t;
	}

	public DataModel getModels() {
		return models;
	}

	public void setModels(DataModel models) {
		this.models = models;
		// The binder was constructed with the previous model, so a new one is built from the new
		// model.
		this.bindingFactory = new MIADataBinder(context, models, component,default_style);
	}
}
