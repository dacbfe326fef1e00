/*
 * Shows products in a pull-to-refresh grid, fetched page by page from a REST endpoint by
 * ProductsRestAsyncTask, and falls back to the local database when there is no network.
 * onCreateContentView wires the retry, pull-down, click and scroll listeners and starts the first
 * load. Scrolling near the end starts a load-more task on nextDataUrl, while pull-down resets
 * paging and reloads from the first page. Results are applied on the UI thread in
 * onPrePostExecute, which rebuilds or extends the adapter, and the background thread then writes
 * them to the database. Shared flags (genericLoad, loadMore, ptrTriggered, isDataLoading, haveNet)
 * tell each step which kind of load is in flight.
 */
package com.zentetix.framework;

import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.flurry.android.FlurryAgent;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.apache.commons.lang3.StringUtils;

/**
 * handle the logic for the products list
 */
public class ProductsGridViewActivity extends ZenteTixListActivity {

	private ProductsGridViewAdapter mProductsGridViewAdapter;
	private View mView;
	/**
	 * First-page and pull-down loads go through productsTask, and scroll-triggered pages go
	 * through loadMoreTask, so each can be cancelled on its own before a replacement starts.
	 */
	private ProductsRestAsyncTask productsTask;
	private ProductsRestAsyncTask loadMoreTask;
	/**
	 * Read from the launching intent in offlineListView and in setupRequest for internal links, so
	 * both the database query and the REST call filter by the same location.
	 */
	private String location_id = "";

	private PullToRefreshGridView mPullRefreshGridView;
	private GridView mGridView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.products_grid_view,
				R.id.grid_view_container);

		// Kept as the root view passed to handleExceptions, which switches this container to the
		// "nodata" or "nonet" state.
		mView = findViewById(R.id.grid_view_container);
		onCreateContentView();
	}

	/**
	 * This method is the main controller of the activity. Here the listeners
	 * are set and the data load is started. Here too are set the layout
	 * variables (background etc)
	 */
	@Override
	public void onCreateContentView() {

		try {

			// Layout resource id handed to every ProductsGridViewAdapter built below.
			row = getRowLayout();

			/** check if there's a custom background */
			if (IPConstants.app_settings.containsKey("app_custom_product_bg")) {

				bgContainer.loadImage(IPConstants.app_settings.get("app_custom_product_bg"), true, null);
			}

			/** handle "map"/GPS logic */
			if (wantGPS && mappa != null) {

				// The map button starts hidden and only gets its click listener here.
				mappa.setVisibility(View.GONE);
				mappa.setOnClickListener(mapListener);
			}

			/** handle showing the product category "popup" window */
			if (spinner != null) {
				// Starts hidden; setCategoryIconVisibility shows it later once more than one
				// product category is stored.
				spinner.setVisibility(View.GONE);
				spinner.setOnClickListener(changeCategoryListener);
			}
			

			/** handle "retry" button press */
			tvRetry.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					try {

						/** check if we have internet connection or not */
						if (haveNetConnection()) {

							// A retry counts as a fresh first-page load: genericLoad makes
							// onPrePostExecute discard old items and scroll back to the top.
							haveNet = true;
							genericLoad = true;
							ptrTriggered = false;

							if (offlineBody != null)
								offlineBody.setVisibility(View.GONE);
							if (pBarLayout != null)
								showPBar();

							// Cancelling matters because the UI runnable in doInBackground checks
							// isCancelled, so a stale task never overwrites the grid.
							if (productsTask != null)
								productsTask.cancel(true);

							productsTask = new ProductsRestAsyncTask(category_id, genericLoad);
							productsTask.run(productsTask.setupRequest());
						} else
							haveNet = false;

					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			});

			mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.pull_refresh_grid);
			mGridView = mPullRefreshGridView.getRefreshableView();
			// Padding values are raw pixels, not density-scaled.
			mGridView.setPadding(8, 8, 5, 8);

			// Set a listener to be invoked when the list should be refreshed.
			mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {

				@Override
				public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
					String label = DateUtils.formatDateTime(getApplicationContext(),
							System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
									| DateUtils.FORMAT_SHOW_DATE
									| DateUtils.FORMAT_ABBREV_ALL);

					// Update the LastUpdatedLabel
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
					
					// ptrTriggered makes onPrePostExecute drop the old adapter, and it also makes
					// offlineListView show the offline toast if this reload falls back to the
					// database.
					ptrTriggered = true;

					// Clears loadMore and nextDataUrl before any task starts, so a late scroll
					// event cannot fetch a page from the old result set.
					resetParams();

					if (productsTask != null)
						productsTask.cancel(true);
					if (loadMoreTask != null)
						loadMoreTask.cancel(true);

					productsTask = new ProductsRestAsyncTask(category_id, genericLoad);
					productsTask.run(productsTask.setupRequest());

				}

				// Pulling up has no effect; further pages come from the scroll listener instead.
				@Override
				public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {

				}
			});

			mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					try {

						/** get the uniqueID of the clicked item */
						String uniqueID = getUniqueId(NumberUtils.safeLongToInt(id));

						if (StringUtils.isNotEmpty(uniqueID)) {

							Intent intent = new Intent(getActivity(),
									ProductDetailActivity.class);
							intent.putExtra("uniqueid", uniqueID);
							// Ad settings travel with the intent to the detail screen, and the
							// interstitial is requested only when the third ad flag is on and a
							// manager exists.
							intent.putExtra("adMap", adMap);
							startActivity(intent);

							// Only request an ad if it's enabled.
							if (adBools[2] && mManager != null)
								mManager.requestAdAndShow(2000L);
						}
					} catch (ItemNotFoundException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			});

			/** if there is a grid header displayed instead of the "big" one */
			if (IPConstants.app_settings.containsKey("product_gridview_has_header")
					&& IPConstants.app_settings.get("product_gridview_has_header").equalsIgnoreCase("yes")) {
				addGridViewHeader(R.id.header);
				setTableHeaderTitle("products");
			}

			LinearLayout footer = (LinearLayout) findViewById(R.id.footer);

			mRotateAnimation = CustomProgressBar.getAnimation();

			// The footer holds a spinner whose rotation starts once here. Later code shows it
			// while a page is loading and hides it otherwise.
			tableFooter = (LinearLayout) getLayoutInflater().inflate(R.layout.gridview_footer, null);
			mPBarImageView = (ImageView) tableFooter.findViewById(R.id.pBar_image);
			tableFooter.setGravity(Gravity.CENTER);
			footer.addView(tableFooter); // Add it as footer
			mPBarImageView.startAnimation(mRotateAnimation);

			/** handle scrolling events for "load more" load logic */
			mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
						int totalItemCount) {
					try {

						// When every item fits on screen there is nothing to page towards, so the
						// spinner is hidden.
						if (visibleItemCount == totalItemCount)
							tableFooter.setVisibility(View.GONE);

						// This is true once the last item is visible. For example, first=10,
						// visible=12, total=22 gives 23>22, which is true. With total=23 it gives
						// 23>23, which is false.
						boolean isLoadMore = (firstVisibleItem + 1 + visibleItemCount > totalItemCount);

						// An idle scroll state keeps scroll callbacks fired by layout alone from
						// paging, and isDataLoading stops a second page request while one is
						// pending.
						if (isLoadMore && !isDataLoading && mCurrentScrollState != SCROLL_STATE_IDLE) {
							genericLoad = false;
							try {
								/** check if we have internet connection or not */
								if (loadMore && haveNetConnection()) {

									haveNet = true;

									try {

										// nextDataUrl holds "EOF" after the last page and "" after
										// a reset, and neither starts a request. isDataLoading
										// stays true until onPrePostExecute clears it.
										if (Utils.isNotEmpty(nextDataUrl) && !nextDataUrl.equalsIgnoreCase("EOF")) {
											isDataLoading = true;

											if (loadMoreTask != null)
												loadMoreTask.cancel(true);

											loadMoreTask = new ProductsRestAsyncTask(category_id,
													genericLoad);
											loadMoreTask.run(nextDataUrl);
										}
										tableFooter.setVisibility(View.VISIBLE);
									} catch (RejectedExecutionException e) {
										// The executor refused the task, so the loading flag is
										// cleared here to let the next scroll try again.
										isDataLoading = false;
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

					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// Remember the current scroll state
					mCurrentScrollState = scrollState;
				}

			});

			// The first load is always a full load. Any tasks left over from an earlier call are
			// cancelled first, so their results are dropped.
			genericLoad = true;
			ptrTriggered = false;

			if (productsTask != null)
				productsTask.cancel(true);
			if (loadMoreTask != null)
				loadMoreTask.cancel(true);

			if (haveNet && genericLoad && !isDataLoading) {
					haveNet = true;
					// The grid stays hidden until onPrePostExecute has results to show. Without a
					// network, the database copy is shown instead.
					mGridView.setVisibility(View.GONE);
					productsTask = new ProductsRestAsyncTask(category_id, genericLoad);
					productsTask.run(productsTask.setupRequest());
			} else {
				offlineListView();
			}

		} catch (NumberFormatException e) {
			/** error handling for invalid number or not existing resource... */
			e.printStackTrace();
			dismissPBar();
			// Every failure while setting up ends with the progress bar removed and the "nodata"
			// message shown.
			handleExceptions(mView, offlineBody, this.pBarLayout, "nodata");
		} catch (Resources.NotFoundException e) {
			/** error handling for invalid number or not existing resource... */
			e.printStackTrace();
			dismissPBar();
			handleExceptions(mView, offlineBody, this.pBarLayout, "nodata");
		} catch (Exception e) {
			/** error handling for invalid number or not existing resource... */
			e.printStackTrace();
			dismissPBar();
			handleExceptions(mView, offlineBody, this.pBarLayout, "nodata");
		}
	}

	/**
	 * Left empty; this activity fills the grid in onPrePostExecute and offlineListView instead.
	 */
	@Override
	public void populateListView(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet) {

	}
	
	@Override
	public void setVariablesForDataSets() {
		
	}

	/**
	 * Reset the params needed by the "load more" functionality when we need it
	 */
	@Override
	public void resetParams() {
		genericLoad = false;
		loadMore = false;
		// The current items are dropped only when the network is reachable, so an offline
		// pull-down keeps showing them. In both branches haveNet ends up matching the current
		// connection.
		if (mProductsGridViewAdapter != null && haveNetConnection()) {
			haveNet = true;
			mProductsGridViewAdapter.clear();
			mProductsGridViewAdapter = null;
		} else {
			haveNet = haveNetConnection();
		}
		
		/** Remove extras stored for pushes */
		removePushExtras();
		// Pagination restarts from setupRequest, because an empty nextDataUrl blocks load-more.
		nextDataUrl = "";
	}

	@Override
	public void offlineListView() {
		// Set before the adapter is built, so the adapter gets haveNet=false for these database
		// rows.
		haveNet = false;
		try {

			location_id = in.getStringExtra("location_id");

			Cursor c;

			// Four query shapes cover location and category each being set or not; an empty
			// category string means no category filter.
			if (Utils.isNotEmpty(location_id)) {
				if (Utils.isNotEmpty(category_id))
					c = mDatabaseHelper.getFilteredProducts(category_id, location_id);
				else
					c = mDatabaseHelper.getFilteredProducts("", location_id);
			} else {

				if (Utils.isNotEmpty(category_id))
					c = mDatabaseHelper.getFilteredProducts(category_id);
				else
					c = mDatabaseHelper.getFilteredProducts("");
			}

			// With no stored rows, a reachable network means the server had nothing ("nodata"),
			// otherwise the user is offline ("nonet").
			if (c.getCount() > 0) {
				offlineBody.setVisibility(View.GONE);
				mOfflineDataSet = converter(c);
				mProductsGridViewAdapter = new ProductsGridViewAdapter(getActivity(),
						row, converter(c), wantGPS, haveNet, gps);
				mGridView.setAdapter(mProductsGridViewAdapter);

				mGridView.setVisibility(View.VISIBLE);
				/**show offline toast after a pull to refresh*/
				if(ptrTriggered)
					showOfflineToast();
			} else {
				/**
				 * check if we have any connection to handle error correctly on
				 * onResume/onCreate cycle when there is no connection
				 */
				if (haveNetConnection())
					handleExceptions(mView, offlineBody, this.pBarLayout, "nodata");
				else
					handleExceptions(mView, offlineBody, this.pBarLayout, "nonet");
			}
			Utils.manageCursor(c);
			
			setCategoryIconVisibility();
			
		} catch (Exception e) {
			e.printStackTrace();
			handleExceptions(mView, offlineBody, this.pBarLayout, "nodata");
		}
		// Runs on success and on failure alike, so the progress bar and the pull-to-refresh
		// indicator never stay stuck.
		dismissPBar();
		mPullRefreshGridView.onRefreshComplete();
	}

	/**
	 * AsyncTask to handle async rest call to retrieve products data
	 */
	private class ProductsRestAsyncTask extends AsyncTask {
		/**
		 * Shadows the activity's category_id and is fixed when the task is built, so setupRequest
		 * uses the category that was current at creation.
		 */
		private String category_id = "";

		ProductsRestAsyncTask(String categoryId, boolean genericLoad) {
			super(ProductsGridViewActivity.this.getActivity(), false);

			category_id = categoryId;
		}

		@Override
		protected Void doInBackground(String... urls) {

			Log("URL CALLED: " + urls[0]);

			try {

				// Decides on the worker thread whether to query the server or show the database
				// copy.
				if (haveNet) {
					final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = parseJSON(queryRESTurl(
							getActivity(),
							urls[0], offlineBody, pBarLayout));

					// The grid is updated first on the UI thread, and the rows are then upserted
					// into app_products while mDeleteSet is removed. The isCancelled check only
					// blocks the display, not the database writes.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (!isCancelled())
								onPrePostExecute(mDataSet);
						}
					});

					mDatabaseHelper.createOrUpdate(mDataSet,
							null, "app_products", "no");
					mDatabaseHelper.deleteData(mDeleteSet, "app_products");
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {

							dismissProgressDialog(mProgressDialog);
							offlineListView();
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any fetch or parse failure shows the "nonet" state.
				handleExceptions(mView, offlineBody, pBarLayout, "nonet");
			}

			return null;
		}
		
		@Override
		protected void onPostExecute(Void unusedresult) {
			super.onPostExecute(unusedresult);
			// Runs after the database writes in doInBackground, so the category count includes the
			// rows just stored.
			setCategoryIconVisibility();

		}

		/**
		 * load data in listView
		 * 
		 * @param result
		 */
		@Override
		public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {
			try {
				if (result != null) {

					// A full load or pull-down replaces the items, while a load-more page keeps
					// the existing adapter.
					if (ptrTriggered || genericLoad) {
						if (mProductsGridViewAdapter != null) {
							mProductsGridViewAdapter.clear();
							mProductsGridViewAdapter = null;
						}
					}

					// A null adapter is rebuilt from this result. An existing one (a load-more
					// page; parseJSON has already cleared loadMore on the last page) grows by it.
					if (mProductsGridViewAdapter == null)
						mProductsGridViewAdapter = new ProductsGridViewAdapter(
								getActivity(), row, result, wantGPS, haveNet,
								gps);
					else {
						for (ConcurrentHashMap<String, String> item : result) {
							mProductsGridViewAdapter.add(item);
						}
					}
					if (genericLoad)
						offlineBody.setVisibility(View.GONE);

					mGridView.setAdapter(mProductsGridViewAdapter);

					// After a page is appended, the selection jumps back nine items from the end.
					// For example, with 30 items it selects position 21.
					if (loadMore)
						mGridView.setSelection(mProductsGridViewAdapter
								.getCount() - 9);

					// On the last page the grid moves to the final item.
					if (nextDataUrl.equalsIgnoreCase("EOF"))
						mGridView.setSelection(mProductsGridViewAdapter
								.getCount() - 1);

					/** manage footer and selection when is generic load */
					if (!loadMore) {
						tableFooter.setVisibility(View.GONE);

						if (genericLoad)
							mGridView.setSelection(0);
					}
				}

				// Always stops the pull indicator and progress bar, even when result is null.
				mPullRefreshGridView.onRefreshComplete();
				dismissPBar();

				/**
				 * show custom message to user if there is no data available on
				 * table
				 */
				if (result != null && result.size() == 0) {
					mGridView.setVisibility(View.GONE);
					handleExceptions(mView, offlineBody, pBarLayout, "nodata");
				}
				else
					mGridView.setVisibility(View.VISIBLE);

				// A pending push target opens the detail screen only after normal loads, never
				// after a pull-down.
				if(!ptrTriggered)
					startActivityByPush(ClassUtils.getActivityPath("ProductDetailActivity"));


			} catch (Exception e) {
				e.printStackTrace();
				isDataLoading = false;
				dismissProgressDialog(mProgressDialog);
			}
			// The dialog and loading flag are cleared on both paths, so scrolling can request the
			// next page even after a failure here.
			dismissProgressDialog(mProgressDialog);
			isDataLoading = false;
		}

		@Override
		public String setupRequest() {
			try {
				// Stays 0.0 unless the intent carries has_distance equal to "yes" in any case, in
				// which case the current GPS fix is sent.
				double lat = 0f;
				double lng = 0f;

				/** check for distance in the intent extras, default is 0.0 */
				if (in.hasExtra("has_distance")
						&& Utils.isNotEmpty(in.getStringExtra("has_distance"))
						&& in.getStringExtra("has_distance").equalsIgnoreCase(
								"yes")) {
					lat = gps.getLatitude();
					lng = gps.getLongitude();
				}

				String mUrl;
				// The checks run in order: internal link by location, then category, then children
				// of parent_id when break_tree is "yes", then all products. For category "A B" the
				// query adds "&category_id=A+B&lat=0.0&lng=0.0".
				if (in.getBooleanExtra("isInternalLink", false)) {
					location_id = in.getStringExtra("location_id");

					mUrl = getBaseUrl(
							"getproducts")
							+ "&lat="
							+ lat
							+ "&lng=" + lng + "&location_id=" + location_id;
				} else if (Utils.isNotEmpty(category_id)) {
					String categoryUTF = URLEncoder.encode(category_id,
							"UTF-8");

					/** now we create the first RESTurl to be called! */
					mUrl = getBaseUrl(
							"getproducts")
							+ "&category_id="
							+ categoryUTF
							+ "&lat=" + lat + "&lng=" + lng;
				} else if (Utils.isNotEmpty(break_tree)
						&& break_tree.equalsIgnoreCase("yes")
						&& Utils.isNotEmpty(parent_id)) {
					/** now we create the first RESTurl to be called! */
					String parent_id_encoded = "";

					try {
						parent_id_encoded = URLEncoder.encode(parent_id,
								"UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					mUrl = getBaseUrl(
							"getproducts")
							+ "&childrens_of="
							+ parent_id_encoded + "&lat=" + lat + "&lng=" + lng;
				} else {
					/** now we create the first RESTurl to be called! */
					mUrl = getBaseUrl(
							"getproducts")
							+ "&lat=" + lat + "&lng=" + lng;
				}

				return mUrl;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			// Reached only when UTF-8 encoding throws, and yields an empty URL.
			return "";
		}
	}

	@Override
	public int getRowLayout() {
		return R.layout.product_grid_item;
	}

	@Override
	protected void onDestroy() {
		// Both tasks are cancelled, so results arriving after the screen is gone are not applied
		// to it.
		if (productsTask != null)
			productsTask.cancel(true);
		if (loadMoreTask != null)
			loadMoreTask.cancel(true);

		super.onDestroy();
	}

	@Override
	protected void onStop() {
		// Ends the analytics session that onStart opened, so every visible period is paired.
		FlurryAgent.onEndSession(this);

		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Utils.registerFlurryAgent(this);
	}

	/**
	 * Helper method for the category "popup"
	 * 
	 * @param ctx - Context
	 */
	private void showPopup(ProductsGridViewActivity ctx) {
		if (ctx != null) {
			try {
				Cursor cursor = mDatabaseHelper.getProductsCategory("");

				window = new CategoryPopup(ctx, cursor);

				window.setOnDismissListener(new PopupWindow.OnDismissListener() {

					@Override
					public void onDismiss() {

						if (window != null) {

							String category_name;
							
							try {
								category_name = window.getCategory();
								
								if (Utils.isNotEmpty(category_name)) {

									// The selection replaces the grid with database rows for that
									// category, whether or not the network is up.
									Cursor c = mDatabaseHelper.getProductsByCategoryName("app_products",
											category_name.equalsIgnoreCase(getString(R.string.all_categories)) ? "" : category_name);
									mOnlineDataSet = converter(c);

									mProductsGridViewAdapter = new ProductsGridViewAdapter(getActivity(),
											row,
											converter(c), wantGPS, haveNet, gps);
									mGridView.setAdapter(mProductsGridViewAdapter);
									Utils.manageCursor(c);

								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});

				// The category cursor is handed to manageCursor once the popup has been built.
				Utils.manageCursor(cursor);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/** Listener for filtering products (pop-up like) by category */
	private View.OnClickListener changeCategoryListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			showPopup(ProductsGridViewActivity.this);
		}
	};

	/**
	 * Sets icon visibility if there are more than one categories available
	 */
	private void setCategoryIconVisibility() {
			// The button is shown only when more than one category row exists; a single category
			// or none hides it.
			if (mDatabaseHelper != null) {

				Cursor cursor = mDatabaseHelper.getProductsCategory("");			
				
				Log("COUNT: " + cursor.getCount());

				if (spinner != null)
					spinner.setVisibility(cursor != null && cursor.getCount() > 1 ? View.VISIBLE : View.GONE);
				
				Utils.manageCursor(cursor);
			} 	
	}
}
