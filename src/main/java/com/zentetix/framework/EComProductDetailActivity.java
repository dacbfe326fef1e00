/*
 * Shows one e-commerce product's detail screen. onCreate starts a ProductDetailTask for the
 * "uniqueid" extra. That task either queries the REST service and caches the parsed record, or
 * reads the cached row when offline, then fills the shared detailMap and posts onCreateContentView
 * to the UI thread. onCreateContentView styles and fills the views from detailMap and the
 * app_settings map, adds the share, favourite, location, website and form buttons, and loads the
 * gallery and main picture. The location button runs a LocationDetailRestAsyncTask that opens the
 * location screen, and form buttons go through switchActivity, which may ask for a login before
 * startFormActivity opens the form.
 */
package com.zentetix.framework;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageLoadingProgressListener;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;

public class EComProductDetailActivity extends PayPalPaymentActivity{

	/**
	 * Product fetch started in onCreate; onDestroy cancels it if it is still set.
	 */
	private ProductDetailTask productDetailTask;
	/**
	 * Location fetch for the location button; each accepted click cancels and replaces the
	 * previous instance.
	 */
	private LocationDetailRestAsyncTask mLocationDetailTask;
	private UserCommentsView comments_view;
	/**
	 * Filled from detailMap's "location_id" in onCreateContentView; while it stays empty a
	 * location click starts no task.
	 */
	private String locationUniqueID = "";
	/**
	 * Set on the first accepted location click and cleared only in
	 * LocationDetailRestAsyncTask.onPostExecute, so further clicks are ignored while a location
	 * fetch is pending.
	 */
	private boolean btnIsClicked = false; // for internal links  - for down/touch speed
	/**
	 * Single full-width image download, used only when the product has no related gallery images;
	 * an older instance is cancelled before a new one starts and again in onDestroy.
	 */
	private DownloadImagesTask downloadImageTask;
	/**
	 * Set to true by isPhotoPager() when the settings ask for the swipeable pager; nothing in this
	 * class sets it back to false.
	 */
	private boolean isPhotoPager;
	/**
	 * Container for the progress bar and the single picture shown when there are no related
	 * images.
	 */
	private LinearLayout imagepbar_container;
	
	/**
	 * The connection check is stored in haveNet, which LocationDetailRestAsyncTask reads to choose
	 * between the REST query and the cached table.
	 */
	private View.OnClickListener linkOpenListener = new View.OnClickListener() { // PDV buttons
		@Override
		public void onClick(View v) {
			if (haveNetConnection()){
				haveNet = true;
				if (!btnIsClicked){
					btnIsClicked = true;
					// Drops any earlier location fetch so at most one of them is kept in the
					// field.
					if (mLocationDetailTask!=null){
						mLocationDetailTask.cancel(true);
						mLocationDetailTask = null;
					}
			
					// setupRequest puts this id into the URL, so the task is built only when an id
					// is known.
					if (Utils.isNotEmpty(locationUniqueID)){
						mLocationDetailTask = new LocationDetailRestAsyncTask(locationUniqueID, true);
						mLocationDetailTask.run(mLocationDetailTask.setupRequest());	
					}
				}
			}
			else{
				haveNet = false;
				showOfflineToast3();
			}	
		}
	};
	
	/**
	 * Inflates the scrollable layout and, when a non-empty "uniqueid" extra arrived, hides the
	 * scroll view behind the progress bar and starts ProductDetailTask. The content is built
	 * later, when that task posts onCreateContentView. The request URL is also stored in
	 * preferences under "detail_view_url". Without the extra nothing is loaded and the view stays
	 * empty.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		detailView = setContentView(R.layout.products_details_view_layout2, R.id.product_main_scroll_container);
		setScrollView();
		if (in.hasExtra("uniqueid")) {
			uniqueID = in.getStringExtra("uniqueid");
			if (Utils.isNotEmpty(uniqueID)){
				showPBar();
				mScrollView.setVisibility(View.GONE);
				productDetailTask = new ProductDetailTask(uniqueID,true);
				String url = productDetailTask.setupRequest();
				mAppPreference.putString("detail_view_url", url);
				productDetailTask.run(url);
			}
		}		
	}
	
	/**
	 * Builds the whole detail view from detailMap on the UI thread, after a task has filled that
	 * map. The title is shown as navigation text only when "app_navbar_uses_logo" is "NO". Most of
	 * the work sits in a try that catches only NumberFormatException, so a bad numeric setting
	 * skips the remaining steps, while the progress bar is still dismissed and the comments view
	 * still set up.
	 */
	@Override
	public void onCreateContentView(){
		String navTitle = detailMap.get("title");
		int topBColor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_android_menu_tint_color"));
		if (IPConstants.app_settings.containsKey("app_navbar_uses_logo")&&
				IPConstants.app_settings.get("app_navbar_uses_logo").compareToIgnoreCase("NO")==0)
			ableNavText(navTitle, topBColor);
		// The bottom pad view id is stored before the parent's own content setup runs.
		scrollViewBottomPadResId = R.id.buy_now_view_pad;
		super.onCreateContentView();
		// set border draw
		try{
			// neutral setup
			int width = 2;
			// Box defaults are a 2px stroke, a 10px side margin and the radius from settings.
			// "app_std_box_full_width" = "yes" zeroes all three, so the box spans edge to edge
			// with no border or rounding.
			int margin = 10;	
			// A radius that is not an integer throws NumberFormatException here, which skips
			// everything up to the catch.
			int radius=Integer.parseInt(IPConstants.app_settings.get("app_std_border_radius"));
			if (IPConstants.app_settings.get("app_std_box_full_width").equalsIgnoreCase("yes")){
				margin = 0;
				width = 0;
			    radius = 0;
			}
			// For each color setting, the literal "clear" maps to Color.TRANSPARENT and any other
			// value goes through ColorParser.
			int titleTextColor;
			if (IPConstants.app_settings.get("app_std_title_color").equalsIgnoreCase("clear"))
				titleTextColor = Color.TRANSPARENT;
			else
				titleTextColor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_title_color"));
			int subtitleTextColor;
			if (IPConstants.app_settings.get("app_std_subtitle_color").equalsIgnoreCase("clear"))
				subtitleTextColor = Color.TRANSPARENT;
			else
				subtitleTextColor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_subtitle_color"));
			int strokeColor;
			if (IPConstants.app_settings.get("app_std_box_border_color").equalsIgnoreCase("clear"))
				strokeColor = Color.TRANSPARENT;
			else
				strokeColor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_box_border_color"));
			// The stroke alpha is 255, or 0 when the border color is "clear", so a clear border is
			// invisible in both its color and its alpha.
			int strokeOpasity = 255;
			if (IPConstants.app_settings.get("app_std_box_border_color").equalsIgnoreCase("clear"))
					strokeOpasity = 0;
			int fillColor;
			if (IPConstants.app_settings.get("app_std_box_bg_color").equalsIgnoreCase("clear"))
				fillColor = Color.TRANSPARENT;
			else
				fillColor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_box_bg_color"));
			int labelTextColor;
			if (IPConstants.app_settings.get("app_std_label_color").equalsIgnoreCase("clear"))
				labelTextColor = Color.TRANSPARENT;
			else
				labelTextColor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_label_color"));
			// Turns a 0 to 1 setting into an alpha from 0 to 255, e.g. "0.5" gives
			// Math.round(127.5) = 128; a non-numeric value throws NumberFormatException.
			int boxAlpha = Math.round(255 * (Float.parseFloat(IPConstants.app_settings.get("app_std_box_bg_alpha"))));
			//custom img
			BitmapDrawable pricePIco = (BitmapDrawable) BitmapLoader.getImage(IPConstants.app_settings.get("app_price_svc_ico"),getActivity());
			// The price and category drawables are used only when hasLabelImage is set; otherwise
			// font icons from settings are used.
			BitmapDrawable categoryIco = (BitmapDrawable) BitmapLoader.getImage(IPConstants.app_settings.get("app_category_svc_ico"),getActivity());
			final LinearLayout detail_container = (LinearLayout) findViewById(R.id.detail_container);
			detail_container.setPadding(10, 10, 10, 10);
			// The container's background is a shape drawable built from the radius, fill and
			// stroke colors, both alphas and the stroke width chosen above.
			GradientDrawable lvbackgroundDrawable =  CustomGradientDrawable.getShapedDrawable(radius, fillColor, strokeColor, boxAlpha, strokeOpasity, width, null);
			detail_container.setBackgroundDrawable(lvbackgroundDrawable);
			final TextView name = (TextView)detailView.findViewById(R.id.name);
			name.setTextColor(titleTextColor);
			final TextView subtitle = (TextView)findViewById(R.id.subtitle);
			subtitle.setTextColor(subtitleTextColor);
			final TextView price = (TextView)findViewById(R.id.price);
			price.setTextColor(labelTextColor);
			final TextView category = (TextView)findViewById(R.id.category);
			category.setTextColor(labelTextColor);
			final MIAWebView mText = (MIAWebView)detailView.findViewById(R.id.text);
		    // A null "text" field loads an empty page instead of passing null to the web view.
		    mText.loadData(detailMap.get("text")==null?"":detailMap.get("text"), "text/html", "UTF-8");
			//populate data
			name.setText(detailMap.get("title"));
			String ds = detailMap.get("subtitle");
			subtitle.setText(Utils.capitalizeFirstLetters(ds));
			String pricestr = detailMap.get("price");
			String curstr = detailMap.get("category");		
	     	final ImageView icon1   = (ImageView) findViewById(R.id.detail_icon_1);
	     	final ImageView icon2   = (ImageView) findViewById(R.id.detail_icon_2);
	     	final AwesomeTextView icontv1 = (AwesomeTextView) detailView.findViewById(R.id.detail_tvicon_1);
	     	final AwesomeTextView icontv2 = (AwesomeTextView) detailView.findViewById(R.id.detail_tvicon_2);
	    	// When isNewPrice is set, the label shows mSymboledPrice in place of the record's own
	    	// "price" field.
	    	if (isNewPrice) pricestr = mSymboledPrice;
	     	// An empty price hides the label together with both of its icon views.
	     	if (Utils.isEmpty(pricestr)){
	     		price.setVisibility(View.GONE);
	     		icon1.setVisibility(View.GONE);
	     		icontv1.setVisibility(View.GONE);
	     	}
	     	else{
		     	if (hasLabelImage){
		     		icon1.setImageDrawable(pricePIco);
		     		icon1.setVisibility(View.GONE);
		     		icontv1.setVisibility(View.GONE);
		     	}
		     	else{
		     		icon1.setVisibility(View.GONE);
		     		icontv1.setVisibility(View.GONE);
		     		icontv1.setIcon(IPConstants.app_settings.get("icon_price"));
		     		icontv1.setIconColor(detailViewLabelColor);
		     		icontv1.setIconSize(13);
		     	}
		     	// The price is parsed as HTML, so markup in the price string is rendered rather
		     	// than shown as text.
		     	price.setVisibility(View.VISIBLE);
		     	price.setText(Html.fromHtml(pricestr));
	     	}
	     	// An empty category hides its label and icons. Otherwise hasLabelImage chooses between
	     	// the category drawable and a font icon tinted with detailViewLabelColor at size 13.
	     	if (Utils.isEmpty(curstr)){
	     		category.setVisibility(View.GONE);
	     		icon2.setVisibility(View.GONE);
	     		icontv2.setVisibility(View.GONE);
	     	}
	     	else{
		     	if (hasLabelImage){
		     		icon2.setImageDrawable(categoryIco);
		     		icon2.setVisibility(View.VISIBLE);
		     		icontv2.setVisibility(View.GONE);
		     	}
		     	else{
		     		icon2.setVisibility(View.GONE);
		     		icontv2.setVisibility(View.VISIBLE);
		     		icontv2.setIcon(IPConstants.app_settings.get("icon_category"));
		     		icontv2.setIconColor(detailViewLabelColor);
		     		icontv2.setIconSize(13);
		     	}
		     	category.setVisibility(View.VISIBLE);
		     	category.setText(curstr);
	     	}
	     	// The two separators are hidden only when both the price and the category are empty.
	     	if (Utils.isEmpty(curstr)&&Utils.isEmpty(pricestr)){
	     			detailView.findViewById(R.id.separator_1).setVisibility(View.GONE);
					detailView.findViewById(R.id.separator_2).setVisibility(View.GONE);
	     		}
			// set properties of views
			if (IPConstants.app_settings.containsKey("app_std_title_table_uppercase")&&
					IPConstants.app_settings.get("app_std_title_table_uppercase").equalsIgnoreCase("yes"))
				name.setText(detailMap.get("title").toUpperCase());
			// Each optional font or size setting overrides one text property; a missing key keeps
			// the layout default.
			if (IPConstants.app_settings.containsKey("app_std_title_box_font_android")){
				String srt=IPConstants.app_settings.get("app_std_title_box_font_android");
				Typeface thFont =  FontManager.getInstance(mContext).getFont(srt);
				name.setTypeface(thFont);
			}
			if (IPConstants.app_settings.containsKey("app_std_title_box_size"))
				name.setTextSize(Float.valueOf(IPConstants.app_settings.get("app_std_title_box_size")));
			if (IPConstants.app_settings.containsKey("app_std_subtitle_box_font_android")){
				String srt=IPConstants.app_settings.get("app_std_subtitle_box_font_android");
				Typeface thFont =  FontManager.getInstance(mContext).getFont(srt);
				subtitle.setTypeface(thFont);
			}
			if (IPConstants.app_settings.containsKey("app_std_subtitle_box_size"))
				subtitle.setTextSize(Float.valueOf(IPConstants.app_settings.get("app_std_subtitle_box_size")));
			if (IPConstants.app_settings.containsKey("app_std_label_box_font_android")){
				String srt=IPConstants.app_settings.get("app_std_label_box_font_android");
				Typeface thFont =  FontManager.getInstance(mContext).getFont(srt);
				price.setTypeface(thFont);
				category.setTypeface(thFont);
			}
			
			IPConstants.app_settings.containsKey("app_std_text_box_font_android");
			LinearLayout.LayoutParams  layoutParams =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			// The side margin follows the full-width choice (0 or 10), with 5 at the top and
			// bottom.
			layoutParams.setMargins(margin, 5, margin, 5);
			detail_container.setLayoutParams(layoutParams);
			final String mUrl = detailMap.get("url");
			final String mId  = detailMap.get("uniqueid");
			// mTitle is a field, so the share listener reads its value at click time.
			this.mTitle = detailMap.get("title");
			final String mDescription = detailMap.get("subtitle");
			final String mImage = detailMap.get("image");
			// mWebsite and mUrl both come from the "url" field; mWebsite decides whether the
			// website button exists.
			final String mWebsite   = detailMap.get("url"); 
			
			// The share button passes the product's id, url, title, subtitle, image and adMap to
			// ShareActivity.
			LinearLayout share_container = (LinearLayout)detailView.findViewById(R.id.share_button);
			shareBtn = new ClickableLayout(getActivity(),"share");
			shareBtn.setTexts(IPConstants.app_settings.get("icon_share"),R.string.std_link_share);
			shareBtn.setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							Intent intent = new Intent(EComProductDetailActivity.this, ShareActivity.class);
							intent.putExtra("Id", mId);
							intent.putExtra("Url", mUrl);
							intent.putExtra("Title", mTitle);
							intent.putExtra("Description", mDescription);
							intent.putExtra("Image", mImage);
							intent.putExtra("adMap", adMap);
							startActivity(intent);
						}
					});
			share_container.addView(shareBtn);
			
			
			LinearLayout favorites_container = (LinearLayout)findViewById(R.id.add_favorites_button);
			// The favourite button is added only when the product is not yet stored as an
			// "ecommerce_product" favourite. The result of addFavorites picks which toast is
			// shown.
			if (mDatabaseHelper.isFavoriteExist(mId, "ecommerce_product")) {
				favorites_container.setVisibility(View.GONE);
			}else{
				addFavouriteBtn = new ClickableLayout(getActivity(),"favorites");
				addFavouriteBtn.setTexts(IPConstants.app_settings.get("icon_star"),R.string.std_link_add_favorites);
				addFavouriteBtn.setOnClickListener(
						new View.OnClickListener() {
							public void onClick(View v) {
								if (mDatabaseHelper.addFavorites(mId, "ecommerce_product") )addedToFavToast();
								else existedInFavToast();
							}
						});
				favorites_container.addView(addFavouriteBtn);
			}
			// locationUniqueID is set only when both "location_id" and the product's uniqueID are
			// non-empty.
			if (detailMap.containsKey("location_id")){
				String locationid = detailMap.get("location_id");
				if (Utils.isNotEmpty(locationid) && 
						StringUtils.isNotEmpty(uniqueID)){
					locationUniqueID = locationid;
				}
			}
			LinearLayout links_container = (LinearLayout)findViewById(R.id.internal_links_button);
			links_container.setVisibility(View.VISIBLE);
			// The location button is labelled with "location_name" and shares linkOpenListener
			// with the guard above.
			if (Utils.isNotEmpty(detailMap.get("location_id"))){
				ClickableLayout productsButton = new ClickableLayout(getActivity(),"marker");
				productsButton.setTexts(IPConstants.app_settings.get("icon_marker_location"),detailMap.get("location_name"));
				productsButton.setBackgroundDrawablesLocation();
				productsButton.setOnClickListener(linkOpenListener);
				links_container.addView(productsButton);
			}
			LinearLayout contacts_container = (LinearLayout)findViewById(R.id.contacts_button);
			// Utils.urlBuilder forms the URI for a VIEW intent. Any failure, such as no app to
			// open it, is printed and then ignored.
			if (Utils.isNotEmpty(mWebsite)){
				webBtn = new ClickableLayout(getActivity(),"web");
				webBtn.setTexts(IPConstants.app_settings.get("icon_globe"),R.string.std_link_website);
				webBtn.setOnClickListener(
						new View.OnClickListener() {
							public void onClick(View v) {
								try{
									Intent viewIntent = new Intent("android.intent.action.VIEW",	Uri.parse(Utils.urlBuilder(mUrl)));
									startActivity(viewIntent);
								}catch(Exception ee){
									ee.printStackTrace();
								}
							}
						});
				contacts_container.addView(webBtn);
			}
			else contacts_container.setVisibility(View.GONE);
			
			LinearLayout form_container = (LinearLayout) detailView.findViewById(R.id.form_page_button);
			
			LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.MATCH_PARENT);
			linearLayoutParams.setMargins(margin, 0, margin, 5);
			// Adds one button per form in mForms, labelled with the trimmed "button_name" or the
			// book_now string when that name is empty. Each click hands its own form map to
			// switchActivity.
			for(final ConcurrentHashMap<String, String> formMap:mForms){
				  	
				String btn_name_form = Utils.isEmpty(formMap.get("button_name"))?
						          getApplicationContext().getResources().getString(R.string.book_now): 
						          	formMap.get("button_name").trim();
				
				final ClickableLayout book_now_block = new ClickableLayout(getActivity(),"form");
				book_now_block.setTexts(IPConstants.app_settings.get("icon_list_ul"), btn_name_form);
				book_now_block.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						switchActivity(formMap);
					}
				});
				form_container.addView(book_now_block);
				
			}
				
			// An empty subtitle or category hides its view; the category case also hides
			// detail_icon_2.
			if (detailMap.get("subtitle").length()==0) subtitle.setVisibility(View.GONE);
			if (detailMap.get("category").length()==0){
				category.setVisibility(View.GONE);
				this.findViewById(R.id.detail_icon_2).setVisibility(View.GONE);
			}
			
			isPhotoPager(); //if photo pager - on
			
		
			//load images
			int widititmages = 250;
			
			// The requested image width is 250, halved on low-density screens, e.g. density 0.75
			// gives 250 * 0.5 = 125. The compound assignment casts the result back to int.
			if (density < 1f){
				widititmages *= 0.5f;
			}
			RelativeLayout galleryLayout = (RelativeLayout) findViewById(R.id.gallery);
			// Related images come from the local database by the product's uniqueid. The cursor is
			// read by both gallery paths and the visibility check, then handed to
			// Utils.manageCursor.
			Cursor cur = mDatabaseHelper.getRelatedImages(detailMap.get("uniqueid"));
			cur.moveToFirst();
			int idx = 0;
			final ImageView picture = (ImageView) findViewById(R.id.picture);
			// Only six thumbnail slots exist; rows after the sixth are skipped by the idx check.
			final  int[] ImageResArr = {R.id.thumb1, R.id.thumb2, R.id.thumb3,R.id.thumb4, R.id.thumb5, R.id.thumb6};
			 
			if (cur.getCount()>0){
				// Pager mode builds one URL per row as base_cdn, user id, "/0x", width, "/", name;
				// width 250 and "a.jpg" end in "/0x250/a.jpg". The adapter gets both the URLs and
				// the plain names.
				if (isPhotoPager){
					ArrayList<String> images = new ArrayList<String>();
					ArrayList<String>	urls = new ArrayList<String>();
					while (!cur.isAfterLast() ){
						String imageName = cur.getString(cur.getColumnIndex("image"));
						String urlStr = new StringBuilder(String.valueOf(IPConstants.app_settings.get("base_cdn")))
						.append(MainApplication.getResourceDescriptor().getUser_id())
						.append("/0x").append(widititmages)
						.append("/").append(imageName).toString();
						images.add(imageName);
						urls.add(urlStr);
						cur.moveToNext();
					}

					HackyViewPager photoViewPager = (HackyViewPager) findViewById(R.id.photo_pager);
	            	PhotoViewPagerAdapter  photoViewPagerAdapter = new PhotoViewPagerAdapter(mContext,urls,images);
	            	photoViewPager.setAdapter(photoViewPagerAdapter);
	            	CirclePageIndicator mIndicator=(CirclePageIndicator) findViewById(R.id.indicator);
					mIndicator.setViewPager(photoViewPager);
					// The indicator radius defaults to 4 and is scaled by density, e.g. 4 at
					// density 2.0 gives 8px. A non-numeric setting is printed and the default
					// kept; the stroke width is not scaled.
					float indCircleRadius = 4; 
					if (IPConstants.app_settings.containsKey("photo_indicator_circle_radius")){
						String nts = IPConstants.app_settings.get("photo_indicator_circle_radius");
						if (StringUtils.isNotEmpty(nts))
							try{indCircleRadius = Float.valueOf(nts);}
							catch (NumberFormatException ex){ex.printStackTrace();}
								
					}
					mIndicator.setRadius(indCircleRadius*density) ;
					float indStrokeWidth = 1;
					if (IPConstants.app_settings.containsKey("photo_indicator_stroke_width")){
						String nts = IPConstants.app_settings.get("photo_indicator_stroke_width");
						if (StringUtils.isNotEmpty(nts))
							try{indStrokeWidth = Float.valueOf(nts);}
							catch (NumberFormatException ex){ex.printStackTrace();}
					}
					mIndicator.setStrokeWidth(indStrokeWidth); 
					mIndicator.setBackgroundColor(ColorParser.parseColor(IPConstants.app_settings.get("photo_indicator_bg_color")));
					mIndicator.setPageColor(ColorParser.parseColor       (IPConstants.app_settings.get("photo_indicator_page_color")));
					mIndicator.setFillColor(ColorParser.parseColor       (IPConstants.app_settings.get("photo_indicator_fill_color")));
					mIndicator.setStrokeColor(ColorParser.parseColor     (IPConstants.app_settings.get("photo_indicator_stroke_color")));
			}
						
				else{
					
					// Thumbnail mode: each of the first six rows gets a slot image at the fixed
					// "300x300c" size.
					while (!cur.isAfterLast() ){
						if (idx < ImageResArr.length){
							
							final String imageName = cur.getString(cur.getColumnIndex("image"));
							ImageView thumb = (ImageView) findViewById(ImageResArr[idx]);
	                        final String uri = new StringBuilder(String.valueOf(IPConstants.app_settings.get("base_cdn")))
	                        .append(
	                        		MainApplication.getResourceDescriptor().getUser_id())
	                        .append("/300x300c/")
	                        .append(imageName).toString();
					        final BitmapDrawable detail_loading_drawable = ImageUtils.getAppIcon(mContext);
					        // Each image gets the same options: the app icon for an empty URI, the
					        // view reset before loading, a 500ms delay, and caching on disk only.
					        final DisplayImageOptions gallery_displayOptions = new DisplayImageOptions.Builder()
		        		                                            .showImageForEmptyUri(detail_loading_drawable)
		        		                                            .resetViewBeforeLoading(true)
		        		                                            .delayBeforeLoading(500)
		        		                                            .cacheInMemory(false)
		        		                                            .cacheOnDisc(true)
		        		                                            .build();
							imageLoader.displayImage(
									uri,
									thumb,
									gallery_displayOptions,
									new ImageLoadingListener(){
										@Override
										public void onLoadingStarted(String imageUri, View view) {}
										@Override
										public void onLoadingFailed(String imageUri, View view, FailReason failReason) {}
										@Override
										public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {}
										@Override
										public void onLoadingCancelled(String imageUri, View view) {	}
									},
									new ImageLoadingProgressListener() {
										@Override
										public void onProgressUpdate(String imageUri, View view, int current, int total) {}
									});
	 
								// Tapping a thumbnail shows the same 300x300c image in the main
								// picture and stores its name in the picture's tag. The picture's
								// own click passes that tag as the "image" extra.
								thumb.setOnClickListener(new View.OnClickListener(){

								@Override
								public void onClick(View v) {
									picture.setTag(imageName);
									imageLoader.displayImage(
											uri,
											picture,
											gallery_displayOptions ,
											new ImageLoadingListener(){

												@Override
												public void onLoadingStarted(String imageUri, View view) {	}
												@Override
												public void onLoadingFailed(String imageUri, View view, FailReason failReason) {}
												@Override
												public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {}
												@Override
												public void onLoadingCancelled(String imageUri, View view) {}
											},
											new ImageLoadingProgressListener() {
												
												@Override
												public void onProgressUpdate(String imageUri, View view, int current,int total) {}
											});
									}
								});
						}
						// idx and the cursor move forward on every row, including rows past the
						// sixth.
						++idx;
						cur.moveToNext();
					}
				}
			}
			
			
			else{  // no images in the cache or given URLs per item
				
				// Without related images a single image is fetched instead. The progress layout
				// shows only when online and hides the picture while it shows; offline both are
				// hidden.
				imagepbar_container = (LinearLayout)findViewById(
		                R.id.image_pbar_container);
		        LinearLayout pLayout = (LinearLayout) findViewById
		                (R.id.id_progressBar);
		        mPic = (ImageView) findViewById(R.id.pic);

		        if (haveNetConnection())pLayout.setVisibility(View.VISIBLE);
		        else {
		                pLayout.setVisibility(View.GONE);
		                mPic.setVisibility(View.GONE);
		        }
		        if (pLayout.getVisibility()==View.VISIBLE){
		                mPic.setVisibility(View.GONE);
		        }
		        // The URL width is the device width, e.g. 720 gives ".../720x0/" followed by the
		        // image name.
		        widthDevice = getDeviceWidth();
		        if (detailMap.get("image").length()>0) {
		                String imgUrl =
		                new StringBuilder(String.valueOf(IPConstants.app_settings.get("base_cdn")))
		                .append(MainApplication.getResourceDescriptor().getUser_id())
		                .append("/")
		                .append(widthDevice)
		                .append("x0/")
		                .append(detailMap.get("image"))
		                .toString();
		                mPic.setTag(imgUrl);
		                imagepbar_container.setVisibility(View.VISIBLE);
		                // An earlier download is cancelled before the new DownloadImagesTask is
		                // started for mPic.
		                if (downloadImageTask!=null) downloadImageTask.cancel(true);
		                downloadImageTask = new
		                        DownloadImagesTask(widthDevice,getActivity(),pLayout);
		                downloadImageTask.execute(mPic);
		        }
		        else {
		                imagepbar_container.setVisibility(View.GONE);
		        }
			}
			// The gallery section shows only when online and related images exist, and the pager
			// flag picks which of the two containers is visible. Otherwise the whole gallery
			// layout is hidden.
			if (haveNetConnection() && cur.getCount()>0){ 
				if (isPhotoPager){
					findViewById(R.id.pager_gallery).setVisibility(View.VISIBLE);
					findViewById(R.id.gallery).setVisibility(View.GONE);
				}else{
					findViewById(R.id.pager_gallery).setVisibility(View.GONE);
					findViewById(R.id.gallery).setVisibility(View.VISIBLE);
				}
			}else
				galleryLayout.setVisibility(View.GONE);
			Utils.manageCursor(cur);	
			
			// The main picture's height is "app_std_detail_image_height" when that is positive,
			// otherwise the gallery width. The URL asks for 300 wide by twice that height,
			// cropped, so a height of 250 gives "/300x500c/".
			final String image = detailMap.get("image");
			if (Utils.isNotEmpty(image) ){
				
				// app_std_detail_image
				int detailImageHeight = widititmages;
				if (IPConstants.app_settings.containsKey("app_std_detail_image_height") &&
					Integer.parseInt(IPConstants.app_settings.get("app_std_detail_image_height"))>0)
					detailImageHeight = Integer.parseInt(IPConstants.app_settings.get("app_std_detail_image_height"));
				
				String internalUri = new StringBuilder(String.valueOf(IPConstants.app_settings.get("base_cdn")))
	            .append(MainApplication.getResourceDescriptor().getUser_id())
	            .append("/300x").append(2*detailImageHeight).append("c/")
	            .append(image).toString();
				
		        final BitmapDrawable detail_loading_drawable = ImageUtils.getAppIcon(mContext);
		        
		        final DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
                                                            .showImageForEmptyUri(detail_loading_drawable)
                                                            .resetViewBeforeLoading(true)
                                                            .delayBeforeLoading(500)
                                                            .cacheInMemory(false)
                                                            .cacheOnDisc(true)
                                                            .build();
		        imageLoader.init(ImageLoaderConfiguration.createDefault(mContext));
				imageLoader.displayImage(
						internalUri,
						picture,
						displayOptions,
						new ImageLoadingListener(){
	
							@Override
							public void onLoadingStarted(String imageUri, View view) {}
							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) {}
							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {}
							@Override
							public void onLoadingCancelled(String imageUri, View view) {}
							
						},
						new ImageLoadingProgressListener() {
							
							@Override
							public void onProgressUpdate(String imageUri, View view, int current,int total) {}
							
						});
				
				// The tag starts as the record's image name. The click opens
				// PhotoGalleryViewPagerActivity with mGalleryImages and the current tag, which a
				// thumbnail tap may have changed.
				picture.setTag(image);
				picture.setOnClickListener(
						new View.OnClickListener() {
					
							public void onClick(View v) {
								Intent intent = new Intent(getActivity(), PhotoGalleryViewPagerActivity.class);
                                intent.putExtra("imageList", mGalleryImages);
                                intent.putExtra("image", (String) picture.getTag());
								startActivity(intent);
							}						
						});
			}
				else picture.setVisibility(View.GONE);
				}
			catch(NumberFormatException nFE){
				// On a bad numeric setting the progress bar is dismissed and the rest of the try
				// block is skipped; the steps after the catch still run.
				dismissPBar();
				nFE.printStackTrace();
			}
			// Whether or not the try block finished, the scroll view is revealed and the comments
			// view is bound to this product's id in the "ecommerce_products" section.
			dismissPBar();
			mScrollView.setVisibility(View.VISIBLE);
			comments_view = (UserCommentsView) findViewById(R.id.comments);
			comments_view.setActivity(this);
			comments_view.setContent_id(uniqueID);
			comments_view.setSection_id("ecommerce_products");
			comments_view.setInstance("0");
			comments_view.setUser_id(MainApplication.getResourceDescriptor().getUser_id());
			comments_view.init();
			// A tap on the comments view opens the full list, and a tap on the comment entry opens
			// the same screen with SHOW_KEYBOARD set to "true".
			comments_view.setOnViewClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Intent inte = new Intent(mContext, UserCommentsActivity.class);
                    inte.putExtra(UserCommentsActivity.SECTION_ID, "ecommerce_products");
                    inte.putExtra(UserCommentsActivity.CONTENT_ID, uniqueID);
                    startActivity(inte);
				}
			});
			comments_view.setOnCommentClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Intent inte = new Intent(mContext, UserCommentsActivity.class);
                    inte.putExtra(UserCommentsActivity.SECTION_ID, "ecommerce_products");
                    inte.putExtra(UserCommentsActivity.CONTENT_ID, uniqueID);
                    inte.putExtra(UserCommentsActivity.SHOW_KEYBOARD, "true");
                    startActivity(inte);
				}
			});
			// comments is filled by getComments in ProductDetailTask's online branch; the offline
			// branch does not call it.
			comments_view.setComments(comments);

		}
	
	/**
	 * Sets the flag when "pager_photo_galley_on_detail_view" is "yes" in any case. A missing,
	 * empty or other value leaves the field as it was rather than clearing it, and the method
	 * returns the field.
	 */
	protected boolean isPhotoPager() {		
		if (IPConstants.app_settings.containsKey("pager_photo_galley_on_detail_view")  &&
				Utils.isNotEmpty(                   IPConstants.app_settings.get("pager_photo_galley_on_detail_view")) && 
				IPConstants.app_settings.get("pager_photo_galley_on_detail_view").equalsIgnoreCase("yes")
		)
			isPhotoPager=true;
		return isPhotoPager;
	}

	/**
	 * Decides whether a form needs a login first, using the "has_internal_login" parameter of the
	 * EComProductsGridViewActivity controller. SettingsManager is created first when it has no
	 * instance. An empty value or any value other than "yes" opens the form directly, and any
	 * exception is printed and ignored.
	 */
	private void switchActivity(
			ConcurrentHashMap<String, String> formMap) {
		
		try{
			if (SettingsManager.getInstance()==null)
					SettingsManager.createInstance(mContext);
		 
			String has_internal_login = SettingsManager.getInstance().getControllerParam("EComProductsGridViewActivity","has_internal_login");
			if (Utils.isNotEmpty(has_internal_login)){
				if (has_internal_login.equalsIgnoreCase("yes")){
					loginMap=SessionProvider.sessionManager(this);
					// A session map with more than one entry counts as logged in. Otherwise
					// LoginViewActivity opens with the form's request type and section (default
					// "booking_basic" and "ecommerce_products") and this product's id.
					if (loginMap.size()>1){
						startFormActivity(formMap);
					}else{
						try {
							String tmp_request_type = formMap.get("request_type");
							String tmp_request_section = formMap.get("request_section");
							
							Intent intent = new Intent(getActivity(), LoginViewActivity.class);
							// "Id" and "isInternalLink" are forwarded only when this screen's
							// intent carries both of them.
							if (getIntent().hasExtra("Id") && getIntent().hasExtra("isInternalLink")) {
								intent.putExtra("Id", getIntent().getStringExtra("Id") );
								intent.putExtra("isInternalLink", getIntent().getBooleanExtra("isInternalLink", false));
							}
							intent.putExtra("fromParent", "NO");
							intent.putExtra("root_activity", "EComProductDetailActivity");
							intent.putExtra("request_type", Utils.isEmpty(tmp_request_type) ? "booking_basic" : tmp_request_type.trim() );
							intent.putExtra("request_section", Utils.isEmpty(tmp_request_section) ? "ecommerce_products" : tmp_request_section.trim());
							intent.putExtra("request_item_id", uniqueID);
							startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}else{
					startFormActivity(formMap);
				}
			}else{
				startFormActivity(formMap);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	
	/**
	 * Opens FormViewActivity only when uniqueID is non-empty, mForms has entries and formMap has
	 * at least two entries; in any other case nothing happens. Empty request type and section fall
	 * back to "booking_basic" and "ecommerce_products".
	 */
	private void startFormActivity(ConcurrentHashMap<String, String> formMap) {
		try{
			if (Utils.isNotEmpty(uniqueID))
			{
				try {
					Intent intent = new Intent(getActivity(), FormViewActivity.class);
					if (mForms!=null && mForms.size()>0 && formMap.size()>=2){
						String tmp_request_type = formMap.get("request_type");
						String tmp_request_section = formMap.get("request_section");
						intent.putExtra("request_type", Utils.isEmpty(tmp_request_type) ? "booking_basic" : tmp_request_type.trim() );
						intent.putExtra("request_section", Utils.isEmpty(tmp_request_section) ? "ecommerce_products" : tmp_request_section.trim()); 
						intent.putExtra("request_item_id", uniqueID);
						startActivity(intent);
					}
				} catch( ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}
		}catch(Exception  w){
			w.printStackTrace();
		}
	}
	
	@Override
	protected void onStop() {
		// The analytics session ends before super.onStop, and onStart registers it again after
		// super.onStart.
		FlurryAgent.onEndSession(this);
		super.onStop();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Utils.registerFlurryAgent(this);
	}
	
	@Override
	protected void onDestroy() {
		// Stops the product fetch and the image download if they exist before the activity is torn
		// down.
		if (productDetailTask!=null) productDetailTask.cancel(true);
		if (downloadImageTask!=null) downloadImageTask.cancel(true);
		super.onDestroy();
	}
	
	
	/**
	 * Fetches one location by id. Online, it parses the REST answer and, when that has records,
	 * posts a UI runnable that opens LocationDetailActivity and caches the records in
	 * "app_locations". Offline, it opens the same screen only when the cached locations table
	 * holds a row for the id.
	 */
	private class LocationDetailRestAsyncTask extends AsyncTask {
		
		private String locationUniqueId = "";

		LocationDetailRestAsyncTask(String pUniqueID, boolean showPBar) {
			super(getActivity(),false);
			this.locationUniqueId = pUniqueID;
		}
		
		@Override
		protected Void doInBackground(String... urls) {
			Log("DETAIL URL: " + urls[0]);
			// haveNet was set by linkOpenListener just before this task started.
			if (haveNet){
				String s = queryRESTurl(getActivity(),urls[0],offlineBody,pBarLayout);
				CopyOnWriteArrayList<ConcurrentHashMap<String, String>> locationData = parseDetailJSON(s);
								
				// GET PHOTO START
				if (photo!=null && photo.length>0){
					ArrayList<String> p_urls = new ArrayList<String>();
					for(int i = 0; i<photo.length; i++){
						UserPhotoModel photo_i = photo[i];
						String url = photo_i.getImage();
						p_urls.add(url);
					}
					
				}
				// GET PHOTO END
				if (locationData!=null && locationData.size()>0){
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								Intent intent = new Intent(EComProductDetailActivity.this, LocationDetailActivity.class);
 	                            intent.putExtra("uniqueid",locationUniqueId);
								startActivity(intent);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					// The location records are written to "app_locations" together with
					// mGalleryImages.
					mDatabaseHelper.createOrUpdate(locationData,mGalleryImages,"app_locations","yes");
				}
			}
			else{
				// The cursor is used only to test for a cached row; the screen itself receives
				// just the id.
				if (Utils.isNotEmpty(locationUniqueId)){
					Cursor c = mDatabaseHelper.getDetailByUniqueId(QueryFactory.TABLE_NAME_LOCATIONS, locationUniqueId);
					if (c != null) {
						if (c.getCount() > 0) {
							c.moveToFirst();
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										Intent intent = new Intent(EComProductDetailActivity.this, LocationDetailActivity.class);
										intent.putExtra("uniqueid",locationUniqueId);
										startActivity(intent);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
						}
						Utils.manageCursor(c);
					}
				}
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void unusedresult) {
			super.onPostExecute(unusedresult);
			btnIsClicked = false;  // allow clicks on PDV buttons
		}
		
		/**
		 * The URL is the "getlocations" base followed by "&uniqid=" and the location id.
		 */
		@Override
		public String setupRequest(){
			return new StringBuilder(String.valueOf(getBaseUrl("getlocations"))).append("&uniqid=").append(locationUniqueId).toString();
		}

		@Override
		public void onPrePostExecute(
				CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {}
	}

	/**
	 * Loads the product record into detailMap and posts onCreateContentView. Online, the first
	 * record of parseJSONWithMultiProducts becomes detailMap; offline, the cached row from the
	 * products table is converted instead. detailMap is reset to an empty map before each check,
	 * and any exception is printed, ending the task quietly.
	 */
	private class ProductDetailTask extends AsyncTask {
		
		private String productUniqueId = "";


		ProductDetailTask(String pUniqueID, boolean showPBar) {
			super(getActivity(),false);
			this.productUniqueId = pUniqueID;
		}
		@Override
		protected Void doInBackground(String... urls) {
			Log("DETAIL URL: " + urls[0]);
			try {
			// This checks the connection directly rather than reading haveNet.
			if (haveNetConnection()){
				String s = queryRESTurl(getActivity(),urls[0],offlineBody,pBarLayout);
				CopyOnWriteArrayList<ConcurrentHashMap<String, String>> data = parseJSONWithMultiProducts(s);
				detailMap = new ConcurrentHashMap<String, String>();
				if (data != null) {
					if (data.size() > 0) {
						detailMap = data.get(0);
						String comments_json = detailMap.get("comments");
						// The comments JSON from the record is parsed before the layout is posted,
						// so the comments view can receive them.
						getComments(comments_json);
						// The record is cached before the UI work is posted, since the layout
						// reads the product's related images from the database.
						mDatabaseHelper.createOrUpdate(data,mGalleryImages,"app_products_ecommerce", "yes");
						// The layout is built on the UI thread. An answer that is no record shows
						// "nodata" (parseJSONWithMultiProducts).
						runOnUiThread(new Runnable(){
							@Override
							public void run() {
								onCreateContentView();
							}
							
						});
					}
				}
			}
			else {
				// Offline path: the cached product row is looked up only when the id is non-empty.
				Cursor c = null;
				if (Utils.isNotEmpty(productUniqueId)){
					c = mDatabaseHelper.getDetailByUniqueId(QueryFactory.TABLE_NAME_PRODUCTS_ECCOMERCE,productUniqueId);
				if (c.getCount()>0) {
					c.moveToFirst();
					CopyOnWriteArrayList<ConcurrentHashMap<String, String>> data =  converter(c);
					detailMap = new ConcurrentHashMap<String, String>();
					if (data != null) {
						if (data.size() > 0) {
							detailMap = data.get(0);
							runOnUiThread(new Runnable(){
								@Override
								public void run() {
									onCreateContentView();
								}
								
							});
						}
					}
				} else {
					// With no cached row for the id, the "nodata" state is shown in place of the
					// content.
					handleExceptions(mScrollView, offlineBody, pBarLayout, "nodata");
				}
				}
				Utils.manageCursor(c);
			}
            }
		catch(Exception e){
			e.printStackTrace();
		}
			return null;
		}
		@Override
		protected void onPostExecute(Void unusedresult) {
			super.onPostExecute(unusedresult);
		}
		
		/**
		 * The URL is the "getproductsext" base plus the id, app version and default currency; id
		 * "p1" with "USD" gives "...&uniqid=p1&app_version=2&currency=USD".
		 */
		@Override
		public String setupRequest(){
			return new StringBuilder(String.valueOf(getBaseUrl("getproductsext")))
			.append("&uniqid=")
			.append(productUniqueId)
			.append("&app_version=2&currency=")
			.append(getDefCurrency())
			.toString();
		}

		@Override
		public void onPrePostExecute(
				CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {}
	}
	
}
