package com.zentetix.framework;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.adsdk.sdk.AdManager;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * POI ListActivity: gets the data from the server (or from the local DB when
 * offline) and shows it in the MapView as well as in a list below it. The map
 * and the list can be resized with the up/down control buttons. Marker info
 * windows show the POI info (title, subtitle and small pic). "deleted" entries
 * of the response are removed from the local DB, "next" drives the pager.
 * POI list screen is managed by an Interface: IPoi
 */
public final class LocationsPOIsListActivity extends ZenteTixListActivity implements IPoi {

	private String uniqueID = "";
	private LatLngBounds bounds;
	private String curAddress;
	private LatLng curLatLng;
	private String lati;
	private String lngi;
	private SupportMapFragment mapFragment;
	private int osStatus = 0;
	private ArrayList<Marker> markersList = new ArrayList<Marker>();
	private Marker curMarker;
	/** The marker whose info window is being built, and the windows' pictures by address. */
	private Marker infoMarker;
	private HashMap<String, Bitmap> infoPictures = new HashMap<String, Bitmap>();
	private TextView tvTitle;
	private TextView tvSubtitle;
	private ImageView imgSmallpic;
	private View mapView;
	private ReverseGeoCoder reverseGeoCoder;
	// MapView Container Holder
	private LinearLayout mapListHolder;
	// MapView Holder
	private LinearLayout mapHolder;
	// ListView Holder
	private LinearLayout listHolder;
	// UP-DOWN LIST-MAP LayoutBtnsHolder
	private LinearLayout controlBtnsHolder;
	// UP-DOWN-LIST-MAP BTNS
	private AwesomeTextView btnLeft;
	private AwesomeTextView btnRight;
	// ZOOM LAyout BTNS
	private LinearLayout zoomBtnsHolder;
	private AwesomeTextView tvbtn_zoominout;
	// Adapter to manage POI ListRows
	private LocationsPOIArrayAdapter poiadapter;
	// ZOOM BUTTONS CALLBACKS
	private CameraUpdate cameraUpdate;
	// ANIMATIONS
	private Animation topToBottom;
	private Animation bottomToTop;
	private Animation bottomToHalf;
	private Animation topToHalf;
	private Animation halfToTop;
	// Flag to know if Map is half-top-screen
	private boolean isHalfScreenMap;
	private boolean zoomBtnClicked;
	private GradientDrawable gdDefault, gdDefaultRoundedLeft, gdDefaultRoundedRight, gdPressed, gdPressedRoundedLeft, gdPressedRoundedRight;
	boolean exception; // General Exception flag see onCreateContentView()
						// catch Blocks
	private POITask task; // Main Task
	private POITask loadMoreTask; // Pager task

	// Structure Layout of the View with: TopFrame(LinearLayout), containing
	// MapView and ListView which is later resizable in height @runtime)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// needed by ReverseGeoCoding
		gps = new GPSTracker(LocationsPOIsListActivity.this);
		lati = gps.getLatitudeString();
		lngi = gps.getLongitudeString();
		onCreateContentView();

	}

	@Override
	public void onCreateContentView() {
		try {
			// IMPORTANT: TABLE ROW (SEE Interface IPoi)
			row = getRowLayout();
			// RELOAD ALL THE DRAWABLES ON EVERY CONTENTVIEW
			loadAnims();
			loadDrawables();
			if (gps == null) {
				gps = new GPSTracker(getActivity());
			}

			currentLat = gps.getLatitude(); // return latitude
			currentLng = gps.getLongitude();
			curLatLng = new LatLng(currentLat, currentLng);

			// A coordinate of exactly 0 counts as "no fix", so the reverse geocoder is created
			// only with a fix and with network. curMarkerSettings checks the same condition.
			if ((currentLat != 0.0) && (currentLng != 0.0)) {
				// NB: ReverseGeoCoder needs the URL
				String API = "http://maps.googleapis.com/maps/api/geocode/json?&sensor=true" + "&latlng=" + currentLat + "," + currentLng;
				if (haveNetConnection()) {
					haveNet = true;
					reverseGeoCoder = new ReverseGeoCoder(API);
				} else {
					haveNet = false;
				}

			}
			if (IPConstants.app_settings.containsKey("app_custom_locations_bg")) {
				bgContainer.loadImage(IPConstants.app_settings.get("app_custom_locations_bg"), true, null);
			}

			if (mappa != null) {
				mappa.setVisibility(View.GONE);
			}

			tvbtn_zoominout = (AwesomeTextView) headerContainer.findViewById(R.id.tvbtn_mappa);
			if (tvbtn_zoominout != null) {
				tvbtn_zoominout.setVisibility(View.GONE);
				tvbtn_zoominout.setIconByKey("icon_shrink");
				tvbtn_zoominout.setIconColorByKey("app_std_android_menu_tint_color", true);
				tvbtn_zoominout.setIconSize(27);
				tvbtn_zoominout.setOnClickListener(shrinkListener);
			}

			if (spinner != null) {
				spinner.setVisibility(View.VISIBLE);
				spinner.setOnClickListener(changeCategoryListener);
			}

			// USER clicked the retry btn: reload the data
			tvRetry.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						genericLoad = true;
						ptrTriggered = false;
						retryBtnClicked = true;
						if (haveNetConnection()) {
							haveNet = true;
						} else {
							haveNet = false;
						}
						clearMap();
						if (offlineBody != null) {
							offlineBody.setVisibility(View.GONE);
						}
						if (pBarLayout != null) {
							showPBar();
						}
						if (task != null) {
							task.cancel(true);
						}
						// Any pending request is cancelled first, so two responses cannot fill the
						// list at once.
						task = new POITask(category_id, genericLoad);
						task.run(task.setupRequest());
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			});

			if (IPConstants.app_settings.containsKey("app_poi_has_header")) {
				if (IPConstants.app_settings.get("app_poi_has_header").equalsIgnoreCase("yes")) {
					setTableHeaderTitle("locations");
				}
			}

			// Set a listener to be invoked when the list should be refreshed.
			mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
							DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					// Update the LastUpdatedLabel
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
					// IMPORTANT FLAGS ON PTR
					ptrTriggered = true;
					// This drops paging state and clears the map before a new first page is
					// requested.
					resetParams();
					if (task != null) {
						task.cancel(true);
					}
					task = new POITask(category_id, genericLoad);
					// setup POST/GET and run
					task.run(task.setupRequest());
				}
			});

			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					try {
						String uniqueID = getUniqueId(NumberUtils.safeLongToInt(id));
						if (StringUtils.isNotEmpty(uniqueID)) {
							Intent intent = new Intent(getActivity(), POIDetailActivity.class);
							intent.putExtra("uniqueid", uniqueID);
							intent.putExtra("adMap", adMap);
							startActivity(intent);
							if (adBools[2] && mManager != null) {
								mManager.requestAdAndShow(2000L);
							}

						}
					} catch (ItemNotFoundException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			});

			/**
			 * PAGER set a Scroll Listener on Pull2Refresh pass List as param
			 * param: List on which you are scrolling param: Current first
			 * visible item param: Current visible items int the screen param:
			 * Total items in the Adapter
			 */
			mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// Loading more is asked for when all rows fit on screen, or when the last row
					// is visible. For example, first=12, visible=8, total=20 gives 21 > 20, which
					// is true; first=11 gives 20 > 20, which is false.
					boolean isLoadMore = visibleItemCount == totalItemCount ? true
							: (firstVisibleItem + 1 + visibleItemCount) > totalItemCount ? true : false;
					if (visibleItemCount == totalItemCount) {
						tableFooter.setVisibility(View.GONE);
					}
					// This requires a scroll gesture in progress, so layout passes while idle
					// never start a page load. isDataLoading blocks a second request until
					// onPrePostExecute clears it.
					if (isLoadMore && (!isDataLoading) && (mCurrentScrollState != SCROLL_STATE_IDLE)) {
						genericLoad = false;
						try {
							if (loadMore && haveNetConnection()) {
								haveNet = true;
								try {
									Calendar cal = Calendar.getInstance(getApplication().getResources().getConfiguration().locale);
									tvFooterDate.setText(TimeDateUtils.formatWithLocale2(cal.getTime()));
									// "EOF" is the end marker set in parseJSON; an empty link also
									// means there is nothing more to fetch.
									if (Utils.isNotEmpty(nextDataUrl) && !nextDataUrl.equalsIgnoreCase("EOF")) {
										isDataLoading = true;
										if (loadMoreTask != null) {
											loadMoreTask.cancel(true);
										}
										loadMoreTask = new POITask(category_id, genericLoad);
										loadMoreTask.run(nextDataUrl);
									}
									tableFooter.setVisibility(View.VISIBLE);
								} catch (RejectedExecutionException e) {
									isDataLoading = false;
									// If the task cannot be queued or fails to start, the footer
									// spinner is hidden again.
									tableFooter.setVisibility(View.GONE);
								} catch (Exception e) {
									tableFooter.setVisibility(View.GONE);
								}
							} else {
								haveNet = false;
								tableFooter.setVisibility(View.GONE);
							}
						} catch (IllegalStateException e) {
							e.printStackTrace();
							tableFooter.setVisibility(View.GONE);
						}

					}
				}

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					mCurrentScrollState = scrollState;
				}
			});

			mapListHolder = (LinearLayout) findViewById(R.id.mvlvContainer);
			mapListHolder.setVisibility(View.VISIBLE);

			mapHolder = (LinearLayout) findViewById(R.id.mapHolder);
			listHolder = (LinearLayout) findViewById(R.id.listHolder);
			View poiMapView = mLayoutInflater.inflate(R.layout.poi_layout, null);
			mapHolder.addView(poiMapView);

			zoomBtnsHolder = (LinearLayout) findViewById(R.id.zoomBtnsHolder);
			/**
			 * Buttons Controller layout WEIGHT LAYOUT: Dynamic on-going
			 * changing ITS HEIGHT
			 */
			setControlLayout();
			// BUTTONS
			setZoomButtons();
			// "first_load" hides the map and list until populateMapView calls
			// listMapExpantion("map_loaded").
			listMapExpantion("first_load");
			genericLoad = true;
			ptrTriggered = false;
			if (task != null) {
				task.cancel(true);
			}
			if (loadMoreTask != null) {
				loadMoreTask.cancel(true);
			}
			// haveNet is the value left by the check above, or the inherited one when there was no
			// fix; when false, the database is used instead of the server.
			if (haveNet && genericLoad && !isDataLoading) {
				haveNet = true;
				mListView.setVisibility(View.GONE);
				task = new POITask(category_id, genericLoad);
				task.run(task.setupRequest());
			}
			// Offline: use the data stored in the db
			else {
				/** check the data on the DB and populate this Activity */
				offlineListView();
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
			exception = true;
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
			exception = true;
		} catch (Exception e) {
			e.printStackTrace();
			exception = true;
		}

		// ANY EXCEPTIONS ?
		if (exception) {
			handleExceptions(mListView, offlineBody, pBarLayout, "nodata");
		} else {
			dismissPBar();
		}
	}

	private View.OnClickListener shrinkListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v != null) {
				// Shrink and span alternate: each click swaps the icon and installs the other
				// listener on the same button.
				zoomToMyLocation(18);
				AwesomeTextView btn = (AwesomeTextView) v;
				btn.setIconByKey("icon_span");
				btn.setOnClickListener(spanListener);
			}
		}
	};

	// By default an animation to get the user to the boundary of the points
	private void animateTo() {
		if ((googleMap != null) && (cameraUpdate != null)) {
			// The zoom selection is cleared first, so resetAllZoomButtons really restores every
			// default background.
			zoomBtnClicked = false;
			resetAllZoomButtons();
			googleMap.animateCamera(cameraUpdate, 1500, null);
		}

	}

	private View.OnClickListener spanListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v != null) {
				animateTo();
				AwesomeTextView btn = (AwesomeTextView) v;
				btn.setIconByKey("icon_shrink");
				btn.setOnClickListener(shrinkListener);
			}
		}
	};

	/**
	 * Opens the CategoryPopup to filter the POIs by category
	 */
	private View.OnClickListener changeCategoryListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			showPopup(LocationsPOIsListActivity.this);
		}
	};

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// check if back key was pressed
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			if (wantGPS) {
				try {
					gps.setCanGetLocation(false);
					gps.stopUsingGPS();
				} catch (Exception e) {
				}
			}
		}
		// check if home key was pressed
		if ((keyCode == KeyEvent.KEYCODE_HOME) && (event.getRepeatCount() == 0)) {
			if (wantGPS) {
				try {
					gps.setCanGetLocation(false);
					gps.stopUsingGPS();
				} catch (Exception e) {
				}
			}
			// Home is consumed after GPS is stopped, while back falls through to the default
			// handling.
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}

	}

	public void resetParams() {
		genericLoad = false;
		loadMore = false;
		// The adapter is dropped only when the network is present, so a refresh while offline
		// keeps the current rows visible.
		if ((poiadapter != null) && haveNetConnection()) {
			haveNet = true;
			poiadapter.clear();
			poiadapter = null;
			// the rows a tap is looked up in start again with the new load
			mOnlineDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		} else {
			haveNet = false;
		}
		clearMap();
		removePushExtras();
		nextDataUrl = "";
	}

	@Override
	public int getRowLayout() {
		return R.layout.locations_list_row;
	}

	@Override
	public Activity getActivity() {
		// When the intent carries fromParent "yes", the tab-group parent is used as the context;
		// otherwise the activity field is used.
		return (getIntent() != null && getIntent().hasExtra("fromParent") && getIntent().getStringExtra("fromParent").equalsIgnoreCase("yes")) ? (TabGroupActivity) getParent()
				: activity;
	}

	/**
	 * Offline Mode: NO NET the Order of checking (1. CATEGORY NAME, 2.
	 * CATEGORY ID, 3. ALL)
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void offlineListView() {

		haveNet = false;
		Cursor c;
		// In one-tier mode the category name is the filter, and the "all categories" label is
		// passed as an empty name.
		if (isOneTier && Utils.isNotEmpty(categoryName)) {

			if (categoryName.equalsIgnoreCase(getString(R.string.all_categories))) {
				categoryName = "";
			}
			c = mDatabaseHelper.getPOIsFilteredByCategoryName(categoryName);
		} else if (Utils.isNotEmpty(category_id)) {
			c = mDatabaseHelper.getPOIsFilteredByCategoryId(category_id);
		} else {
			c = mDatabaseHelper.getPOIs();
		}

		// An empty result shows "nodata" when online, so retry is possible, or "nonet" when
		// offline.
		if (c.getCount() > 0) {
			offlineBody.setVisibility(View.GONE);
			mOfflineDataSet = converter(c);
			mOnlineDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
			populateMapView(mOfflineDataSet, "first_load");
			// IMPORTANT : set the internal Row Layout, to be broadly shared
			poiadapter = new LocationsPOIArrayAdapter(getActivity(), row, mOfflineDataSet, wantGPS, haveNet, gps);
			mListView.setAdapter(poiadapter);
			// Removal of the Footer if the Data Set is not loadable + clear
			// Listview
			if (tableFooter.getVisibility() == View.GONE && !loadMore) {
				try {
					mListView.removeFooterView(tableFooter);
				} catch (Exception e) {
				}
			}
			// Removal of the header
			if (!ptrTriggered && !loadMore && !retryBtnClicked) {
				removeListHeader();
			}
			mapListHolder.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.VISIBLE);
			if (ptrTriggered) {
				showOfflineToast3();
			}
		} else {
			// No data but Network: the retry button possibility is given.
			if (haveNetConnection()) {
				handleExceptions(mapListHolder, offlineBody, pBarLayout, "nodata");
			} else {
				handleExceptions(mapListHolder, offlineBody, pBarLayout, "nonet");
			}

		}
		// The cursor is handed to manageCursor in both branches, after its rows were converted.
		Utils.manageCursor(c);
		dismissPBar();
		mPullRefreshListView.onRefreshComplete();

	}

	@Override
	public void populateListView(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> e) {
		// Nothing to do: the adapter is set up in onPrePostExecute and
		// offlineListView
	}

	@Override
	public void setVariablesForDataSets() {
		// Nothing to set up
	}

	@Override
	protected void onDestroy() {

		// Both the first-page task and the pager task are cancelled before the activity is torn
		// down.
		if (task != null) {
			task.cancel(true);
		}
		if (loadMoreTask != null) {
			loadMoreTask.cancel(true);
		}
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// This ends the analytics session started in onStart.
		FlurryAgent.onEndSession(LocationsPOIsListActivity.this);

	}

	@Override
	protected void onStart() {
		super.onStart();
		Utils.registerFlurryAgent(this);
	}

	/** This is the Main method for Maps */
	private void populateMapView(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mapData, String load_type) {

		RelativeLayout fragmentHolder = (RelativeLayout) findViewById(R.id.fragmentHolder);

		// Below OpenGL ES 2, the map and list are hidden, the "nodata" state is shown,
		// and an OpenGL dialog is opened; no marker is drawn.
		if (Utils.getVersionFromPackageManager(mContext) < 2) {
			if (pBarLayout != null) {
				dismissPBar();
			}
			fragmentHolder.setVisibility(View.GONE);
			mListView.setVisibility(View.GONE);
			mapListHolder.setVisibility(View.GONE);
			handleExceptions(offlineBody, pBarLayout, "nodata");
			showOpenGLDialog(mContext);
		} else if ((mapData != null) && (mapData.size() > 0)) {

			try {
				BitmapDescriptor marker_icon = null;
				ConcurrentHashMap<String, String> cMapMap;
				Location loc;
				BitmapDescriptor curLocMarker_icon;
				Bitmap bitmap;
				String color = null;
				String icon = null;
				boolean isFirstLoad;

				isFirstLoad = load_type.equalsIgnoreCase("first_load") ? true : false;

				// The Play Services check and the fragment lookup run only until a map is
				// obtained; osStatus keeps its last value after that.
				if (googleMap == null) {
					osStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());
					mapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapFragment));
					mapView = mapFragment.getView();
				}

				if (osStatus == ConnectionResult.SUCCESS) {

					try {
						if (googleMap == null) {
							googleMap = mapFragment.getMap();
						}

						if ((mapView != null) && (googleMap != null)) {

							// UI settings are applied only on a first load; filtered reloads keep
							// the gestures already set.
							if (isFirstLoad) {
								UiSettings ui = googleMap.getUiSettings();
								ui.setMyLocationButtonEnabled(false);
								ui.setRotateGesturesEnabled(true);
								ui.setCompassEnabled(true);
								ui.setZoomGesturesEnabled(true);
								ui.setZoomControlsEnabled(false);
							}

							mapView.setVisibility(View.VISIBLE);

							// get icon from DRAWABLE Resource and scale
							BitmapDrawable markerDrawable = (BitmapDrawable) BitmapLoader.getScaledImageDrawable(R.drawable.mappin, 0.7f, getActivity());
							bitmap = markerDrawable.getBitmap();

							googleMap.setMyLocationEnabled(true);
							loc = googleMap.getMyLocation();
							if (loc != null)
								curLatLng = new LatLng(loc.getLatitude(), loc.getLongitude());

							// # Drawing the Current Location Marker # //
							curLocMarker_icon = BitmapDescriptorFactory.fromBitmap(((BitmapDrawable) BitmapLoader.getScaledImageDrawable(R.drawable.markercurloc, 0.7f, getActivity())).getBitmap());

							// The marker is removed from the map at once but kept in markersList,
							// so that it keeps slot 0 of the index mapping.
							curMarker = googleMap.addMarker(new MarkerOptions().position(curLatLng).icon(curLocMarker_icon));
							// markersList is emptied by clearMap, so the current-location marker
							// is always added at index 0. Each POI marker is at its row index + 1,
							// and the info-window code relies on that offset.
							markersList.add(curMarker);

							if (!haveNet) {
								curMarker.setDraggable(true);
							}

							// Not displayed on Map
							curMarker.remove();
							googleMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {

								@Override
								public void onMyLocationChange(Location curLoc) {
								}
							});

							LatLngBounds.Builder builder = new LatLngBounds.Builder();

							// Markers which are going to be added
							for (Iterator<ConcurrentHashMap<String, String>> cMapIt = mapData.iterator(); cMapIt.hasNext();) {

								try {

									cMapMap = cMapIt.next();
									String newColor = cMapMap.get("color");
									String newIcon = cMapMap.get("icon");

									// The icon is rebuilt only when a row's color or icon differs from
									// the previous row's, so a run of same-styled rows shares one
									// descriptor. The first row always rebuilds, because color
									// starts as null.
									if (!newColor.equalsIgnoreCase(color) || !StringUtils.equals(newIcon, icon)) {
										Bitmap markerBitmap = colorifyBitmap(bitmap, new int[] { ColorParser.parseColor(newColor), ColorParser.parseColor(newColor) }, newIcon, true);
										marker_icon = BitmapDescriptorFactory.fromBitmap(markerBitmap);
										color = newColor;
										icon = newIcon;
									}

									LatLng latLng = new LatLng(Double.valueOf(cMapMap.get("lat")), Double.valueOf(cMapMap.get("lng")));
									Marker marker = googleMap.addMarker(new MarkerOptions().position(latLng).icon(marker_icon));
									markersList.add(marker);
									builder.include(latLng);
								} catch (NumberFormatException e) {
									e.printStackTrace();
									// The row without a marker keeps its slot, so later markers keep theirs.
									markersList.add(curMarker);
								}

							}

							// A coordinate of exactly 0 is treated as "no location", so the
							// current position is then left out of the camera bounds.
							if ((curLatLng.latitude != 0) && (curLatLng.longitude != 0)) {
								builder.include(curLatLng);
							}

							// LatLngBounds.Builder.build throws when no point was included. The
							// surrounding catch then skips the rest of the map setup for this
							// load.
							bounds = builder.build();

							if (isFirstLoad || isHalfScreenMap) {
								// whole map layout
								setMapScreen("half_screen");
							} else {
								setMapScreen("full_screen");
							}

							googleMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {

								public void onMapLongClick(LatLng latLan) {
									animateTo();
								}
							});

							// Custom info window contents for the markers
							googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

								@Override
								public View getInfoWindow(Marker marker) {
									return null;
								}

								@Override
								public View getInfoContents(Marker marker) {

									View markerView = null;
									String markerId;
									if (marker != null) {
										markerId = marker.getId();

										// Marker id "m0" is handled like the current-location
										// marker and shows the reverse-geocoded address.
										if (!markerId.equalsIgnoreCase("m0")) {
											try {
												markerView = mLayoutInflater.inflate(R.layout.info_window_layout, null);

												if (Utils.isNotEmpty(markerId) && (markerId.length() > 1)) {

													markerId.substring(1);
													int idd = -1;
													Marker m;
													for (int i = 0; i < markersList.size(); i++) {
														idd = i;
														m = markersList.get(i);
														if (m.getId().equals(marker.getId())) {
															break;
														}
													}

													// Current Marker Click
													if (idd == 0) {
														markerView = curMarkerSettings(markerView);
														return markerView;
													} else {
														// This turns a markersList slot into a row index of
														// mapData. Slot 0 is the current-location marker, so
														// slot 3 shows row 2.
														idd -= 1;
														if (idd < 0) {
															return null;
														}
														ConcurrentHashMap<String, String> markerMap = getRowMap(mapData, idd);
														if (markerMap.size() > 0) {

															String address = null;

															// CHECK NULL POINTER
															address = markerMap.get("address");
															String title = markerMap.get("name");
															String imgSmall = markerMap.get("image");

															// The field is overwritten each time an info window
															// is drawn, and the info-window click below opens
															// whatever POI was drawn last.
															uniqueID = markerMap.get("uniqueid");

															tvTitle = (TextView) markerView.findViewById(R.id.name);
															tvSubtitle = (TextView) markerView.findViewById(R.id.subtitle);
															imgSmallpic = (ImageView) markerView.findViewById(R.id.smallpic);
															if ((tvTitle != null) && (tvSubtitle != null) && (imgSmallpic != null)) {
																if ((address != null) && (title != null) && (imgSmall != null)) {
																	infoMarker = marker;
																	bindInfoMarkerView(title, address, imgSmall, imgSmallpic);
																}
															}
														}
													}

												}
											}

											catch (Exception ex) {
												ex.printStackTrace();
											}
										} else {
											markerView = curMarkerSettings(markerView);
										}
									}

									return markerView;
								}

							});

							googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

								public void onInfoWindowClick(Marker marker) {

									String markerId;
									try {
										markerId = marker.getId();

										if (!markerId.equalsIgnoreCase("m0")) {
											markerId.substring(1);
											int idd = -1;
											Marker m;
											for (int i = 0; i < markersList.size(); i++) {
												idd = i;
												m = markersList.get(i);
												if (m.getId().equals(marker.getId())) {
													break;
												}
											}

											// Slot 0 is the current-location marker, which has no
											// detail screen.
											if (--idd < 0) {
												return;
											}
											try {
												Intent in = new Intent(LocationsPOIsListActivity.this, POIDetailActivity.class);
												// This uses the uniqueID captured when the info
												// window contents were built, not one looked up from
												// the clicked marker.
												in.putExtra("uniqueid", uniqueID);
												if (uniqueID != null)
													startActivity(in);
											} catch (Exception e) {
												e.printStackTrace();
											}
										}

									} catch (Exception e) {
										e.printStackTrace();

									}

								}
							});

						}

						if (isFirstLoad) {
							// On first load the list holder and control bar are shown only after
							// the map is set up.
							listMapExpantion("map_loaded");
						}

					} catch (Exception e) {
						e.printStackTrace();

					}
				}

				else {
					try {
						if (mapView != null) {
							mapView.setVisibility(View.GONE);
						}
						int requestCode = 10; // can be any random int
						// value
						Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(osStatus, this, requestCode);
						errorDialog.show();
					} catch (Exception ex) {
						ex.printStackTrace();
						if (mapView != null) {
							mapView.setVisibility(View.GONE);
						}
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				if (mapView != null) {
					mapView.setVisibility(View.GONE);
				}
			}

		}
	}

	/** Bind the InfoWindow View with data on the layout info_window_layout.xml */
	public void bindInfoMarkerView(String title, String address, String imgSmall, ImageView iv) {

		/** uppercase strings setting */
		if (IPConstants.app_settings.containsKey("app_std_title_table_uppercase")
				&& IPConstants.app_settings.get("app_std_title_table_uppercase").equalsIgnoreCase("yes")) {
			// In uppercase mode any non-null title is set, even an empty one; otherwise only
			// non-empty titles replace the layout text.
			if (title != null) {
				tvTitle.setText(title.toUpperCase());
			}
		} else {
			if (Utils.isNotEmpty(title)) {
				tvTitle.setText(title);
			}
		}
		if (Utils.isNotEmpty(address)) {
			tvSubtitle.setText(Utils.capitalizeFirstLetters(address));
		} else {
			tvSubtitle.setVisibility(View.GONE);
		}
		String url_image_size;
		String url_image_address;
		// Rescale the pictures on the device density
		if (Utils.isNotEmpty(imgSmall) && haveNet) {
			float scale_width;
			float scale_height;
			url_image_size = "60x60";
			try {

				// The image size is the configured row size in dp times the screen density. For
				// example, 60x60 at density 2.0 gives "120x120c". If parsing fails, the size stays
				// "60x60" without the trailing "c".
				scale_width = density * (Integer.parseInt(IPConstants.app_settings.get("app_std_table_row_image_width")));
				scale_height = density * (Integer.parseInt(IPConstants.app_settings.get("app_std_table_row_image_height")));

				url_image_size = String.valueOf(Math.round(scale_width)) + "x" + String.valueOf(Math.round(scale_height)) + "c";
			} catch (NumberFormatException ne) {
				ne.printStackTrace();
			}

			// # Setting the image around the frame and add it # //
			url_image_address = IPConstants.app_settings.get("base_cdn") + MainApplication.getResourceDescriptor().getUser_id() + "/" + url_image_size + "/" + imgSmall;

			// 4. if color is different from clear, so it will be applied add
			// a colored padding.
			if (IPConstants.app_settings.get("app_std_img_border_color").equalsIgnoreCase("clear")) {
				// The value "clear" means a transparent background, so no colored border is shown.
				iv.setBackgroundColor(0);
			} else {
				iv.setBackgroundColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_img_border_color")));
			}

			// // 5. Add the image, once it was fetched off the UI thread (the window is then drawn
			// again)
			try {
				Bitmap bitmap = infoPictures.get(url_image_address);
				if (bitmap != null) {
					iv.setImageBitmap(bitmap);
				} else if (!infoPictures.containsKey(url_image_address)) {
					ImageUtils.fetchInfoWindowImage(url_image_address, infoMarker, infoPictures);
				}

			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {
			iv.setBackgroundColor(0);
		}

	}

	@Override
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parseJSON(String m_response) {

		// declare cont var for JSON Parsing
		JSONObject innerJObject;
		ConcurrentHashMap<String, String> dataMap;
		// Util Object
		String optedString;
		JSONObject jObject;
		Iterator<String> keys, categoryKeys, adKeys;
		JSONObject categoryInfoObj, adJsonObj;
		JSONArray mJSONDelete;
		// Vars
		String currentKey, currentInnerKey, curInfoKey;
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSetJSON = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		try {
			// REMOVE THE INVALID "\\uf" SEQUENCES
			m_response = m_response.replace("\\uf", "f");
			jObject = new JSONObject(m_response);
			keys = jObject.keys();
			// This is cleared before the keys are read, so a response without "next" leaves it
			// empty and then turns it into "EOF" below.
			nextDataUrl = "";
			while (keys.hasNext()) {
				currentKey = keys.next();
				if (currentKey.equalsIgnoreCase("data")) {
					JSONArray mJSONData = jObject.getJSONArray(currentKey);

					// 4. fill the array with hashmaps
					for (int i = 0; i < mJSONData.length(); i++) {

						innerJObject = mJSONData.getJSONObject(i);
						Iterator<String> innerKeys = innerJObject.keys();
						dataMap = new ConcurrentHashMap<String, String>();

						// 5. Inner Loop while get the pieces of the current
						// row

						while (innerKeys.hasNext()) {

							currentInnerKey = innerKeys.next();

							// The nested category_info object is flattened into the same row map
							// as the row's own keys. If a key name appears in both, the value read
							// last wins, depending on key iteration order.
							if (currentInnerKey.equals("category_info")) {
								categoryInfoObj = innerJObject.getJSONObject("category_info");
								categoryKeys = categoryInfoObj.keys();
								while (categoryKeys.hasNext()) {
									curInfoKey = categoryKeys.next();
									dataMap.put(curInfoKey, categoryInfoObj.optString(curInfoKey));
								}
							} else {
								dataMap.put(currentInnerKey, innerJObject.optString(currentInnerKey));
							}

						}

						mDataSetJSON.add(dataMap);
					}

				} else if (currentKey.equalsIgnoreCase("adv_settings")) {
					adJsonObj = jObject.getJSONObject(currentKey);
					adKeys = adJsonObj.keys();
					while (adKeys.hasNext()) {
						currentInnerKey = adKeys.next();
						optedString = adJsonObj.optString(currentInnerKey);
						// Empty ad values are stored as "", never left out, so every key the
						// server sent is present in adMap.
						if (Utils.isEmpty(optedString)) {
							adMap.put(currentInnerKey, "");
						} else {
							adMap.put(currentInnerKey, optedString);
						}

					}
					// parseJSON runs inside doInBackground, and setAd posts its view work to the
					// UI thread.
					setAd();
				} else if (currentKey.equalsIgnoreCase("next")) {
					nextDataUrl = jObject.get(currentKey).toString();
				} else if (!loadMore && currentKey.equalsIgnoreCase("deleted")) {
					// Deletions are collected only on a first page or a refresh, not while paging.
					// The set is emptied first, so only the latest response's deletions reach
					// deleteData.
					if (mDeleteSet != null) {
						mDeleteSet.clear();
					}
					mJSONDelete = jObject.getJSONArray(currentKey);
					String innerItem;
					for (int d = 0; d < mJSONDelete.length(); d++) {
						innerItem = mJSONDelete.optString(d);
						mDeleteSet.add(innerItem);
					}

				}
			}

			// PAGER: Current-Dataset will set the maximum limit, says if we
			// have to load more of it or not
			sizeLimit = mDataSetJSON.size();
			// Paging continues only when this page had at least 10 rows and "next" holds a real
			// link. Otherwise nextDataUrl becomes "EOF", and the scroll listener stops asking for
			// more pages.
			if ((sizeLimit > 9) && StringUtils.isNotEmpty(nextDataUrl) && !nextDataUrl.equalsIgnoreCase("EOF")) {
				loadMore = true;
				ptrTriggered = false;
			} else {
				loadMore = false;
				nextDataUrl = "EOF";
			}
			adBools = getAdBooleans(adMap);
			// Each parsed page is appended to mOnlineDataSet, so it grows across pages until it is
			// replaced with a new empty list.
			mOnlineDataSet.addAll(mDataSetJSON);
			return mDataSetJSON;
		} catch (Exception e) {
			// On any parse failure the method returns null, and doInBackground then falls back to
			// offlineListView.
			e.printStackTrace();
			runOnUiThread(new Runnable() {

				public void run() {
					mapListHolder.setVisibility(View.GONE);
					handleExceptions(offlineBody, pBarLayout, "nonet");
				}
			});
			mDataSetJSON = null;
		}

		return mDataSetJSON;
	}

	private class POITask extends AsyncTask {

		private String category_id = "";

		POITask(String categoryId, boolean genericLoad) {
			super(LocationsPOIsListActivity.this.getActivity(), false);
			this.category_id = categoryId;

		}

		@Override
		protected Void doInBackground(String... data) {
			// data[0] is either the URL from setupRequest or the "next" page link.
			Log("URL CALLED: " + data[0]);
			try {
				if (haveNetConnection()) {
					// Pull the raw data and parse it with parseJSON
					final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = parseJSON(queryRESTurl(getActivity(), data[0], offlineBody, pBarLayout));
					// The parsed rows are posted to the UI thread, while saving and deleting in
					// the database continue on this background thread in parallel.
					runOnUiThread(new Runnable() {

						public void run() {
							if ((mDataSet != null) && (mDataSet.size() > 0)) {
								onPrePostExecute(mDataSet);
							} else {
								isDataLoading = false;
								offlineListView();
							}

						}
					});

					// ** SAVE DATA TO THE DATABASE ** //
					mDatabaseHelper.createOrUpdate(mDataSet, null, "app_points_of_interest", "NO");
					// ** DELETE THE ELEMENTS TO THE DATABASE retrieved by parseJson from Interface **//
					mDatabaseHelper.deleteData(mDeleteSet, "app_points_of_interest");
				}
				// Check the DB data set
				else {
					runOnUiThread(new Runnable() {

						public void run() {
							offlineListView();
						}
					});
				}

			} catch (Exception e) {
				e.printStackTrace();
				runOnUiThread(new Runnable() {

					public void run() {
						isDataLoading = false;
					}
				});
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void unusedresult) {
			super.onPostExecute(unusedresult);
		}

		/**
		 * Executes On the UI Thread
		 * 
		 * @param result
		 *            CopyOnWriteArrayList<ConcurrentHashMap<String,String>>
		 */
		@Override
		public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {
			try {
				/** Main Data Set out of the Json parser **/
				if ((result != null) && (result.size() > 0)) {
					// An online result replaces any offline rows kept from the database.
					mOfflineDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
					// Refresh or Generic Load is triggered; remove the adapter
					// to avoid duplications
					if ((ptrTriggered || genericLoad) && poiadapter != null) {
						// On a refresh or first load the old adapter is dropped, so rows are not
						// duplicated. When paging, the existing adapter gets the new rows appended
						// instead.
						poiadapter.clear();
						poiadapter = null;
					}

					// Add the result to Adapter
					if (poiadapter == null) {
						poiadapter = new LocationsPOIArrayAdapter(getActivity(), row, result, wantGPS, haveNet, gps);
					} else {
						// This branch runs only when an adapter survived, i.e. a pager load.
						for (ConcurrentHashMap<String, String> item : result) {
							poiadapter.add(item);
						}
						clearMap();
					}
					// the map shows every row of the list (after a next page, the earlier ones too)
					populateMapView(poiadapter.mDataSet, "first_load");
					mListView.setAdapter(poiadapter);

					if (loadMore) {
						// After a page is appended, the list is positioned 9 rows before the new
						// end, near where the user was. For example, 20 rows selects row 11.
						mListView.setSelection((poiadapter.getCount() - 9));
					}

					if (nextDataUrl.equalsIgnoreCase("EOF")) {
						// On the last page the list is positioned at the second-to-last row, e.g.
						// row 28 of 30.
						mListView.setSelection((poiadapter.getCount() - 2));
					}

					// Scroll to row 0 if no PAGER and no PTR applied
					if (!loadMore) {
						// Without further pages the footer is hidden, and a first load scrolls
						// back to the top.
						tableFooter.setVisibility(View.GONE);
						if (genericLoad) {
							mListView.setSelection(0);
						}
					}

				}
				// ** DISMISS THE PULL2REFRESH ** //
				mPullRefreshListView.onRefreshComplete();

				// Removal of the Footer if the Data Set is not loadable + clear
				// Listview
				if (tableFooter != null && tableFooter.getVisibility() == View.GONE && !loadMore) {
					try {
						mListView.removeFooterView(tableFooter);
					} catch (Exception e) {
					}
				}

				// Removal of the header
				if (!ptrTriggered && !loadMore && !retryBtnClicked) {
					removeListHeader();
				}
				// The container is shown even when the result is empty, so that handleExceptions
				// can display the "nodata" state over it.
				mapListHolder.setVisibility(View.VISIBLE);
				if (result == null || result.size() == 0) {
					handleExceptions(mListView, offlineBody, pBarLayout, "nodata");
				} else {
					mListView.setVisibility(View.VISIBLE);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			dismissProgressDialog(mProgressDialog);
			// This is the only place in this class where the pager's loading flag is cleared.
			isDataLoading = false;
		}

		/**
		 * Method which creates differently the REST Call parameter: if it is a
		 * PTR, a Retry, the first Time Load, Called by: AsyncTask: POITask
		 */
		@Override
		public String setupRequest() {

			String URL_EXT;
			if (Utils.isNotEmpty(in.getStringExtra("has_distance"))) {
				in.getStringExtra("has_distance").equalsIgnoreCase("yes");
			}
			try {
				URL_EXT = "&lat=" + URLEncoder.encode(String.valueOf(lati), "UTF-8") + "&lng=" + URLEncoder.encode(String.valueOf(lngi), "UTF-8");
				// In multi-tier mode the filter order is: category id first, then the children of
				// parent_id when break_tree is "yes", then no filter. One-tier mode filters by
				// category name.
				if (!isOneTier) {
					if (Utils.isNotEmpty(category_id)) {
						String categoryIdUTF = URLEncoder.encode(category_id, "UTF-8");
						return getBaseUrl("getpoi") + "&category_id=" + categoryIdUTF + URL_EXT;
					} else if (Utils.isNotEmpty(break_tree) && break_tree.equalsIgnoreCase("yes") && Utils.isNotEmpty(parent_id)) {
						String parentId = "";
						try {
							parentId = URLEncoder.encode(parent_id, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						return getBaseUrl("getpoi") + "&childrens_of=" + parentId + URL_EXT;
					} else {
						return getBaseUrl("getpoi") + URL_EXT;
					}
				} else {
					// In one-tier mode the category name is added even when it is empty.
					URL_EXT += "&category=" + URLEncoder.encode(categoryName, "UTF-8");
					return getBaseUrl("getpoi") + URL_EXT;
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				// "EMPTY" is returned as the URL when encoding fails.
				return "EMPTY";
			}

		}

	}

	/**
	 * Colorify a Pin taking as input BMP and an int array
	 */
	private Bitmap colorifyBitmap(Bitmap src, int[] cola, String fontIndex, boolean drawText) {
		Bitmap bmOut = BitmapUtil.colorifyBitmap(src, cola);
		if (drawText)
			bmOut = drawTextToBitmap(bmOut, fontIndex);
		return bmOut;
	}

	/**
	 * Method which gets a gText as the parameter (String) related with a FONT
	 * String and then draw the String on the Bitmap
	 */
	public Bitmap drawTextToBitmap(Bitmap bitmap, String gText) {
		// The input may be immutable, so drawing happens on a mutable copy. Without a config,
		// ARGB_8888 is used for the copy.
		Bitmap.Config bitmapConfig = bitmap.getConfig();
		// set default bitmap config if none
		if (bitmapConfig == null) {
			bitmapConfig = Bitmap.Config.ARGB_8888;
		}
		// resource bitmaps are imutable,
		// so we need to convert it to mutable one
		bitmap = bitmap.copy(bitmapConfig, true);

		Canvas canvas = new Canvas(bitmap);

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// text color - white
		paint.setColor(Color.WHITE);
		paint.setTextSize(22);
		paint.setTypeface(webFont);
		// draw text to the Canvas center
		int x = ((bitmap.getWidth() - 22) / 2);
		// The glyph is drawn near the center, with y as the text baseline. For example, an 80x100
		// pin gives x=29 and y=51.
		int y = ((bitmap.getHeight() + 2) / 2);

		if (Utils.isNotEmpty(gText)) {
			canvas.drawText(android.text.Html.fromHtml(Utils.getIconCharacter(gText)).toString(), x, y, paint);
		}
		return bitmap;

	}

	private void setScreenMovement(String state, String positionState) {

		if (Utils.isNotEmpty(state)) {
			if (positionState.equalsIgnoreCase("bottom_to_top")) {
				listMapExpantion(state);
				listHolder.startAnimation(bottomToTop);
			} else if (positionState.equalsIgnoreCase("top_to_bottom")) {
				listHolder.startAnimation(topToBottom);
				// In top_to_bottom mode, the layout change waits 450 ms so the slide-out animation
				// can play before the list is hidden. TimerTask runs off the UI thread, hence
				// runOnUiThread.
				Timer mTimer = new Timer();
				mTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								listMapExpantion(state);
							}
						});
						mTimer.cancel();
					}
				}, 450);

			} else if (positionState.equalsIgnoreCase("bottom_to_half")) {
				listHolder.startAnimation(bottomToHalf);
				listMapExpantion(state);
			} else if (positionState.equalsIgnoreCase("top_to_half")) {
				listHolder.startAnimation(topToHalf);
				listMapExpantion(state);
			}

			else if (positionState.equalsIgnoreCase("half_to_top")) {
				listHolder.startAnimation(halfToTop);
				listMapExpantion(state);
			} else {
				listMapExpantion(state);
			}
		}
	}

	/**
	 * View.OnClickListener which manages the buttons: up down and expantion
	 */
	View.OnClickListener upDownLIstener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				if (listHolder != null) {
					// Moving the list/map clears the zoom selection, so the next camera fit resets
					// the zoom buttons.
					zoomBtnClicked = false;
					listHolder.clearAnimation();
					String state = (String) v.getTag();
					// Each control button carries two tags: the default tag names the target
					// layout state, and R.id.id names the slide animation.
					String positionState = (String) v.getTag(R.id.id);
					setScreenMovement(state, positionState);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	};

	/**
	 * Reference to the zoom Button listener; Gettin the KM stored in a Tag into
	 * the button view and pass out the float zoom representation
	 */
	private View.OnClickListener zoomListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				if ((googleMap != null) && (zoomBtnsHolder != null)) {
					if (curMarker != null) {
						curMarker.showInfoWindow();
					}
					zoomBtnClicked = true;
					// In half-screen mode, a zoom press first expands the map to full.
					if (isHalfScreenMap) {
						setScreenMovement("full_map", "top_to_half");
					}
					int kmRadius = (Integer) v.getTag();
					// Only the five radii from getKm (1 to 25 km) are accepted; any other tag
					// value is ignored.
					if ((kmRadius < 1) || (kmRadius > 25)) {
						return;
					}
					float mZoom = getZoom(kmRadius);
					zoomToMyLocation(mZoom);
					// change the Background to be the Pressed one.
					for (int i = 0; i < zoomBtnsHolder.getChildCount(); i++) {
						// Zoom buttons are given ids i + 1 in setZoomButtons, so child i is the
						// clicked one when its id is i + 1.
						if (v.getId() != (i + 1)) {
							resetZoomButtonBg(i);
						} else {
							// The default tag holds the km radius, and the R.id.id tag holds the
							// pressed background for this button.
							v.setBackgroundDrawable((GradientDrawable) v.getTag(R.id.id));

						}
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	};

	/** Creates the five zoom buttons, each one holding its Km radius as tag */
	private void setZoomButtons() {
		try {
			if (zoomBtnsHolder != null) {
				LinearLayout.LayoutParams zoomBtnParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
				Typeface font = null;
				if (IPConstants.app_settings.containsKey("app_std_booking_texts_font_bold")) {
					font = Typeface.createFromAsset(getAssets(), "fonts/" + IPConstants.app_settings.get("app_std_booking_texts_font_bold"));
				}
				// The count of five must match resetAllZoomButtons and resetZoomButtonBg, which
				// assume exactly five children. Indices 0 and 4 get the rounded ends.
				for (int i = 0; i < 5; i++) {
					Button zoomBtn = new Button(getActivity());
					zoomBtn.setId(i + 1);
					zoomBtn.setSingleLine();
					int km = getKm(i);
					zoomBtn.setTag(km);
					zoomBtn.setText(km + " Km");
					zoomBtn.setTextColor(Color.WHITE);
					zoomBtn.setTextSize(13f);
					zoomBtn.setTypeface(font);
					zoomBtn.setPadding(0, 5, 0, 5);
					zoomBtn.setGravity(Gravity.CENTER);
					zoomBtn.setSoundEffectsEnabled(false);
					zoomBtn.setLayoutParams(zoomBtnParams);
					zoomBtn.setOnClickListener(zoomListener);
					// first and last buttons are rounded; the pressed
					// background is kept as tag
					if (i == 0) {
						zoomBtn.setBackgroundDrawable(gdDefaultRoundedLeft);
						zoomBtn.setTag(R.id.id, gdPressedRoundedLeft);
					} else if (i == 4) {
						zoomBtn.setBackgroundDrawable(gdDefaultRoundedRight);
						zoomBtn.setTag(R.id.id, gdPressedRoundedRight);
					} else {
						zoomBtn.setBackgroundDrawable(gdDefault);
						zoomBtn.setTag(R.id.id, gdPressed);
					}
					zoomBtnsHolder.addView(zoomBtn);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Index 0..4 maps to 1, 2, 5, 10 and 25 km. Any other index gives 0, which zoomListener
	 * rejects.
	 */
	private int getKm(int i) {
		int km = 0;
		switch (i) {
		case 0:
			km = 1;
			break;
		case 1:
			km = 2;
			break;
		case 2:
			km = 5;
			break;
		case 3:
			km = 10;
			break;
		case 4:
			km = 25;
			break;
		}

		return km;
	}

	/**
	 * Value mapping Zoom/Kilometers
	 */
	private float getZoom(int i) {

		// Radii that are not listed fall back to 14.79, the same value used for 1 km.
		float zoom = 14.79f;
		switch (i) {
		case 1:
			zoom = 14.79f;
			break;
		case 2:
			zoom = 13.5f;
			break;
		case 5:
			zoom = 12.6f;
			break;
		case 10:
			zoom = 11.2f;
			break;
		case 25:
			zoom = 9.8f;
			break;
		}

		return zoom;
	}

	/** Zooms to the current location with the zoom magnitude passed in */
	private void zoomToMyLocation(float zoom) {
		if (googleMap != null) {
			googleMap.moveCamera(CameraUpdateFactory.newLatLng(curLatLng));
			googleMap.animateCamera(CameraUpdateFactory.zoomTo(zoom), 1500, null);
		}

	}

	/** RESET ALL THE ZOOM BUTTONS AND SET THE DEFAULT BACKGROUND */
	private void resetAllZoomButtons() {
		// Resetting is skipped while a zoom button is selected, or unless exactly five buttons
		// exist.
		if ((zoomBtnsHolder == null) || zoomBtnClicked || (zoomBtnsHolder.getChildCount() != 5)) {
			return;
		}
		for (int i = 0; i < zoomBtnsHolder.getChildCount(); i++) {
			resetZoomButtonBg(i);
		}
	}

	/** RESET ONE ZOOM BUTTON AND SET THE DEFAULT BACKGROUND */
	private void resetZoomButtonBg(int index) {
		try {
			if ((zoomBtnsHolder != null) && (index > -1) && (index < 5)) {
				View zoomBtn = zoomBtnsHolder.getChildAt(index);
				if (zoomBtn != null) {
					switch (index) {
					case 0:
						zoomBtn.setBackgroundDrawable(gdDefaultRoundedLeft);
						break;
					case 4:
						zoomBtn.setBackgroundDrawable(gdDefaultRoundedRight);
						break;
					default:
						zoomBtn.setBackgroundDrawable(gdDefault);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/** Load statically the animations */
	private void loadAnims() {
		try {
			topToBottom = AnimationUtils.loadAnimation(getActivity(), R.anim.slow_slide_top_to_bottom);
			bottomToTop = AnimationUtils.loadAnimation(getActivity(), R.anim.slow_slide_bottom_to_top);
			bottomToHalf = AnimationUtils.loadAnimation(getActivity(), R.anim.slow_slide_bottom_to_half);
			topToHalf = AnimationUtils.loadAnimation(getActivity(), R.anim.slow_slide_top_to_half);
			halfToTop = AnimationUtils.loadAnimation(getActivity(), R.anim.slow_slide_half_to_top);
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}

	}

	/** Creates GradientDrawable for the buttons default and pressed */
	private void loadDrawables() {
		try {
			int defaultBgColor = ColorParser.parseColor(IPConstants.app_settings.get("poi_zoom_button_default_color"));
			int pressedBgColor = ColorParser.parseColor(IPConstants.app_settings.get("poi_zoom_button_pressed_color"));
			int stroke = ColorParser.parseColor(IPConstants.app_settings.get("poi_zoom_button_boarder_color"));
			int radius = 15;
			// default and pressed, no rounded corners
			gdDefault = CustomGradientDrawable.getShapedDrawable(0f, defaultBgColor, stroke, 1, null);
			gdPressed = CustomGradientDrawable.getShapedDrawable(0f, pressedBgColor, pressedBgColor, 1, null);
			// default and pressed rounded left
			gdDefaultRoundedLeft = CustomGradientDrawable.getShapedDrawable(radius, defaultBgColor, stroke, 1, "round_left");

			gdPressedRoundedLeft = CustomGradientDrawable.getShapedDrawable(radius, pressedBgColor, pressedBgColor, 1, "round_left");
			// default and pressed rounded right
			gdDefaultRoundedRight = CustomGradientDrawable.getShapedDrawable(radius, defaultBgColor, stroke, 1, "round_right");

			gdPressedRoundedRight = CustomGradientDrawable.getShapedDrawable(radius, pressedBgColor, pressedBgColor, 1, "round_right");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void setControlLayout() {
		try {
			if (listHolder != null) {
				LinearLayout.LayoutParams controlLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				controlBtnsHolder = new LinearLayout(getActivity());
				controlBtnsHolder.setId(R.id.controlBtnsHolder);
				controlBtnsHolder.setLayoutParams(controlLayoutParams);
				controlBtnsHolder.setOrientation(LinearLayout.HORIZONTAL);
				controlBtnsHolder.setVisibility(View.VISIBLE);
				// A weight sum of 2 with a weight of 1 per button gives each control button half
				// the width.
				controlBtnsHolder.setWeightSum(2f);
				controlBtnsHolder.setBackgroundColor(ColorParser.parseColor("333"));

				if (mRootLayout != null) {
					LinearLayout upperListLayout = (LinearLayout) mRootLayout.findViewById(R.id.upperListLayout);
					upperListLayout.setVisibility(View.VISIBLE);
					upperListLayout.addView(controlBtnsHolder);
				}

				LinearLayout.LayoutParams controlBtnParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
				controlBtnParams.gravity = Gravity.CENTER;
				// 2 Buttons to add: UP/DOWN LIST-MAP MANAGER
				for (int i = 0; i < 2; i++) {
					AwesomeTextView controlBtns = new AwesomeTextView(getActivity());
					if (i == 0) {
						controlBtns.setId(R.id.btnLeft);
						btnLeft = controlBtns;
					} else if (i == 1) {
						controlBtns.setId(R.id.btnRight);
						btnRight = controlBtns;
					}
					controlBtns.setIconColorWithBgState(Color.WHITE, true);
					controlBtns.setIconSize(28);
					controlBtns.setGravity(Gravity.CENTER);
					controlBtns.setPadding(0, 4, 0, 4);
					controlBtns.setLayoutParams(controlBtnParams);
					controlBtns.setOnClickListener(upDownLIstener);
					controlBtnsHolder.addView(controlBtns); // Add View to the
					// Layout
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * ListView/MapView logic positioning and the up/down and map/list initial
	 * setup together with the Map Markers boundaries
	 */
	private void listMapExpantion(String type) {
		// Each state sets the two holders' weights, for example full_map 0.92/0.08, which leaves
		// only the control bar below the map.
		LinearLayout.LayoutParams mapHolderParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.5f);
		LinearLayout.LayoutParams listHolderParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.5f);

		if (type.equalsIgnoreCase("full_map")) {
			// 92% Map Layout
			mapHolderParams.weight = 0.92f;
			mapHolder.setLayoutParams(mapHolderParams);
			mapHolder.setVisibility(View.VISIBLE);
			setMapScreen("full_screen");

			// 8% List Layout (control buttons only)
			listHolderParams.weight = 0.08f;
			listHolder.setLayoutParams(listHolderParams);
			listHolder.setVisibility(View.VISIBLE);

			/** hide the list on FULL-MAP */
			mPullRefreshListView.setVisibility(View.GONE);
			mListView.setVisibility(View.GONE);

			/** BUTTONS MANAGING */
			btnLeft.setIconByKey("icon_up");
			btnRight.setIconByKey("icon_fullup");

			btnLeft.setTag("both");
			btnRight.setTag("full_list");

			btnLeft.setTag(R.id.id, "bottom_to_half");
			btnRight.setTag(R.id.id, "bottom_to_top");

		} else if (type.equalsIgnoreCase("full_list")) {
			// 0% Map Layout 100 % List LISTFULLSIZE (ViewGroup)
			mapHolderParams.weight = 0f;
			mapHolder.setLayoutParams(mapHolderParams);
			mapHolder.setVisibility(View.GONE);

			// 100% List Layout 0 % Map Layout LISTFULLSIZE (ViewGroup)
			listHolderParams.weight = 1.00f;
			listHolder.setLayoutParams(listHolderParams);
			listHolder.setVisibility(View.VISIBLE);

			/** setup the view controllers visible FULL-LIST 1.0f */
			mPullRefreshListView.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.VISIBLE);

			/** BUTTONS MANAGING */
			btnLeft.setIconByKey("icon_down");
			btnRight.setIconByKey("icon_fulldown");

			btnLeft.setTag("both");
			btnRight.setTag("full_map");

			btnLeft.setTag(R.id.id, "top_to_half");
			btnRight.setTag(R.id.id, "top_to_bottom");

		}

		else if (type.equalsIgnoreCase("both")) {

			// 45% Map Layout 55% List Layout
			mapHolderParams.weight = 0.45f;
			mapHolder.setLayoutParams(mapHolderParams);
			mapHolder.setVisibility(View.VISIBLE);
			setMapScreen("half_screen");

			listHolderParams.weight = 0.55f;
			listHolder.setLayoutParams(listHolderParams);
			listHolder.setVisibility(View.VISIBLE);

			/** setup the view controllers visible */
			mPullRefreshListView.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.VISIBLE);

			/** BUTTONS MANAGING */
			btnLeft.setIconByKey("icon_up");
			btnRight.setIconByKey("icon_down");

			btnLeft.setTag("full_list");
			btnRight.setTag("full_map");

			btnLeft.setTag(R.id.id, "half_to_top");
			btnRight.setTag(R.id.id, "top_to_half");

		}

		else if (type.equalsIgnoreCase("first_load")) {
			// 50% Map Layout 50% List Layout HALF-FULLSIZE
			mapHolderParams.weight = 0.50f;
			mapHolder.setLayoutParams(mapHolderParams);
			// First load hides both holders until the map is ready.
			mapHolder.setVisibility(View.GONE);
			listHolderParams.weight = 0.50f;
			listHolder.setLayoutParams(listHolderParams);
			listHolder.setVisibility(View.GONE);
			/** setup the view controllers ATTACHMENT DEFAULT 0.5f */
			mPullRefreshListView.setVisibility(View.GONE);
			mListView.setVisibility(View.GONE);

			/** BUTTONS MANAGING */
			btnLeft.setIcon("f106");
			btnRight.setIcon("f107");

			btnLeft.setTag("full_list");
			btnRight.setTag("full_map");

			btnLeft.setTag(R.id.id, "half_to_top");
			btnRight.setTag(R.id.id, "top_to_half");

		} else if (type.equalsIgnoreCase("map_loaded")) {
			dismissPBar();
			// listMapExpantion() is called when loading the map
			mapHolder.setVisibility(View.VISIBLE);
			listHolder.setVisibility(View.VISIBLE);
			mPullRefreshListView.setVisibility(View.VISIBLE);
			// The list stays hidden here; onPrePostExecute or offlineListView shows it once rows
			// exist.
			mListView.setVisibility(View.GONE);
			controlBtnsHolder.setVisibility(View.VISIBLE);
			listHolder.setAnimationCacheEnabled(true);
		}

	}

	/** Method which sets the GoogleMap views size: half or total */
	@SuppressWarnings("deprecation")
	private void setMapScreen(String screenSize) {
		if (Utils.isNotEmpty(screenSize)) {
			// This does nothing until both a map and marker bounds exist, so calls made before the
			// first populateMapView only reset state later.
			if ((googleMap != null) && (bounds != null)) {
				if (!zoomBtnClicked) {
					resetAllZoomButtons();
				}
				
				if (screenSize.equalsIgnoreCase("half_screen")) {
					// The bounds are fitted into a box one third of the device size, with 30 px
					// padding. For example, 1080x1920 gives 360x640.
					isHalfScreenMap = true;
					// Centered on the markers top - bottom
					cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, (widthDevice / 3), (heightDevice / 3), 30);
					googleMap.animateCamera(cameraUpdate, 2000, null);
				} else {
					isHalfScreenMap = false;
					// The full-screen fit uses the device size minus 60 px wide and 120 px high,
					// with 20 px padding. For example, 1080x1920 gives 1020x1800.
					cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, (widthDevice - 60), (heightDevice - 120), 20);
					googleMap.animateCamera(cameraUpdate, 2000, null);
				}
				
			}
		} else {
			// An empty size string is treated as "full_screen".
			setMapScreen("full_screen");
		}
	}

	/**
	 * Removes the list header when the settings ask for no header
	 */
	private void removeListHeader() {

		if (IPConstants.app_settings.containsKey("app_poi_has_header")) {
			boolean equalsIgnoreCase = IPConstants.app_settings.get("app_poi_has_header").equalsIgnoreCase("no");
			try {
				if (equalsIgnoreCase) {
					int rowSpace = 1;
					if (IPConstants.app_settings.containsKey("app_std_table_row_space")) {
						rowSpace = Integer.parseInt(IPConstants.app_settings.get("app_std_table_row_space"));
					}
					try {
						if ((tableHeader != null) && (mListView != null) && (mListView.getHeaderViewsCount() > 0)) {
							mListView.removeHeaderView(tableHeader);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Only a row space above 1 shifts the list up by that many pixels after the
					// header is removed.
					if (rowSpace > 1) {
						mListView.scrollBy(0, -rowSpace);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	private void showPopup(final LocationsPOIsListActivity ctx) {
		if (ctx != null) {
			Cursor cc;
			try {
				cc = mDatabaseHelper.getPOIsCategory();
				// Create a new CategoryPopup and pass the anchor or
				// view, as well as the Cursor as params.
				window = new CategoryPopup(ctx, cc);
				// On dismiss, filter the POIs by the chosen category
				window.setOnDismissListener(new PopupWindow.OnDismissListener() {

					@Override
					public void onDismiss() {

						if (window != null) {
							try {

								String category_name = window.getCategory();
								Cursor c;
								// Filtering from the popup always reads the local database, even
								// when online, and rebuilds the markers and the adapter from those
								// rows.
								if (Utils.isNotEmpty(category_name)) {
									if (category_name.equalsIgnoreCase(getString(R.string.all_categories))) {
										category_name = "";
									}
									c = mDatabaseHelper.getPOIsFilteredByCategoryName(category_name);
									mOfflineDataSet = converter(c);
									mOnlineDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
									// The server's next page is not filtered: the picked rows get no
									// more pages
									loadMore = false;
									clearMap();
									populateMapView(mOfflineDataSet, "filtered_load");
									poiadapter = new LocationsPOIArrayAdapter(getActivity(), row, mOfflineDataSet, wantGPS, haveNet, gps);
									mListView.setAdapter(poiadapter);
									Utils.manageCursor(c);

								}
							} catch (Exception e) {
								e.printStackTrace();
							}

						}

					}

				});
				Utils.manageCursor(cc);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Builds the info window view of the current-location marker with the
	 * reverse geocoded address
	 */
	private View curMarkerSettings(View markerView) {
		// When there is no fix or no address, the view passed in is returned unchanged.
		if ((markerView != null) && (currentLat != 0) && (currentLng != 0)) {
			try {
				curAddress = reverseGeoCoder.getAddress();
				if (Utils.isNotEmpty(curAddress)) {
					markerView = mLayoutInflater.inflate(R.layout.info_current_location, null);
					TextView ivMarker = (TextView) markerView.findViewById(R.id.ivAddress);
					ivMarker.setVisibility(View.VISIBLE);
					TextView tv = (TextView) markerView.findViewById(R.id.currentPlaceTitle);
					tv.setVisibility(View.GONE);
					tv = (TextView) markerView.findViewById(R.id.currentLocaionAddress);
					tv.setText(curAddress);

					if (IPConstants.app_settings.containsKey("app_std_title_table_size")) {
						tv.setTextSize(Float.valueOf(IPConstants.app_settings.get("app_std_title_table_size")));
					}
					if (IPConstants.app_settings.containsKey("app_std_title_table_color")) {
						tv.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_title_table_color")));
					}
					if (IPConstants.app_settings.containsKey("app_std_title_table_font_android")) {
						Typeface tvTitleTypeface = Typeface.createFromAsset(getAssets(), "fonts/" + IPConstants.app_settings.get("app_std_title_table_font_android"));
						tv.setTypeface(tvTitleTypeface);
					}

					TextView ivDisclosure = (TextView) markerView.findViewById(R.id.disclosure_icon);
					ivDisclosure.setVisibility(View.GONE);
					if (webFont != null) {
						ivMarker.setTypeface(webFont);
						ivMarker.setTextColor(0xff888888);
						ivMarker.setTextSize(20);
						ivMarker.setText(android.text.Html.fromHtml(Utils.getIconCharacter("f041")));
						if (ivDisclosure.getVisibility() == View.VISIBLE) {
							ivDisclosure.setTypeface(webFont);
							ivDisclosure.setTextColor(0xff888888);
							ivDisclosure.setTextSize(20);
							ivDisclosure.setText(android.text.Html.fromHtml(Utils.getIconCharacter("f138")));
						}
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return markerView;

	}

	private void clearMap() {
		// markersList is emptied only together with the map, which keeps the index-0 slot mapping
		// consistent.
		if (googleMap != null) {
			googleMap.clear();
			markersList.clear();
		}
	}

	/**
	 * Set the Ad and related stuffs by retrieving the adMap HashMap
	 */
	@Override
	public void setAd() {

		// This is posted to the UI thread because parseJSON calls it from the background task. An
		// IllegalArgumentException from AdManager hides the ad.
		runOnUiThread(new Runnable() {

			public void run() {
				try {
					adLayout = (RelativeLayout) findViewById(R.id.adsdkContent);
					if (adLayout != null) {
						adLayout.setVisibility(View.GONE); // Hide the layout

						mManager = new AdManager(getActivity(), adMap.get("adv_srv_url"), adMap.get("interstitial_pub_id"), true);

					} else {
						hideAd();
					}
				} catch (IllegalArgumentException e) {
					hideAd();
				}
			}
		});

	}

}
