/*
 * Applies a map of CSS-like style keys to an Android view. bindStyle checks its three arguments,
 * then walks every map entry and tests the key, ignoring case, against each StyleAttributes
 * constant in turn. A match changes the view only when the view has a type that branch handles.
 * Lengths are read as dp and turned into pixels for the current display, and font sizes are set in
 * sp. Only the background-image and margin-top changes go through the activity's runOnUiThread;
 * the rest run on the calling thread, and at the end the whole map goes to MIADrawableFactory for
 * the background.
 */
package com.zentetix.framework.components;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zentetix.framework.AwesomeTextView;
import com.zentetix.framework.ColorParser;
import com.zentetix.framework.Logger;
import com.zentetix.framework.PathManager;
import com.zentetix.framework.Utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MIAStyler {

	/**
	 * Key names for the styles map; bindStyle matches them ignoring case, so "Font-Size" and
	 * "font-size" are the same key, and keys not listed here are passed over by the loop.
	 */
	public class StyleAttributes {
		
		/**
		 * No branch of bindStyle's loop reads this key or the three border keys; they can reach
		 * the view only through the map passed to MIADrawableFactory.getDrawable after the loop.
		 */
		public static final String STYLE_ATTRIBUTE_BACKGROUND_COLOR_PRESSED=	"hover-background-color";
		
		public static final String STYLE_ATTRIBUTE_BACKGROUND_COLOR=	"background-color";
		
		/**
		 * attributes value type is java.lang.String , the image path is resolved by {@link PathManager}
		 */
		public static final String STYLE_ATTRIBUTE_BACKGROUND_IMAGE=	"background-image";
		
		/**
		 * attributes value type is java.lang.String , parsed by {@link ColorParser}
		 */
		public static final String STYLE_ATTRIBUTE_COLOR=	"color";
		
		/**
		 * attributes value type is java.lang.Integer , java.lang.Float , java.lang.Double or java.lang.String
		 */
		public static final String STYLE_ATTRIBUTE_TEXT_FONT_SIZE=	"font-size";
		
		/**
		 * attributes value type is java.lang.String
		 */
		public static final String STYLE_ATTRIBUTE_TEXT_FONT_FAMILY=	"font-family";
		
		/**
		 * attributes value type is java.lang.String , values are "center" , "right" , anything else aligns left
		 */
		public static final String STYLE_ATTRIBUTE_TEXT_ALIGN=	"text-align";
				
		public static final String STYLE_ATTRIBUTE_BORDER_RADIUS="border-radius";
		
		public static final String STYLE_ATTRIBUTE_BORDER_WIDTH="border-width";
		
		public static final String STYLE_ATTRIBUTE_BORDER_COLOR="border-color";

		/**
		 * Margin values are converted from dp to pixels, and the view's layout params are cast to
		 * LinearLayout.LayoutParams, so a view whose params are of another type throws
		 * ClassCastException on any margin key.
		 */
		public static final String STYLE_ATTRIBUTE_MARGIN_TOP="margin-top";
		
		public static final String STYLE_ATTRIBUTE_MARGIN_LEFT="margin-left";
		
		public static final String STYLE_ATTRIBUTE_MARGIN_BOTTOM="margin-bottom";
		
		public static final String STYLE_ATTRIBUTE_MARGIN_RIGHT="margin-right";
		
		/**
		 * Each padding key replaces one side and keeps the other three as the view currently has
		 * them, so the four keys give the same result in any order.
		 */
		public static final String STYLE_ATTRIBUTE_PADDING_LEFT="padding-left";
		
		public static final String STYLE_ATTRIBUTE_PADDING_RIGHT="padding-right";
		
		public static final String STYLE_ATTRIBUTE_PADDING_TOP="padding-top";
		
		public static final String STYLE_ATTRIBUTE_PADDING_BOTTOM="padding-bottom";
		
		/**
		 * attributes value type is java.lang.String , "none" removes the list divider
		 */
		public static final String STYLE_ATTRIBUTE_TABLE_SEPARATOR="table-separator";
	
		/**
		 * attributes value type is java.lang.String , "underlined" underlines the text
		 */
		public static final String STYLE_ATTRIBUTE_TEXT_DECORATION="text-decoration";
	}
	
	/**
	 * setup the view style attributes
	 * @param activity binded activity
	 * @param view is the view to be setup
	 * @param styles the key must respect {@link StyleAttributes} , supported view {@link TextView} {@link ImageView} {@link Button} {@link AwesomeTextView} {@link EditText}
	 */
	public static void bindStyle(final Activity activity,final View view,HashMap<String, Object> styles){
		
		// Checks run in the order styles, view, activity; the first failure logs a newly created
		// Exception, whose stack trace shows the caller, and returns before any view change.
		// Testing null first keeps size() from being called on null.
		if(styles==null||styles.size()==0){
			
			try {
				
				throw new Exception("style item is null or empty , check your configuration");
				
			} catch (Exception e) {
				Logger.logD(MIAStyler.class.getSimpleName(), e);
			}
			return;
		}
		
		if(view==null){
			
			try {
				
				throw new Exception("view is null , check your configuration");
				
			} catch (Exception e) {
				Logger.logD(MIAStyler.class.getSimpleName(), e);
			}
			return;
		}
		
		if(activity==null){

			try {
				
				throw new Exception("activity is null , check your configuration");
				
			} catch (Exception e) {
				Logger.logD(MIAStyler.class.getSimpleName(), e);
			}
			return;
		}
		
		// HashMap gives no iteration order, so when two keys touch the same property, as
		// background-image and font-family both calling setIcon on an AwesomeTextView, which one
		// lands last is not fixed.
		Iterator<Map.Entry<String, Object>> iterator=styles.entrySet().iterator();
		
		while(iterator.hasNext()){
			
			Map.Entry<String, Object> item=iterator.next();
			String style_key=item.getKey();
			Object style_value=item.getValue();
		
			if(style_key.compareToIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_BACKGROUND_COLOR)==0){
				if(style_value instanceof String);
			}
			
			// A null drawable from getImage, for a file that cannot be decoded, leaves the
			// background alone. runOnUiThread runs the change at once when already on the UI
			// thread, and there a non-null factory background set after the loop replaces it.
			if(style_key.compareToIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_BACKGROUND_IMAGE)==0&&style_value instanceof String){
				
				final String value_s=(String)style_value;
				
				if(view instanceof ImageView){
					final Drawable image=getImage(activity, value_s);
					if(image!=null){
						activity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								view.setBackgroundDrawable(image);
							}
						});
					}
				}
			
				if(view instanceof AwesomeTextView){
					
					final AwesomeTextView awesome=(AwesomeTextView)view;
					if(activity!=null){
						activity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								awesome.setIcon(value_s);
							}
						});
					}
				}
			}
			
			// EditText and Button extend TextView, so for them the TextView branch runs too and
			// the same color is set twice.
			if(style_key.compareToIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_COLOR)==0&&style_value instanceof String){
				
				String value_s=(String)style_value;
				
				if(view instanceof TextView){
					((TextView)view).setTextColor(ColorParser.parseColor(value_s));	
				}
				if(view instanceof EditText){
					((EditText)view).setTextColor(ColorParser.parseColor(value_s));
				}
				if(view instanceof AwesomeTextView){
					((AwesomeTextView)view).setIconColor(ColorParser.parseColor(value_s));
				}
				if(view instanceof Button){
					((Button)view).setTextColor(ColorParser.parseColor(value_s));
				}
			}
			
			if(style_key.compareToIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_TEXT_FONT_FAMILY)==0&&style_value instanceof String){
				String value_s=(String)style_value;
				if(view instanceof AwesomeTextView){
					((AwesomeTextView)view).setIcon(value_s);
				}
			}
			
			// getGravity maps the value; for example "Right" gives Gravity.RIGHT and "justify"
			// falls back to Gravity.LEFT.
			if(style_key.compareToIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_TEXT_ALIGN)==0&&style_value instanceof String){
				String value_s=(String)style_value;
				if(view instanceof TextView){
					((TextView)view).setGravity(getGravity(value_s));	
				}
				if(view instanceof EditText){
					((EditText)view).setGravity(getGravity(value_s));
				}
				if(view instanceof AwesomeTextView){
					((AwesomeTextView)view).setGravity(getGravity(value_s));
				}
				if(view instanceof Button){
					((Button)view).setGravity(getGravity(value_s));
				}
			}
			
			// Example: 8 on a display with density 2.0 becomes 16 px; the int cast truncates, so 7
			// at density 1.5 gives 10 from 10.5.
			if(style_key.compareToIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_PADDING_RIGHT)==0){
				
				int padding_right=Utils.parseValueToInt(style_value);
				padding_right=(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, padding_right, activity.getResources().getDisplayMetrics());
				view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), padding_right, view.getPaddingBottom());
			}
			
			if(style_key.compareToIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_MARGIN_LEFT)==0){
				
				int margin_left=(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Utils.parseValueToInt(style_value), activity.getResources().getDisplayMetrics());
				LinearLayout.LayoutParams layoutParams=(LinearLayout.LayoutParams)view.getLayoutParams();
				layoutParams.leftMargin=margin_left;
				view.setLayoutParams(layoutParams);
			}
			
			if(style_key.compareToIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_MARGIN_TOP)==0){
				
				int margin_top=Utils.parseValueToInt(style_value);
				margin_top=(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, margin_top, activity.getResources().getDisplayMetrics());

				// The params object is changed here on the calling thread; only setLayoutParams is
				// posted, so the view lays out again with the new top margin on the UI thread.
				final LinearLayout.LayoutParams layoutParams=(LinearLayout.LayoutParams)view.getLayoutParams();
				layoutParams.topMargin=margin_top;
				
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						view.setLayoutParams(layoutParams);						
					}
				});
			}
			
			if(style_key.compareToIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_MARGIN_BOTTOM)==0){
				
				int margin_bottom=(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Utils.parseValueToInt(style_value), activity.getResources().getDisplayMetrics());
				LinearLayout.LayoutParams layoutParams=(LinearLayout.LayoutParams)view.getLayoutParams();
				layoutParams.bottomMargin=margin_bottom;
				view.setLayoutParams(layoutParams);
			}
			
			if(style_key.compareToIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_MARGIN_RIGHT)==0){
				int margin_right=(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Utils.parseValueToInt(style_value), activity.getResources().getDisplayMetrics());
				LinearLayout.LayoutParams layoutParams=(LinearLayout.LayoutParams)view.getLayoutParams();
				layoutParams.rightMargin=margin_right;
				view.setLayoutParams(layoutParams);
			}
			
			if(style_key.compareToIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_PADDING_TOP)==0){
				int padding_top=Utils.parseValueToInt(style_value);
				padding_top=(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, padding_top, activity.getResources().getDisplayMetrics());
				view.setPadding(view.getPaddingLeft(), padding_top, view.getPaddingRight(), view.getPaddingBottom());
			}
			
			if(style_key.compareToIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_PADDING_BOTTOM)==0){
				int padding_bottom=Utils.parseValueToInt(style_value);
				padding_bottom=(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, padding_bottom, activity.getResources().getDisplayMetrics());
				view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), padding_bottom);
			}
			
			if(style_key.compareToIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_PADDING_LEFT)==0){
				int padding_left=Utils.parseValueToInt(style_value);
				padding_left=(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, padding_left, activity.getResources().getDisplayMetrics());
				view.setPadding(padding_left, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
			}
			
			// A value that is not a String stays the empty string and matches nothing; only
			// "none", in any case, removes the divider, and no value puts one back.
			if(style_key.compareToIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_TABLE_SEPARATOR)==0){
				
				String separator="";
				if(style_value instanceof String){
					separator=(String)style_value;
				}
				
				if(view instanceof ListView&&separator.compareToIgnoreCase("none")==0){
					((ListView)view).setDivider(null);
				}
			}
			
			// The underline flag is OR-ed into the existing paint flags, so other flags stay set;
			// any value other than "underlined" leaves the flags as they are.
			if(style_key.compareToIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_TEXT_DECORATION)==0){
				String decoration="";
				if(style_value instanceof String){
					decoration=(String)style_value;
				}
				
				if(view instanceof TextView&&decoration.compareToIgnoreCase("underlined")==0){
					((TextView)view).setPaintFlags(((TextView)view).getPaintFlags()|Paint.UNDERLINE_TEXT_FLAG);
				}
				if(view instanceof EditText&&decoration.compareToIgnoreCase("underlined")==0){
					((EditText)view).setPaintFlags(((EditText)view).getPaintFlags()|Paint.UNDERLINE_TEXT_FLAG);
				}
				if(view instanceof Button&&decoration.compareToIgnoreCase("underlined")==0){
					((Button)view).setPaintFlags(((Button)view).getPaintFlags()|Paint.UNDERLINE_TEXT_FLAG);
				}
			}
			
			if(style_key.compareToIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_TEXT_FONT_SIZE)==0){
				// Starts at 14 and keeps it when the value is null or of another type such as
				// Long. Example: Integer 18 gives 18.0 and String "12.5" gives 12.5, while a
				// String that is not a number makes Float.parseFloat throw NumberFormatException
				// out of bindStyle. An AwesomeTextView gets the size cast to int, so 12.5 becomes
				// 12.
				float text_size=14;
				
				if(style_value instanceof Integer){
					text_size=Float.parseFloat(String.valueOf(((Integer)style_value).intValue()));
				}
				
				if(style_value instanceof String){
					text_size=Float.parseFloat(((String)style_value));
				}
				
				if(style_value instanceof Float){
					text_size=(Float)style_value;
				}
				
				if(style_value instanceof Double){
					text_size=Float.parseFloat(String.valueOf(((Double)style_value).doubleValue()));
				}
				
				if(view instanceof TextView){
					((TextView)view).setTextSize(TypedValue.COMPLEX_UNIT_SP, text_size);
				}
				if(view instanceof EditText){
					((EditText)view).setTextSize(TypedValue.COMPLEX_UNIT_SP, text_size);
				}
				if(view instanceof Button){
					((Button)view).setTextSize(TypedValue.COMPLEX_UNIT_SP, text_size);
				}
				if(view instanceof AwesomeTextView){
					((AwesomeTextView)view).setIconSize((int)text_size);
				}
			}
		}
		
		// Built from the full map after every key is handled and set on the calling thread; a null
		// result keeps whatever background the view already had.
		Drawable background=MIADrawableFactory.getDrawable(activity, styles);
		if(background!=null){
			view.setBackgroundDrawable(background);
		}
		
		return;
	}

	/**
	 * Returns a GradientDrawable with the same radius, in pixels, on all four corners, with no
	 * fill set by this method.
	 */
	private static Drawable getBackgroundRadius(float radius){
		
		GradientDrawable gradient=new GradientDrawable();
		gradient.setCornerRadius(radius);		
		return gradient;
	}

	/**
	 * Center and right are matched ignoring case; null or any other text, such as "left" or
	 * "justify", gives Gravity.LEFT. The two checks cannot both match, so their order does not
	 * matter.
	 */
	private static int getGravity(String alignment){
		int ret=Gravity.LEFT;
		
		if(alignment!=null){
			if(alignment.compareToIgnoreCase("center")==0){
				ret=Gravity.CENTER;
			}
		}
		
		if(alignment!=null){
			if(alignment.compareToIgnoreCase("right")==0){
				ret=Gravity.RIGHT;
			}
		}
		
		return ret;
	}
	
	/**
	 * The name becomes a file path through the PathManager instance for this context;
	 * Drawable.createFromPath returns null when the file cannot be decoded, and any exception also
	 * ends in null, so a null check covers every failure.
	 */
	private static Drawable getImage(Context context,String image){
		Drawable ret=null;
		String imagePath=PathManager.getInstance(context).getImagePath(image);
		try {
			ret=Drawable.createFromPath(imagePath);
		} catch (Exception e) {
			// the drawable could not be created from the image path, null is returned
		}
		return ret;
	}
	
	/**
	 * Wraps ColorParser.parseColor so a malformed value cannot throw out to the caller.
	 */
	private static int getColor(String value){
		int color=Color.BLACK;
		try {
			color=ColorParser.parseColor(value);
		} catch (Exception e) {
			// falls back to black
		}
		return color;
	}

}
