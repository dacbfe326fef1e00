/*
 * Builds one tutorial page in code as a RelativeLayout with an image, a title and a subtitle,
 * arranged in one of three layouts picked by tutorial_type. The owner sets the type, the texts and
 * the image key through the setters before the view is created. onCreateView then calls
 * getTutorialView, which loads the bitmap through ImageManager, reads colors and font from
 * IPConstants.app_settings and applies the layout rules. Title and subtitle share the same colors,
 * font, padding and size.
 */
package com.zentetix.framework;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

public class TutorialFragment extends Fragment 
{
	/**
	 * These layout codes are checked in getTutorialView, but only 1 and 2 are tested there, so 0
	 * and any other value get the text-first layout.
	 */
	public static final int TYPE_TEXT_FIRST = 0;
	public static final int TYPE_IMAGE_FIRST = 1;
	public static final int TYPE_IMAGE_MATCH = 2;
					
	/**
	 * Starts as image-first, so a page whose type string fails to parse keeps this layout.
	 */
	private int tutorial_type = TutorialFragment.TYPE_IMAGE_FIRST;
	
	
	private String text_s = "";
	private String subtitle_s = "";
	private String image_s = "";
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) 
    {       	
       // The inflater and container are not used, and the whole view is built again in code on
       // each call.
       return this.getTutorialView();
    }
    
    private View getTutorialView() 
    {
    	RelativeLayout view = new RelativeLayout(this.getActivity());
    	
    	ImageView image = new ImageView(this.getActivity());
    	// Each child gets a fixed id so the RelativeLayout rules BELOW and ABOVE can refer to its
    	// siblings; the ids only need to differ within this one layout.
    	image.setId(23232);
    	TextView text = new TextView(this.getActivity());
    	text.setId(343434);
    	
    	TextView subtitle = new TextView(this.getActivity());
    	subtitle.setId(565656);
    	
    	
    	
    	
    	// FIT_XY stretches the bitmap to the view bounds without keeping its aspect ratio, and the
    	// white background shows when the bitmap is null or transparent.
    	image.setScaleType(ImageView.ScaleType.FIT_XY);
    	image.setBackgroundColor(0xffffffff);
    	
    	ImageManager im = new ImageManager(this.getActivity());
    	Bitmap bitmap = im.getImageF(image_s);
    	image.setImageBitmap(bitmap);
    	
    	text.setText(text_s);
    	text.setGravity(Gravity.CENTER_VERTICAL);
    	// Both colors come from app settings and are reused for the subtitle, so the two text
    	// blocks look alike.
    	int text_color = ColorParser.parseColor(IPConstants.app_settings.get("app_std_tutorial_subtitle_color_workout"));
    	int text_bg_color = ColorParser.parseColor(IPConstants.app_settings.get("app_std_tutorial_container_description_color_workout"));
    	text.setBackgroundColor(text_bg_color);
    	text.setTextColor(text_color);
    	
    	FontManager fm = FontManager.getInstance(this.getActivity());
    	Typeface font = fm.getFont(IPConstants.app_settings.get("app_std_tutorial_subtitle_font_workout"));
    	text.setTypeface(font);
    	// Converts 10 dp to pixels for the current screen: a density of 2.0 gives 20 px and 1.5
    	// gives 15 px.
    	int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, this.getActivity().getApplication().getResources().getDisplayMetrics());
    	text.setPadding(padding, padding, padding, padding);
    	
    	text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
    	
    	
    	subtitle.setText(subtitle_s);
    	subtitle.setGravity(Gravity.CENTER_VERTICAL);
       	subtitle.setBackgroundColor(text_bg_color);
       	subtitle.setTextColor(text_color);
       	subtitle.setTypeface(font);
       	subtitle.setPadding(padding, padding, padding, padding);
       	subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
       	
    	
       	// setGravity replaces the whole gravity value, so the CENTER_VERTICAL set earlier no
       	// longer applies and both texts are centered horizontally only.
       	text.setGravity(Gravity.CENTER_HORIZONTAL);
       	subtitle.setGravity(Gravity.CENTER_HORIZONTAL);
       	
       	if (this.tutorial_type == TutorialFragment.TYPE_IMAGE_FIRST)
       	{
    		// The image takes two thirds of the screen height, dividing first in integers: 1920 px
    		// gives 640*2 = 1280 px and 1000 px gives 333*2 = 666 px. The title sits below the
    		// image and the subtitle below the title.
    		LayoutParams image_params = new LayoutParams(LayoutParams.MATCH_PARENT, (this.getActivity().getApplication().getResources().getDisplayMetrics().heightPixels/3)*2);
    		LayoutParams text_params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    		LayoutParams subtitle_params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    		    		
    		image_params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    		text_params.addRule(RelativeLayout.BELOW, image.getId());
    		text.setLayoutParams(text_params);
    		subtitle_params.addRule(RelativeLayout.BELOW, text.getId());
    		subtitle.setLayoutParams(subtitle_params);
    		image.setLayoutParams(image_params);
       	}
       	else if (this.tutorial_type == TutorialFragment.TYPE_IMAGE_MATCH)
       	{
       		// The image fills the page, the subtitle is pinned to the bottom and the title is
       		// stacked just above it, so both texts lie over the lower part of the image.
       		LayoutParams image_params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    		LayoutParams text_params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    		LayoutParams subtitle_params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    		
    		image_params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    		text_params.addRule(RelativeLayout.ABOVE, subtitle.getId());
    		text.setLayoutParams(text_params);
    		subtitle_params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    		subtitle.setLayoutParams(subtitle_params);
    		image.setLayoutParams(image_params);
       	}
       	else
       	{
       		// Text-first layout: the title is at the top and the subtitle below it, each one third
       		// of the screen height (1920 px gives 640 px) and only as wide as its text, then the
       		// image fills the space below.
       		LayoutParams image_params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    		LayoutParams text_params = new LayoutParams(LayoutParams.WRAP_CONTENT, (this.getActivity().getApplication().getResources().getDisplayMetrics().heightPixels/3)*1);
    		LayoutParams subtitle_params = new LayoutParams(LayoutParams.WRAP_CONTENT, (this.getActivity().getApplication().getResources().getDisplayMetrics().heightPixels/3)*1);
    		    		
    		text_params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    		subtitle_params.addRule(RelativeLayout.BELOW, text.getId());
    		image_params.addRule(RelativeLayout.BELOW, subtitle.getId());
    		text.setLayoutParams(text_params);
    		subtitle.setLayoutParams(subtitle_params);
    		image.setLayoutParams(image_params);
       	}
       	
       	// The image is added first, so the texts added after it are drawn on top of it in the
       	// overlay layout.
       	view.addView(image);
       	view.addView(text);
       	view.addView(subtitle);
       	
       	return view;
	}
    

	public String getText_s() 
	{
		return text_s;
	}

	
	public void setText_s(String text_s) 
	{
		this.text_s = text_s;
	}

	
	public String getSubtitle_s() 
	{
		return subtitle_s;
	}

	
	public void setSubtitle_s(String subtitle_s) 
	{
		this.subtitle_s = subtitle_s;
	}

	
	public String getImage_s() 
	{
		return image_s;
	}

	
	public void setImage_s(String image_s) 
	{
		this.image_s = image_s;
	}

	public void setTutorial_type(int tutorial_type) 
	{
		this.tutorial_type = tutorial_type;
	}
	
	/**
	 * Takes the numeric string from the page JSON, so "2" selects TYPE_IMAGE_MATCH; for null or
	 * non-numeric text, parseInt throws, the exception is swallowed and the previous type stays.
	 */
	public void setTutorial_type(String tutorial_type) 
	{
		try{
			this.tutorial_type = Integer.parseInt(tutorial_type);
		}catch (Exception e) {}
	}

	
    
}
