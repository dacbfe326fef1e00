/*
 * Shows the detail screen for one video gallery item: onCreate takes the video id from the launch
 * intent, hides the scroll view behind a progress bar and starts VideoDetailTask with a URL built
 * by setupRequest. The task fills detailMap, either from the REST response, which it also writes
 * to the local database, or, without a network, from the cached database row. It then posts
 * onCreateContentView to the UI thread. That method styles the detail box from
 * IPConstants.app_settings, loads the picture, adds share, favourites and comment controls, and
 * finally shows the scroll view. onDestroy cancels both background tasks.
 */
package com.zentetix.framework;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;

public class VideoDetailActivity extends PayPalPaymentActivity {
	
	private DownloadImagesTaskVideo downloadImageTask = null;
	private LinearLayout picLayout;
	private String mId, mUrl, mTitle, mImage;
	private VideoDetailTask mVideoDetailTask=null;
	private String video_uniqueid = "";
	private UserCommentsView comments_view;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.detailView = setContentView(R.layout.video_details_view_layout2, R.id.video_main_scroll_container);
		setScrollView();
		
		// When both extras are present, "uniqueid" is read second and so overrides "id".
		if (in.hasExtra("id")) {
			video_uniqueid = in.getStringExtra("id");
		}
		
		if (in.hasExtra("uniqueid")) {
			video_uniqueid = in.getStringExtra("uniqueid");
		}
		
		// Nothing is requested when neither extra gives a non-empty id, so the screen keeps its
		// initial state.
		if (Utils.isNotEmpty(video_uniqueid)) {
			showPBar();
			// Kept hidden until onCreateContentView has filled the views and sets it visible
			// again.
			mScrollView.setVisibility(View.GONE);
			mVideoDetailTask = new VideoDetailTask(video_uniqueid, true);
			String url = mVideoDetailTask.setupRequest();
			// The request URL is also saved under "detail_view_url" in the app preferences before
			// the task runs.
			mAppPreference.putString("detail_view_url", url);
			mVideoDetailTask.run(url);
		}
	}
	
	@Override
	public void onCreateContentView() {
	
		String navTitle = this.detailMap.get("name");
		int navTitleColor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_android_menu_tint_color"));
		
		// The navigation bar shows the video name as text only when "app_navbar_uses_logo" exists
		// and equals "NO", ignoring case.
		if(IPConstants.app_settings.containsKey("app_navbar_uses_logo") && IPConstants.app_settings.get("app_navbar_uses_logo").compareToIgnoreCase("NO") == 0){
			ableNavText(navTitle, navTitleColor);
		}
		
		scrollViewBottomPadResId = R.id.buy_now_view_pad; 
		
		super.onCreateContentView();
		
		try {
			if (IPConstants.app_settings.containsKey("app_custom_videogalleries_bg")) {
				bgContainer.loadImage(IPConstants.app_settings.get("app_custom_videogalleries_bg"), true, null);
			}
			
			this.mId = this.detailMap.get("uniqueid");
			this.mUrl = this.detailMap.get("videourl");
			this.mTitle = this.detailMap.get("name");
			this.mImage = this.detailMap.get("image");
			
			int linemargn = 10;
			int borderwidth = 2;
			// Integer.parseInt, Float.parseFloat and Float.valueOf in this block throw
			// NumberFormatException on malformed settings, which the catch at the end handles.
			int radius = Integer.parseInt(IPConstants.app_settings.get("app_std_border_radius"));
			
			// A full-width box drops the side margins, the corner radius and the border, so all
			// three become 0.
			if (IPConstants.app_settings.get("app_std_box_full_width").equalsIgnoreCase("yes")){
				linemargn = 0;
				radius = 0;
				borderwidth = 0;
			}
				

			int linetitlecolour;
			// The value "clear" maps to colour 0, which is fully transparent in Android's ARGB
			// ints; the same rule is used for the border and background colours below.
			if (IPConstants.app_settings.get("app_std_title_color").equalsIgnoreCase("clear"))
				linetitlecolour = 0;
			else
				linetitlecolour = ColorParser.parseColor(IPConstants.app_settings.get("app_std_title_color"));
			
			// the text colour is parsed but not applied
			if (!IPConstants.app_settings.get("app_std_text_color").equalsIgnoreCase("clear"))
				ColorParser.parseColor(IPConstants.app_settings.get("app_std_text_color"));
			
			int linebordercolour;
			if (IPConstants.app_settings.get("app_std_box_border_color").equalsIgnoreCase("clear"))
				linebordercolour = 0;
			else
				linebordercolour = ColorParser.parseColor(IPConstants.app_settings.get("app_std_box_border_color"));
			
			// This is 0 when the border colour is "clear" and 255 otherwise, and it is passed to
			// getShapedDrawable together with the background alpha.
			int linebgborder;
			if (IPConstants.app_settings.get("app_std_box_border_color").equalsIgnoreCase("clear"))
				linebgborder = 0;
			else
				linebgborder = 255;
			
			
			int linebgcolour;
			if (IPConstants.app_settings.get("app_std_box_bg_color").equalsIgnoreCase("clear")) {
				linebgcolour = 0;
			} else {
				linebgcolour = ColorParser.parseColor(IPConstants.app_settings.get("app_std_box_bg_color"));
			}
			
			// The alpha setting is a fraction scaled to 0–255 and rounded, so "0.5" gives 127.5,
			// which Math.round turns into 128.
			int linebgalphaint = Math.round(Float.parseFloat(IPConstants.app_settings.get("app_std_box_bg_alpha")) * 255);
			

			LinearLayout detailContainer = (LinearLayout)detailView.findViewById(R.id.detail_container);
			GradientDrawable lvBg = CustomGradientDrawable.getShapedDrawable(radius, linebgcolour, linebordercolour, linebgalphaint, linebgborder, borderwidth, null);
			detailContainer.setBackgroundDrawable(lvBg);
			
			TextView tvTitle = (TextView) detailView.findViewById(R.id.name);
			tvTitle.setTextColor(linetitlecolour);
			
			MIAWebView mText = (MIAWebView)detailView.findViewById(R.id.text);
			String html = detailMap.get("text") == null ? "" : detailMap.get("text");
			mText.loadData(html, "text/html", "UTF-8");
			
			tvTitle.setText(this.detailMap.get("name"));
			// mTitle was read from the same "name" key, so this replaces the title with its
			// upper-case form.
			if (IPConstants.app_settings.containsKey("app_std_title_table_uppercase") && IPConstants.app_settings.get("app_std_title_table_uppercase").equalsIgnoreCase("YES"))
				tvTitle.setText(mTitle.toUpperCase());
			
			if (IPConstants.app_settings.containsKey("app_std_title_box_font_android")) { 
				Typeface tvTitleTypeface = FontManager.getInstance(mContext).getFont(IPConstants.app_settings.get("app_std_title_box_font_android"));
				tvTitle.setTypeface(tvTitleTypeface);
			}
			if (IPConstants.app_settings.containsKey("app_std_title_box_size")) { 
				tvTitle.setTextSize(Float.valueOf(IPConstants.app_settings.get("app_std_title_box_size")));
			}
			
			LinearLayout.LayoutParams detailViewLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
			detailViewLayout.setMargins(linemargn, 5, linemargn, 5);
			detailContainer.setLayoutParams(detailViewLayout);	
			
			final LinearLayout pLayout = (LinearLayout) detailView.findViewById(R.id.id_progressBar);
			
			if (haveNetConnection()) {
				pLayout.setVisibility(View.VISIBLE);
			} else {
				pLayout.setVisibility(View.GONE);
			}
			
			picLayout = (LinearLayout) detailView.findViewById(R.id.picContainer);
			widthDevice = getDeviceWidth();	
			
			if (this.detailMap.get("image").length() > 0) {
				// The CDN path embeds the device width, so a 720-pixel-wide device asks for
				// base_cdn + user id + "/720x0/" + the image name.
				String auxUrl = IPConstants.app_settings.get("base_cdn") + MainApplication.getResourceDescriptor().getUser_id() +"/"+ widthDevice + "x0/" + this.detailMap.get("image");
				downloadImageTask = new DownloadImagesTaskVideo(picLayout, pLayout, widthDevice, getActivity());
				try {
					// From Honeycomb on, plain execute() runs AsyncTasks one at a time on a single
					// thread, so the thread-pool executor lets this download run alongside other
					// tasks.
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
						downloadImageTask.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR, auxUrl);
					} else
						downloadImageTask.execute(auxUrl);
				} catch (RejectedExecutionException rej) {
					// the image is simply not loaded when the executor rejects the task
				}
			}
			
			// Tapping the picture opens the video URL, after Utils.urlBuilder, with an ACTION_VIEW
			// intent handled by any app that accepts that URI.
			picLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Utils.urlBuilder(mUrl)));
					startActivity(intent);
				}
			});
			
			LinearLayout shareContainer = (LinearLayout)detailView.findViewById(R.id.share_button);
			ClickableLayout shareBtn = new ClickableLayout(getActivity(),"share");
			shareBtn.setTexts(IPConstants.app_settings.get("icon_share"), R.string.std_link_share);
			shareBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					try {
						// The share screen gets the id, URL, title, image and ad map, with an
						// empty description; if that activity cannot be started, the exception is
						// only printed.
						Intent intent = new Intent(VideoDetailActivity.this, ShareActivity.class);
						intent.putExtra("Id", VideoDetailActivity.this.mId);
						intent.putExtra("Url", VideoDetailActivity.this.mUrl);
						intent.putExtra("Title", VideoDetailActivity.this.mTitle);
						intent.putExtra("Description", "");
						intent.putExtra("Image", VideoDetailActivity.this.mImage);
						intent.putExtra("adMap", adMap);
						
						startActivity(intent);
						
					} catch (ActivityNotFoundException ex) {
						ex.printStackTrace();
					}
				}
			});
			shareContainer.addView(shareBtn);
			
			LinearLayout favoritesContainer = (LinearLayout)detailView.findViewById(R.id.add_favorites_button);
			// opened from the favourites list: no "add to favourites" button
			if (getIntent().hasExtra("from_favorite"))
			{
				// When "from_favorite" is present with a value other than "yes", the container
				// stays visible but no button is added.
				if ((getIntent().getStringExtra("from_favorite")).equalsIgnoreCase("yes"))
				{
					favoritesContainer.setVisibility(View.GONE);
				}
			} else
			{	
			ClickableLayout favBtn = new ClickableLayout(getActivity(), "favorites");
			favBtn.setTexts(IPConstants.app_settings.get("icon_star"), R.string.std_link_add_favorites);
			favBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// addFavorites returns false when the id is already stored, which selects the
					// "already exists" toast instead of the "added" one.
					if (mDatabaseHelper.addFavorites(mId, "video")) {
						addedToFavToast();
					} else {
						existedInFavToast();
					}
				}
			});
			favoritesContainer.addView(favBtn);
			}	
			dismissPBar();
			mScrollView.setVisibility(View.VISIBLE);
		} catch (NumberFormatException e) {
			
			// After a malformed setting, the progress bar is dismissed but the scroll view is not
			// set visible here; the comment setup below still runs.
			e.printStackTrace();
			dismissPBar();
		}
		
		
		// The comment widget is keyed by the intent's video id and the "gallery_videos" section,
		// and init() is called after these setters.
		comments_view = (UserCommentsView)findViewById(R.id.comments);
		comments_view.setActivity(this);
		comments_view.setContent_id(video_uniqueid);
		comments_view.setSection_id("gallery_videos");
		comments_view.setInstance("0");
		comments_view.setUser_id(MainApplication.getResourceDescriptor().getUser_id());
		comments_view.init();
		comments_view.setOnViewClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent inte = new Intent(mContext, UserCommentsActivity.class);
				inte.putExtra(UserCommentsActivity.SECTION_ID, "gallery_videos");
				inte.putExtra(UserCommentsActivity.CONTENT_ID, video_uniqueid);
				startActivity(inte);
			}
		});
		
		comments_view.setOnCommentClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// This listener differs from the one above only in asking UserCommentsActivity to
				// open with the keyboard shown.
				Intent inte = new Intent(mContext, UserCommentsActivity.class);
				inte.putExtra(UserCommentsActivity.SECTION_ID, "gallery_videos");
				inte.putExtra(UserCommentsActivity.CONTENT_ID, video_uniqueid);
				inte.putExtra(UserCommentsActivity.SHOW_KEYBOARD, "true");
				startActivity(inte);
			}
		});
		
		// comments is filled by getComments in VideoDetailTask before this method is posted to the
		// UI thread.
		comments_view.setComments(comments);
		
	}
	
	@Override
	protected void onDestroy() {
			
		// Both tasks are cancelled with interruption so they do not keep working for an activity
		// that is being destroyed.
		if (mVideoDetailTask != null) {
			mVideoDetailTask.cancel(true);
		}
		
		if (downloadImageTask != null) {
			downloadImageTask.cancel(true);
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onStop() {
		// will be called when the activity becomes invisible
		// to the user
		FlurryAgent.onEndSession(this);
		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Utils.registerFlurryAgent(this);
	}
	
	private class VideoDetailTask extends AsyncTask {
		/**
		 * This field shadows the activity's video_uniqueid and holds the id given to the
		 * constructor.
		 */
		private String video_uniqueid = "";
		
		VideoDetailTask(String uniqueID, boolean showProgressBar) {
			super(VideoDetailActivity.this.getActivity(), false);
			this.video_uniqueid = uniqueID;
		}
		
		@Override
		protected Void doInBackground(String... urls) {
			Log("DETAIL URL: " + urls[0]);

			if (haveNet) {
				CopyOnWriteArrayList<ConcurrentHashMap<String, String>> videoData = parseJSONWithMultiProducts(queryRESTurl(VideoDetailActivity.this.getActivity(),urls[0], offlineBody, pBarLayout));
				// detailMap is reset to an empty map first, so an empty or failed response leaves
				// no old data and does not rebuild the screen.
				detailMap = new ConcurrentHashMap<String, String>();
				if (videoData != null && videoData.size() > 0) {
					detailMap = videoData.get(0);
					String comments_json = detailMap.get("comments");
					getComments(comments_json);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							onCreateContentView();
						}
					});
					// The response is cached on this background thread after the UI rebuild has
					// been posted, so the database write does not hold back the screen.
					mDatabaseHelper.createOrUpdate(videoData, mGalleryImages, "app_videosgallery", "yes");
				}
			} else if (Utils.isNotEmpty(this.video_uniqueid)) {
				// Offline, the detail comes from the cached row with the same unique id in the
				// video galleries table; this path does not call getComments.
				Cursor c = mDatabaseHelper.getDetailByUniqueId(QueryFactory.TABLE_NAME_VIDEO_GALLERIES, this.video_uniqueid);
				if (c != null) {
					if (c.getCount() > 0) {
						c.moveToFirst();
						CopyOnWriteArrayList<ConcurrentHashMap<String, String>> videoData = converter(c);
						detailMap = new ConcurrentHashMap<String, String>();
						if (videoData.size() > 0) {
							detailMap = videoData.get(0);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									onCreateContentView();
								}
							});
						}
					}
					// The cursor is handed to Utils.manageCursor whether or not it held any rows.
					Utils.manageCursor(c);
				}
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void unusedresult) {
			super.onPostExecute(unusedresult);
		}

		@Override
		public String setupRequest() {
			// Opened from favourites ("yes"), the URL omits the gallery id; with no
			// "from_favorite" extra it adds the intent's "Gid"; an empty id or any other
			// "from_favorite" value returns null.
			if (Utils.isNotEmpty(this.video_uniqueid)) {
				if (getIntent().hasExtra("from_favorite")) {
					if ((getIntent().getStringExtra("from_favorite")).equalsIgnoreCase("yes")) {
						return this.getBaseUrl("getvideos") + "&uniqid=" + this.video_uniqueid + "&currency=" + getDefCurrency() +"&app_version=2";
					}
				} else {
					return this.getBaseUrl("getvideos") + "&gid=" + VideoDetailActivity.this.in.getStringExtra("Gid") + "&uniqid=" + this.video_uniqueid + "&currency=" + getDefCurrency() +"&app_version=2";
				}
			}
			
			return null;
		}
		
		@Override
		public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {
			
		}
	}
}
