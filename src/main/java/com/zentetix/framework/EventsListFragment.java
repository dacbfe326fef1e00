/*
 * Shows a pull-to-refresh list of events, filled from a paged REST endpoint, from the local SQLite
 * cache, or from a list handed in through the fragment arguments, with a banner and interstitial
 * ads underneath. The factory methods store arguments; onCreateView reads them, styles the header,
 * footer and list from IPConstants.app_settings, and picks a loading path. EventsRestAsyncTask
 * builds the URL in setupRequest, fetches and runs parseJSON in the background, hands rows to
 * onPrePostExecute on the UI thread, then writes them to the app_events table and deletes the ids
 * the server listed. Flags such as isDataLoading, genericLoad, loadMore and nextDataUrl are shared
 * by the scroll listener, the task and parseJSON, and decide whether a response replaces the list
 * or is appended as a next page.
 */
package com.zentetix.framework;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.adsdk.sdk.Ad;
import com.adsdk.sdk.AdListener;
import com.adsdk.sdk.AdManager;
import com.adsdk.sdk.banner.AdView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.WordUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Of the sectioned-list interface methods, getSectionHeaderView and getSectionedHeaderListData
 * return null and getHeaderRowLayout returns 0, so the list has no sections; the AdListener
 * callbacks drive the interstitial shown by mManager.
 */
public class EventsListFragment extends GenericFragment implements IList,ISectionedList,AdListener{
	
	/**
	 * Category filter for cache queries; it is set to the empty string whenever it matches the
	 * all-categories text, and that empty value is what the database helper receives for "no
	 * filter".
	 */
	private String mCategory = "";
	private String mPageTitle = "";
	/**
	 * Sent as the category parameter of every request, URL-encoded in setupRequest, with null
	 * turned into an empty string by StringUtils.defaultString.
	 */
	private String category_name;
	
	private LayoutInflater mInflater;
	/**
	 * Static, so it is shared by all instances. onCreateView sets it from this fragment's
	 * arguments before reading it.
	 */
	private static boolean hasTabData = false;
	/**
	 * The pull-to-refresh wrapper; mListView is its inner refreshable view and receives the
	 * header, footer, adapter and listeners.
	 */
	private PullToRefreshListView mPullRefreshListView;
	private ListView mListView;
	/**
	 * Rebuilt on a first load or refresh and appended to on a next page; offline paths also
	 * replace it.
	 */
	private EventsArrayAdapter mEventsArrayAdapter;
	/**
	 * Taken from the tab map's request_type entry; it stays empty without one and is sent with
	 * each request and to the detail screen.
	 */
	private String request_type = "";
	/**
	 * row holds the layout id from getRowLayout and is passed to every adapter this fragment
	 * builds.
	 */
	private int position, row;
	/**
	 * Stays empty unless the fragment was made with tab arguments; doInBackground uses its size to
	 * choose between the tab query and the category query when offline.
	 */
	private ConcurrentHashMap<String, String> mTabMap = new ConcurrentHashMap<String, String>();
	/**
	 * In single mode it holds concurrent copies of the handed-in rows; the offline branch of
	 * doInBackground overwrites it with the cached query result.
	 */
	private CopyOnWriteArrayList<ConcurrentHashMap<String,String>> mDataSource = new CopyOnWriteArrayList<ConcurrentHashMap<String,String>>();	
	private ArrayList<HashMap<String,String>> mSafeDataSource = new ArrayList<HashMap<String,String>>();	
	/**
	 * Compared with equalsIgnoreCase, so the capitalization applied by WordUtils does not affect
	 * matches against mCategory.
	 */
	private String seeAll = "";
	private int tintColor;
	/**
	 * The first-load or refresh request; it is cancelled before a replacement starts and again in
	 * onDestroy.
	 */
	private EventsRestAsyncTask eventAsyncTask;
	/**
	 * True only when the launching intent carries has_distance equal to "yes" ignoring case; it is
	 * passed to each adapter.
	 */
	private boolean wantGPS;
	private GPSTracker gps;
	/**
	 * Progress footer shown while a next page loads; it is detached once the last page has
	 * arrived.
	 */
	private LinearLayout tableFooter;
	private TextView mPBarTextView, tvFooterDate;
	

	private int sepColor;
	/**
	 * The next-page request, kept apart from eventAsyncTask so a page load and a refresh can each
	 * be cancelled on their own.
	 */
	private EventsRestAsyncTask loadMoreTask;

	/**
	 * The presence of the tabMap key is what later puts the fragment in tab mode; pageTitle must
	 * be non-null because toString is called on it.
	 */
	public static EventsListFragment newInstance(ConcurrentHashMap<String,String> tabMap, int position, String category, CharSequence pageTitle, String categoryName) {
		EventsListFragment pageFragment = new EventsListFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("position", position); 
		bundle.putString("category", category);
		bundle.putString("category_name", categoryName);
		bundle.putString("page_title", pageTitle.toString());
		bundle.putSerializable("tabMap", tabMap);
		// Set before setArguments; onCreateView sets it again from this fragment's arguments.
		hasTabData = true;
		pageFragment.setArguments(bundle);
		return pageFragment;
	}
	
	/**
	 * No tabMap key is stored, so onCreateView takes the single-list path with position 0;
	 * page_title is not stored either, so mPageTitle ends up null in this mode.
	 */
	public static EventsListFragment newSingleInstance(ArrayList<HashMap<String, String>> dataSource, String category, String categoryName) {
		EventsListFragment pageFragment = new EventsListFragment();
		Bundle bundle = new Bundle();
		bundle.putString("category", category);
		bundle.putString("category_name", categoryName);
		bundle.putSerializable("data_source", dataSource);
		hasTabData = false;
		pageFragment.setArguments(bundle);
		return pageFragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept for runOnUiThread calls made from the background task and for reading the launching
		// intent.
		mActivity = activity;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.mContext = inflater.getContext();
		mInflater = inflater;
		
		// Read before the null check below, so this line expects arguments to be present.
		category_name = getArguments().getString("category_name");
		
		View layout1 = inflater.inflate(R.layout.events_view_layout2, container, false);	
		
		LinearLayout layout2 = (LinearLayout) layout1.findViewById(R.id.events_body_container);
		
		LinearLayout headerContainer = (LinearLayout) layout1.findViewById(R.id.events_header_container);
		headerContainer.setVisibility(View.GONE);
		
		
		seeAll = WordUtils.capitalize(mContext.getApplicationContext().getResources().getString(R.string.all_categories));
		
		tintColor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_android_menu_tint_color"));
		
		final Bundle bundle = getArguments();
		if (bundle != null) {
			mCategory = bundle.getString("category");
			mPageTitle = bundle.getString("page_title");
			// Tab mode is decided by the key's presence, not by its value, so a null tabMap still
			// selects tab mode and leaves mTabMap empty.
			hasTabData = bundle.containsKey("tabMap");
			if(hasTabData) {
				position = bundle.getInt("position");
				if (null != bundle.getSerializable("tabMap")){
					mTabMap = (ConcurrentHashMap<String, String>) bundle.getSerializable("tabMap");				
				}
				
				if (mTabMap.containsKey("request_type") && null != mTabMap.get("request_type")) {
					request_type = mTabMap.get("request_type");	
				}
			} else {
				position = 0;
				if (null != bundle.getSerializable("data_source")) {
					// Each HashMap is copied into a ConcurrentHashMap, whose put throws
					// NullPointerException on a null key or value, so the handed-in rows must hold
					// none.
					mSafeDataSource = (ArrayList<HashMap<String, String>>) bundle.getSerializable("data_source");
					for (HashMap<String,String> map : mSafeDataSource) {
						ConcurrentHashMap<String,String> ccMap = new ConcurrentHashMap<String, String>();
						for (Map.Entry<String, String> entry : map.entrySet()) {
							ccMap.put(entry.getKey(), entry.getValue());
						}
						mDataSource.add(ccMap);
					}
				}
			}
		}
		
		//set 2nd level arrays
		mDatabaseHelper = SQLiteHelper.getInstance(mContext);
		// Resolved once here and reused by every adapter construction below.
		row = getRowLayout();
		
		if (haveNetConnection()){
			haveNet = true;
		} else {
			haveNet = false;
		}	
		
		intent = mActivity.getIntent();
		// The extra is checked for non-emptiness first so a missing extra leaves wantGPS false
		// instead of failing on equalsIgnoreCase.
		if (intent.hasExtra("has_distance") && Utils.isNotEmpty(intent.getStringExtra("has_distance")) && intent.getStringExtra("has_distance").equalsIgnoreCase("yes")) {
			wantGPS = true;
		}
		// The tracker is always created because setupRequest reads from it whenever has_distance
		// is "yes"; canGetLocation is only called when distances are wanted.
		gps = new GPSTracker(mActivity);
		if (wantGPS) {
			gps.canGetLocation();	
		}
		
		//pull to refresh
		pBarLayout = (LinearLayout) layout1.findViewById(R.id.pBar_layout);
		// The centred progress bar is shown only when a network request is about to start; the
		// offline paths never show it.
		if (haveNet) {
			pBarLayout.setGravity(Gravity.CENTER);
			showPBar();
			mPBarTextView = (TextView) pBarLayout.findViewById(R.id.pBar_text);
			mPBarTextView = CustomProgressBar.setCustomCentertedPBarText(mPBarTextView, mContext);
			pBarLayout = (LinearLayout) CustomProgressBar.setBg(pBarLayout);	
		}

		MemCacheableImageView bgContainer = (MemCacheableImageView) layout1.findViewById(R.id.background_container);
		boolean backgroundLoaded = false;
		// The events background is tried first, then the booking-activities one; when neither key
		// exists or the chosen image fails to load, main_bg is loaded instead.
		if (IPConstants.app_settings.containsKey("app_custom_events_bg")) {
			backgroundLoaded = bgContainer.loadImage(IPConstants.app_settings.get("app_custom_events_bg"), true, null);
		} else if (IPConstants.app_settings.containsKey("app_custom_booking_activities_bg") && !backgroundLoaded) {
			backgroundLoaded = bgContainer.loadImage(IPConstants.app_settings.get("app_custom_booking_activities_bg"), true, null);
		}
		if (!backgroundLoaded) {
			bgContainer.loadImage(IPConstants.app_settings.get("main_bg"), true, null);
		}
		bgContainer.setScaleType(SCALE_CENTER_CROP);
		
		int headerLeftMargin = 0;
		if (IPConstants.app_settings.containsKey("app_std_table_header_left_margin")) {
			// Integer.parseInt throws NumberFormatException on a non-numeric setting, which would
			// stop onCreateView.
			headerLeftMargin = Integer.parseInt(IPConstants.app_settings.get("app_std_table_header_left_margin"));
		}
		
		//Table Header Set and Views
		LinearLayout tableHeader = (LinearLayout) inflater.inflate(R.layout.cc_table_header, null);
		MarqueeTextView tvHeaderTitle = (MarqueeTextView) tableHeader.findViewById(R.id.table_title_header);	
		int bottomPad = 0;	
		String headerParam = "";
		if (Utils.isNotEmpty(IPConstants.app_settings.get("app_std_title_header_alignment"))) {
			headerParam = IPConstants.app_settings.get("app_std_title_header_alignment");
		}				
		tvHeaderTitle.setPadding(headerLeftMargin,0,0,bottomPad);
		if (headerParam.trim().equalsIgnoreCase("left") || headerParam.trim().equalsIgnoreCase("")) {
			// Left or empty alignment adds 13 pixels to the configured margin; a margin of 5 gives
			// a left padding of 18.
			tvHeaderTitle.setPadding(headerLeftMargin+13,0,0,bottomPad);
		}
		tableHeader = CustomTableHeader.alignTableHeader(tableHeader, tvHeaderTitle);

		
		tvHeaderTitle.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_title_header_color")));
		if (IPConstants.app_settings.containsKey("app_std_title_header_uppercase") && IPConstants.app_settings.get("app_std_title_header_uppercase").equalsIgnoreCase("yes")) {
			tvHeaderTitle.setText(IPConstants.app_settings.get("app_std_events_view_title").toUpperCase());
		} else {
			tvHeaderTitle.setText(IPConstants.app_settings.get("app_std_events_view_title"));
		}
		if (IPConstants.app_settings.containsKey("app_std_title_header_font_android")) {
			Typeface tvHeaderTypeface = FontManager.getInstance(mContext).getFont(IPConstants.app_settings.get("app_std_title_header_font_android"));
			tvHeaderTitle.setTypeface(tvHeaderTypeface);
		}
		if (IPConstants.app_settings.containsKey("app_std_title_header_size")) {
			tvHeaderTitle.setTextSize(Float.valueOf(IPConstants.app_settings.get("app_std_title_header_size")));
		}
		// A non-empty leaf_name extra replaces the configured title and is shown as given, without
		// the uppercase option.
		if (Utils.isNotEmpty(intent.getStringExtra("leaf_name"))) {
			tvHeaderTitle.setText(intent.getStringExtra("leaf_name"));
		}
		
		
		mPullRefreshListView = (PullToRefreshListView) layout1.findViewById(R.id.pull_refresh_list);
		// Each pull records the current date and time as the last-updated label and starts a fresh
		// full request through doRequest.
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Update the LastUpdatedLabel
				String label = DateUtils.formatDateTime(EventsListFragment.this.mContext.getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				doRequest();		
			}
		});
	

		mListView = mPullRefreshListView.getRefreshableView();
		mListView.setHeaderDividersEnabled(false);
		mListView.setScrollingCacheEnabled(false);
		
		
		// Added as non-selectable so taps on it are not delivered as item clicks; it is removed
		// again below when app_has_header is not "yes".
		mListView.addHeaderView(tableHeader, null, false);
		
		if (IPConstants.app_settings.containsKey("app_has_header") && IPConstants.app_settings.get("app_has_header").equalsIgnoreCase("yes")){
			if (IPConstants.app_settings.containsKey("app_has_custom_header") && IPConstants.app_settings.get("app_has_custom_header").equalsIgnoreCase("yes")){
				CustomTableHeader.setBackGroundOfTableHeader(mActivity, tableHeader,"events");
			} else {
				CustomTableHeader.setBackGroundOfTableHeader(mActivity, tableHeader, null);
			}				
		} else {
			tableHeader.setVisibility(View.GONE);
			try{
				mListView.removeHeaderView(tableHeader);	
			}catch (Exception e) {
				// ignore
			}				
		}
		
		registerForContextMenu(mListView);
		
		// A missing setting leaves a 1-pixel divider; a separator colour of "clear", or none at
		// all, draws that gap transparent through ColorDrawable(0).
		int rowSpace = 1;
		if (IPConstants.app_settings.containsKey("app_std_table_row_space")) {
			rowSpace = Integer.parseInt(IPConstants.app_settings.get("app_std_table_row_space"));
		} 
		if (IPConstants.app_settings.containsKey("app_std_table_row_separator_color")) {
			if (IPConstants.app_settings.get("app_std_table_row_separator_color").equalsIgnoreCase("clear")) {
				ColorDrawable dividerColor = new ColorDrawable(0); 
				mListView.setDivider(dividerColor);
			} else {
				ColorDrawable dividerColor = new ColorDrawable(ColorParser.parseColor(IPConstants.app_settings.get("app_std_table_row_separator_color"))); 
				mListView.setDivider(dividerColor);								
			}
		} else {
			ColorDrawable dividerColor = new ColorDrawable(0); 
			mListView.setDivider(dividerColor);
		}
		
		mListView.setDividerHeight(rowSpace);
		if (rowSpace>1) {
			mListView.scrollBy(0, rowSpace);
		}						
		RelativeLayout.LayoutParams listLayParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		// Placing the list above the ad container keeps the banner from covering the last rows.
		listLayParams.addRule(RelativeLayout.ABOVE, R.id.adsdkContent);
		// get is called without containsKey, so app_std_table_full_width must be present or this
		// line throws.
		if (IPConstants.app_settings.get("app_std_table_full_width").equalsIgnoreCase("yes")) {
			listLayParams.setMargins(0, 0, 0, 0);	
			mPullRefreshListView.setPadding(0, 0, 0, 0);
		} else {
			listLayParams.setMargins(10, 10, 10, 10);
			mPullRefreshListView.setPadding(1, 1, 1, 5);
		}
		
		mPullRefreshListView.setLayoutParams(listLayParams);
		
		if (!IPConstants.app_settings.get("app_std_table_full_width").equalsIgnoreCase("yes")) {
			// 0x000000 has a zero alpha byte, so "clear" colours become fully transparent rather
			// than black.
			int box_border_color = 0x000000;
			if (!IPConstants.app_settings.get("app_std_box_border_color").equalsIgnoreCase("clear")) {
				box_border_color = ColorParser.parseColor(IPConstants.app_settings.get("app_std_box_border_color"));
			}
			int bg_table_color = 0x000000;
			if (!IPConstants.app_settings.get("app_std_bg_table_color").equalsIgnoreCase("clear")) {
				bg_table_color = ColorParser.parseColor(IPConstants.app_settings.get("app_std_bg_table_color"));
			}					
			String border_radius_s = IPConstants.app_settings.get("app_std_border_radius");
			float radius_val = 0.0f;		
			// A radius that is missing or not a number leaves 0, which gives square corners.
			try {
				radius_val = Float.parseFloat(border_radius_s);
			} catch (Exception e) {
				//ignore
			}
			// The shaped drawable uses a 2-pixel border and rounds only the top corners.
			GradientDrawable lvBg = CustomGradientDrawable.getShapedDrawable(radius_val, bg_table_color, box_border_color, 2, "round_top");
			mListView.setBackgroundDrawable(lvBg);
		} else {
			mListView.setBackgroundColor(0x000000);
		}
		
		//Set Offlineview
		offlineBody = (ErrorView) layout1.findViewById(R.id.eView);
		offlineBody.setVisibility(View.GONE);
		Button button = (Button) offlineBody.findViewById(R.id.tvButtonRetry);
		Animation rotAnim = CustomProgressBar.getAnimation();
		// The footer carries its own rotating progress image and optional date; it is added before
		// the adapter so the scroll listener can show it while a page loads.
		tableFooter = (LinearLayout) mInflater.inflate(R.layout.cc_table_footer, null);
		tableFooter = CustomProgressBar.setPBarLayoutBG(tableFooter, mContext);
		ImageView mPBarImageView = (ImageView) tableFooter.findViewById(R.id.pBar_image);
		Float scale = CustomProgressBar.getPBarScalingFactor("footer");
		mPBarImageView.setBackgroundDrawable(BitmapLoader.getScaledImageDrawable(R.drawable.default_ptr_rotate,scale,mContext));
		
		mPBarTextView = (TextView) tableFooter.findViewById(R.id.pBar_text);
		mPBarTextView = CustomProgressBar.setCustomPBarFooterText(mPBarTextView, mContext);
		tvFooterDate = (TextView) tableFooter.findViewById(R.id.tvUpdateDate);
		// With the key set to "yes" the date text is styled; with the key absent it is hidden; any
		// other value leaves its visibility as inflated.
		if (IPConstants.app_settings.containsKey("app_std_progressbar_date_visibility")) {
			if (IPConstants.app_settings.get("app_std_progressbar_date_visibility").equals("yes")) {
				tvFooterDate = CustomProgressBar.setCustomPBarDateText(tvFooterDate, mContext);
			}
		} else {
			tvFooterDate.setVisibility(View.GONE);
		}
		
		tableFooter.setGravity(Gravity.CENTER);
		mListView.addFooterView(tableFooter, null, false);
		if (rotAnim != null) {
			mPBarImageView.startAnimation(rotAnim);
		} 
		
		mListView.setSelector(R.drawable.list_selector);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,int totalItemCount) {
				// When every row fits on screen there is nothing to page into, so the footer is
				// hidden.
				if (visibleItemCount == totalItemCount) {
					tableFooter.setVisibility(View.INVISIBLE);
				}
	            // True once the last row is reached: first 12, visible 8, total 20 gives 21 > 20,
	            // while first 11 gives 20 > 20 and stays false. The totals include the header and
	            // footer rows.
	            boolean isLoadMore = firstVisibleItem + 1 + visibleItemCount > totalItemCount;

	            // A next page is requested only during an actual scroll, never while idle, and
	            // never while another load is running.
	            if(isLoadMore && !isDataLoading && mCurrentScrollState != SCROLL_STATE_IDLE) {
	            	// Clearing genericLoad makes onPrePostExecute append to the adapter and makes
	            	// parseJSON skip the deleted list.
	            	genericLoad = false;
	            	try{
						if (loadMore && haveNetConnection()) {
							haveNet = true;
						    try{
						    	Calendar cal = Calendar.getInstance(getActivity().getApplication().getResources().getConfiguration().locale);
				    		    tvFooterDate.setText(TimeDateUtils.formatWithLocale2(cal.getTime()));
							    // A missing next URL or the "EOF" marker means there are no
							    // further pages, so nothing starts and isDataLoading stays false.
							    if (Utils.isNotEmpty(nextDataUrl) && !nextDataUrl.equalsIgnoreCase("EOF")) {
									isDataLoading = true;
									if(loadMoreTask != null) {
										loadMoreTask.cancel(true);
									}
									// The next URL from the server lacks the request type and
									// date, so both are appended, the date being today's.
									String newNextUrl = nextDataUrl + "&request_type="+request_type+"&date="+TimeDateUtils.getDateToday();
									loadMoreTask = new EventsRestAsyncTask(request_type,false);
									loadMoreTask.run(newNextUrl);
								}
							    tableFooter.setVisibility(View.VISIBLE);
						    } catch(RejectedExecutionException e) {
						    	// Resetting the flag when the executor refuses the task lets a
						    	// later scroll try again.
						    	isDataLoading = false;
						    	tableFooter.setVisibility(View.INVISIBLE);
						    } catch (Exception e) {
						    	tableFooter.setVisibility(View.INVISIBLE);
						    }
						} else {
							haveNet = false;
							tableFooter.setVisibility(View.INVISIBLE);
						}
	            	}catch(IllegalStateException e){
	            		e.printStackTrace();
				    	tableFooter.setVisibility(View.INVISIBLE);
	            	}
	            } 
				
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Stored so onScroll can tell a user scroll from layout passes that report an idle
				// state.
				mCurrentScrollState = scrollState;
			}
		});
		mListView.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				int pos = NumberUtils.safeLongToInt(id);
				try {
					// Rows whose view carries no uniqueid tag are ignored; tagged rows open the
					// detail screen with the request type and ad settings.
					String uniqueID = (String) view.getTag(R.id.uniqueid);	
					if (StringUtils.isNotEmpty(uniqueID)){
						Intent intent = new Intent(mContext,EventDetailActivity.class);
						intent.putExtra("uniqueid", uniqueID);
						intent.putExtra("request_type", request_type);
						intent.putExtra("adMap", adMap);
						startActivity(intent);
						// The third flag from getAdBooleans decides whether an interstitial is
						// requested, with 2000 passed as its delay, after the detail screen opens.
						if (adBools[2] && mManager!=null) {
							mManager.requestAdAndShow(2000);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		// Kept hidden until a result or cached rows arrive, so the empty list never shows behind
		// the progress bar.
		mListView.setVisibility(View.GONE);
		if (haveNetConnection()){
			// Tab mode goes straight to the network. Single mode shows the handed-in rows when the
			// category is the all-categories value and otherwise reads the category from the
			// cache.
			if (hasTabData) {
				// case there is a tab to deal with
				haveNet=true;
				genericLoad = true;
				if (genericLoad && !isDataLoading) { //Procura entradas novas na db remota
					if(eventAsyncTask != null) {
						eventAsyncTask.cancel(true);
						eventAsyncTask = null;
					}
					isDataLoading = true;
					eventAsyncTask = new EventsRestAsyncTask(request_type,false);
					eventAsyncTask.run(eventAsyncTask.setupRequest());
				}
			} else {
				if (Utils.isNotEmpty(mCategory)) {
					if (mCategory.equalsIgnoreCase(seeAll)){
						populateListView(mDataSource);
						for (ConcurrentHashMap<String, String> concurrentHashMap : mDataSource) {
							// Recording the handed-in rows as online data keeps mOnlineDataSet in
							// step with what the list shows.
							mOnlineDataSet.add(concurrentHashMap);
						}
					} else {
						offlineListView2();							
					}
				} else {
					offlineListView2();
				} 
			}
		}  else {
			haveNet = false;
			// Offline, the cache is read only when no handed-in rows exist; tab mode uses the tab
			// query and single mode the category query.
			if (mDataSource==null || mDataSource.size()<=0) {
				if (hasTabData) {
					offlineListView();
				} else {
					offlineListView2();
				}
			}
		}			

		adLayout = (RelativeLayout) layout1.findViewById(R.id.adsdkContent);
		
		// Runs in every mode, so in tab mode it cancels the task started just above and starts a
		// new one, and in single mode a network result later replaces the list shown so far.
		doRequest();
		return layout1;
	}
	
	/**
	 * Full reload used on create and on pull: it cancels the running request, refreshes haveNet,
	 * clears push extras and marks the load as pull-triggered, so offline fallbacks show the
	 * offline toast. genericLoad true makes the result replace the list and lets the response's
	 * deleted ids through.
	 */
	private void doRequest() {
		genericLoad = true;
		if(eventAsyncTask != null) {
			eventAsyncTask.cancel(true);
			eventAsyncTask = null;
		}
		dismissPBar();
		if (haveNetConnection()){
			haveNet = true;
		} else {
			haveNet = false;
		}
		removePushExtras();
		ptrTriggered = true;
		isDataLoading = true;
		eventAsyncTask = new EventsRestAsyncTask(request_type,false);
		eventAsyncTask.run(eventAsyncTask.setupRequest());
	}
	
	@Override
	public void offlineListView() {
		try {
			dismissPBar();
			mPullRefreshListView.onRefreshComplete();
			
			// Unlike seeAll, this compares against the raw string resource, so the all-categories
			// value becomes an empty filter here as well.
			if (mCategory.equalsIgnoreCase(getString(R.string.all_categories))) {
				mCategory = "";
			}
			Cursor c = mDatabaseHelper.getStepWiseEvents(mTabMap,mCategory);
			if (c != null) {
				if (c.getCount() > 0) {
					
					if(mEventsArrayAdapter != null) {
						mEventsArrayAdapter.clear();
						mEventsArrayAdapter = null;
					}
					
					mOfflineDataSet = converter(c);
					mEventsArrayAdapter = new EventsArrayAdapter(mContext, row, mOfflineDataSet,wantGPS,haveNet,gps,mPageTitle);				
					mListView.setAdapter(mEventsArrayAdapter);
					mListView.setVisibility(View.VISIBLE);
				} else {
					mListView.setVisibility(View.GONE);
					handleErrorInFragment("noevents");
				}
				Utils.manageCursor(c);
			}
		} catch (Exception e) {
			e.printStackTrace();
			handleErrorInFragment("nonet");
		}			
	}
	
	/**
	 * Shows cached events for the current category. haveNet is forced false first so the adapter
	 * built here treats its rows as offline. With a null mCategory the cursor stays null and the
	 * getCount call throws, which the catch turns into the noevents error.
	 */
	public void offlineListView2() {
		haveNet=false;
		Cursor c = null;
		try {							
			if (mCategory != null) {
				if (mCategory.equalsIgnoreCase(getString(R.string.all_categories))) {
					mCategory = "";
				}						
				c = mDatabaseHelper.getFilteredEvents(mCategory);
			} 
			if (c.getCount() > 0) {
				// converter runs twice on the same cursor, so mOfflineDataSet and the adapter each
				// receive their own converted list.
				mOfflineDataSet = converter(c);
				mEventsArrayAdapter = new EventsArrayAdapter(mActivity, row, converter(c), wantGPS, haveNet, gps, mPageTitle);
				mListView.setAdapter(mEventsArrayAdapter);
				// The footer is detached only when it is already gone and no further pages are
				// expected; otherwise it stays for paging.
				if (tableFooter.getVisibility() == View.GONE) {
					if (!loadMore) {
						try {
							mListView.removeFooterView(tableFooter);	
						} catch (Exception e) {
							//ignore
						}										
					}
				}
				mListView.setVisibility(View.VISIBLE);
				if (ptrTriggered) {
					showOfflineToast();
				}
			} else {
				mListView.setVisibility(View.GONE);
				handleErrorInFragment("noevents");
			}
		} catch (Exception e) {
			mListView.setVisibility(View.GONE);
			handleErrorInFragment("noevents");
			e.printStackTrace();
		}
		// Runs after the try block so the cursor is handed to manageCursor on success and on
		// failure alike.
		Utils.manageCursor(c);
		dismissPBar();
		mPullRefreshListView.onRefreshComplete();				
	}

	@Override
	public void populateListView(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSource) {
		haveNet=false;
		try {
			if (dataSource != null ) {
				if (dataSource.size() > 0) {
					mEventsArrayAdapter = new EventsArrayAdapter(mActivity, row, dataSource, wantGPS, haveNet, gps , mPageTitle);
					mListView.setAdapter(mEventsArrayAdapter);
					if (tableFooter.getVisibility() == View.GONE) {
						if (!loadMore) {
							try {
								mListView.removeFooterView(tableFooter);	
							} catch (Exception e) {
								//ignore
							}										
						}
					}
					mListView.setVisibility(View.VISIBLE);
					if (ptrTriggered) {
						showOfflineToast();
					}
				} else {
					mListView.setVisibility(View.GONE);
					handleErrorInFragment("noevents");
				}
				dismissPBar();
				mPullRefreshListView.onRefreshComplete();
			}
		} catch (Exception e) {
			e.printStackTrace();
			mListView.setVisibility(View.GONE);
			handleErrorInFragment("noevents");
		}
	}

	/**
	 * Each instance runs one URL: run executes doInBackground, which hands results to
	 * onPrePostExecute on the UI thread. The request_type field shadows the fragment's field of
	 * the same name.
	 */
	private class EventsRestAsyncTask extends AsyncTask {
		String request_type = "";
		EventsRestAsyncTask(String request_type, boolean genericLoad) {
			super(mContext,false);
			this.request_type = request_type;
		}
		
		@Override
		protected Void doInBackground(String ... urls) {
			Log("URL CALLED FRAGMENT: " + urls[0]);
			try {
				if (haveNet) {
					final CopyOnWriteArrayList<ConcurrentHashMap<String,String>> mDataSet = parseJSON(queryRESTurl(mActivity, urls[0], offlineBody, pBarLayout));	
		  			if (mActivity != null) {
						mActivity.runOnUiThread(new Runnable(){
							@Override
							public void run(){
								onPrePostExecute(mDataSet);	//DataSource Populate & ArrayAdapter Set
							}
						});
						mDatabaseHelper.createOrUpdate(mDataSet, null, "app_events", "NO");
						mDatabaseHelper.deleteData(mDeleteSet, "app_events");
		  			}					
				} else {
					if (mActivity != null) {
						Cursor events2 = (mTabMap == null || mTabMap.size() == 0) ? mDatabaseHelper.getFilteredEvents(mCategory) : mDatabaseHelper.getStepWiseEvents(mTabMap, mCategory);
						// Offline, the cached events for this tab or category are shown. An empty result falls back to
						// the category query when there is no tab map, and to the tab query
						// otherwise.
						mDataSource = Utils.parseDataFromCursor(events2);
						
						mActivity.runOnUiThread(new Runnable(){
							@Override
							public void run(){
								dismissProgressDialog(mProgressDialog);
								// Cached rows go through the same path as a network result; with
								// none, the matching offline view shows its noevents error.
								if (mDataSource != null && mDataSource.size() > 0) {
									onPrePostExecute(mDataSource);
								} else {
									if (mTabMap == null || mTabMap.size() == 0) {
										offlineListView2();
									} else {
										offlineListView();
									}										
								}
							}
						});
					}
				}
			} catch (Exception e){
				e.printStackTrace();
				// handleErrorInFragment posts to the UI thread, so it is safe to call from this
				// background method.
				handleErrorInFragment("nonet");
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void unusedresult) {
			super.onPostExecute(unusedresult);

		}
		
		@Override
		public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {
			try {
				if (result != null) {
					if (result.size()>0) {
						// A first load or a refresh drops the old adapter; a next page is added
						// to it.
						if (mEventsArrayAdapter != null && genericLoad) {
							mEventsArrayAdapter.clear();
							mEventsArrayAdapter = null;
						}						
						if (mEventsArrayAdapter == null) {
							mEventsArrayAdapter = new EventsArrayAdapter(mContext, row, result, wantGPS, haveNet, gps, mPageTitle);
						} else {
							for (ConcurrentHashMap<String,String> item : result) {
								mEventsArrayAdapter.add(item);
							}
						}						
						mListView.setAdapter(mEventsArrayAdapter);
						getActivity().runOnUiThread(new Runnable(){
							@Override
							public void run(){
								mEventsArrayAdapter.notifyDataSetChanged();
							}
						});
						if (loadMore) {
							// After a page is appended, the selection moves nine rows back from
							// the end; with 30 items it goes to position 21, near where the
							// previous page ended.
							mListView.setSelection(mEventsArrayAdapter.getCount() - 9);
						}						
						// On the last page the selection jumps to the final row.
						if (nextDataUrl.equalsIgnoreCase("EOF")) {
							mListView.setSelection(mEventsArrayAdapter.getCount() - 1);
						}
						if (!loadMore) {
							tableFooter.setVisibility(View.INVISIBLE);	
							if (genericLoad) {
								mListView.setSelection(0);
							}														
						}
					} else {
						mListView.setVisibility(View.GONE);
						dismissPBar();
					}
				}
				mPullRefreshListView.onRefreshComplete();
				dismissPBar();
				mListView.setVisibility(View.VISIBLE);
				// Once the footer is invisible and no more pages are expected, it is detached so
				// no empty footer row remains at the end.
				if (tableFooter!=null && mListView!=null && tableFooter.getVisibility()==View.INVISIBLE && !loadMore && mListView.getFooterViewsCount()>0) {
					try {
						mListView.removeFooterView(tableFooter);
					} catch (Exception e) {
						//ignore
					}
				}
				if (mListView != null) {
					// Every successful update re-creates the ad manager and banner through setAd.
					setAd(mListView);
				}
			} catch (Exception e) {
				handleErrorInFragment("noevents");
				e.printStackTrace();
			}
			dismissProgressDialog(mProgressDialog);
			isDataLoading = false;
		}
		@Override
		public String setupRequest() {
			String s;
			try {
				double lat = 0.0, lng = 0.0;
				if (Utils.isNotEmpty(intent.getStringExtra("has_distance")) && intent.getStringExtra("has_distance").equalsIgnoreCase("yes")) {
					lat = gps.getLatitude();
					lng = gps.getLongitude();
				}
				String URL_EXT = "&lat=" + URLEncoder.encode(new StringBuilder().append(lat).toString(), "UTF-8")
						+ "&lng=" + URLEncoder.encode(new StringBuilder().append(lng).toString(),"UTF-8");
				// A null category or one matching the all-categories text is stored as empty for
				// the cache queries that follow.
				if (null != mCategory) {
					if (mCategory.equalsIgnoreCase(seeAll)) {
						mCategory = "";
					}
				} else {
					mCategory = "";
				}															
				String categoryUTF = URLEncoder.encode(StringUtils.defaultString(category_name), "UTF-8");
				if (mActivity != null && intent != null ) {
					// location_id is appended only for internal links that carry a non-empty one,
					// and it is appended without URL encoding.
					if (intent.getBooleanExtra("isInternalLink", false)) {
						String location_id = intent.getStringExtra("location_id");	
						if (Utils.isNotEmpty(location_id)) {
							return getBaseUrl("getevents") + "&date=" + TimeDateUtils.getDateToday() + "&request_type=" + request_type + "&category=" + categoryUTF + "&location_id=" + location_id + URL_EXT;
						}
					}
				}
				return getBaseUrl("getevents") + "&date=" + TimeDateUtils.getDateToday() + "&request_type=" + request_type + "&category=" + categoryUTF + URL_EXT;					
						
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				handleErrorInFragment("nonet");
				// After reporting the nonet error, this marker string is returned in place of a
				// URL.
				s = "ERROR IN URL SETTINGS";
			}						
			return s;
		}		
	}
	
	@Override
	public int getRowLayout() {
		return R.layout.events_list_row2;
	}
	
	@Override
	public View getSectionHeaderView(String objTitle) {
		return null;
	}

	@Override
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parseJSON(String jsonTxt) {
		JSONArray mJSONData = null, mJSONDelete = null;
		JSONObject innerJObject, jObject;
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSetJSON = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		
		try{
			jObject = new JSONObject(jsonTxt);
			Iterator<?> keys = jObject.keys();
			while(keys.hasNext()){
				String currentKey = (String)keys.next();
				if (currentKey.equals("data")) {
					mJSONData = jObject.getJSONArray("data");
					for (int i = 0; i < mJSONData.length(); i++){
						innerJObject = mJSONData.getJSONObject(i);
						Iterator<?> innerKeys = innerJObject.keys();
						ConcurrentHashMap<String,String> dataMap = new ConcurrentHashMap<String, String>();
						while(innerKeys.hasNext()){
							String currentInnerKey = (String)innerKeys.next();
							dataMap.put(currentInnerKey, innerJObject.optString(currentInnerKey));
						}
						mDataSetJSON.add(dataMap);
			    	}
				} else if (currentKey.equals("adv_settings")) {
					Iterator<?> adJsonKeys;
					JSONObject adJsonObj = jObject.getJSONObject("adv_settings");
					adJsonKeys = adJsonObj.keys();
					while(adJsonKeys.hasNext()) {
						String currentInnerKey = (String)adJsonKeys.next();
						if (Utils.isEmpty(adJsonObj.optString(currentInnerKey))) {
							adMap.put(currentInnerKey, "");
						} else {
							adMap.put(currentInnerKey, adJsonObj.optString(currentInnerKey));
						}
					}
				} else if (currentKey.equals("next")) {
					nextDataUrl = jObject.get("next").toString();
				}
				// Deletions are read only from a first-load or refresh response, not from a next
				// page.
				if (genericLoad && currentKey.equals("deleted")) {
					mJSONDelete = jObject.getJSONArray("deleted");										
					for (int d = 0; d < mJSONDelete.length(); d++) {
						String innerItem = mJSONDelete.optString(d);
						mDeleteSet.add(innerItem);
					}
				}
			}
			sizeLimit = mDataSetJSON.size();
			// Paging continues only when more than nine rows came back and a real next URL exists:
			// ten rows with a next URL set loadMore, nine rows clear it. ptrTriggered is also
			// cleared so later offline fallbacks skip the toast.
			if (sizeLimit > 9 && Utils.isNotEmpty(nextDataUrl) && !nextDataUrl.equalsIgnoreCase("EOF")) {
				loadMore = true;	
				ptrTriggered = false;
			} else {
				loadMore = false;
			}
			for (ConcurrentHashMap<String, String> concurrentHashMap : mDataSetJSON) {
				mOnlineDataSet.add(concurrentHashMap);
			}
			// Recomputed after every response, so the ad flags follow the latest adv_settings
			// received.
			adBools = getAdBooleans(adMap);
			return mDataSetJSON;
		} catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public int getDeviceWidth() {
		// Size of the default display in pixels, measured through the activity's window manager.
		Display display = mActivity.getWindowManager().getDefaultDisplay();
		int width = display.getWidth();  // deprecated
		return width;
	}
	
	@Override
	public int getDeviceHeight() {
		Display display = mActivity.getWindowManager().getDefaultDisplay();
		int height = display.getHeight();  // deprecated
		return height;
	}

	@Override
	public void scaleLogo(ImageView container, Drawable logo) {
		int width = logo.getMinimumWidth();
		int height = logo.getMinimumHeight();
		float scale = (float)(getDeviceWidth()/2.15) / (float)width;
		
		int newHeight = Math.round(height*scale);

		RelativeLayout.LayoutParams logoViewLay = (RelativeLayout.LayoutParams) container.getLayoutParams();
		logoViewLay.height = newHeight;
		logoViewLay.width = (int) Math.round(getDeviceWidth()/2.15);
		logoViewLay.addRule(RelativeLayout.CENTER_VERTICAL,0);
		
		container.setScaleType(ImageView.ScaleType.FIT_CENTER);
		container.setLayoutParams(logoViewLay);
		container.setImageDrawable(logo);
	}
	
	@Override
	public void Log(String msg){
		Logger.logD("TAG", msg);
	}
	
	@Override
	public void onDestroy() {
		if(eventAsyncTask != null) {
			eventAsyncTask.cancel(true);
		}
		if(loadMoreTask != null) {
			loadMoreTask.cancel(true);
		}
		super.onDestroy();
	}

	@Override
	public void resetParams() {
		// Does not apply here
	}
	
	/**
	 * Posts the error view update to the UI thread so background code can call it; nothing happens
	 * when mActivity is null.
	 */
	protected void handleErrorInFragment(final String errorType) {
		if (mActivity != null) {
			mActivity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					EventsListFragment.this.handleExceptions(mListView, offlineBody, pBarLayout, errorType);
				}
			});
		}
	}
	
	@Override
	public void setVariablesForDataSets() {
		//No OP
	}
	
	@Override
	public CopyOnWriteArrayList<SectionListItem> getSectionedHeaderListData(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mJSONData, String sectionKey) {
		// No OP
		return null;
	}
	
	@Override
	public int getHeaderRowLayout() {
		// No OP
		return 0;
	}

	//PUSH METHODS provided by iList
	@Override
	public void startActivityByPush(String activityName) {
		try {
			if (mActivity != null) {
				if(intent.hasExtra("ctrl")) {
					if(intent.hasExtra("section_uniqueid")) {
						final String section_uniqueid = intent.getStringExtra("section_uniqueid");
						if (Utils.isNotEmpty(section_uniqueid)) {
							final Timer mTimer = new Timer();
							mTimer.schedule(new TimerTask() {
								@Override
								public void run() {
									mTimer.cancel();
									if (EventDetailActivity.getEventDetailActivity() == null){
										Intent intent = new Intent(mActivity, EventDetailActivity.class);
										intent.putExtra("uniqueid", section_uniqueid);
										intent.putExtra("request_type", request_type);
										intent.putExtra("adMap", adMap);
										startActivity(intent);
										if (adBools[2] && mManager!=null) {
											mManager.requestAdAndShow(2000);
										}
									}
								}
							}, 450);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Any previous banner is removed before the new one is built from the server URL and banner
	 * publisher id in adMap; any exception hides the ad area.
	 */
	public void onClickShowBanner(View v) {
		try {
			if (mAdView != null) {
				removeBanner();
			}
			
			mAdView = new AdView(mActivity, adMap.get("adv_srv_url"), adMap.get("banner_pub_id"), true, true);
			mAdView.setAdListener(this);
		
			if (adLayout != null && mAdView != null) {
				adLayout.addView(mAdView);
			}
		} catch (Exception e){
			hideAd();
		}
		
	}
	
	/**
	 * Drops the banner view and its reference; without an ad container the reference is kept.
	 */
	private void removeBanner() {
		if (mAdView != null){
			if (adLayout != null) {
				if (mAdView != null) {
					adLayout.removeView(mAdView);
					mAdView = null;
				}
			}
		}
	}
	
	/**
	 * Hides the ad area; setAd makes it visible again on the next successful update.
	 */
	public void hideAd(){
		if (adLayout != null) {
			adLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Only requests the ad; adLoadSucceeded shows it once loading is done.
	 */
	public void onClickShowVideoInterstitial(View view) {
		if(mManager != null && view != null) {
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
		// The loaded check keeps showAd from running for a callback that arrives without a loaded
		// ad.
		if (mManager!= null && mManager.isAdLoaded()) {
			mManager.showAd();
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
	 * Posts to the UI thread, builds a new interstitial manager from adMap and then the banner; an
	 * IllegalArgumentException from either hides the ad area.
	 */
	public void setAd(final View view) {
		if (null != mActivity && view != null) {
			mActivity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					try{
						if (adLayout!=null) {
							adLayout.setVisibility(View.VISIBLE);
							mManager = new AdManager(mActivity, adMap.get("adv_srv_url"), adMap.get("interstitial_pub_id"), true);
							onClickShowBanner(view);
						}
					
					} catch(IllegalArgumentException e) {
						hideAd();
					}
				}
			}); 
		}							
	}
	

}
