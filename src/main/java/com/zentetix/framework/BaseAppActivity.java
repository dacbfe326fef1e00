/*
 * Abstract base activity for the app's screens. onCreate fills shared state: context, preferences,
 * image loader, screen size and density, GPS tracker, database helper, and label flags read from
 * the global IPConstants.app_settings map. parseJSON and parseDetailJSON turn server JSON into
 * lists of string maps and also fill fields such as nextDataUrl, loadMore, mDeleteSet,
 * mGalleryImages, mForms and adMap. An adv_settings block calls setAd, which builds the ad manager
 * and banner inside R.id.adsdkContent. handleExceptions posts to the UI thread to show an
 * ErrorView symbol and hide the list and progress views, and onPause, onResume and onDestroy
 * manage the GPS tracker and release the ad objects.
 */
package com.zentetix.framework;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.adsdk.sdk.Ad;
import com.adsdk.sdk.AdListener;
import com.adsdk.sdk.AdManager;
import com.adsdk.sdk.banner.AdView;
import com.google.android.gms.maps.GoogleMap;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.melvavel.customdialogs.CustomDialog;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class BaseAppActivity extends UIServiceBaseActivity
		implements IAppView, AdListener, PackageComponents, IErrorView {
	public AssetManager mAsset;
	public LayoutInflater mLayoutInflater;
	public static BitmapLruCache mCache;
	/**
	 * Static, so every screen shares one root; setContentView inflates into it and the toasts are
	 * built against it, but this class only reads it.
	 */
	public static RelativeLayout mRootLayout;
	protected Typeface webFont;
	public DynamicTabView dynamicTab;
	public ListView mListView;
	public Context mContext;
	public MemCacheableImageView bgContainer;
	/**
	 * Static and reassigned in each onCreate, so it holds the most recently created screen;
	 * getActivity returns this value, which may not be the current instance.
	 */
	public static Activity activity;
	public AppPreference mAppPreference;
	public View header;
	public ScrollView mScrollView;
	public TextView mPBarTextView;
	public LinearLayout mView;
	public TextView footerDate;
	public TextView textContainer;
	public LinearLayout tabIndicatorLayout;
	public AwesomeTextView spinner;
	public SQLiteHelper mDatabaseHelper;
	public AwesomeTextView mappa;
	public int heightDevice, widthDevice;
	public ErrorView offlineBody;
	public LinearLayout pBarLayout;
	public Intent in;
	public LinearLayout headerContainer;
	public GPSTracker gps;
	public ImageLoader imageLoader;
	/**
	 * Applied by setContentView to the view it looks up by id, so that view fills its parent
	 * unless a subclass replaces or nulls this field.
	 */
	public RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT, android.widget.RelativeLayout.LayoutParams.MATCH_PARENT);
	public int headerId = R.id.header_container;
	public int tabId = R.id.tabs_container;
	/**
	 * Set from the "next" key by parseJSON; an empty value or "EOF" ends paging.
	 */
	public String nextDataUrl = "";
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mOnlineDataSet;
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mOfflineDataSet;
	public boolean genericLoad = false;
	/**
	 * Recomputed at the end of each successful parseJSON; while it is true, the next parseJSON
	 * call skips the "deleted" key, so only a first page resets mDeleteSet.
	 */
	public boolean loadMore = false;
	public boolean ptrTriggered = false;
	public boolean dataIsLoading = false;
	public int mCurrentScrollState;
	public LinearLayout tableFooter;
	public TextView tvOfflineMsg;
	public Button tvRetry;
	public int tintColor;
	public int sepColor;
	public float density;
	public AwesomeTextView tutorial;
	public String currency_symbol = "";
	public String DEF_CURRENCY = "USD";
	public boolean isNewPrice = false;
	public UserPhotoModel[] photo;

	public ArrayList<HashMap<String, String>> mVideoGallerys = new ArrayList<HashMap<String, String>>();
	public CopyOnWriteArrayList<String> mGalleryImages = new CopyOnWriteArrayList<String>();

	public ConcurrentHashMap<String, String> detailMap = new ConcurrentHashMap<String, String>();

	/**
	 * Holds the ids listed under "deleted" in the last first-page response; it is cleared before
	 * each refill.
	 */
	public CopyOnWriteArrayList<String> mDeleteSet = new CopyOnWriteArrayList<String>();

	public double currentLat = 0, currentLng = 0;
	/**
	 * Number of "data" items in the last parsed page; more than 9 is one condition for loadMore.
	 */
	public int sizeLimit;

	/**
	 * parseDetailJSON appends to this list and does not clear it, so repeated detail parses
	 * accumulate entries.
	 */
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mForms = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> tabSettingsDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> detailSettingsDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
	public View detailView;
	public GoogleMap googleMap;
	protected boolean hasLabelImage;
	protected boolean hasBookingLabelImage;
	protected int detailViewLabelColor = Color.GRAY;
	public boolean haveNet;
	protected RelativeLayout adLayout;
	/**
	 * Filled from the "adv_settings" object; absent or empty values are stored as "" so the ad
	 * code gets a string rather than null.
	 */
	protected HashMap<String, String> adMap = new HashMap<String, String>();
	protected Boolean[] adBools = { false, false, false }; // 0:adv_srv_url,
															// 1:banner_pub_id,
															// 2:interstitial_pub_id
	protected ImageView handle;
	/**
	 * Recorded by setContentView and used by setScrollView to find the detail screen's ScrollView.
	 */
	protected int mainScrolId;
	protected ClickableLayout phoneBtn, shareBtn, emailBtn, phoneBtn3,
			addFavouriteBtn, addCalendarBtn, webBtn;
	protected AdView mAdView;
	protected AdManager mManager;
	public boolean isDataLoading = false;
	public boolean isFromDashBoard = false;
	public UserCommentWrapper comments = new UserCommentWrapper();
	public ImageView ivAlert, logoContainer;
	/** The detail screens' main picture (R.id.pic), filled by DownloadImagesTask. */
	public ImageView mPic;
	/** Scale type of the screens' full-screen backgrounds (bgContainer). */
	public static final ImageView.ScaleType SCALE_CENTER_CROP = ImageView.ScaleType.CENTER_CROP;
	/**
	 * True from onCreate or onResume until onPause; isVisible reports it.
	 */
	public boolean visible = false;
	public CustomNavButton mBackButton, mMenuButton;
	public MIASlidingMenu slidingMenu;
	public View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onBackPressed();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The whole setup runs in one try block, so an exception at any step is only logged and
		// the later fields stay unset.
		try {

			this.visible = true;
			super.onCreate(savedInstanceState);
			// Builds the sliding menu before the static activity field is updated; the menu
			// receives this instance directly.
			createMenu();

			activity = this;
			mContext = this;
			mAppPreference = AppPreference.getInstance(this.mContext);
			mAsset = getAssets();
			imageLoader = ImageLoader.getInstance();

			// Stores the result in haveNet as well, so later code can read the field without
			// checking again.
			haveNetConnection();
			widthDevice = getDeviceWidth();
			heightDevice = getDeviceHeight();

			in = getIntent();
			// True only when the launching intent carries the from_dashboard extra; a missing
			// extra defaults to false.
			isFromDashBoard = in.getBooleanExtra("from_dashboard", false);
			density = getDensity();
			mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			webFont = FontManager.getInstance(this.mContext).getFont(
					"webFont.ttf");
			gps = GPSTracker.getInstance(mContext);
			// Init the SQLite database
			if (mDatabaseHelper == null)
				mDatabaseHelper = SQLiteHelper.getInstance(getActivity());
			
			int version_code=Utils.getVersionCode(mContext);
			
			// && binds tighter than ||, so this fires when the settings map is null, or when it is
			// empty and the version code is below 1. The exception is thrown and caught at once,
			// so the only effect is a log entry. If the map is null, the containsKey call below
			// throws and the outer catch ends setup there.
			if (IPConstants.app_settings == null
					|| IPConstants.app_settings.size() == 0 && version_code < 1) {
				try {
					throw new Exception("Database version exception");
				} catch (Exception e) {
					
					Logger.logD(BaseAppActivity.class.getSimpleName(), e);
				}

			}
			// The current version code is written on every create, whether or not the check above
			// fired.
			mAppPreference.putInt("dbversion", version_code);

			hasLabelImage = false;
			// The flag is set only for the value "yes", in any letter case; any other value or a
			// missing key leaves it false.
			if (IPConstants.app_settings
					.containsKey("app_has_image_icon")
					&& IPConstants.app_settings
							.get("app_has_image_icon").equalsIgnoreCase("yes")) {
				hasLabelImage = true;
			}

			hasBookingLabelImage = false;
			if (IPConstants.app_settings
					.containsKey("app_booking_has_image_icon")
					&& IPConstants.app_settings
							.get("app_booking_has_image_icon")
							.equalsIgnoreCase("yes")) {
				hasBookingLabelImage = true;
			}
			
			if(Utils.isNotEmpty("detail_view_label_color"))
			{
			if (IPConstants.app_settings
					.containsKey("detail_view_label_color")) {
				
				if(Utils.isNotEmpty(IPConstants.app_settings
					.get("detail_view_label_color")))
				{
				// Runs only when the key exists with a non-empty value; otherwise the label color
				// stays Color.GRAY.
				detailViewLabelColor = ColorParser.parseColor(IPConstants.app_settings
					.get("detail_view_label_color"));

		}
			}
			}

		} catch (Exception e) {
			

			Logger.logD(BaseAppActivity.class.getSimpleName(), e);
		}
	}

	/**
	 * Precondition: headerContainer must be set before the first call, or the button lookups
	 * throw. The buttons are looked up only once and reused afterwards. Each visibility depends on
	 * NavigationFactory's entry for this class and intent: a non-empty value shows the button, and
	 * null or empty hides it. The menu click needs slidingMenu to be non-null when it fires.
	 */
	public void setNavigationButtons() {
		if (mBackButton == null) {
			mBackButton = (CustomNavButton) headerContainer
					.findViewById(R.id.btn_back);
		}
		if (mBackButton != null) {
			mBackButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
		}
		if (mMenuButton == null) {
			mMenuButton = (CustomNavButton) headerContainer
					.findViewById(R.id.btn_menu);
		}
		if (mMenuButton != null)
			mMenuButton.setIcon("f0c9");
		if (mMenuButton != null) {
			mMenuButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					slidingMenu.showMenu();

				}
			});
		}
		// Keyed by the concrete subclass's simple name, so each screen type can have its own
		// button setup.
		HashMap<String, String> navigationButtons = NavigationFactory.getNavigationButton(getClass().getSimpleName(), getIntent());
		// get back & menu button info
		String back = navigationButtons.get(NavigationFactory.NAVIGATION_BUTTON_BACK);
		String menu = navigationButtons.get(NavigationFactory.NAVIGATION_BUTTON_MENU);
		String back_icon = navigationButtons.get(NavigationFactory.NAVIGATION_BACK_ICON);
		// set back icon
		if (back_icon == null || back_icon.length() == 0) {
			// An empty or missing back icon from the factory falls back to this icon code.
			back_icon = "f053";
		}

		if (mBackButton != null) {
			if (back != null && back.length() > 0) {
				mBackButton.setVisibility(View.VISIBLE);
			} else {
				mBackButton.setVisibility(View.GONE);
			}
		}
		if (mMenuButton != null) {
			if (menu != null && menu.length() > 0) {
				mMenuButton.setVisibility(View.VISIBLE);
			} else {
				mMenuButton.setVisibility(View.GONE);
			}
			
		}
		if (mBackButton != null) {
			mBackButton.setIcon(back_icon);
		}

	}

	public Activity getActivity() {
		return activity;
	}

	public Context getContext() {
		return this.mContext;
	}

	/**
	 * Posts to the UI thread, so background code can call it. An exception from show() is logged
	 * instead of thrown; with no context, nothing happens.
	 */
	public void showErrorDialog(final String message) {
		if ( mContext != null) {
			runOnUiThread(new Runnable() {
			@Override
			public void run() {
			CustomDialog.Builder builder = new CustomDialog.Builder(mContext);
			builder.setIcon(R.drawable.ic_dialog_alert);
			builder.setTitle(R.string.std_error_title);
			builder.setMessage(message);
			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			try {
				builder.create().show();
			} catch (Exception e) {
				Logger.logD(BaseAppActivity.class.getSimpleName(), e);
			}
		}
		});
		}
	}

	@Override
	public void showAlertDialog() {
		if (mContext != null) {
			CustomDialog.Builder builder = new CustomDialog.Builder(mContext);
			builder.setIcon(R.drawable.ic_dialog_alert);
			builder.setTitle(R.string.std_error_title);
			builder.setMessage(R.string.std_error_connection_message);
			builder.setPositiveButton(R.string.ok, null);
			builder.create().show();
		}
	}

	@Override
	public void showAlertDialog2() {
		if (mContext != null) {
			CustomDialog.Builder builder = new CustomDialog.Builder(mContext);
			builder.setIcon(R.drawable.ic_dialog_alert);
			builder.setTitle(R.string.std_error_title2);
			builder.setMessage(R.string.std_error_connection_message2);
			builder.setPositiveButton(R.string.ok, null);
			builder.create().show();
		}

	}

	@Override
	public void showAlertBoxForWIFI() {
		if (mContext != null) {
			CustomDialog.Builder alertbox = new CustomDialog.Builder(mContext);
			// set the title
			alertbox.setTitle(R.string.internet_dialog_title);
			// set the message
			alertbox.setMessage(R.string.internet_dialog_message);

			// set the negative button
			alertbox.setNegativeButton(R.string.gps_dialog_negative_btn,
					new DialogInterface.OnClickListener() {
						public void onClick(
								android.content.DialogInterface dialog, int id) {
							// on pressing cancel button do nothing ...
							dialog.cancel();
						}
					});

			// set the positive button
			alertbox.setPositiveButton(R.string.gps_dialog_positive_btn,
					new DialogInterface.OnClickListener() {
						public void onClick(
								android.content.DialogInterface dialog, int which) {
							// Settings are opened through the bound UI service only; if that
							// service is not bound, pressing the button launches nothing.
							if (UIServiceBaseActivity.uiServiceBounded) {
								UIServiceBaseActivity.uiservice
										.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));

							}

						}
					});

			// show the alert box
			alertbox.show();
		}
	}

	@Override
	@SuppressWarnings("deprecation")
	public int getDeviceWidth() {
		// Uses the deprecated Display API; the result is the default display's width in pixels,
		// which scaleLogo depends on.
		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		return width;
	}

	@Override
	@SuppressWarnings("deprecation")
	public int getDeviceHeight() {
		Display display = getWindowManager().getDefaultDisplay();
		int height = display.getHeight();
		return height;
	}

	/**
	 * Read from the application context's resources, so the value is the same for every screen.
	 */
	public float getDensity() {
		return getApplicationContext().getResources().getDisplayMetrics().density;
	}

	@Override
	public void showOfflineToast() {
		// Negative-style warning toast at the bottom, raised by 75. The icon comes from the
		// settings key icon_warning_sign, and the same pattern is used by the other offline
		// toasts.
		showToast( getString(R.string.std_error_connection_message_toast), Toast.LENGTH_SHORT, IPConstants.app_settings.get("icon_warning_sign"),Gravity.BOTTOM,75,"-ve");
	}

	@Override
	public void showOfflineToast3() {
		showToast( getString(R.string.std_error_connection_message3_toast), Toast.LENGTH_SHORT, IPConstants.app_settings.get("icon_warning_sign"),Gravity.BOTTOM,75,"-ve");
		
	}

	public void showOfflineToast4() {
		showToast( getString(R.string.std_error_gps_connection_message_toast), Toast.LENGTH_SHORT, IPConstants.app_settings.get("icon_warning_sign"),Gravity.BOTTOM,75,"-ve");
	}

	public void showOfflineToastForDefaultLocation() {
		showToast( getString(R.string.std_default_location_not_existed), Toast.LENGTH_SHORT, IPConstants.app_settings.get("icon_warning_sign"),Gravity.BOTTOM,75,"-ve");
	}

	@Override
	public boolean haveNetConnection() {
		this.haveNet = Utils.haveNetConnection(this.mContext);
		return this.haveNet;
	}

	@Override
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> converter(
			Cursor cursor) {
		return Utils.converter(cursor);
	}

	/**
	 * The first entry is always an "all categories" placeholder; after it comes one entry per row,
	 * taken from column 0, and rows whose value is empty are skipped. Example: rows "Food", "",
	 * "Bars" give [all, Food, Bars]. A null cursor gives an empty list with no placeholder. The
	 * cursor is only read, not closed. Errors are printed and the entries built so far are
	 * returned.
	 */
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> cursorToList(
			Cursor cursor) {
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		try {
			if (cursor != null) {
				ConcurrentHashMap<String, String> seeAllMap = new ConcurrentHashMap<String, String>();
				seeAllMap.put("category", getString(R.string.all_categories));
				mDataSet.add(seeAllMap);
				for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor
						.moveToNext()) {
					ConcurrentHashMap<String, String> dataMap = new ConcurrentHashMap<String, String>();
					if (Utils.isNotEmpty(cursor.getString(0))) {
						dataMap.put("category", cursor.getString(0));
						mDataSet.add(dataMap);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mDataSet;
	}

	/**
	 * Walks the top-level keys once. "data" becomes a list of maps whose values are all strings;
	 * optString turns nested objects into JSON text. "adv_settings" fills adMap and calls setAd.
	 * "next" sets nextDataUrl. "deleted" refills mDeleteSet. Any exception returns null and leaves
	 * loadMore unchanged.
	 */
	@Override
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parseJSON(
			String json) {
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSetJSON = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		try {
			JSONObject jObject = new JSONObject(json);
			Iterator<?> keys = jObject.keys();
			while (keys.hasNext()) {
				String currentKey = (String) keys.next();
				if (currentKey.equalsIgnoreCase("data")) {
					JSONArray mJSONData = jObject.getJSONArray(currentKey);
					for (int i = 0; i < mJSONData.length(); i++) {
						JSONObject innerJObject = mJSONData.getJSONObject(i);
						Iterator<?> innerKeys = innerJObject.keys();
						ConcurrentHashMap<String, String> dataMap = new ConcurrentHashMap<String, String>();
						while (innerKeys.hasNext()) {

							String currentInnerKey = (String) innerKeys.next();
							dataMap.put(currentInnerKey,
									innerJObject.optString(currentInnerKey));

						}
						mDataSetJSON.add(dataMap);
					}
				}
				// Starts a new if chain separate from the "data" check above, so a "data" key is
				// also tested against these branches but matches none of them.
				if (currentKey.equalsIgnoreCase("adv_settings")) {
					JSONObject adJsonObj = jObject.getJSONObject(currentKey);
					Iterator<?> adKeys = adJsonObj.keys();
					while (adKeys.hasNext()) {
						String currentInnerKey = (String) adKeys.next();
						String optedString = adJsonObj
								.optString(currentInnerKey);
						if (Utils.isEmpty(optedString)) {
							adMap.put(currentInnerKey, "");
						} else {
							adMap.put(currentInnerKey, optedString);
						}
					}
					setAd();
				} else if (currentKey.equalsIgnoreCase("next")) {
					nextDataUrl = jObject.optString(currentKey);
				}
				else if (!loadMore && currentKey.equalsIgnoreCase("deleted")) {
					if (mDeleteSet != null)
						mDeleteSet.clear();
					
					JSONArray mJSONDelete = jObject.getJSONArray(currentKey);
					for (int d = 0; d < mJSONDelete.length(); d++) {
							String innerItem = mJSONDelete.optString(d);
							mDeleteSet.add(innerItem);
						}
				}
				
			}
			sizeLimit = mDataSetJSON.size();
			// Paging continues only with more than 9 items and a real next URL. Example: 10 items
			// with a next URL give loadMore true and reset ptrTriggered; 9 items, or next equal to
			// "EOF" in any case, give false.
			if (sizeLimit > 9 && Utils.isNotEmpty(nextDataUrl)
					&& !nextDataUrl.equalsIgnoreCase("EOF")) {
				loadMore = true;
				ptrTriggered = false;
			} else {
				loadMore = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			mDataSetJSON = null;
		}
		return mDataSetJSON;
	}

	
	//obtains the data for detailed view
	@Override
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parseDetailJSON(
			String json) {
		// Every top-level key except gallerypreview, forms and ugc_images becomes one string entry
		// in a single map. The result holds exactly one map, or null after a parse failure, which also shows
		// the "nodata" error view.
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDetailData = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		try {
			JSONObject jObject = new JSONObject(json);
			Iterator<?> keys = jObject.keys();
			ConcurrentHashMap<String, String> dataMap = new ConcurrentHashMap<String, String>();
			while (keys.hasNext()) {
				String currentKey = (String) keys.next();
				if (currentKey.equalsIgnoreCase("gallerypreview")
						|| currentKey.equalsIgnoreCase("forms")
						|| currentKey.equalsIgnoreCase("ugc_images")) {
					// Gallery URLs are appended to mGalleryImages without clearing it first, so
					// earlier entries remain.
					if (currentKey.equalsIgnoreCase("gallerypreview")) {
						JSONArray mJSONGalleryImages = jObject
								.getJSONArray(currentKey);
						for (int i = 0; i < mJSONGalleryImages.length(); i++) {

							String innerItem = mJSONGalleryImages.optString(i);
							mGalleryImages.add(innerItem);
						}
					} else if (currentKey.equalsIgnoreCase("forms")) {

						JSONArray mJSONForms = jObject.getJSONArray(currentKey);
						for (int i = 0; i < mJSONForms.length(); i++) {
							JSONObject formObj = mJSONForms.getJSONObject(i);
							ConcurrentHashMap<String, String> formMap = new ConcurrentHashMap<String, String>();
							// Every form gets the same localized "book now" label; request_type
							// and request_section become "" when absent.
							formMap.put(
									"button_name",
									getApplicationContext().getResources()
											.getString(R.string.book_now));
							formMap.put("request_type",
									formObj.optString("request_type"));
							formMap.put("request_section",
									formObj.optString("request_section"));
							mForms.add(formMap);
						}
					} else if (currentKey.equalsIgnoreCase("comments")) {
						String json_v = jObject
								.getString("comments");
						comments = getComments(json_v);
					} else if (currentKey.equalsIgnoreCase("ugc_images")) {
						String json_v = jObject
								.getString("ugc_images");
						// Replaces photo with the parsed array. getUserPhoto returns an empty
						// array on malformed JSON instead of throwing.
						photo = getUserPhoto(json_v);

					}
				} else
					dataMap.put(currentKey, jObject.optString(currentKey));
			}
			mDetailData.add(dataMap);
		} catch (Exception ex) {
			ex.printStackTrace();
			if (mListView != null) {
				// The error view goes into the list screen if there is one, otherwise into the
				// scroll screen; with neither, only null is returned.
				handleExceptions(mListView, offlineBody, pBarLayout,
						"nodata");
			} else if (mScrollView != null) {
				handleExceptions(mScrollView, offlineBody, pBarLayout,
						"nodata");
			}
			mDetailData = null;
		}
		return mDetailData;
	}

	@Override
	public View setContentView(int resource, int resid) {
		// Saved so setScrollView can find the same view later in detailView.
		mainScrolId = resid;

		// With attachToRoot true, inflate returns the root, so the id lookup searches everything
		// under mRootLayout, not only the new layout. If resid is not found, view is null and
		// setLayoutParams throws.
		View combinedView = mLayoutInflater.inflate(resource, mRootLayout,
				true);
		View view = combinedView.findViewById(resid);
		if (params != null)
			view.setLayoutParams(params);
		return combinedView;
	}

	/**
	 * Requires detailView and a prior setContentView call; if the id is not a ScrollView, the cast
	 * fails and the exception is printed, leaving mScrollView unchanged.
	 */
	public void setScrollView() {
		if (detailView != null) {
			try {
				mScrollView = (ScrollView) detailView.findViewById(mainScrolId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sizes the logo to the screen width divided by 2.15 and keeps the drawable's aspect ratio.
	 * Example: a 1080 px screen and a 400x100 logo give a width of 1080/2.15 ≈ 502 and a scale of
	 * ≈1.256, so the height is 126. logoContainer must sit in a RelativeLayout, because its params
	 * are cast to that type. A null drawable leaves the view untouched.
	 */
	public void scaleLogo(ImageView logoContainer, Drawable logoImg) {
		if (logoImg != null) {
			int width = logoImg.getMinimumWidth();
			int height = logoImg.getMinimumHeight();
			float scale = (float) ((getDeviceWidth() / 2.15)) / width;
			int newHeight = Math.round(height * scale);

			RelativeLayout.LayoutParams logoViewLay = (android.widget.RelativeLayout.LayoutParams) logoContainer
					.getLayoutParams();
			logoViewLay.height = newHeight;
			logoViewLay.width = (int) Math.round((getDeviceWidth() / 2.15));
			// A value of 0 removes any CENTER_VERTICAL rule instead of adding one.
			logoViewLay.addRule(RelativeLayout.CENTER_VERTICAL, 0);
			logoContainer.setScaleType(ImageView.ScaleType.FIT_CENTER);
			logoContainer.setLayoutParams(logoViewLay);
			logoContainer.setImageDrawable(logoImg);
		}
	}

	public void addedToFavToast() {
		// The last argument selects the toast style ("+ve", "neutral", "-ve"); the icon string is
		// handed to CustomToast as is.
		showToast(R.string.add_favorites_is_added_message, Toast.LENGTH_SHORT, "f058", Gravity.CENTER,0,"+ve");
	}

	public void existedInFavToast() {
		showToast(R.string.add_favorites_existed_already_message, Toast.LENGTH_SHORT, "f02e", Gravity.CENTER,0,"neutral");
	}

	public void addedToCalendarToast() {
		showToast(R.string.std_add_calendar_success_message, Toast.LENGTH_SHORT, "f058", Gravity.CENTER,0,"+ve");
	}

	public void existsInCalendarToast() {
		showToast(R.string.std_error_add_calendar_error_exists_message, Toast.LENGTH_SHORT, "f02e", Gravity.CENTER,0,"neutral");
	}

	public void errorToAddCalendarToast() {
		showToast(R.string.std_error_add_calendar_error_message, Toast.LENGTH_SHORT, IPConstants.app_settings.get("icon_warning_sign"), Gravity.CENTER,0,"-ve");
	}

	
	public Toast showToast(int i,int duration,String icon,int gravity,int yOffset,String type)
	{
		return showToast(
				getString(i),
				duration,icon,gravity,yOffset,type);
	}
	
	
	
	/**
	 * An empty message shows nothing. Exceptions from building the toast are printed. The method
	 * returns null in every case, so callers cannot keep a handle to the toast.
	 */
	public Toast showToast(String msg,int duration,String icon,int gravity,int yOffset,String type)
	{
		try{
			if(Utils.isNotEmpty(msg)){
				
					Toast toast = CustomToast.getToast(getApplicationContext(),
						mRootLayout, msg, duration,icon,gravity,yOffset,type);
				
				toast.show();
				}
		
			
		
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;
		
	}

	@Override
	public void Log(String paramString) {
		Logger.logD("TAG", paramString);
	}

	/**
	 * Posts to the UI thread. The errorType, in any letter case, chooses the ErrorView symbol, and
	 * an unknown type keeps the current symbol but still shows the view. The progress view is
	 * hidden whether or not an error view is given. This form also handles "noevents", which the
	 * four-argument form does not.
	 */
	@Override
	public void handleExceptions(final View eView, final View pBar,
			final String errorType) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (eView != null) {
					if (eView instanceof ErrorView) {
						ErrorView errorView = (ErrorView) eView;
						if (errorType.equalsIgnoreCase("nodata")) {
							errorView.setSymbolicImage("nodata");
						} else if (errorType.equalsIgnoreCase("nonet")) {
							errorView.setSymbolicImage("nonet");
						} else if (errorType
								.equalsIgnoreCase("nofavorite")) {
							errorView.setSymbolicImage("nofavorite");
						} else if (errorType
								.equalsIgnoreCase("notloggedin")) {
							errorView.setSymbolicImage("notloggedin");
						} else if (errorType
								.equalsIgnoreCase("nolocationdata")) {
							errorView.setSymbolicImage("nolocationdata");
						} else if (errorType
								.equalsIgnoreCase("noevents")) {
							errorView.setSymbolicImage("noevents");
						} else if (errorType
								.compareToIgnoreCase("disableduser") == 0) {
							errorView.setSymbolicImage("disableduser");
						}
					}
					eView.setVisibility(View.VISIBLE);
				}
				if (pBar != null) {
					pBar.setVisibility(View.GONE);
				}

			};
		});
	}

	/**
	 * Same as the three-argument form, but it also hides listView. That happens only when an error
	 * view is given, so with a null eView the list stays visible.
	 */
	public void handleExceptions(final View listView, final View eView,
			final View pBar, final String errorType) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (eView != null) {
					if (eView instanceof ErrorView) {
						ErrorView errorView = (ErrorView) eView;
						if (errorType.equalsIgnoreCase("nodata")) {
							errorView.setSymbolicImage("nodata");
						} else if (errorType.equalsIgnoreCase("nonet")) {
							errorView.setSymbolicImage("nonet");
						} else if (errorType
								.equalsIgnoreCase("nofavorite")) {
							errorView.setSymbolicImage("nofavorite");
						} else if (errorType
								.equalsIgnoreCase("notloggedin")) {
							errorView.setSymbolicImage("notloggedin");
						} else if (errorType
								.equalsIgnoreCase("nolocationdata")) {
							errorView.setSymbolicImage("nolocationdata");
						} else if (errorType
								.compareToIgnoreCase("disableduser") == 0) {
							errorView.setSymbolicImage("disableduser");
						}
					}
					eView.setVisibility(View.VISIBLE);
					if (listView != null) {
						listView.setVisibility(View.GONE);
					}
				}
				if (pBar != null) {
					pBar.setVisibility(View.GONE);
				}

			};
		});
	}

	@Override
	abstract public void onCreateContentView();

	protected void inflate() {

		// getResId(0) picks the plain custom layout and any other value picks the sliding-drawer
		// layout. The result replaces everything inside R.id.content.
		RelativeLayout miaView = (RelativeLayout) getLayoutInflater().inflate(
				getResId(0), null);
		RelativeLayout.LayoutParams paramLayout = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		miaView.setLayoutParams(paramLayout);
		RelativeLayout content = (RelativeLayout) findViewById(R.id.content);
		content.removeAllViews();
		content.addView(miaView);
	}

	protected void requestTransparentRegion(int id) {
		ViewGroup topLayout;
		if (id == 0) {
			// id 0 uses parent_layout and any other value uses drawer_layout; if the chosen view
			// is missing, the call below throws.
			topLayout = (ViewGroup) findViewById(R.id.parent_layout);
		}

		else {
			topLayout = (ViewGroup) findViewById(R.id.drawer_layout);
		}

		topLayout.requestTransparentRegion(topLayout);
	}

	protected int getResId(int id) {
		return id == 0 ? R.layout.zentetix_custom_view_layout
				: R.layout.sliding_menu_drawer_layout;
	}

	@Override
	protected void onDestroy() {
		// Ad objects and GPS are released before super.onDestroy. The GPSTracker service is
		// stopped by intent even when gps is already null after onPause.
		if (mManager != null) {
			mManager.release();
		}
		if (mAdView != null) {
			mAdView.release();
		}
		if (gps != null)
			gps.stopUsingGPS();
		if (mContext != null)
			stopService(new Intent(mContext, GPSTracker.class));
		super.onDestroy();
	}

	// Show/hide the banner
	public void setAd() {
		// Posts to the UI thread so that parseJSON, which calls it, can run on any thread. It
		// builds the interstitial manager from adMap and then the banner. A missing ad container,
		// or an IllegalArgumentException from the SDK, hides the ad area instead.
		runOnUiThread(new Runnable() {
		public void run() {
			

				try {
					adLayout = (RelativeLayout) findViewById(R.id.adsdkContent);
					if (adLayout != null) {
						adLayout.setVisibility(View.VISIBLE);
						if (adMap != null) {
							mManager = new AdManager(getActivity(),
									adMap.get("adv_srv_url"),
									adMap.get("interstitial_pub_id"),
									true);
						}
						onClickShowBanner(mRootLayout);

					} else {
						hideAd();
					}
				} catch (IllegalArgumentException e) {
					hideAd();
				}
			}
		});
	}

	/**
	 * Any existing banner is removed first. A new banner is created only when the view's R.id.id
	 * tag is empty, and setAd passes mRootLayout here. Any exception hides the ad area.
	 */
	public void onClickShowBanner(View view) {
		try {
			if (mAdView != null) {
				removeBanner();
			}

			if (view != null
					&& Utils.isEmpty((String) view.getTag(R.id.id))) {
				mAdView = new AdView(getActivity(),
						adMap.get("adv_srv_url"),
						adMap.get("banner_pub_id"), true, true);
			}
			if (mAdView != null) {
				mAdView.setAdListener(this);
			}

			if (adLayout != null && mAdView != null) {
				adLayout.addView(mAdView);
			}
		} catch (Exception e) {

			hideAd();
		}
	}

	private void removeBanner() {
		// The banner is dropped only when the container is known; otherwise mAdView stays set.
		if (mAdView != null && adLayout != null && mAdView != null) {
			adLayout.removeView(mAdView);
			mAdView = null;
		}
	}

	// Hides the banner
	public void hideAd() {
		// If adLayout was never assigned, the container is looked up by id so it can still be
		// hidden.
		if (adLayout != null)
			adLayout.setVisibility(View.GONE);
		else {
			View view = findViewById(R.id.adsdkContent);
			if (view != null)
				view.setVisibility(View.GONE);
		}
	}

	// Show the interstitial
	public void onClickShowVideoInterstitial(View v) {
		// Does nothing until setAd has created the manager.
		if (mManager != null && v != null) {
			mManager.requestAd();
		}
	}

	@Override
	public void adClicked() {

	}

	@Override
	public void adClosed(Ad ad, boolean completed) {

	}

	@Override
	public void adLoadSucceeded(Ad ad) {
		// The interstitial is shown as soon as the SDK reports a successful load.
		if (this.mManager != null) {
			if (this.mManager.isAdLoaded())
				this.mManager.showAd();
		}
	}

	@Override
	public void adShown(Ad ad, boolean succeeded) {

	}

	@Override
	public void noAdFound() {
		hideAd();
	}

	/**
	 * Works on its own local array; the adBools field is not changed. The map needs at least two
	 * entries, including both adv_srv_url and banner_pub_id, and the later flags need a non-empty
	 * server URL. Example: {adv_srv_url:"u", banner_pub_id:""} gives [true, false, false]; a map
	 * holding only adv_srv_url gives all false.
	 */
	public Boolean[] getAdBooleans(HashMap<String, String> adMap) {
		Boolean[] adBools = { false, false, false }; // 0:adv_srv_url,
														// 1:banner_pub_id,
														// 2:interstitial_pub_id
		if (adMap != null && adMap.size() >= 2) {
			if (adMap.containsKey("adv_srv_url")
					&& adMap.containsKey("banner_pub_id")) {
				if (Utils.isNotEmpty(adMap.get("adv_srv_url"))) {
					adBools[0] = true;
					if (Utils.isNotEmpty(adMap
							.get("banner_pub_id")))
						adBools[1] = true;
					if (adMap.containsKey("interstitial_pub_id")) {
						if (Utils.isNotEmpty(adMap
								.get("interstitial_pub_id")))
							adBools[2] = true;
					}
				}
			}
		}
		return adBools;
	}

	/**
	 * Runs only while the error view exists and is hidden. It places the ad container under the
	 * header and the given scroll view under the ad; both ids must exist in the layout, or the
	 * setters throw.
	 */
	public void adjustBanner(int mainScrollId) {
		if (offlineBody != null) {
			if (offlineBody.getVisibility() != View.VISIBLE) {
				adLayout = (RelativeLayout) findViewById(R.id.adsdkContent);
				adLayout.setVisibility(View.VISIBLE);
				RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				adParams.addRule(RelativeLayout.BELOW, R.id.header_container);
				adParams.addRule(RelativeLayout.CENTER_IN_PARENT);
				adLayout.setLayoutParams(adParams);

				mScrollView = (ScrollView) findViewById(mainScrollId);
				RelativeLayout.LayoutParams scrollViewParasm = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				scrollViewParasm.addRule(RelativeLayout.BELOW,
						R.id.adsdkContent);
				mScrollView.setLayoutParams(scrollViewParasm);
			}
		}
	}

	protected void finishPopups() {
		if (ActivitiesHolder.iPops != null
				&& ActivitiesHolder.iPops.size() > 0) {
			// Each tracked popup is finished, and the fade-out transition is set on this activity
			// before each one. The holder list itself is left unchanged.
			for (Activity pA : ActivitiesHolder.iPops) {
				if (pA != null) {
					overridePendingTransition(0, R.anim.fade_out);
					pA.finish();
				}
			}
		}
	}

	protected void finishBookingViewPagers() {
		if (ActivitiesHolder.iActivities != null
				&& ActivitiesHolder.iActivities.size() > 0) {
			for (Activity pA : ActivitiesHolder.iActivities) {
				if (pA != null) {
					overridePendingTransition(0, R.anim.fade_out);
					pA.finish();
				}

			}
		}
	}

	/**
	 * A null result from Gson, for example for empty input, keeps the previous comments. Malformed
	 * JSON throws JsonSyntaxException to the caller.
	 */
	public UserCommentWrapper getComments(String json) {
		Gson parser = new Gson();
		UserCommentWrapper comments = parser.fromJson(json,
				UserCommentWrapper.class);
		if (comments != null) {
			this.comments = comments;
		}
		return this.comments;
	}

	public UserPhotoModel[] getUserPhoto(String json) {
		UserPhotoModel[] ret = new UserPhotoModel[0];
		Gson parser = new Gson();
		try {
			// On a syntax error, or any other exception, the empty array is kept. A null or empty
			// string makes Gson return null, which is returned as is.
			ret = parser.fromJson(json, UserPhotoModel[].class);

		} catch (JsonSyntaxException e) {

			e.printStackTrace();
		} catch (Exception e) {
		}
		return ret;
	}

	/* Native Profile Methods */

	public String getIn4UToken(Context context) {
		// Returns the preference stored under auth_success; the context argument is not read.
		return mAppPreference.getString("auth_success");
	}

	public void showOpenGLDialogAndBack(Context context) {
		if (context != null) {
			try {
				CustomDialog.Builder dialog = new CustomDialog.Builder(context);
				dialog.setTitle(R.string.opengl_title);
				dialog.setMessage(R.string.opengl_message);
				dialog.setNegativeButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								if (getActivity() != null) {
									// Finishes the static activity, meaning the most recently
									// created screen, which may not be the one that showed the
									// dialog.
									getActivity().finish();
								}
							}
						});
				dialog.show();
			} catch (Resources.NotFoundException e) {

				e.printStackTrace();
			}
		}
	}

	public void showOpenGLDialog(Context context) {
		if (context != null) {
			try {
				CustomDialog.Builder dialog = new CustomDialog.Builder(context);
				dialog.setTitle(R.string.opengl_title);
				dialog.setMessage(R.string.opengl_message);
				dialog.setNegativeButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
				dialog.show();
			} catch (Resources.NotFoundException e) {

				e.printStackTrace();
			}
		}
	}
	


	
	/**
	 * to hide the loading 
	 */
	public void dismissPBar() {
		if (pBarLayout != null) {
			pBarLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * to show the loading
	 */
	public void showPBar() {
		if (pBarLayout != null) {
			pBarLayout.setVisibility(View.VISIBLE);
		}
	}

	// For Currency
	public String getDefCurrency() {
		// The device currency code wins. Otherwise a non-empty default_currency from the app
		// settings is used, and failing both, the previous value stays (initially USD).
		// currency_symbol is refreshed on every call.
		String currencyCode = Utils.getCurrencyCode(mContext);
		currency_symbol = Utils.getCurrencySymbol(mContext);
		if (Utils.isNotEmpty(currencyCode)) {
			DEF_CURRENCY = currencyCode;
		} else {
			if (IPConstants.app_settings.containsKey("default_currency")) {
				if (Utils.isNotEmpty(IPConstants.app_settings.get(
						"default_currency"))) {
					DEF_CURRENCY = IPConstants.app_settings.get(
							"default_currency");
				}

				if (TextUtils.isEmpty(DEF_CURRENCY)) {
					DEF_CURRENCY = "USD";
				}
			}
		}
		return DEF_CURRENCY;
	}

	public boolean hasInForYouLogin() {
		return InforYouLoginHelper.hasInForYouLogin(mContext);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen stops and discards the GPS tracker completely; onResume creates a new
		// one.
		this.visible = false;
		if (gps != null) {
			gps.stopUsingGPS();
			gps.stopSelf();
			gps = null;
		}
	}

	@Override
	protected void onResume() {
		
		// Runs before super.onResume so that a screen with empty settings starts the splash screen
		// first.
		checkSettingsStatus();
		this.visible = true;
		// The sliding menu is rebuilt on every resume, not only in onCreate.
		createMenu();
		
		if (gps == null) {
			if (mContext != null)
				gps = new GPSTracker(mContext);
		}
		super.onResume();
	}

	private void checkSettingsStatus() {
		// Names are compared case-insensitively, so the splash screen itself never restarts
		// itself. The current screen is not finished and stays on the back stack.
		if ((IPConstants.app_settings == null || IPConstants.app_settings
				.size() == 0)
				&& this.getClass().getSimpleName()
						.compareToIgnoreCase(AppSplashActivity.class.getSimpleName()) != 0) {
			Intent inte = new Intent(this, AppSplashActivity.class);
			startActivity(inte);
		}
	}

	public boolean collaspeSlidingMenu() {
		// Needs slidingMenu to exist; the return value is false in every case.
		slidingMenu.closeMenu();
		return false;
	}

	public void expandSlidingMenu() {
		slidingMenu.showMenu();
	}

	public boolean isVisible() {
		return visible;
	}

	@Override
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/**
	 * Builds section list items grouped by the given key, with sections
	 * sorted by value.
	 */
	public CopyOnWriteArrayList<SectionListItem> getSectionedHeaderListData(
			CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet,
			String groupBy) {
		CopyOnWriteArrayList<SectionListItem> listData = new CopyOnWriteArrayList<SectionListItem>();
		HashMap<String, String> groupItemMap = new HashMap<String, String>();
		// Each distinct value of groupBy becomes one section key. Every row must have that key,
		// because a missing value makes the equalsIgnoreCase call below throw.
		for (ConcurrentHashMap<String, String> map : mDataSet) {
			groupItemMap.put(map.get(groupBy), map.get(groupBy));
		}
		// Sections come out in the order produced by sorting on value; keys and values are equal
		// here, so the order follows the group names.
		Map<String, String> sortedMap = ManipulateDataSets.sortMap(
				groupItemMap, "byValue");
		for (Map.Entry<String, String> entry : sortedMap.entrySet()) {
			String key = entry.getKey();
			for (Map<String, String> map : mDataSet) {
				// Each matching row becomes one item carrying title_key, icon_key and
				// android_controller. Example: rows grouped "b", "a", "b" give items a, b, b.
				if (map.get(groupBy).equalsIgnoreCase(key)) {
					Map<String, String> newmap = new HashMap<String, String>();
					newmap.put(
							"title_key",
							map.get("title_key"));
					newmap.put("icon_key",
							map.get("icon_key"));
					newmap.put(
							"android_controller",
							map.get("android_controller"));
					SectionListItem item = new SectionListItem(newmap, key);
					listData.add(item);
				}
			}
		}
		return listData;
	}

	@Override
	public void onBackPressed() {
		
		// An open sliding menu consumes the back press and is closed; only when it is closed does
		// back leave the screen.
		if(slidingMenu!=null && slidingMenu.isVisible()){
			slidingMenu.closeMenu();
			return;
		}else{
		super.onBackPressed();
		}
	}

	public void createMenu() {
		// Nothing is built unless menu navigation is enabled, and slidingMenu stays null in that
		// case, so collaspeSlidingMenu and expandSlidingMenu then throw.
		if (NavigationHelper.isMenuNavigation()) {
			slidingMenu = MIASlidingMenu.getInstance(this);
			slidingMenu.init();
			slidingMenu.setOnMenuListener(new MIASlidingMenu.OnMenuListener() {
				@Override
				public void onMenuClickListener(String activityName,
						int position, Intent intent) {
					onClickStartActivity(intent);
				}
			});
		}
	}
	

	private void onClickStartActivity(Intent intent) {
		// Menu picks are launched through the shared UI service, which starts the target with
		// clear-top behavior.
		uiservice.launchActivityClearTop(intent);
	}

}
