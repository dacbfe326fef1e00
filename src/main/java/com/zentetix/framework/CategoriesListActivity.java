/*
 * Shows a component's categories as a list, loaded from the "getcategories" REST call and cached
 * in the "app_categories" table, with the cached rows used when there is no network or parsing
 * fails. onCreateContentView wires retry, pull-to-refresh, row-click and scroll listeners, then
 * starts a CategoryRestAsyncTask for root parent "0". The task parses the reply with parseJSON,
 * hands the rows to onPrePostExecute on the UI thread, then writes them to the database; without
 * network it calls offlineListView instead. When rows carry "childrens" and "break_category_tree",
 * clicks drill into subcategories, and manageTabs and refreshTabs keep a breadcrumb trail of tabs
 * in mTabDataSet. The shared flags genericLoad, loadMore, nextDataUrl and isDataLoading decide
 * whether a result replaces the list or is appended as a further page.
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

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Category list screen whose rows either open the component's detail activity or, for nested
 * categories, reload the list one level deeper.
 */
public class CategoriesListActivity extends ZenteTixListActivity
{
	protected Cursor cursor;

	/**
	 * Null means the next result builds a fresh adapter, which gets the see-all row; non-null
	 * means onPrePostExecute appends the result as a further page.
	 */
	private CategoryArrayAdapter categoryArrayAdapter;
	
	/**
	 * Task for fresh, drill-down, tab and pull-to-refresh loads; every caller cancels the previous
	 * one before replacing it.
	 */
	private CategoryRestAsyncTask categoryTask;

	/** "1" when category rows carry icons, sent as the hasicon request parameter */
	private String hasIcon = "0";
	
	/**
	 * Read from the "hasDetailViewActivity" intent extra, so it is null when the extra is absent.
	 */
	protected String hasDetails = "";
	
	/**
	 * Set from the "has_see_all_row" setting; in multicategory mode a synthetic row is placed
	 * first, which shifts click positions by one.
	 */
	private boolean hasSeeAllRow;
	
	/**
	 * Once a row has been clicked, setTopTabBar no longer resets the bar to Home only, so the
	 * trail built by manageTabs survives the reload.
	 */
	private boolean isListItemClicked;
	
	/**
	 * Set to true by parseJSON or offlineListView from the first row's keys; nothing in this class
	 * sets it back to false.
	 */
	private boolean isMulticategory;
	
	/**
	 * Overwritten by every CategoryRestAsyncTask constructor, so it holds the parent of the latest
	 * task; pull-to-refresh and load-more reuse it.
	 */
	private String mParentId = "0";
	
	/**
	 * Pagination task that requests nextDataUrl; kept apart from categoryTask so each can be
	 * cancelled on its own.
	 */
	private CategoryRestAsyncTask loadMoreTask;
	
	protected boolean isHeaderTitleUpperCase;

	protected String classPathName = "";
	
	/**
	 * Breadcrumb trail of maps with "name" and "uniqueid", Home excluded; manageTabs appends to
	 * it, refreshTabs trims it, and the Home tab replaces it with an empty list.
	 */
	private CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mTabDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
	/**
	 * Tab views from the last row-click drill-down; getParentName indexes into it by the current
	 * tab index.
	 */
	private List<SingleTabView> currentTabs = new ArrayList<SingleTabView>();
	
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Called directly after super.onCreate, so all wiring and the first request happen during
		// creation.
		onCreateContentView();
		
	}
	
	/**
	 * Reads the intent and settings, installs the listeners, then starts the root load or falls
	 * back to the cached list; any exception only dismisses the progress bar.
	 */
	@Override
	public void onCreateContentView()
	{
		try
		{
			// The component drives the request parameter, the background key, the cache query and
			// the destination activity.
			component = getIntent().getStringExtra("component");
			
			hasDetails = getIntent().getStringExtra("hasDetailViewActivity");
			
			/** Set the XML Layout for this class file in derived class */
			row = getRowLayout();
			
			/** Check if a "see all" row is enabled */
			if(IPConstants.app_settings.containsKey("has_see_all_row"))
			{
				final String boolIcon = IPConstants.app_settings.get("has_see_all_row");
				
				// The setting must read "yes" in any letter case; any other value leaves the
				// see-all row off.
				if(Utils.isNotEmpty(boolIcon) && boolIcon.equalsIgnoreCase("yes"))
				{
					hasSeeAllRow = true;
				}
			}
			
			/** Check if component has special icons on UI level */
			if (IPConstants.app_settings.containsKey("app_std_category_level_has_icon"))
			{
				final String boolIcon = IPConstants.app_settings.get("app_std_category_level_has_icon");
				if (Utils.isNotEmpty(boolIcon) && boolIcon.equalsIgnoreCase("yes"))
				{
					// Sent unchanged as the hasicon request parameter in setupRequest.
					hasIcon = "1";
				}
			}
			
			if (mappa != null)
			{
				mappa.setVisibility(View.INVISIBLE);
			}

			if (Utils.isNotEmpty(component))
			{
				String bgKey;
				// Every component containing "products" shares one background key; for example
				// "news" gives "app_custom_news_bg".
				if (component.contains("products"))
				{
					bgKey = "app_custom_products_bg";
				}
				else
				{
					bgKey = "app_custom_" + component + "_bg";
				}

				if (IPConstants.app_settings.containsKey(bgKey))
				{
					bgContainer.loadImage(IPConstants.app_settings.get(bgKey), true, null);
				}
			}
			
			/** onClick listener to retry data load from server when connected to network */
			tvRetry.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(final View v)
				{
					// Retry acts only with a live connection and restarts a fresh load at root
					// "0", hiding the offline body first.
					if (haveNetConnection())
					{
						haveNet = true;

						genericLoad = true;
						ptrTriggered = false;
						if (offlineBody != null)
						{
							offlineBody.setVisibility(View.GONE);
						}
						if (pBarLayout != null)
						{
							showPBar();
						}

						if (categoryTask != null)
						{
							categoryTask.cancel(true);
						}

						categoryTask = new CategoryRestAsyncTask("0", genericLoad);
						categoryTask.run(categoryTask.setupRequest());
					}
					else
					{
						haveNet = false;
					}
				}
			});
			
			// isMulticategory is only set once data arrives, so on the first call the header title
			// is always set.
			if (!isMulticategory) {
				setTableHeaderTitle(component);
			}
			
			/** onRefresh to reload data on pull to refresh and cancel previous instance */
			mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>()
			{
				@Override
				public void onRefresh(final PullToRefreshBase<ListView> refreshView)
				{
					final String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

					/** Update the LastUpdatedLabel */
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
					
					// ptrTriggered makes onPrePostExecute discard the old adapter even though
					// resetParams has just set genericLoad to false.
					ptrTriggered = true;
					
					resetParams();
					
					/** Cancel previous instance of task */
					if (categoryTask != null)
					{
						categoryTask.cancel(true);
					}
					
					// Reloads the current level. If resetParams emptied mParentId, the task gets
					// parent "" and, with haveNet false, offlineListView works out the parent from
					// the tab bar.
					categoryTask = new CategoryRestAsyncTask(mParentId, genericLoad);
					categoryTask.run(categoryTask.setupRequest());
				}
			});
			
			/** When a list item is clicked. */
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(final AdapterView<?> adapterView,
						final View view, final int position, final long id)
				{
					try
					{
						isListItemClicked = true;
						
						if (in == null)
						{
							in = getIntent();
						}
						
						// Resolved to a class name and loaded with Class.forName, so an unknown
						// name ends in the ClassNotFoundException handler below.
						String componentClassName = Utils.getActivityByComponent(component);
						
						if (haveNetConnection())
						{
							if (isMulticategory)
							{
								// With the see-all row, positions up to and including threshold go
								// to the see-all branch, and id minus threshold counts only
								// category rows; for example the first category row, id 1, gives
								// index 0.
								int threshold = 0;
								if (hasSeeAllRow)
								{
									threshold = 1;
								}
								
								if (position > threshold)
								{
									final ConcurrentHashMap<String, String> map = getRowMap(NumberUtils.safeLongToInt(id) - threshold);
								
									final String break_tree = map.get("break_category_tree");
									final String childrens = map.get("childrens");
									final String name = map.get("name");
									final String parentId = map.get("parent_id");
									final String uniqueId = map.get("uniqueid");
									
									// A row missing any of these five fields is ignored on click.
									if (Utils.isNotEmpty(break_tree) && Utils.isNotEmpty(childrens) && Utils.isNotEmpty(name) && Utils.isNotEmpty(parentId) && Utils.isNotEmpty(uniqueId))
									{
										// break_category_tree "1" opens the leaf activity for the
										// whole parent; childrens "0" means there are no
										// subcategories; every other row drills down.
										boolean goLeaf = false;
										
										if (break_tree.equals("1"))
										{
											goLeaf = true;
										}
										else if (childrens.equals("0"))
										{
											goLeaf = true;
										}
										if (!goLeaf)
										{
											// Adds the clicked category as the newest tab, then
											// loads its children with its uniqueid as parent; both
											// tasks are cancelled so an older page cannot land on
											// the new level.
											ConcurrentHashMap<String, String> tabMap = new ConcurrentHashMap<String, String>();
											tabMap.put("name", name);
											tabMap.put("uniqueid", uniqueId);
											currentTabs = manageTabs(tabMap, parentId, "");
											
											if (categoryTask != null)
											{
												categoryTask.cancel(true);
											}
											if (loadMoreTask != null) 
											{
												loadMoreTask.cancel(true);
											}

											genericLoad = true;
											categoryTask = new CategoryRestAsyncTask(uniqueId, genericLoad);
											categoryTask.run(categoryTask.setupRequest());
										}
										else
										{
											final String leafClassName = Utils.getActivityByComponent(component); 
											
											final Intent intent = new Intent(getActivity(), Class.forName(leafClassName));
											// A broken-tree leaf passes its parent id; a plain
											// leaf passes its own id and name.
											if (break_tree.equals("1"))
											{
												intent.putExtra("break_tree", "yes");
												intent.putExtra("parent_id", parentId);
											}
											else
											{
												intent.putExtra("category_id", uniqueId);
												intent.putExtra("category", name);
											}
											
											// The incoming extras are copied without "fromTabBar"
											// and "tutorial_key". Because putExtras runs after the
											// category extras, an incoming extra with the same key
											// replaces them, while leaf_name is set afterwards and
											// always wins.
											final Bundle bundle = getIntent().getExtras();
											bundle.remove("fromTabBar");
											bundle.remove("tutorial_key");
											intent.putExtras(bundle);
											intent.putExtra("leaf_name", name);
											startActivity(intent);
										}
									}
								}
								else
								{
									if (hasSeeAllRow)
									{
										try
										{
											// The parent comes from the current tab: above 0 it is
											// the parent_id of the first loaded row, at 0 (Home)
											// it is "0", and below 0 it stays empty.
											String parentId = "";
											
											final int curTabIndex = getCurrentTabIndex();
											Log("Index: " + curTabIndex);
											
											if (Utils.isEmpty(parentId))
											{
												if (curTabIndex > 0)
												{
													parentId = getParentId(0);
												}
												else if (curTabIndex == 0)
												{
													parentId = "0";
												}
											}
											
											final String parentName = getParentName(parentId);
											Log("Parent Id: " + parentId + " Index: " + curTabIndex + " Tab Name: " + parentName);
											
											final String complete_path = Utils.getActivityByComponent(component);
											
											final Intent intent = new Intent(getActivity(), Class.forName(complete_path));
											// See-all opens the component activity in broken-tree
											// mode for the current level, named after the current
											// tab or the component.
											intent.putExtra("break_tree", "yes");
											intent.putExtra("leaf_name", parentName);
											intent.putExtra("parent_id", parentId);
											intent.putExtra("component", component);
											
											final Bundle bundle = getIntent().getExtras();
											bundle.remove("fromTabBar");
											bundle.remove("tutorial_key");
											intent.putExtras(bundle);
											startActivity(intent);
										} catch (ItemNotFoundException e) {
											e.printStackTrace();
										}
									}
								}
							}
							else
							{
								try
								{
									// Single-level lists open the component activity filtered by
									// category name, with category_type set to true.
									if (Utils.isNotEmpty(component))
									{
										final ConcurrentHashMap<String, String> map = getRowMap(NumberUtils.safeLongToInt(id));
										
										final String categoryName = map.get("name"); 
										
										final Intent intent = new Intent(getActivity(), Class.forName(componentClassName));
										
										intent.putExtra("category", categoryName);
										final Bundle bundle = getIntent().getExtras();
										bundle.remove("fromTabBar");
										bundle.remove("tutorial_key");
										intent.putExtras(bundle);
										intent.putExtra("category_type", true);
										startActivity(intent);
									}
								}
								catch (ClassNotFoundException e)
								{
									e.printStackTrace();
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
							}
						}
						else
						{
							// Offline, only multicategory lists react to clicks; other lists show
							// the offline toast.
							if (isMulticategory)
							{
								if (position > 0)
								{
									final ConcurrentHashMap<String, String> map = getRowMap(NumberUtils.safeLongToInt(id));
									
									final String break_tree = map.get("break_category_tree");
									final String childrens = map.get("childrens");
									final String name = map.get("name");
									final String parentId = map.get("parent_id");
									final String uniqueId = map.get("uniqueid");
									
									// Unlike the online branch, this check does not require a
									// name.
									if (Utils.isNotEmpty(break_tree) && Utils.isNotEmpty(childrens) && Utils.isNotEmpty(parentId) && Utils.isNotEmpty(uniqueId))
									{
										boolean goLeaf = false;
										boolean breakTree = false;
										if (break_tree.equals("1"))
										{
											goLeaf = true;
											breakTree = true;
										}
										else if (childrens.equals("0"))
										{
											goLeaf = true;
										}
										
										if (!goLeaf)
										{
											ConcurrentHashMap<String, String> tabMap = new ConcurrentHashMap<String, String>();
											tabMap.put("name", name);
											tabMap.put("uniqueid", uniqueId);
											
											currentTabs = manageTabs(tabMap, parentId, "");
											
											if (categoryTask != null)
											{
												categoryTask.cancel(true);
											}
											if (loadMoreTask != null) 
											{
												loadMoreTask.cancel(true);
											}

											genericLoad = true;
											categoryTask = new CategoryRestAsyncTask(uniqueId, genericLoad);
											categoryTask.run(categoryTask.setupRequest());
										}
										else
										{
											final String complete_path = componentClassName;
											
											final Intent intent = new Intent(getActivity(), Class.forName(complete_path));
											if (breakTree)
											{
												intent.putExtra("break_tree", "yes");
												intent.putExtra("parent_id", parentId);
											}
											else
											{
												intent.putExtra("category_id", uniqueId);
											}
											
											final Bundle bundle = getIntent().getExtras();
											bundle.remove("fromTabBar");
											bundle.remove("tutorial_key");
											intent.putExtras(bundle);
											intent.putExtra("leaf_name", name);
											
											startActivity(intent);
										}
									}
								}
							}
							else
							{
								showOfflineToast3();
							}
						}
					}
					catch (ItemNotFoundException e)
					{
						e.printStackTrace();
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			});

			/** On scroll listener to set load more entries on table view reach bottom */
			mListView.setOnScrollListener(new AbsListView.OnScrollListener()
			{
				@Override
				public void onScroll(final AbsListView view, final int firstVisibleItem,
						final int visibleItemCount, final int totalItemCount)
				{
					boolean isLoadMore = true;

					// When every row fits on screen there is nothing to page, so the footer is
					// hidden.
					if (visibleItemCount == totalItemCount)
					{
						tableFooter.setVisibility(View.GONE);
					}
					
					/** Check if last row is visible */
					if (firstVisibleItem + 1 + visibleItemCount <= totalItemCount)
					{
						isLoadMore = false;
					}

					// Needs no load in progress and a non-idle scroll state, so layout passes
					// while the list is idle never start a page.
					if (isLoadMore && !isDataLoading && mCurrentScrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
					{
						// genericLoad false makes onPrePostExecute append the result instead of
						// replacing the list.
						genericLoad = false;
						
						try
						{	
							/** Load more data if the list onScroll reaches bottom and there are more records to be loaded */
							if (loadMore && haveNetConnection())
							{
								haveNet = true;

								try
								{
									final Calendar cal = Calendar.getInstance(getApplication().getResources().getConfiguration().locale);
									tvFooterDate.setText(TimeDateUtils.formatWithLocale2(cal.getTime()));
									
									// parseJSON sets "EOF" when no further page exists.
									if (Utils.isNotEmpty(nextDataUrl) && !nextDataUrl.equalsIgnoreCase("EOF"))
									{
										// Stays true until onPrePostExecute clears it, which
										// blocks repeated requests while the user keeps scrolling.
										isDataLoading = true;
										
										if (loadMoreTask != null) {
											loadMoreTask.cancel(true);
										}
										// A page load keeps the current parent id. It calls the
										// "next" link directly instead of setupRequest.
										loadMoreTask = new CategoryRestAsyncTask(mParentId, genericLoad);
										loadMoreTask.run(nextDataUrl);
									}
									
									// The footer is shown whenever paging is on, even if no
									// request was issued.
									tableFooter.setVisibility(View.VISIBLE);
								}
								catch (RejectedExecutionException e)
								{
									// The task was refused, so the flag is cleared and a later
									// scroll can try again.
									isDataLoading = false;
									tableFooter.setVisibility(View.GONE);
								}
								catch (Exception e)
								{
									tableFooter.setVisibility(View.GONE);
								}
							}
							else
							{
								haveNet = false;

								tableFooter.setVisibility(View.GONE);
							}
						}
						catch (IllegalStateException e)
						{
							e.printStackTrace();
							tableFooter.setVisibility(View.GONE);
						}
					}
				}

				@Override
				public void onScrollStateChanged(final AbsListView view,
						final int scrollState)
				{
					// Recorded for onScroll, which ignores the bottom while the list is idle.
					mCurrentScrollState = scrollState;
				}
			});

			/** Fresh load */
			genericLoad = true;
			ptrTriggered = false;
			
			if (categoryTask != null)
			{
				categoryTask.cancel(true);
			}


			if (loadMoreTask != null) 
			{
				loadMoreTask.cancel(true);
			}
			
			categoryTask = new CategoryRestAsyncTask("0", genericLoad);

			/** Check the network connection */
			if (haveNet && genericLoad && !isDataLoading)
			{
				haveNet = true;
				mListView.setVisibility(View.GONE);
				
				categoryTask.run(categoryTask.setupRequest());
			}
			else
			{
				offlineListView("0");
			}
		}
		catch (NumberFormatException e)
		{
			e.printStackTrace();
			dismissPBar();
		}
		catch (Resources.NotFoundException e)
		{
			e.printStackTrace();
			dismissPBar();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			dismissPBar();
		}
	}

	/**
	 * Clears paging before a pull-to-refresh. With an adapter and a connection the adapter is
	 * dropped so the next result builds a new one; otherwise mParentId is emptied and haveNet
	 * cleared, which sends the next task to the cache.
	 */
	@Override
	public void resetParams()
	{
		genericLoad = false;
		loadMore = false;

		if (categoryArrayAdapter != null && haveNetConnection())
		{
			haveNet = true;
			
			categoryArrayAdapter.clear();
			categoryArrayAdapter = null;
		}
		else
		{
			mParentId = "";
			haveNet = false;
		}

		// Empty rather than "EOF", so a new parse decides afresh whether paging continues.
		nextDataUrl = "";
	}
	
	/**
	 * Fills the list from the cache. An empty parentId is resolved from the tab bar the same way
	 * as the see-all click; if it stays empty, the query is skipped but the progress bar is still
	 * dismissed.
	 */
	public void offlineListView(String parentId)
	{
		try {
			setTopTabBar();
			
			final int curTabIndex = getCurrentTabIndex();
			Log("Index: " + curTabIndex);
			
			if (Utils.isEmpty(parentId))
			{
				if (curTabIndex > 0)
				{
					parentId = getParentId(0);
				}
				else if (curTabIndex == 0)
				{
					parentId = "0";
				}
			}
			
			final String parentName = getParentName(parentId);
			Log("Parent Id offlineListView: " + parentId + " Index: " + curTabIndex + " Tab Name: " + parentName);
			
			haveNet = false;
			
			if (Utils.isNotEmpty(component) && Utils.isNotEmpty(parentId))
			{
				// The cursor is passed to Utils.manageCursor once its rows are converted or found
				// empty.
				final Cursor c = mDatabaseHelper.getRootCategoris(component, parentId);
				
				if (c.getCount() > 0)
				{
					offlineBody.setVisibility(View.GONE);

					mOfflineDataSet = converter(c);
					
					if (mOfflineDataSet != null && mOfflineDataSet.size() > 0)
					{
						// Only the first cached row is checked, and break_category_tree must be
						// non-empty, not just present.
						final ConcurrentHashMap<String, String> ccMap = mOfflineDataSet.get(0);
						if (ccMap.containsKey("childrens") && ccMap.containsKey("break_category_tree"))
						{
							if (Utils.isNotEmpty(ccMap.get("break_category_tree")))
							{
								isMulticategory = true;
							}
						}
					}
				
					// Unlike the online path, no see-all row is added here.
					categoryArrayAdapter = new CategoryArrayAdapter(getActivity(), row, mOfflineDataSet);
					mListView.setAdapter(categoryArrayAdapter);

					// The footer is removed only when it is already hidden and no page remains;
					// the exception is swallowed.
					if (tableFooter.getVisibility() == View.GONE && !loadMore)
					{
						try
						{
							mListView.removeFooterView(tableFooter);
						}
						catch (Exception e)
						{

						}
					}

					// Nested lists drop the table header.
					if (isMulticategory && tableHeader != null && mListView.getHeaderViewsCount() > 0)
					{
						try
						{
							mListView.removeHeaderView(tableHeader);
						}
						catch (Exception e)
						{
							
						}
					}
					
					mListView.setVisibility(View.VISIBLE);

					// A pull-to-refresh that ended on cached data tells the user they are offline.
					if (ptrTriggered)
					{
						showOfflineToast3();
					}
				}
				else
				{
					if (haveNetConnection())
					{
						// No cached rows: "nodata" with a connection, "nonet" without one.
						handleExceptions(mListView, offlineBody, pBarLayout, "nodata");
					}
					else
					{
						handleExceptions(mListView, offlineBody, pBarLayout, "nonet");
					}
				}

				Utils.manageCursor(c);
			}
		} catch (ItemNotFoundException e) {
			handleExceptions(mListView, offlineBody, pBarLayout, "nodata");
			e.printStackTrace();
		}
		
		// Runs on every path, including ItemNotFoundException, so the spinner and pull-to-refresh
		// never stay active.
		dismissPBar();

		/** Call onRefreshComplete when the list as been refreshed. */
		mPullRefreshListView.onRefreshComplete();
	}

	@Override
	public void populateListView(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet)
	{
		
	}
	
	@Override
	public void setVariablesForDataSets()
	{
		
	}

	@Override
	public float getDensity()
	{
		// Screen density from the application's display metrics.
		return getActivity().getApplication().getResources().getDisplayMetrics().density;
	}
	
	/**
	 * In multicategory mode with see-all enabled, returns a new list whose first row is the
	 * synthetic "all categories" row followed by every input row; otherwise returns the input list
	 * itself. If building the row throws, the list built so far is returned.
	 */
	private CopyOnWriteArrayList<ConcurrentHashMap<String, String>> addSeeAllMap(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet)
	{
		final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> list;
		
		if (isMulticategory && hasSeeAllRow)
		{
			list = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
			
			try {
				ConcurrentHashMap<String, String> seeAllMap = new ConcurrentHashMap<String, String>();
				seeAllMap.put("name", getString(R.string.all_categories));
				seeAllMap.put("icon", IPConstants.app_settings.get("category_see_all_row_icon_char"));
				seeAllMap.put("color", IPConstants.app_settings.get("category_see_all_row_icon_color"));
				
				list.add(seeAllMap);
				
				for (ConcurrentHashMap<String, String> concurrentHashMap : dataSet) 
				{
					list.add(concurrentHashMap);
				}
				
				return list;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else
		{
			list = dataSet;
		}
		
		return list;
	}

	/**
	 * Parses a reply in two passes over the same text. The first copies every non-icon field as a
	 * string, reads "adv_settings", "next" and "deleted", and sets the paging flags. The second
	 * copies only the icon values. Returns null on any parse failure.
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parseJSON(
			final String json)
	{		
		final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSetJSON = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
				
		try
		{
			String tempJson = json;
				
			final JSONObject jObject = new JSONObject(json);
			
			final Iterator iterator = jObject.keys();

			String currentKey = "";
			
			nextDataUrl = "";
			
			while (iterator.hasNext())
			{
				currentKey = (String) iterator.next();
											
				if (currentKey.equalsIgnoreCase("data"))
				{
					final JSONArray mJSONData = jObject.getJSONArray("data");
					
					for (int i = 0; i < mJSONData.length(); i++)
					{
						final JSONObject innerJObject = mJSONData.getJSONObject(i);
						final Iterator innerIterator = innerJObject.keys();

						String currentInnerKey = "";
						
						final ConcurrentHashMap<String, String> dataMap = new ConcurrentHashMap<String, String>();
						
						while (innerIterator.hasNext())
						{
							currentInnerKey = (String) innerIterator.next();

							if (!currentInnerKey.equalsIgnoreCase("icon"))
							{
								dataMap.put(currentInnerKey, innerJObject.optString(currentInnerKey));
							}
							
							// Checked after each key of the first item, so the flag is set as soon
							// as both keys have been seen.
							if (i == 0) {
								if (dataMap.containsKey("childrens") && dataMap.containsKey("break_category_tree")) {
									isMulticategory = true;
								}
							}
						}
						
						mDataSetJSON.add(dataMap);
					}
				}

				if (currentKey.equals("adv_settings"))
				{
					final JSONObject adJsonObj = jObject.getJSONObject("adv_settings");
					
					final Iterator adIterator = adJsonObj.keys();
					
					String currentInnerKey = "";
					
					while (adIterator.hasNext())
					{
						currentInnerKey = (String) adIterator.next();
						
						final String optedString = adJsonObj.optString(currentInnerKey);
						if (Utils.isEmpty(optedString))
						{
							adMap.put(currentInnerKey, "");
						}
						else
						{
							adMap.put(currentInnerKey, optedString);
						}
					}
					
					// Ad settings are stored in adMap before setAd applies them; empty values are
					// stored as "".
					setAd();
				}

				if (currentKey.equalsIgnoreCase("next"))
				{
					nextDataUrl = jObject.optString("next");
				}
	
				// loadMore still holds the previous page's value here, because it is updated only
				// after this loop, so "deleted" is read on fresh loads only.
				if (!loadMore && currentKey.equalsIgnoreCase("deleted"))
				{
					if (mDeleteSet != null)
					{
						mDeleteSet.clear();
					}

					final JSONArray mJSONDelete = jObject.getJSONArray("deleted");
					
					for (int d = 0; d < mJSONDelete.length(); d++)
					{
						final String innerItem = mJSONDelete.optString(d);
						
						/** Put entries from delete array to delete cache set */
						mDeleteSet.add(innerItem);
					}
				}
			}
			
			sizeLimit = mDataSetJSON.size();
			
			// A page needs more than 9 rows and a real next link to enable paging: 10 rows with a
			// link turns loadMore on, while 9 rows turns it off and sets nextDataUrl to "EOF".
			if (sizeLimit > 9 && Utils.isNotEmpty(nextDataUrl) && !nextDataUrl.equalsIgnoreCase("EOF"))
			{
				loadMore = true;
				ptrTriggered = false;
			}
			else
			{
				loadMore = false;

				nextDataUrl = "EOF";
			}
			
			/** Strip "\\u" escape prefixes so icon values are read as raw text */
			tempJson = tempJson.replace("\\u", "");
			
			final JSONObject jObjectTwo = new JSONObject(tempJson);
			
			final Iterator keysTempKeys = jObjectTwo.keys();

			while (keysTempKeys.hasNext())
			{
				currentKey = (String) keysTempKeys.next();
				
				if (currentKey.equalsIgnoreCase("data"))
				{
					final JSONArray mJSONData = jObjectTwo.getJSONArray(currentKey);

					for (int i = 0; i < mJSONData.length(); i++)
					{
						final JSONObject innerJObject = mJSONData.getJSONObject(i);
						final Iterator innerKeys = innerJObject.keys();
						
						String currentInnerKey = "";
						
						if(mDataSetJSON != null && mDataSetJSON.size() > 0){
						// Indexed by i because both passes walk the same "data" array in the same
						// order.
						final ConcurrentHashMap<String, String> dataMap = mDataSetJSON.get(i);

						while (innerKeys.hasNext())
						{
							currentInnerKey = (String) innerKeys.next();

							if (currentInnerKey.equalsIgnoreCase("icon"))
							{
								dataMap.put(currentInnerKey, innerJObject.optString(currentInnerKey));
							}
						}
						}
					}
				}
			}
			
			return mDataSetJSON;
		}
		catch (Exception e2)
		{
			e2.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Searches the online set if it has rows, else the offline set; the last row with a matching
	 * uniqueid wins. When both sets are empty, the thrown ItemNotFoundException is caught in this
	 * method, so callers get an empty map.
	 */
	public ConcurrentHashMap<String, String> getTabDataByUniqueID(String uniqueid) throws ItemNotFoundException
	{
		ConcurrentHashMap<String, String> emptyMap = new ConcurrentHashMap<String, String>();
		try
		{
			if((mOfflineDataSet != null && mOfflineDataSet.size() != 0) || (mOnlineDataSet != null && mOnlineDataSet.size() != 0)){
				
				if(mOnlineDataSet != null && mOnlineDataSet.size() > 0)
				{
					for (ConcurrentHashMap<String, String> dataMap : mOnlineDataSet)
					{
							if (dataMap.get("uniqueid").equalsIgnoreCase(uniqueid)) {
								emptyMap = dataMap;
							}
					}
	
				}
				else
				{
					for (ConcurrentHashMap<String, String> dataMap : mOfflineDataSet)
					{
						if (dataMap.get("uniqueid").equalsIgnoreCase(uniqueid)) {
							emptyMap = dataMap;
						}
					}
				}
			}
			else
			{
				throw new ItemNotFoundException();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return emptyMap;
	}

	/**
	 * One request per instance, started with run and a URL. The constructor writes mParentId at
	 * once, before any request is made.
	 */
	private class CategoryRestAsyncTask extends AsyncTask
	{
		String parentId = "";
		CategoryRestAsyncTask(final String parent_id, boolean genericLoad)
		{
			super(CategoriesListActivity.this.getActivity(), false);
			parentId = parent_id;
			mParentId = parentId;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			
			// The list is hidden and the spinner shown before each request, including page loads.
			mListView.setVisibility(View.GONE);
			
			showPBar();
		}

		@Override
		protected Void doInBackground(final String... urls)
		{
			Log("URL CALLED: " + urls[0]);
			
			if (haveNet)
			{				
				// With network: fetch and parse, post the result to the UI thread, then cache the
				// rows in "app_categories" and delete the ids from "deleted". The cache write is
				// not ordered after the posted UI update.
				mOnlineDataSet = parseJSON(queryRESTurl(CategoriesListActivity.this.getActivity(), urls[0], offlineBody, pBarLayout));
				
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onPrePostExecute(mOnlineDataSet);
					}
				});
								
				mDatabaseHelper.createOrUpdate(mOnlineDataSet, null, "app_categories", "YES");
				mDatabaseHelper.deleteData(mDeleteSet, "app_categories");
			}
			else
			{
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Without network, the cache for this task's parent is shown on the UI
						// thread.
						offlineListView(parentId);
					}
				});
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(final Void unusedresult)
		{
			super.onPostExecute(unusedresult);
		}
		
		/**
		 * Shows a parsed result. Fresh loads and pull-to-refresh discard the adapter so a new one
		 * is built with the see-all row; with an adapter kept and genericLoad false, the rows are
		 * appended as the next page. A null result falls back to the cache.
		 */
		@Override
		public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result)
		{
			try
			{
				setTopTabBar();
				
				if (result != null)
				{
					if ((ptrTriggered || genericLoad) && categoryArrayAdapter!=null)
					{
						categoryArrayAdapter.clear();
						categoryArrayAdapter = null;
					}
					
					CopyOnWriteArrayList<ConcurrentHashMap<String, String>> categoryDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String,String>>();
					categoryDataSet = (categoryArrayAdapter == null) ? addSeeAllMap(result) : result;
					
					if (categoryArrayAdapter == null)
					{
						categoryArrayAdapter = new CategoryArrayAdapter(CategoriesListActivity.this.getActivity(), row, categoryDataSet);
					}
					else
					{
						if (!genericLoad)
						{
							for (ConcurrentHashMap<String, String> item : categoryDataSet) {
								categoryArrayAdapter.add(item);
							}
						}
					}
				
					if (genericLoad)
					{
						offlineBody.setVisibility(View.GONE);
					}
					
					mListView.setAdapter(categoryArrayAdapter);

					if (loadMore)
					{
						// Keeps the view near the new rows; for example with 20 rows it selects
						// position 11.
						mListView.setSelection(categoryArrayAdapter.getCount() - 9);
					}

					// With no pages left it jumps to the last row; a fresh load then returns to
					// the top below.
					if (nextDataUrl.equalsIgnoreCase("EOF"))
					{
						mListView.setSelection(categoryArrayAdapter.getCount() - 1);
					}

					if (isMulticategory && tableHeader != null
							&& mListView.getHeaderViewsCount() > 0)
					{
						mListView.removeHeaderView(tableHeader);
					}
					
					if (!loadMore) {
						tableFooter.setVisibility(View.GONE);
						
						/** Reset position to 0 */
						if (genericLoad) {
							mListView.setSelection(0);
						}
					}
				}
				else {
					offlineListView(parentId);
				}
				
				dismissPBar();

				/** Call onRefreshComplete when the list as been refreshed. */
				mPullRefreshListView.onRefreshComplete();

				if (tableFooter.getVisibility() == View.GONE && !loadMore)
				{
					try
					{
						mListView.removeFooterView(tableFooter);
					}
					catch (Exception e)
					{

					}
				}
				
				// An empty reply shows the no-data view instead of the list.
				if (result != null && result.size() == 0)
				{
					handleExceptions(mListView, offlineBody, pBarLayout, "nodata");
				}
				else if (result != null)
				{
					mListView.setVisibility(View.VISIBLE);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				
				dismissPBar();
				
				isDataLoading = false;
			}
			
			// Always cleared last, including after an exception, so the next scroll can request a
			// page.
			isDataLoading = false;
		}

		@Override
		public String setupRequest()
		{
			// For example component "news", parent "0" and icons on give the base URL followed by
			// "&component=news&parent_id=0&hasicon=1&client=android".
			return getBaseUrl("getcategories") + "&component=" + component + "&parent_id=" + parentId + "&hasicon=" + hasIcon + "&client="+ "android";
		}
	}

	@Override
	public int getRowLayout() {
		return R.layout.category_list_row;
	}
	
	/**
	 * Returns the first clickedIndex entries: trail [A,B,C] with index 2 gives [A,B]. An index
	 * larger than the input throws, which the tab listener's handler catches.
	 */
	private CopyOnWriteArrayList<ConcurrentHashMap<String, String>> eliminateTabs(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> input, int clickedIndex) {
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> returnData = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		
		for (int i = 0; i < clickedIndex; i++) {
			returnData.add(input.get(i));
		}
		
		return returnData;
	}
	
	/**
	 * Returns the name of the tab at the current index when it is above 0, otherwise "products" or
	 * the component itself; returns "" for an empty parentId or when no tabs exist.
	 */
	public String getParentName(String parentId){
		String parentName = "";
		if(Utils.isNotEmpty(parentId) && currentTabs.size() > 0)
		{
			int tabIndex = getCurrentTabIndex();
			if(tabIndex > 0)
			{
				SingleTabView tab = currentTabs.get(tabIndex);
				parentName = tab.getTabName();
			}else{
				if(component.contains("products"))
					parentName = "products";
				else
					parentName = component;
			}
		}
		return parentName;
	}
	
	private int getCurrentTabIndex() {
		// One less than the tab widget's index; callers treat 0 as root and above 0 as a nested
		// level.
		return dynamicTab.getCurrentTabIndex() - 1;
	}
	
	/**
	 * Returns the parent_id of row id in the online set if it has rows, else in the offline set.
	 * An empty dataset or an out-of-range index is caught here and yields null.
	 */
	private String getParentId(int id) throws ItemNotFoundException {
		ConcurrentHashMap<String, String> map = new ConcurrentHashMap<String, String>();
		try
		{
			if((mOfflineDataSet != null && mOfflineDataSet.size() != 0) || (mOnlineDataSet != null && mOnlineDataSet.size() != 0)){
				if(mOnlineDataSet != null && mOnlineDataSet.size() > 0)
				{			
					map = mOnlineDataSet.get(id);
	
				}
				else
				{			
					map = mOfflineDataSet.get(id);				
				}
			}
			else
			{
				throw new ItemNotFoundException();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return map.get("parent_id");
	}

	/** 
	 *  Offline list view
	 */
	@Override
	public void offlineListView()
	{
		// An empty parent makes offlineListView work out the level from the tab bar.
		offlineListView("");
	}
	
	/**
	 * Rebuilds the tab bar. For a nested parent it shows Home, the trail with duplicate names
	 * removed, then the new tab. For parent "0" it shows Home alone when onlyHome is non-empty,
	 * else Home and the new tab. The new tab is appended to mTabDataSet except in the Home-only
	 * case. The last tab is selected and gets the indicator; for example trail [A] plus B gives
	 * Home, A, B.
	 */
	private List<SingleTabView> manageTabs(ConcurrentHashMap<String, String> tabDataMap, String parent_id, String onlyHome) {
		List<SingleTabView> currentTabs = new ArrayList<SingleTabView>();
		List<Object> tabNames = new ArrayList<Object>();
		
		try
		{
			if(!parent_id.equalsIgnoreCase("0"))
			{
				tabNames.add(getHomeTab());
				
				CopyOnWriteArrayList<ConcurrentHashMap<String, String>> filteredTabData = ManipulateDataSets.eliminateDuplicates(mTabDataSet, "name");
				
				Log("TABBAR: " + mTabDataSet.toString());
				Log("TABBAR: " + filteredTabData.toString());
				
				for (ConcurrentHashMap<String, String> map : filteredTabData) {
					tabNames.add(map);
				}
				
				tabNames.add(tabDataMap);
				mTabDataSet.add(tabDataMap);
			}
			else
			{
				if (Utils.isNotEmpty(onlyHome)) {
					tabNames.add(getHomeTab());
				} else {
					tabNames.add(getHomeTab());
					tabNames.add(tabDataMap);
					mTabDataSet.add(tabDataMap);
				}
			}
			
			currentTabs = dynamicTab.addTabs(tabNames);
			int loopLen = currentTabs.size();
			
			if (loopLen > 0)
			{
				for (int i = 0; i < loopLen; i++) {
					SingleTabView tab = currentTabs.get(i);
					tab.setOnClickListener(tabClickListener);
					
					if (i == (loopLen - 1)) {
						TabIndicatorView tiv = (TabIndicatorView) dynamicTab.findViewById(R.id.tivIndictor);
						tiv.setTabByIndex(i);
						tab.setSelected(true);
					}
				}
			}
			
			return currentTabs;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return currentTabs;
	}
	
	/**
	 * Trims the trail to its first tabIndex entries and rebuilds Home plus that trail, selecting
	 * the last tab; for example trail [A,B,C] with index 2 gives Home, A, B.
	 */
	private List<SingleTabView> refreshTabs(int tabIndex) {
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> tempData = new CopyOnWriteArrayList<ConcurrentHashMap<String,String>>();
		tempData.addAll(mTabDataSet);
		
		// A new list replaces the old one, so readers holding the old list are not affected.
		mTabDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String,String>>();
		mTabDataSet.addAll(eliminateTabs(tempData, tabIndex));
		
		List<SingleTabView> currentTabs = new ArrayList<SingleTabView>();
		
		List<Object> tabNames = new ArrayList<Object>();
		
		try
		{
			tabNames.add(getHomeTab());
			
			for (ConcurrentHashMap<String, String> map : mTabDataSet) {
				tabNames.add(map);
			}
			
			currentTabs = dynamicTab.addTabs(tabNames);
			int loopLen = currentTabs.size();
			
			if (loopLen > 0)
			{
				for (int i = 0; i < loopLen; i++) {
					SingleTabView tab = currentTabs.get(i);
					tab.setOnClickListener(tabClickListener);
					
					if (i == (loopLen - 1)) {
						TabIndicatorView tiv = (TabIndicatorView) dynamicTab.findViewById(R.id.tivIndictor);
						tiv.setTabByIndex(i);
						tab.setSelected(true);
					}
				}
			}
			
			return currentTabs;
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return currentTabs;
	}
	
	private ConcurrentHashMap<String, String> getHomeTab() {
		ConcurrentHashMap<String, String> homeTabMap = new ConcurrentHashMap<String, String>();
		// "Home" is both name and id; the tab listener matches it case-insensitively to send the
		// user back to the root.
		homeTabMap.put("name", "Home");
		homeTabMap.put("uniqueid", "Home");
		
		return homeTabMap;
	}

	private void setOnlyHomeTab() {
		// Parent "0" with a non-empty onlyHome shows only Home and leaves mTabDataSet unchanged.
		manageTabs(getHomeTab(), "0", "home");
	}
	
	private View.OnClickListener tabClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			try {
				final SingleTabView tabView = (SingleTabView) v;
				// The plain tag holds the tab index as a string and the R.id.id tag holds its
				// uniqueid; a non-numeric index throws and is caught below.
				final int tabIndex = Integer.valueOf((String) tabView.getTag());
				final String tabUniqueId = (String) tabView.getTag(R.id.id);
				ConcurrentHashMap<String, String> map = new ConcurrentHashMap<String, String>();
				
				// Any other tab trims the trail and reloads that category. Home, matched
				// case-insensitively against the "Home" id, resets the bar and trail and reloads
				// the root.
				if (categoryTask != null)
				{
					categoryTask.cancel(true);
				}
				if (loadMoreTask != null)
				{
					loadMoreTask.cancel(true);
				}
				genericLoad = true;
				if (!Utils.isEmpty(tabUniqueId) && !tabUniqueId.equalsIgnoreCase("home"))
				{
					refreshTabs(tabIndex);
					categoryTask = new CategoryRestAsyncTask(tabUniqueId, genericLoad);
					categoryTask.run(categoryTask.setupRequest());
				}
				else
				{
					setOnlyHomeTab();
					mTabDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String,String>>();
					categoryTask = new CategoryRestAsyncTask("0", genericLoad);
					categoryTask.run(categoryTask.setupRequest());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Called whenever a list is shown. The bar appears only for nested lists, and until a row is
	 * clicked it is reset to Home alone.
	 */
	private void setTopTabBar() {
		if (isMulticategory) {
			tabIndicatorLayout.setVisibility(View.VISIBLE);
			
			if (!isListItemClicked) {
				setOnlyHomeTab();
			}
		}
		else {
			tabIndicatorLayout.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onDestroy() {
		// Both tasks are cancelled so neither delivers results after the activity is destroyed.
		if (categoryTask != null)
		{
			categoryTask.cancel(true);
		}
		
		if (loadMoreTask != null)
		{
			loadMoreTask.cancel(true);
		}
		
		super.onDestroy();
	}
}
