/*
 * Turns width and height strings from a component description into LinearLayout parameters, adding
 * a weight for components whose container has fixed content.
 */
package com.zentetix.framework.components;

import android.content.Context;
import android.util.TypedValue;
import android.widget.LinearLayout;

import com.zentetix.framework.Utils;

public class MIALayoutManager {
	/**
	 * Each size accepts "match_parent" in any letter case, or a numeric string read as dp and
	 * converted to pixels; anything else stays WRAP_CONTENT. For example, height "120" at density
	 * 2.0 becomes 240 px.
	 */
	public static LinearLayout.LayoutParams makeComponentContainerLayoutParams(Context context, int has_fixed_content, float weight, String width_param, String height_param) {
		int w_dimension = LinearLayout.LayoutParams.WRAP_CONTENT;
		int h_dimension= LinearLayout.LayoutParams.WRAP_CONTENT;
		
		LinearLayout.LayoutParams lp;
		
		if(height_param != null && height_param.compareToIgnoreCase("match_parent") == 0)
			h_dimension = LinearLayout.LayoutParams.MATCH_PARENT;
		
		if(width_param != null && width_param.compareToIgnoreCase("match_parent") == 0)
			w_dimension = LinearLayout.LayoutParams.MATCH_PARENT;
		
		if(Utils.isNumericString(height_param))
			h_dimension = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Integer.parseInt(height_param), context.getResources().getDisplayMetrics());
		
		if(Utils.isNumericString(width_param))
			w_dimension = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Integer.parseInt(width_param), context.getResources().getDisplayMetrics());
		
		lp = new LinearLayout.LayoutParams(w_dimension, h_dimension);

		if(has_fixed_content == 1) {
			// With has_fixed_content 1, a height below 1 (WRAP_CONTENT, MATCH_PARENT or "0")
			// together with weight 0.5 gives height 0 and weight 0.5, so the weight sets the size;
			// a positive height is kept and the weight is forced to 0.
			lp.height = h_dimension < 1 && weight > 0 ? 0 : h_dimension;
			lp.weight = h_dimension < 1 && weight > 0 ? weight : 0;
		}
		
		return lp;
	}
}
