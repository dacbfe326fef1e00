/*
 * Turns a style map into a Drawable. It scans the keys for background, pressed-background and
 * border colours and for border radius and width, then builds a solid GradientDrawable. When a
 * pressed colour is given, the normal and pressed drawables are wrapped in a StateListDrawable. A
 * null or empty map returns null after logging, and so does a map with no recognised style.
 */
package com.zentetix.framework.components;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.zentetix.framework.ColorParser;
import com.zentetix.framework.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MIADrawableFactory {
	
	public static Drawable getDrawable(Context context,HashMap<String, Object> values){
		Drawable ret=null;
		
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		
		// A null or empty map is logged through a thrown-and-caught exception, and the method
		// returns null.
		if(values!=null && values.size()!=0){
			
			String backgroundColor="";
			String backgroundColorPressed="";
			String borderColor="";
			int borderRadius=0;
			int border_width=0;
			
			Iterator<Map.Entry<String, Object>> it=values.entrySet().iterator();
			while (it.hasNext()) {
				
				Map.Entry<String, Object> entry=it.next();
				
				String key=entry.getKey();
				Object value=entry.getValue();
				
				if(key.equalsIgnoreCase("background-color")){
					if(value instanceof String){
						backgroundColor=(String) value;
					}
				}
				if(key.equalsIgnoreCase("hover-background-color")){
					if(value instanceof String){
						backgroundColorPressed=(String) value;
					}
				}
				if(key.equalsIgnoreCase("border-color")){
					if(value instanceof String){
						borderColor=(String) value;
					}
				}
				// Integer values are taken as they are, Double values are truncated and Float
				// values are rounded; other types leave 0. The result is then converted from dp to
				// pixels, so 4.7 becomes 4 dp and 8 px at density 2.0.
				if(key.equalsIgnoreCase("border-radius")){
					if(value instanceof Integer){
						borderRadius=(Integer) value;
					}else if(value instanceof Double){
						borderRadius=(int) (double)(Double) value;
						
					}else if(value instanceof Float){
						borderRadius=Math.round((Float) value);
					}
					
					borderRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, borderRadius, metrics);
					
				}
				if(key.equalsIgnoreCase("border-width")){
					if(value instanceof Integer){
						border_width=(Integer) value;
					}else if(value instanceof Double){
						border_width=(int) (double)(Double) value;
						
					}else if(value instanceof Float){
						border_width=Math.round((Float) value);
					}
					
					border_width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, border_width, metrics);
				}
				
			}
			
			// Any one of these styles is enough to build a drawable; both gradient colours are the
			// same, so the fill is solid.
			if(backgroundColor.length()>0 || borderColor.length()>0 || borderRadius>0 || border_width>0){
				GradientDrawable drawable;
				
				int[] colors ={ColorParser.parseColor(backgroundColor), ColorParser.parseColor(backgroundColor)};
				drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);


				drawable.setStroke(border_width,ColorParser.parseColor(borderColor));
				
				drawable.setCornerRadius(borderRadius);
				
				
				ret=drawable;
			}
			
			// The pressed drawable uses the same stroke and corner radius and differs only in fill
			// colour.
			if(backgroundColorPressed!=null && backgroundColorPressed.length()>0){
				GradientDrawable drawable;
				
				int[] colors ={ColorParser.parseColor(backgroundColorPressed), ColorParser.parseColor(backgroundColorPressed)};
				drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);


				drawable.setStroke(border_width,ColorParser.parseColor(borderColor));
				
				drawable.setCornerRadius(borderRadius);
				
				
				Drawable pressed = drawable;
				
				StateListDrawable sd=new StateListDrawable();
				
				// The not-pressed state is added first and holds ret as it stood before this
				// block, so the normal look keeps whatever the first drawable was.
				sd.addState(new int[]{-android.R.attr.state_pressed}, ret);
				sd.addState(new int[]{android.R.attr.state_pressed}, pressed);
				
				ret=sd;
			}
			
		}else{
			try {
				throw new Exception("drawable values null or empty");
			} catch (Exception e) {
				Logger.logD(MIADrawableFactory.class.getSimpleName(), e);
			}
		}
		
		return ret;
	}
}
