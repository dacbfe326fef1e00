/*
 * Shows e-commerce products in a pull-to-refresh grid, fetched page by page from a REST endpoint
 * on background tasks, and falls back to rows cached in the local database when there is no
 * connection. onCreate calls onCreateContentView, which wires the listeners and starts
 * productsTask with the URL from setupRequest. That task parses the JSON off the UI thread, posts
 * onPrePostExecute to build or extend the adapter, and then stores the rows in
 * "app_products_ecommerce". Scrolling to the end starts loadMoreTask on nextDataUrl until it reads
 * "EOF". Superclass flags (genericLoad, ptrTriggered, isDataLoading, loadMore, haveNet) decide
 * whether a result replaces the grid or is appended to it.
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

public final class EComProductsGridViewActivity extends ZenteTixListActivity {

	/**
	 * A full load, a pull, an offline load or a category pick replaces this adapter; a load-more
	 * page adds to it.
	 */
	private ProductsGridViewAdapter mProductsGridViewAdapter;
	private GridView mGridView;
	private PullToRefreshGridView mPullRefreshGridView;
	private View mView;
	/**
	 * Filled from the "location_id" intent extra by the internal-link branch of setupRequest and
	 * by offlineListView.
	 */
	private String location_id = "";
	/**
	 * productsTask carries first-page, retry and pull loads, and loadMoreTask carries next-page
	 * loads; each is cancelled before it is replaced, so at most one of each kind is current.
	 */
	private ProductsRestAsyncTask productsTask, loadMoreTask;
	
	
	/*INITIAL DATA SET*/
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.products_grid_view,R.id.grid_view_container);
		
		mView = findViewById(R.id.grid_view_container);
		onCreateContentView();
		dismissPBar();
	}
	
	
	@Override
	public void onCreateContentView()
	{
		try 
		{
			// Every adapter built later in this class uses this row layout id.
			row = getRowLayout();
			
			// Custom background container
			if (IPConstants.app_settings.containsKey("app_custom_product_bg")) {
				bgContainer.loadImage(IPConstants.app_settings.get("app_custom_product_bg"), true, null);
			}
			
			// Custom map view
			if (wantGPS && mappa != null) {
				mappa.setVisibility(View.GONE);
				mappa.setOnClickListener(mapListener);
			}
			
			// Change category icon
			if (spinner != null) {
				// The category spinner starts hidden; setCategoryIconVisibility shows it once the
				// database holds more than one category row.
				spinner.setVisibility(View.GONE);
				spinner.setOnClickListener(changeCategoryListener);
			}
			
			// Retry acts only when a connection exists; it sets up a full load (genericLoad true,
			// ptrTriggered false), so onPrePostExecute replaces the adapter and scrolls to the
			// top.
			tvRetry.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View view) {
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
							
							if (productsTask != null) {
								productsTask.cancel(true);
							}
							
							productsTask = new ProductsRestAsyncTask(category_id, genericLoad);
							productsTask.run(productsTask.setupRequest());
						}
						else {
							haveNet = false;
						}
					} 
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			
			mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.pull_refresh_grid);
			mGridView = mPullRefreshGridView.getRefreshableView();
			mGridView.setPadding(8, 8, 5, 8);
			
			mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {

				public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
					String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
					        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

					// Update the LastUpdatedLabel
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

					// ptrTriggered must be set before the load starts: resetParams clears
					// genericLoad, so this flag alone makes the result replace the grid rather
					// than append to it.
					ptrTriggered = true;
					resetParams();

					if (productsTask != null) {
						productsTask.cancel(true);
					}
					
					// Cancelling the paging task as well stops a stale page from being appended to
					// the refreshed grid.
					if (loadMoreTask != null) {
						loadMoreTask.cancel(true);
					}
					
					productsTask = new ProductsRestAsyncTask(category_id, genericLoad);
					productsTask.run(productsTask.setupRequest());
				}

				// Left empty; paging is driven by the scroll listener instead.
				public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {

				}
			});

			mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					try {
						// The row id is narrowed to an int to look up the product's unique id; a
						// failed lookup ends in the ItemNotFoundException catch and no activity
						// starts.
						String uniqueID = getUniqueId(NumberUtils.safeLongToInt(id));
						
						if (StringUtils.isNotEmpty(uniqueID)) {
							Intent intent = new Intent(getActivity(), EComProductDetailActivity.class);
							intent.putExtra("uniqueid", uniqueID);
							intent.putExtra("adMap", adMap);
							
							startActivity(intent);
							
							// The ad is requested only after the detail screen has been started,
							// and only when the third ad flag is set.
							if (adBools[2]) {
								if (mManager != null) {
									mManager.requestAdAndShow(2000);
								}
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
			
			
	        // The header is added only when the setting is present and equals "yes", ignoring
	        // case.
	        if (IPConstants.app_settings.containsKey("product_gridview_has_header")
	        		&& IPConstants.app_settings.get("product_gridview_has_header").equalsIgnoreCase("yes")) {
	        	
	        	addGridViewHeader(R.id.header);
	        	setTableHeaderTitle("products");
	        }
			
			final LinearLayout footer = (LinearLayout) findViewById(R.id.footer);
			mRotateAnimation = CustomProgressBar.getAnimation();
			tableFooter = (LinearLayout) getLayoutInflater().inflate(R.layout.gridview_footer, null);
			mPBarImageView = (ImageView) tableFooter.findViewById(R.id.pBar_image);
			tableFooter.setGravity(Gravity.CENTER);
			footer.addView(tableFooter);
			mPBarImageView.startAnimation(mRotateAnimation);
			
			mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
				
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					try {
						// When every item already fits on screen there is nothing to page, so the
						// footer spinner is hidden.
						if (visibleItemCount == totalItemCount) {
							tableFooter.setVisibility(View.GONE);
						}
						
						// True if the last row is being partially displayed OR if it is totally displayed 
						boolean isLoadMore = firstVisibleItem + 1 + visibleItemCount > totalItemCount;
						
						// isDataLoading blocks a second page request while one is running, and the
						// non-idle scroll state keeps onScroll calls that are not caused by user
						// scrolling from starting a page.
						if (isLoadMore && !isDataLoading && mCurrentScrollState != SCROLL_STATE_IDLE) {
							
							// With genericLoad false, onPrePostExecute appends the page instead of
							// replacing the grid.
							genericLoad = false;
							
							try {
								if (loadMore && haveNetConnection()) {
									haveNet = true;
									try {
										// "EOF" marks that no page remains. isDataLoading is set
										// before the task starts, and onPrePostExecute clears it
										// again.
										if (Utils.isNotEmpty(nextDataUrl) && !nextDataUrl.equalsIgnoreCase("EOF")) {
											isDataLoading = true;
											
											if (loadMoreTask != null) {
												loadMoreTask.cancel(true);
											}
											
											loadMoreTask = new ProductsRestAsyncTask(category_id, genericLoad);
											// A page request uses nextDataUrl as given;
											// setupRequest is only used for first-page loads.
											loadMoreTask.run(nextDataUrl);
										}
										
										tableFooter.setVisibility(View.VISIBLE);
									}
									catch (RejectedExecutionException ree) {
										// Clearing the flag after a rejected start lets the next
										// scroll try again.
										isDataLoading = false;
										tableFooter.setVisibility(View.GONE);
									}
									catch (Exception e) {
										tableFooter.setVisibility(View.GONE);
									}
								}
								else {
									haveNet = false;
									tableFooter.setVisibility(View.GONE);
								}
							} 
							catch (IllegalStateException e) {
								e.printStackTrace();
								tableFooter.setVisibility(View.GONE);
							}
						}
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					mCurrentScrollState = scrollState;
				}
			});
			
			// Load up the screen
			genericLoad = true;
			ptrTriggered = false;
			
			if (productsTask != null) {
				productsTask.cancel(true);
			}
			
			if (loadMoreTask != null) {
				loadMoreTask.cancel(true);
			}
			
			// genericLoad was just set, so this choice depends on haveNet (set outside this class)
			// and on whether a load is already running.
			if (haveNet && genericLoad && !isDataLoading) {
				haveNet = true;
				// The grid stays hidden until onPrePostExecute makes it visible.
				mGridView.setVisibility(View.GONE);
				productsTask = new ProductsRestAsyncTask(category_id, genericLoad);
				productsTask.run(productsTask.setupRequest());
			}
			else {
				offlineListView();
			}
		}
		catch(NumberFormatException e) {
			e.printStackTrace();
			dismissPBar();
			handleExceptions(mView, offlineBody, pBarLayout, "nodata");
		}
		catch(Resources.NotFoundException e){
			e.printStackTrace();
			dismissPBar();
			handleExceptions(mView, offlineBody, pBarLayout, "nodata");
		}
		catch(Exception e) {
			e.printStackTrace();
			dismissPBar();
			handleExceptions(mView, offlineBody, pBarLayout, "nodata");
		}
	}
	
	
	private class ProductsRestAsyncTask extends AsyncTask <String, Void, Void> {
		
		/**
		 * This copy of category_id hides the activity's field; setupRequest reads this copy.
		 */
		String category_id = "";
		ProductsRestAsyncTask (String category_id, boolean genericLoad){
			super(getActivity(), false);
			this.category_id = category_id;
		}
		
		@Override
		protected Void doInBackground(String... uris) {
			Log("URL CALLED: "+uris[0]); 
			try {
				if (haveNet) {
					// The grid update is posted to the UI thread before the rows are written, so
					// what is shown does not wait on the database writes.
					final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = parseJSON(queryRESTurl(getActivity(), uris[0], offlineBody, pBarLayout));
					runOnUiThread(new Runnable () {
						public void run() {
							onPrePostExecute(mDataSet);
						}
					});

					mDatabaseHelper.createOrUpdate(mDataSet, null, "app_products_ecommerce", "no");
					// After storing the page, the rows held in mDeleteSet are removed from the
					// same table.
					mDatabaseHelper.deleteData(mDeleteSet, "app_products_ecommerce");
				}
				else {
					// If the connection flag is false when the task runs, the cached rows are
					// shown instead.
					runOnUiThread(new Runnable() {
						public void run() {
							dismissProgressDialog(mProgressDialog);
							offlineListView();
						}
					});
				}
			} 
			catch (Exception e) {
				e.printStackTrace();			
				// Any failure during fetch, parse or store is reported as "nonet".
				handleExceptions(mView, offlineBody, pBarLayout, "nonet");
			}

			return null;
		}
		
		@Override
		protected void onPostExecute(Void unusedresult) {
			super.onPostExecute(unusedresult);
			// This runs after doInBackground has returned, so the category count it checks already
			// includes the rows just stored.
			setCategoryIconVisibility();
		}
		
		/*PRE POST EXECUTION*/
		@Override
		public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {
			try {
				if (result != null) {
					// A pull or a full load throws away the old adapter so the grid shows only the
					// new result; any other result (a load-more page; parseJSON has already cleared
					// loadMore on the last page) is appended.
					if ((ptrTriggered || genericLoad) && mProductsGridViewAdapter != null) {
						mProductsGridViewAdapter.clear();
						mProductsGridViewAdapter = null;
					}
					
					if (mProductsGridViewAdapter == null) {
						mProductsGridViewAdapter = new ProductsGridViewAdapter(getActivity(), row, result, wantGPS, haveNet, gps);
					}
					else {
						for (ConcurrentHashMap<String, String> item : result) {
							mProductsGridViewAdapter.add(item);
						}
					}
					
					if (genericLoad) {
						offlineBody.setVisibility(View.GONE);
					}
					
					mGridView.setAdapter(mProductsGridViewAdapter);
					
					if (loadMore) {
						// Places the selection nine items before the end, so the newly added items
						// follow it; for example, a count of 40 selects position 31.
						mGridView.setSelection(mProductsGridViewAdapter.getCount() - 9);
					}
					
					// On the last page the grid jumps to the final item.
					if (nextDataUrl.equalsIgnoreCase("EOF")) {
						mGridView.setSelection(mProductsGridViewAdapter.getCount() - 1);
					}
					
					// With no further pages, the footer spinner is hidden; a full load also
					// returns to the top.
					if (!loadMore) {
						tableFooter.setVisibility(View.GONE);
						
						if (genericLoad) {
							mGridView.setSelection(0);
						}
					}
				}
				
				// Hide pull to refresh view
				mPullRefreshGridView.onRefreshComplete();
				
				dismissPBar();
				
				// Check if results are empty
				if (result != null && result.size() == 0) {
					mGridView.setVisibility(View.GONE);
					handleExceptions(mView, offlineBody, pBarLayout, "nodata");
				}
				else {
					mGridView.setVisibility(View.VISIBLE);
				}
				
				/*START EXTRA Activity*/
				if (!ptrTriggered) {
					startActivityByPush(ClassUtils.getActivityPath("EComProductDetailActivity"));
				}
			} 
			catch (Exception e) {
				e.printStackTrace();
				// Both flag and dialog are reset here and again below, so a failure cannot leave
				// paging blocked.
				isDataLoading = false;
				dismissProgressDialog(mProgressDialog);
			}
			
			dismissProgressDialog(mProgressDialog);
			isDataLoading = false;
		}
		
		/*SET PARAMETERS API CALL*/
		@Override
		public String setupRequest() {
			try{
				
				String myurl = "";
				double lat = 0d;
				double lng = 0d;
				
				if (in.hasExtra("has_distance") && Utils.isNotEmpty(in.getStringExtra("has_distance"))
						&& in.getStringExtra("has_distance").equalsIgnoreCase("yes")) {
					// GPS lat/lng
					lat = gps.getLatitude();
					lng = gps.getLongitude();
				}
	            
				if(in.getBooleanExtra("isInternalLink", false)) {
					location_id = in.getStringExtra("location_id");
					myurl = getBaseUrl("getproductsext")+"&lat="+lat+"&lng="+lng+"&location_id="+location_id;
				}
				else if(Utils.isNotEmpty(category_id)) {
					String categoryUTF = URLEncoder.encode(category_id, "UTF-8");
					myurl = getBaseUrl("getproductsext")+"&category_id="+categoryUTF+"&lat="+lat+"&lng="+lng;
				} 
				else if (Utils.isNotEmpty(break_tree) && break_tree.equalsIgnoreCase("yes") 
						&& Utils.isNotEmpty(parent_id)) {
					
					String parent_idUTF = "";
					try{
						parent_idUTF = URLEncoder.encode(parent_id, "UTF-8");
					}
					catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					
					myurl = getBaseUrl("getproductsext")+"&childrens_of="+parent_idUTF+"&lat="+lat+"&lng="+lng;
				}
				else {
					myurl = getBaseUrl("getproductsext")+"&lat="+lat+"&lng="+lng;
				}
				
				return myurl;	
			}
			catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				// When encoding fails, the caller receives an empty string as the URL.
				return "";
			}
		}
	}
	
	
	/**
	 * Prepares a pull refresh: paging stops, and the adapter is discarded only when online, so an
	 * offline pull keeps the current items. nextDataUrl stays empty until a response sets it
	 * again.
	 */
	@Override
	public void resetParams()
	{
		genericLoad = false;
		loadMore = false;
		haveNet = haveNetConnection();
		if(mProductsGridViewAdapter != null && haveNet){
			mProductsGridViewAdapter.clear();
			mProductsGridViewAdapter = null;
		}
		
		removePushExtras();
		nextDataUrl = "";
	}

	
	/*OFFLINE ITEMS*/
	@Override 
	public void offlineListView()
	{ 
		// Sets offline mode, so a later adapter is built with haveNet false.
		haveNet = false;
		try
		{
			location_id = in.getStringExtra("location_id");
			
            /*PUT DATA INTO LIST IF EXISTS*/
			Cursor c;
			// The cached rows are filtered by location when one was passed, and by category when
			// one is set; otherwise an empty category is passed.
			if(Utils.isNotEmpty(location_id))
			{
				if(Utils.isNotEmpty(category_id))
					c = mDatabaseHelper.getFilteredProductsExt(category_id, location_id);
				else
					c = mDatabaseHelper.getFilteredProductsExt("", location_id);
			}
			else 
			{
				if(Utils.isNotEmpty(category_id))
					c = mDatabaseHelper.getFilteredProductsExt(category_id);
				else
					c = mDatabaseHelper.getFilteredProductsExt("");
			}
			
			if (c.getCount() > 0) {
				offlineBody.setVisibility(View.GONE);
				// mOfflineDataSet keeps the converted rows, separate from the list handed to the
				// adapter.
				mOfflineDataSet = converter(c);
				
				mProductsGridViewAdapter = new ProductsGridViewAdapter(getActivity(), row, converter(c), wantGPS, haveNet, gps);
				mGridView.setAdapter(mProductsGridViewAdapter);
				mGridView.setVisibility(View.VISIBLE);
				
				// The offline toast appears only when a pull led to this fallback.
				if (ptrTriggered) {
					showOfflineToast();
				}
			}
			else {
				// An empty cache shows "nodata" when a connection exists and "nonet" when it does
				// not.
				if (haveNetConnection()) {
					handleExceptions(mView, offlineBody, pBarLayout, "nodata");
				}
				else {
					handleExceptions(mView, offlineBody, pBarLayout, "nonet");
				}
			}
			
			Utils.manageCursor(c);
			setCategoryIconVisibility();
	    	
		} catch (Exception e) 
		{
			e.printStackTrace();
			handleExceptions(mView, offlineBody, pBarLayout, "nodata");
		}
		
		// Runs after both the success and the failure path, so the progress bar and the pull
		// indicator always close.
		dismissPBar();
		mPullRefreshGridView.onRefreshComplete();
		
	}
	
	
	@Override
	public int getRowLayout(){

		return R.layout.product_grid_item;
	}
	
	@Override
	protected void onDestroy() {
		// Both tasks are cancelled before the activity is torn down, so neither one goes on to
		// post results to this destroyed screen.
		if (productsTask != null) {
			productsTask.cancel(true);
		}
		
		if (loadMoreTask != null) {
			loadMoreTask.cancel(true);
		}
		
		super.onDestroy();
	}
	
	
	@Override
	public void populateListView(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {
		
	}


	@Override
	protected void onStop() {
		// The analytics session is ended here and started again in onStart, so each visible period
		// is one session.
		FlurryAgent.onEndSession(this);
		super.onStop();
	}


	@Override
	protected void onStart() {
		super.onStart();
		Utils.registerFlurryAgent(this);
	}
	
	@Override
	public void setVariablesForDataSets() {
		
	}


	private View.OnClickListener changeCategoryListener = new View.OnClickListener() {
		public void onClick(View v) {
			showPopup(EComProductsGridViewActivity.this);
		}
	};
	
	/**
	 * Opens a category popup filled from the database; when it closes, the chosen name filters the
	 * stored products, and the "all categories" label maps to no filter. The grid is then rebuilt
	 * from the local table with no network request.
	 */
	private void showPopup(EComProductsGridViewActivity ctx) {
		if (ctx != null) {
			try {
				Cursor cursor = mDatabaseHelper.getProductsExtCategory("");
				window = new CategoryPopup(ctx, cursor);
				window.setOnDismissListener(new PopupWindow.OnDismissListener() {

					public void onDismiss() {
						if (window != null) {
							try {
								String category_name = window.getCategory();
								
								if (Utils.isNotEmpty(category_name)) {
									Cursor c = mDatabaseHelper.getProductsByCategoryName("app_products_ecommerce",
											category_name.equalsIgnoreCase(getString(R.string.all_categories)) ? "" : category_name);
									// mOnlineDataSet is replaced by the filtered rows, while the
									// adapter gets its own converted list.
									mOnlineDataSet = converter(c);
									
									mProductsGridViewAdapter = new ProductsGridViewAdapter(EComProductsGridViewActivity.this.getActivity(), row, converter(c), wantGPS, haveNet, gps); 
									mGridView.setAdapter(mProductsGridViewAdapter);
									
									Utils.manageCursor(c);
								}
							}
							catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
				
				Utils.manageCursor(cursor);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	
	/**
	 * Shows the category spinner only when more than one category row exists; this method never
	 * hides it again.
	 */
	private void setCategoryIconVisibility() {
		if (mDatabaseHelper != null) {
	    	Cursor cursor = mDatabaseHelper.getProductsExtCategory("");
	    	
	    	Log("COUNT: "+cursor.getCount());
	    	
	    	if (cursor != null && cursor.getCount() > 1) {
	    		if (spinner != null) {
	    			spinner.setVisibility(View.VISIBLE);
	    		}
	    	}
	    	
	    	Utils.manageCursor(cursor);
		}
	}
}
