/*
 * Shows a list of products loaded from a REST endpoint, and falls back to rows stored in the local
 * database when there is no connection or a load fails. onCreateContentView wires the retry,
 * pull-to-refresh, item-click and scroll listeners, then starts the first load.
 * ProductsRestAsyncTask builds the request URL, fetches and parses it in the background, and hands
 * the rows to onPrePostExecute on the UI thread. That method either builds a new adapter or
 * appends to the current one, and the rows are also written to the local products table. The
 * shared flags genericLoad, ptrTriggered, loadMore, isDataLoading, haveNet and nextDataUrl decide
 * whether a result replaces the list or extends it.
 */
package com.zentetix.framework;

import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.flurry.android.FlurryAgent;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.apache.commons.lang3.StringUtils;

public final class ProductsListActivity extends ZenteTixListActivity {

	/**
	 * Filled from the "location_id" intent extra, both in offlineListView and in setupRequest for
	 * internal links, and used to filter the cached rows.
	 */
	private String location_id = "";
	/**
	 * A null adapter means the next result builds a fresh one. A non-null adapter gets new rows
	 * appended, unless a pull-to-refresh or generic load clears it first.
	 */
	private ProductsArrayAdapter mProductsArrayAdapter;
	/**
	 * Full loads live in productsTask and paging requests in loadMoreTask. Only a task still held
	 * in one of these two fields may apply its result on the UI thread.
	 */
	private ProductsRestAsyncTask productsTask;
	private ProductsRestAsyncTask loadMoreTask;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.onCreateContentView();
	}

	@Override
	public void onCreateContentView() {

		try {
			// Set before any adapter is created, because every ProductsArrayAdapter built below is
			// given this.row.
			this.row = this.getRowLayout();

			if (IPConstants.app_settings.containsKey("app_custom_product_bg")) {
				this.bgContainer.loadImage(IPConstants.app_settings.get("app_custom_product_bg"), true, null);
			}

			if (this.wantGPS && this.mappa != null) {
				this.mappa.setVisibility(View.VISIBLE);
				this.mappa.setOnClickListener(this.mapListener);
			}

			if (this.spinner != null) {
				this.spinner.setVisibility(View.GONE);
				this.spinner.setOnClickListener(this.changeCategoryListener);
			}

			// Retry starts a new full load only when a connection is found. Any running full load
			// is cancelled and replaced.
			tvRetry.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						if (haveNetConnection()) {
							haveNet = true;
							genericLoad = true;
							ptrTriggered = false;
							if (offlineBody != null) {
								offlineBody.setVisibility(View.GONE);
							}
							if (pBarLayout != null) {
								showPBar();
							}
							
							if (productsTask != null)
								productsTask.cancel(true);
							
							// genericLoad is true here, so the result replaces whatever list is
							// shown.
							productsTask = new ProductsRestAsyncTask(	category_id, genericLoad);
							productsTask.run(productsTask.setupRequest());

						} else {
							haveNet = false;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			setTableHeaderTitle("products");
			
			mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					// Update the LastUpdatedLabel
					String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

					// ptrTriggered makes the result replace the adapter. resetParams also turns
					// off paging and clears nextDataUrl, and loadMoreTask is nulled so a page
					// still in flight fails the ownership check when it finishes.
					ptrTriggered = true;
					resetParams();
					if (productsTask != null)
						productsTask.cancel(true);
					if (loadMoreTask != null)
						loadMoreTask.cancel(true);
					loadMoreTask = null;

					productsTask = new ProductsRestAsyncTask(category_id, genericLoad);
					productsTask.run(productsTask.setupRequest());
				}

			});

			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> a, View view, int position, long id) {
					try {
						// Only a row with a non-empty unique id opens the detail screen, and the
						// ad request follows only after that screen has been started.
						final int index = NumberUtils.safeLongToInt(id);
						String uniqueID = getUniqueId(index);
						if (StringUtils.isNotEmpty(uniqueID)) {
							Intent intent = new Intent(getActivity(), ProductDetailActivity.class);
							intent.putExtra("uniqueid", uniqueID);
							intent.putExtra("adMap", adMap);
							startActivity(intent);
							if (adBools[2] && mManager != null) {
								mManager.requestAdAndShow(2000);
							}
						}
					} catch (ItemNotFoundException infe) {
						infe.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			
			mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					try {
						if (visibleItemCount == totalItemCount) {
							tableFooter.setVisibility(View.GONE);
						}
						// True once the last row is visible. For example, first=10, visible=6,
						// total=16 gives 10+1+6=17>16, so a page is requested; with total=17 it is
						// not.
						boolean loadMore = firstVisibleItem + 1 + visibleItemCount > totalItemCount;
						// The state check stops layout-driven onScroll calls, such as those caused
						// by setSelection, from firing requests while the list is idle.
						// isDataLoading stops duplicate page requests.
						if (loadMore && !isDataLoading && mCurrentScrollState != SCROLL_STATE_IDLE) {
							// genericLoad is false, so the page result is appended instead of
							// replacing the list.
							genericLoad = false;
							try {
								if (ProductsListActivity.this.loadMore && haveNetConnection()) {
									haveNet = true;
									try {
										Calendar cal = Calendar.getInstance(getApplication().getResources().getConfiguration().locale);
										tvFooterDate.setText(TimeDateUtils.formatWithLocale2(cal.getTime()));
										// Paging stops when nextDataUrl is empty, as resetParams
										// leaves it, or when it is "EOF".
										if (Utils.isNotEmpty(nextDataUrl)
												&& !nextDataUrl.equalsIgnoreCase("EOF")) {
											// Set before the request starts. It is cleared at the
											// end of onPrePostExecute, or in the catch blocks
											// below if starting the request throws.
											isDataLoading = true;
											if (loadMoreTask != null)
												loadMoreTask.cancel(true);

											loadMoreTask = new ProductsRestAsyncTask(category_id, genericLoad);
											loadMoreTask.run(nextDataUrl);
										}
										tableFooter.setVisibility(View.VISIBLE);
									} catch (RejectedExecutionException ree) {
										isDataLoading = false;
										tableFooter.setVisibility(View.GONE);
									} catch (Exception e) {
										isDataLoading = false;
										tableFooter.setVisibility(View.GONE);
									}

								} else {
									haveNet = false;
									tableFooter.setVisibility(View.GONE);
								}
							} catch (IllegalStateException ise) {
								ise.printStackTrace();
								tableFooter.setVisibility(View.GONE);	
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
					// Stored so onScroll can tell whether the user is actively scrolling.
					mCurrentScrollState = scrollState;
				}
			});
						
			// The first load is a generic one, and any leftover tasks are cancelled before it
			// starts.
			genericLoad = true;
			ptrTriggered = false;
			if (productsTask != null)
				productsTask.cancel(true);
			if (loadMoreTask != null)
				loadMoreTask.cancel(true);

			// When haveNet is false or a load is already marked in progress, cached rows are shown
			// instead. The list stays hidden until the network result arrives.
			if (haveNet && genericLoad && !isDataLoading) {
				haveNet = true;
				mListView.setVisibility(View.GONE);
				productsTask = new ProductsRestAsyncTask(category_id, genericLoad);
				productsTask.run(productsTask.setupRequest());
			} else {
				offlineListView();
			}

		} catch (NumberFormatException nfe) {
			nfe.printStackTrace();
			dismissPBar();
			handleExceptions(mListView, offlineBody, pBarLayout, "nodata");
		} catch (Resources.NotFoundException nfe) {
			nfe.printStackTrace();
			dismissPBar();
			handleExceptions(mListView, offlineBody, pBarLayout, "nodata");
		} catch (Exception e) {
			e.printStackTrace();
			dismissPBar();
			handleExceptions(mListView, offlineBody, pBarLayout, "nodata");
		}
	}

	@Override
	public void setVariablesForDataSets() {

	}

	@Override
	public void populateListView(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet) {

	}

	@Override
	public void resetParams() {
		// The adapter is dropped only when online, so offline the current rows stay visible.
		// Paging stays off until nextDataUrl holds a URL again.
		this.genericLoad = false;
		this.loadMore = false;
		if (haveNetConnection()) {
			this.haveNet = true;
			if (this.mProductsArrayAdapter != null) {
				this.mProductsArrayAdapter.clear();
				this.mProductsArrayAdapter = null;
			}
		} else {
			this.haveNet = false;
		}
		this.removePushExtras();
		this.nextDataUrl = "";
	}

	@Override
	public void offlineListView() {
		// Filters cached products by location when one is present, and by category, using "" when
		// no category is set.
		this.haveNet = false;
		Cursor c;

		try {

			this.location_id = this.in.getStringExtra("location_id");

			if (Utils.isNotEmpty(this.location_id)) {
				if (Utils.isNotEmpty(category_id)) {
					c = mDatabaseHelper.getFilteredProducts(category_id, this.location_id);
				} else {
					c = mDatabaseHelper.getFilteredProducts("", this.location_id);
				}
			} else {
				if (Utils.isNotEmpty(category_id)) {
					c = mDatabaseHelper.getFilteredProducts(category_id);
				} else {
					c = mDatabaseHelper.getFilteredProducts("");
				}
			}

			if (c.getCount() > 0) {
				this.offlineBody.setVisibility(View.GONE);
				// The offline dataset is kept, and the adapter is built from a second conversion
				// of the same cursor.
				this.mOfflineDataSet = converter(c);
				this.mProductsArrayAdapter = new ProductsArrayAdapter(getActivity(), this.row, converter(c), wantGPS, haveNet, gps);
				this.mListView.setAdapter(this.mProductsArrayAdapter);
				// The footer is removed only when hidden and not paging. A failed removal is
				// ignored.
				if (tableFooter.getVisibility()== View.GONE && !this.loadMore) {
					try {
						this.mListView.removeFooterView(tableFooter);
					} catch (Exception e) {}
				}
				this.mListView.setVisibility(View.VISIBLE);
				// The offline toast appears only when this fallback came from a pull-to-refresh.
				if (ptrTriggered) showOfflineToast();
			} else {
				// With no cached rows, the message depends on connectivity: "nodata" when online,
				// "nonet" when offline.
				if (haveNetConnection()) {

					handleExceptions(mListView, offlineBody, pBarLayout, "nodata");
				} else {

					handleExceptions(mListView, offlineBody, pBarLayout, "nonet");
				}
			}
			Utils.manageCursor(c);
			setCategoryIconVisibility();

		} catch (Exception e) {
			e.printStackTrace();

			handleExceptions(mListView, offlineBody, pBarLayout, "nodata");
		}
		// Runs on every path, including after exceptions, so the spinner and pull-to-refresh
		// indicator never stay stuck.
		dismissPBar();
		this.mPullRefreshListView.onRefreshComplete();
	}

	@Override
	public int getRowLayout() {
		return R.layout.products_list_row2;
	}

	@Override
	protected void onDestroy() {
		// Both tasks are cancelled before teardown.
		if (productsTask != null)
			productsTask.cancel(true);
		if (loadMoreTask != null)
			loadMoreTask.cancel(true);
		super.onDestroy();
	}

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

	/**
	 * Each instance copies the category id at creation, so setupRequest builds its URL from that
	 * snapshot and not from a later value.
	 */
	private class ProductsRestAsyncTask extends AsyncTask {

		private String category_id="";
		
		ProductsRestAsyncTask(String categoryId, boolean genericLoad) {
			super(getActivity(), false);
			this.category_id = categoryId;
			
		}

		@Override
		protected Void doInBackground(final String... urls) {
			// urls[0] is either the URL from setupRequest or nextDataUrl for a paging request.
			Log("URL CALLED: " + urls[0]);
			try {
				if (haveNet) {
					final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = parseJSON(queryRESTurl(getActivity(), urls[0], offlineBody, pBarLayout));					

					ProductsListActivity.this.runOnUiThread(new Runnable() {

						@Override
						public void run() {

							// A result from a task that has since been replaced in both fields is
							// dropped, but it is still written to the database below.
							if (ProductsRestAsyncTask.this != productsTask && ProductsRestAsyncTask.this != loadMoreTask)
								return;
							onPrePostExecute(mDataSet);
						}

					});

					// Fetched rows are stored in "app_products" so offlineListView can show them
					// later. Rows in mDeleteSet are removed from the same table.
					mDatabaseHelper.createOrUpdate(mDataSet, null, "app_products", "no");
					mDatabaseHelper.deleteData(mDeleteSet, "app_products");

				} else {
					// If haveNet is false when the task runs, cached rows are shown on the UI
					// thread instead.
					ProductsListActivity.this.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							dismissProgressDialog(mProgressDialog);
							offlineListView();
						}

					});
				}
			} catch (Exception e) {
				e.printStackTrace();
				handleExceptions(mListView,offlineBody, pBarLayout, "nonet");
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void unusedresult) {
			super.onPostExecute(unusedresult);
			setCategoryIconVisibility();
		}

		@Override
		public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {

			try {

				if (result != null) {
					// A pull-to-refresh or generic load starts a fresh adapter. For example, a
					// page with both flags false has its items added to the existing adapter
					// instead.
					if ((ptrTriggered || genericLoad) && mProductsArrayAdapter != null){
						mProductsArrayAdapter.clear();
						mProductsArrayAdapter = null;
					}
					
					if (mProductsArrayAdapter == null) {
						mProductsArrayAdapter = new ProductsArrayAdapter(getActivity(), row, result, wantGPS, haveNet, gps);
					} else {
						for(ConcurrentHashMap<String, String> item : result){
							mProductsArrayAdapter.add(item);
						}
					} 
					
					if (genericLoad) offlineBody.setVisibility(View.GONE);
					mListView.setAdapter(mProductsArrayAdapter);

					if (loadMore) {
						// Moves the selection back from the end after a page arrives. With 40
						// rows, the selection becomes 31.
						mListView.setSelection(mProductsArrayAdapter.getCount() - 9);
					}

					// Once the server reports "EOF", the list jumps to the last row.
					if (nextDataUrl.equalsIgnoreCase("EOF")) {
						mListView.setSelection(mProductsArrayAdapter.getCount() - 1);
					}

					// For loads that are not paging, the footer is hidden, and generic loads
					// scroll back to the top.
					if (!loadMore) {
						tableFooter.setVisibility(View.GONE);
						if (genericLoad) mListView.setSelection(0);
					}
				}

				mPullRefreshListView.onRefreshComplete();

				dismissPBar();

				if (tableFooter.getVisibility()== View.GONE && !loadMore) {
					try {
						mListView.removeFooterView(tableFooter);
					} catch (Exception e) {}
				}

				// An empty result hides the list and shows the no-data view. A null result leaves
				// the list visible.
				if (result != null && result.size() == 0) {
					mListView.setVisibility(View.GONE);
					handleExceptions(mListView, offlineBody, pBarLayout, "nodata");
				} else {
					mListView.setVisibility(View.VISIBLE);
				}
							
			} catch (Exception e) {
				e.printStackTrace();
				isDataLoading = false;
				dismissProgressDialog(this.mProgressDialog);
			}
			// Runs after success and after exceptions alike, so scrolling can request the next
			// page again.
			dismissProgressDialog(this.mProgressDialog);
			isDataLoading = false;

		}

		@Override
		public String setupRequest() {

			try {
				String category_id = "";
				String data = "";
				double lat = 0;
				double lng = 0;
				
				if (in.hasExtra("has_distance")
						&& Utils.isNotEmpty(in
								.getStringExtra("has_distance"))
						&& in.getStringExtra("has_distance")
								.equalsIgnoreCase("yes")) {
					
						lat = gps.getLatitude();
					
						lng = gps.getLongitude();
					
				}

				
				if (in.getBooleanExtra("isInternalLink", false)) {
					// Also updates the activity field that offlineListView filters on.
					location_id = in.getStringExtra("location_id");

					data = getBaseUrl("getproducts") + "&lat=" + lat + "&lng=" + lng + "&location_id=" + location_id;
				} else {
					
					if (Utils.isNotEmpty(this.category_id)) {
						category_id = URLEncoder.encode(this.category_id,"UTF-8");

						data = getBaseUrl("getproducts") + "&category_id=" + category_id + "&lat=" + lat + "&lng=" + lng;
					} else if (Utils.isNotEmpty(break_tree) && break_tree.equalsIgnoreCase("yes") && Utils.isNotEmpty(parent_id)) {
						// Shadows the activity field. If encoding throws, the request is sent with
						// an empty childrens_of value.
						String parent_id = "";
						try {
							parent_id = URLEncoder.encode(ProductsListActivity.this.parent_id, "UTF-8");
						} catch (UnsupportedEncodingException use) {
							use.printStackTrace();
						}

						data = getBaseUrl("getproducts") + "&childrens_of=" + parent_id + "&lat=" + lat + "&lng=" + lng;
					} else {
						data = getBaseUrl("getproducts") + "&lat=" + lat + "&lng=" + lng;
					}
				}

				return data;
			} catch (UnsupportedEncodingException use) {
				use.printStackTrace();
			}
			// Reached only when encoding the category id throws.
			return "";
		}
	}

	/**
	 * Builds a category popup from the cached categories. When it is dismissed, the list reloads
	 * from the database for the chosen name, and the "all categories" label maps to "", meaning no
	 * filter.
	 */
	private void showPopup(ProductsListActivity ctx) {
		if (ctx != null) {
			try {
				Cursor cursor = mDatabaseHelper.getProductsCategory("");
				window = new CategoryPopup(ctx, cursor);
				window.setOnDismissListener(new PopupWindow.OnDismissListener() {

					@Override
					public void onDismiss() {
						if (window != null) {
							try {
								String category_name = window.getCategory();

								if (Utils.isNotEmpty(category_name)) {
									Cursor c = mDatabaseHelper.getProductsByCategoryName("app_products",
											category_name.equalsIgnoreCase(getString(R.string.all_categories)) ? "" : category_name);
									// The selected rows replace the online dataset, and the
									// adapter is rebuilt from a second conversion of the cursor.
									mOnlineDataSet = converter(c);
									mProductsArrayAdapter = new ProductsArrayAdapter(getActivity(), row, converter(c), wantGPS, haveNet, gps);
									mListView.setAdapter(mProductsArrayAdapter);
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

	/**
	 * Shows the category selector only when more than one category is cached. Nothing here hides
	 * it again.
	 */
	private void setCategoryIconVisibility() {
		if (mDatabaseHelper != null) {
			Cursor cursor = mDatabaseHelper.getProductsCategory("");
			if (cursor != null && cursor.getCount() > 1) {
				if (spinner != null)
					spinner.setVisibility(View.VISIBLE);
			}
			Utils.manageCursor(cursor);
		}
	}

	/**
	 * Tapping the category selector opens the category popup.
	 */
	private View.OnClickListener changeCategoryListener = new View.OnClickListener() {

		@Override
		public void onClick(final View v) {
			showPopup(ProductsListActivity.this);
		}
	};

}
