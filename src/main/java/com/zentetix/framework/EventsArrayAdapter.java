package com.zentetix.framework;

import static com.zentetix.framework.IPConstants.app_settings;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageLoadingProgressListener;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.text.WordUtils;

/**
 * Handles the events list with adapter pattern.
 *
 */
public final class EventsArrayAdapter extends CustomArrayAdapter {

	private ArrayList<BitmapDrawable> dateIcons = new ArrayList<BitmapDrawable>();
	private ArrayList<BitmapDrawable> categoryIcons = new ArrayList<BitmapDrawable>();
	private ArrayList<BitmapDrawable> locationIcons= new ArrayList<BitmapDrawable>();
	private boolean labelIsLocation;
	//Used to get the passed tab Title
	private String mPageTitle = ""; 
	
	/**
	 * @see {@link CustomArrayAdapter}
	 */
	public EventsArrayAdapter(Context context, int rowLayout, CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet) {
		// No GPS and an empty tab title, so rows never show a distance and dates always use the
		// start date.
		super(context, rowLayout, dataSet, "");
		init();
	}

	/**
	 * @see {@link CustomArrayAdapter}
	 */
	public EventsArrayAdapter(Context context, int rowLayout, CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet, boolean wantGPS, boolean hasNet, GPSTracker gpsTracker, String tabTitle) {
		super(context, rowLayout, dataSet, wantGPS, hasNet, gpsTracker, "");
		// Set before init so the tab title is in place before any row binds.
		mPageTitle = tabTitle;
		init();
	}

	/**
	 * @see {@link CustomArrayAdapter#init()}
	 */
	@Override
	public void init() {
		BitmapDrawable dateIcon;
		BitmapDrawable categoryIcon;
		BitmapDrawable locationIcon;
		// hasLabelImage comes from the superclass constructor, which is why init is called after
		// super. Each icon list is indexed by view type: slot 0 is the main icon, slot 1 the
		// alternate when that key exists.
		if(hasLabelImage){
			dateIcon = (BitmapDrawable) BitmapLoader.getImage(app_settings.get("app_calendar_svc_ico"), mContext);
			dateIcons.add(dateIcon);
			if(app_settings.containsKey("app_calendar_svc_ico_alternate")){
				dateIcon = (BitmapDrawable) BitmapLoader.getImage(app_settings.get("app_calendar_svc_ico_alternate"), mContext);
				dateIcons.add(dateIcon);
			}
			// Set only when label images are enabled; otherwise labelIsLocation stays false and
			// label 2 always shows the category.
			if(app_settings.containsKey("app_eventlist_label_is_locationname") && app_settings.get("app_eventlist_label_is_locationname").equalsIgnoreCase("YES")){
				labelIsLocation = true;
			}
			if(labelIsLocation){
				locationIcon = (BitmapDrawable) BitmapLoader.getImage(app_settings.get("app_location_svc_ico"), mContext);
				locationIcons.add(locationIcon);
				if(app_settings.containsKey("app_location_svc_ico_alternate")){
					locationIcon = (BitmapDrawable) BitmapLoader.getImage(app_settings.get("app_location_svc_ico_alternate"), mContext);
					locationIcons.add(locationIcon);
				}
			} 
			else{
				categoryIcon = (BitmapDrawable) BitmapLoader.getImage(app_settings.get("app_category_svc_ico"), mContext);
				categoryIcons.add(categoryIcon);
				if(app_settings.containsKey("app_category_svc_ico_alternate")){
					categoryIcon = (BitmapDrawable) BitmapLoader.getImage(app_settings.get("app_category_svc_ico_alternate"), mContext);
					categoryIcons.add(categoryIcon);
				}
			} 
		}
	}
	
	/**
	 * @see {@link CustomArrayAdapter#getView}
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// bindView reads this field through getItemViewType(position), so it must be set before
		// setCustomView runs for the row.
		this.position = position;
		ConcurrentHashMap<String, String> currentItem = mDataSet.get(position);

		View v = convertView;
		if (v == null) {
			v = newView(parent);
		}
		int type = getItemViewType(position);
		setCustomView(v, type, currentItem);
		
		// Stored under a key so it does not replace the ViewHolder kept as the view's plain tag,
		// which setCustomView and bindView cast back.
		v.setTag(R.id.uniqueid, currentItem.get("uniqueid"));
		
		return v;
	}

	/**
	 * @see {@link CustomArrayAdapter#setCustomView}
	 */
	@Override
	protected void setCustomView(View v, int type, Map<String, String> currentItem) {
		// The cast requires a view built by newView; any other convertView has no ViewHolder as
		// its tag.
		ViewHolder holder = (ViewHolder) v.getTag();

    	// Set color
		holder.title.setTextColor(title_colors[type]);
		holder.subtitle.setTextColor(subtitle_colors[type]);
		holder.subtitleExtra.setTextColor(subtitle_extra_colors[type]);
		holder.tvLabel1.setTextColor(label_colors[type]);
		holder.tvLabel2.setTextColor(label_colors[type]);
		
		holder.label1TvIcon.setTextColor(listLabelColors.get(type).intValue());
		holder.label2TvIcon.setTextColor(listLabelColors.get(type).intValue());
		
		//Set distance border background
		if(distanceBg != null) {
			holder.distance.setBackgroundDrawable(distanceBg);
			
		} else {
			// Built only when all three distance style settings are present; otherwise the
			// distance keeps its XML background.
			if(app_settings.containsKey("app_std_distance_border_radius") && app_settings.containsKey("app_std_distance_bg_color") && app_settings.containsKey("app_std_distance_border_color")) {				
				float radius = Float.parseFloat(app_settings.get("app_std_distance_border_radius"));
				int fill = ColorParser.parseColor(app_settings.get("app_std_distance_bg_color"));
				int stroke = ColorParser.parseColor(app_settings.get("app_std_distance_border_color"));
				GradientDrawable distanceBg = CustomGradientDrawable.getShapedDrawable(radius, fill, stroke, 1, null);
									
				holder.distance.setBackgroundDrawable(distanceBg);
			}
		}
		
		// Set the icons by type
		if(hasLabelImage && dateIcons.size() > 0){
			holder.label1Icon.setImageDrawable(dateIcons.get(type));
		} else{
			holder.label1TvIcon.setIconByKey("icon_date_calendar");
			holder.label1TvIcon.setIconSize(13);
		}
		if(hasLabelImage){
			if(labelIsLocation){
				holder.label2Icon.setImageDrawable(locationIcons.get(type));
			}
			else{
				holder.label2Icon.setImageDrawable(categoryIcons.get(type));
			}
		}
		else{
			if(labelIsLocation){
				holder.label2TvIcon.setIconByKey("icon_marker_location");
			}
			else{
				holder.label2TvIcon.setIconByKey("icon_category");
			}
			holder.label2TvIcon.setIconSize(13);
		}
		
		// Set disclosure icon if we have one
		if(disclosureIcons.size() > 0){
			holder.disclosureIcon.setImageDrawable(disclosureIcons.get(type));
		}
		// Bind the item data to the row
		bindView(v, currentItem);
		
		//Check if the label icons should be hidden
		if(app_settings.containsKey("app_std_hide_label_icon") && (app_settings.get("app_std_hide_label_icon")).compareToIgnoreCase("YES") == 0) {
			//Get rid of the predefined icons
			holder.label1Icon.setVisibility(View.GONE);
			holder.label1TvIcon.setVisibility(View.GONE);
			holder.label2Icon.setVisibility(View.GONE);
			holder.label2TvIcon.setVisibility(View.GONE);
			//Set padding so the labels don't touch
			int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, mContext.getResources().getDisplayMetrics());
			holder.tvLabel1.setPadding(padding, holder.tvLabel1.getPaddingTop(), padding, holder.tvLabel1.getPaddingBottom());
			holder.tvLabel2.setPadding(padding, holder.tvLabel2.getPaddingTop(), padding, holder.tvLabel2.getPaddingBottom());
			//Define colors for the labels
			int tvLabel1_bg = ColorParser.parseColor(app_settings.get("app_std_label_date_bg_color"));
			int tvLabel2_bg = ColorParser.parseColor(app_settings.get("app_std_label_category_bg_color"));
			int tvLabel1_txt_color = ColorParser.parseColor(app_settings.get("app_std_label_date_text_color"));
			int tvLabel2_txt_color = ColorParser.parseColor(app_settings.get("app_std_label_category_text_color"));
			//Apply colors to the labels
			holder.tvLabel1.setBackgroundColor(tvLabel1_bg);
			holder.tvLabel2.setBackgroundColor(tvLabel2_bg);
			holder.tvLabel1.setTextColor(tvLabel1_txt_color);
			holder.tvLabel2.setTextColor(tvLabel2_txt_color);
		}
	}
	
	/**
	 * @see {@link CustomArrayAdapter#newView}
	 */
	@Override
	protected View newView(ViewGroup parent) {
		View v = mInflater.inflate(mRowLayout, parent, false);
		ViewHolder holder = new ViewHolder();
		holder.smallpic = (ImageView) v.findViewById(R.id.smallpic);
		holder.title = (TextView) v.findViewById(R.id.name);
		holder.subtitle = (TextView) v.findViewById(R.id.subtitle);
		holder.subtitleExtra = (TextView) v.findViewById(R.id.subtitle_extra);
		holder.tvLabel1 = (TextView) v.findViewById(R.id.label1);
		holder.tvLabel2 = (TextView) v.findViewById(R.id.label2);
		holder.label1Icon = (ImageView) v.findViewById(R.id.row_icon_1);
		holder.label2Icon = (ImageView) v.findViewById(R.id.row_icon_2);
		holder.label1TvIcon = (AwesomeTextView) v.findViewById(R.id.row_tvicon_1);
		holder.label2TvIcon = (AwesomeTextView) v.findViewById(R.id.row_tvicon_2);
		holder.disclosureIcon = (ImageView) v.findViewById(R.id.disclosure_icon);
		holder.rowBg = (ImageView) v.findViewById(R.id.row_bg);
		holder.rowContainer = (FrameLayout) v.findViewById(R.id.row_layout);
		holder.distance = (TextView) v.findViewById(R.id.distance);
		holder.tableLabel = (TableLayout)v.findViewById(R.id.row_details);
		

		// Set the font stylings (if any)
		// Title
		if(app_settings.containsKey("app_std_title_table_font_android")){
			Typeface tvTitleTypeface = FontManager.getInstance(mContext).getFont(app_settings.get("app_std_title_table_font_android"));
			holder.title.setTypeface(tvTitleTypeface);
		}
		// Get the title font size
		if(app_settings.containsKey("app_std_title_table_size")){
			holder.title.setTextSize(Float.valueOf(app_settings.get("app_std_title_table_size")));
		}
		// Only a start value: setCustomView sets the title colour again per view type on each
		// bind.
		holder.title.setTextColor(ColorParser.parseColor(app_settings.get("app_std_title_table_color")));


		// Subtitle
		if(app_settings.containsKey("app_std_subtitle_table_font_android")){
			String fontName = app_settings.get("app_std_subtitle_table_font_android");
			Typeface tvSubtitleTypeface = FontManager.getInstance(mContext).getFont(fontName);
			holder.subtitle.setTypeface(tvSubtitleTypeface);
		}
		// Get the subtitle font size
		if(app_settings.containsKey("app_std_subtitle_table_size")){
			holder.subtitle.setTextSize(Float.valueOf(app_settings.get("app_std_subtitle_table_size")));
		}
		holder.subtitle.setTextColor(ColorParser.parseColor(app_settings.get("app_std_subtitle_table_color")));
		
		
		//Subtitle extra
		if(app_settings.containsKey("app_std_subtitle_extra_table_font_android")){
			String fontName = app_settings.get("app_std_subtitle_extra_table_font_android");
			Typeface tvSubtitleTypeface = FontManager.getInstance(mContext).getFont(fontName);
			holder.subtitleExtra.setTypeface(tvSubtitleTypeface);
		}
		// Get the subtitle font size
		if(app_settings.containsKey("app_std_subtitle_extra_table_size")){
			holder.subtitleExtra.setTextSize(Float.valueOf(app_settings.get("app_std_subtitle_extra_table_size")));
		}
		//Get the subtitle font color
		if(app_settings.containsKey("app_std_subtitle_extra_table_color")){
			holder.subtitleExtra.setTextColor(ColorParser.parseColor(app_settings.get("app_std_subtitle_extra_table_color")));
		}		
		

		// Labels
		if(app_settings.containsKey("app_std_label_table_font_android")){
			String fontName = app_settings.get("app_std_label_table_font_android");
			Typeface tvHeaderTypeface = FontManager.getInstance(mContext).getFont(fontName);
			holder.tvLabel1.setTypeface(tvHeaderTypeface);
			holder.tvLabel2.setTypeface(tvHeaderTypeface);
		}
		
		// Set the image dimensions. Check for full width setting.
		int left_margin = 0;
		// Only an explicit "NO" selects the non-full-width margin; a missing key counts as full
		// width. Both margin keys must exist though only the left one is read. A left value of 10
		// gives 32 here or 15 below, in raw pixels, not scaled by density as the image size is.
		if(app_settings.containsKey("app_std_table_full_width") && app_settings.get("app_std_table_full_width").equalsIgnoreCase("NO")){
			// Non full width - add some extra width based on device
			if(app_settings.containsKey("app_std_table_row_right_margin_android") && app_settings.containsKey("app_std_table_row_left_margin_android")){
				left_margin = Integer.valueOf(app_settings.get("app_std_table_row_left_margin_android"))+22;
			}
		} else{
			if(app_settings.containsKey("app_std_table_row_right_margin_android") && app_settings.containsKey("app_std_table_row_left_margin_android")){
				left_margin = Integer.valueOf(app_settings.get("app_std_table_row_left_margin_android"))+5;
			}
		}
		// Image width and height are required settings in dp and are scaled to pixels by mDensity.
		RelativeLayout.LayoutParams pictureParams = new RelativeLayout.LayoutParams(Math.round(Integer.parseInt(app_settings.get("app_std_table_row_image_width"))*mDensity), Math.round(Integer.parseInt(app_settings.get("app_std_table_row_image_height"))*mDensity));
		pictureParams.setMargins(left_margin, 5, 5, 5);
		holder.smallpic.setLayoutParams(pictureParams);

		v.setTag(holder);

		return v;
	}
	
	/**
	 * @see {@link CustomArrayAdapter#bindView}
	 */
	@Override
	protected void bindView(View view, Map<String, String> currentItem) {
		//TextViews
		ViewHolder holder = (ViewHolder) view.getTag();

	    // Title
		String titleString = currentItem.get("title");
		if (Utils.isEmpty(titleString)) {
			holder.title.setVisibility(View.GONE);
		
		} else {
			holder.title.setVisibility(View.VISIBLE);
			if (app_settings.containsKey("app_std_title_table_uppercase") && app_settings.get("app_std_title_table_uppercase").equalsIgnoreCase("YES")) {
				holder.title.setText(titleString.toUpperCase());
			
			} else {
			    holder.title.setText(titleString);
			}
		}
		
	    // subtitle
		String subtitleString = currentItem.get("subtitle");
		if (Utils.isEmpty(subtitleString)) {
			holder.subtitle.setVisibility(View.GONE);
		} else {
			holder.subtitle.setVisibility(View.VISIBLE);
	    	holder.subtitle.setText(currentItem.get("subtitle"));
		}
		
		
	    // subtitle_extra
		String subtitleExtraString = currentItem.get("subtitle_extra");
		if (Utils.isEmpty(subtitleExtraString)) {
			holder.subtitleExtra.setVisibility(View.GONE);
		} else {
			holder.subtitleExtra.setVisibility(View.VISIBLE);
	    	holder.subtitleExtra.setText(subtitleExtraString);
		}
	    
	    
	    // tvLabel1
	    String label1String = currentItem.get("date");
	    String label1ExtraString = currentItem.get("date_stop");
	    
	    //Define which value we will use to set label 2;
	    String label2String;
	    if(labelIsLocation) {
	    	label2String = currentItem.get("city");
	    } else {
	    	label2String = currentItem.get("category");
	    }

	    // Hide label one if there is neither a start nor a stop date
	    if (Utils.isEmpty(label1String) && Utils.isEmpty(label1ExtraString)) {
	    	holder.tvLabel1.setVisibility(View.GONE);
	    	holder.label1Icon.setVisibility(View.GONE);
	    	holder.label1TvIcon.setVisibility(View.GONE);
	       
	    } else {
	    	
			if(hasLabelImage) { //depending on if we have label Images or not, we set the icons as gone or visible
				
				holder.label1Icon.setVisibility(View.VISIBLE);
				holder.label1TvIcon.setVisibility(View.GONE);
			
			} else {
				holder.label1Icon.setVisibility(View.GONE);
				holder.label1TvIcon.setVisibility(View.VISIBLE);
				//Just in case, we set gravity properties for this case, so if there is no label2Icon, the element will be aligned correctly
				holder.tvLabel1.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				holder.label1TvIcon.setGravity(Gravity.BOTTOM | Gravity.LEFT);
			}
			holder.tvLabel1.setVisibility(View.VISIBLE);
			
			String dateText = "";
			
			//EVENTS SPECIFIC LOGIC
			//If the application is using Events Module.
			//If the page title is passed and it's not the Ocurrent Tab. If it is Ocurrent then it'll show the date_stop instead
			if(Utils.isNotEmpty(mPageTitle)){
				//Get the Occurrent Tab title;
				String occurantTitle = mContext.getString(R.string.app_events_tab_name_ocurrent);
				
				//If the label string is not null or empty and the pageTitle are not occurrent items
				if ((Utils.isNotEmpty(label1String) && !mPageTitle.equalsIgnoreCase(occurantTitle)))
				{
					//Get the time and date in the corresponding language
					dateText = TimeDateUtils.formatDateWithLocale2 (label1String, mContext);
				} else if((Utils.isNotEmpty(label1ExtraString) && mPageTitle.equalsIgnoreCase(occurantTitle))) {
					//Get the time and date in the corresponding language
					dateText = mContext.getString(R.string.until)+" "+TimeDateUtils.formatDateWithLocale2 (label1ExtraString, mContext);
				} 		
			} else {
					//Get the time and date in the corresponding language
					if ((Utils.isNotEmpty(label1String)))
						dateText = TimeDateUtils.formatDateWithLocale2 (label1String, mContext);
			}
			holder.tvLabel1.setText(dateText);
			if (Utils.isEmpty(dateText)) {
				holder.tvLabel1.setVisibility(View.GONE);
				holder.label1Icon.setVisibility(View.GONE);
				holder.label1TvIcon.setVisibility(View.GONE);
			}
	    }
	    
	    // tvlabel2
	    if (Utils.isEmpty(label2String)) {
	    	holder.tvLabel2.setVisibility(View.GONE);
	    	holder.label2Icon.setVisibility(View.GONE);
	    	holder.label2TvIcon.setVisibility(View.GONE);
	    } else {
			if (hasLabelImage) { //depending on if we have label icons or not, we set the icons to be gone or visible
				holder.label2Icon.setVisibility(View.VISIBLE);
				holder.label2TvIcon.setVisibility(View.GONE);
			} else {
				holder.label2Icon.setVisibility(View.GONE);
				holder.label2TvIcon.setVisibility(View.VISIBLE);
				holder.tvLabel2.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				holder.label2TvIcon.setGravity(Gravity.BOTTOM | Gravity.LEFT);
			}
			holder.tvLabel2.setVisibility(View.VISIBLE);
			// Lower-cased and then capitalised word by word, so "NEW YORK" shows as "New York".
			holder.tvLabel2.setText(WordUtils.capitalize(label2String.toLowerCase()));
	    }
	    

		//Check if the iconless label setting is enabled
		if((app_settings.containsKey("iconless_label_settings")&&app_settings.get("iconless_label_settings").equalsIgnoreCase("YES"))) {
    		//Proceed to get rid of the predefined icons
    		holder.label1Icon.setVisibility(View.GONE);
			holder.label2Icon.setVisibility(View.GONE);
			holder.label1TvIcon.setVisibility(View.GONE);
			holder.label2TvIcon.setVisibility(View.GONE);
			//Set a margin so the labels don't touch
			TableRow.LayoutParams dateParams = (TableRow.LayoutParams) holder.tvLabel1.getLayoutParams();
			// The label's parent must give TableRow.LayoutParams, or this cast fails.
			dateParams.setMargins(0, 0, 5, 0); 
			holder.tvLabel1.setLayoutParams(dateParams);
			//Define colors for the labels
			int tvLabel1_txt_color = ColorParser.parseColor(app_settings.get("app_std_label_date_text_color"));
			int tvLabel1_bg = ColorParser.parseColor(app_settings.get("app_std_label_date_bg_color"));
			int tvLabel2_txt_color = ColorParser.parseColor(app_settings.get("app_std_label_category_text_color"));
			int tvLabel2_bg = ColorParser.parseColor(app_settings.get("app_std_label_category_bg_color"));
			//Apply colors to the labels
			holder.tvLabel1.setTextColor(tvLabel1_txt_color);
			holder.tvLabel1.setBackgroundColor(tvLabel1_bg);
			holder.tvLabel2.setTextColor(tvLabel2_txt_color);
			holder.tvLabel2.setBackgroundColor(tvLabel2_bg);
			//Setup padding for the standard labels
			holder.tvLabel1.setPadding(5,3,5,3);
			holder.tvLabel2.setPadding(5,3,5,3);
		}
	    
	 // Set the row backgrounds
		boolean setBgColor = false;
		// Same view type used to index the icon lists, so the row background matches the row's
		// colours.
		int type = this.getItemViewType(position);
		if(rowBackgrounds.size() > 0){
			BitmapDrawable drawable = rowBackgrounds.get(type);
			if(drawable != null){
				// If there is a subtitle_extra set, we need to account for
				// the font size used. (Fixed height bg would cut subtext off)
				if(currentItem.containsKey("subtitle_extra")){
					// Only when both subtitle lines are filled is the background stretched by 15
					// dp: at density 2.0 that adds 30 px. If mDensity is not positive, 15 px are
					// added unscaled.
					if(Utils.isNotEmpty(currentItem.get("subtitle")) && Utils.isNotEmpty(currentItem.get("subtitle_extra"))){
						Bitmap originalBitmap = drawable.getBitmap();
						int newHeight = 15;
						if(mDensity > 0){
							newHeight = Math.round(newHeight*mDensity);
						}
						// Stretch the background by the extra height
						BitmapDrawable newbdrawable = new BitmapDrawable(mContext.getApplicationContext().getResources(), Bitmap.createScaledBitmap(originalBitmap, originalBitmap.getWidth(), originalBitmap.getHeight()+newHeight, true));
						holder.rowBg.setImageDrawable(newbdrawable);
					} else{
						holder.rowBg.setImageDrawable(drawable);
					}
				} else{
					holder.rowBg.setImageDrawable(drawable);
				}
			} else{
				// We didn't have a background at this type position
				setBgColor = true;
			}
		}
		// Falls back to the type's colour drawable when there are no background images, or none at
		// this type's slot.
		if(rowBackgrounds.size() == 0 || setBgColor == true){
			// Set the background color since we'll display that instead
			ColorDrawable drawable = colorDrawables[type];
			drawable.setAlpha(alpha);
			holder.rowContainer.setBackgroundDrawable(drawable);
		}
		
		//Set Disclosure stuff by default
		boolean showDisClosure = true;
		
		// Distance and disclosure
		//If the distance is different than 0, 0.0 or 0.00, we proceed to show it instead of the disclosure
		if(hasNet && wantGPS && gpsTracker != null && (gpsTracker.getLatitude() != 0 || gpsTracker.getLongitude() != 0) && !Utils.isEmpty(currentItem.get("distance")) && currentItem.containsKey("distance") && !currentItem.get("distance").equals("0") && !currentItem.get("distance").equals("0.0") && !currentItem.get("distance").equals("0.00")) {
			 showDisClosure = false;
		}
		
		//Let's check the current disclosure visibility status
		if(showDisClosure) { //If we don't have a distance, let's display the Disclosure Visibility
			//Check if we have a disclosure set
			setPairVisibility (holder, "disclosure");
		} else { //Otherwise try to show the distance
			String distance = currentItem.get("distance");
			setPairVisibility (holder, "disclosure");
		
			//If the distance key is not wrong, and not empty
			//If the distance string contains comas it is not a real distance string, so we don't print it
			if(Utils.isNotEmpty(distance) && !distance.contains(",")) {
				//Finally ,as a safe case, we use a Exception to prevent failed distance strings.
				BigDecimal bDistance;
				try{
					bDistance = new BigDecimal(distance);
					
					//We use the Round Util
					bDistance = NumberUtils.round(bDistance, 2, true);
					
					//Get's the final string
					distance = bDistance.toString();
					
					//If we had no exception, we put in the distance textview the distance that we're going to show in the list.
					holder.distance.setText(distance+" Km");
					
					//If we have a correct distance we change the visibility of the other view
					setPairVisibility (holder, "distance");
				}catch(NumberFormatException nfe){
					nfe.printStackTrace();
				}
			}
		}
		
		//If the distance is shown, we set the colors and font configuration
		if (holder.distance.getVisibility() == View.VISIBLE) {
			
			//Changes the color of the Text if the app_settings has it
	    	if(app_settings.containsKey("app_std_distance_color")) holder.distance.setTextColor(ColorParser.parseColor(app_settings.get("app_std_distance_color")));
	    	//Changes the Size of the Text if the app_settings has it
	    	if(app_settings.containsKey("app_std_distance_size")) holder.distance.setTextSize(Float.valueOf(app_settings.get("app_std_distance_size")));
	    	
	    	//Set new margins for the distance text
			RelativeLayout.LayoutParams distanceParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			
			// Without this setting the distance keeps the layout it had from the row XML or an
			// earlier bind.
			if(app_settings.containsKey("app_std_table_row_right_margin_distance")) { //Check if the app settings have this property
				int distance_right_margin = Integer.valueOf(app_settings.get("app_std_table_row_right_margin_distance"));
				
				distanceParams.setMargins(0, 0, distance_right_margin, 0);
				distanceParams.addRule(RelativeLayout.BELOW, R.id.name);
				distanceParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				
				holder.distance.setPadding(5, 5, 5, 5);
				
				holder.distance.setLayoutParams(distanceParams);
			}
			
		}
		
		
		//Relative to the subtitle and the table_label placement		
		RelativeLayout.LayoutParams subtitleParams = (RelativeLayout.LayoutParams) holder.subtitle.getLayoutParams();
		
		subtitleParams.addRule(RelativeLayout.ALIGN_LEFT,R.id.name);
		subtitleParams.addRule(RelativeLayout.BELOW, R.id.name);
		
		// Keeps the subtitle clear of whichever right-side view is visible. The params are reused
		// from the view, so rules from an earlier bind remain unless replaced here.
		if(holder.distance.getVisibility() == View.VISIBLE) {
			subtitleParams.addRule(RelativeLayout.LEFT_OF, R.id.distance);
		} else if(holder.disclosureIcon.getVisibility() == View.VISIBLE) {
			subtitleParams.addRule(RelativeLayout.LEFT_OF, R.id.disclosure_icon);
		}
		holder.subtitle.setLayoutParams(subtitleParams);
		
		//table_label already have default parameters assigned in the xml, so now we just need to assign the specific rules
		RelativeLayout.LayoutParams labelParams = (RelativeLayout.LayoutParams) holder.tableLabel.getLayoutParams();
		labelParams.addRule(RelativeLayout.ALIGN_LEFT,R.id.name);
		labelParams.addRule(RelativeLayout.BELOW, R.id.subtitle);
		
		// Same placement as the subtitle so the label table and subtitle share one right edge.
		if(holder.distance.getVisibility() == View.VISIBLE) {
			labelParams.addRule(RelativeLayout.LEFT_OF, R.id.distance);
		} else if(holder.disclosureIcon.getVisibility() == View.VISIBLE) {
			labelParams.addRule(RelativeLayout.LEFT_OF, R.id.disclosure_icon);
		}
		
		holder.tableLabel.setLayoutParams(labelParams);
		
    	
	    //Image
		String imageUrl = "";
	    // Every item must carry an "image" key, since a missing one makes trim() throw.
	    String imgSmall = currentItem.get("image").trim();
	    if(imgSmall.length() > 0){
	    	// Pixel size scaled by density with a trailing "c": width and height 60 at density 1.5
	    	// give "90x90c". The URL is base_cdn, userid, "/", size, "/", image.
	    	String imageSize = String.valueOf(Math.round(Integer.parseInt(app_settings.get("app_std_table_row_image_width"))*mDensity))+"x"+String.valueOf(Math.round(Integer.parseInt(app_settings.get("app_std_table_row_image_height"))*mDensity))+"c";
			imageUrl = app_settings.get("base_cdn")+app_settings.get("userid")+"/"+imageSize+"/"+imgSmall;
			// Set the small pic border if we're using a border
			if (app_settings.get("app_std_img_border_color").equals("clear")) {
				holder.smallpic.setBackgroundColor(Color.TRANSPARENT);
			} else {
				holder.smallpic.setBackgroundColor(ColorParser.parseColor(app_settings.get("app_std_img_border_color")));
			}
	    } else {
	    	holder.smallpic.setBackgroundColor(0);
	    }
	    
	    // An empty imageUrl makes the loader show this app icon through showImageForEmptyUri.
	    BitmapDrawable loadingImage = ImageUtils.getAppIcon(mContext);
	    
	    DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(loadingImage)
			.resetViewBeforeLoading(true)
			.delayBeforeLoading(500)
			.cacheInMemory(false)
			.cacheOnDisc(true)
			.build();
	    
	    mImageLoader.displayImage(imageUrl, holder.smallpic, options, new ImageLoadingListener() {
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				
			}
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				
			}
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				
			}
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				
			}
		}, new ImageLoadingProgressListener() {
			@Override
			public void onProgressUpdate(String imageUri, View view, int current, int total) {
				
			}
		});
	}
	
	/**
	 * Sets the visibility of the disclosure or the distance based on status
	 * @param holder ViewHolder object
	 * @param status - Text defining different states. Please check the case named parameters
	 */
	private void setPairVisibility(ViewHolder holder, String status) {
		
		// An empty status falls back to showing the disclosure; any other unknown status changes
		// nothing.
		if(Utils.isNotEmpty(status)) {
			//Check if the status involves the disclosure
			if (status.equalsIgnoreCase("disclosure")){
				holder.disclosureIcon.setVisibility(View.VISIBLE);
				holder.distance.setVisibility(View.GONE);
			//Check if the status involves the distance
			} else if(status.equalsIgnoreCase("distance")) {
				holder.disclosureIcon.setVisibility(View.GONE);
				holder.distance.setVisibility(View.VISIBLE);
			}
		//If it's empty then the default setting is show the disclosure
		} else {
			setPairVisibility(holder, "disclosure");
		}
	}
	
	/**
	 * Row view lookups done once in newView and reused on each bind of a recycled row.
	 */
	private static class ViewHolder {
		TextView title;
		TextView subtitle;
		TextView subtitleExtra;
		TextView tvLabel1;
		TextView tvLabel2;
		ImageView smallpic;
		ImageView label1Icon;
		ImageView label2Icon;
		AwesomeTextView label1TvIcon;
		AwesomeTextView label2TvIcon;
		ImageView disclosureIcon;
		ImageView rowBg;
		FrameLayout rowContainer;
		TextView distance;
		TableLayout tableLabel;
	}

	/**
	 * @see {@link CustomArrayAdapter#resolveLayoutItems}
	 */
	@Override
	public Object resolveLayoutItems(Object holder, View view) {
		// Always null for this adapter.
		return null;
	}
}
