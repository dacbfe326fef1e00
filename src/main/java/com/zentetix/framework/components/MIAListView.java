/*
 * Builds a vertical list or a grid from a component description and can wrap it in a PullToRefresh
 * container. setComponent must run before refreshAdapter. init reads the component's name to
 * create a ListView or GridView, scans the child components for pull-to-refresh and
 * continuous-load entries, and adds either the wrapped list or the bare list as a child. Item
 * clicks go to the OnMIAListViewListener and pull gestures to the OnListComponentListener, so both
 * listeners are needed before the user can interact.
 */
package com.zentetix.framework.components;

import android.content.Context;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zentetix.cutomptr.PullToRefresh;
import com.zentetix.framework.Logger;
import com.zentetix.framework.components.listeners.OnListComponentListener;
import com.zentetix.framework.components.listeners.OnMIAListViewListener;

public class MIAListView extends LinearLayout implements SwipeRefreshLayout.OnRefreshListener {

	private static final String COMPONENT_GRID_VIEW_NAME = "grid_view";
	/**
	 * The type value that MIAListComponent compares against to choose this view; init rejects any
	 * other type.
	 */
	public static String LIST_TYPE                  = "table_view";
	private static String COMPONENT_LIST_VIEW_NAME  = "list_view";
	private static String COMPONENT_SRL_NAME        = "list_pull_to_refresh";
	private static String COMPONENT_CL_NAME         = "list_continuous_load";
	private ComponentWrapper.ComponentModel model;   
	private OnListComponentListener onListComponentListener;
	private OnMIAListViewListener onMIAListViewListener;
	private PullToRefresh ptr = null;
	/**
	 * The ListView or GridView created by init, or null when the component name matches neither.
	 */
	private View list;

	public MIAListView(Context context) {
		super(context);
		initLayout();
	}

	public MIAListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initLayout();
	}

	public MIAListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initLayout();
	}

	private void initLayout(){
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public OnMIAListViewListener getOnMIAListViewListener() {
		return onMIAListViewListener;
	}

	public void setOnMIAListViewListener(OnMIAListViewListener onMIAListViewListener) {
		this.onMIAListViewListener = onMIAListViewListener;
	}

	/**
	 * The adapter is attached only when init produced a list; without a list it is not attached
	 * anywhere.
	 */
	public void refreshAdapter(BaseAdapter adapter) {
		if(this.list != null) {

			if(this.list instanceof ListView) {
				((ListView) this.list).setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}

			if(this.list instanceof GridView) {
				((GridView) this.list).setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}
		}
		else 
			new Exception("refreshAdapter() called before setupView() , check your implementation");
	}

	public void setComponent(ComponentWrapper.ComponentModel model) {
		init(model);		
	}

	private void init(final ComponentWrapper.ComponentModel model) {
		String type = "";

		try {
			// A null model or null args lands in the catch and leaves type empty, which then fails
			// the type check below and is logged.
			type = model.getArgs().getType();
		} catch (Exception e) {
			Logger.logD(MIAListView.class.getSimpleName(), e);
		}

		if(type.compareToIgnoreCase(LIST_TYPE) != 0)
			try {
				throw new Exception("Unsupported list type or value null");
			} catch (Exception e) {
				Logger.logD(MIAListView.class.getSimpleName(), e);
			}
		else {
			this.model = model;

			// Names are compared case-sensitively, unlike the type check above: "list_view" gives
			// a ListView, and "grid_view" gives a GridView.
			if(model.getName().compareTo(COMPONENT_LIST_VIEW_NAME) == 0) {
				this.list = new ListView(getContext());
				((ListView) this.list).setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						onMIAListViewListener.onItemClickListener(position);
					}
				});
			}

			if(model.getName().compareTo(COMPONENT_GRID_VIEW_NAME) == 0) {
				this.list = new GridView(getContext());
				((GridView) this.list).setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						onMIAListViewListener.onItemClickListener(position);
					}
				});
			}

			if(model.getComponents() != null && model.getComponents().length > 0) {
				ComponentWrapper.ComponentModel temp_model[] = model.getComponents();
				for (ComponentWrapper.ComponentModel componentModel : temp_model) {

					//define ptr options behavior
					if(componentModel.getName().compareTo(COMPONENT_CL_NAME) == 0) {
						if(this.ptr != null) 
							this.ptr.setMode(PullToRefresh.Mode.BOTH);
						else
							try {
								throw new Exception("CL component present but ptr is null. Check component position! CL must be add before ptr in component list");
							} catch (Exception e) {
								Logger.logD(MIAListView.class.getSimpleName(), e);
							}
					}

					if(componentModel.getName().compareTo(COMPONENT_SRL_NAME) == 0) {
						this.ptr = new PullToRefresh(this.getContext());
						this.ptr.setOnPTRGestureListener(new PullToRefresh.OnPTRGestureListener() {

							@Override
							public void onLoadingUp() {
								onListComponentListener.onPtrActionUp();
							}

							@Override
							public void onLoadingDown() {
								onListComponentListener.onPtrActionDown();
							}

							@Override
							public boolean canScroll(int direction) {

								// For direction < 0, the result is false only when the first row
								// is visible and the last is not; with 20 rows showing 0 to 5 it
								// returns false, while with all 20 visible it returns true. For
								// other directions it is false exactly when the last row is
								// visible. Errors, or a list of any other kind, leave it false.
								boolean canscroll = false;

								if(MIAListView.this.list instanceof ListView) {
									try {
										if(direction < 0 ) 
											canscroll = ((ListView) MIAListView.this.list).getFirstVisiblePosition() == 0 
											&& ((ListView) MIAListView.this.list).getLastVisiblePosition() < ((ListView) MIAListView.this.list).getCount() - 1 ?
													false : true;
											else
												canscroll = ((ListView) MIAListView.this.list).getLastVisiblePosition() == ((ListView) MIAListView.this.list).getCount() - 1 ?
														false : true;
									} catch (Exception e) {
									}
								}
								if(MIAListView.this.list instanceof GridView) {
									try {
										if(direction < 0 ) 
											canscroll = ((GridView) MIAListView.this.list).getFirstVisiblePosition() == 0 
											&& ((GridView) MIAListView.this.list).getLastVisiblePosition() < ((GridView) MIAListView.this.list).getCount() - 1 ?
													false : true;
											else
												canscroll = ((GridView) MIAListView.this.list).getLastVisiblePosition() == ((GridView) MIAListView.this.list).getCount() - 1 ?
														false : true;
									} catch (Exception e) {
									}
								}
								
								return canscroll;
							}
						});

						// A new refresh wrapper starts in mode UP; a continuous-load entry later
						// in the array widens it to BOTH.
						this.ptr.setMode(PullToRefresh.Mode.UP);
					}
				}

				// Wrapping happens only when the description lists children; the list goes inside
				// ptr, and ptr becomes this layout's child.
				if(this.ptr != null && this.list != null) {
					this.ptr.setFillViewport(true);
					this.ptr.addViewToPtr(this.list);
					this.addView(this.ptr);
				}
			}

			// Without a refresh wrapper, the bare list is added directly. When ptr exists but list
			// is null, the else-if still logs the missing list.
			if(this.ptr == null && this.list != null){
				Logger.logI(MIAListView.class.getSimpleName(), "");
				this.addView(this.list);
			}
			else if(this.list == null)
				try {
					throw new Exception("list component not found");
				} catch (Exception e) {
					Logger.logD(MIAListView.class.getSimpleName(), e);
				}
		}
	}

	@Override
	public void onRefresh() {
		// The Handler is bound to the looper of the thread calling onRefresh, and the indicator is
		// ended after 2000 ms whether or not data has arrived.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				ptr.onRefreshComplete();
			}
		}, 2000);		
	}

	/**
	 * Called by MIAListComponent after new data is installed; it does nothing when no refresh
	 * wrapper was created.
	 */
	public void onRefreshComplete() {
		if(ptr != null)
			ptr.onRefreshComplete();
	}

	public OnListComponentListener getOnListComponentListener() {
		return onListComponentListener;
	}

	public void setOnListComponentListener(OnListComponentListener onListComponentListener) {
		this.onListComponentListener = onListComponentListener;
	}

	public View getList() {
		return list;
	}

}
