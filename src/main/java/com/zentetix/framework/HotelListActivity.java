/*
 * Lists hotels available for the city, network, dates and guest count passed in the launching
 * intent, and opens the room list for a tapped hotel. onCreate copies the search fields, then
 * onCreateContentView builds the list, wires the refresh, scroll and click listeners and starts
 * the first HotelListRestAsyncTask. That task posts the search to the room service off the UI
 * thread, turns the JSON "data" into rows and hands them to onPrePostExecute, which swaps the
 * adapter and sets list, footer and error visibility. Refresh, retry and location change all
 * cancel the running task and start a new one, and the shared flags genericLoad, loadMore,
 * ptrTriggered and isDataLoading decide how each result is shown.
 */
package com.zentetix.framework;

import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.internal.LinkedTreeMap;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Displays a list of available hotels
 *
 */
public class HotelListActivity extends ZenteTixListActivity implements RoomsListArrayAdapter.OnReservationClickListener {

	/**
	 * Search fields read from the intent extras in onCreate; they are sent with every request and
	 * forwarded to the rooms screen.
	 */
	private String city;
	private String network = "";
	private String checkin_date, checkout_date, pax;
	private HotelListArrayAdapter adapter;
	private LocationFilterItem locationFilter;
	private HotelListRestAsyncTask roomsTask, loadMoreTask;
	private ChangeLocationView changeLocation;
	/**
	 * Rows of the latest response, replaced as a whole by onPrePostExecute; the item click handler
	 * reads hotels from it by position.
	 */
	private CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result = new CopyOnWriteArrayList<ConcurrentHashMap<String,String>>();
	private String property_id;
	private String newtwork;

	public void onCreate(Bundle savedInstanceState) {
		// Set ahead of super.onCreate, so any use of the flag during base class creation already
		// sees true.
		skipTraditionalHeader = true;
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		// The launching intent must carry extras, otherwise these reads fail on a null bundle.
		city = extras.getString("city");
		network = extras.getString("network");
		checkin_date = extras.getString("checkin_date");
		checkout_date = extras.getString("checkout_date");
		pax = extras.getString("pax");
		onCreateContentView();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Reloads the list from scratch, used by the retry button and after a location change.
	 */
	protected void onViewRestart() {
		// With a connection this run counts as a fresh (generic) load and not a pull-to-refresh;
		// without one only haveNet changes and the previous genericLoad stays as it was.
		if (haveNetConnection()) {
			haveNet = true;
			genericLoad = true;
			ptrTriggered = false;
		} else {
			haveNet = false;
		}

		// Cancels any running request so at most one list request is in flight before the new one
		// starts.
		if (roomsTask != null) roomsTask.cancel(true);
		if (offlineBody != null) offlineBody.setVisibility(View.GONE);
		if (pBarLayout != null) showPBar();
		roomsTask = new HotelListRestAsyncTask(category_id,genericLoad);
		roomsTask.run(roomsTask.setupRequest());
	}

	/*
	 * Method that draws the layout of the page.
	 */
	public void onCreateContentView() {
		if (tableHeader != null) {
			// The location picker is wired only when a header view already exists at this point;
			// it becomes visible only when the app setting is "YES" in any letter case.
			changeLocation = (ChangeLocationView) tableHeader.findViewById(R.id.changePlace);
			if (IPConstants.app_settings.get("app_std_is_multilocation_app") != null && IPConstants.app_settings.get("app_std_is_multilocation_app").compareToIgnoreCase("YES")==0) {
				changeLocation.setVisibility(View.VISIBLE);
			}
			changeLocation.setmAppPreference(mAppPreference);
			changeLocation.setmDatabaseHelper(mDatabaseHelper);
			changeLocation.setParentActivity(this);
			changeLocation.setOnChangeLocationListener(new ChangeLocationView.OnChangeLocationListener() {

				public void onLocationChanged(Cursor cursor) {
					onViewRestart();

				}
			});
		}

		setHeaderTitle();

		// The pull-to-refresh container and its inner list are both stretched to full height so
		// the list fills the screen.
		ViewGroup.LayoutParams ptr_params = mPullRefreshListView.getLayoutParams();
		ptr_params.height = ViewGroup.LayoutParams.FILL_PARENT;
		mPullRefreshListView.setLayoutParams(ptr_params);
		ListView refreshableView = mPullRefreshListView.getRefreshableView();
		ViewGroup.LayoutParams list_view_par = refreshableView.getLayoutParams();
		list_view_par.height = ViewGroup.LayoutParams.FILL_PARENT;
		refreshableView.setLayoutParams(list_view_par);
		refreshableView.setBackgroundColor(Color.WHITE);

		if (getIntent() == null)
			Logger.logD("NewsListActivity", "newslist parent intent null");

		Intent local_intent = getIntent();
		if (local_intent != null) {
			local_intent.hasExtra("section_uniqueid");
		}
		try {
			// Everything below is wrapped so that any failure while wiring the screen ends in the
			// "nodata" state rather than a crash.
			row = getRowLayout();
			if (IPConstants.app_settings.containsKey("app_custom_news_bg")) {
				bgContainer.loadImage(IPConstants.app_settings.get("app_custom_news_bg"), true, null);
			}
			if (wantGPS) {
				if (mappa != null) {
					mappa.setVisibility(View.VISIBLE);
					mappa.setOnClickListener(mapListener);
				}
			}
			if (spinner != null) {
				// The category picker stays hidden, though its click listener is still attached.
				spinner.setVisibility(View.GONE);
				spinner.setOnClickListener(changeCategoryListener);
			}
			tvRetry.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onViewRestart();
				}
			});
			offlineBody.setBackgroundColor(Color.WHITE);
			mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					// The time of the pull is shown as the last-updated label of the refresh
					// header.
					String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
							DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

					// Update the LastUpdatedLabel
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
					// Marks the load as user-triggered and clears paging state, then cancels both
					// the list and load-more tasks before starting a fresh request.
					ptrTriggered = true;
					resetParams();
					if (roomsTask != null) roomsTask.cancel(true);
					if (loadMoreTask != null) loadMoreTask.cancel(true);
					roomsTask = new HotelListRestAsyncTask(category_id,genericLoad);
					roomsTask.run(roomsTask.setupRequest());
				}
			});

			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view,
						int position, long id) {
					try {
						// The click position runs two rows ahead of the result list, so position 2
						// maps to index 0; a position outside the list throws and the catch below
						// ignores the tap.
						ConcurrentHashMap<String, String> map = result.get(position-2);
						String property_id = map.get("property_id");
						Intent rooms_list_intent = new Intent(HotelListActivity.this, RoomsListActivity.class);
						rooms_list_intent.putExtra("city", city);
						rooms_list_intent.putExtra("network", network);
						rooms_list_intent.putExtra("checkin_date", checkin_date);
						rooms_list_intent.putExtra("checkout_data", checkout_date);
						rooms_list_intent.putExtra("pax", pax);
						rooms_list_intent.putExtra("property_id", property_id);
						rooms_list_intent.putExtra("hotel_name", map.get("title"));
						// Request code 200 is matched in onActivityResult to close this screen
						// once a room is reserved.
						startActivityForResult(rooms_list_intent, 200);
					} catch (Exception e) {

					}
				}
			});


			/**
			 * Listener for scroll and loadmore
			 */
			mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					// When every row fits on screen there is nothing further to scroll to, so the
					// footer is hidden.
					if(visibleItemCount == totalItemCount)
						tableFooter.setVisibility(View.GONE);

					// Load more only once the end of the list is reached
					boolean loadMore = firstVisibleItem + 1 + visibleItemCount > totalItemCount;
					if (loadMore && !isDataLoading) {
						// Only a scroll the user is performing starts a page load, and
						// isDataLoading keeps a second page request from starting while one runs.
						if (mCurrentScrollState != SCROLL_STATE_IDLE) {
							genericLoad = false;
							try {
								haveNet = haveNetConnection();

								if (HotelListActivity.this.loadMore) {
									try {
										Calendar cal = Calendar.getInstance(getApplication().getResources().getConfiguration().locale);
										tvFooterDate.setText(TimeDateUtils.formatWithLocale2(cal.getTime()));
										// "EOF" in nextDataUrl marks the last page, so no further
										// request is made.
										if (Utils.isNotEmpty(nextDataUrl) && !nextDataUrl.equalsIgnoreCase("EOF")) {
											isDataLoading = true;
											if (loadMoreTask != null) loadMoreTask.cancel(true);
											loadMoreTask = new HotelListRestAsyncTask(category_id, genericLoad);
											loadMoreTask.run(nextDataUrl);
										}
										setFooterVisible(true);
									} catch (RejectedExecutionException re) {
										// If the executor refuses the task, the loading flag is
										// cleared so a later scroll can try again.
										isDataLoading = false;
										setFooterVisible(false);
									} catch (Exception e) {
										setFooterVisible(false);
									}
								}
							} catch (IllegalStateException ie) {
								ie.printStackTrace();
								tableFooter.setVisibility(View.GONE);
							}
						}
					}
				}

				public void onScrollStateChanged(AbsListView view, int state) {
					// Stored so onScroll can tell an active scroll from an idle list.
					mCurrentScrollState = state;
				}
			});

			// Initial load: both tasks are cancelled first, and since genericLoad was just set,
			// the request starts unless a load is already marked as running.
			genericLoad = true;
				
			ptrTriggered = false;
			if (roomsTask != null) roomsTask.cancel(true);
			if (loadMoreTask != null) loadMoreTask.cancel(true);
			
			haveNet = haveNetConnection();
			if (genericLoad && !isDataLoading) {
				// The list stays hidden until the response arrives; onPrePostExecute makes it
				// visible again.
				mListView.setVisibility(View.GONE);
				roomsTask = new HotelListRestAsyncTask(category_id,genericLoad);
				roomsTask.run(roomsTask.setupRequest());
			} else {
				offlineListView();
			}


		} catch (NumberFormatException nfe) {
			nfe.printStackTrace();
			handleExceptions(mListView, offlineBody, pBarLayout, "nodata");
		} catch (Resources.NotFoundException nfe) {
			nfe.printStackTrace();
			handleExceptions(mListView, offlineBody, pBarLayout, "nodata");
		} catch (Exception e) {
			e.printStackTrace();
			handleExceptions(mListView, offlineBody, pBarLayout, "nodata");
		}
	}

	private void setHeaderTitle() {
		// The header is a single red title row with 10dp left and 5dp top and bottom padding; at
		// density 2.0 that is 20px and 10px.
		TextView header = new TextView(mContext);
		header.setId(43423);
		LinearLayout.LayoutParams header_c = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		header.setLayoutParams(header_c);
		header.setPadding((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getApplication().getResources().getDisplayMetrics()),
				(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getApplication().getResources().getDisplayMetrics()),
				0,
				(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getApplication().getResources().getDisplayMetrics()));
		header.setTextColor(Color.WHITE);
		header.setBackgroundColor(ColorParser.parseColor("#ba0d20"));
		header.setText(R.string.book_room_available_hotels);
		header.setTextSize(22);

		tableHeader = (LinearLayout) getLayoutInflater().inflate(R.layout.cc_table_header, null);
		// The inflated header layout is emptied and reused only as a container for the title.
		tableHeader.removeAllViews();
		tableHeader.addView(header);
		tableHeader.setVisibility(View.VISIBLE);
		// Added as a non-selectable header, so tapping the title does not fire the item click
		// listener.
		mListView.addHeaderView(tableHeader, null, false);
		mListView.setDivider(new ColorDrawable(ColorParser.parseColor("#9a9a9a")));
		// 1dp divider converted to pixels for the current screen density.
		mListView.setDividerHeight((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getApplication().getResources().getDisplayMetrics()));
	}

	/**
	 * Opens a detail screen for a non-empty id and may request an ad afterwards when the third ad
	 * flag is set and an ad manager exists.
	 */
	private void showDetail(String uniqueID) {
		if (StringUtils.isNotEmpty(uniqueID)) {
			Intent intent = new Intent(getActivity(),
					NewsDetailActivity.class);
			intent.putExtra("uniqueid", uniqueID);
			intent.putExtra("adMap", adMap);
			startActivity(intent);
			if (adBools[2] && mManager != null) {
				mManager.requestAdAndShow(2000);
			}
		}
	}

	/*
	 * Resets the loading and paging state of the list.
	 */
	public void resetParams() {
		// An adapter is dropped only when one exists and the device is online; in every other
		// case, including online with no adapter, haveNet becomes false.
		genericLoad = false;
		loadMore = false;
		if (adapter != null && haveNetConnection()) {
			haveNet = true;
			adapter = null;
		} else {
			haveNet = false;
		}

		removePushExtras();
		// Clearing the next-page URL stops load-more until a new response sets it again.
		nextDataUrl = "";
	}

	@Override
	public void offlineListView() {
		haveNet = false;
		Cursor c = null;
		try {
			// Load from the intent's category if any
			if (getIntent() != null && getIntent().hasExtra("category") && Utils.isNotEmpty(category_id)) c = mDatabaseHelper.getNewsByCategory(category_id);
			else c = mDatabaseHelper.getFilteredNews("");

			// A cursor with rows hides the offline panel and installs a fresh adapter; an empty
			// one shows "nodata" if online, or "nonet" if not.
			if(c.getCount() > 0){
				offlineBody.setVisibility(View.GONE);

				mOfflineDataSet = converter(c);

				adapter = new HotelListArrayAdapter(this, R.layout.hotel_list_row, new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>());
				mListView.setAdapter(adapter);

				if(tableFooter.getVisibility() == View.GONE && !loadMore)
					try {
						// The footer is removed only when it is already hidden and no page is
						// pending.
						mListView.removeFooterView(tableFooter);
					} catch (Exception e) {
						e.printStackTrace();
					}

				mListView.setVisibility(View.VISIBLE);
				if (ptrTriggered) {
					// The offline toast appears only after a pull-to-refresh, not on the first
					// load.
					showOfflineToast();
				}
			} else {
				if (haveNetConnection()) {
					handleExceptions(mListView, offlineBody, pBarLayout, "nodata");
				} else {
					handleExceptions(mListView, offlineBody, pBarLayout, "nonet");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			handleExceptions(mListView, offlineBody, pBarLayout, "nodata");
		}
		// The cursor is handed back and the spinner and refresh header are stopped on every path,
		// including errors.
		Utils.manageCursor(c);
		dismissPBar();
		mPullRefreshListView.onRefreshComplete();
	}

	/**
	 * Network loader for one page of hotels; each instance is used once and then replaced.
	 */
	private class HotelListRestAsyncTask extends AsyncTask<String, Integer, Void> {

		private String categoryName = "";
		/**
		 * Starts empty, so a response that fails to parse or lacks a usable "data" value still
		 * reaches onPrePostExecute as an empty list.
		 */
		private CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String,String>>();

		HotelListRestAsyncTask(String categoryName, boolean genericLoad) {
			super(HotelListActivity.this.getActivity(), false);
			this.categoryName = categoryName;
		}

		protected Void doInBackground(String... urls) {
			HTTPConnection httpConn = new HTTPConnection(); 
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			// The request posts the stored search fields together with the device position, user
			// id and session token to the room base URL.
			nameValuePairs.add(new BasicNameValuePair("method", "getAvailableProperties"));
			nameValuePairs.add(new BasicNameValuePair("lat", gps.getLatitudeString()));
			nameValuePairs.add(new BasicNameValuePair("lng", gps.getLongitudeString()));
			nameValuePairs.add(new BasicNameValuePair("userid", MainApplication.getResourceDescriptor().getUser_id()));
			nameValuePairs.add(new BasicNameValuePair("token", SessionProvider.sessionManager(HotelListActivity.this).get(UserData.KEY_TOKEN)));
			nameValuePairs.add(new BasicNameValuePair("city", city));
			nameValuePairs.add(new BasicNameValuePair("network", network));
			nameValuePairs.add(new BasicNameValuePair("checkin_date", checkin_date));
			nameValuePairs.add(new BasicNameValuePair("checkout_date", checkout_date));
			nameValuePairs.add(new BasicNameValuePair("pax", pax));
			InputStream doPost = httpConn.doPost(UrlsFactory.getRoomBaseUrl(), nameValuePairs);
			String json = "";
			try {
				json = Utils.inputStreamToString(doPost);
			} catch (Exception e1) {
				Logger.logD(HotelListActivity.class.getSimpleName(), e1);
			}
			try {
				Gson g = new Gson();
				// "data" may be a single object, which is flattened to a map and then to rows, or
				// an array of objects, each converted to one row; any other shape leaves the empty
				// set, and parse errors are only logged.
				HashMap json_h = g.fromJson(json, HashMap.class);
				if (json_h.get("data") instanceof LinkedTreeMap) {
					LinkedTreeMap data = (LinkedTreeMap) json_h.get("data");
					@SuppressWarnings("unchecked")
					HashMap<String, Object> data_ = Utils.parseLinkedTreeMapToHashMap(data);
					mDataSet = Utils.hashmapToCOWAL(data_);
				}
				if (json_h.get("data") instanceof ArrayList) {
					ArrayList data_a = (ArrayList) json_h.get("data");
					LinkedTreeMap[] dat = new LinkedTreeMap[data_a.size()];
					for (int i = 0; i < data_a.size(); i++) {
						LinkedTreeMap object = (LinkedTreeMap) data_a.get(i);
						dat[i] = object;
					}
					mDataSet = Utils.hashmapToCOWAL(dat);
				}
			} catch (Exception ex) {
				Logger.logD(HotelListActivity.class.getSimpleName(), ex);
			}
			// The result goes back to the UI thread before onPrePostExecute touches views.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onPrePostExecute(mDataSet);
				}
			});

			return null;
		}

		private void downloadLocations() {
			// Fetches location filters once; a filter already stored skips the request.
			if (locationFilter == null) {
				String newsLocationUrl = UrlsFactory.getNewsLocationUrl(MainApplication.getResourceDescriptor().getUser_id());
				HTTPConnection conn = new HTTPConnection();
				InputStream is = conn.doGet(newsLocationUrl);
				if (is != null) {

					Gson parse = new Gson();
					InputStreamReader isr = new InputStreamReader(is);

					// The stored filter object is the one created here, passed to the location
					// view after both streams are closed.
					LocationFilterItem locationFilter = new LocationFilterItem(new LocationFilterItem.Filter[]{});
					try {
						parse.fromJson(isr, LocationFilterItem.class);
					} catch (JsonSyntaxException e) {
						e.printStackTrace();
					} catch (JsonIOException e) {
						e.printStackTrace();
					}

					HotelListActivity.this.locationFilter = locationFilter;
					try {
						isr.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}

					changeLocation.setFilters(locationFilter);
				}
			}
		}

		protected void onPostExecute(Void unusedresult) {
			super.onPostExecute(unusedresult);
		}

		@Override
		public void onPrePostExecute(final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {
			try {
				if (result != null) {
					HotelListActivity.this.result = result;
					runOnUiThread(new Runnable() {
						public void run() {
							// A refresh or generic load always gets a new adapter bound to the new
							// rows; otherwise the existing adapter is kept.
							if ((ptrTriggered || genericLoad) && adapter != null) adapter = null;
							if (adapter == null)
								adapter = new HotelListArrayAdapter(HotelListActivity.this, R.layout.hotel_list_row, result);
							if (genericLoad) offlineBody.setVisibility(View.GONE);
							mListView.setAdapter(adapter);
							adapter.notifyDataSetChanged();
							// After a page load the selection moves nine rows back from the end,
							// e.g. row 21 of 30, so the reading position stays near the bottom.
							if (HotelListActivity.this.loadMore) mListView.setSelection(adapter.getCount()-9);
							if (nextDataUrl.equalsIgnoreCase("EOF")) mListView.setSelection(adapter.getCount()-1);
							// Without paging the footer is hidden, and a generic load scrolls back
							// to the first row.
							if (!HotelListActivity.this.loadMore) {
								setFooterVisible(false);
								if (genericLoad) {
									mListView.setSelection(0);
								}
							}
						}
					});
				}
				runOnUiThread(new Runnable() {
					public void run() {
						mPullRefreshListView.onRefreshComplete();
						dismissPBar();
						try
						{
							if(tableFooter.getVisibility() == View.GONE && !loadMore)
								mListView.removeFooterView(tableFooter);
						}
						catch (Exception e) {}
						String multilocation = IPConstants.app_settings.get("app_std_is_multilocation_app");
						// Multi-location apps always show the list, even empty, so the location
						// picker in the header stays reachable; other apps show "nodata" for an
						// empty result.
						if (multilocation != null && multilocation.compareToIgnoreCase("yes") == 0) {
							mListView.setVisibility(View.VISIBLE);
						} else if (result != null && result.size() > 0) {
							mListView.setVisibility(View.VISIBLE);
						} else {
							handleExceptions(mListView, offlineBody, pBarLayout, "nodata");
						}
						// A pending push target is opened only on loads not started by
						// pull-to-refresh.
						if (!ptrTriggered) {
							startActivityByPush(ClassUtils
									.getActivityPath(NewsDetailActivity.class
											.getSimpleName()));
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
				isDataLoading = false;
				dismissProgressDialog(mProgressDialog);
				handleExceptions(mListView, offlineBody, pBarLayout, "nodata");
			}
			// Runs after both UI posts are queued, so the loading flag is cleared even when the
			// result is null.
			dismissProgressDialog(mProgressDialog);
			isDataLoading = false;
		}

		@Override
		public String setupRequest() {
			// An empty string is passed to run, which doInBackground does not use to build its
			// request.
			return "";
		}
	}

	@Override
	public void setVariablesForDataSets() {
	}

	@Override
	public int getRowLayout() {
		return R.layout.hotel_list_row;
	}

	@Override
	public void populateListView(final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet) {
	}

	protected void onDestroy() {
		// Both tasks are cancelled when the screen is destroyed, before the base class tears down.
		if (changeLocation != null) changeLocation.setVisibility(View.GONE);
		if (roomsTask != null) roomsTask.cancel(true);
		if (loadMoreTask != null) loadMoreTask.cancel(true);
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		// end Flurry session
		FlurryAgent.onEndSession(this);
		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Call Flurry Analytics registration
		Utils.registerFlurryAgent(this);
	}

	/**
	 * Attached to the category spinner, which onCreateContentView keeps hidden.
	 */
	private View.OnClickListener changeCategoryListener = new View.OnClickListener() {
		public void onClick(View v) {
			showPopup(HotelListActivity.this);
		}
	};

	/*
	 * Displays popup for Category selection
	 * 
	 * @param ctx
	 */
	private void showPopup(final HotelListActivity ctx) {
		if (ctx != null) {
			try {
				// The category cursor feeds the popup and is handed back right after the popup is
				// built.
				Cursor cursor = mDatabaseHelper.getNewsCategory();
				window = new CategoryPopup(ctx, cursor);
				window.setOnDismissListener(new PopupWindow.OnDismissListener() {
					public void onDismiss() {
						if (window != null) {
							try {
								String category_name = window.getCategory();
								if (Utils.isNotEmpty(category_name)) {
									// The "all categories" label maps to an empty filter, which
									// matches every row.
									if (category_name.equalsIgnoreCase(getString(R.string.all_categories))) {
										category_name = "";
									}
									Cursor c = mDatabaseHelper.getFilteredNews(category_name);
									CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mOfflineData = converter(c);
									// A null conversion keeps the previous online data set.
									if (mOfflineData!=null) mOnlineDataSet = mOfflineData;
									adapter = new HotelListArrayAdapter(HotelListActivity.this, R.layout.hotel_list_row, new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>());
									mListView.setAdapter(adapter);
									Utils.manageCursor(c);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
				Utils.manageCursor(cursor);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onReservationClick(Map<String, String> currentItem) {
	}
	@Override
	protected void onActivityResult(int requestCode,
			int resultCode, Intent data) {
		// Closes this list when the rooms screen started from an item tap reports a reservation,
		// so the user does not land back on the search results.
		if (requestCode == 200 && resultCode == RoomsListActivity.RESULT_RESERVED) {
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
