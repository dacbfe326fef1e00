/*
 * Base screen for list activities. It reads filter and category extras from the launching intent,
 * then builds a pull-to-refresh list whose header, footer, dividers and box background are styled
 * from IPConstants.app_settings. Setup runs in order: onCreate calls setPtrView, which calls
 * setListView, which calls setListAppearance, which calls addHeaderView and then
 * setListRowDivider. parseJSON turns each server page into row maps and appends them to
 * mOnlineDataSet. It also sets nextDataUrl and loadMore to drive paging. getRowMap and getUniqueId
 * read the online rows first and fall back to the offline rows. Sectioning, header titles, push
 * deep links and the map and back buttons build on the same intent and fields.
 */
package com.zentetix.framework;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.WordUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class is the base class for the List Activities.
 * <p/>
 * To create a list view you have to extend this class.
 */
public abstract class ZenteTixListActivity extends ZenteTixActivity implements
		IList {

	public ImageView mPBarImageView;
	public TextView mPBarTextView;
	
	/**
	 * wantGPS is set to true only when has_distance is "yes", and nothing in this class sets it
	 * back to false. isCategorised and isOneTier are derived from which category extras are
	 * present.
	 */
	protected boolean wantGPS,isCategorised,isOneTier;

	public String categoryName = "", category_id = "", component = "",
			leaf_name = "", break_tree="",
			parent_id = "", nextDataUrl = "";

	public boolean genericLoad = false, loadMore = false,ptrTriggered=false,retryBtnClicked=false;

	/**
	 * Number of rows the last parseJSON call produced, including an error row if one was added. It
	 * decides whether another page is requested.
	 */
	public int sizeLimit;

	public PullToRefreshListView mPullRefreshListView;

	public Animation mRotateAnimation;

	/**
	 * The arrayList data for List and grid.
	 */
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mOfflineDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
	/**
	 * Accumulates rows across pages, because parseJSON appends to it rather than replacing it.
	 * When it is non-empty, row lookups use it instead of mOfflineDataSet.
	 */
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mOnlineDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
	/**
	 * Ids listed under the response key "deleted". They are collected only while loadMore is
	 * false, that is, on a fresh load and not on a follow-up page.
	 */
	public CopyOnWriteArrayList<String> mDeleteSet = new CopyOnWriteArrayList<String>();
	public CopyOnWriteArrayList<String> mGalleryImages = new CopyOnWriteArrayList<String>();

	protected CategoryPopup window;
	public LinearLayout tableHeader, tableFooter;
	public MarqueeTextView tvHeaderTitle;
	public TextView tvFooterDate;
	public String hasDetails = "yes";

	public int mCurrentScrollState, boarder_radius, row;
	/**
	 * Divider height in pixels, read from app_std_table_row_space. It stays 0 when the setting is
	 * absent.
	 */
	protected int rowSpace = 0;

	/**
	 * When true, addHeaderView and addGridViewHeader do nothing, so tableHeader and tvHeaderTitle
	 * stay null.
	 */
	public boolean skipTraditionalHeader=false;
	/**
	 * A subclass can assign another id here before onCreate runs, or assign -1 to skip list setup
	 * entirely.
	 */
	public int ptrId = R.id.pull_refresh_list;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setPtrView reads inherited fields such as in and headerContainer, so it runs only after
		// the superclass onCreate has finished.
		setPtrView(ptrId);
	}

	/**
	 * Any exception is logged and aborts the rest of the setup. For example, a failure before
	 * mPullRefreshListView is assigned leaves that field and mListView unset for later callers.
	 */
	public void setPtrView(int idPtr) {
		if (idPtr != -1) {
			try {
				if (pBarLayout != null)
					showPBar();

				getDefCurrency();
				if (in.hasExtra("component")) {
					component = in.getStringExtra("component");
				}

				if (in.hasExtra("category")) {
					categoryName = in.getStringExtra("category");
				}

				if (in.hasExtra("category_id")) {
					category_id = in.getStringExtra("category_id");
				}

				if (in.hasExtra("parent_id")) {
					parent_id = in.getStringExtra("parent_id");
				}

				if (in.hasExtra("leaf_name")) {
					leaf_name = in.getStringExtra("leaf_name");
				}
				
				if (in.hasExtra("break_tree")) {
					break_tree = in.getStringExtra("break_tree");
				}

				/** true if we need distance from current loc else false */
				if (in.hasExtra("has_distance")
						&& Utils.isNotEmpty(in.getStringExtra("has_distance"))
						&& in.getStringExtra("has_distance")
								.equalsIgnoreCase("yes")) {
					wantGPS = true;
				}
				
				// Presence alone counts here: an extra that is present but empty still marks the
				// list as categorised.
				isCategorised = in.hasExtra("category")
						|| in.hasExtra("category_id")
						|| in.hasExtra("parent_id");
				
				// A one-tier list must be categorised and must also carry a category_type extra.
				isOneTier = (isCategorised && in.hasExtra("category_type")) ? true: false;

				
				/** for map icon */
				if (mappa == null) {
					// The view is looked up only if no earlier code has assigned mappa.
					mappa = (AwesomeTextView) headerContainer.findViewById(R.id.tvbtn_mappa);
				}
				if (mappa != null) {
					mappa.setIconByKey("icon_marker_location");
					mappa.setIconColorByKey(
							"app_std_android_menu_tint_color", true);
					mappa.setIconSize(27);
					// The map button is made visible and wired only for distance lists; otherwise
					// its visibility stays as the layout set it.
					if (wantGPS) {
						mappa.setVisibility(View.VISIBLE);
						mappa.setOnClickListener(mapListener);
					}
				}
				
				/*spinner icon filter*/
				if(spinner==null)
				spinner = (AwesomeTextView) headerContainer
				.findViewById(R.id.tvspinner_filter);

				if (spinner != null) {

					spinner.setIconByKey("icon_category");
					spinner.setIconColorByKey(
							"app_std_android_menu_tint_color", true);
					spinner.setIconSize(24);

				}
				
				// The tracker is created for every list, but location is queried only when wantGPS
				// is set. mapListener reuses this instance.
				gps = new GPSTracker(getActivity());
				if(wantGPS){
					gps.canGetLocation();
				}
				
				mPullRefreshListView = (PullToRefreshListView) findViewById(idPtr);
				mPullRefreshListView.setVisibility(View.VISIBLE);

				LinearLayout.LayoutParams listViewParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
				// This setting must exist, because calling equalsIgnoreCase on a missing value
				// throws NullPointerException. The generic catch below logs that exception and the
				// list is left unconfigured.
				if (IPConstants.app_settings.get("app_std_table_full_width")
						.equalsIgnoreCase("yes")) {
					listViewParams.setMargins(0, 0, 0, 0);
					mPullRefreshListView.setPadding(0, 0, 0, 10);
				} else {
					// Boxed mode insets the list 10 px on each side, so the rounded background
					// drawn by setListRowDivider is visible around it.
					listViewParams.setMargins(10, 10, 10, 10);
					mPullRefreshListView.setPadding(1, 1, 1, 0);
				}

				mPullRefreshListView.setLayoutParams(listViewParams);

				/**
				 * to set ListView Parameters and illustrations
				 */
				mListView = mPullRefreshListView.getRefreshableView();
				// mListView must be assigned before setListView, because addHeaderView and
				// setListRowDivider use the field rather than their parameter.
				setListView(mListView);

			} catch (NumberFormatException e) {
				Logger.logD(ZenteTixListActivity.class.getSimpleName(), e);
			} catch (Exception e) {
				Logger.logD(ZenteTixListActivity.class.getSimpleName(), e);
			}
		}
	}

	/**
	 * This method sets the parameters to List View and Grid View.
	 * 
	 * @param mListView
	 */
	public void setListView(ListView mListView) {
		// Builds the loading footer and starts its spinner immediately. resetFooter is the
		// counterpart that hides the footer and stops the animation.
		if (mListView != null) {
			setListAppearance(mListView);
			mRotateAnimation = CustomProgressBar.getAnimation();

			// The footer is inflated with no parent, so addFooterView below attaches it.
			tableFooter = (LinearLayout) getLayoutInflater().inflate(
					R.layout.cc_table_footer, null);
			tableFooter = CustomProgressBar.setPBarLayoutBG(tableFooter,
					getActivity());

			mPBarImageView = (ImageView) tableFooter
					.findViewById(R.id.pBar_image);
			/** get pBar icon scaling factor */
			Float scale = CustomProgressBar.getPBarScalingFactor("footer");
			mPBarImageView.setBackgroundDrawable(BitmapLoader
					.getScaledImageDrawable(R.drawable.default_ptr_rotate,
							scale, getActivity()));

			mPBarTextView = (TextView) tableFooter
					.findViewById(R.id.pBar_text);
			mPBarTextView = CustomProgressBar.setCustomPBarFooterText(
					mPBarTextView, getActivity());
			
			/** show/hide date on pbar */			
			if (IPConstants.app_settings
					.containsKey("app_std_progressbar_date_visibility")){
				if (IPConstants.app_settings
						.get("app_std_progressbar_date_visibility")
						.equalsIgnoreCase("yes")){
					tvFooterDate = (TextView) tableFooter
							.findViewById(R.id.tvUpdateDate);
					tvFooterDate = CustomProgressBar.setCustomPBarDateText(tvFooterDate,
							getActivity());
					
				}
				
			}else{
				tvFooterDate = (TextView) tableFooter
						.findViewById(R.id.tvUpdateDate);
				if (tvFooterDate != null) {
					tvFooterDate.setVisibility(View.GONE);
				}
				
			}
			tableFooter.setGravity(Gravity.CENTER);
			// The footer is added as non-selectable, so taps on the spinner row are not treated as
			// item clicks.
			mListView.addFooterView(tableFooter, null, false);
			mPBarImageView.startAnimation(mRotateAnimation);

		}
	}

	/**
	 * Only NumberFormatException from the margin or size settings is caught here. Any other
	 * failure propagates to the caller, which is setPtrView's catch in the normal setup path.
	 */
	public void addHeaderView() {

		if (!skipTraditionalHeader) {
			int headerLeftMargin = 0;

			try {

				if (IPConstants.app_settings
						.containsKey("app_std_table_header_left_margin")) {
					headerLeftMargin = Integer.parseInt(IPConstants.app_settings
							.get("app_std_table_header_left_margin"));
				}

				tableHeader = (LinearLayout) getLayoutInflater().inflate(
						R.layout.cc_table_header, null);
				tvHeaderTitle = (MarqueeTextView) tableHeader
						.findViewById(R.id.table_title_header);

				String headerParam = "";

				if (Utils.isNotEmpty(IPConstants.app_settings
						.get("app_std_title_header_alignment"))) {
					headerParam = IPConstants.app_settings
							.get("app_std_title_header_alignment");
				}

				tvHeaderTitle.setPadding(headerLeftMargin, 0, 0, 0);
				// Left or unset alignment adds 13 px to the configured margin. For example, a
				// margin of 5 with alignment "left" gives 18 px of left padding, while "center"
				// keeps 5.
				if (headerParam.trim().equalsIgnoreCase("left")
						|| headerParam.trim().equalsIgnoreCase("")) {
					tvHeaderTitle.setPadding(headerLeftMargin + 13, 0, 0, 0);
				}

				tableHeader = CustomTableHeader.alignTableHeader(tableHeader,
						tvHeaderTitle);

				String color_s = IPConstants.app_settings
						.get("app_std_title_header_color");
				// app_std_title_header_color is read without a presence check, so ColorParser
				// receives whatever value the settings hold.
				int color = ColorParser.parseColor(color_s);
				tvHeaderTitle.setTextColor(color);

				/** set font family of header */
				if (IPConstants.app_settings.containsKey("app_std_title_header_font_android")){
					Typeface tvHeaderTypeface = FontManager.getInstance(mContext).getFont(
							IPConstants.app_settings.get("app_std_title_header_font_android"));
					tvHeaderTitle.setTypeface(tvHeaderTypeface);
				}

				if (IPConstants.app_settings
						.containsKey("app_std_title_header_size")) {

					tvHeaderTitle.setTextSize(Float
							.valueOf(IPConstants.app_settings
									.get("app_std_title_header_size")));
				}

				// The header is added as non-selectable and goes into mListView, which must
				// already be assigned.
				mListView.addHeaderView(tableHeader, null, false);

			} catch (NumberFormatException e) {
				e.printStackTrace();
			}

		}
	}
	
	/**
	 * Grid variant of the header. It has no 13 px alignment offset, the title is stretched to full
	 * width, and the header is added to the container view with the given id instead of to a list.
	 */
	public void addGridViewHeader(int containerid) {

		if (!skipTraditionalHeader) {
			int headerLeftMargin = 0;

			try {

				if (IPConstants.app_settings
						.containsKey("app_std_table_header_left_margin")) {
					headerLeftMargin = Integer.parseInt(IPConstants.app_settings
							.get("app_std_table_header_left_margin"));
				}
				tableHeader = (LinearLayout) getLayoutInflater().inflate(
						R.layout.cc_table_header, null);
				tvHeaderTitle = (MarqueeTextView) tableHeader
						.findViewById(R.id.table_title_header);

				tvHeaderTitle.setPadding(headerLeftMargin, 0, 0, 0);

				LinearLayout.LayoutParams tvHeaderTitleparam=new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				
				tvHeaderTitle.setLayoutParams(tvHeaderTitleparam);

				tableHeader = CustomTableHeader.alignTableHeader(tableHeader,
						tvHeaderTitle);

				String color_s = IPConstants.app_settings
						.get("app_std_title_header_color");
				int color = ColorParser.parseColor(color_s);
				tvHeaderTitle.setTextColor(color);

				/** set font family of header */
				if (IPConstants.app_settings.containsKey("app_std_title_header_font_android")){
					Typeface tvHeaderTypeface = FontManager.getInstance(mContext).getFont(
							IPConstants.app_settings.get("app_std_title_header_font_android"));
					tvHeaderTitle.setTypeface(tvHeaderTypeface);
				}

				if (IPConstants.app_settings
						.containsKey("app_std_title_header_size")) {

					tvHeaderTitle.setTextSize(Float
							.valueOf(IPConstants.app_settings
									.get("app_std_title_header_size")));
				}

				// containerid must name a LinearLayout in the current layout. A missing view
				// throws here, and that exception is not caught by this method.
				LinearLayout headerContainer = (LinearLayout) findViewById(containerid);
				headerContainer.addView(tableHeader);

			} catch (NumberFormatException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * This method is to set divider and background for List rows depending
	 * on the app settings.
	 */
	public void setListRowDivider() {
		// Only NumberFormatException is caught, so a missing app_std_table_full_width or box
		// colour setting propagates to the caller.
		try {
			if (IPConstants.app_settings.containsKey("app_std_table_row_space")) {
				rowSpace = Integer.parseInt(IPConstants.app_settings
						.get("app_std_table_row_space"));

			}

			if (IPConstants.app_settings
					.containsKey("app_std_table_row_separator_color")) {

				// The value "clear", or an absent setting, gives a ColorDrawable(0), which is a
				// fully transparent divider. Any other value is parsed as a colour.
				if (IPConstants.app_settings
						.get("app_std_table_row_separator_color")
						.equalsIgnoreCase("clear")) {
					ColorDrawable dividerColor = new ColorDrawable(0);
					mListView.setDivider(dividerColor);

				} else {
					ColorDrawable dividerColor = new ColorDrawable(
							ColorParser
									.parseColor(IPConstants.app_settings
											.get("app_std_table_row_separator_color")));
					mListView.setDivider(dividerColor);
				}

			} else {
				ColorDrawable dividerColor = new ColorDrawable(0);
				mListView.setDivider(dividerColor);

			}

			mListView.setDividerHeight(rowSpace);
			// The list is scrolled by one divider height only when the spacing is more than 1 px.
			if (rowSpace > 1) {

				mListView.scrollBy(0, rowSpace);
			}
			mListView.setScrollingCacheEnabled(false);
			mListView.setCacheColorHint(0x00000000);
			mListView.setSelector(R.drawable.list_selector);

			if (!IPConstants.app_settings.get("app_std_table_full_width")
					.equalsIgnoreCase("yes")) {
				// A colour left at 0 is fully transparent, which is what a "clear" setting
				// produces for the border or the table background.
				int box_border_color = 0, bg_table_color = 0;

				if (!IPConstants.app_settings.get("app_std_box_border_color")
						.equalsIgnoreCase("clear")) {
					box_border_color = ColorParser
							.parseColor(IPConstants.app_settings
									.get("app_std_box_border_color"));
				}

				if (!IPConstants.app_settings.get("app_std_bg_table_color")
						.equalsIgnoreCase("clear")) {
					bg_table_color = ColorParser
							.parseColor(IPConstants.app_settings
									.get("app_std_bg_table_color"));

				}

				String app_border = IPConstants.app_settings
						.get("app_std_border_radius");
				float app_border_value = 0;
				// An unparsable or missing radius falls back to 0, which gives square corners
				// instead of failing the whole styling step.
				try {
					app_border_value = Float.parseFloat(app_border);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// The box background has a 2 px stroke in the border colour. The "round_top" style
				// is passed to the shared drawable helper.
				GradientDrawable lvBg = CustomGradientDrawable.getShapedDrawable(
						app_border_value, bg_table_color, box_border_color, 2,
						"round_top");

				mListView.setBackgroundDrawable(lvBg);
				mListView.setFadingEdgeLength(0);
			} else {
				mListView.setBackgroundColor(Color.TRANSPARENT);

			}
			mListView.setFadingEdgeLength(0);

		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	/**
	 * By this method you can register the context menu, add the header and
	 * set the row divider for the List View
	 * 
	 * @param lv
	 * @return {@link ListView}
	 */
	public ListView setListAppearance(ListView lv) {
		// A null list is returned as-is with nothing configured. The header is added before the
		// dividers are styled.
		if (lv != null) {
			lv.setHeaderDividersEnabled(false);

			registerForContextMenu(lv);

			addHeaderView();

			setListRowDivider();

		}
		return lv;
	}


	/**
	 * Every inheriting activity will populate its list view
	 */
	@Override
	public abstract void resetParams();

	@Override
	public void onCreateContentView() {
		
	}
	/**
	 * For online JSON and offline db 
	 */
	@Override
	public String getUniqueId(int id) throws ItemNotFoundException {
		String uId = "";
		ConcurrentHashMap<String,String> map=new ConcurrentHashMap<String,String>();
		try {
			if ((mOfflineDataSet==null || mOfflineDataSet.size()==0)
					&& (mOnlineDataSet==null || mOnlineDataSet.size()==0)) {
				throw new ItemNotFoundException();
			}else{
				if(mOnlineDataSet!=null && mOnlineDataSet.size()>0){
					map = mOnlineDataSet.get(id);
				}else{
					map = mOfflineDataSet.get(id);				
				}
				
				uId = map.get("uniqueid");

			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return uId;
	}
	/**
	 * An empty or null dataSet, or an index out of range, is caught inside the method, so the
	 * caller receives a new empty map rather than the exception.
	 */
	public  ConcurrentHashMap<String,String> getRowMap(CopyOnWriteArrayList<ConcurrentHashMap<String,String>> dataSet,int id) throws ItemNotFoundException{
		ConcurrentHashMap<String,String> map=new ConcurrentHashMap<String,String>();
		try {
			if(dataSet==null || dataSet.size()==0){
				throw new ItemNotFoundException();
			}else{
				map = dataSet.get(id);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return map;
	}
	/**
	 * Same preference as getUniqueId: the online rows win whenever they are non-empty. A failed
	 * lookup yields an empty map.
	 */
	public  ConcurrentHashMap<String,String> getRowMap(int id) throws ItemNotFoundException{
		ConcurrentHashMap<String,String> map=new ConcurrentHashMap<String,String>();
		try {
			if((mOfflineDataSet==null || mOfflineDataSet.size()==0)
					&& (mOnlineDataSet==null || mOnlineDataSet.size()==0)){
				throw new ItemNotFoundException();
			}else{
				if(mOnlineDataSet!=null && mOnlineDataSet.size()>0){
					map = mOnlineDataSet.get(id);
				}else{
					map = mOfflineDataSet.get(id);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return map;
	}

	/**
	 * Walks the top-level keys of one response page. "data" becomes rows, "adv_settings" fills
	 * adMap, "next" sets the next page URL, "deleted" feeds mDeleteSet, and "error" adds a
	 * code/message row. It returns only this page's rows, appends them to mOnlineDataSet, and
	 * returns null after reporting through handleExceptions if parsing fails.
	 */
	@Override
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parseJSON(
			String jsonData) {
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSetJSON = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		try {
			JSONObject jObject = new JSONObject(jsonData);

			@SuppressWarnings("unchecked")
			Iterator<String> keys = jObject.keys();
			// Cleared first so that a page without a "next" key ends paging.
			nextDataUrl = "";
			while (keys.hasNext()) {
				String currentKey = keys.next();
				if (currentKey.equalsIgnoreCase("data")) {
					JSONArray mJSONData = jObject.getJSONArray(currentKey);
					for (int i = 0; i < mJSONData.length(); i++) {
						JSONObject innerJObject = mJSONData.getJSONObject(i);

						@SuppressWarnings("unchecked")
						Iterator<String> innerKeys = innerJObject.keys();
						ConcurrentHashMap<String, String> dataMap = new ConcurrentHashMap<String, String>();
						while (innerKeys.hasNext()) {
							String currentInnerKey = innerKeys.next();
							// The raw "prices" object is never stored. If it is an object, only
							// the entry whose key matches DEF_CURRENCY, ignoring case, becomes a
							// formatted "price". If nothing matches, the row has no "price" key,
							// and a non-object value gives an empty price.
							if(currentInnerKey.equalsIgnoreCase("prices")){
								isNewPrice=true;
								if(innerJObject.get(currentInnerKey) instanceof JSONObject){
									Log("prices2");
									JSONObject pricesObj = innerJObject.getJSONObject(currentInnerKey);
									Iterator<String> priceskeys = pricesObj.keys();
									while(priceskeys.hasNext()){
										String currentPricesKey = priceskeys.next();
										if(currentPricesKey.equalsIgnoreCase(DEF_CURRENCY)){
											HashMap<String, String> map = Utils.getFormattedCurrencyByCode(mContext, DEF_CURRENCY, pricesObj.optString(currentPricesKey));
											if(map!=null && map.size()>0){
											dataMap.put("price", map.get("symboled_currency"));
											}else{
												dataMap.put("price", "");
											}
										}
									}
								}else{
									dataMap.put("price", "");
								}
							}else{
								// optString stores nested objects and arrays as their JSON text,
								// so every row value is a string.
								dataMap.put(currentInnerKey, innerJObject.optString(currentInnerKey));
							}
						}
						mDataSetJSON.add(dataMap);

					}
				}

				if (currentKey.equalsIgnoreCase("adv_settings")) {
					JSONObject adJsonObj = jObject.getJSONObject(currentKey);

					@SuppressWarnings("unchecked")
					Iterator<String> adKeys = adJsonObj.keys();

					while (adKeys.hasNext()) {
						String currentInnerKey = adKeys.next();
						String optedString = adJsonObj.optString(currentInnerKey);
						// Empty advert values are stored as "", so adMap never holds an
						// empty-check-failing value other than "".
						if (Utils.isEmpty(optedString))
							adMap.put(currentInnerKey,"");
						else
							adMap.put(currentInnerKey, optedString);
					} // while

					// setAd runs as soon as the advert block is parsed, before the rest of the
					// page's keys are read.
					setAd();
				}

				if (currentKey.equalsIgnoreCase("next")) {

					nextDataUrl = jObject.get(currentKey).toString();

				}

				// loadMore still holds the previous page's outcome at this point, because it is
				// updated only after the loop. Deletions are therefore taken only when this parse
				// is a fresh load.
				if (!loadMore) {
					// Unlike the other keys, "deleted" is matched case-sensitively.
					if (currentKey.equals("deleted")) {
						JSONArray mJSONDelete = jObject.getJSONArray(currentKey);
						for (int d = 0; d < mJSONDelete.length(); d++) {
							String innerItem = mJSONDelete.optString(d);
							mDeleteSet.add(innerItem);
						}
					}

				}

				// checking for error message from server
				if (currentKey.equalsIgnoreCase("error")) {
					ConcurrentHashMap<String, String> errorMap = new ConcurrentHashMap<String, String>();
					JSONObject errorObject = jObject.getJSONObject("error");
					for (int i = 0; i < errorObject.length(); i++) {
						// getString throws if "code" or "message" is missing, which sends the
						// whole page into the failure path.
						String error_code = errorObject.getString("code");
						String error_message = errorObject.getString("message");
						errorMap.put("code", error_code);
						errorMap.put("message", error_message);
					}
					mDataSetJSON.add(errorMap);
				}

			}// main while loop

			sizeLimit = mDataSetJSON.size();
			// Paging continues only for a full page of at least 10 rows that also has a usable
			// next URL. For example, 10 rows with a URL sets loadMore to true, while 9 rows sets
			// loadMore to false and nextDataUrl to "EOF".
			if (sizeLimit > 9 && Utils.isNotEmpty(nextDataUrl)
					&& !nextDataUrl.equalsIgnoreCase("EOF")) {
				loadMore = true;
				ptrTriggered=false;
			} else {
				loadMore = false;
				nextDataUrl = "EOF";
			}

			mOnlineDataSet.addAll(mDataSetJSON);

			// adMap is not cleared in this method, so the booleans reflect advert keys from this
			// page and from any earlier page.
			adBools = getAdBooleans(adMap);

		} catch (Exception e) {
			e.printStackTrace();
			handleExceptions(mListView, offlineBody, pBarLayout, "nodata");
			mDataSetJSON = null;
		}

		return mDataSetJSON;
	}

	/**
	 * Requires setListView to have run; otherwise tableFooter or mPBarImageView is null.
	 */
	public void resetFooter() {
		tableFooter.setVisibility(View.GONE);
		mPBarImageView.clearAnimation();
	}


	@Override
	public CopyOnWriteArrayList<SectionListItem> getSectionedHeaderListData(
			final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mJSONData,
			String sectionKey) {
		CopyOnWriteArrayList<SectionListItem> listData = new CopyOnWriteArrayList<SectionListItem>();
		HashMap<String, String> groupItemMap=new HashMap<String, String>();
		
		// Every row must carry sectionKey. The distinct trimmed values, compared ignoring case,
		// are sorted by their lower-case form to give the section order.
		for(ConcurrentHashMap<String, String> map:mJSONData){
			// The last row seen for each lower-case key supplies the display name. For example,
			// "Bar" and " bar" share the key "bar", and "Apple" sorts ahead of them.
			groupItemMap.put(map.get(sectionKey).trim().toLowerCase(Locale.ENGLISH), map.get(sectionKey).trim());
		}
		
		Map<String, String> treeMap = new TreeMap<String, String>(groupItemMap);

		// Each section rescans every row, so rows keep their input order inside a section and the
		// work grows with sections times rows.
		for (Map.Entry<String, String> entry : treeMap.entrySet()) {
			String category_name = entry.getValue().trim();
			for (ConcurrentHashMap<String, String> map:mJSONData) {
				if (category_name.equalsIgnoreCase(map.get(sectionKey).trim())) {
					SectionListItem item=new SectionListItem(map,category_name);
					listData.add(item);
				}
			}
		}
		return listData;
	}


	/**
	 * This method removes the push notification extras from the intent.
	 */
	@Override
	public void removePushExtras() {
		// startActivityByPush needs both extras, so removing them stops the same intent from
		// opening the push target again.
		if (null != in) {
			if (in.hasExtra("ctrl"))
				in.removeExtra("ctrl");

			if (in.hasExtra("section_uniqueid"))
				in.removeExtra("section_uniqueid");
		}
		
	}

	/**
	 * This method is used to load Intended data to activity for clicked Item
	 * and which is recieved as push Notification
	 */

	@Override
	public void startActivityByPush(final String activityName) {
		// activityName must be a fully qualified class name. Nothing happens unless both push
		// extras are non-empty.
		try {
			if (in == null) {
				in = getIntent();
			}

			if (Utils.isNotEmpty(activityName)) {
				final String section_name = in.getStringExtra("ctrl");
				final String section_uniqueid = in
						.getStringExtra("section_uniqueid");

				if (Utils.isNotEmpty(section_name)
						&& Utils.isNotEmpty(section_uniqueid)) {

					final Timer mTimer = new Timer();
					// The launch runs once after 450 ms on the Timer's own thread. The timer
					// cancels itself as soon as it fires.
					mTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							mTimer.cancel();

							try {
								Intent intent = new Intent(getActivity(),
										Class.forName(activityName));
								// The videos screen receives the section name and id, while every
								// other target receives the id under "uniqueid".
								if (activityName
										.contains("VideosListActivity")) {

									intent.putExtra("ctrl", section_name);
									intent.putExtra("section_uniqueid",
											section_uniqueid);

								} else {
									/**
									 * for all other sections except videos
									 * section
									 */
									intent.putExtra("uniqueid",
											section_uniqueid);
								}
								startActivity(intent);

							} catch (ClassNotFoundException e) {
								e.printStackTrace();
							}
						}
					}, 450);

				}

			}
		} catch (Exception e) {
			e.printStackTrace();

		}
	}
	/**
	 * This method is used to set title of the list's table header.
	 * 
	 * @param titleComponent
	 */
	public void setTableHeaderTitle(String titleComponent) {

		// titleComponent reaches the header background only when app_has_custom_header is "YES";
		// otherwise null is passed.
		if (Utils.isNotEmpty(titleComponent)) {

			if (in == null) {
				in = getIntent();
			}

			if (IPConstants.app_settings.containsKey("app_has_header")
					&& IPConstants.app_settings.get("app_has_header")
							.equalsIgnoreCase("yes")) {
				if (IPConstants.app_settings
						.containsKey("app_has_custom_header")
						&& IPConstants.app_settings
								.get("app_has_custom_header").equalsIgnoreCase(
										"YES")) {
					tableHeader = CustomTableHeader.setBackGroundOfTableHeader(
							getActivity(), tableHeader, titleComponent);

				} else {
					tableHeader = CustomTableHeader.setBackGroundOfTableHeader(
							getActivity(), tableHeader, null);
				}

				tvHeaderTitle.setVisibility(View.VISIBLE);
				String header_title = "";
				// Title precedence is leaf_name for categorised lists, then the capitalised
				// section up to its first ':' for logged-in users, then the setting named by the
				// title_key extra. For example, "news:local" becomes "News:local" and then "News".
				// With none of these, the title is empty.
				if(isCategorised && StringUtils.isNotEmpty(in.getStringExtra("leaf_name")))
					header_title=in.getStringExtra("leaf_name");
				else
				if(hasInForYouLogin() && in.hasExtra("section") 
						&& StringUtils.isNotEmpty(in.getStringExtra("section"))){
					header_title=WordUtils.capitalize(in.getStringExtra("section"));
					if(header_title.contains(":")){
						String headers[] = StringUtils.split(header_title, ":");
						if(headers!=null && headers.length>0)
							header_title = headers[0];
					}
				}else{
					if(in.hasExtra("title_key"))
					header_title=IPConstants.app_settings.get(in.getStringExtra("title_key"));
				
				}
				
				if(IPConstants.app_settings.containsKey("app_std_title_header_uppercase")
						&& IPConstants.app_settings.get("app_std_title_header_uppercase").equalsIgnoreCase("yes")){
					tvHeaderTitle.setText(header_title.toUpperCase(Locale.getDefault()));
				}else{
					tvHeaderTitle.setText(Utils.capitalizeFirstLetters(header_title));
				}
				
				

			} else {
				// Errors here are swallowed, for example when no header was ever added because
				// skipTraditionalHeader was set.
				try {
					tableHeader.setVisibility(View.GONE);
					mListView.removeHeaderView(tableHeader);
				} catch (Exception e) {
				}

			}
		} else {
			// An empty title only hides the header; it stays attached to the list.
			tableHeader.setVisibility(View.GONE);
		}

	}
	
	protected String getTitleKey(String component){
		// Any component containing "products" maps to one shared key. For example,
		// "featured_products" gives app_std_products_view_title, and "news" gives
		// app_std_news_view_title.
		return "app_std_" +(component.contains("products")?"products":component)+"_view_title";
	}
	
	/**
	 * Used to hide or show footer view of Pull To RefreshList View
	 * @param visible
	 */
	public void setFooterVisible(boolean visible){
		// Unlike resetFooter, this is null-safe and leaves the spinner animation untouched.
		if(tableFooter!=null){
			if(visible){
				tableFooter.setVisibility(View.VISIBLE);
			}else{
				tableFooter.setVisibility(View.GONE);
				
			}
		}	
	}
	
	/** onclick listener for map button */
		public View.OnClickListener mapListener=new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The map screen opens only with a network connection. It receives the current
				// coordinates, the table name app_locations and any category extra, and any
				// failure is printed.
				if (haveNetConnection()) {
					haveNet = true;
					try {
						String activityPath = ClassUtils.getActivityPath(LocationsOnMapActivity.class.getSimpleName());
						Intent mapIntent = new Intent(getActivity(),Class.forName(activityPath));
						/* create the tracker only if not initialized yet */
						if(gps==null){
							gps = new GPSTracker(getActivity());
						}

						mapIntent.putExtra("CurLat", gps.getLatitude());
						mapIntent.putExtra("CurLng", gps.getLongitude());
						mapIntent.putExtra("table","app_locations");

						if (in.hasExtra("category"))
							mapIntent.putExtra("category",in.getStringExtra("category"));

						startActivity(mapIntent);

					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					haveNet = false;
					showOfflineToast3();
				}
			}
		};
		
	
	/** onclick listener for back button */
	public View.OnClickListener backListener =  new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Delegates to the standard back handling, so the button behaves like the system back
			// key.
			onBackPressed();
		}
	};


}
