/*
 * Fills a layout with values from one row of a DataModel, then applies style rules to it. bindData
 * takes the row at the given position and finds the BinderModel named by the row's "binder_name".
 * It inflates that binder's template layout by resource name. For each descriptor it finds the
 * child view tagged with the descriptor's target and writes the row's field there in a way chosen
 * by the descriptor type. Style rules come from the model for this component and template, or else
 * from the default style given to the constructor. They are then applied to the root view or to
 * tagged children.
 */
package com.zentetix.framework.components;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.framework.LazyImageView;
import com.zentetix.framework.Logger;
import com.zentetix.framework.MemCacheableImageView;
import com.zentetix.framework.PathManager;
import com.zentetix.framework.UrlsFactory;
import com.zentetix.framework.Utils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class MIADataBinder {
	/**
	 * Descriptor and style type names are compared with these ignoring case, so "String" and
	 * "STRING" both select the string branch.
	 */
	private static String TYPE_IMAGE = "image";
	private static String TYPE_IMAGE_CDN = "image_cdn";
	private static String TYPE_STRING = "string";
	private static String TYPE_NUMBER = "number";
	private static String TYPE_DATE = "date";
	
	private Activity context;
	private LayoutInflater inflater;
	private DataModel model;
	private BinderModel[] bindings;
	private ComponentWrapper.ComponentModel component;
	
	/**
	 * Replaced by the constructor argument, which is used only when the model supplies no style
	 * rules.
	 */
	private HashMap<String, Object> default_style = new HashMap<String, Object>(0);
	
	private HashMap<String, View> viewHolders;

	public View bindData(View view, int position)
	{
		View rootView = null;
		HashMap<String,Object>[] data = model.getData();
		String template_name="";
		// Only the row at index position is bound. A position outside the array binds nothing,
		// template_name stays "", and the style pass runs on the passed view.
		for(int i=0;i<data.length;i++)
		{
			if(i==position)
			{
				HashMap<String, Object> data_model = data[i];
				BinderModel binding_model = getBindingModelByName(bindings, (String) data_model.get("binder_name"));
				// With no matching binder the passed view comes back unchanged and unstyled.
				if(binding_model==null)	return view;
				BinderModel.Descriptor[] descriptors = binding_model.getDescriptor();
				if(binding_model.getTemplate()!=null&&binding_model.getTemplate().length()>0)
				{
				   // Lowercased with the app's locale to form the layout resource name, so
				   // "ItemRow" is looked up as "itemrow". With no template the name stays "", no
				   // layout is found, and the passed view is returned.
				   template_name = binding_model.getTemplate().toLowerCase(Utils.getLocale(context));
				}
				View layout_view = retriveLayoutViewFromName(context, inflater, template_name, binding_model.getName());
				if(layout_view==null) return view;
				// The freshly inflated layout replaces the passed view, so callers must use the
				// returned view.
				view = layout_view;
				rootView = view;        
				// A binder without descriptors returns its layout without the style pass.
				if(descriptors==null) return rootView;

				for(BinderModel.Descriptor descriptor:descriptors)
				{
					String type = descriptor.getType();
					String field = descriptor.getField();
					String target = descriptor.getTarget();
					HashMap<String, Object> args = descriptor.getArgs();

					// Descriptor targets are matched against view tags. One missing target logs
					// and returns at once, skipping the remaining descriptors and the style pass.
					View target_view = rootView.findViewWithTag(target);
					if(target_view==null)
					{
						try 
						{
							// The exception is built only so that Logger records its message and
							// trace.
							throw new Exception("Target view '" + target + "' not found in layout '" + binding_model.getTemplate()+"'");
						} 
						catch (Exception e) 
						{
							Logger.logD(MIADataBinder.class.getSimpleName(), e);
							return rootView;
						}
					}
					if( type.compareToIgnoreCase(TYPE_STRING)==0 )
					{
						String val = "";
						// A value that is not a String falls through with val as "". With no
						// usable "default" this is logged first.
						if(!(data_model.get(field) instanceof String))
						{
							if(!(args!=null&&args.get("default")!=null && ((String)args.get("default")).length()>0))
							{
								try 
								{
									throw new Exception("Value of '"+field+"' not castable to String or null");
								} 
								catch (Exception e) 
								{
									Logger.logD(MIADataBinder.class.getSimpleName(), e);
								}
							}
							else
							{
								val = "";
							}
						}
						else
						{
							val = (String) data_model.get(field);
						}
						// An empty value takes a non-empty "default". For example, a Double 5.0
						// with default "N/A" first becomes "" and then "N/A".
						if(val==null || val.length()==0 && args!=null && args.get("default")!=null && ((String)args.get("default")).length()>0)
						{
							if(args.get("default") instanceof String)
							{
								val = (String)args.get("default"); 
							}
						}

						// A value naming a string resource is replaced by that resource's text
						String res_val="";
						try
						{
							// getIdentifier returns 0 when no string resource has that name, and
							// getString(0) throws into the empty catch, so val is kept.
							res_val = context.getString(context.getResources().getIdentifier(val,"string", context.getPackageName()));
						} 
						catch (Exception e) 
						{
						}
						if(res_val!=null&&res_val.length()>0)
						{
							val = res_val;
						}

						if(target_view instanceof TextView)
						{
							((TextView)target_view).setText(val);
						}

						// Button extends TextView, so a Button target also gets the same text from
						// the branch above.
						if(target_view instanceof Button)
						{
							((Button)target_view).setText(val);
						}
					}
					
					if( type.compareToIgnoreCase(TYPE_NUMBER)==0 )
					{
						// A String is shown as it is. A Double is truncated to an int, so 3.7
						// shows "3". Other value types leave the view untouched.
						if(target_view instanceof TextView)
						{
							if(data_model.get(field) instanceof String)
							{
								String val = (String)data_model.get(field);
								((TextView)target_view).setText(val);
							}
							
							if(data_model.get(field) instanceof Double)
							{
								Double val_d = (Double)data_model.get(field);
								String val = String.valueOf(val_d.intValue());
								((TextView)target_view).setText(val);
							}
							
						}
					}
					
					if( type.compareToIgnoreCase(TYPE_DATE)==0 )
					{
						if(target_view instanceof TextView)
						{
						
							if(data_model.get(field) instanceof String)
							{
								Long time_val = 0L;
								Long val = Long.parseLong((String)data_model.get(field));
								Calendar cal = Calendar.getInstance(Locale.getDefault());
								// The value is taken as seconds and multiplied by 1000 for
								// milliseconds, so "86400" becomes 86,400,000. The result is then
								// formatted with the device's date format.
								cal.setTimeInMillis(val*1000l);
							
								((TextView)target_view).setText(android.text.format.DateFormat.getDateFormat(context).format(cal.getTime()));
							}
							else
							{
								try 
								{
									throw new Exception("Value of '"+field+"' not castable to String or null");
								} 
								catch (Exception e) 
								{
									Logger.logD(MIADataBinder.class.getSimpleName(), e);
								}
							}
						}
					}
					
					// Both image types apply to LazyImageView and MemCacheableImageView targets. A
					// non-string value leaves val as "" for loadImage.
					if( type.compareToIgnoreCase(TYPE_IMAGE)==0 || type.compareToIgnoreCase(TYPE_IMAGE_CDN)==0)
					{
						if(target_view instanceof LazyImageView)
						{
							String val = "";
							if(data_model.get(field) instanceof String)
							{
								val = (String)data_model.get(field);
								if(type.compareToIgnoreCase(TYPE_IMAGE_CDN)==0)
								{
									// image_cdn values are rewritten through UrlsFactory using the
									// display width as a size argument.
									val = UrlsFactory.getCdnUrl(val, Utils.getDisplayWidth(this.context), 0);
								}
							}
							String cached_place_holder = "";
							String def_place_holder = "";
							
							if(args!=null)
							{
								if(args.get("placeholder")!=null)
								{
									String place_holder_file_name =  (String) args.get("placeholder");
								}

								def_place_holder = PathManager.getInstance(context).getImgDir();
							}	
							
							
							
							if(cached_place_holder!=null&&cached_place_holder.length()>0&&def_place_holder!=null&&def_place_holder.length()>0)
							{
								((LazyImageView)target_view).loadImage(val, true,cached_place_holder + "/" + def_place_holder);					
							}
							else
							{
								((LazyImageView)target_view).loadImage(val, false);
							}

						}
						
						if(target_view instanceof MemCacheableImageView)
						{
							String val = "";
							if(data_model.get(field) instanceof String)
							{
								val = (String)data_model.get(field);
								if(type.compareToIgnoreCase(TYPE_IMAGE_CDN)==0)
								{
									val = UrlsFactory.getCdnUrl(val, Utils.getDisplayWidth(this.context), 0);
								}
							}
							MemCacheableImageView  v = (MemCacheableImageView) target_view;
							v.loadImage(val, true, null);
						}
					}
				}
			}
		}
		
		HashMap<String,Object> style_model = model.getStyle(component.getUid(), template_name);
		// Gson parses untyped JSON objects into LinkedTreeMap, which is why rules and each rule
		// are cast to it.
		LinkedTreeMap<String, Object> rules = (LinkedTreeMap<String, Object>) style_model.get("rules");
		if(rules==null||rules.entrySet()==null||rules.entrySet().size()==0)
		{
			// The default style is converted and used only when the model gives no rules for this
			// component and template.
			rules = Utils.parseHashMapToLinkedTreeMap(default_style);
		}
		
		if(rules==null||rules.entrySet()==null||rules.entrySet().size()==0)
		{
			// With no rules from either source the bound view is returned unstyled.
			return view;
		}
		Iterator<Map.Entry<String, Object>> it = rules.entrySet().iterator();
		while (it.hasNext()) 
		{
			Map.Entry<String, Object> pairs = it.next();
			String view_tag = pairs.getKey();
			// Each key is a view tag and each value is that view's style settings, passed to
			// MIAStyler as a HashMap.
			LinkedTreeMap<String, Object> rule = (LinkedTreeMap<String, Object>)pairs.getValue();
			// "#" addresses the root view itself
			if(view_tag!=null&&view_tag.compareToIgnoreCase("#")==0)
			{
				MIAStyler.bindStyle(context, view, Utils.parseLinkedTreeMapToHashMap(rule));
			}
			else
			{
				View view_child = view.findViewWithTag(view_tag);
				MIAStyler.bindStyle(context, view_child, Utils.parseLinkedTreeMapToHashMap(rule));
			}
		}
		
		return view;
	}
	
	/**
	 * Looks up viewHolders by the template name. On a miss it resolves the layout by name and
	 * inflates it with no parent. The result, null when inflation failed, is stored under the
	 * binder's name.
	 */
	private View retriveLayoutViewFromName(Context context, LayoutInflater inflater, String binding_model_template_name, String binding_model_name)
	{
		View viewContainer = null;
        viewContainer = viewHolders.get(binding_model_template_name);
		if(viewContainer==null)
        { 
			int id = context.getApplicationContext().getResources().getIdentifier(binding_model_template_name, "layout", context.getPackageName());
    	    try 
    	    { 
    	    	viewContainer = inflater.inflate(id, null);    
    	    } 
    	    catch (Exception e) 
    	    {
    	     e.printStackTrace();
    	    }
    	    viewHolders.put(binding_model_name , viewContainer);
        }
		return viewContainer;
	}

	/**
	 * bindings stays null when model is null. viewHolders is sized to the binding count.
	 */
	public MIADataBinder(Activity context, DataModel model, ComponentWrapper.ComponentModel component, HashMap<String, Object>  default_style)
	{
		this.context = context;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.model = model;
		this.component = component;
		this.default_style = default_style;
		if(model!=null)
			this.bindings = model.getBindings();
		viewHolders = new HashMap<String, View>((bindings==null)?0:bindings.length);
	}

	/**
	 * Returns null for null bindings. A null or empty name selects the first binder. Otherwise it
	 * returns the first binder whose name matches ignoring case, so "Row" matches "row", or null
	 * if none does.
	 */
	private BinderModel getBindingModelByName(BinderModel[] bindings, String binder_name) 
	{
		BinderModel hBinder=null;
		if(bindings==null) return hBinder;
		if(binder_name==null||(binder_name.length()==0&&bindings!=null&&bindings.length>0)) 
		{
			hBinder = bindings[0];
			return hBinder;
		}
		for(BinderModel binder : bindings)
		{
			String b_name =  binder.getName();
			if(b_name.compareToIgnoreCase(binder_name)==0) 
			{
				hBinder = binder;
				break;
			}
		}
		return hBinder;
	}
}
