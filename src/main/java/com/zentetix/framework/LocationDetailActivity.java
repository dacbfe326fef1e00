/*
 * Shows the detail screen for one location. onCreate reads the location id from the launching
 * intent and starts LocationDetailRestAsyncTask. That task loads the record from the REST service
 * when online, or from the local database when offline, stores it in detailMap and posts
 * onCreateContentView to the UI thread. onCreateContentView styles the boxes from app_settings and
 * fills in contacts, share, favorites, form buttons, directions, an optional map with marker,
 * text, main image, gallery thumbnails and the comments view. Form buttons go through
 * switchActivity, which may send the user to login first, and then startFormActivity. fullAddress,
 * placeName, mLat, mLng and isLatLngEmpty are set while the content is built and read later by
 * click and map callbacks.
 */
package com.zentetix.framework;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageLoadingProgressListener;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.text.WordUtils;

/**
 * Location detail screen built on PayPalPaymentActivity. It fills and reads inherited state such
 * as detailMap, mForms, mGalleryImages, comments, haveNet, googleMap and mScrollView, none of
 * which is declared here.
 */
public final class LocationDetailActivity extends PayPalPaymentActivity {

	/**
	 * Comment strip below the details; it is configured at the end of every onCreateContentView
	 * run.
	 */
	private UserCommentsView comments_view;
	/**
	 * Main image download; any earlier instance is cancelled before a new one starts, and it is
	 * cancelled again in onDestroy.
	 */
	private DownloadImagesTask downloadImageTask;
	/**
	 * True when the coordinates are missing or an all-zero pair. Set in onCreateContentView; it
	 * decides whether the route button and map appear and is checked again inside the route click.
	 */
	private boolean isLatLngEmpty;
	/**
	 * Detail loader started in onCreate and cancelled in onDestroy.
	 */
	private LocationDetailRestAsyncTask mLocationDetailTask;
	/**
	 * Map marker, assigned only once the map has been set up; it stays null otherwise, so the
	 * scroll touch listener checks it before hiding its info window.
	 */
	protected Marker mMarker;
	/**
	 * Location id from the intent extras; empty when neither extra is present. It is reused for
	 * the comments view, the login redirect and the form request.
	 */
	private String location_uniqid = "";
	/**
	 * Address plus city as shown in tvAddressText. inflateMarkerView reads it to decide whether a
	 * custom info window is built.
	 */
	private String fullAddress = "";
	/**
	 * Location name, kept for the marker info window title.
	 */
	private String placeName = "";
	private TextView tvAddressText;
	protected String det_lat, det_lng;
	/**
	 * Raw coordinate strings from detailMap, later concatenated unchanged into the directions
	 * URLs.
	 */
	private String mLat = "", mLng = "";

	/**
	 * Shows the progress bar and hides the scroll view, then starts the detail task. The content
	 * appears only when the task posts onCreateContentView, which dismisses the bar and shows the
	 * scroll view again.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		detailView = setContentView(R.layout.location_detail_view_layout2, R.id.location_main_scroll_container);
		setScrollView();

		gps = new GPSTracker(getActivity());

		if (in.hasExtra("id")) {
			location_uniqid = in.getStringExtra("id");
		}
		// "uniqueid" is read after "id", so it wins when the intent carries both.
		if (in.hasExtra("uniqueid")) {
			location_uniqid = in.getStringExtra("uniqueid");
		}

		// With no id nothing is requested, and no progress bar or task is started.
		if (Utils.isNotEmpty(location_uniqid)) {
			showPBar();
			mScrollView.setVisibility(View.GONE);
			mLocationDetailTask = new LocationDetailRestAsyncTask(location_uniqid, true);
			String url = mLocationDetailTask.setupRequest();
			// The request URL is saved in preferences under "detail_view_url" before the request
			// is run.
			mAppPreference.putString("detail_view_url", url);
			mLocationDetailTask.run(url);
		}
	}

	/**
	 * Builds the whole detail UI from detailMap. It must run on the UI thread after detailMap is
	 * filled, which is how the detail task calls it. A NumberFormatException or
	 * Resources.NotFoundException in the main try stops the build part way, but the progress bar
	 * is still dismissed and the comments view is still set up after the catch.
	 */
	@Override
	public void onCreateContentView() {
		String navTitle = detailMap.get("name");
		int navTitleColor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_android_menu_tint_color"));
		// The title goes into the navigation bar only when app_navbar_uses_logo is present and
		// equals "NO", ignoring case.
		if (IPConstants.app_settings.containsKey("app_navbar_uses_logo") && IPConstants.app_settings.get("app_navbar_uses_logo").compareToIgnoreCase("NO") == 0) {
			ableNavText(navTitle, navTitleColor);
		}
		scrollViewBottomPadResId = R.id.buy_now_view_pad;
		super.onCreateContentView();

		try {
			if (IPConstants.app_settings.containsKey("app_custom_locations_bg")) {
				bgContainer.loadImage(IPConstants.app_settings.get("app_custom_locations_bg"), true, null);
			}
			
			int margin = 10;
			int borderWidth = 2;
			// app_std_border_radius must parse as an integer; otherwise the NumberFormatException
			// skips the rest of the content build and jumps to the catch at the end.
			int borderRadius = Integer.parseInt(IPConstants.app_settings.get("app_std_border_radius"));
			// In full-width mode boxes have no side margin, no border and square corners, so all
			// three values drop to 0.
			if(IPConstants.app_settings.get("app_std_box_full_width").equalsIgnoreCase("yes")){
				margin = 0;
				borderWidth = 0; 
				borderRadius = 0;
			}

			// A setting of "clear" maps to colour 0, which is fully transparent ARGB. Any other
			// value goes through ColorParser. These settings are read without a containsKey check,
			// unlike the optional keys guarded further down.
			int titleColor = IPConstants.app_settings.get("app_std_title_color").equalsIgnoreCase("clear") ? 0 : ColorParser.parseColor(IPConstants.app_settings.get("app_std_title_color"));
			int subTitleColor = IPConstants.app_settings.get("app_std_subtitle_color").equalsIgnoreCase("clear") ? 0 : ColorParser.parseColor(IPConstants.app_settings.get("app_std_subtitle_color"));
			if (!IPConstants.app_settings.get("app_std_text_color").equalsIgnoreCase("clear")) {
				ColorParser.parseColor(IPConstants.app_settings.get("app_std_text_color"));
			}

			int boxBorderColor = IPConstants.app_settings.get("app_std_box_border_color").equalsIgnoreCase("clear") ? 0 : ColorParser.parseColor(IPConstants.app_settings.get("app_std_box_border_color"));
			// The border alpha follows the border colour: 0 when it is "clear", otherwise fully
			// opaque 255.
			int borderAlpha = IPConstants.app_settings.get("app_std_box_border_color").equalsIgnoreCase("clear") ? 0 : 255;
			int imageBorderColor = IPConstants.app_settings.get("app_std_img_border_color").equalsIgnoreCase("clear") ? 0 : ColorParser.parseColor(IPConstants.app_settings.get("app_std_img_border_color"));
			int boxBgColor = IPConstants.app_settings.get("app_std_box_bg_color").equalsIgnoreCase("clear") ? 0 : ColorParser.parseColor(IPConstants.app_settings.get("app_std_box_bg_color"));

			int labelColor = IPConstants.app_settings.get("app_std_label_color").equalsIgnoreCase("clear") ? 0 : ColorParser.parseColor(IPConstants.app_settings.get("app_std_label_color"));
			// The setting is a fraction from 0 to 1 scaled to 0 to 255, e.g. "0.5" gives
			// Math.round(127.5) = 128.
			int alpha = Math.round(Float.parseFloat(IPConstants.app_settings.get("app_std_box_bg_alpha")) * 255);

			// Details
			BitmapDrawable markerIco = (BitmapDrawable) BitmapLoader.getImage(IPConstants.app_settings.get("app_marker_svc_ico"), getActivity());
			mLat = detailMap.get("lat");
			mLng = detailMap.get("lng");

			// Coordinates count as empty when either is empty or both equal the same zero
			// spelling. "0.0"/"0.0" is empty, while "0"/"0.00" and "0"/"45.1" are not, because
			// only matching pairs are compared.
			isLatLngEmpty = Utils.isEmpty(mLat) || Utils.isEmpty(mLng)
					|| (mLat.equals("0") && mLng.equals("0"))
					|| (mLat.equals("0.00") && mLng.equals("0.00"))
					|| (mLat.equals("0.0") && mLng.equals("0.0"));
			final String mPhone1 = detailMap.get("phone1");
			final String mEmail = detailMap.get("email1");
			final String mPhone3 = detailMap.get("phone3");
			final String mSkypeId = detailMap.get("phone2");

			// Offline, a sync bar shows when the data was last synced. An empty insertdate shows
			// the "uncompleted" text with a warning icon and hides the time line.
			if (!haveNet) {
				LinearLayout syncLayout = (LinearLayout) detailView.findViewById(R.id.sync);
				syncLayout.setVisibility(View.VISIBLE);
				syncLayout = CustomSyncLayoutView.setSyncBarLayoutBG(syncLayout, getActivity());
				TextView tvSync = (TextView) syncLayout.findViewById(R.id.tvSync);
				TextView tvSyncDate = (TextView) syncLayout.findViewById(R.id.tvSyncTime);
				tvSync = CustomSyncLayoutView.setCustomSyncBarText(tvSync, getActivity());
				tvSyncDate = CustomSyncLayoutView.setCustomSyncBarTime(tvSyncDate, getActivity());
				String mInsertDate = detailMap.get("insertdate");
				if (Utils.isEmpty(mInsertDate)) {
					tvSync.setText(getString(R.string.last_synced_uncompleted));
					tvSyncDate.setVisibility(View.GONE);
					AwesomeTextView tvIcon = (AwesomeTextView) syncLayout.findViewById(R.id.tvAlertIcon);
					tvIcon.setVisibility(View.VISIBLE);
					tvIcon.setIconByKey("icon_warning_sign");
				} else {
					tvSync.setText(getString(R.string.last_synced_completed));
					tvSyncDate.setText(mInsertDate);
				}
			}

			// The detail, text, gallery and map boxes all get the same side margin (0 in
			// full-width mode) and a 5 px bottom margin.
			RelativeLayout detailContainer = (RelativeLayout) findViewById(R.id.detail_container);
			LinearLayout.LayoutParams detailViewLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
			detailViewLayout.setMargins(margin, 0, margin, 5);
			detailContainer.setLayoutParams(detailViewLayout);
			
			LinearLayout textContainer = (LinearLayout) findViewById(R.id.text_container);
			LinearLayout.LayoutParams textViewLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
			textViewLayout.setMargins(margin, 0, margin, 5);
			textContainer.setLayoutParams(textViewLayout);
			textContainer.setPadding(10, 10, 10, 10);
			
			// Each box gets its own drawable from a separate call, all with the same radius,
			// colours, alphas and border width.
			GradientDrawable lvBg = CustomGradientDrawable.getShapedDrawable(borderRadius, boxBgColor, boxBorderColor, alpha, borderAlpha, borderWidth, null);
			detailContainer.setBackgroundDrawable(lvBg);
			
			GradientDrawable tcBg = CustomGradientDrawable.getShapedDrawable(borderRadius, boxBgColor, boxBorderColor, alpha, borderAlpha, borderWidth, null);
			textContainer.setBackgroundDrawable(tcBg);

			LinearLayout galleryContainer = (LinearLayout) findViewById(R.id.gallery_container);
			galleryContainer.setPadding(0, 0, 0, 10);
			GradientDrawable galleryBg = CustomGradientDrawable.getShapedDrawable(borderRadius, boxBgColor, boxBorderColor, alpha, borderAlpha, borderWidth, null);
			galleryContainer.setBackgroundDrawable(galleryBg);
			
			// The gallery header passes borderAlpha where the other boxes pass the background
			// alpha, so its fill opacity follows the border setting.
			GradientDrawable galleryHeaderBg = CustomGradientDrawable.getShapedDrawable(borderRadius, boxBgColor, boxBorderColor, borderAlpha, borderAlpha, borderWidth, "round_top");
			LinearLayout galleryHeader = (LinearLayout) galleryContainer.findViewById(R.id.gallery_header);
			galleryHeader.setBackgroundDrawable(galleryHeaderBg);
			TextView galleryTextView = (TextView) galleryHeader.findViewById(R.id.gallery_header_title);
			if(IPConstants.app_settings.containsKey("app_std_gallery_header_title_color")){
				galleryTextView.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_gallery_header_title_color")));
			}
			LinearLayout.LayoutParams galleryViewLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
			galleryViewLayout.setMargins(margin, 0, margin, 5);
			galleryContainer.setLayoutParams(galleryViewLayout);
			

			final String locationId = detailMap.get("uniqueid");
			// has_internal_links must be present in detailMap; only "1" shows the internal links
			// row.
			if (detailMap.get("has_internal_links").equals("1")) {
				LinearLayout internalLinksContainer = (LinearLayout) findViewById(R.id.internal_links_button);
				internalLinksContainer.setVisibility(View.VISIBLE);
				Boolean courseSelectionExist = false;
				Boolean courseGroupedExist = false;
				Boolean scheduleExist = false;
				Boolean eventExist = false;
				Boolean productExist = true;

				// The SettingsManager singleton is created on demand before any button is built.
				if (SettingsManager.getInstance() == null) {
					SettingsManager.createInstance(mContext);
				}
				// Each internal link button is added only when locationId is non-empty and its
				// flag is true. The flags are set just above, with only productExist starting as
				// true.
				if (Utils.isNotEmpty(locationId) && (courseSelectionExist || courseGroupedExist)) {
					ClickableLayout coursesButton = new ClickableLayout(getActivity(), "courses");
					coursesButton.setTexts(IPConstants.app_settings.get("courses"), R.string.courses);
					coursesButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							try {
								Intent intent = new Intent(getActivity(), CoursesListActivity.class);
								intent.putExtra("id", locationId);
								intent.putExtra("isInternalLink", true);
								startActivity(intent);
							} catch (ActivityNotFoundException e) {
								e.printStackTrace();
							}
						}
					});
					internalLinksContainer.addView(coursesButton);
				}

				if (Utils.isNotEmpty(locationId) && scheduleExist) {
					ClickableLayout scheduleButton = new ClickableLayout(getActivity(), "schedule");
					scheduleButton.setTexts(IPConstants.app_settings.get("schedule"), R.string.schedule);
					scheduleButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							try {
								Intent intent = new Intent(getActivity(), BookingDaySelectionActivity.class);
								intent.putExtra("Id", locationId);
								intent.putExtra("isInternalLink", true);
								startActivity(intent);
							} catch (ActivityNotFoundException e) {
								e.printStackTrace();
							}
						}
					});
					internalLinksContainer.addView(scheduleButton);
				}

				if (Utils.isNotEmpty(locationId) && eventExist) {
					ClickableLayout eventsButton = new ClickableLayout(getActivity(), "events");
					eventsButton.setTexts(IPConstants.app_settings.get("spettacoli"), R.string.events);
					eventsButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							try {
								Intent intent = new Intent(getActivity(), EventsListActivity.class);
								intent.putExtra("location_id", locationId);
								intent.putExtra("isInternalLink", true);
								startActivity(intent);
							} catch (ActivityNotFoundException e) {
								e.printStackTrace();
							}
						}
					});
					internalLinksContainer.addView(eventsButton);
				}

				// The products button takes its label from "prodotti" and its title from
				// app_std_product_view_title, and opens the product grid filtered by this
				// location.
				if (Utils.isNotEmpty(locationId) && productExist) {
					ClickableLayout productsButton = new ClickableLayout(getActivity(), "products");
					productsButton.setTexts(IPConstants.app_settings.get("prodotti"), IPConstants.app_settings.get("app_std_product_view_title"));

					productsButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							try {
								Intent intent = new Intent(getActivity(), EComProductsGridViewActivity.class);
								intent.putExtra("location_id", locationId);
								intent.putExtra("isInternalLink", true);
								startActivity(intent);
							} catch (ActivityNotFoundException e) {
								e.printStackTrace();
							}
						}
					});
					internalLinksContainer.addView(productsButton);
				}
			}

			LinearLayout contactsContainer = (LinearLayout) findViewById(R.id.contacts_button);
			// Phone buttons use ACTION_CALL, which places the call directly instead of opening the
			// dialer. A missing handler is caught and only logged.
			if (!Utils.isEmpty(mPhone1)) {
				phoneBtn = new ClickableLayout(getActivity(), "call");
				phoneBtn.setTexts(IPConstants.app_settings.get("icon_phone_call_square"), mPhone1);
				phoneBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						try {
							Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mPhone1));
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
						}
					}
				});
				contactsContainer.addView(phoneBtn);
			}

			if (!Utils.isEmpty(mPhone3)) {
				phoneBtn3 = new ClickableLayout(getActivity(), "call");
				phoneBtn3.setTexts(IPConstants.app_settings.get("icon_phone_call_square"), mPhone3);
				phoneBtn3.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						try {
							Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mPhone3));
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
						}
					}
				});
				contactsContainer.addView(phoneBtn3);
			}

			// The email button opens a mailto: SENDTO intent addressed to email1, with the generic
			// "send mail" label instead of the address.
			if (!Utils.isEmpty(mEmail)) {
				emailBtn = new ClickableLayout(getActivity(), "email");
				emailBtn.setTexts(IPConstants.app_settings.get("icon_envelope"), getString(R.string.std_link_sendmail));
				emailBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						try {
							Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + mEmail));
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
						}
					}
				});
				contactsContainer.addView(emailBtn);
			}

			// The share button is always shown. Its click replaces null fields with "" so
			// ShareActivity gets a string for every extra, and adMap is passed along unchanged.
			final String mUrl = detailMap.get("website");
			final String mId = detailMap.get("uniqueid");
			final String mTitle = detailMap.get("name");
			final String mDescription = detailMap.get("address");
			final String mImage = detailMap.get("image");
			LinearLayout shareContainer = (LinearLayout) findViewById(R.id.share_button);
			shareContainer.setVisibility(View.VISIBLE);
			shareBtn = new ClickableLayout(getActivity(), "share");
			shareBtn.setTexts(IPConstants.app_settings.get("icon_share"),R.string.std_link_share);
			shareBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(LocationDetailActivity.this, ShareActivity.class);
					intent.putExtra("Id", (mId == null) ? "" : mId);
					intent.putExtra("Url", (mUrl == null) ? "" : mUrl);
					intent.putExtra("Title", (mTitle == null) ? "" : mTitle);
					intent.putExtra("Description", (mDescription == null) ? "" : mDescription);
					intent.putExtra("Image", (mImage == null) ? "" : mImage);
					intent.putExtra("adMap", adMap);
					startActivity(intent);
				}
			});
			shareContainer.addView(shareBtn);

			
			// The website button runs the stored URL through Utils.urlBuilder before parsing. Any
			// exception from building or starting the intent is only logged.
			if (!Utils.isEmpty(mUrl)) {
				webBtn = new ClickableLayout(getActivity(), "web");
				webBtn.setTexts(IPConstants.app_settings.get("icon_globe"), R.string.std_link_website);
				webBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						try {
							Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(Utils.urlBuilder(mUrl)));
							startActivity(viewIntent);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				contactsContainer.addView(webBtn);
			}

			// phone2 holds the Skype id; the button hands it to SkypeHelper.
			if (Utils.isNotEmpty(mSkypeId)) {
				Log("SKYPE ID: " + mSkypeId);
				ClickableLayout skypeBtn = new ClickableLayout(getActivity(), "skype");
				skypeBtn.setTexts(IPConstants.app_settings.get("icon_skype"), R.string.std_link_skype);
				skypeBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						SkypeHelper.initiateSkypeUri(getActivity(), mSkypeId);
					}
				});
				contactsContainer.addView(skypeBtn);
			}

			LinearLayout formContainer = (LinearLayout) detailView.findViewById(R.id.form_page_button);
			LinearLayout.LayoutParams formLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT);
			formLayoutParams.setMargins(margin, 0, margin, 5);
			// One button per form in mForms. An empty button_name falls back to the "book now"
			// string; otherwise the name is trimmed. Each button captures its own formMap and
			// passes it to switchActivity.
			for (final ConcurrentHashMap<String, String> formMap : mForms) {
				String s = Utils.isEmpty(formMap.get("button_name")) ? getString(R.string.book_now) : formMap.get("button_name").trim();

				ClickableLayout formBtn = new ClickableLayout(getActivity(), "form");
				formBtn.setTexts(IPConstants.app_settings.get("icon_list_ul"), s);
				formContainer.addView(formBtn);
				formBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						switchActivity(formMap);
					}
				});
			}

				// An existing favorite hides the whole favorites container. Otherwise a click
				// tries to add it, and addFavorites returning false shows the "already in
				// favorites" toast instead of the "added" one.
				LinearLayout addToFavoritesContainer = (LinearLayout) findViewById(R.id.add_to_favorites_button);
				if (mDatabaseHelper.isFavoriteExist(locationId, "location")) {
					addToFavoritesContainer.setVisibility(View.GONE);
				} else {
					addFavouriteBtn = new ClickableLayout(getActivity(),  "favorites");
					addFavouriteBtn.setTexts(IPConstants.app_settings.get("icon_star"), R.string.std_link_add_favorites);
					addFavouriteBtn.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							try {
								if (mDatabaseHelper.addFavorites(locationId, "location")) {
									addedToFavToast();
								} else {
									existedInFavToast();
								}
							} catch (Resources.NotFoundException e) {
								e.printStackTrace();
							}
						}
					});
					addToFavoritesContainer.addView(addFavouriteBtn);
				}

			// The route button is built only when coordinates exist. It opens a maps URL from the
			// current GPS position to this location, e.g. GPS 45.1,9.2 and mLat/mLng "45.5"/"9.0"
			// give "...maps?saddr=45.1,9.2&daddr=45.5,9.0".
			if (!isLatLngEmpty) {
				ClickableLayout routeButton = new ClickableLayout(getActivity(),  "directions");
				routeButton.setTexts(IPConstants.app_settings.get("icon_marker_location"), R.string.std_link_route);
				routeButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						try {
							if (!isLatLngEmpty) {
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?saddr=" + String.valueOf(gps.getLatitude()) + "," 
										+ String.valueOf(gps.getLongitude()) + "&daddr=" + mLat + "," + mLng));
								startActivity(intent);
							}
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				LinearLayout routeContainer = (LinearLayout) findViewById(R.id.route_button);
				routeContainer.addView(routeButton);
			}

			tvAddressText = (TextView) findViewById(R.id.address);
			
			// The address text gets a white box with a light grey stroke from the five-argument
			// overload, independent of the theme colours above.
			int strokeColor = ColorParser.parseColor("e7e7e7");
			GradientDrawable gd = CustomGradientDrawable.getShapedDrawable(0, Color.WHITE, strokeColor, 1, null);
			tvAddressText.setBackgroundDrawable(gd);
			
			
			LinearLayout mapContainer = (LinearLayout) findViewById(R.id.map_container);
			
			LinearLayout.LayoutParams mapViewLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
			mapViewLayout.setMargins(margin, 0, margin, 0);
			mapContainer.setLayoutParams(mapViewLayout);
			mapContainer.setPadding(0, 0, 0, 0);
			
			GradientDrawable mapBg = CustomGradientDrawable.getShapedDrawable(borderRadius, boxBgColor, boxBorderColor, alpha, borderAlpha, borderWidth, null);
			mapContainer.setBackgroundDrawable(mapBg);
			
			// The map is used only when the reported OpenGL ES version is 2 or later. An older one
			// hides the map and shows the OpenGL dialog.
			final int openglEsVersion = Utils.getVersionFromPackageManager(mContext);

			if (openglEsVersion >= 2) {

				if (!isLatLngEmpty) {
						try {
							// Failures anywhere in map setup, including a missing fragment, fall
							// through to the outer catch and are only logged.
							NiceSupportMapFragment fm = (NiceSupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapView);
							final View mapView = fm.getView();
							int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());
							// Without usable Google Play services the map view is hidden and the
							// Play services error dialog is shown with request code 10.
							if (status != ConnectionResult.SUCCESS) {
								int requestCode = 10;
								try {
									if (mapView != null) {
										mapView.setVisibility(View.GONE);
									}
									Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, getActivity(), requestCode);
									dialog.show();
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else { // Google Play Services are available
								// The map is configured only online and only when both the
								// fragment view and its GoogleMap exist. Offline the map view is
								// hidden while the container stays visible.
								if (haveNet) {
									try {
										googleMap = fm.getMap();
										if (mapView != null && googleMap != null) {
											final MapScroller mainScrollView = (MapScroller) findViewById(R.id.location_main_scroll_container);
											ImageView transparentImageView = (ImageView) findViewById(R.id.transparent_image);
											transparentImageView.setOnClickListener(new View.OnClickListener() {

												@Override
												public void onClick(View v) {
													onMapClicked(mLat, mLng);
												}
											});
											// Any touch on the scroll container shows the address
											// text again and closes the marker's info window.
											// Returning false lets the scroll view still handle
											// the touch.
											mainScrollView.setOnTouchListener(new View.OnTouchListener() {
												@Override
												public boolean onTouch(View v, MotionEvent event) {
													tvAddressText.setVisibility(View.VISIBLE);
													if (mMarker != null) {
														mMarker.hideInfoWindow();
													}
													return false;
												}
											});
											adjustBanner(mainScrolId);

											// The map view stays hidden while the camera, marker
											// and listeners are set and is shown again at the end.
											// A NumberFormatException from the coordinate parse
											// leaves it hidden.
											mapView.setVisibility(View.GONE);
											googleMap.getUiSettings().setZoomControlsEnabled(false);
											String[] coordinates = { mLat, mLng };
											// The coordinate strings must parse as doubles;
											// isLatLngEmpty only rules out empty and all-zero
											// pairs.
											double lat = Double.parseDouble(coordinates[0]);
											double lng = Double.parseDouble(coordinates[1]);

											LatLng latLng = new LatLng(lat, lng);
											googleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
											Bitmap bitmap = ((BitmapDrawable) BitmapLoader.getScaledImageDrawable(R.drawable.marker, 0.7f, getActivity())).getBitmap();
											mMarker = googleMap.addMarker(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromBitmap(bitmap)));
											// A 25 m light grey circle is drawn around the marker,
											// which uses the marker drawable scaled to 0.7.
											CircleOptions circleOptions = new CircleOptions().center(latLng).radius(25); // In meters
											googleMap.addCircle(circleOptions.strokeColor(Color.LTGRAY));

											// The camera first moves to the location at the
											// current zoom, then animates to zoom level 15.
											googleMap.animateCamera(CameraUpdateFactory.zoomTo(15));
											// getInfoWindow returning null makes the map call
											// getInfoContents and wrap its view in the default
											// frame. getInfoContents hides the address text while
											// the window is open, and a null view there leaves the
											// default contents.
											googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

												@Override
												public View getInfoWindow(Marker marker) {
													return null;
												}

												@Override
												public View getInfoContents(Marker marker) {
													Object[] obj = inflateMarkerView(null, marker);
													tvAddressText.setVisibility(View.GONE);
													return (View) obj[0];
												}
											});
											// Tapping the map brings back the address text that an
											// open info window hid.
											googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

												@Override
												public void onMapClick(LatLng latLng) {
													if (tvAddressText != null && tvAddressText.getVisibility() == View.GONE) {
														tvAddressText.setVisibility(View.VISIBLE);
													}
												}
											});
											// Tapping the info window starts the same directions
											// intent as the route button, checking only that both
											// coordinate strings are non-empty.
											googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
												public void onInfoWindowClick(Marker marker) {
													try {
														if (Utils.isNotEmpty(mLat) && Utils.isNotEmpty(mLng)) {
															Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?saddr=" + String.valueOf(gps.getLatitude()) + ","
																			+ String.valueOf(gps.getLongitude()) + "&daddr=" + mLat + "," + mLng));
															startActivity(intent);
														}
													} catch (ActivityNotFoundException e) {
														e.printStackTrace();
													} catch (Exception e) {
														e.printStackTrace();
													}
												}
											});

											mapView.setVisibility(View.VISIBLE);

										}
									} catch (NumberFormatException e) {
										e.printStackTrace();
									}
								} else {
									if (mapView != null) {
										mapView.setVisibility(View.GONE);
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
				} else {
					// With no coordinates the whole map box is removed.
					mapContainer.setVisibility(View.GONE);
				}
			} else {
				// Devices reporting OpenGL ES below 2 lose the map box and get the OpenGL dialog,
				// even when coordinates exist.
				mapContainer.setVisibility(View.GONE);
				showOpenGLDialog(mContext);
			}

			TextView tvTitle = (TextView) detailView.findViewById(R.id.name);
			tvTitle.setTextColor(titleColor);

			TextView tvSubTitle = (TextView) findViewById(R.id.subtitle);
			tvSubTitle.setTextColor(subTitleColor);

			TextView tvCityLabel = (TextView) findViewById(R.id.city);
			tvCityLabel.setTextColor(labelColor);

			ImageView icon1 = (ImageView) detailView.findViewById(R.id.detail_icon_1);
			AwesomeTextView tvIcon1 = (AwesomeTextView) detailView.findViewById(R.id.detail_tvicon_1);
			// The label icon is either the marker image loaded from app_marker_svc_ico or the
			// location icon glyph, sized 13 and tinted with detailViewLabelColor, never both.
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
			// A missing "text" loads an empty HTML page; the text box itself is hidden further
			// down when the text is empty.
			String html = detailMap.get("text") == null ? "" : detailMap.get("text");
			mText.loadData(html, "text/html", "UTF-8");

			tvAddressText.setTextColor(titleColor);
			String address = detailMap.get("address");
			String cityName = detailMap.get("city");
			// Address and city are joined and each word is capitalised, e.g. "via roma 1" and
			// "milano" give "Via Roma 1, Milano". With no address only the city is used.
			if (Utils.isNotEmpty(address)) {
				fullAddress = WordUtils.capitalize(Utils.isNotEmpty(cityName) ? address + ", " + cityName : address);
			} else {
				fullAddress = WordUtils.capitalize(cityName);
			}
			tvAddressText.setText(fullAddress);
			placeName = detailMap.get("name");
			tvTitle.setText(placeName);
			tvSubTitle.setText(WordUtils.capitalize(address));
			tvCityLabel.setText(WordUtils.capitalize(cityName));
			// When the uppercase setting is "YES", the name is set again in upper case using the
			// default locale, replacing the plain text set above.
			if (IPConstants.app_settings.containsKey("app_std_title_table_uppercase") && IPConstants.app_settings.get("app_std_title_table_uppercase").equalsIgnoreCase("YES")) {
				tvTitle.setText(placeName.toUpperCase(Locale.getDefault()));
			}
			// Fonts and sizes are applied only for the keys that are present; sizes must parse as
			// floats.
			if (IPConstants.app_settings.containsKey("app_std_title_box_font_android")) {
				Typeface tvTitleTypeface = FontManager.getInstance(mContext).getFont(IPConstants.app_settings.get("app_std_title_box_font_android"));
				tvTitle.setTypeface(tvTitleTypeface);
				tvAddressText.setTypeface(tvTitleTypeface);
			}
			if (IPConstants.app_settings.containsKey("app_std_title_box_size")) {
				tvTitle.setTextSize(Float.valueOf(IPConstants.app_settings.get("app_std_title_box_size")));
			}
			if (IPConstants.app_settings.containsKey("app_std_subtitle_box_font_android")) {
				Typeface tvSubtitleTypeface = FontManager.getInstance(mContext).getFont(IPConstants.app_settings.get("app_std_subtitle_box_font_android"));
				tvSubTitle.setTypeface(tvSubtitleTypeface);
			}
			if (IPConstants.app_settings.containsKey("app_std_subtitle_box_size")) {
				tvSubTitle.setTextSize(Float.valueOf(IPConstants.app_settings.get("app_std_subtitle_box_size")));
			}
			if (IPConstants.app_settings.containsKey("app_std_label_box_font_android")) {
				Typeface tvHeaderTypeface = FontManager.getInstance(mContext).getFont(IPConstants.app_settings.get("app_std_label_box_font_android"));
				tvCityLabel.setTypeface(tvHeaderTypeface);
			}
			if (IPConstants.app_settings.containsKey("app_std_text_box_font_android")) {
				FontManager.getInstance(mContext).getFont(IPConstants.app_settings.get("app_std_text_box_font_android"));
			}
			if (IPConstants.app_settings.containsKey("app_std_text_box_size")) {
				tvAddressText.setTextSize(Float.valueOf(IPConstants.app_settings.get("app_std_text_box_size")));
			}
			if (Utils.isEmpty(detailMap.get("text"))) {
				textContainer.setVisibility(View.GONE);
			}

			// Use the specific variable for the detail image
			widthDevice = getApplication().getResources().getDisplayMetrics().widthPixels;

			ImageView pic = (ImageView) findViewById(R.id.pic);
			pic.setBackgroundColor(imageBorderColor);

			final LinearLayout pLayout = (LinearLayout) detailView.findViewById(R.id.id_progressBar);

			// Main image URL: base_cdn, userid, "/", the screen width in pixels, "x0/" and the
			// image name. For example, width 1080 and "a.jpg" end in "/1080x0/a.jpg".
			String imageUrl = IPConstants.app_settings.get("base_cdn") + IPConstants.app_settings.get("userid") + "/" + widthDevice + "x0/" + detailMap.get("image");
			Log("Image URL" + imageUrl);
			// The URL is stored only as the view's tag, and the view is the one argument handed to
			// DownloadImagesTask.
			pic.setTag(imageUrl);

			// Any download from an earlier build of this screen is cancelled so that only one task
			// targets the image view.
			if (downloadImageTask != null) {
				downloadImageTask.cancel(true);
			}
			downloadImageTask = new DownloadImagesTask(widthDevice, getActivity(), pLayout);
			downloadImageTask.execute(pic);

			int idx = 0;
			// The gallery box is hidden when the image list is null or empty.
			if (mGalleryImages != null) {
				if (mGalleryImages.size() > 0) {
					LinearLayout gallery_thumbs = (LinearLayout) detailView.findViewById(R.id.gallery_thumbs);
					for (String imageName : mGalleryImages) {
						// One thumbnail per gallery image; its id is the index in the gallery
						final ImageView imageView = new ImageView(getActivity());
						// Thumbnails are 50 dp square, converted with the screen density, and
						// separated by a 5 px right margin. Each thumbnail's id is its index in
						// the gallery, starting at 0.
						LinearLayout.LayoutParams imageViewLayoutParams = new LinearLayout.LayoutParams((int) (50 * density), (int) (50 * density));
						imageViewLayoutParams.rightMargin = 5;
						imageView.setLayoutParams(imageViewLayoutParams);
						imageView.setId(idx);
						gallery_thumbs.addView(imageView);

						// Thumbnail URL uses the table row size with a "c" suffix. For example,
						// width 100, height 100 and "g.jpg" give ".../100x100c/g.jpg". The user id
						// comes from the resource descriptor, not from the userid setting.
						String previewImageUrl = IPConstants.app_settings.get("base_cdn") + MainApplication.getResourceDescriptor().getUser_id()
								+ "/" + IPConstants.app_settings.get("app_std_table_row_image_width") + "x" + IPConstants.app_settings.get("app_std_table_row_image_height") + "c" + "/" + imageName;

						BitmapDrawable appIcon = ImageUtils.getAppIcon(mContext);
						// Thumbnails use the app icon for an empty URI, reset before loading, wait
						// 500 ms before loading and are cached on disk only.
						DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
								.showImageForEmptyUri(appIcon)
								.resetViewBeforeLoading(true)
								.delayBeforeLoading(500)
								.cacheInMemory(false)
								.cacheOnDisc(true)
								.build();

						imageLoader.displayImage(previewImageUrl, imageView, displayOptions, new ImageLoadingListener() {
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

						// Clicking a thumbnail opens the pager on the full gallery list, starting
						// at that thumbnail's index.
						imageView.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								Intent intent = new Intent(getActivity(), PhotoGalleryViewPagerActivity.class);
								intent.putExtra("imageList", mGalleryImages);
								intent.putExtra("imageNumber", imageView.getId());
								startActivity(intent);
							}
						});
						idx++;
					}
				} else {
					galleryContainer.setVisibility(View.GONE);
				}
			} else {
				galleryContainer.setVisibility(View.GONE);
			}

		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}

		// The progress bar and scroll view are restored here, after the catch blocks, so a partly
		// built screen is still shown.
		dismissPBar();
		mScrollView.setVisibility(View.VISIBLE);

		// The comments view is tied to section "locations", instance "0" and this location's id.
		// It runs even when the content build above stopped early.
		comments_view = (UserCommentsView) findViewById(R.id.comments);
		comments_view.setActivity(this);
		comments_view.setContent_id(location_uniqid);
		comments_view.setSection_id("locations");
		comments_view.setInstance("0");
		comments_view.setUser_id(MainApplication.getResourceDescriptor().getUser_id());
		comments_view.init();

		// Tapping the view opens the comment thread titled with the location name. Tapping the
		// comment action opens the same thread with SHOW_KEYBOARD "true".
		comments_view.setOnViewClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent inte = new Intent(mContext, UserCommentsActivity.class);
				inte.putExtra(UserCommentsActivity.SECTION_ID, "locations");
				inte.putExtra(UserCommentsActivity.CONTENT_ID, location_uniqid);
				inte.putExtra(UserCommentsActivity.THREAD_NAME, detailMap.get("name"));
				startActivity(inte);
			}
		});
		comments_view.setOnCommentClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent inte = new Intent(mContext, UserCommentsActivity.class);
				inte.putExtra(UserCommentsActivity.SECTION_ID, "locations");
				inte.putExtra(UserCommentsActivity.CONTENT_ID, location_uniqid);
				inte.putExtra(UserCommentsActivity.SHOW_KEYBOARD, "true");
				startActivity(inte);
			}
		});
		comments_view.setComments(comments);
	}

	/**
	 * Loads one location's details in the background and hands them to the UI thread.
	 */
	@SuppressWarnings("unused")
	private class LocationDetailRestAsyncTask extends AsyncTask {

		private String locationUniqueId = "";

		LocationDetailRestAsyncTask(String uniqueID, boolean showProgressBar) {
			super(getActivity(), false);
			this.locationUniqueId = uniqueID;
		}

		/**
		 * Online, the REST response is parsed and its first record becomes detailMap. Offline, the
		 * record is read from the local locations table by unique id. Any exception, and an
		 * offline lookup with no rows, goes to handleExceptions with "nodata".
		 */
		@Override
		protected Void doInBackground(String... urls) {
			Log("URL CALLED: " + urls[0]);
			try {
				if (haveNet) {
					CopyOnWriteArrayList<ConcurrentHashMap<String, String>> locationData = parseJSONWithMultiProducts(queryRESTurl(
							getActivity(), urls[0], offlineBody, pBarLayout));

					// detailMap is reset before the check, so an empty response leaves an empty
					// map and no UI build is posted.
					detailMap = new ConcurrentHashMap<String, String>();
					if (locationData != null && locationData.size() > 0) {
						detailMap = locationData.get(0);
						String comments_json = detailMap.get("comments");
						getComments(comments_json);
						// detailMap and the comments are set before the UI build is posted,
						// because onCreateContentView reads both.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								onCreateContentView();
								mScrollView.setVisibility(View.VISIBLE);
							}
						});
						// The fetched records and the current gallery list are saved to the local
						// database after the UI build is posted, so the screen does not wait for
						// the write.
						mDatabaseHelper.createOrUpdate(locationData, mGalleryImages, "app_locations", "yes");
					}
				} else {
					// prendo i dettagli da SQLITE
					Cursor c = null;
					// With an empty id no query runs and the cursor stays null before it is passed
					// to manageCursor.
					if (Utils.isNotEmpty(locationUniqueId)) {
						c = mDatabaseHelper.getDetailByUniqueId(QueryFactory.TABLE_NAME_LOCATIONS, locationUniqueId);
						// Only the first row is converted into detailMap.
						if (c.getCount() > 0) {
							c.moveToFirst();
							CopyOnWriteArrayList<ConcurrentHashMap<String, String>> staffData = converter(c);

							detailMap = new ConcurrentHashMap<String, String>();
							if (staffData != null && staffData.size() > 0) {
								detailMap = staffData.get(0);
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										onCreateContentView();
										mScrollView.setVisibility(View.VISIBLE);
									}
								});
							}
						} else {
							handleExceptions(mScrollView, offlineBody, pBarLayout, "nodata");
						}
					}
					// The cursor goes to Utils.manageCursor once the offline branch finishes,
					// whether or not a row was found.
					Utils.manageCursor(c);
				}
			} catch (Exception e) {
				e.printStackTrace();
				handleExceptions(mScrollView, offlineBody, pBarLayout, "nodata");
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void unusedresult) {
			super.onPostExecute(unusedresult);
		}

		@Override
		public String setupRequest() {
			// For example, id "abc" gives the "getlocations" base URL followed by
			// "&uniqid=abc&currency=<default currency>&app_version=2".
			return getBaseUrl("getlocations") + "&uniqid=" + locationUniqueId + "&currency=" + getDefCurrency() + "&app_version=2";
		}

		@Override
		public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {
		}
	}

	/**
	 * Decides whether a form needs a login first. It checks the "has_internal_login" controller
	 * parameter of LocationsListActivity: "yes" with a session map of more than one entry goes
	 * straight to the form, "yes" without one goes to login, and anything else, including empty,
	 * goes to the form.
	 */
	private void switchActivity(final ConcurrentHashMap<String, String> formMap) {
		try {
			if (SettingsManager.getInstance() == null) {
				SettingsManager.createInstance(mContext);
			}
			final String has_internal_login = SettingsManager.getInstance().getControllerParam("LocationsListActivity", "has_internal_login");
			if (Utils.isNotEmpty(has_internal_login)) {
				if (has_internal_login.equalsIgnoreCase("yes")) {
					loginMap = SessionProvider.sessionManager(this);
					// A session map with at most one entry is treated as not logged in.
					if (loginMap.size() > 1) {
						startFormActivity(formMap);
					} else {
						try {
							final String requestType = formMap.get("request_type");
							final String requestSection = formMap.get("request_section");
							Intent intent = new Intent(getActivity(), LoginViewActivity.class);
							// The launching intent's Id and isInternalLink are forwarded only when
							// it carries both.
							if (getIntent().hasExtra("Id") && getIntent().hasExtra("isInternalLink")) {
								intent.putExtra("Id", getIntent().getStringExtra("Id"));
								intent.putExtra("isInternalLink", getIntent().getBooleanExtra("isInternalLink", false));
							}
							intent.putExtra("fromParent", "NO");
							intent.putExtra("root_activity", "LocationDetailActivity");
							// The login screen gets the same request extras the form would get,
							// with booking_basic and locations as defaults for empty values, plus
							// this screen as root_activity.
							intent.putExtra("request_type", (Utils.isEmpty(requestType)) ? "booking_basic" : requestType.trim());
							intent.putExtra("request_section", (Utils.isEmpty(requestSection)) ? "locations" : requestSection.trim());
							intent.putExtra("request_item_id", location_uniqid);
							startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} else {
					startFormActivity(formMap);
				}
			} else {
				startFormActivity(formMap);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens the form screen for this location. Nothing happens when location_uniqid is empty,
	 * mForms is null or empty, or the form map has fewer than two entries.
	 */
	private void startFormActivity(final ConcurrentHashMap<String, String> formMap) {
		try {
			Log("location_uniqid : " + location_uniqid);
			if (Utils.isNotEmpty(location_uniqid)) {
				try {
					Intent intent = new Intent(getActivity(), FormViewActivity.class);
					if (mForms != null && mForms.size() > 0) {
						if (formMap.size() >= 2) {
							final String requestType = formMap.get("request_type");
							final String requestSection = formMap.get("request_section");
							// Only the request type, request section and location id are passed
							// on; empty type and section fall back to booking_basic and locations.
							intent.putExtra("request_type", (Utils.isEmpty(requestType)) ? "booking_basic" : requestType.trim());
							intent.putExtra("request_section", (Utils.isEmpty(requestSection)) ? "locations" : requestSection.trim());
							intent.putExtra("request_item_id", location_uniqid);
							startActivity(intent);
						}
					}

				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the custom marker info view, returned as obj[0] with the marker as obj[1]. When
	 * fullAddress is empty or inflation throws, obj[0] keeps rootView, which is null at the only
	 * call, so getInfoContents returns null.
	 */
	private Object[] inflateMarkerView(View rootView, Marker marker) {

		View view;
		Object[] obj = { rootView, marker };
		try {

			if (Utils.isNotEmpty(fullAddress)) {
				view = mLayoutInflater.inflate(R.layout.info_current_location, null);
				TextView ivMarker = (TextView) view.findViewById(R.id.ivAddress);
				ivMarker.setVisibility(View.VISIBLE);
				TextView tvAddressTitle = (TextView) view.findViewById(R.id.currentPlaceTitle);
				if (Utils.isNotEmpty(placeName)) {
					// The info title uses the table title size, colour and font when those keys
					// exist, and is hidden when the name is empty.
					tvAddressTitle.setText(placeName.toUpperCase());
					if (IPConstants.app_settings.containsKey("app_std_title_table_size")) {
						tvAddressTitle.setTextSize(Float.valueOf(IPConstants.app_settings.get("app_std_title_table_size")));
					}
					if (IPConstants.app_settings.containsKey("app_std_title_table_color")) {
						tvAddressTitle.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_title_table_color")));
					}
					if (IPConstants.app_settings.containsKey("app_std_title_table_font_android")) {
						Typeface tvTitleTypeface = FontManager.getInstance(mContext).getFont(IPConstants.app_settings.get("app_std_title_table_font_android"));
						tvAddressTitle.setTypeface(tvTitleTypeface);
					}
				} else {
					tvAddressTitle.setVisibility(View.GONE);
				}
				TextView tvAddress = (TextView) view.findViewById(R.id.currentLocaionAddress);
				if (Utils.isNotEmpty(fullAddress)) {
					tvAddress.setText(fullAddress);
					if (IPConstants.app_settings.containsKey("app_std_subtitle_table_size")) {
						tvAddress.setTextSize(Float.valueOf(IPConstants.app_settings.get("app_std_subtitle_table_size")));
					}
					if (IPConstants.app_settings.containsKey("app_std_subtitle_table_color")) {
						tvAddress.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_subtitle_table_color")));
					}
					if (IPConstants.app_settings.containsKey("app_std_subtitle_table_font_android")) {
						Typeface tvSubtitleTypeface = FontManager.getInstance(mContext).getFont(IPConstants.app_settings.get("app_std_subtitle_table_font_android"));
						tvAddress.setTypeface(tvSubtitleTypeface);
					}
				} else {
					tvAddress.setVisibility(View.GONE);
				}
				TextView ivDisclosure = (TextView) view.findViewById(R.id.disclosure_icon);
				ivDisclosure.setVisibility(View.VISIBLE);

				// The marker and disclosure glyphs are styled only when webFont is set: grey, size
				// 20, and text from the icon settings through Utils.getIconCharacter and
				// Html.fromHtml.
				if (webFont != null) {
					ivMarker.setTypeface(webFont);
					ivDisclosure.setTypeface(webFont);
					ivMarker.setTextColor(getApplicationContext().getResources().getColor(R.color.grey));
					ivDisclosure.setTextColor(getApplicationContext().getResources().getColor(R.color.grey));
					ivMarker.setTextSize(20);
					ivDisclosure.setTextSize(20);
					ivMarker.setText(Html.fromHtml(Utils.getIconCharacter(IPConstants.app_settings.get("icon_marker_location"))));
					ivDisclosure.setText(Html.fromHtml(Utils.getIconCharacter(IPConstants.app_settings.get("icon_disclosure1"))));
				}

				obj[0] = view;
				obj[1] = marker;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return obj;
	}

	/**
	 * Both background tasks are cancelled before the activity is torn down.
	 */
	@Override
	protected void onDestroy() {
		if (mLocationDetailTask != null) {
			mLocationDetailTask.cancel(true);
		}
		if (downloadImageTask != null) {
			downloadImageTask.cancel(true);
		}

		super.onDestroy();
	}

	/**
	 * The Flurry session ends in onStop and is registered again in onStart, so each visible period
	 * is one session.
	 */
	@Override
	protected void onStop() {
		FlurryAgent.onEndSession(this);
		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Utils.registerFlurryAgent(this);
	}

}
