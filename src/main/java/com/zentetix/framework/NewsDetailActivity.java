/*
 * Shows one news item in detail. onCreate reads the item id from the intent extras, builds the
 * request URL and starts NewsDetailRestAsyncTask. Online, the task fetches and parses the item,
 * keeps the first row in the shared detailMap, extracts its comments and caches the rows in the
 * database; offline, it reads the cached row by id. When a row is found, onCreateContentView runs
 * on the UI thread, styles the screen from app_settings and fills in the text, images, buttons and
 * comments; otherwise the "nodata" view replaces the progress bar. onDestroy cancels both
 * background tasks, and onStart and onStop open and close the Flurry session.
 */
package com.zentetix.framework;

import static com.zentetix.framework.IPConstants.app_settings;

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
import android.view.View.OnClickListener;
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
 * Detail screen for one news item. All data shown comes from detailMap, which the inner task fills
 * before it posts onCreateContentView, so that method must not run before the task has found a
 * row.
 */
public final class NewsDetailActivity extends PayPalPaymentActivity {

	private NewsDetailRestAsyncTask newsDetailTask;
	private UserCommentsView comments_view;
	/**
	 * Starts empty; onCreate only starts loading when an id extra makes it non-empty, and the
	 * comments view and comments screen reuse it as the content id.
	 */
	private String news_uniqueid = "";
	/**
	 * Holds the pager of the embedded video gallery so that a later render can reuse its adapter
	 * instead of building a new one.
	 */
	private HackyViewPager mPager;
	/**
	 * Kept so a second render can cancel the running header-image download before starting
	 * another, and so onDestroy can cancel it.
	 */
	private DownloadImagesTask downloadImageTask;

	/**
	 * Loads one news item by unique id, from the network when haveNet is true and from the local
	 * news table otherwise, and hands the result to the activity through detailMap.
	 */
	private class NewsDetailRestAsyncTask extends AsyncTask {

		/**
		 * Read by setupRequest for the uniqid parameter and by the offline branch for the database
		 * lookup.
		 */
		private String newsUniqueId = "";

		NewsDetailRestAsyncTask(String news_uniqueid, boolean showProgressBar) {
			super(getActivity(), false);
			newsUniqueId = news_uniqueid;
		}

		@Override
		protected Void doInBackground(String... urls) {

			// urls[0] is the URL built by setupRequest and passed in through run(url) in onCreate.
			Log("DETAIL URL: " + urls[0]);
			boolean posted = false;

			if (haveNet) {

				// The response body is parsed into rows, one map per item; only the first row is
				// shown.
				String jsonString = queryRESTurl(getActivity(), urls[0],
						offlineBody, pBarLayout);
				CopyOnWriteArrayList<ConcurrentHashMap<String, String>> newsData = parseJSONWithMultiProducts(jsonString);
				// detailMap is reset before the result is checked. With no rows it stays empty and
				// onCreateContentView is never posted; the "nodata" view then replaces the progress
				// bar at the end of this method.
				detailMap = new ConcurrentHashMap<String, String>();
				if (newsData != null) {
					if (newsData.size() > 0) {
						detailMap = newsData.get(0);
						// The "comments" value is raw JSON; getComments is only called on this
						// online path, so offline the comments view receives whatever comments
						// already held.
						String comments_json = detailMap.get("comments");
						getComments(comments_json);
						
						posted = true;
						// Activity.runOnUiThread is used because onCreateContentView touches
						// views; posted is set first so the "nodata" fallback at the end is
						// skipped.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								onCreateContentView();
							}
						});

						// Caches the fetched rows and gallery image names in the news table after
						// the render is posted, so the offline branch can show this item later.
						mDatabaseHelper.createOrUpdate(newsData, mGalleryImages, "app_news ", "yes");
					}
				}

			} else {
				// Starts null so manageCursor is still called on the paths where no query was
				// made.
				Cursor c = null;
				if (newsUniqueId != null) {
					if (newsUniqueId.trim().length() != 0) {
						c = mDatabaseHelper.getDetailByUniqueId(
								QueryFactory.TABLE_NAME_NEWS, newsUniqueId);
						// An id with no cached row leaves posted false, which shows the "nodata"
						// view below.
						if (c.getCount() > 0) {
							c.moveToFirst();
							// converter turns the cursor, moved to its first row, into the same
							// list-of-maps form the online branch gets from the JSON parser.
							CopyOnWriteArrayList<ConcurrentHashMap<String, String>> newsData = converter(c);
							detailMap = new ConcurrentHashMap<String, String>();
							if (newsData != null) {
								if (newsData.size() > 0) {
									detailMap = newsData.get(0);
									posted = true;
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											onCreateContentView();
										}
									});
								}
							}
						}
					}
				}
				// Releases the cursor on every offline path, including when the id was null or
				// blank.
				Utils.manageCursor(c);
			}
			// Reached with posted false when the response had no rows, when the cache had no row,
			// or when the id was blank offline; the view is swapped for the "nodata" state.
			if (!posted)
				handleExceptions(mScrollView, offlineBody, pBarLayout, "nodata");
			return null;
		}

		@Override
		protected void onPostExecute(Void unusedresult) {
			super.onPostExecute(unusedresult);
		}

		/**
		 * Builds the detail request, e.g. getBaseUrl("getnews") +
		 * "&uniqid=abc&currency=USD&app_version=2". The id is appended as it is.
		 */
		@Override
		public String setupRequest() {
			StringBuilder finalUrl = new StringBuilder();
			finalUrl.append(getBaseUrl("getnews"));
			finalUrl.append("&uniqid=").append(newsUniqueId);
			finalUrl.append("&currency=").append(getDefCurrency());
			finalUrl.append("&app_version=2");
			return finalUrl.toString();
		}

		@Override
		public void onPrePostExecute(
				CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		detailView = setContentView(R.layout.news_details_view_layout2, R.id.news_main_scroll_container);

		setScrollView();

		// The "uniqueid" extra is read second, so it wins when both are present: extras id=12 and
		// uniqueid=n7 give news_uniqueid "n7".
		if (in.hasExtra("id")) {
			news_uniqueid = in.getStringExtra("id");
		}
		if (in.hasExtra("uniqueid")) {
			news_uniqueid = in.getStringExtra("uniqueid");
		}

		// With no id extra, no task starts and the screen keeps its initial state.
		if (Utils.isNotEmpty(news_uniqueid)) {

			// Show ProgressBar
			showPBar();
			// In case that the ProgressBar still cannot show, we need to hide
			// the scrollview to show only progressbar
			mScrollView.setVisibility(View.GONE);

			newsDetailTask = new NewsDetailRestAsyncTask(news_uniqueid, true);
			String url = newsDetailTask.setupRequest();
			// The final URL is stored under "detail_view_url" before the task runs, for other code
			// that reads that preference.
			mAppPreference.putString("detail_view_url", url);
			newsDetailTask.run(url);
		}
		Log("Got indexesID: 0 Unique ID: "
				+ news_uniqueid);
	}

	@Override
	public void onCreateContentView() {

		// navTitle is used only when app_navbar_uses_logo exists and equals "NO" in any case; any
		// other value leaves the title off the navigation bar.
		String navTitle = detailMap.get("title");

		int navTitleColor = ColorParser.parseColor(app_settings
				.get("app_std_android_menu_tint_color"));

		// Conditions Starts Here......
		if (app_settings.containsKey("app_navbar_uses_logo") == true) {
			if (app_settings.get("app_navbar_uses_logo").compareToIgnoreCase(
					"NO") == 0) {
				ableNavText(navTitle, navTitleColor);
			} 
		}
		// Conditions Ends Here......

		scrollViewBottomPadResId = R.id.buy_now_view_pad;
		// scrollViewBottomPadResId is assigned just before this call so that it is already set if
		// the superclass version reads it.
		super.onCreateContentView();

		if (app_settings.containsKey("app_custom_news_bg")) {
			bgContainer.loadImage(app_settings.get("app_custom_news_bg"), true,
					null);
		}

		int alpha, color3, margin = 10;
		int borderWidth = 2;
		// Full-width boxes drop the border, corner radius and side margins: a radius setting of
		// "8" with app_std_box_full_width "YES" ends as radius 0, margin 0, border width 0.
		int radius = Integer.parseInt(app_settings.get("app_std_border_radius"));

		if (app_settings.get("app_std_box_full_width").equalsIgnoreCase("YES")) {
			borderWidth = 0;
			radius = margin = 0;

		}
		// Each color setting accepts "clear" in any case for Color.TRANSPARENT; any other value
		// goes through ColorParser.
		int color1 = app_settings.get("app_std_title_color").equalsIgnoreCase(
				"clear") ? Color.TRANSPARENT : ColorParser.parseColor(app_settings.get("app_std_title_color"));
		int color2a = app_settings.get("app_std_subtitle_color")
				.equalsIgnoreCase("clear") ? Color.TRANSPARENT : ColorParser.parseColor(app_settings.get("app_std_subtitle_color"));
		int color2b = app_settings.get("app_std_text_color").equalsIgnoreCase(
				"clear") ? Color.TRANSPARENT : ColorParser.parseColor(app_settings.get("app_std_text_color"));

		int color2c = app_settings.get("app_std_box_border_color")
				.equalsIgnoreCase("clear") ? Color.TRANSPARENT : ColorParser.parseColor(app_settings.get("app_std_box_border_color"));
		// Border alpha follows the border color: 0 when it is "clear", otherwise fully opaque at
		// 255.
		int color2a1 = app_settings.get("app_std_box_border_color")
				.equalsIgnoreCase("clear") ? 0 : 255;
		int color4 = app_settings.get("app_std_box_bg_color").equalsIgnoreCase(
				"clear") ? Color.TRANSPARENT : ColorParser.parseColor(app_settings.get("app_std_box_bg_color"));
		color3 = app_settings.get("app_std_label_color").equalsIgnoreCase(
				"clear") ? Color.TRANSPARENT : ColorParser.parseColor(app_settings.get("app_std_label_color"));


		// The setting is a 0 to 1 fraction scaled to 0 to 255: "0.8" gives round(204.0) = 204.
		alpha = Math.round(Float.parseFloat(app_settings.get("app_std_box_bg_alpha")) * 255);

		BitmapDrawable dateIco = (BitmapDrawable) BitmapLoader.getImage(
				app_settings.get("app_calendar_svc_ico"), getActivity());
		BitmapDrawable catIco = (BitmapDrawable) BitmapLoader.getImage(
				app_settings.get("app_category_svc_ico"), getActivity());

		// Now we finally start showing stuff
		if (haveNet == false) {
			LinearLayout syncBarLayout = (LinearLayout) detailView.findViewById(R.id.sync);
			syncBarLayout.setVisibility(View.VISIBLE);
			syncBarLayout = CustomSyncLayoutView.setSyncBarLayoutBG(
					syncBarLayout, getActivity());

			// "Last Synced On:" label
			TextView tvSync = (TextView) syncBarLayout
					.findViewById(R.id.tvSync);

			// Sync time label
			TextView tvSyncDate = (TextView) syncBarLayout
					.findViewById(R.id.tvSyncTime);

			tvSync = CustomSyncLayoutView.setCustomSyncBarText(tvSync,
					getActivity());
			tvSyncDate = CustomSyncLayoutView.setCustomSyncBarTime(tvSyncDate,
					getActivity());

			String mInsertDate = detailMap.get("insertdate");
			// A cached row with no insert date shows the "uncompleted" text, hides the time label
			// and adds a warning icon; otherwise the insert date is shown as the sync time.
			if (Utils.isEmpty(mInsertDate)) {
				tvSync.setText(getString(R.string.last_synced_uncompleted));
				tvSyncDate.setVisibility(View.GONE);

				// "!" label
				AwesomeTextView tvIcon = (AwesomeTextView) syncBarLayout
						.findViewById(R.id.tvAlertIcon);
				tvIcon.setVisibility(View.VISIBLE);
				tvIcon.setIconByKey("icon_warning_sign");
			} else {
				tvSync.setText(getString(R.string.last_synced_completed));
				tvSyncDate.setText(mInsertDate);
			}
		}

		LinearLayout detailContainer = (LinearLayout) detailView.findViewById(R.id.detail_container);
		// The detail box gets a rounded shape with the box fill color, border color, fill alpha
		// and border alpha worked out above.
		GradientDrawable lvBg = CustomGradientDrawable.getShapedDrawable(radius,
				color4, color2c, alpha, color2a1, borderWidth, null);

		detailContainer.setBackgroundDrawable(lvBg);
		TextView tvTitle = (TextView) detailView.findViewById(R.id.name);
		tvTitle.setTextColor(color1);

		// Optional overlay behind the title
		if (app_settings.containsKey("app_detail_title_overlay")
				&& app_settings.get("app_detail_title_overlay").equalsIgnoreCase("YES")) {
			int overlayColor = app_settings.get("app_detail_title_overlay_color")
					.equalsIgnoreCase("clear") ? Color.TRANSPARENT : ColorParser.parseColor(app_settings.get("app_detail_title_overlay_color"));
			int overlayFontColor = app_settings.get("app_detail_title_overlay_font_color")
					.equalsIgnoreCase("clear") ? Color.TRANSPARENT : ColorParser.parseColor(app_settings.get("app_detail_title_overlay_font_color"));
			tvTitle.setBackgroundColor(overlayColor);
			tvTitle.setTextColor(overlayFontColor);
		}

		TextView tvSubTitle = (TextView) detailView.findViewById(R.id.subtitle);
		tvSubTitle.setTextColor(color2a);
		String dateString = detailMap.get("date");
		TextView tvDateLabel = (TextView) detailView.findViewById(R.id.date);
		tvDateLabel.setTextColor(color3);
		String categoryString = detailMap.get("category");
		TextView tvCategoryLabel = (TextView) detailView.findViewById(R.id.category);
		tvCategoryLabel.setTextColor(color3);
		
		// Date and Category Labels Containers
		ImageView icon1 = (ImageView) detailView.findViewById(R.id.detail_icon_1);
		ImageView icon2 = (ImageView) detailView.findViewById(R.id.detail_icon_2);

		//TextView Icon Objects
		final AwesomeTextView tvIcon1 = (AwesomeTextView) detailView.findViewById(R.id.detail_tvicon_1);
		final AwesomeTextView tvIcon2 = (AwesomeTextView) detailView.findViewById(R.id.detail_tvicon_2);

		// Either the bitmap icons or the icon-font glyphs are shown for date and category, never
		// both; the glyph variant uses detailViewLabelColor at size 13.
		if(hasLabelImage == true){

			// Date Label Icon
			icon1.setImageDrawable(dateIco);
			icon2.setImageDrawable(catIco);
			icon1.setVisibility(View.VISIBLE);
			icon2.setVisibility(View.VISIBLE);

			tvIcon1.setVisibility(View.GONE);
			tvIcon2.setVisibility(View.GONE);

		}else{

			// Date Label Icon
			icon1.setVisibility(View.GONE);
			icon2.setVisibility(View.GONE);
			tvIcon1.setVisibility(View.VISIBLE);
			tvIcon2.setVisibility(View.VISIBLE);
			tvIcon1.setIcon(app_settings.get("icon_date_calendar"));
			tvIcon2.setIcon(app_settings.get("icon_category"));
			tvIcon1.setIconColor(detailViewLabelColor);
			tvIcon2.setIconColor(detailViewLabelColor);

			tvIcon1.setIconSize(13);
			tvIcon2.setIconSize(13);
		}

		// An empty date hides its label and both icon variants, whichever of them was made visible
		// above.
		if (Utils.isEmpty(dateString)) {
			tvDateLabel.setVisibility(View.GONE);
			icon1.setVisibility(View.GONE);
			tvIcon1.setVisibility(View.GONE);
		} else {
			tvDateLabel.setText(TimeDateUtils.formatDate(dateString));
		}

		if (Utils.isEmpty(categoryString)) {
			tvCategoryLabel.setVisibility(View.GONE);
			icon2.setVisibility(View.GONE);
			tvIcon2.setVisibility(View.GONE);
		} else {
			tvCategoryLabel.setText(Utils
					.capitalizeFirstLetters(categoryString));
		}

		MIAWebView tvText = (MIAWebView) detailView.findViewById(R.id.text);

		tvTitle.setText(detailMap.get("title"));
		tvSubTitle
				.setText(Utils.capitalizeFirstLetter(detailMap.get("subtitle")));
		String html;

		// A missing "text" field is loaded as an empty page instead of passing null to loadData.
		if (detailMap.get("text") == null) {
			html = "";
		} else {
			html = detailMap.get("text");
		}

		tvText.loadData(html, "text/html", "UTF-8");

		// app_std_title_table_uppercase
		if ((app_settings.containsKey("app_std_title_table_uppercase")) && 
			app_settings.get("app_std_title_table_uppercase").equalsIgnoreCase("YES")) {
			tvTitle.setText(detailMap.get("title").toUpperCase());
		}

		// app_std_title_box_font_android
		if (app_settings.containsKey("app_std_title_box_font_android")) {
			Typeface tvTitleTypeface = FontManager.getInstance(mContext)
					.getFont(app_settings.get("app_std_title_box_font_android"));
			tvTitle.setTypeface(tvTitleTypeface);
		}

		// app_std_title_box_size
		if (app_settings.containsKey("app_std_title_box_size")) {
			tvTitle.setTextSize(Float.valueOf(app_settings
					.get("app_std_title_box_size")).floatValue());
		}

		// app_std_subtitle_box_font_android
		if (app_settings.containsKey("app_std_subtitle_box_font_android")) {
			Typeface tvSubtitleTypeface = FontManager.getInstance(mContext)
					.getFont(app_settings.get("app_std_subtitle_box_font_android"));
			tvSubTitle.setTypeface(tvSubtitleTypeface);
		}

		// app_std_subtitle_box_size
		if (app_settings.containsKey("app_std_subtitle_box_size")) {
			tvSubTitle.setTextSize(Float.valueOf(app_settings
					.get("app_std_subtitle_box_size")).floatValue());
		}

		// app_std_label_box_font_android
		if (app_settings.containsKey("app_std_label_box_font_android")) {
			Typeface tvHeaderTypeface = FontManager.getInstance(mContext)
					.getFont(app_settings.get("app_std_label_box_font_android"));
			tvDateLabel.setTypeface(tvHeaderTypeface);
			tvCategoryLabel.setTypeface(tvHeaderTypeface);
		}

		LinearLayout.LayoutParams detailViewLayout = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		// Side margins come from the full-width rule above (10 or 0); the bottom margin is always
		// 5.
		detailViewLayout.setMargins(margin, 0, margin, 5);
		detailContainer.setLayoutParams(detailViewLayout);

		// Bottom Video Gallery view
		final String image = detailMap.get("image");
		// Reaches true whenever event_embeded_video_gallery is "yes" in any case, whether or not
		// the item has an image; any other value or a missing key gives false.
		boolean isEmbededGalleryExisted = false;
		
		if(app_settings.containsKey("event_embeded_video_gallery") == true)
		{
			final String embededGallery = app_settings.get("event_embeded_video_gallery");
			if(Utils.isNotEmpty(embededGallery)){
				if(embededGallery.equalsIgnoreCase("yes") && Utils.isEmpty(image)){
					isEmbededGalleryExisted = true;
				}else if(embededGallery.equalsIgnoreCase("yes") && Utils.isNotEmpty(image)){
					isEmbededGalleryExisted = true;
				} else {
					isEmbededGalleryExisted = false;
				}
			}else{
				isEmbededGalleryExisted = false;
			}
		}else{
			isEmbededGalleryExisted = false;
		}
		
		// Hidden first so the gallery only shows when enabled and mVideoGallerys has entries; when
		// shown, it takes the place of the header picture.
		detailView.findViewById(R.id.bottom_video_gallery_container).setVisibility(View.GONE);
		if (isEmbededGalleryExisted) {
			if (mVideoGallerys != null) {
				if (mVideoGallerys.size() > 0) {
					detailView.findViewById(R.id.bottom_video_gallery_container).setVisibility(View.VISIBLE);
					detailView.findViewById(R.id.pic).setVisibility(View.GONE);
					mPager = (HackyViewPager) findViewById(R.id.bottom_galley_view_pager);
					// A pager that already has an adapter, from an earlier render, is refreshed
					// instead of being given a second one.
					if (mPager.getAdapter() == null) {
						EmbededVideoGalleryPagerAdapter mAdapter = new EmbededVideoGalleryPagerAdapter(
								getSupportFragmentManager(), mVideoGallerys);
						mPager.setAdapter(mAdapter);
					} else {
						mPager.getAdapter().notifyDataSetChanged();
					}
				} else {
					detailView.findViewById(R.id.bottom_video_gallery_container).setVisibility(View.GONE);
				}
			} else {
				detailView.findViewById(R.id.bottom_video_gallery_container).setVisibility(View.GONE);
			}
		}
		
		// Gallery view start//

		LinearLayout galleryContainer = (LinearLayout) detailView.findViewById(R.id.gallery_container);
		galleryContainer.setPadding(0, 0, 0, 10);

		GradientDrawable galleryBg = CustomGradientDrawable.getShapedDrawable(
				radius, color4, color2c, alpha, color2a1, borderWidth, null);

		galleryContainer.setBackgroundDrawable(galleryBg);

		// Gallery container header view:
		GradientDrawable galleryHeaderBg = CustomGradientDrawable
				.getShapedDrawable(radius, color4, color2c, color2a1,
						color2a1, borderWidth, "round_top");

		LinearLayout galleryHeader = (LinearLayout) galleryContainer.findViewById(R.id.gallery_header);
		galleryHeader.setBackgroundDrawable(galleryHeaderBg);
		TextView galleryTextView = (TextView) galleryHeader.findViewById(R.id.gallery_header_title);

		// app_std_gallery_header_title_color
		if (app_settings.containsKey("app_std_gallery_header_title_color")) {
			galleryTextView.setTextColor(ColorParser.parseColor(app_settings
					.get("app_std_gallery_header_title_color")));
		}

		// adding layout view
		LinearLayout.LayoutParams galleryViewLayout = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		galleryViewLayout.setMargins(margin, 0, margin, 5);
		galleryContainer.setLayoutParams(galleryViewLayout);

		// Gallery view end//

		final String mUrl = detailMap.get("url");

		// Clickable Layouts Container
		LinearLayout websiteContainer = (LinearLayout) detailView.findViewById(R.id.website_button);
		// The website button is added only when the item has a URL; Utils.urlBuilder prepares it
		// before it is parsed into a VIEW intent.
		if (Utils.isNotEmpty(mUrl)) {

			// WEB (URL) Button
			webBtn = new ClickableLayout(getActivity(),	"web");
			webBtn.setTexts(app_settings.get("icon_globe"),
					R.string.std_link_website);

			webBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (Utils.isNotEmpty(mUrl)) {

						// Any exception from starting the browser, such as no app handling the
						// intent, is printed and the tap does nothing.
						try {
							// Start Browser
							Intent viewIntent = new Intent("android.intent.action.VIEW",
											Uri.parse(Utils.urlBuilder(mUrl)));
							startActivity(viewIntent);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
			websiteContainer.addView(webBtn);
		}
		final String mId = detailMap.get("uniqueid");
		final String mTitle = detailMap.get("title");
		final String mDescription = detailMap.get("subtitle");
		final String mImage = detailMap.get("image");

		// Share Operation Here.
		LinearLayout shareContainer = (LinearLayout) detailView.findViewById(R.id.share_button);

		// The share button is always added; ShareActivity receives the id, URL, title, subtitle as
		// description, image name and adMap as extras.
		shareBtn = new ClickableLayout(getActivity(), "share");
		shareBtn.setTexts(app_settings.get("icon_share"), R.string.std_link_share);
		shareBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(NewsDetailActivity.this, ShareActivity.class);
				intent.putExtra("Id", mId);
				intent.putExtra("Url", mUrl);
				intent.putExtra("Title", mTitle);
				intent.putExtra("Description", mDescription);
				intent.putExtra("Image", mImage);
				intent.putExtra("adMap", adMap);

				startActivity(intent);
			}
		});
		shareContainer.addView(shareBtn);

		// Favourites Operation Here.
		LinearLayout favoritesContainer = (LinearLayout) detailView.findViewById(R.id.add_favorites_button);

		// An item already in the "news" favorites gets no button at all; otherwise addFavorites
		// reports success or an existing entry through a toast.
		if (mDatabaseHelper.isFavoriteExist(mId, "news")) {
			// Hide Add Favourites button here, as this was already exists in the favourites
			favoritesContainer.setVisibility(View.GONE);

		} else {
			addFavouriteBtn = new ClickableLayout(getActivity(), "favorites");
			addFavouriteBtn.setTexts(app_settings.get("icon_star"),	R.string.std_link_add_favorites);
			addFavouriteBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					boolean success = mDatabaseHelper.addFavorites(mId, "news");
					if (success) {
						addedToFavToast();
					} else {
						existedInFavToast();
					}
				}
			});
			favoritesContainer.addView(addFavouriteBtn);
		}

		// app_std_box_link_font_android
		if (app_settings.containsKey("app_std_box_link_font_android")) {

			Typeface tvLinkTypeface = FontManager.getInstance(mContext).getFont(app_settings.get("app_std_box_link_font_android"));
			galleryTextView.setTypeface(tvLinkTypeface);

		}

		if (detailMap.get("subtitle").length() == 0) {
			tvSubTitle.setVisibility(View.GONE);

		}

		if (detailMap.get("category").length() == 0) {
			tvCategoryLabel.setVisibility(View.GONE);
			ImageView iconCat = (ImageView) detailView.findViewById(R.id.detail_icon_2);
			iconCat.setVisibility(View.GONE);

		}

		LinearLayout pLayout = (LinearLayout) detailView.findViewById(R.id.id_progressBar);
		mPic = (ImageView) detailView.findViewById(R.id.pic);

		// Online, the progress layout shows and the picture stays hidden until the download
		// finishes; offline, both are hidden because no download starts.
		if (haveNet) {
			pLayout.setVisibility(View.VISIBLE);
		} else {
			pLayout.setVisibility(View.GONE);
			mPic.setVisibility(View.GONE);
		}
		if (pLayout.getVisibility() == View.VISIBLE) {
			mPic.setVisibility(View.GONE);
		}

		widthDevice = getDeviceWidth();

		// Builds "<base_cdn><userid>/<width>x0/<image>", so on a 720-pixel-wide device image
		// "a.jpg" gives ".../720x0/a.jpg".
		if ((detailMap.get("image") != null) && (detailMap.get("image").length() > 0) && (haveNet)) {
			String imageUrl = new StringBuilder()
					.append(app_settings.get("base_cdn"))
					.append(app_settings.get("userid")).append("/")
					.append(widthDevice).append("x0/")
					.append(detailMap.get("image")).toString();

			Log("Image URL" + imageUrl);
			// The view's tag is where the URL is stored for the task, since execute is handed only
			// the view.
			mPic.setTag(imageUrl);

			// Cancels a download from an earlier render so two tasks never fill mPic at once.
			if (downloadImageTask != null) {
				downloadImageTask.cancel(true);
			}

			downloadImageTask = new DownloadImagesTask(widthDevice,
					getActivity(), pLayout);
			downloadImageTask.execute(mPic);

		} else {
			// No image name or no network hides both the picture and its progress layout.
			pLayout.setVisibility(View.GONE);
			mPic.setVisibility(View.GONE);
		} 

		// Open New Gallery Here
		int idx = 0;
		Log("IMAGE COUNT: " + mGalleryImages.size());
		if (mGalleryImages != null) {
			if (mGalleryImages.size() > 0) {
				LinearLayout gallery_thumbs = (LinearLayout) detailView.findViewById(R.id.gallery_thumbs);
				LinearLayout.LayoutParams imageViewLayoutParams;
				String previewImageUrl;

				DisplayImageOptions displayOptions;

				String previewImageWidth = app_settings
						.get("app_std_table_row_image_width");
				String previewImageHeight = app_settings
						.get("app_std_table_row_image_height");

				BitmapDrawable appIcon = ImageUtils.getAppIcon(mContext);

				// Each gallery image name becomes a 50 dp square thumbnail in gallery_thumbs; its
				// view id is its index, which the tap handler sends as the starting image.
				for (String imageName : mGalleryImages) {

					ImageView imageView = new ImageView(getActivity());

					imageViewLayoutParams = new LinearLayout.LayoutParams(
							(int) (50 * density), (int) (50 * density));
					imageViewLayoutParams.rightMargin = 5;
					imageView.setLayoutParams(imageViewLayoutParams);
					imageView.setId(idx);
					gallery_thumbs.addView(imageView);

					// Thumbnail URLs carry the table row size with a "c" suffix: width "100" and
					// height "100" give ".../100x100c/imageName".
					previewImageUrl = new StringBuilder()
							.append(app_settings
									.get("base_cdn"))
							.append(app_settings
									.get("userid"))
							.append("/")
							.append(previewImageWidth)
							.append("x")
							.append(previewImageHeight)
							.append("c")
							.append("/")
							.append(imageName).toString();

					// The app icon stands in for an empty URI, and images are cached on disc only,
					// after a 500 ms delay.
					displayOptions = new DisplayImageOptions.Builder()
							.showImageForEmptyUri(appIcon)
							.resetViewBeforeLoading(true)
							.delayBeforeLoading(500).cacheInMemory(false)
							.cacheOnDisc(true).build();

					imageLoader.displayImage(previewImageUrl, imageView, 
							displayOptions,
							new ImageLoadingListener() {
								@Override
								public void onLoadingStarted(String imageUri, View view) {}

								@Override
								public void onLoadingFailed(String imageUri, View view,
										FailReason failReason) {}

								@Override
								public void onLoadingComplete(String imageUri, View view,
										Bitmap loadedImage) {}

								@Override
								public void onLoadingCancelled(String imageUri, View view) {}
							}, new ImageLoadingProgressListener() {
								@Override
								public void onProgressUpdate(String imageUri, View view,
										int current, int total) {}
							});

					imageView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(getActivity(),
									PhotoGalleryViewPagerActivity.class);
							intent.putExtra("imageList", mGalleryImages);
							// getId returns idx from the loop, so tapping the third thumbnail
							// opens PhotoGalleryViewPagerActivity at imageNumber 2 with the full
							// list.
							intent.putExtra("imageNumber", imageView.getId());
							startActivity(intent);
						}
					});
					idx++;
				}

			} else {

				// An empty or null image list hides the whole gallery box, header included.
				galleryContainer.setVisibility(View.GONE);
			}
		} else {
			galleryContainer.setVisibility(View.GONE);
		}

		// Undoes onCreate, which showed the progress bar and hid the scroll view until content was
		// ready.
		dismissPBar();
		// Show ScrollView
		mScrollView.setVisibility(View.VISIBLE);

		// The comments view gets its activity, content id, "news" section, instance and user id
		// through setters before init() runs.
		comments_view = (UserCommentsView) findViewById(R.id.comments);
		comments_view.setActivity(this);
		comments_view.setContent_id(news_uniqueid);
		comments_view.setSection_id("news");
		comments_view.setInstance("0");
		comments_view.setUser_id(MainApplication.getResourceDescriptor()
				.getUser_id());
		comments_view.init();
		comments_view.setOnViewClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the view opens the full comment thread for this item, titled with the
				// news title.
				Intent inte = new Intent(mContext, UserCommentsActivity.class);
				inte.putExtra(UserCommentsActivity.SECTION_ID,
						"news");
				inte.putExtra(UserCommentsActivity.CONTENT_ID, news_uniqueid);
				inte.putExtra(UserCommentsActivity.THREAD_NAME,
						detailMap.get("title"));
				startActivity(inte);
			}
		});

		comments_view.setOnCommentClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same screen as the view tap, but with SHOW_KEYBOARD set to "true" so the user
				// can write a comment.
				Intent inte = new Intent(mContext, UserCommentsActivity.class);
				inte.putExtra(UserCommentsActivity.SECTION_ID,
						"news");
				inte.putExtra(UserCommentsActivity.CONTENT_ID, news_uniqueid);
				inte.putExtra(UserCommentsActivity.SHOW_KEYBOARD, "true");
				inte.putExtra(UserCommentsActivity.THREAD_NAME,
						detailMap.get("title"));
				startActivity(inte);
			}
		});

		// Passes in the list that getComments filled on the online path.
		comments_view.setComments(comments);

	}

	@Override
	protected void onDestroy() {
		// Both tasks are cancelled before super.onDestroy so neither keeps working for a destroyed
		// activity.
		if (newsDetailTask != null) {
			newsDetailTask.cancel(true);
		}
		if (downloadImageTask != null) {
			downloadImageTask.cancel(true);
		}
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		// Stop flurry agent
		FlurryAgent.onEndSession(this);
		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Start flurry agent
		Utils.registerFlurryAgent(this);
	}
}
