/*
 * Shows the detail screen for one point of interest. onCreate reads the "uniqueid" extra, builds a
 * request URL with POIDetailTask and runs the task. The task fills the inherited detailMap, either
 * from the REST service (saving the record to the database) or, when offline, from the cached
 * database row, and then posts onCreateContentView to the UI thread. That method turns
 * app_settings style values and detailMap fields into styled boxes, action buttons, a map with a
 * marker, the HTML text, the main image, gallery thumbnails and the comments view. mLat, mLng,
 * fullAddress and placeName are filled there and read later by click listeners and the map info
 * window; onDestroy cancels both tasks.
 */
package com.zentetix.framework;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources.NotFoundException;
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
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap.InfoWindowAdapter;
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageLoadingProgressListener;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.text.WordUtils;

/**
 * The screen stays hidden behind a progress bar until detail data arrives. Then
 * onCreateContentView builds every view from detailMap, so nothing in the layout is filled before
 * that call.
 */
public final class POIDetailActivity extends PayPalPaymentActivity
{
	// ==============================instances=========================
	/** The image download task. */
	private DownloadImagesTask downloadImageTask;
	/** The location detail task. */
	private POIDetailTask poiDetailTask;

	/**
	 * Stays empty unless onCreate finds the extra. The comments view and both comment intents use
	 * it as the content id.
	 */
	private String poi_uniqueid = "";
	/**
	 * Built in onCreateContentView as address plus city. When it is empty, inflateMarkerView
	 * returns no custom view for the info window.
	 */
	private String fullAddress = "";
	/**
	 * Set from detailMap "name" in onCreateContentView. The info window shows it upper-cased.
	 */
	private String placeName = "";

	/**
	 * Raw coordinate strings from detailMap. They are parsed to doubles only when the map is
	 * drawn, and passed as text into route URLs and onMapClicked.
	 */
	private String mLat = "";
	private String mLng = "";
	/**
	 * True when either coordinate is missing or both are zero in the same spelling. It hides the
	 * route button and the whole map box.
	 */
	private boolean isLatLngEmpty;
	protected Marker mMarker;
	private UserCommentsView comments_view;
	/**
	 * Data loading starts only when the "uniqueid" extra is present and non-empty. Without it,
	 * only the bare layout is shown and no task is created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The inherited two-argument setContentView returns a view, which is kept in detailView.
		// Later lookups for the title, icons, text and progress layouts go through it.
		detailView = setContentView(R.layout.location_detail_view_layout2, R.id.location_main_scroll_container);
		setScrollView();

		if (in.hasExtra("uniqueid"))
		{
			poi_uniqueid = in.getStringExtra("uniqueid");
			if (Utils.isNotEmpty(poi_uniqueid))
			{
				// The scroll content is hidden and the progress bar shown until
				// onCreateContentView (from the task) or its caller makes them visible again.
				showPBar();
				mScrollView.setVisibility(View.GONE);
				poiDetailTask = new POIDetailTask(poi_uniqueid, true);// task
																			// for
																			// displaying
																			// location
																			// detail
				String url = poiDetailTask.setupRequest();
				// The exact request URL is saved in app preferences under "detail_view_url" before
				// the request is made.
				mAppPreference.putString("detail_view_url", url);
				// doInBackground takes the URL as url[0]. On success it calls onCreateContentView
				// through runOnUiThread, so that method must not be called before detailMap is
				// filled.
				poiDetailTask.run(url);
			}

		}
	}

	/**
	 * Called on the UI thread once detailMap has been filled. Parse failures
	 * (NumberFormatException) and missing resources (NotFoundException) inside the try block stop
	 * the box setup and show the "nodata" state. Even so, the progress bar is dismissed, the
	 * scroll view is shown and the comments view is still set up.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreateContentView()
	{
		String navTitle = detailMap.get("name");
		int navTitleColor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_android_menu_tint_color"));

		// The title is written into the navigation bar only when "app_navbar_uses_logo" exists and
		// equals "NO", ignoring case. With any other value the title is not shown there.
		if (IPConstants.app_settings.containsKey("app_navbar_uses_logo") && IPConstants.app_settings.get("app_navbar_uses_logo").compareToIgnoreCase("NO") == 0)
		{
		ableNavText(navTitle, navTitleColor);
		}

		scrollViewBottomPadResId = R.id.buy_now_view_pad;
		super.onCreateContentView();
		try
		{
		    // The tracker supplies the start coordinates (saddr) for both route intents built
		    // further down.
		    gps = new GPSTracker(getActivity());
			if (IPConstants.app_settings.containsKey("app_custom_locations_bg"))
			{
				bgContainer.loadImage(IPConstants.app_settings.get("app_custom_locations_bg"), true, null);
			}

			// Default box geometry is a 10 margin, a 2-wide border and the configured radius.
			// Integer.parseInt throws NumberFormatException on a non-integer radius, which jumps
			// to the "nodata" handler.
			int margin = 10;
			int borderWidth = 2;
			int borderRadius = Integer.parseInt(IPConstants.app_settings.get("app_std_border_radius"));
			// In full-width mode, margin, border width and radius are all forced to 0, so every
			// box fills the width with square corners and no border.
			if (IPConstants.app_settings.get("app_std_box_full_width").equalsIgnoreCase("yes"))
			{
				margin = 0;
				borderWidth = 0;
				borderRadius = 0;
			}
			
			// Each colour setting follows the same rule: the word "clear" (any case) becomes
			// Color.TRANSPARENT, and anything else goes through ColorParser.
			int titleColor = 0;
			if (IPConstants.app_settings.get("app_std_title_color").equalsIgnoreCase("clear"))
				titleColor = Color.TRANSPARENT;
			else
				titleColor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_title_color"));
			
			int subTitleColor = 0;
			if (IPConstants.app_settings.get("app_std_subtitle_color").equalsIgnoreCase("clear"))
				subTitleColor = Color.TRANSPARENT;
			else
				subTitleColor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_subtitle_color"));

			// Unlike the other colours, there is no else branch here. For "clear" the value stays
			// 0, which equals Color.TRANSPARENT.
			int textColor = 0;
			if (!IPConstants.app_settings.get("app_std_text_color").equalsIgnoreCase("clear"))
				textColor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_text_color"));

			int boxBorderColor = 0;
			if (IPConstants.app_settings.get("app_std_box_border_color").equalsIgnoreCase("clear"))
				boxBorderColor = Color.TRANSPARENT;
			else
				boxBorderColor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_box_border_color"));

			// This is an alpha value, not a colour: 0 when the border colour is "clear", otherwise
			// 255, fully opaque. Color.TRANSPARENT is used only because it equals 0.
			int boxBorderAlpha = 0;
			if (IPConstants.app_settings.get("app_std_box_border_color").equalsIgnoreCase("clear"))
				boxBorderAlpha = Color.TRANSPARENT;
			else
				boxBorderAlpha = 255;

			int imgBorderColor = 0;
			if (IPConstants.app_settings.get("app_std_img_border_color").equalsIgnoreCase("clear"))
				imgBorderColor = Color.TRANSPARENT;
			else
				imgBorderColor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_img_border_color"));

			int boxBgColor = 0;
			if (IPConstants.app_settings.get("app_std_box_bg_color").equalsIgnoreCase("clear"))
				boxBgColor = Color.TRANSPARENT;
			else
				boxBgColor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_box_bg_color"));

			int labelColor = 0;
			if (IPConstants.app_settings.get("app_std_label_color").equalsIgnoreCase("clear"))
				labelColor = Color.TRANSPARENT;
			else
				labelColor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_label_color"));

			// The setting is a fraction from 0 to 1, scaled to a 0–255 alpha. For example "0.8"
			// gives round(204.0) = 204 and "0.5" gives round(127.5) = 128. A non-numeric value
			// throws NumberFormatException.
			int boxBgAlpha = Math.round(255 * Float.parseFloat(IPConstants.app_settings.get("app_std_box_bg_alpha")));
			
			// This icon is used only when hasLabelImage is true, as the bitmap next to the title.
			// The cast assumes BitmapLoader returned a BitmapDrawable.
			BitmapDrawable markerIco = (BitmapDrawable) BitmapLoader.getImage(IPConstants.app_settings.get("app_marker_svc_ico"), getActivity());
			mLat = detailMap.get("lat");
			mLng = detailMap.get("lng");
			// The zero checks pair the two values only in the same spelling. For example lat "0.0"
			// with lng "0.0" counts as empty, but lat "0" with lng "0.0" does not. Empty strings
			// and null (via Utils.isEmpty) also count as empty.
			isLatLngEmpty = Utils.isEmpty(mLat) || Utils.isEmpty(mLng) || (mLat.equals("0") && mLng.equals("0")) || (mLat.equals("0.00") && mLng.equals("0.00")) || (mLat.equals("0.0") && mLng.equals("0.0"));
			final String mPhone1 = detailMap.get("phone1");
			final String mEmail = detailMap.get("email1");
			final String mPhone3 = detailMap.get("phone3");
			// The Skype id comes from the "phone2" field, not from a separate key.
			final String mSkypeId = detailMap.get("phone2");
			

			// Without a network the data came from the database, so a sync bar shows when it was
			// stored. A missing "insertdate" shows the uncompleted text with a warning icon
			// instead of a date.
			if (!haveNet)
			{

				LinearLayout syncLayout = (LinearLayout) detailView.findViewById(R.id.sync);
				syncLayout.setVisibility(View.VISIBLE);
				syncLayout = CustomSyncLayoutView.setSyncBarLayoutBG(syncLayout, getActivity());

				TextView tvSync = (TextView) syncLayout.findViewById(R.id.tvSync);
				TextView tvSyncDate = (TextView) syncLayout.findViewById(R.id.tvSyncTime);
				tvSync = CustomSyncLayoutView.setCustomSyncBarText(tvSync, getActivity());
				tvSyncDate = CustomSyncLayoutView.setCustomSyncBarTime(tvSyncDate, getActivity());

				String mInsertDate = detailMap.get("insertdate");
				if (Utils.isEmpty(mInsertDate))
				{
					tvSync.setText(getString(R.string.last_synced_uncompleted));
					tvSyncDate.setVisibility(View.GONE);
					AwesomeTextView tvIcon = (AwesomeTextView) syncLayout.findViewById(R.id.tvAlertIcon);
					tvIcon.setVisibility(View.VISIBLE);
					tvIcon.setIconByKey("icon_warning_sign");
				}

				else
				{
					tvSync.setText(getString(R.string.last_synced_completed));
					tvSyncDate.setText(mInsertDate);
				}
			}

			RelativeLayout detailContainer = (RelativeLayout) findViewById(R.id.detail_container);

			// Each box gets the same side margins and a bottom gap of 5. The margin is 0 in
			// full-width mode.
			LinearLayout.LayoutParams detailViewLayout = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			detailViewLayout.setMargins(margin, 0, margin, 5);
			detailContainer.setLayoutParams(detailViewLayout);
			
			LinearLayout textContainer = (LinearLayout) findViewById(R.id.text_container);

			LinearLayout.LayoutParams textViewLayout = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			textViewLayout.setMargins(margin, 0, margin, 5);
			textContainer.setLayoutParams(textViewLayout);
			textContainer.setPadding(10, 10, 10, 10);

			// A separate GradientDrawable is built for each container instead of sharing one
			// instance between views.
			GradientDrawable lvBg = CustomGradientDrawable.getShapedDrawable(borderRadius, boxBgColor, boxBorderColor, boxBgAlpha, boxBorderAlpha, borderWidth, null);
			detailContainer.setBackgroundDrawable(lvBg);
			
			GradientDrawable tcBg = CustomGradientDrawable.getShapedDrawable(borderRadius, boxBgColor, boxBorderColor, boxBgAlpha, boxBorderAlpha, borderWidth, null);
			textContainer.setBackgroundDrawable(tcBg);
			
			LinearLayout galleryContainer = (LinearLayout) findViewById(R.id.gallery_container);
			galleryContainer.setPadding(0, 0, 0, 10);
			GradientDrawable galleryBg = CustomGradientDrawable.getShapedDrawable(borderRadius, boxBgColor, boxBorderColor, boxBgAlpha, boxBorderAlpha, borderWidth, null);
			galleryContainer.setBackgroundDrawable(galleryBg);
			// The header passes boxBorderAlpha in the slot where the other boxes pass boxBgAlpha.
			// Its fill is therefore either fully opaque (255) or 0, depending on whether the
			// border colour is "clear". The "round_top" argument replaces the null shape used by
			// the other boxes.
			GradientDrawable galleryHeaderBg = CustomGradientDrawable.getShapedDrawable(borderRadius, boxBgColor, boxBorderColor, boxBorderAlpha, boxBorderAlpha, borderWidth, "round_top");
			LinearLayout galleryHeader = (LinearLayout) galleryContainer.findViewById(R.id.gallery_header);
			galleryHeader.setBackgroundDrawable(galleryHeaderBg);
			TextView galleryTextView = (TextView) galleryHeader.findViewById(R.id.gallery_header_title);
			if(IPConstants.app_settings.containsKey("app_std_gallery_header_title_color")){
				galleryTextView.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_gallery_header_title_color")));
			}

			LinearLayout.LayoutParams galleryViewLayout = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			galleryViewLayout.setMargins(margin, 0, margin, 5);
			galleryContainer.setLayoutParams(galleryViewLayout);
			
			// These values are final so the share listener can capture them. The share
			// "Description" is the address field.
			final String mUrl = detailMap.get("url");
			final String mId = detailMap.get("uniqueid");
			final String mTitle = detailMap.get("name");
			final String mDescription = detailMap.get("address");
			final String mImage = detailMap.get("image");

		
			LinearLayout shareContainer = (LinearLayout) findViewById(R.id.share_button);
			shareContainer.setVisibility(View.VISIBLE);

			shareBtn = new ClickableLayout(getActivity(), "share");
			shareBtn.setTexts(IPConstants.app_settings.get("icon_share"), R.string.std_link_share);
			shareBtn.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					// Null fields are replaced with "" so ShareActivity always gets string extras.
					// adMap is forwarded as it is.
					Intent intent = new Intent(POIDetailActivity.this, ShareActivity.class);

					intent.putExtra("Id", mId == null ? "" : mId);
					intent.putExtra("Url", mUrl == null ? "" : mUrl);
					intent.putExtra("Title", mTitle == null ? "" : mTitle);
					intent.putExtra("Description", mDescription == null ? "" : mDescription);
					intent.putExtra("Image", mImage == null ? "" : mImage);
					intent.putExtra("adMap", adMap);
					startActivity(intent);
				}
			});

			shareContainer.addView(shareBtn);

			final String locationId = detailMap.get("uniqueid");

			// Contact buttons are added in this order: phone1, phone3, email, web, Skype. Each one
			// appears only when its field is non-empty, so the container can end up with none.
			LinearLayout contactsContainer = (LinearLayout) findViewById(R.id.contacts_button);
			if (!Utils.isEmpty(mPhone1))
			{
				phoneBtn = new ClickableLayout(getActivity(), "call");
				phoneBtn.setTexts(IPConstants.app_settings.get("icon_phone_call_square"), mPhone1);
				phoneBtn.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View arg0)
					{
						try
						{
							// ACTION_CALL places the call directly instead of opening the dialer.
							// If no activity handles it, the exception is only logged.
							Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mPhone1));
							startActivity(intent);
						} catch (ActivityNotFoundException activityException)
						{
							activityException.printStackTrace();
						}
					}
				});
				contactsContainer.addView(phoneBtn);
			}

			if (!Utils.isEmpty(mPhone3))
			{
				phoneBtn3 = new ClickableLayout(getActivity(), "call");
				phoneBtn3.setTexts(IPConstants.app_settings.get("icon_phone_call_square"), mPhone3);
				phoneBtn3.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View arg0)
					{
						try
						{
							Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mPhone3));
							startActivity(intent);
						} catch (ActivityNotFoundException activityException)
						{
							activityException.printStackTrace();
						}
					}
				});
				contactsContainer.addView(phoneBtn3);
			}
			
			if (!Utils.isEmpty(mEmail))
			{
				emailBtn = new ClickableLayout(getActivity(), "email");
				emailBtn.setTexts(IPConstants.app_settings.get("icon_envelope"), getString(R.string.std_link_sendmail));
				emailBtn.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View arg0)
					{
						try
						{
							// ACTION_SENDTO with a mailto: URI targets only mail apps. A missing
							// handler is only logged.
							Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + mEmail));
							startActivity(intent);
						} catch (ActivityNotFoundException activityException)
						{
							activityException.printStackTrace();
						}
					}
				});
				contactsContainer.addView(emailBtn);
			}
			
			if (!Utils.isEmpty(mUrl))
			{
				webBtn = new ClickableLayout(getActivity(), "web");
				webBtn.setTexts(IPConstants.app_settings.get("icon_globe"), R.string.std_link_website);
				webBtn.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						try
						{
							// The stored URL goes through Utils.urlBuilder before parsing. Any
							// exception from building or starting the intent is logged, and the
							// screen stays unchanged.
							Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(Utils.urlBuilder(mUrl)));
							startActivity(viewIntent);
						} catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				});
				contactsContainer.addView(webBtn);
			}
			
			if(Utils.isNotEmpty(mSkypeId)){

				Log("SKYPE ID: "+mSkypeId);
				ClickableLayout skypeBtn = new ClickableLayout(getActivity(), "skype");
				skypeBtn.setTexts(IPConstants.app_settings.get("icon_skype"), R.string.std_link_skype);
				skypeBtn.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						SkypeHelper.initiateSkypeUri(getActivity(), mSkypeId);
					}
				});
				contactsContainer.addView(skypeBtn);
			}

			// The favourites button is offered only when this id is not yet stored as a "poi"
			// favourite. Otherwise the whole container is hidden.
			LinearLayout addToFavoritesContainer = (LinearLayout) findViewById(R.id.add_to_favorites_button);
			if (mDatabaseHelper.isFavoriteExist(locationId, "poi"))
				addToFavoritesContainer.setVisibility(View.GONE);
			else
			{
				addFavouriteBtn = new ClickableLayout(getActivity(), "favorites");
				addFavouriteBtn.setTexts(IPConstants.app_settings.get("icon_star"), R.string.std_link_add_favorites);
				addFavouriteBtn.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						try
						{
							// addFavorites returning false is reported as "already a favourite". A
							// NotFoundException raised while showing the toast is logged.
							if (mDatabaseHelper.addFavorites(locationId, "poi"))
								addedToFavToast();
							else
								existedInFavToast();
						} catch (NotFoundException e)
						{
							e.printStackTrace();
						}
					}
				});
				addToFavoritesContainer.addView(addFavouriteBtn);
			}

			if (!isLatLngEmpty)
			{
				ClickableLayout routeButton = new ClickableLayout(getActivity(), "directions");
				
				
				routeButton.setTexts(IPConstants.app_settings.get("icon_marker_location"), R.string.std_link_route);
				routeButton.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						try {
							if(!isLatLngEmpty){
						// The route URL uses the device position from gps as the start and the
						// point of interest as the destination. For example, at 1.0,2.0 going to
						// 3.0,4.0 it gives saddr=1.0,2.0&daddr=3.0,4.0.
						Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?saddr=" + gps.getLatitude() + "," + gps.getLongitude() + "&daddr=" + mLat + "," + mLng));
						startActivity(intent);
							}
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
						}catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				LinearLayout routeContainer = (LinearLayout) findViewById(R.id.route_button);
				routeContainer.addView(routeButton);
			}
			
			final LinearLayout mapContainer = (LinearLayout) findViewById(R.id.map_container);

			LinearLayout.LayoutParams mapViewLayout = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			mapViewLayout.setMargins(margin, 0, margin, 0);

			mapContainer.setLayoutParams(mapViewLayout);
			mapContainer.setPadding(0, 0, 0, 10);

			GradientDrawable mapBg = CustomGradientDrawable.getShapedDrawable(borderRadius, boxBgColor, boxBorderColor, boxBgAlpha, boxBorderAlpha, borderWidth, null);
			mapContainer.setBackgroundDrawable(mapBg);
			// The map is set up only for real coordinates. Any failure inside is caught and logged
			// without affecting the rest of the screen.
			if (!isLatLngEmpty)
			{
				try
				{
					SupportMapFragment fm = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapView));
					
					View mapView = fm.getView();
					// If Google Play services is not usable, the map fragment's view is hidden and
					// the library's error dialog is shown with request code 10. The rest of the
					// map setup is skipped.
					int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());
					if (status != ConnectionResult.SUCCESS)
					{
						try
						{
							if (mapView != null)
								mapView.setVisibility(View.GONE);
							int requestCode = 10;
							Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, getActivity(), requestCode);
							dialog.show();
						} catch (Exception e)
						{
							e.printStackTrace();
						}
					}

					else if (haveNet)
					{
						try
						{
							// The deprecated getMap can return null. In that case, and when the
							// fragment has no view, the map is left untouched.
							googleMap = fm.getMap();
							if (mapView != null && googleMap != null)
							{
								
								// Taps on the transparent_image view are sent to onMapClicked with
								// the raw coordinate strings.
								final ImageView transparentImageView = (ImageView) findViewById(R.id.transparent_image);
								transparentImageView.setOnClickListener(new OnClickListener() {                

									@Override
									public void onClick(View arg0) {

										onMapClicked(mLat,mLng);

									}
								});
								adjustBanner(mainScrolId);
								// The map view is hidden while it is set up and shown again only
								// at the end. If parseDouble throws NumberFormatException on a bad
								// coordinate, the catch below leaves the map hidden.
								mapView.setVisibility(View.GONE);
								googleMap.getUiSettings().setZoomControlsEnabled(false);
								String[] coordinates = {mLat,mLng};
								double lat = Double.parseDouble(coordinates[0]);
								double lng = Double.parseDouble(coordinates[1]);
								LatLng latLng = new LatLng(lat, lng);
								googleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
								
								// The bundled marker drawable is scaled to 70% before being used
								// as the marker icon.
								Bitmap bitmap = ((BitmapDrawable)BitmapLoader.getScaledImageDrawable(R.drawable.marker, 0.7f,getActivity())).getBitmap();
								
								googleMap.addMarker(new MarkerOptions()
								.position(latLng).icon(BitmapDescriptorFactory.fromBitmap(bitmap)));
								// The circle radius is in metres, so it draws a 25 m light-grey
								// ring around the point. The camera then zooms to level 15.
								CircleOptions circleOptions = new CircleOptions().center(latLng).radius(25d);
								googleMap.addCircle(circleOptions.strokeColor(Color.LTGRAY));
								googleMap.animateCamera(CameraUpdateFactory.zoomTo(15));
								// getInfoWindow returns null, so the map keeps its default frame
								// and calls getInfoContents. That method returns element 0 of
								// inflateMarkerView, which is null when fullAddress is empty, so
								// the default contents are used.
								googleMap.setInfoWindowAdapter(new InfoWindowAdapter() {

									@Override
									public View getInfoWindow(Marker arg0) {
										return null;
									}

									@Override
									public View getInfoContents(Marker marker) {
										return (View) inflateMarkerView(null, marker)[0];
									}									
								});
								// Tapping the info window opens the same route URL as the route
								// button, with the current GPS position as the start.
								googleMap.setOnInfoWindowClickListener(new OnInfoWindowClickListener() {

									@Override
									public void onInfoWindowClick(Marker arg0) {
										try
										{
											if(Utils.isNotEmpty(mLat) && Utils.isNotEmpty(mLng)){
										Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?saddr=" + gps.getLatitude() + "," + gps.getLongitude() + "&daddr=" + mLat + "," + mLng));
										startActivity(intent);
											}
										} catch (ActivityNotFoundException e)
										{
											e.printStackTrace();
										} catch (Exception e)
										{
											e.printStackTrace();
										}
									}
								});
								mapView.setVisibility(View.VISIBLE);
							}
						} catch (NumberFormatException e)
						{
							e.printStackTrace();
						}
					} else
					{
						// When offline, the map fragment's view is hidden, but the box around it
						// stays visible.
						if (mapView != null)
							mapView.setVisibility(View.GONE);
					}
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}else{
				mapContainer.setVisibility(View.GONE);
			}
			
			TextView tvTitle = (TextView) detailView.findViewById(R.id.name);
			tvTitle.setTextColor(titleColor);
			TextView tvSubTitle = (TextView) findViewById(R.id.subtitle);
			tvSubTitle.setTextColor(subTitleColor);
			TextView tvCityLabel = (TextView) findViewById(R.id.city);
			tvCityLabel.setTextColor(labelColor);
			ImageView icon1 = (ImageView) detailView.findViewById(R.id.detail_icon_1);
	        AwesomeTextView tvIcon1 = (AwesomeTextView)detailView.findViewById(R.id.detail_tvicon_1);
            // hasLabelImage chooses between the bitmap marker icon and the icon-font view, which
            // gets the label colour and a size of 13. Exactly one of the two stays visible.
            if (hasLabelImage) {
    	        icon1.setImageDrawable(markerIco);
    	        icon1.setVisibility(View.VISIBLE);
    	        tvIcon1.setVisibility(View.GONE);
    	    } else {
    	        icon1.setVisibility(View.GONE);
    	        tvIcon1.setVisibility(View.VISIBLE);
                tvIcon1.setIcon(IPConstants.app_settings.get("icon_marker_location"));
                tvIcon1.setIconColor(detailViewLabelColor);
                tvIcon1.setIconSize(13);
    	    }	
			MIAWebView mText = (MIAWebView) detailView.findViewById(R.id.text);
			String html = "";
			// A missing "text" field is loaded as an empty string so loadData never receives null.
			if (detailMap.get("text") == null)
				html = "";
			else
				html = detailMap.get("text");

			mText.loadData(html, "text/html", "UTF-8");

			TextView tvAddressText = (TextView) findViewById(R.id.address);

			tvAddressText.setTextColor(titleColor);

			String address = detailMap.get("address");
			String cityName = detailMap.get("city");

			// Each word is capitalised. For example address "main street" and city "springfield"
			// give "Main Street, Springfield"; with no address only the city is used.
			if (Utils.isNotEmpty(address))
				fullAddress = WordUtils.capitalize(address + ", " + cityName);
			else
				fullAddress = WordUtils.capitalize(cityName);

			tvAddressText.setText(fullAddress);

			placeName = detailMap.get("name");

			tvTitle.setText(placeName);
			// The subtitle shows only the address and the city label only the city, while the
			// address line shows both.
			tvSubTitle.setText(WordUtils.capitalize(address));
			tvCityLabel.setText(WordUtils.capitalize(cityName));
			
			// Upper-casing is applied after the plain title was set, so it replaces it only when
			// the setting is "yes".
			if (IPConstants.app_settings.containsKey("app_std_title_table_uppercase")
					&& IPConstants.app_settings.get("app_std_title_table_uppercase").equalsIgnoreCase("yes"))
				tvTitle.setText(placeName.toUpperCase());
			
			
			if (IPConstants.app_settings.containsKey("app_std_title_box_font_android"))
			{
				Typeface tvTitleTypeface = FontManager.getInstance(mContext).getFont(IPConstants.app_settings.get("app_std_title_box_font_android"));
				tvTitle.setTypeface(tvTitleTypeface);
				tvAddressText.setTypeface(tvTitleTypeface);
			}
			
			// Float.valueOf throws NumberFormatException on a non-numeric size, which leads to the
			// "nodata" state like the other parse errors.
			if (IPConstants.app_settings.containsKey("app_std_title_box_size"))
				tvTitle.setTextSize(Float.valueOf(IPConstants.app_settings.get("app_std_title_box_size")));
			
			if (IPConstants.app_settings.containsKey("app_std_subtitle_box_font_android"))
			{
				String fontName = IPConstants.app_settings.get("app_std_subtitle_box_font_android");
				Typeface tvSubtitleTypeface= FontManager.getInstance(mContext).getFont(fontName);
				tvSubTitle.setTypeface(tvSubtitleTypeface);
			}
			
			if (IPConstants.app_settings.containsKey("app_std_subtitle_box_size"))
				tvSubTitle.setTextSize(Float.valueOf(IPConstants.app_settings.get("app_std_subtitle_box_size")));
			
			if (IPConstants.app_settings.containsKey("app_std_label_box_font_android"))
			{
				Typeface tvHeaderTypeface= FontManager.getInstance(mContext).getFont(IPConstants.app_settings.get("app_std_label_box_font_android"));
				tvCityLabel.setTypeface(tvHeaderTypeface);
			}
			
			if (IPConstants.app_settings.containsKey("app_std_text_box_font_android"))
			{			
				FontManager.getInstance(mContext).getFont(IPConstants.app_settings.get("app_std_text_box_font_android"));
			}
			
			if (IPConstants.app_settings.containsKey("app_std_text_box_size"))
				tvAddressText.setTextSize(Float.valueOf(IPConstants.app_settings.get("app_std_text_box_size")));
			
			// The HTML was loaded above even when empty; the whole text box is hidden when there
			// is no text.
			if (Utils.isEmpty(detailMap.get("text")))
				textContainer.setVisibility(View.GONE);

			

			mPic = (ImageView) findViewById(R.id.pic);
			mPic.setBackgroundColor(imgBorderColor);
			
			String s = detailMap.get("image");
			if (Utils.isNotEmpty(detailMap.get("image")))
			{
				// The URL is built from base_cdn, userid, the device width and the image name. For
				// example, with base_cdn "B", userid "U", widthDevice 720 and image "p.jpg" it
				// gives "BU/720x0/p.jpg".
				String imageUrl = IPConstants.app_settings.get("base_cdn") + IPConstants.app_settings.get("userid") + "/" + widthDevice + "x0/" + detailMap.get("image");
				Log("Image URL" + imageUrl);
				// The URL is stored only on the view's tag, because the download task is given
				// just the view and the progress layout.
				mPic.setTag(imageUrl);
				ImageUtils.getAppIcon(mContext);
				// Any earlier download is cancelled before the field is replaced, so only one
				// download task is tracked.
				if (downloadImageTask != null)
					downloadImageTask.cancel(true);
				LinearLayout pLayout = (LinearLayout) detailView.findViewById(R.id.id_progressBar);
				downloadImageTask = new DownloadImagesTask(widthDevice, getActivity(), pLayout);// task
																									// for
																									// loading
																									// location
																									// image
				downloadImageTask.execute(mPic);
			}
			else
			{
				mPic.setVisibility(View.GONE);
			}
			
			// The counter becomes each thumbnail's view id and is sent as "imageNumber". For
			// example, the third thumbnail has id 2 and opens the pager at index 2.
			int i = 0;
			if (mGalleryImages != null)
			{
				if (mGalleryImages.size() > 0)
				{
					LinearLayout gallery_thumbs = (LinearLayout) detailView.findViewById(R.id.gallery_thumbs);
					for (String imageName : mGalleryImages)
					{
						final ImageView imageView = new ImageView(getActivity());
						// Thumbnails are 50 dp square, converted to pixels with the screen
						// density, with a 5-pixel gap on the right.
						LinearLayout.LayoutParams imageViewLayoutParams = new LinearLayout.LayoutParams(((int) (50 * density)), ((int) (50 * density)));
						imageViewLayoutParams.rightMargin = 5;
						imageView.setLayoutParams(imageViewLayoutParams);
						imageView.setId(i);
						gallery_thumbs.addView(imageView);
						
						// Preview URLs request the table row size, width x height followed by "c".
						// For example, 100 and 80 give ".../100x80c/name".
						String previewImageUrl = IPConstants.app_settings.get("base_cdn") + MainApplication.getResourceDescriptor().getUser_id() + "/" + IPConstants.app_settings.get("app_std_table_row_image_width") + "x"
								+ IPConstants.app_settings.get("app_std_table_row_image_height") + "c" + "/" + imageName;

						BitmapDrawable appIcon = ImageUtils.getAppIcon(mContext);
						// Thumbnails are cached on disk but not in memory, start loading after 500
						// ms, and show the app icon for an empty URI.
						DisplayImageOptions options = new DisplayImageOptions.Builder().showImageForEmptyUri(appIcon).resetViewBeforeLoading(true).delayBeforeLoading(500)
								.cacheInMemory(false).cacheOnDisc(true).build();

						imageLoader.displayImage(previewImageUrl, imageView, options, new ImageLoadingListener()
						{
							@Override
							public void onLoadingStarted(String imageUri, View view)
							{
							}

							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason)
							{

							}

							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
							{

							}

							@Override
							public void onLoadingCancelled(String imageUri, View view)
							{

							}
						}, new ImageLoadingProgressListener()
						{
							@Override
							public void onProgressUpdate(String imageUri, View view, int current, int total)
							{
							}
						});
						
						imageView.setOnClickListener(new OnClickListener() {
				            @Override
				            public void onClick(View v) {
				            	Intent intent = new Intent(getActivity(), PhotoGalleryViewPagerActivity.class);
				                // The pager receives the full image list plus the tapped
				                // thumbnail's index.
				                intent.putExtra("imageList", mGalleryImages);
				                intent.putExtra("imageNumber", imageView.getId());
				                startActivity(intent);

				            }
				        });

						i++;
					}
				} else
				{
					// The gallery box is hidden both for an empty list and for a null list.
					galleryContainer.setVisibility(View.GONE);
				}
			} else
			{
				galleryContainer.setVisibility(View.GONE);
			}

		} catch (NumberFormatException e)
		{
			e.printStackTrace();
			// The parse error is logged and the offline body switches to its "nodata" state.
			// Execution then continues below the try block.
			handleExceptions(offlineBody, pBarLayout, "nodata");
		} catch (NotFoundException e)
		{
			e.printStackTrace();
			handleExceptions(offlineBody, pBarLayout, "nodata");
		}
		
		// These steps run even after an exception above, so the progress bar never stays up once
		// this method has been reached.
		dismissPBar();
		mScrollView.setVisibility(View.VISIBLE);
		// The comments view gets its content id, "poi" section, instance "0" and user id before
		// init() is called.
		comments_view = (UserCommentsView)findViewById(R.id.comments);
		comments_view.setActivity(this);
		comments_view.setContent_id(poi_uniqueid);
		comments_view.setSection_id("poi");
		comments_view.setInstance("0");
		comments_view.setUser_id(MainApplication.getResourceDescriptor().getUser_id());
		comments_view.init();
		comments_view.setOnViewClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				Intent inte = new Intent(mContext,UserCommentsActivity.class);
				inte.putExtra(UserCommentsActivity.SECTION_ID, "poi");
				inte.putExtra(UserCommentsActivity.CONTENT_ID, poi_uniqueid);
				startActivity(inte);
			}
		});
		
		comments_view.setOnCommentClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// This matches the view click listener above, plus SHOW_KEYBOARD "true" so the
				// comments screen can open ready for typing.
				Intent inte = new Intent(mContext,UserCommentsActivity.class);
				inte.putExtra(UserCommentsActivity.SECTION_ID, "poi");
				inte.putExtra(UserCommentsActivity.CONTENT_ID, poi_uniqueid);
				inte.putExtra(UserCommentsActivity.SHOW_KEYBOARD, "true");
				startActivity(inte);
				
			}
		});
		// Receives the comments list that doInBackground loaded from the "comments" JSON before it
		// posted this method.
		comments_view.setComments(comments);
	}
	
	/**
	 * Returns a two-element array of a view and the marker. Element 0 becomes the inflated info
	 * view only when fullAddress is non-empty and every step succeeds; otherwise the passed-in v
	 * is returned unchanged.
	 */
	private Object[] inflateMarkerView(View v, Marker m)
	{
		Object[] obj = {v,m};
		try
		{

			if (Utils.isNotEmpty(fullAddress))
			{
				View view = mLayoutInflater.inflate(R.layout.info_current_location, null);
				TextView ivMarker = (TextView) view.findViewById(R.id.ivAddress);
				
				ivMarker.setVisibility(View.VISIBLE);
				TextView tvAddressTitle = (TextView) view.findViewById(R.id.currentPlaceTitle);
				// The title line is filled only when there is a place name; otherwise it is
				// removed. Its size, colour and font follow the table-title settings when those
				// keys exist.
				if (Utils.isNotEmpty(placeName))
				{
					tvAddressTitle.setText(placeName.toUpperCase());
					
					if (IPConstants.app_settings.containsKey("app_std_title_table_size"))
						tvAddressTitle.setTextSize(Float.valueOf(IPConstants.app_settings.get("app_std_title_table_size")));
					
					if (IPConstants.app_settings.containsKey("app_std_title_table_color"))
						tvAddressTitle.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_title_table_color")));

					if (IPConstants.app_settings.containsKey("app_std_title_table_font_android"))
					{
						String fontName = IPConstants.app_settings.get("app_std_title_table_font_android");
						Typeface tvTitleTypeface = FontManager.getInstance(mContext).getFont(fontName);
						tvAddressTitle.setTypeface(tvTitleTypeface);
					}
				} else
				{
					tvAddressTitle.setVisibility(View.GONE);
				}

				TextView tvAddress = (TextView) view.findViewById(R.id.currentLocaionAddress);
				
				if (Utils.isNotEmpty(fullAddress))
				{
					tvAddress.setText(fullAddress);
					
					if (IPConstants.app_settings.containsKey("app_std_subtitle_table_size"))
						tvAddress.setTextSize(Float.valueOf(IPConstants.app_settings.get("app_std_subtitle_table_size")));
					
					if (IPConstants.app_settings.containsKey("app_std_subtitle_table_color"))
						tvAddress.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_subtitle_table_color")));

					if (IPConstants.app_settings.containsKey("app_std_subtitle_table_font_android"))
					{
						String fontName = IPConstants.app_settings.get("app_std_subtitle_table_font_android");
						Typeface tvSubtitleTypeface = FontManager.getInstance(mContext).getFont(fontName);
						tvAddress.setTypeface(tvSubtitleTypeface);
					}
				} else
				{
					tvAddress.setVisibility(View.GONE);
				}

				TextView ivDisclosure = (TextView) view.findViewById(R.id.disclosure_icon);

				ivDisclosure.setVisibility(View.VISIBLE);
				// The marker and disclosure glyphs are styled only when webFont is set. They get
				// grey 20-size text with characters taken from the icon keys.
				if (this.webFont != null)
				{
					
					ivMarker.setTypeface(webFont);
					ivDisclosure.setTypeface(webFont);
					ivMarker.setTextColor(getApplicationContext().getResources().getColor(R.color.grey));
					ivDisclosure.setTextColor(getApplicationContext().getResources().getColor(R.color.grey));
					ivMarker.setTextSize(20);
					ivDisclosure.setTextSize(20);
					ivMarker.setText(Html.fromHtml(Utils.getIconCharacter(IPConstants.app_settings.get("icon_marker_location"))));
					ivDisclosure.setText(Html.fromHtml(Utils.getIconCharacter(IPConstants.app_settings.get("icon_disclosure1"))));

				}
				// The array is filled only after every view has been set up, so an exception
				// partway through still returns the original v.
				obj[0] = view;
				obj[1] = m;
				 
			}

		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return obj;
	}


	// ==============================POI DETAIL TASK
	private class POIDetailTask extends AsyncTask
	{
		private String locationUniqueId = "";

		POIDetailTask(String uniqueID, boolean showProgressBar)
		{
			super(getActivity(), false);
			locationUniqueId = uniqueID;
		}

		@Override
		protected Void doInBackground(String... url)
		{
			Log("DETAIL URL: " + url[0]);
			CopyOnWriteArrayList<ConcurrentHashMap<String, String>> locationData;
			try
			{
				if (haveNet)
				{
					String restResponse = queryRESTurl(getActivity(), url[0], offlineBody, pBarLayout);
					locationData = parseJSONWithMultiProducts(restResponse);
					// detailMap is replaced with an empty map before the result is checked. If no
					// record is parsed, onCreateContentView is never posted.
					detailMap = new ConcurrentHashMap<String, String>();
					if (locationData != null && locationData.size() > 0)
					{
						detailMap = locationData.get(0);

		// Comments are parsed here, before the UI runnable is posted, so the comments list is
		// ready when onCreateContentView hands it to the comments view.
		String comments_json = detailMap.get("comments");
		getComments(comments_json);
						
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								onCreateContentView();
								mScrollView.setVisibility(View.VISIBLE);
							}
						});
						// The record and gallery images are written to "app_points_of_interest"
						// after the UI update has been queued, so the screen can appear while
						// saving is still in progress.
						mDatabaseHelper.createOrUpdate(locationData, mGalleryImages, "app_points_of_interest", "yes");
					}
				}

				else
				{
					Cursor c = null;
					// A blank id leaves c null and skips the lookup entirely. An id with no stored
					// row shows the "nodata" state.
					if (locationUniqueId != null && locationUniqueId.trim().length() != 0)
					{
						c = mDatabaseHelper.getDetailByUniqueId(QueryFactory.TABLE_NAME_POI, locationUniqueId);
						if (c.getCount() > 0)
						{
							c.moveToFirst();
							locationData = converter(c);

							detailMap = new ConcurrentHashMap<String, String>();
							if (locationData != null && locationData.size() > 0)
							{

								detailMap = locationData.get(0);
								runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										onCreateContentView();
										mScrollView.setVisibility(View.VISIBLE);
									}
								});
							}
						}
						else
						{
							handleExceptions(offlineBody, pBarLayout, "nodata");
						}
					}
					// The cursor is passed to Utils.manageCursor on every offline path, including
					// when it was never opened.
					Utils.manageCursor(c);
				}
			} catch (Exception e)
			{
				// Any failure while fetching, parsing or reading the cursor ends in the "nodata"
				// state.
				e.printStackTrace();
				handleExceptions(offlineBody, pBarLayout, "nodata");
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void unusedresult)
		{
			super.onPostExecute(unusedresult);
		}

		@Override
		public String setupRequest()
		{
			// Example: getBaseUrl("getpoi") + "&uniqid=abc&currency=<currency>&app_version=2".
			String url = getBaseUrl("getpoi") + "&uniqid=" + locationUniqueId + "&currency=" + getDefCurrency() + "&app_version=2";
			return url;

		}

		@Override
		public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result)
		{
		}
	}

	/**
	 * Both tasks are cancelled before super.onDestroy so that no task keeps running against this
	 * activity once it is destroyed.
	 */
	@Override
	protected void onDestroy()
	{
		if (poiDetailTask != null)
			poiDetailTask.cancel(true);
		if (downloadImageTask != null)
			downloadImageTask.cancel(true);
		super.onDestroy();
	}

	@Override
	protected void onStop()
	{
		// The analytics session is ended before super.onStop. It pairs with the registration in
		// onStart.
		FlurryAgent.onEndSession(this);
		super.onStop();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// The analytics session is registered after super.onStart, and onStop ends it.
		Utils.registerFlurryAgent(this);
	}
}
