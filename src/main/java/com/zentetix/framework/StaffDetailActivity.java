/*
 * Shows one staff member's detail screen. The id comes from the launching intent, is built into a
 * request URL saved in preferences, and drives a background task: online it loads the record over
 * REST, offline from the local SQLite table. That task fills the inherited detailMap and comments,
 * then posts onCreateContentView to the UI thread. onCreateContentView styles the boxes from
 * app_settings and fills in the name, role, HTML text, contact buttons, photo, gallery thumbnails
 * and comments view. The scroll view stays hidden behind a progress bar until that build runs, and
 * onDestroy cancels both background tasks.
 */
package com.zentetix.framework;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageLoadingProgressListener;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Detail screen for a staff record, built on the payment activity base class, whose inherited
 * fields (detailMap, haveNet, mGalleryImages, comments) carry the loaded data between the task and
 * the UI code.
 */
public final class StaffDetailActivity extends PayPalPaymentActivity {
	/**
	 * Photo download for the main picture; replaced on each content build after the previous one
	 * is cancelled, and cancelled again in onDestroy.
	 */
	private DownloadImagesTask downloadImageTask;
	private UserCommentsView comments_view;
	/**
	 * Kept as a field so onDestroy can cancel the record load if the screen closes first.
	 */
	private StaffDetailRestAsyncTask mStaffDetailTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// The returned view is the root for every findViewById lookup in onCreateContentView.
		detailView = setContentView(R.layout.staff_details_view_layout2, R.id.staff_main_scroll_container);
		setScrollView();
        /** search for staff unique id */
        uniqueID = "";
        // "uniqueid" is checked after "id", so when both extras are present "uniqueid" wins; with
        // neither, the id stays empty and nothing is loaded.
        if (in.hasExtra("id"))
    		uniqueID = in.getStringExtra("id");
        if (in.hasExtra("uniqueid"))
    		uniqueID = in.getStringExtra("uniqueid");

    	// Only a non-empty id starts the load; the progress bar is shown and the scroll view
    	// hidden until onCreateContentView reverses both.
    	if (Utils.isNotEmpty(uniqueID)) {     		
    		showPBar();
    		mScrollView.setVisibility(View.GONE);
    	    mStaffDetailTask = new StaffDetailRestAsyncTask(uniqueID, true);
    	    String url = mStaffDetailTask.setupRequest();
    	    // The request URL is stored under "detail_view_url" before the task runs it.
    	    mAppPreference.putString("detail_view_url", url);
    		mStaffDetailTask.run(url);
    	}
    }

    @Override
    public void onCreateContentView() {
        // Runs only after the task has put a record into detailMap, so the name is read from the
        // loaded data.
        String navTitle = detailMap.get("name");
    	int navTitleColor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_android_menu_tint_color"));
    	// The text title is set only when app_navbar_uses_logo exists and equals "NO" ignoring
    	// case.
    	if (IPConstants.app_settings.containsKey("app_navbar_uses_logo") && IPConstants.app_settings.get("app_navbar_uses_logo").compareToIgnoreCase("NO") == 0) {
        	ableNavText(navTitle, navTitleColor);
    	}

		// Must be set before the parent's onCreateContentView, which uses this pad id for the
		// scroll view's bottom padding.
		scrollViewBottomPadResId = R.id.buy_now_view_pad;
		super.onCreateContentView();
		
		if (IPConstants.app_settings.containsKey("app_custom_staff_bg"))
			bgContainer.loadImage(IPConstants.app_settings.get("app_custom_staff_bg"), true, null);
		
		// Boxes default to a 10px margin, a 2px border and the configured corner radius;
		// full-width mode ("yes") zeroes all three so boxes run edge to edge. These keys are read
		// without containsKey, so they must exist in app_settings.
		int margin = 10, borderWidth = 2, borderRadius = Integer.parseInt(IPConstants.app_settings.get("app_std_border_radius"));
		if (IPConstants.app_settings.get("app_std_box_full_width").equalsIgnoreCase("yes")) {
			margin = 0; 
			borderWidth = 0; 
			borderRadius = 0;
    	}
		int titleColor;
		// The word "clear" maps to a transparent color; any other value is parsed as a color.
		if(IPConstants.app_settings.get("app_std_title_color").equalsIgnoreCase("clear")){
			titleColor = Color.TRANSPARENT;
		}else {
			titleColor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_title_color"));
		}
		int subTitleColor;
		if(IPConstants.app_settings.get("app_std_subtitle_color").equalsIgnoreCase("clear")){
			subTitleColor = Color.TRANSPARENT;
		}else {
			subTitleColor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_subtitle_color"));
		}
		if(!IPConstants.app_settings.get("app_std_text_color").equalsIgnoreCase("clear")){
			ColorParser.parseColor(IPConstants.app_settings.get("app_std_text_color"));
		}
		int boxBorderColor;
		if(IPConstants.app_settings.get("app_std_box_border_color").equalsIgnoreCase("clear")){
			boxBorderColor = Color.TRANSPARENT;
		}else {
			boxBorderColor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_box_border_color"));
		}
		int borderAlpha;
		// Border alpha follows the same "clear" test as the border color: 0 hides the border, 255
		// draws it opaque.
		if(IPConstants.app_settings.get("app_std_box_border_color").equalsIgnoreCase("clear")){
			borderAlpha = 0;
		}else {
			borderAlpha = 255;
		}
		int boxBgColor;
		if(IPConstants.app_settings.get("app_std_box_bg_color").equalsIgnoreCase("clear")){
			boxBgColor = Color.TRANSPARENT;
		}else {
			boxBgColor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_box_bg_color"));
		}
    	// The setting is a fraction scaled to 0–255, e.g. "0.8" gives 0.8 × 255 = 204, and "0.5"
    	// gives 127.5, rounded to 128.
    	int alpha = Math.round(Float.parseFloat(IPConstants.app_settings.get("app_std_box_bg_alpha"))*255);
    	/** retrieve user data */
    	final String mPhone = detailMap.get("phone");
    	final String mEmail = detailMap.get("email");
    	final String mWebsite = detailMap.get("website");
    	/** if we have no internet, display the synced data alert */
    	if (!haveNet) {
    		LinearLayout syncLayout = (LinearLayout) detailView.findViewById(R.id.sync);
    	    syncLayout.setVisibility(View.VISIBLE);
            syncLayout = CustomSyncLayoutView.setSyncBarLayoutBG(syncLayout, this.getActivity());
            TextView tvSync = (TextView) syncLayout.findViewById(R.id.tvSync);
            TextView tvSyncDate = (TextView) syncLayout.findViewById(R.id.tvSyncTime);
            tvSync = CustomSyncLayoutView.setCustomSyncBarText(tvSync, this.getActivity());
            tvSyncDate = CustomSyncLayoutView.setCustomSyncBarTime(tvSyncDate, this.getActivity());
        	String mInsertDate = detailMap.get("insertdate");
	        // No insert date means the stored row never finished syncing: the "uncompleted" text
	        // and a warning icon show and the date is hidden; otherwise the stored date string is
	        // shown as is.
	        if(Utils.isEmpty(mInsertDate)){
	        	tvSync.setText(getString(R.string.last_synced_uncompleted));
	        	tvSyncDate.setVisibility(View.GONE);
	        	AwesomeTextView tvIcon = (AwesomeTextView)syncLayout.findViewById(R.id.tvAlertIcon);
	        	tvIcon.setVisibility(View.VISIBLE);
				tvIcon.setIconByKey("icon_warning_sign");
	        }else {
	        	tvSync.setText(getString(R.string.last_synced_completed));
	        	tvSyncDate.setText(mInsertDate);
	        }
    	}
    	
    	LinearLayout detailContainer = (LinearLayout) detailView.findViewById(R.id.detail_container);
    	LinearLayout.LayoutParams detailViewLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
	    // Side margins follow the full-width choice above, with 5px below the box.
	    detailViewLayout.setMargins(margin, 0, margin, 5);
	    detailContainer.setLayoutParams(detailViewLayout);
		detailContainer.setPadding(10, 10, 10, 10);
		MIAWebView mText = (MIAWebView)detailView.findViewById(R.id.text);
		String html;
		// Missing HTML becomes an empty page, and an empty page is then hidden.
		if (detailMap.get("text") == null) 
			html = ""; 
    	else 
    		html = detailMap.get("text");
		mText.loadData(html, "text/html", "UTF-8");
		if(Utils.isEmpty(html))
			mText.setVisibility(View.GONE);
		// The text box, gallery box and gallery header share one style; only the header gets
		// "round_top" corners.
		GradientDrawable lvBg = CustomGradientDrawable.getShapedDrawable(borderRadius, boxBgColor, boxBorderColor, alpha, borderAlpha, borderWidth, null);
	    detailContainer.setBackgroundDrawable(lvBg);
        CustomGradientDrawable.getShapedDrawable(borderRadius, boxBgColor, boxBorderColor, alpha, borderAlpha, borderWidth, null); 

	    LinearLayout galleryContainer = (LinearLayout) detailView.findViewById(R.id.gallery_container);
		galleryContainer.setPadding(0, 0, 0, 10);
		GradientDrawable galleryBg = CustomGradientDrawable.getShapedDrawable(borderRadius, boxBgColor, boxBorderColor, alpha, borderAlpha, borderWidth, null);
		galleryContainer.setBackgroundDrawable(galleryBg);
		LinearLayout galleryHeader = (LinearLayout) galleryContainer.findViewById(R.id.gallery_header);
		GradientDrawable galleryHeaderBg = CustomGradientDrawable.getShapedDrawable(borderRadius, boxBgColor, boxBorderColor, alpha, borderAlpha, borderWidth, "round_top");
		galleryHeader.setBackgroundDrawable(galleryHeaderBg);
		TextView galleryTextView = (TextView)galleryHeader.findViewById(R.id.gallery_header_title);
		// The header title color is overridden only when the key is present.
		if (IPConstants.app_settings.containsKey("app_std_gallery_header_title_color")) 
			galleryTextView.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_gallery_header_title_color")));
		LinearLayout.LayoutParams galleryViewLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		galleryViewLayout.setMargins(margin, 0, margin, 5);
		galleryContainer.setLayoutParams(galleryViewLayout);
		
        LinearLayout contactsContainer = (LinearLayout) detailView.findViewById(R.id.contacts_button);
        // Each contact button is added only when its value is non-empty, in the order phone,
        // email, website.
        if (!Utils.isEmpty(mPhone)) {
            phoneBtn = new ClickableLayout(this.getActivity(), "call");
        	phoneBtn.setTexts(IPConstants.app_settings.get("icon_phone_call_square"), mPhone);
	        phoneBtn.setOnClickListener(new View.OnClickListener() {public void onClick(View v){
       	    	try { 
      		      // ACTION_CALL dials directly rather than opening the dialer; any failure, such
      		      // as a missing call permission, is caught and printed.
      		      Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mPhone));
      		      startActivity(intent);
       	    	} catch(Exception e) { e.printStackTrace(); }  
            }});
        	contactsContainer.addView(phoneBtn); 
        }
        if (!Utils.isEmpty(mEmail)) {
            emailBtn = new ClickableLayout(this.getActivity(), "email");
        	emailBtn.setTexts(IPConstants.app_settings.get("icon_envelope"), getString(R.string.std_link_sendmail)); 
        	emailBtn.setOnClickListener(new View.OnClickListener() {public void onClick(View v){    
        	  try {
	    	       // email
			       Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + mEmail));
			       startActivity(mail);
        	   } catch (Exception e) { e.printStackTrace(); }   
	        }});
        	contactsContainer.addView(emailBtn);
        }
        if (!Utils.isEmpty(mWebsite)) {
            webBtn = new ClickableLayout(this.getActivity(), "web");
            webBtn.setTexts(IPConstants.app_settings.get("icon_globe"), getString(R.string.std_link_website));
	        webBtn.setOnClickListener(new View.OnClickListener() {public void onClick(View v){    
        	  try {
	    	       // Web
			       Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(Utils.urlBuilder(mWebsite)));
			       startActivity(viewIntent);
        	   } catch (Exception e) { e.printStackTrace(); }   
	        }});
        	contactsContainer.addView(webBtn);
        }
        /** populate all the text */
        TextView tvTitle = (TextView)detailView.findViewById(R.id.name);
		tvTitle.setTextColor(titleColor);
        TextView tvSubTitle = (TextView)detailView.findViewById(R.id.subtitle);
        tvSubTitle.setTextColor(subTitleColor);
        tvTitle.setText(detailMap.get("name"));
        tvSubTitle.setText(Utils.capitalizeFirstLetters(detailMap.get("role")));
        // Uppercase mode replaces the name text set just above.
        if (IPConstants.app_settings.containsKey("app_std_title_table_uppercase") && IPConstants.app_settings.get("app_std_title_table_uppercase").equalsIgnoreCase("YES"))
        	tvTitle.setText(detailMap.get("name").toUpperCase());
        /** if there is a default font, add it */
        if (IPConstants.app_settings.containsKey("app_std_title_box_font_android")) {
        	// Title font and size are applied only when their keys exist; size is parsed as a
        	// float.
        	Typeface tvTitleTypeface = FontManager.getInstance(mContext).getFont(IPConstants.app_settings.get("app_std_title_box_font_android"));
        	tvTitle.setTypeface(tvTitleTypeface);
        }
        /** if there is a default size, add it */
        if (IPConstants.app_settings.containsKey("app_std_title_box_size")) {
        	tvTitle.setTextSize(Float.valueOf(IPConstants.app_settings.get("app_std_title_box_size")));
        }
        /** if there is a default font, add it */
        if (IPConstants.app_settings.containsKey("app_std_subtitle_box_font_android")) {
        	Typeface tvSubtitleTypeface = FontManager.getInstance(mContext).getFont(IPConstants.app_settings.get("app_std_subtitle_box_font_android"));
            tvSubTitle.setTypeface(tvSubtitleTypeface);
        }
        /** if there is a default size, add it */
        if (IPConstants.app_settings.containsKey("app_std_subtitle_box_size")) {
        	tvSubTitle.setTextSize(Float.valueOf(IPConstants.app_settings.get("app_std_subtitle_box_size")));
        }
        if (IPConstants.app_settings.containsKey("app_std_text_box_font_android")) {
        	FontManager.getInstance(mContext).getFont(IPConstants.app_settings.get("app_std_text_box_font_android"));
        }
        IPConstants.app_settings.containsKey("app_std_text_box_size");
        /** progressbar view */
        LinearLayout pLayout = (LinearLayout)detailView.findViewById(R.id.id_progressBar);
        
        mPic = (ImageView)detailView.findViewById(R.id.pic);	
        /** if we have no internet, hide progressbar */
        if (haveNet) {    	
			pLayout.setVisibility(View.VISIBLE);
		} else {
			pLayout.setVisibility(View.GONE);
			mPic.setVisibility(View.GONE);
		}		
		if (pLayout.getVisibility() == View.VISIBLE)
			mPic.setVisibility(View.GONE);

		widthDevice = getDeviceWidth();
		
		/** if available, start image download task */
        if (detailMap.get("image") != null && detailMap.get("image").length() > 0 && haveNet) {
	    	StringBuilder imgUrl = new StringBuilder();  
        	imgUrl.append(IPConstants.app_settings.get("base_cdn")).append(
        			IPConstants.app_settings.get("userid")).append("/").append(
        					widthDevice).append("x0").append("/")
        				.append(detailMap.get("image"));
	    	  
	    	// The URL is stored as the view's tag, and the view itself is what the task receives.
	    	mPic.setTag(imgUrl.toString());
	        
	    	// The content build can run again, so any earlier download is cancelled before a new
	    	// one starts.
	    	if (downloadImageTask != null)
	    		downloadImageTask.cancel(true);
	    	
	    	downloadImageTask = new DownloadImagesTask(widthDevice, getActivity(), pLayout);
	    	downloadImageTask.execute(mPic);
        } else {
    		pLayout.setVisibility(View.GONE);
    		mPic.setVisibility(View.GONE);
        }
        
		// Each thumbnail's view id is its index in mGalleryImages, later sent as "imageNumber" to
		// open the pager at that photo.
		int idx = 0;
		
		/** if there's no images at all to download it hides the gallery container */
		if (mGalleryImages != null) {
			if (mGalleryImages.size() > 0 ) {
            	final LinearLayout gallery_thumbs = (LinearLayout) detailView.findViewById(R.id.gallery_thumbs);
            	for(String image : mGalleryImages){
                    final ImageView imageView = new ImageView(getActivity());
                    // Thumbnails are 50dp square converted to pixels (density 2.0 gives 100px);
                    // the 5px right margin is raw pixels.
                    LinearLayout.LayoutParams imageViewLayoutParams = new LinearLayout.LayoutParams((int)(50 * density), (int)(50 * density));
        			imageViewLayoutParams.rightMargin = 5;  
                    imageView.setLayoutParams(imageViewLayoutParams);
                    imageView.setId(idx);
					gallery_thumbs.addView(imageView);
                    /** prepare url */
                    StringBuilder previewImageUrl = new StringBuilder();
                    // Thumbnail URL uses the table-row size with a "c" suffix, e.g. width 100 and
                    // height 80 give ".../100x80c/" + image.
                    previewImageUrl.append(IPConstants.app_settings.get("base_cdn"))
                    		.append(IPConstants.app_settings.get("userid")).append("/")
                    			.append(IPConstants.app_settings.get("app_std_table_row_image_width")).append("x")
        							.append(IPConstants.app_settings.get("app_std_table_row_image_height")).append("c")
        								.append("/").append(image);
                    /** yes we have a predefined default image that we desire to set up */
                    BitmapDrawable appIcon = ImageUtils.getAppIcon(mContext);
        			// Empty URIs show the app icon; views are cleared before loading, loads wait
        			// 500 ms, and images are cached on disk only, not in memory.
        			DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
        				.showImageForEmptyUri(appIcon)
        				.resetViewBeforeLoading(true)
        				.delayBeforeLoading(500)
        				.cacheInMemory(false)
        				.cacheOnDisc(true).build();
                    // The loading and progress listeners are empty; the thumbnails rely on the
                    // display options alone.
                    imageLoader.displayImage(previewImageUrl.toString(), imageView, displayOptions, new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
						}
						@Override
						public void onLoadingFailed(String imageUri,	View view, FailReason failReason) {
						}
						@Override
						public void onLoadingComplete(String imageUri, View view,	Bitmap loadedImage) {
						}
						@Override
						public void onLoadingCancelled(String imageUri, View view) {
						}
                	}, new ImageLoadingProgressListener() {
                		@Override
                    	public void onProgressUpdate(String imageUri, View view, int current, int total) {
                		}
                    });  
            		imageView.setOnClickListener(new View.OnClickListener() {@Override
					public void onClick(View v) {

                		// The full gallery list goes to the pager so it can page through every
                		// image from the tapped one.
                		Intent photos = new Intent(getActivity(), PhotoGalleryViewPagerActivity.class);
                		photos.putExtra("imageList", mGalleryImages);
                		photos.putExtra("imageNumber", imageView.getId());
                		startActivity(photos);
    				}});                                				
					idx++;
            	}				
			}
			else {
				// A null or empty gallery list hides the whole gallery box.
				galleryContainer.setVisibility(View.GONE);
			}
		}
		else {
			galleryContainer.setVisibility(View.GONE);
		}
		// Ends the loading state started in onCreate.
		dismissPBar();
		mScrollView.setVisibility(View.VISIBLE);
		comments_view  = (UserCommentsView)findViewById(R.id.comments);
		// All ids are set before init(): content id, the "staff" section, instance "0" and the
		// current user.
		comments_view.setActivity(this);
		comments_view.setContent_id(uniqueID);
		comments_view.setSection_id("staff");
		comments_view.setInstance("0");
		comments_view.setUser_id(MainApplication.getResourceDescriptor().getUser_id());
		comments_view.init();
		// Tapping the view opens the full comments screen for this staff record.
		comments_view.setOnViewClickListener(new View.OnClickListener() {public void onClick(View _v) {
    		Intent inte = new Intent(mContext, UserCommentsActivity.class);
    		inte.putExtra(UserCommentsActivity.SECTION_ID, "staff");
    		inte.putExtra(UserCommentsActivity.CONTENT_ID, uniqueID);
    		startActivity(inte);
        }});
		// Tapping to comment opens the same screen with the SHOW_KEYBOARD extra set to "true".
		comments_view.setOnCommentClickListener(new View.OnClickListener() {public void onClick(View _v) {
    		
            Intent inte = new Intent(mContext, UserCommentsActivity.class);
            inte.putExtra(UserCommentsActivity.SECTION_ID, "staff");
            inte.putExtra(UserCommentsActivity.CONTENT_ID, uniqueID);
            inte.putExtra(UserCommentsActivity.SHOW_KEYBOARD, "true");
            startActivity(inte);
        }}); 
		// Comments were filled by getComments in the task before this method was posted.
		comments_view.setComments(comments);
    }   
    
    @Override
    protected void onDestroy() {
    	
        /** free eventual task */
        if (mStaffDetailTask != null)
        	mStaffDetailTask.cancel(true);

        // Both tasks are cancelled before the parent's teardown so neither outlives the screen.
        if (downloadImageTask != null)
        	downloadImageTask.cancel(true);

    	super.onDestroy();
    }
    
    /**
     * Online, this fetches the staff record over REST; offline, it reads the cached row from
     * SQLite. Only the first record is used. If nothing is found, or the answer is no record,
     * "nodata" shows in place of the progress bar.
     */
    private class StaffDetailRestAsyncTask extends AsyncTask<String, Void, Void>  {
    	private String staffId = "";
    	/**
    	 * The parent is given the activity and false; the id is kept for both the URL and the
    	 * offline lookup.
    	 */
    	StaffDetailRestAsyncTask(String uniqueID, boolean showProgressBar) {
    		super(getActivity(), false);  
    		staffId = uniqueID;
    	}

    	@Override
    	protected Void doInBackground(String... urls) {
    		try {
    			if (haveNet) {
    				// Online, the response from the stored URL is parsed into a list of records,
    				// one map each.
    				CopyOnWriteArrayList<ConcurrentHashMap<String, String>> staffData = parseJSONWithMultiProducts(queryRESTurl(getActivity(), urls[0], offlineBody, pBarLayout));
    				// detailMap is reset to an empty map first, so an empty response leaves no
    				// earlier record behind.
    				detailMap = new ConcurrentHashMap<String, String>();
    				if (staffData != null && staffData.size() > 0 ) {
    					detailMap = staffData.get(0);  
    					// Comments are parsed before the UI build is posted, so
    					// onCreateContentView sees them. The record and gallery list are then
    					// written to "app_staffs" on this background thread, possibly while the UI
    					// is still being built.
    					getComments(detailMap.get("comments"));
    		    		runOnUiThread(new Runnable() { public void run() { onCreateContentView(); } });
    		    		
    		    		/** insert related data to sqlite db file */
    		    		mDatabaseHelper.createOrUpdate(staffData, mGalleryImages, "app_staffs", "YES");
    		    	}
    			} else {    
	    			/** search for staff uuid id */
	    			Cursor c = null;
	    			// A blank id skips the lookup and leaves the cursor null when it reaches
	    			// manageCursor.
	    			if(staffId != null && staffId.trim().length() != 0) { 
	    	    		/** now get data */
    					c = mDatabaseHelper.getDetailByUniqueId(QueryFactory.TABLE_NAME_STAFF, staffId);
	    				// An empty cursor means no stored record, which leads to the "nodata"
	    				// view.
	    				if (c.getCount() > 0) {
			    			c.moveToFirst();
		    				// ** parse cursor data to an array **
		    				CopyOnWriteArrayList<ConcurrentHashMap<String, String>> staffData = converter(c);
	    					detailMap = new ConcurrentHashMap<String, String>();
	    					if (staffData != null && staffData.size() > 0 ) {
	    						// Offline, only the first converted row is used, as online.
	    						detailMap = staffData.get(0);  
		    					// Offline, comments come from the JSON stored in the "comments"
		    					// column.
		    					String comments_json = detailMap.get("comments");
		    					getComments(comments_json);	    						
			    		 		runOnUiThread(new Runnable() { public void run() { onCreateContentView(); } });
	    					}
	    				} else {
			    			handleExceptions(mScrollView, offlineBody, pBarLayout, "nodata");
	    				}
	    			}
	    			// Runs after both branches, so the cursor is handled whether it was filled,
	    			// empty or null.
	    			Utils.manageCursor(c);
    			}
    		} catch (Exception e) {
                e.printStackTrace();
    		}
    		return null;      
    	}   
    	
        @Override
        protected void onPostExecute(Void unusedresult) {
            super.onPostExecute(unusedresult);
        }

    	@Override
    	public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {}

    	@Override
    	public String setupRequest() {   		 
    		// Parameters are appended with "&", so the "getstaff" base URL is expected to already
    		// carry a query string; e.g. it ends in "&uniqid=ID&currency=CUR&app_version=2".
    		StringBuilder URL = new StringBuilder();
    	    URL.append(getBaseUrl("getstaff"))
    	       .append("&uniqid=")
    	       .append(staffId)
    	       .append("&currency=")
    	       .append(getDefCurrency())
    	       .append("&app_version=2");

    		return URL.toString();
    	}

    }

    @Override
    protected void onStop() {
    	// The analytics session opened in onStart is closed before the parent's onStop.
    	FlurryAgent.onEndSession(this);
    	super.onStop();
    }

	@Override
	protected void onStart() {
		super.onStart();
        // The analytics session is registered after the parent's onStart.
        Utils.registerFlurryAgent(this);
	}
	
}
