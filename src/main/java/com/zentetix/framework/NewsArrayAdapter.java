/*
 * Builds and fills list rows for news items, where each item is a map of string fields (title,
 * subtitle, date, category, distance, image, uniqueid) and the row styling comes from the global
 * IPConstants.app_settings map. getView calls newView when no recycled row is given. newView
 * inflates the layout, caches the child views in a ViewHolder stored as the row's plain tag, and
 * applies fonts, sizes and margins once per row. setCustomView then applies per-type colors,
 * backgrounds and icons on every bind and finishes by calling bindView, which fills the text, the
 * label visibility, the distance-or-disclosure choice and the thumbnail load. The label icon lists
 * that init fills are indexed by the row's view type and shared by all rows.
 */
package com.zentetix.framework;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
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

/**
 * Rows are recycled by the list, so every bind step sets visibility explicitly in both branches
 * rather than relying on the inflated defaults.
 */
public final class NewsArrayAdapter extends CustomArrayAdapter {

	/**
	 * Index 0 holds the calendar icon, and index 1 the alternate when its setting exists;
	 * setCustomView picks the entry by the row's view type.
	 */
	private ArrayList<BitmapDrawable> dateIcons = new ArrayList<BitmapDrawable>();
	/**
	 * Same layout as dateIcons, built from the category icon settings.
	 */
	private ArrayList<BitmapDrawable> categoryIcons = new ArrayList<BitmapDrawable>();

	/**
	 * Constructor
	 * @param context
	 * @param layout
	 * @param data
	 */
	public NewsArrayAdapter(Context context, int layout, CopyOnWriteArrayList<ConcurrentHashMap<String, String>> data) {
		super(context, layout, data,"");
		// Loads the label icons once here, so each later bind only picks a ready drawable instead
		// of decoding one per row.
		init();
	}

	/**
	 * @param context
	 * @param layout
	 * @param data
	 * @param wantGps
	 * @param hasNet
	 * @param gps
	 */
	public NewsArrayAdapter(Context context, int layout, CopyOnWriteArrayList<ConcurrentHashMap<String, String>> data, 
			boolean wantGps, boolean hasNet, GPSTracker gps) {
		super(context, layout, data, wantGps, hasNet, gps, "");
		// bindView reads the inherited hasNet, wantGPS and gpsTracker fields to choose between the
		// distance label and the disclosure icon.
		init();
	}
	
	@Override
	public void init() {
		// With label images off, both lists stay empty, and setCustomView falls back to the font
		// icons. The primary icon is always added before the alternate, so each list ends up
		// holding one or two entries.
		if (hasLabelImage) {
			dateIcons.add((BitmapDrawable) BitmapLoader.getImage(IPConstants.app_settings.get("app_calendar_svc_ico"),mContext));
			categoryIcons.add((BitmapDrawable) BitmapLoader.getImage(IPConstants.app_settings.get("app_category_svc_ico"),mContext));
			if(IPConstants.app_settings.containsKey("app_calendar_svc_ico_alternate")){
				dateIcons.add((BitmapDrawable) BitmapLoader.getImage(IPConstants.app_settings.get("app_calendar_svc_ico_alternate"),mContext));
			}
			if(IPConstants.app_settings.containsKey("app_category_svc_ico_alternate")){
				categoryIcons.add((BitmapDrawable) BitmapLoader.getImage(IPConstants.app_settings.get("app_category_svc_ico_alternate"),mContext));
			}
				
		}
	}
	
	/* (non-Javadoc)
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The row's data is read before the view is built, because setCustomView and bindView both
		// need it.
		ConcurrentHashMap<String, String> currentItem = mDataSet.get(position);
		if (convertView == null) convertView = newView(parent);
		int type = getItemViewType(position);
		setCustomView(convertView, type, currentItem);
		// Using a keyed tag keeps the item id apart from the ViewHolder, which newView stores as
		// the plain tag, so neither overwrites the other.
		convertView.setTag(R.id.uniqueid, currentItem.get("uniqueid"));
		return convertView;
	}

	/**
	 * Customize the view
	 */
	@Override
	protected void setCustomView(View v, int type,Map<String, String> currentItem) {
		// The holder exists only on views built by newView, so any view passed here must have come
		// from it.
		ViewHolder holder = (ViewHolder) v.getTag();
		
		//set text color of views inside the template
		if (title_colors.length > type) holder.title.setTextColor(title_colors[type]);
		if (subtitle_colors.length > type) holder.subtitle.setTextColor(subtitle_colors[type]);
		if (label_colors.length > type) {holder.date.setTextColor(label_colors[type]);holder.category.setTextColor(label_colors[type]);}
		if(listLabelColors.size() > type){
			holder.dateTvIcon.setIconColor( listLabelColors.get(type).intValue() );
			holder.categoryTvIcon.setIconColor( listLabelColors.get(type).intValue() );
		}
		
		// Without a preset drawable, a rounded background is built from three settings, and all
		// three must be present or the background is left as it is. The local drawable shadows the
		// field, so it is rebuilt on every bind.
		if(distanceBg != null ){
			holder.distance.setBackgroundDrawable(distanceBg);
		}else{
			if (IPConstants.app_settings.containsKey("app_std_distance_border_radius")
					&& IPConstants.app_settings.containsKey("app_std_distance_bg_color")
					&& IPConstants.app_settings.containsKey("app_std_distance_border_color")) {
				float radius = Float.parseFloat(IPConstants.app_settings.get("app_std_distance_border_radius"));
				int fill = ColorParser.parseColor(IPConstants.app_settings.get("app_std_distance_bg_color"));
				int stroke = ColorParser.parseColor(IPConstants.app_settings.get("app_std_distance_border_color"));
					
				GradientDrawable distanceBg = CustomGradientDrawable.getShapedDrawable(radius, fill, stroke, 1,null);
				holder.distance.setBackgroundDrawable( distanceBg );
	
			}
		}
		
		// Set when the background list has an entry for this type that is null, so that the color
		// fallback below also covers that case.
		boolean isNullBg = false;
		if (rowBackgrounds.size() > 0) {
			//get row background image
			BitmapDrawable bitmap = rowBackgrounds.get(type);
			if (bitmap != null) {
				holder.rowBg.setImageDrawable(bitmap);
			}else{
				isNullBg = true;
			}
		}
		
		// The color fallback goes on the container, not the image view. Its alpha is applied to
		// the ColorDrawable taken from the array, so every row of that type shares it.
		if ((rowBackgrounds.size() == 0) || isNullBg) {
			ColorDrawable color = colorDrawables[type];
			color.setAlpha(alpha);
			holder.rowContainer.setBackgroundDrawable(color);			
		}
		
		// Image icons are used only when label images are enabled and were loaded. Otherwise the
		// font icon is set by key at size 13.
		if (hasLabelImage && dateIcons.size() > 0) {
			holder.dateIcon.setImageDrawable(dateIcons.get(type));
		}else{
			holder.dateTvIcon.setIconByKey("icon_date_calendar");
			holder.dateTvIcon.setIconSize(13);
		}
		if (hasLabelImage && categoryIcons.size() > 0) { 
			holder.categoryIcon.setImageDrawable(categoryIcons.get(type));
		}else{
			holder.categoryTvIcon.setIconByKey("icon_category");
			holder.categoryTvIcon.setIconSize(13);
		}
		// The disclosure icon image is picked by view type, just like the row backgrounds.
		if (disclosureIcons.size() > 0) {
			holder.disclosureIcon.setImageDrawable(disclosureIcons.get(type));	
		}

		// Binding comes last, so the label colors that bindView sets in iconless mode override the
		// per-type label colors set above.
		bindView(v, currentItem);
	}

	/* (non-Javadoc)
	 * @see com.zentetix.framework.CustomArrayAdapter#newView(android.view.ViewGroup)
	 */
	@Override
	protected View newView(ViewGroup parent) {
		// The layout is inflated against the parent so its layout params resolve, but it is not
		// attached; the list adds the row itself.
		View v = mInflater.inflate(mRowLayout, parent, false);
		ViewHolder holder = new ViewHolder();
		
		holder.smallpic = (ImageView) v.findViewById(R.id.smallpic);
		holder.title = (TextView) v.findViewById(R.id.name);
		holder.subtitle = (TextView) v.findViewById(R.id.subtitle);
		
		holder.date = (TextView) v.findViewById(R.id.date);
		holder.category = (TextView) v.findViewById(R.id.category);
		holder.dateIcon =  (ImageView) v.findViewById(R.id.row_icon_1);
		holder.categoryIcon =  (ImageView)v.findViewById(R.id.row_icon_2);
		
		holder.dateTvIcon = (AwesomeTextView) v.findViewById(R.id.row_tvicon_1);
		holder.categoryTvIcon = (AwesomeTextView) v.findViewById(R.id.row_tvicon_2);
		
		holder.disclosureIcon = (ImageView) v.findViewById(R.id.disclosure_icon);
		holder.rowBg = (ImageView) v.findViewById(R.id.row_bg);
		holder.rowContainer = (FrameLayout) v.findViewById(R.id.row_layout);
		holder.distance = (TextView) v.findViewById(R.id.distance);
		holder.tableLabel = (TableLayout) v.findViewById(R.id.row_details);
		
		if(IPConstants.app_settings.containsKey("app_std_title_table_font_android")){
			Typeface tvTitleTypeface = FontManager.getInstance(mContext).getFont(IPConstants.app_settings.get("app_std_title_table_font_android"));
			holder.title.setTypeface(tvTitleTypeface);
		}
		
		if(IPConstants.app_settings.containsKey("app_std_title_table_size")){
			holder.title.setTextSize(Float.valueOf(IPConstants.app_settings.get("app_std_title_table_size")));
		}
		
		// Title and subtitle colors set here are only defaults; setCustomView replaces them when
		// title_colors or subtitle_colors has an entry for the row's type.
		holder.title.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_title_table_color")));
		
		
		// A font that fails to load is only logged, and the subtitle keeps its default typeface.
		if(IPConstants.app_settings.containsKey("app_std_subtitle_table_font_android")){
			try {
				Typeface tvSubtitleTypeface = FontManager.getInstance(mContext).getFont(IPConstants.app_settings.get("app_std_subtitle_table_font_android"));
				holder.subtitle.setTypeface(tvSubtitleTypeface);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if(IPConstants.app_settings.containsKey("app_std_subtitle_table_size")){
			holder.subtitle.setTextSize(Float.valueOf(IPConstants.app_settings.get("app_std_subtitle_table_size")));
		}
		
		holder.subtitle.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_subtitle_table_color")));
		
		
		// Date and category share one label typeface.
		if(IPConstants.app_settings.containsKey("app_std_label_table_font_android")){
			try {
				Typeface tvHeaderTypeface = FontManager.getInstance(mContext).getFont(IPConstants.app_settings.get("app_std_label_table_font_android"));
				holder.date.setTypeface(tvHeaderTypeface);
				holder.category.setTypeface(tvHeaderTypeface);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// *** Settings for margins ***
		int left_margin = 0;
		int right_margin = 0;
		// When the full width setting is "NO" (any case), the configured margins gain 20 on the
		// right and 22 on the left. Otherwise, including when the setting is absent, they gain 5
		// each. For example, both margins set to 10 give left 32 and right 30, or 15 and 15. A
		// missing margin key leaves that margin at 0.
		if (IPConstants.app_settings.containsKey("app_std_table_full_width") && IPConstants.app_settings.get("app_std_table_full_width").equalsIgnoreCase("NO")) {
			if (IPConstants.app_settings.containsKey("app_std_table_row_right_margin_android")) {
				right_margin = Integer.valueOf(IPConstants.app_settings.get("app_std_table_row_right_margin_android")) + 20;
			}
			if (IPConstants.app_settings.containsKey("app_std_table_row_left_margin_android")) {
				left_margin = Integer.valueOf(IPConstants.app_settings.get("app_std_table_row_left_margin_android")) + 22;
			}
		} else {
			if (IPConstants.app_settings.containsKey("app_std_table_row_right_margin_android")) {
				right_margin = Integer.valueOf(IPConstants.app_settings.get("app_std_table_row_right_margin_android")) + 5;
			}
			if (IPConstants.app_settings.containsKey("app_std_table_row_left_margin_android")) {
				left_margin = Integer.valueOf(IPConstants.app_settings.get("app_std_table_row_left_margin_android")) + 5;
			}
		}
				
		// *** Settings for image ***
		RelativeLayout.LayoutParams pictureParams = new RelativeLayout.LayoutParams( //
				Math.round(Integer.parseInt(IPConstants.app_settings.get("app_std_table_row_image_width")) * mDensity), //
				Math.round(Integer.parseInt(IPConstants.app_settings.get("app_std_table_row_image_height")) * mDensity) );
		// The size settings are scaled by screen density and rounded. For example, width 60 at
		// density 1.5 gives 90 px. Only the left margin is configurable; the other three are fixed
		// at 5.
		pictureParams.setMargins(left_margin, 5, 5, 5);
		holder.smallpic.setLayoutParams(pictureParams);

		// *** Settings for right icon with margins ***
		RelativeLayout.LayoutParams disclosureParams = (RelativeLayout.LayoutParams) holder.disclosureIcon.getLayoutParams();
		disclosureParams.setMargins(10, 0,right_margin,0);
		holder.disclosureIcon.setLayoutParams(disclosureParams);

		// setCustomView and bindView both read this tag back, so the holder must be stored before
		// the view is returned.
		v.setTag(holder);
		return v;
	}

	/* (non-Javadoc)
	 * @see com.zentetix.framework.CustomArrayAdapter#bindView(android.view.View, java.util.Map)
	 */
	@Override
	protected void bindView(View view, Map<String, String> currentItem) {
		// A missing title is treated as empty, so setText always gets a string.
		ViewHolder holder = (ViewHolder) view.getTag();

		// Get title from dataset and display it
		String title = currentItem.get("title");
		if (title == null) title = "";
		
		// Uppercasing happens only when the setting equals "YES" in any case; the stored title is
		// left unchanged.
		if(IPConstants.app_settings.containsKey("app_std_title_table_uppercase") 
				&& IPConstants.app_settings.get("app_std_title_table_uppercase").equalsIgnoreCase("YES")){
			holder.title.setText(title.toUpperCase());
		}else{
			holder.title.setText(title);
		}

		String subtitleString = currentItem.get("subtitle");
		if ( subtitleString == null) subtitleString = "";
		
		// Visibility is set in both branches because a recycled row may still carry the state of
		// an earlier item.
		if(subtitleString.length() == 0){
			holder.subtitle.setVisibility(View.GONE);
		}else{
			holder.subtitle.setVisibility(View.VISIBLE);
			holder.subtitle.setText(subtitleString);
		}
			
		// Get date and category from dataset and display them with their icons
		String date = currentItem.get("date");
		if (date == null) date = "";
		// Trimming first means a date made only of spaces counts as empty and hides the label.
		date = date.trim();

		String category = currentItem.get("category");
		if (category == null) category = "";
		category = category.trim();

		// An empty date hides its text and both of its icon views. Otherwise hasLabelImage decides
		// whether the image icon or the font icon shows.
		if (Utils.isEmpty(date)) {
			holder.date.setVisibility(View.GONE);
			holder.dateIcon.setVisibility(View.GONE);
			holder.dateTvIcon.setVisibility(View.GONE);
		} else {
			if (hasLabelImage) {
				holder.dateIcon.setVisibility(View.VISIBLE);
				holder.dateTvIcon.setVisibility(View.GONE);
			} else {
				holder.dateIcon.setVisibility(View.GONE);
				holder.dateTvIcon.setVisibility(View.VISIBLE);
				holder.date.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT );
				holder.dateTvIcon.setGravity(Gravity.BOTTOM | Gravity.LEFT);
			}
			holder.date.setVisibility(View.VISIBLE);
			// The raw date string is handed to TimeDateUtils for locale formatting.
			holder.date.setText(TimeDateUtils.formatDateWithLocale2(date, mContext));
		}

		// Category follows the same rules as date, except that its text is shown with capitalized
		// first letters instead of a date format.
		if (Utils.isEmpty(category)) {
			holder.category.setVisibility(View.GONE);
			holder.categoryIcon.setVisibility(View.GONE);
			holder.categoryTvIcon.setVisibility(View.GONE);
		} else {
			if (hasLabelImage) {
				holder.categoryIcon.setVisibility(View.VISIBLE);
				holder.categoryTvIcon.setVisibility(View.GONE);
			} else {
				holder.categoryIcon.setVisibility(View.GONE);
				holder.categoryTvIcon.setVisibility(View.VISIBLE);
				holder.category.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT );
				holder.categoryTvIcon.setGravity(Gravity.BOTTOM | Gravity.LEFT);
			}
			holder.category.setVisibility(View.VISIBLE);
			holder.category.setText(Utils.capitalizeFirstLetters(category));
		}
		
		// Iconless mode hides all four icon views, whatever the branches above chose, and instead
		// styles date and category as padded colored labels from their own settings.
		if(IPConstants.app_settings.containsKey("iconless_label_settings") 
				&& IPConstants.app_settings.get("iconless_label_settings").equalsIgnoreCase("YES")){
			holder.dateIcon.setVisibility(View.GONE);
			holder.categoryIcon.setVisibility(View.GONE);
			holder.dateTvIcon.setVisibility(View.GONE);
			holder.categoryTvIcon.setVisibility(View.GONE);
			
			// The cast relies on the date label sitting inside a TableRow within the row's details
			// table.
			TableRow.LayoutParams dateParams = (TableRow.LayoutParams)holder.date.getLayoutParams();
			dateParams.setMargins(0, 0, 5, 0);
			holder.date.setLayoutParams(dateParams);
			
			String color_s = IPConstants.app_settings.get("app_std_label_date_text_color");
			int color = ColorParser.parseColor(color_s);
			holder.date.setTextColor(color);
			holder.date.setBackgroundColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_label_date_bg_color")));
			holder.category.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_label_category_text_color")));
			holder.category.setBackgroundColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_label_category_bg_color")));
			
			holder.date.setPadding(5, 3, 5, 3);
			holder.category.setPadding(5, 3, 5, 3);
		}

		/*
		 * Case 1: if we don't want Gps OR isn't available then Show disclosure Case 2: if we want Gps AND it's available BUT
		 * distance all together NOT Available then Show disclosure
		 * 
		 * Show distance otherwise
		 */
		boolean showDisClosure;
		// Because && binds tighter than ||, the last test reads (latitude == 0 && longitude == 0).
		// So a tracker that reports 0,0 counts as having no position, and the disclosure icon is
		// shown.
		if (!hasNet || !wantGPS || gpsTracker == null || gpsTracker.getLatitude() == 0 && gpsTracker.getLongitude() == 0) {
			showDisClosure = true;
		} else if (Utils.isEmpty(currentItem.get("distance")) || !currentItem.containsKey("distance") 
				|| currentItem.get("distance").equals("0") || currentItem.get("distance").equals("0.0")
				|| currentItem.get("distance").equals("0.00")) {
			// The zero checks compare exact strings, so "0", "0.0" and "0.00" fall back to the
			// disclosure icon, while "0.000" goes on to the parse below.
			showDisClosure = true;
		} else showDisClosure = false;

		if (showDisClosure) {
			setPairVisibility(holder, "disclosure");
		} else {
			String distance = currentItem.get("distance");
			// A distance that contains a comma, or that BigDecimal cannot parse, shows the
			// disclosure icon instead.
			setPairVisibility(holder, "disclosure");
			if( Utils.isNotEmpty(distance) && !distance.contains(",") ){
				try {
					// The distance is rounded to two decimals by NumberUtils.round, so "3.14159"
					// shows as "3.14 Km". The switch to the distance label happens only after the
					// parse succeeds.
					distance = NumberUtils.round(new BigDecimal(distance), 2, true).toString();
					holder.distance.setText(distance + " Km");
					setPairVisibility(holder, "distance");
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}

		// Distance styling runs only when the label is showing. Its layout params are replaced
		// only when the distance right margin setting exists, which places it below the title and
		// against the parent's right edge.
		if(holder.distance.getVisibility() == View.VISIBLE) {
			if(IPConstants.app_settings.containsKey("app_std_distance_color")) 
				holder.distance.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_distance_color")));

			if(IPConstants.app_settings.containsKey("app_std_distance_size")) 
				holder.distance.setTextSize(Float.valueOf(IPConstants.app_settings.get("app_std_distance_size")));

			RelativeLayout.LayoutParams distanceParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
			if(IPConstants.app_settings.containsKey("app_std_table_row_right_margin_distance")) {

				int distance_right_margin = Integer.valueOf( IPConstants.app_settings.get("app_std_table_row_right_margin_distance"));
				distanceParams.setMargins(0, 0, distance_right_margin,0); 			

				distanceParams.addRule(RelativeLayout.BELOW, R.id.name);
				distanceParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				holder.distance.setPadding(5,5,5,5);
				holder.distance.setLayoutParams(distanceParams);
			}
		}
		
		// Since setPairVisibility runs on every bind, exactly one of distance and disclosure is
		// visible. On recycled rows, addRule replaces the earlier LEFT_OF anchor, so the subtitle
		// always stops at whichever one shows.
		RelativeLayout.LayoutParams subtitleParams = (RelativeLayout.LayoutParams) holder.subtitle.getLayoutParams();
		subtitleParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.name);	
		subtitleParams.addRule(RelativeLayout.BELOW, R.id.name);
		if (holder.distance.getVisibility() == View.VISIBLE) {
			subtitleParams.addRule(RelativeLayout.LEFT_OF, R.id.distance);
		} else if (holder.disclosureIcon.getVisibility() == View.VISIBLE) {
			subtitleParams.addRule(RelativeLayout.LEFT_OF, R.id.disclosure_icon);
		}
		holder.subtitle.setLayoutParams(subtitleParams);
		
		// The label table gets the same anchoring as the subtitle, but sits below the subtitle
		// instead of the title.
		RelativeLayout.LayoutParams labelParams = (RelativeLayout.LayoutParams) holder.tableLabel.getLayoutParams();
		labelParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.name);
		labelParams.addRule(RelativeLayout.BELOW, R.id.subtitle);
		if (holder.distance.getVisibility() == View.VISIBLE) {
			labelParams.addRule(RelativeLayout.LEFT_OF, R.id.distance);
		} else if (holder.disclosureIcon.getVisibility() == View.VISIBLE) {
			labelParams.addRule(RelativeLayout.LEFT_OF, R.id.disclosure_icon);
		}
		
		holder.tableLabel.setLayoutParams(labelParams);

		// An empty image field leaves the URL empty, and the loader then shows the app icon set
		// through showImageForEmptyUri.
		String imageUrl = "";
		String imgSmall = currentItem.get("image");
		if (imgSmall == null) imgSmall = "";
		imgSmall = imgSmall.trim();

		if (Utils.isNotEmpty(imgSmall)) {

			// The size segment uses the same density scaling as newView. For example, 60 by 40 at
			// density 1.5 gives "90x60c", and the URL becomes base_cdn, then userid, then
			// "/90x60c/" and the image name.
			String imageSize = String.valueOf(Math.round(Integer.parseInt(IPConstants.app_settings.get("app_std_table_row_image_width")) * mDensity)) 
					+ "x" 
					+ String.valueOf(Math.round(Integer.parseInt(IPConstants.app_settings.get("app_std_table_row_image_height")) * mDensity)) 
					+ "c";
			imageUrl = IPConstants.app_settings.get("base_cdn") + IPConstants.app_settings.get("userid") + "/" + imageSize + "/" + imgSmall;

			// A border color of "clear" means a transparent background. Any other value is parsed
			// as a color and shows around the picture.
			if (!IPConstants.app_settings.get("app_std_img_border_color").equals("clear")) {
				holder.smallpic.setBackgroundColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_img_border_color")));
			} else {
				holder.smallpic.setBackgroundColor(0x0);
			}

		} else {
			holder.smallpic.setBackgroundColor(0x0);
		}

		BitmapDrawable appIcon = ImageUtils.getAppIcon(mContext);
		// resetViewBeforeLoading clears a recycled row's previous picture before the new one
		// arrives. Loads wait 500 ms, and results are cached on disk but not in memory.
		DisplayImageOptions displayOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(appIcon).resetViewBeforeLoading(true)
				.delayBeforeLoading(500).cacheInMemory(false).cacheOnDisc(true).build();

		// The load and progress listeners are empty, so the loader's own display options alone
		// decide what the view shows.
		mImageLoader.displayImage(imageUrl, holder.smallpic, displayOptions, new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
			}
		}, new ImageLoadingProgressListener() {

			@Override
			public void onProgressUpdate(String imageUri, View view, int current, int total) {
			}
		});

	}

	@Override
	public Object resolveLayoutItems(Object holder, View view) {
		// Returns null; this adapter finds its child views in newView and keeps them in ViewHolder
		// instead.
		return null;
	}

	/**
	 * Shows either the distance label or the disclosure icon.
	 * @param holder
	 * @param status
	 */
	private void setPairVisibility(ViewHolder holder, String status) {
		// Any status other than "distance" (in any case) shows the disclosure icon, so the two
		// views are never both visible or both hidden.
		if (status.equalsIgnoreCase("distance")) {
			holder.disclosureIcon.setVisibility(View.GONE);
			holder.distance.setVisibility(View.VISIBLE);
		} else {
			holder.disclosureIcon.setVisibility(View.VISIBLE);
			holder.distance.setVisibility(View.GONE);
		}
	}

	/**
	 * View holder pattern class for fast view cycling with
	 * listviews
	 */
	private static class ViewHolder {
		//UI components
		ImageView smallpic;
		/**
		 * Every field is filled once in newView by id lookup. A view missing from the layout
		 * leaves its field null.
		 */
		TextView title;
		TextView subtitle;
		TextView date;
		TextView category;
		ImageView dateIcon;
		ImageView categoryIcon;
		AwesomeTextView dateTvIcon;
		AwesomeTextView categoryTvIcon;
		ImageView disclosureIcon;
		TextView distance;
		TableLayout tableLabel;
		//Layout
		ImageView rowBg;
		FrameLayout rowContainer;
	}

}
