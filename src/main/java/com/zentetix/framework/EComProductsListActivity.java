/*
 * Shows a pull-to-refresh list of e-commerce products loaded page by page from a REST endpoint,
 * and falls back to products cached in the local database when there is no connection.
 * onCreateContentView wires the listeners and starts the first ProductsRestAsyncTask; the task
 * fetches and parses JSON in the background, hands the rows to onPrePostExecute on the UI thread,
 * then writes them to the cache. Scrolling to the end starts a second task on nextDataUrl. The
 * shared flags genericLoad, ptrTriggered, loadMore, isDataLoading and haveNet decide whether a
 * result replaces the adapter or is appended to it. The category popup and
 * setCategoryIconVisibility read only the database.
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

public final class EComProductsListActivity extends ZenteTixListActivity{

	/**
	 * productsTask loads the first page (initial load, retry and pull-to-refresh) and loadMoreTask
	 * loads the page at nextDataUrl. They are kept apart so a refresh can cancel both while paging
	 * replaces only its own.
	 */
	private ProductsRestAsyncTask productsTask, loadMoreTask;
	/**
	 * Attached to the spinner; opens the category popup that filters the cached products.
	 */
	private View.OnClickListener changeCategoryListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showPopup(EComProductsListActivity.this);
		}
	};

	
	/**
	 * A null adapter tells onPrePostExecute to build a fresh one; a non-null one gets the next
	 * page appended.
	 */
	private ProductsArrayAdapter mProductsArrayAdapter;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.onCreateContentView();
		// Runs after onCreateContentView has either started the first request or shown the offline
		// list.
		this.dismissPBar();
	}	
	
	@Override
	public void onCreateContentView() {
		try {
			
			// Row layout id reused by every adapter built in this activity.
			this.row = this.getRowLayout();

			// Optional screen background, taken from the app settings when that key is present.
			if (IPConstants.app_settings.containsKey("app_custom_product_bg"))
			{
				this.bgContainer.loadImage(IPConstants.app_settings.get("app_custom_product_bg"),true,null);
			}


			// The map button appears only when GPS is wanted and the view exists in the layout.
			if (this.wantGPS && this.mappa != null) {
				this.mappa.setVisibility(View.VISIBLE);
				this.mappa.setOnClickListener(this.mapListener);
			}

			// The spinner starts hidden; setCategoryIconVisibility reveals it once the cache holds
			// more than one category.
			if (this.spinner != null) {
				this.spinner.setVisibility(View.GONE);
				this.spinner.setOnClickListener(this.changeCategoryListener);
			}

			// Retry runs only with a live connection. It resets the flags to a first-page load,
			// cancels any running first-page task and starts a new one from setupRequest. With no
			// connection it only clears haveNet, so the offline panel stays up.
			this.tvRetry.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						if (EComProductsListActivity.this.haveNetConnection()) {
							
							EComProductsListActivity.this.haveNet = true;
							EComProductsListActivity.this.genericLoad = true;
							EComProductsListActivity.this.ptrTriggered = false;
							
							if (EComProductsListActivity.this.offlineBody != null) 
								EComProductsListActivity.this.offlineBody.setVisibility(View.GONE);
								
							if (EComProductsListActivity.this.pBarLayout != null) 
								EComProductsListActivity.this.showPBar();
							
							// Cancelling before replacing keeps two first-page results from both
							// filling the list.
							if (EComProductsListActivity.this.productsTask != null) EComProductsListActivity.this.productsTask.cancel(true);
							
							EComProductsListActivity.this.productsTask =
								new ProductsRestAsyncTask(EComProductsListActivity.this.category_id,
												 		  EComProductsListActivity.this.genericLoad);
							EComProductsListActivity.this.productsTask.run(EComProductsListActivity.this.productsTask.setupRequest());
						}
						else {
							EComProductsListActivity.this.haveNet = false;
						}
					} catch (Exception e) { e.printStackTrace(); }
				}
			});
			
			this.setTableHeaderTitle("products");

			// On pull-to-refresh, ptrTriggered makes onPrePostExecute replace the adapter and skip
			// the push-driven detail launch. resetParams empties nextDataUrl, and both tasks are
			// cancelled so no stale page lands on top of the new one.
			this.mPullRefreshListView.setOnRefreshListener( new PullToRefreshBase.OnRefreshListener<ListView>() {
				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {

					final String label = DateUtils.formatDateTime(getApplicationContext(),
							System.currentTimeMillis(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE);

					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

					EComProductsListActivity.this.ptrTriggered = true;

					// resetParams sets genericLoad to false, so clearing the old rows relies on
					// ptrTriggered alone.
					EComProductsListActivity.this.resetParams();
					if (EComProductsListActivity.this.productsTask != null) EComProductsListActivity.this.productsTask.cancel(true);
					if (EComProductsListActivity.this.loadMoreTask != null) EComProductsListActivity.this.loadMoreTask.cancel(true);
					EComProductsListActivity.this.productsTask = new ProductsRestAsyncTask(
							EComProductsListActivity.this.category_id, EComProductsListActivity.this.genericLoad);
					EComProductsListActivity.this.productsTask.run(EComProductsListActivity.this.productsTask.setupRequest());

				}
			});
			
			this.mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					try {
						// The row id is narrowed to int to look up the product's unique id; an
						// empty id opens nothing.
						String uniqueID = EComProductsListActivity.this.getUniqueId(NumberUtils.safeLongToInt(id));

						if (StringUtils.isNotEmpty(uniqueID)) {
							Intent intent = new Intent(EComProductsListActivity.this.getActivity(),
									EComProductDetailActivity.class);
							intent.putExtra("uniqueid", uniqueID);
							intent.putExtra("adMap", EComProductsListActivity.this.adMap);
							EComProductsListActivity.this.startActivity(intent);

							// adBools[2] gates the ad shown after the detail screen is opened,
							// passing a 2000 ms argument.
							if (EComProductsListActivity.this.adBools[2] &&
								EComProductsListActivity.this.mManager != null) {
								EComProductsListActivity.this.mManager.requestAdAndShow(2000L);
							}
						}
					}
					catch (ItemNotFoundException e) {
						e.printStackTrace();
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			
			this.mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
									 int totalItemCount) {
					try {
						// All rows fit on screen, so there is nothing to page and the footer is
						// hidden.
						if (visibleItemCount == totalItemCount)
							EComProductsListActivity.this.tableFooter.setVisibility(View.GONE);

						// True only when the last row is visible. Example: first=12, visible=8,
						// total=20 gives 21 > 20, so true; first=11 gives 20 <= 20, so false.
						boolean loadMore = firstVisibleItem + 1 + visibleItemCount <=
								totalItemCount ? false : true;

						// Pages only while the user is actually scrolling and no page is in
						// flight. isDataLoading is set before the task runs and cleared at the end
						// of onPrePostExecute.
						if (loadMore && !EComProductsListActivity.this.isDataLoading && EComProductsListActivity.this.mCurrentScrollState != SCROLL_STATE_IDLE) {
							EComProductsListActivity.this.genericLoad = false;
							try {
								// This reads the activity's loadMore field, not the local variable
								// above; both must be true.
								if (EComProductsListActivity.this.loadMore && EComProductsListActivity.this.haveNetConnection()) {
									EComProductsListActivity.this.haveNet = true;
									try {
										Calendar cal = Calendar.getInstance(
												EComProductsListActivity.this.getApplication().getResources().getConfiguration().locale);
										EComProductsListActivity.this.tvFooterDate.setText(
												TimeDateUtils.formatWithLocale2(cal.getTime()));
										
										// An empty nextDataUrl or the "EOF" marker means there are
										// no more pages, so no task starts, though the footer is
										// still shown below.
										if (Utils.isNotEmpty(EComProductsListActivity.this.nextDataUrl) &&
											!EComProductsListActivity.this.nextDataUrl.equalsIgnoreCase("EOF")) {
											EComProductsListActivity.this.isDataLoading = true;
											
											if (EComProductsListActivity.this.loadMoreTask != null) 
												EComProductsListActivity.this.loadMoreTask.cancel(true);
											
											EComProductsListActivity.this.loadMoreTask = new ProductsRestAsyncTask(
														                 EComProductsListActivity.this.category_id,
														                 EComProductsListActivity.this.genericLoad);
											
											// Page URLs from the server are used as given;
											// setupRequest is not involved.
											EComProductsListActivity.this.loadMoreTask.run(EComProductsListActivity.this.nextDataUrl);
										}
										
										EComProductsListActivity.this.tableFooter.setVisibility(View.VISIBLE); 
									}
									catch (RejectedExecutionException e) {
										EComProductsListActivity.this.isDataLoading = false;
										EComProductsListActivity.this.tableFooter.setVisibility(View.GONE); 
									}
									catch (Exception e) {
										EComProductsListActivity.this.tableFooter.setVisibility(View.GONE); 
									}
								}
								else {
									EComProductsListActivity.this.haveNet = false;
									EComProductsListActivity.this.tableFooter.setVisibility(View.GONE);
								}
							}
							catch (IllegalStateException e) {
								e.printStackTrace();
								EComProductsListActivity.this.tableFooter.setVisibility(View.GONE);
							}
						}
					}
					catch (Exception e) { e.printStackTrace(); }
				}
				
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// Stored so onScroll ignores callbacks that arrive while the list is idle.
					EComProductsListActivity.this.mCurrentScrollState = scrollState;
				}
			});
			
			// The first load is a generic first-page load, not a refresh.
			this.genericLoad = true;
			this.ptrTriggered = false;

			if (this.productsTask != null) this.productsTask.cancel(true);
			if (this.loadMoreTask != null) this.loadMoreTask.cancel(true);
			this.productsTask = new ProductsRestAsyncTask(this.category_id,this.genericLoad);
			
			// Online, the list stays hidden until the first result arrives. Otherwise the cached
			// products are shown.
			if (this.haveNet && this.genericLoad && !this.isDataLoading) {
				this.haveNet = true;
				this.mListView.setVisibility(View.GONE);
				this.productsTask.run(this.productsTask.setupRequest());
			}
			else {
				this.offlineListView();
			}
		}
		catch (NumberFormatException e) {
			e.printStackTrace();
			this.dismissPBar();
			this.handleExceptions(this.mListView, this.offlineBody, this.pBarLayout, "nodata");
		}
		catch (Resources.NotFoundException e) {
			e.printStackTrace();
			this.dismissPBar();
			this.handleExceptions(this.mListView, this.offlineBody, this.pBarLayout, "nodata");
		} 
		catch (Exception e) {
			e.printStackTrace();
			this.dismissPBar();
			this.handleExceptions(this.mListView, this.offlineBody, this.pBarLayout, "nodata");
		}
	}
		
	/**
	 * Clears the paging state before a refresh. The adapter is dropped only when online; offline
	 * it is kept, and offlineListView later replaces it from the cache. haveNet is re-read from
	 * live connectivity in both branches.
	 */
	@Override
	public void resetParams() {
		
		this.genericLoad = false;
		this.loadMore = false;
		if (this.mProductsArrayAdapter != null && this.haveNetConnection()) {
			this.haveNet = true;
			this.mProductsArrayAdapter.clear();
			this.mProductsArrayAdapter = null;
		}
		else {
			this.haveNet = this.haveNetConnection();
		}
		
		this.removePushExtras();

		// An empty nextDataUrl blocks scroll paging until a new server result sets it again.
		this.nextDataUrl = "";
	}
	
	/**
	 * Shows cached products filtered by category_id, with an empty string for all categories. An
	 * empty cache shows "nodata" if the device is online now and "nonet" otherwise. Every path
	 * ends by hiding the progress bar and completing the pull-to-refresh animation.
	 */
	@Override
	public void offlineListView() {

		this.haveNet = false;

		try {

			Cursor c;

			if (Utils.isNotEmpty(this.category_id)) {
				c = this.mDatabaseHelper.getFilteredProductsExt(this.category_id);
			}
			else {
				c = this.mDatabaseHelper.getFilteredProductsExt("");
			}
						
			if (c.getCount() > 0) {
				this.offlineBody.setVisibility(View.GONE);
				this.mOfflineDataSet = this.converter(c);
				this.mProductsArrayAdapter = new ProductsArrayAdapter(this.getActivity(),
						this.row, this.converter(c), this.wantGPS,
						this.haveNet, this.gps);
				this.mListView.setAdapter(this.mProductsArrayAdapter);
				
				// The footer is detached when it is hidden and no paging is pending.
				if (this.tableFooter.getVisibility() == View.GONE && !this.loadMore) {
					try {
						this.mListView.removeFooterView(this.tableFooter);
					} catch (Exception e) { e.printStackTrace(); }
				}
				
				this.mListView.setVisibility(View.VISIBLE);
				// The offline toast appears only when the user pulled to refresh and got cached
				// data.
				if (this.ptrTriggered) this.showOfflineToast();
			}
			else {
								
				if (this.haveNetConnection())
					this.handleExceptions(this.mListView, this.offlineBody, this.pBarLayout, "nodata");
				else
					this.handleExceptions(this.mListView, this.offlineBody, this.pBarLayout, "nonet");

			}
			
			// The cursor is released before setCategoryIconVisibility opens its own.
			Utils.manageCursor(c);
			this.setCategoryIconVisibility();
		}
		catch (Exception e) {
			
			this.handleExceptions(this.mListView, this.offlineBody, this.pBarLayout, "nodata");
			e.printStackTrace();
		}
		
		this.dismissPBar();
		this.mPullRefreshListView.onRefreshComplete();
	}
	
	/**
	 * Left empty: rows are bound in onPrePostExecute and offlineListView instead.
	 */
	@Override
	public void populateListView(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet) {

	}


	@Override
	public void setVariablesForDataSets() {

	}
	
	

	@Override
	public int getRowLayout() {
		return R.layout.products_list_row2;
	}
			
	/**
	 * One product-page fetch. category_id is captured when the task is built, so later category
	 * changes don't alter a request already made.
	 */
	private class ProductsRestAsyncTask extends AsyncTask {
		
		String category_id = "";
		
		ProductsRestAsyncTask(String categoryId, boolean genericLoad) {
			super(EComProductsListActivity.this.getActivity(),false);
			this.category_id = categoryId;
		}

		@Override
		protected Void doInBackground(String... urls) {
			
			// Only urls[0] is used.
			EComProductsListActivity.this.Log("URL CALLED: " + urls[0]);

			try {

				// When haveNet is false the network is skipped and the cached list is shown on the
				// UI thread.
				if (EComProductsListActivity.this.haveNet) {
					final CopyOnWriteArrayList<ConcurrentHashMap<String,String>> mDataSet =
						EComProductsListActivity.this.parseJSON(queryRESTurl(EComProductsListActivity.this.getActivity(), urls[0],
							EComProductsListActivity.this.offlineBody, EComProductsListActivity.this.pBarLayout));

					// The UI update is posted before the database write, so fresh rows appear
					// while the cache is still being updated on this thread.
					EComProductsListActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ProductsRestAsyncTask.this.onPrePostExecute(mDataSet);
						}
					});

					// update db
					EComProductsListActivity.this.mDatabaseHelper.createOrUpdate(mDataSet,null,
							"app_products_ecommerce", "no");
					// Then removes the rows held in mDeleteSet from the same products table.
					EComProductsListActivity.this.mDatabaseHelper.deleteData(
							EComProductsListActivity.this.mDeleteSet, "app_products_ecommerce");
				}
				else {
					EComProductsListActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							dismissProgressDialog(ProductsRestAsyncTask.this.mProgressDialog);
							EComProductsListActivity.this.offlineListView();
						}
					});
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				// Any failure during fetch, parse or cache write is reported as "nonet".
				EComProductsListActivity.this.handleExceptions(EComProductsListActivity.this.mListView,
						EComProductsListActivity.this.offlineBody, EComProductsListActivity.this.pBarLayout, "nonet");
			}

			return null;
		}
		
		@Override
		protected void onPostExecute(Void unusedresult) {
			super.onPostExecute(unusedresult);
			
			// Refreshes the spinner's visibility from the category table.
			EComProductsListActivity.this.setCategoryIconVisibility();
		}

		@Override
		public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {
			try {
				if (result != null) {

					if ((EComProductsListActivity.this.ptrTriggered || EComProductsListActivity.this.genericLoad) && EComProductsListActivity.this.mProductsArrayAdapter != null) {
						EComProductsListActivity.this.mProductsArrayAdapter.clear();
						EComProductsListActivity.this.mProductsArrayAdapter = null;
					}

					if (EComProductsListActivity.this.mProductsArrayAdapter == null) {
						EComProductsListActivity.this.mProductsArrayAdapter = new ProductsArrayAdapter(EComProductsListActivity.this.getActivity(),
								EComProductsListActivity.this.row, result,
								EComProductsListActivity.this.wantGPS, EComProductsListActivity.this.haveNet,
								EComProductsListActivity.this.gps);
					}
					else {
						for (ConcurrentHashMap<String,String> item : result) {
							EComProductsListActivity.this.mProductsArrayAdapter.add(item);
						}
					}
					if (EComProductsListActivity.this.genericLoad) EComProductsListActivity.this.offlineBody.setVisibility(View.GONE);
					EComProductsListActivity.this.mListView.setAdapter(EComProductsListActivity.this.mProductsArrayAdapter);
					// After a page load the selection stays near the old end. Example: 40 rows
					// selects row 31.
					if (EComProductsListActivity.this.loadMore)
						EComProductsListActivity.this.mListView.setSelection(EComProductsListActivity.this.mProductsArrayAdapter.getCount() - 9);
					
					// With no more pages, the selection jumps to the last row.
					if (EComProductsListActivity.this.nextDataUrl.equalsIgnoreCase("EOF")) {
						EComProductsListActivity.this.mListView.setSelection(EComProductsListActivity.this.mProductsArrayAdapter.getCount() - 1);
					}	
					
					// Outside paging the footer is hidden, and a first load scrolls back to the
					// top.
					if (!EComProductsListActivity.this.loadMore) {
						EComProductsListActivity.this.tableFooter.setVisibility(View.GONE);
						if (EComProductsListActivity.this.genericLoad) EComProductsListActivity.this.mListView.setSelection(0);
					}
				}
				
				EComProductsListActivity.this.mPullRefreshListView.onRefreshComplete();
				EComProductsListActivity.this.dismissPBar();
				
				// Removal may throw if the footer isn't attached, so the exception is ignored.
				if (EComProductsListActivity.this.tableFooter.getVisibility() == View.GONE && !EComProductsListActivity.this.loadMore) {
					try { 
						EComProductsListActivity.this.mListView.removeFooterView(EComProductsListActivity.this.tableFooter);
					} catch (Exception e) { /*do nothing*/ }
				}

				// An empty or null result hides the list behind the "nodata" panel.
				if (result != null && result.size() != 0) {
					EComProductsListActivity.this.mListView.setVisibility(View.VISIBLE);
				}
				else {
					EComProductsListActivity.this.mListView.setVisibility(View.GONE);

					EComProductsListActivity.this.handleExceptions(EComProductsListActivity.this.mListView,
							EComProductsListActivity.this.offlineBody, EComProductsListActivity.this.pBarLayout, "nodata");
				}

				// A product pushed to the app is opened only on non-refresh loads.
				if (!EComProductsListActivity.this.ptrTriggered) {
					EComProductsListActivity.this.startActivityByPush(ClassUtils.getActivityPath("EComProductDetailActivity"));
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				
				// The lines after this block repeat the cleanup, so the flag is cleared on both
				// paths.
				EComProductsListActivity.this.isDataLoading = false;
				this.dismissProgressDialog(this.mProgressDialog);
			}
			
			this.dismissProgressDialog(this.mProgressDialog);
			EComProductsListActivity.this.isDataLoading = false;
		}
		
		/**
		 * Picks the query by priority: category_id, else childrens_of when break_tree is "yes" and
		 * parent_id is set, else no filter. lat and lng stay 0.0 unless the intent's has_distance
		 * is "yes". Example: category "a b" gives "&category_id=a+b&lat=0.0&lng=0.0". An encoding
		 * failure returns "".
		 */
		@Override
		public String setupRequest() {			
			String s = "";
			try {
				String encodeParams = "";
				double lat = 0.0d;
				double lng = 0.0d;
				
				if (EComProductsListActivity.this.in.hasExtra("has_distance") &&
					Utils.isNotEmpty(EComProductsListActivity.this.in.getStringExtra("has_distance")) &&
					EComProductsListActivity.this.in.getStringExtra("has_distance").equalsIgnoreCase("yes")) {
					lat = EComProductsListActivity.this.gps.getLatitude();
					lng = EComProductsListActivity.this.gps.getLongitude();
				}

				if (Utils.isNotEmpty(this.category_id)) {
					encodeParams = URLEncoder.encode(this.category_id, "UTF-8");
					s = this.getBaseUrl("getproductsext") + "&category_id=" + encodeParams + "&lat=" + lat + "&lng=" + lng;
				}
				else if (Utils.isNotEmpty(EComProductsListActivity.this.break_tree)	&& 
						 EComProductsListActivity.this.break_tree.equalsIgnoreCase("yes") && 
						 Utils.isNotEmpty(EComProductsListActivity.this.parent_id)) {
					encodeParams = URLEncoder.encode(EComProductsListActivity.this.parent_id, "UTF-8");
					s = this.getBaseUrl("getproductsext") + "&childrens_of=" + encodeParams + "&lat=" + lat	+ "&lng=" + lng;
				}
				else {
					s = this.getBaseUrl("getproductsext") + "&lat=" + lat + "&lng=" + lng;
				}
			} 
			catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				s = "";
			}
			
			return s;
		}
	}
	
	@Override
	protected void onDestroy() {
		// Both tasks are cancelled so no result reaches views that have been torn down.
		if (this.productsTask != null) this.productsTask.cancel(true);
		if (this.loadMoreTask != null) this.loadMoreTask.cancel(true);
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		// The analytics session ends with onStop and starts again in onStart.
		FlurryAgent.onEndSession(this);
		super.onStop();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Utils.registerFlurryAgent(this);
	}

	/**
	 * Builds the category popup from the cache. On dismiss, the chosen name reloads the list from
	 * the database only, and the localized "all categories" label maps to "", meaning no filter.
	 * The null check on ctx skips the whole popup.
	 */
	private void showPopup(EComProductsListActivity ctx) {

		if (ctx != null) {

			try {
				Cursor cursor = mDatabaseHelper.getProductsExtCategory("");
				
				window = new CategoryPopup(ctx, cursor);
				
				window.setOnDismissListener(new PopupWindow.OnDismissListener() {
					@Override
					public void onDismiss() {
						
						if (window != null) {
						
							try {
								String category_name = window.getCategory();
								
								if (Utils.isNotEmpty(category_name)) {
			
									Cursor c = mDatabaseHelper.getProductsByCategoryName("app_products_ecommerce",
											category_name.equalsIgnoreCase(getString(R.string.all_categories)) ? "" : category_name);
									EComProductsListActivity.this.mOnlineDataSet = EComProductsListActivity.this.converter(c);
									EComProductsListActivity.this.mProductsArrayAdapter = new ProductsArrayAdapter(
											EComProductsListActivity.this.getActivity(), EComProductsListActivity.this.row,
											EComProductsListActivity.this.converter(c), EComProductsListActivity.this.wantGPS,
											EComProductsListActivity.this.haveNet, EComProductsListActivity.this.gps);
									EComProductsListActivity.this.mListView.setAdapter(EComProductsListActivity.this.mProductsArrayAdapter);
									Utils.manageCursor(c);
								}
							}
							catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});

				// The category cursor is released once the popup has been built.
				Utils.manageCursor(cursor);
			} 
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Shows the spinner when the cache holds more than one category; nothing here hides it again.
	 */
	private void setCategoryIconVisibility() {

		if (mDatabaseHelper != null) {

			Cursor cursor = mDatabaseHelper.getProductsExtCategory("");
			Log("COUNT: " + cursor.getCount());

			if (cursor != null && cursor.getCount() > 1) {
				if (spinner != null) spinner.setVisibility(View.VISIBLE);
			}

			Utils.manageCursor(cursor);
		}
	}
}
