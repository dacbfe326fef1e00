/*
 * Shows the detail screen for one service item. onCreate reads the item id from the launching
 * intent, saves the request URL in preferences and starts ServiceDetailAsyncTask. When online, the
 * task fetches the item from the server and caches it in the local database; when offline, it
 * reads the stored row instead. Either way it fills detailMap and posts onCreateContentView to the
 * UI thread, which builds every section from detailMap and the app_settings map. Form buttons go
 * through switchActivity, which may require a login before startFormActivity opens the form, and
 * onDestroy cancels both background tasks.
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
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageLoadingProgressListener;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Fields such as detailMap, mForms, mGalleryImages, mVideoGallerys, comments and haveNet are not
 * declared here; the background task and onCreateContentView share them through the activity
 * instance.
 */
public class ServiceDetailActivity extends PayPalPaymentActivity
{
	/**
	 * Kept so onDestroy can cancel the detail request if the screen closes while it is still
	 * running.
	 */
	private ServiceDetailAsyncTask serviceDetailTask;
	/**
	 * Replaced on each onCreateContentView call; any previous download is cancelled before a new
	 * one starts.
	 */
	private DownloadImagesTask downloadImageTask;
	/**
	 * Stays empty when the intent carries neither extra, and then nothing is requested. The same
	 * id is also sent with the comments, login and form intents.
	 */
	private String service_uniqueid = "";
	private UserCommentsView comments_view;
	/**
	 * Held in a field so a later onCreateContentView call finds the adapter already set and only
	 * refreshes it.
	 */
	private HackyViewPager mPager;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The returned root view is kept in detailView, which most later findViewById lookups
		// search.
		detailView = setContentView(R.layout.service_details_view_layout2,R.id.services_main_scroll_container);
		setScrollView();
		

		if (in.hasExtra("id"))
		{
			service_uniqueid = in.getStringExtra("id");
			productsParentId = service_uniqueid;
		}
		
		// Checked after "id", so when both extras are present "uniqueid" wins and overwrites both
		// fields.
		if (in.hasExtra("uniqueid"))
		{
			service_uniqueid = in.getStringExtra("uniqueid");
			productsParentId = service_uniqueid;
		}

		// The scroll view stays hidden behind the progress bar until onCreateContentView fills the
		// views and reverses both at its end.
		if (Utils.isNotEmpty(service_uniqueid))
		{
			showPBar();
			mScrollView.setVisibility(View.GONE);
			serviceDetailTask = new ServiceDetailAsyncTask(service_uniqueid, true);


			// The URL is built before the task runs so the same string can be saved under
			// "detail_view_url" and then passed to run.
			String url = serviceDetailTask.setupRequest();
			mAppPreference.putString("detail_view_url", url);
			serviceDetailTask.run(url);
		}
		
	}

	/**
	 * Runs on the UI thread, posted by ServiceDetailAsyncTask only after detailMap holds a row, so
	 * every detailMap lookup below reads fetched or cached data.
	 */
	@Override
	public void onCreateContentView()
	{
		String navTitle = detailMap.get("title");
		int navTitleColor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_android_menu_tint_color"));
		
		// The navigation bar shows the title text only when app_navbar_uses_logo is present and
		// equals "NO" in any letter case; otherwise it is left as it is.
		if(IPConstants.app_settings.containsKey("app_navbar_uses_logo") && IPConstants.app_settings.get("app_navbar_uses_logo").compareToIgnoreCase("NO") == 0)
		{
			ableNavText(navTitle, navTitleColor);
		}
		
		
		// Assigned before the super call so the value is already in place when the parent method
		// runs.
		scrollViewBottomPadResId = R.id.buy_now_view_pad;	
		
		super.onCreateContentView();
		
		if(IPConstants.app_settings.containsKey("app_custom_service_bg") )
			bgContainer.loadImage(IPConstants.app_settings.get("app_custom_service_bg"),true, null);
		
		// Defaults are a 10 px margin, a 2 px border and the configured corner radius. A
		// full-width "yes" setting zeroes all three, so boxes span the screen without border or
		// rounding. These settings keys are expected to be present, because the lookups are used
		// directly.
		int margin = 10;
		int borderWidth = 2;
		int radius = Integer.parseInt(IPConstants.app_settings.get("app_std_border_radius"));
			
		if(IPConstants.app_settings.get("app_std_box_full_width").equalsIgnoreCase("yes"))
		{
			margin = 0 ;
			borderWidth = 0;
			radius = 0;
		}
		
		int boxTitleColor = 0;
		
		int boxBorderColor = 0;
		int boxBorderAlpha = 255;
		int boxBackgroundColor = 0;
		int boxBackgroundAlpha = 0;
		
		// The word "clear" in a color setting maps to Color.TRANSPARENT; any other value goes to
		// ColorParser.
		if(IPConstants.app_settings.get("app_std_title_color").equalsIgnoreCase("clear"))
			boxTitleColor = Color.TRANSPARENT;
		else
			boxTitleColor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_title_color"));
		
		if(!IPConstants.app_settings.get("app_std_text_color").equalsIgnoreCase("clear"))
		{
			ColorParser.parseColor(IPConstants.app_settings.get("app_std_text_color"));
		}
		
		if(IPConstants.app_settings.get("app_std_box_border_color").equalsIgnoreCase("clear"))
			boxBorderColor = Color.TRANSPARENT;
		else
			boxBorderColor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_box_border_color"));
		
		// A "clear" border also drops the border alpha to 0, so the stroke is fully invisible.
		if(IPConstants.app_settings.get("app_std_box_border_color").equalsIgnoreCase("clear"))
			boxBorderAlpha = 0;
		
		if(IPConstants.app_settings.get("app_std_box_bg_color").equalsIgnoreCase("clear"))
			boxBackgroundColor = Color.TRANSPARENT;
		else
			boxBackgroundColor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_box_bg_color"));
	
		// The setting holds an opacity between 0 and 1, scaled to 0–255. For example "0.5" gives
		// 127.5, which Math.round turns into 128.
		boxBackgroundAlpha = Math.round(Float.parseFloat(IPConstants.app_settings.get("app_std_box_bg_alpha")) * 255);
		
		// Offline, a sync bar tells the user whether cached data exists. An empty insertdate shows
		// the "uncompleted" text with a warning icon and hides the time; otherwise the stored date
		// is shown.
		if(!haveNet)
		{
			LinearLayout syncLayout = (LinearLayout)detailView.findViewById(R.id.sync);
			syncLayout.setVisibility(View.VISIBLE);
			syncLayout = CustomSyncLayoutView.setSyncBarLayoutBG(syncLayout, getActivity());

			TextView tvSync = (TextView)syncLayout.findViewById(R.id.tvSync); 
			TextView tvSyncDate = (TextView)syncLayout.findViewById(R.id.tvSyncTime);
			tvSync = CustomSyncLayoutView.setCustomSyncBarText(tvSync, getActivity());
			tvSyncDate = CustomSyncLayoutView.setCustomSyncBarTime(tvSyncDate, getActivity());
			String mInsertDate = detailMap.get("insertdate");
			if (Utils.isEmpty(mInsertDate))
			{
				tvSync.setText(getString(R.string.last_synced_uncompleted));
				tvSyncDate.setVisibility(View.GONE);
				
				AwesomeTextView tvIcon = (AwesomeTextView)(syncLayout.findViewById(R.id.tvAlertIcon)); 
				tvIcon.setVisibility(View.VISIBLE);
				tvIcon.setIconByKey("icon_warning_sign");			
			}
			else
			{
				tvSync.setText(getString(R.string.last_synced_completed));
				tvSyncDate.setText(mInsertDate);
			}
		}
		
		/* Title */
		LinearLayout detailContainer = (LinearLayout)findViewById(R.id.detail_container);
		detailContainer.setPadding(10, 10, 10, 10);
		
		// The same radius, colors, alphas and border width are reused for the gallery box below,
		// so both boxes match.
		GradientDrawable lvBg = CustomGradientDrawable.getShapedDrawable(radius, boxBackgroundColor,boxBorderColor, boxBackgroundAlpha, boxBorderAlpha, borderWidth, null);
		detailContainer.setBackgroundDrawable(lvBg);
		
		
		TextView tvTitle = (TextView) findViewById(R.id.name);
		tvTitle.setTextColor(boxTitleColor);
		tvTitle.setText(detailMap.get("title")); 
		
				
		MIAWebView mText = (MIAWebView) detailView.findViewById(R.id.text);
		// A missing "text" entry becomes an empty string so the web view always gets a string to
		// load.
		String html = (detailMap.get("text") == null? "" : detailMap.get("text"));
		mText.loadData(html, "text/html", "UTF-8");
		
		// Runs after the plain setText above, so with this setting on the uppercase title replaces
		// it.
		if(IPConstants.app_settings.containsKey("app_std_title_table_uppercase"))
			if(IPConstants.app_settings.get("app_std_title_table_uppercase").equalsIgnoreCase("yes"))
				tvTitle.setText(detailMap.get("title").toUpperCase(Locale.getDefault()));
		
		
		
		if(IPConstants.app_settings.containsKey("app_std_title_box_font_android"))
		{
			Typeface tvTitleTypeface = FontManager.getInstance(mContext).getFont(IPConstants.app_settings.get("app_std_title_box_font_android"));
			tvTitle.setTypeface(tvTitleTypeface);
		}
		
		// The size is parsed as a float; TextView.setTextSize(float) treats it as scaled pixels.
		if(IPConstants.app_settings.containsKey("app_std_title_box_size"))
			tvTitle.setTextSize(Float.valueOf(IPConstants.app_settings.get("app_std_title_box_size")));
		
		if(IPConstants.app_settings.containsKey("app_std_text_box_font_android"))
		{
			FontManager.getInstance(mContext).getFont(IPConstants.app_settings.get("app_std_text_box_font_android"));
		}
		
		LinearLayout.LayoutParams detailViewLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
		detailViewLayout.setMargins(margin, 5, margin, 5);
		detailContainer.setLayoutParams(detailViewLayout);
		
		
		/*  Form  */
		LinearLayout formContainer = (LinearLayout) detailView.findViewById(R.id.form_page_button);
		LinearLayout.LayoutParams formLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		formLayoutParams.setMargins(margin, 0, margin, 5);
		// One button per form map. The label is the trimmed button_name, or the book_now string
		// when it is empty. Each click listener captures its own map, so a button always opens its
		// own form.
		for(final ConcurrentHashMap<String, String> formMap : mForms)
		{
			
			String buttonText = Utils.isEmpty(formMap.get("button_name")) ? getString(R.string.book_now) : formMap.get("button_name").trim();
			
			ClickableLayout formBtn = new ClickableLayout(getActivity(), "form");
			formBtn.setTexts(IPConstants.app_settings.get("icon_list_ul"), buttonText);
			formContainer.addView(formBtn);
			
			formBtn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					switchActivity(formMap);
					}
			});
		}
		
		/*  Link  */
		LinearLayout websiteContainer = (LinearLayout) findViewById(R.id.website_button);
		
		/* Download App Button */
		final String mDwonloadUrl = detailMap.get("app_link_android");
		
				
		// The download button appears only when app_link_android is non-empty. Its URL is parsed
		// as stored, while the link buttons below pass theirs through Utils.urlBuilder first.
		if(Utils.isNotEmpty(mDwonloadUrl))
		{
			ClickableLayout downloadButton = new ClickableLayout(getActivity(), "web");
			downloadButton.setTexts("f17b",getString(R.string.download_app));
			
			downloadButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{ 
					// Failures to start the viewer, such as no app handling the URI, are only
					// printed, so a bad link leaves the screen unchanged.
					try{
						Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mDwonloadUrl));
						startActivity(viewIntent);
					} catch (Exception e) {
						e.printStackTrace();
					}
					

				}
			});
			websiteContainer.addView(downloadButton);	
		}
		
		
		
		final String mUrl1 = detailMap.get("link_url_1");
		final String mUrl2 = detailMap.get("link_url_2");
        
		String mName1 = detailMap.get("link_name_1");
		String mName2 = detailMap.get("link_name_2");
		
		// A missing link name falls back to the standard website label, so both buttons can carry
		// the same text.
		if(Utils.isEmpty(mName1)) mName1 = getString(R.string.std_link_website);
		if(Utils.isEmpty(mName2)) mName2 = getString(R.string.std_link_website);
				
		if(Utils.isNotEmpty(mUrl1))
		{
			ClickableLayout webButton = new ClickableLayout(getActivity(), "web");
			webButton.setTexts(IPConstants.app_settings.get("icon_globe"),mName1);
			
			
			webButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{ 
					try{
						Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Utils.urlBuilder(mUrl1)));
						startActivity(viewIntent);
					} catch (Exception e) {
						e.printStackTrace();
					}
					

				}
			});
			websiteContainer.addView(webButton);	
		}
		
		// The else branch hides the container only when all three URLs are empty. For example,
		// with link_url_1 set and link_url_2 empty, the condition is false and the container stays
		// visible for the first button.
		if(Utils.isNotEmpty(mUrl2))
		{
			ClickableLayout webButton = new ClickableLayout(getActivity(), "web");
			webButton.setTexts(IPConstants.app_settings.get("icon_globe"),mName2);
			
			webButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{ 
					try{
						Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Utils.urlBuilder(mUrl2)));
						startActivity(viewIntent);
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			websiteContainer.addView(webButton);	
		}else if(Utils.isEmpty(mUrl1) && Utils.isEmpty(mUrl2) && Utils.isEmpty(mDwonloadUrl))
		{
			websiteContainer.setVisibility(View.GONE);
		}
		
		LinearLayout galleryContainer = (LinearLayout) detailView.findViewById(R.id.gallery_container);
		galleryContainer.setPadding(0, 0, 0, 10);
		
		GradientDrawable galleryBg = CustomGradientDrawable.getShapedDrawable(radius, boxBackgroundColor,boxBorderColor, boxBackgroundAlpha, boxBorderAlpha, borderWidth, null);
		galleryContainer.setBackgroundDrawable(galleryBg);
		
		// The header reuses the box colors but passes boxBorderAlpha as both alphas and uses the
		// "round_top" shape.
		GradientDrawable galleryHeaderBg = CustomGradientDrawable.getShapedDrawable(radius, boxBackgroundColor,boxBorderColor, boxBorderAlpha, boxBorderAlpha, borderWidth, "round_top");
		LinearLayout galleryHeader = (LinearLayout) galleryContainer.findViewById(R.id.gallery_header);  
		galleryHeader.setBackgroundDrawable(galleryHeaderBg);
        
		TextView galleryTextView = (TextView)galleryHeader.findViewById(R.id.gallery_header_title);
		
		if(IPConstants.app_settings.containsKey("app_std_gallery_header_title_color"))
		{
	    	galleryTextView.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_gallery_header_title_color")));
		}
		
		
		LinearLayout.LayoutParams galleryViewLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
		galleryViewLayout.setMargins(margin, 0, margin, 5);
		galleryContainer.setLayoutParams(galleryViewLayout);
		
		
		/*	Image	*/
		
		LinearLayout pLayout = (LinearLayout)detailView.findViewById(R.id.id_progressBar);
		
		mPic = (ImageView) detailView.findViewById(R.id.pic);
		
		// The progress layout shows only when online; whenever it is visible, the picture starts
		// hidden.
		if(haveNet)
			pLayout.setVisibility(View.VISIBLE);
		else
		{
			pLayout.setVisibility(View.GONE);
			mPic.setVisibility(View.GONE);
		}
		
		if(pLayout.getVisibility() == View.VISIBLE)
			mPic.setVisibility(View.GONE);
		
		widthDevice = getDeviceWidth();
		
		// The main image is fetched only when online and the image name is non-empty. The URL is
		// base_cdn, user id, "/", device width, "x0/" and the name; a 720 px wide device gives
		// ".../720x0/<name>". The tag is set before the task runs with mPic.
		if(detailMap.get("image") != null && detailMap.get("image").length() > 0 && haveNet)
		{				
			String imageUrl= IPConstants.app_settings.get("base_cdn")+ MainApplication.getResourceDescriptor().getUser_id()+"/"+widthDevice+"x0/"+detailMap.get("image");
			
			mPic.setTag(imageUrl);
			
			if (downloadImageTask != null)
				downloadImageTask.cancel(true);
			
			downloadImageTask = new DownloadImagesTask(widthDevice, getActivity(),pLayout);
			downloadImageTask.execute(mPic);			
		}
		else
		{
			pLayout.setVisibility(View.GONE);
			mPic.setVisibility(View.GONE);
		}
		
        // Each thumbnail gets its position in mGalleryImages as its view id (0, 1, 2 …). The click
        // handler reads that id back as the starting image number for the gallery activity.
        int mId = 0;
        
        Log("IMAGE COUNT: "+mGalleryImages.size());
        if(mGalleryImages!=null){
        	if(mGalleryImages.size() > 0)
        	{
        		LinearLayout gallery_thumbs = (LinearLayout) detailView.findViewById(R.id.gallery_thumbs);
                for(String imageName : mGalleryImages){
                	ImageView imageView = new ImageView(getActivity());
                	// Thumbnails are 50 density-independent pixels square; on a density of 2.0
                	// that is 100 × 100 px.
                	LinearLayout.LayoutParams imageViewLayoutParams = new LinearLayout.LayoutParams((int)(density*50), (int)(density*50));
                	imageViewLayoutParams.rightMargin = 5;
                	imageView.setLayoutParams(imageViewLayoutParams);
                	
                	
                	
                	imageView.setId(mId);
                	gallery_thumbs.addView(imageView);
        			// Preview URLs use the settings userid and the table row image size with a "c"
        			// suffix. A width of 100 and height of 80 gives ".../100x80c/<name>".
        			String previewImageUrl= IPConstants.app_settings.get("base_cdn")+ IPConstants.app_settings.get("userid")+"/"+ IPConstants.app_settings.get("app_std_table_row_image_width")+"x"+ IPConstants.app_settings.get("app_std_table_row_image_height")+"c"+"/"+ imageName;
    				
        			BitmapDrawable appIcon = ImageUtils.getAppIcon(mContext);
        			// Empty URIs show the app icon. The view is reset before loading, loading
        			// waits 500 ms, and images are cached on disc only, not in memory.
        			DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
    		        .showImageForEmptyUri(appIcon)
    		        .resetViewBeforeLoading(true)
    		        .delayBeforeLoading(500)
    		        .cacheInMemory(false)
    		        .cacheOnDisc(true)
    		        .build();

        			// Every loading and progress callback is empty, so the loader alone decides
        			// what the thumbnail shows on failure.
        			imageLoader.displayImage(previewImageUrl, imageView,displayOptions,
                            new ImageLoadingListener() {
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
        			imageView.setOnClickListener(new View.OnClickListener() {
        		        @Override
        		        public void onClick(View v) 
        		        {
        		        	Intent intent = new Intent(getActivity(),PhotoGalleryViewPagerActivity.class);
        		            intent.putExtra("imageList", mGalleryImages);
        		            intent.putExtra("imageNumber", imageView.getId());
        		            startActivity(intent);
        		        }
                    });
        			mId++;
                	
                	
                }
        	}
        	else
        	{
        		// With an empty image list the whole gallery box is hidden.
        		galleryContainer.setVisibility(View.GONE);
        	}
        }
        else
        {
        	galleryContainer.setVisibility(View.GONE);
        }
       

		// Reverses the state set in onCreate once every section is built.
		dismissPBar();
		mScrollView.setVisibility(View.VISIBLE);
		
		String image = detailMap.get("image");
		
		// The flag ends up true whenever event_embeded_video_gallery is "yes" in any case, whether
		// or not an image exists; any other value leaves it false.
		boolean isEmbededGalleryExisted = false;
		
		if(IPConstants.app_settings.containsKey("event_embeded_video_gallery"))
		{
			String embededVideoGallery = IPConstants.app_settings.get("event_embeded_video_gallery");
			if(Utils.isNotEmpty(embededVideoGallery))
			{
				if(embededVideoGallery.equalsIgnoreCase("yes") && Utils.isEmpty(image))
					isEmbededGalleryExisted = true;
				else if(embededVideoGallery.equalsIgnoreCase("yes") && Utils.isNotEmpty(image))
					isEmbededGalleryExisted = true;
				else
					isEmbededGalleryExisted = false;
			}
		}
    	else
    		isEmbededGalleryExisted = false;
		
		// Hidden first so that it reappears only when the flag is set and the video list is
		// non-empty.
		detailView.findViewById(R.id.bottom_video_gallery_container).setVisibility(View.GONE);
		
		if(isEmbededGalleryExisted)
		{
			if(mVideoGallerys!=null){
				if(mVideoGallerys.size() > 0)
				{
					detailView.findViewById(R.id.bottom_video_gallery_container).setVisibility(View.VISIBLE);
					mPager = (HackyViewPager) findViewById(R.id.bottom_galley_view_pager);
				
					// The adapter is created on the first call only; later calls keep it and
					// refresh it with notifyDataSetChanged.
					if (mPager.getAdapter() == null) 
					{
						EmbededVideoGalleryPagerAdapter mAdapter = new EmbededVideoGalleryPagerAdapter(getSupportFragmentManager(), mVideoGallerys);
						mPager.setAdapter(mAdapter);			
					} 
					else 
						mPager.getAdapter().notifyDataSetChanged();
					
				}
				else
		        {
		        	detailView.findViewById(R.id.bottom_video_gallery_container).setVisibility(View.GONE);
		        }
			}
	        else
	        {
	        	detailView.findViewById(R.id.bottom_video_gallery_container).setVisibility(View.GONE);
	        }
		}
			
		
		/* Comments */
		comments_view = (UserCommentsView)findViewById(R.id.comments);
		// The view gets its content id, the "services" section, instance "0" and user id before
		// init is called.
		comments_view.setActivity(this);
		comments_view.setContent_id(service_uniqueid);
		comments_view.setSection_id("services");
		comments_view.setInstance("0");
		comments_view.setUser_id(MainApplication.getResourceDescriptor().getUser_id());
		comments_view.init();
		
		comments_view.setOnViewClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent inte = new Intent(mContext,UserCommentsActivity.class);
				inte.putExtra(UserCommentsActivity.SECTION_ID, "services");
				inte.putExtra(UserCommentsActivity.CONTENT_ID, service_uniqueid);
				startActivity(inte);
			}
		});
		// Same target as the view click above, plus SHOW_KEYBOARD "true" so the comments screen
		// opens ready for typing.
		comments_view.setOnCommentClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent inte = new Intent(mContext,UserCommentsActivity.class);
				inte.putExtra(UserCommentsActivity.SECTION_ID, "services");
				inte.putExtra(UserCommentsActivity.CONTENT_ID, service_uniqueid);
				inte.putExtra(UserCommentsActivity.SHOW_KEYBOARD, "true");
				startActivity(inte);

				
			}
		});
		
		// comments is filled by getComments in the background task from the row's "comments" JSON
		// before this method is posted.
		comments_view.setComments(comments);
		
	}

	/**
	 * Opens the form for a button, requiring a login first when the ServicesListActivity
	 * controller sets has_internal_login to "yes". An empty or other value goes straight to the
	 * form. SettingsManager is created on demand, and any exception is only printed.
	 */
	private void switchActivity(ConcurrentHashMap<String, String> formMap) 
	{
		try
		{

			if(SettingsManager.getInstance() == null)
			{
				SettingsManager.createInstance(mContext);
			}
			
			String has_internal_login = SettingsManager.getInstance().getControllerParam("ServicesListActivity", "has_internal_login");
			if(Utils.isNotEmpty(has_internal_login))
			{
				if(has_internal_login.equalsIgnoreCase("yes"))
				{
					loginMap = SessionProvider.sessionManager(this);
					// A session map with more than one entry counts as logged in; otherwise the
					// login screen opens, carrying the request details and "ServiceDetailActivity"
					// as its root activity.
					if(loginMap.size() > 1)
					{
						startFormActivity(formMap);
					}
					else
					{
						try
						{
							String requestType = formMap.get("request_type");
							String requestSection = formMap.get("request_section");
							
							Intent intent;
							intent = new Intent(getActivity(),LoginViewActivity.class);
							
							// Id and isInternalLink are forwarded only when the launching intent
							// carries both.
							if(getIntent().hasExtra("Id")&& getIntent().hasExtra("isInternalLink"))
							{
								intent.putExtra("Id", getIntent().getStringExtra("Id"));
								intent.putExtra("isInternalLink", getIntent().getBooleanExtra("isInternalLink", false));
							}
							intent.putExtra("fromParent", "NO");
				        	intent.putExtra("root_activity", "ServiceDetailActivity");
				        	// Empty request_type and request_section fall back to "booking_basic"
				        	// and "services"; non-empty values are trimmed.
				        	intent.putExtra("request_type", Utils.isEmpty(requestType) ? "booking_basic" : requestType.trim());
							intent.putExtra("request_section", Utils.isEmpty(requestSection) ? "services" : requestSection.trim());
							intent.putExtra("request_item_id", service_uniqueid);
							startActivity(intent);
							
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
					
				}
				else
				{
					startFormActivity(formMap);
				}
				
			}
			else
			{
				startFormActivity(formMap);
			}
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Starts FormViewActivity only when the service id is non-empty, mForms is non-empty and
	 * formMap has at least two entries; otherwise it does nothing. Only the request type, section
	 * and item id are passed on, with the same defaults as the login path.
	 */
	private void startFormActivity(ConcurrentHashMap<String, String> formMap)
	{
		try
		{
			if(Utils.isNotEmpty(service_uniqueid))
			{
				try
				{
					Intent intent = new Intent(getActivity(),FormViewActivity.class);
					if(mForms != null && mForms.size() > 0)
					{
						
						if(formMap.size() >= 2)
						{
							String requestType = formMap.get("request_type");
							String requestSection = formMap.get("request_section");
							intent.putExtra("request_type", Utils.isEmpty(requestType) ? "booking_basic" : requestType.trim());
							intent.putExtra("request_section", Utils.isEmpty(requestSection) ? "services" : requestSection.trim());
							intent.putExtra("request_item_id", service_uniqueid);
							startActivity(intent);
						}
						
	
					}
				}
				catch(ActivityNotFoundException e)
				{
					e.printStackTrace();
				}
			}
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() 
	{
		// Both tasks are cancelled before super.onDestroy, so running work is told to stop as the
		// activity goes away.
		if ( serviceDetailTask != null ) {serviceDetailTask.cancel(true);}
		if ( downloadImageTask != null) {downloadImageTask.cancel(true);}
		super.onDestroy();
	}
	
	@Override
    protected void onStop()
    {
        // Ends the analytics session opened in onStart; the two calls bracket the visible period
        // of the screen.
        FlurryAgent.onEndSession(ServiceDetailActivity.this);
        super.onStop();
    }

	@Override
	protected void onStart()
	{
		super.onStart();
		Utils.registerFlurryAgent(this);
	}
	
	/**
	 * Loads one service row in the background, from the server when haveNet is true and from the
	 * local services table otherwise, then posts onCreateContentView to the UI thread.
	 */
	private class ServiceDetailAsyncTask extends AsyncTask
	{
		private String serviceUniqueId = "";
		
		/**
		 * The id is used both to build the request URL and for the offline database lookup.
		 */
		ServiceDetailAsyncTask(String uniqueID, boolean showProgressBar)
		{
			super(ServiceDetailActivity.this.getActivity(), false);
			serviceUniqueId = uniqueID;
		}
		
		@Override
		protected Void doInBackground(String... urls) {
			// keep the session token out of the log
			Log("DETAIL URL: " + String.valueOf(urls[0]).replaceAll("token=[^&]*", "token=***"));
			if (haveNet){
				CopyOnWriteArrayList<ConcurrentHashMap<String, String>> serviceData = ServiceDetailActivity.this.parseJSONWithMultiProducts(queryRESTurl(ServiceDetailActivity.this.getActivity(),urls[0],offlineBody,pBarLayout));

				Logger.logE("", "PRODUCT ARRAY DATA: "+productsArray.toString());
				
				// Reset to an empty map first, so a failed fetch leaves it empty and triggers the
				// "nodata" handling at the end.
				detailMap = new ConcurrentHashMap<String, String>();
		        	if (serviceData != null && serviceData.size() > 0){
		        	detailMap = serviceData.get(0);
		        	
		        	String comments_json = detailMap.get("comments");
		        	ServiceDetailActivity.this.getComments(comments_json);
		        	
		        	// Views may only be touched on the main thread, so the content build is posted
		        	// rather than called from this background thread.
		        	runOnUiThread(new Runnable() {
						@Override
						public void run() {
				        	ServiceDetailActivity.this.onCreateContentView();
				        }
					});
		        	
		        	// The fetched rows and gallery images are written to the app_services table
		        	// for later offline use; this runs while the posted UI build may already be
		        	// running.
		        	mDatabaseHelper.createOrUpdate(serviceData, mGalleryImages, "app_services", "yes");
		        	
		        	}
			} else {
				Cursor c = null;
				 // Without an id, the cursor stays null and is still handed to Utils.manageCursor
				 // below.
				 if(Utils.isNotEmpty(serviceUniqueId))
				 {   							   
					   c = mDatabaseHelper.getDetailByUniqueId(QueryFactory.TABLE_NAME_SERVICES, serviceUniqueId);
					   if (c != null && c.getCount() > 0){
						   // The cursor is moved to its first row before conversion; only the
						   // first converted row is shown.
						   c.moveToFirst();
						   CopyOnWriteArrayList<ConcurrentHashMap<String, String>> servicesData = ServiceDetailActivity.this.converter(c);
						   
						   detailMap = new ConcurrentHashMap<String, String>();
					       if (servicesData != null && servicesData.size() > 0)
					       {
					    	   detailMap = servicesData.get(0);
					    	   runOnUiThread(new Runnable() {
									@Override
									public void run() {
							        	ServiceDetailActivity.this.onCreateContentView();
							        }
								});
					       }
					   }
					}
			
				
				
				Utils.manageCursor(c);
			}
			// Covers both paths: an empty result online or offline ends in the "nodata" handling
			// instead of a content build.
			if (detailMap == null || detailMap.isEmpty())
			{
				handleExceptions(mScrollView, offlineBody, pBarLayout, "nodata");
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void unusedresult)
		{
			super.onPostExecute(unusedresult);
		}

		@Override
		public String setupRequest() {
			String url;
			 String userToken = SessionProvider.sessionManager(mContext).get(UserData.KEY_TOKEN);
			  		   
			   url = getBaseUrl("getservices")+
					   	   "&"+"uniqid="+serviceUniqueId+
					   	   "&currency="+getDefCurrency() + 
						   "&app_version=2" +
						   "&platform=android";
			   
			   if(userToken!=null && userToken.length()>0){
				  url += "&"+"token="+userToken;
			   }
			   return url;
		}
		@Override
		public void onPrePostExecute(
				CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {
			
		}
	}
}
