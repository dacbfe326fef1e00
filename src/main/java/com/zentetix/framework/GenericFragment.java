package com.zentetix.framework;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.adsdk.sdk.AdManager;
import com.adsdk.sdk.banner.AdView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the list fragments (events, vouchers): the list state, connection, progress bar, error
 * view, push extras and ad settings that BaseAppActivity and ZenteTixListActivity hold for the
 * list screens.
 */
public abstract class GenericFragment extends Fragment {

	public static final ImageView.ScaleType SCALE_CENTER_CROP = ImageView.ScaleType.CENTER_CROP;

	protected Activity mActivity;
	protected Context mContext;
	protected SQLiteHelper mDatabaseHelper;
	/** The host activity's intent (its extras, push extras included). */
	protected Intent intent;

	protected boolean haveNet;
	protected boolean genericLoad = false;
	protected boolean loadMore = false;
	protected boolean ptrTriggered = false;
	protected boolean isDataLoading = false;
	protected int mCurrentScrollState;
	protected int sizeLimit;
	/** The next page's URL; "EOF" when there is none. */
	protected String nextDataUrl = "";

	protected CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mOnlineDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
	protected CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mOfflineDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
	protected CopyOnWriteArrayList<String> mDeleteSet = new CopyOnWriteArrayList<String>();

	protected LinearLayout pBarLayout;
	protected LinearLayout tableFooter;
	protected ErrorView offlineBody;
	protected PullToRefreshListView mPullRefreshListView;

	protected HashMap<String, String> adMap = new HashMap<String, String>();
	/** 0: adv_srv_url, 1: banner_pub_id, 2: interstitial_pub_id are set. */
	protected Boolean[] adBools = { false, false, false };
	protected AdManager mManager;
	protected AdView mAdView;
	protected RelativeLayout adLayout;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}

	/** The rows of a server answer. */
	public abstract CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parseJSON(String json);

	private Context context() {
		if (mContext != null) {
			return mContext;
		}
		return mActivity != null ? mActivity : getActivity();
	}

	/** Whether the device is online; also kept in haveNet. */
	public boolean haveNetConnection() {
		haveNet = Utils.haveNetConnection(context());
		return haveNet;
	}

	public void showPBar() {
		if (pBarLayout != null) {
			pBarLayout.setVisibility(View.VISIBLE);
		}
	}

	public void dismissPBar() {
		if (pBarLayout != null) {
			pBarLayout.setVisibility(View.GONE);
		}
	}

	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> converter(Cursor cursor) {
		return Utils.converter(cursor);
	}

	/** Drops the push extras (ctrl, section_uniqueid) from the host's intent, so a push opens its item once. */
	public void removePushExtras() {
		Intent in = intent;
		if (in == null && mActivity != null) {
			in = mActivity.getIntent();
		}
		if (in != null) {
			in.removeExtra("ctrl");
			in.removeExtra("section_uniqueid");
		}
	}

	/** The "no connection" toast. */
	public void showOfflineToast() {
		Context ctx = context();
		if (ctx == null) {
			return;
		}
		Toast toast = CustomToast.getToast(ctx.getApplicationContext(), null, ctx.getString(R.string.std_error_connection_message_toast),
				Toast.LENGTH_SHORT, IPConstants.app_settings.get("icon_warning_sign"), Gravity.BOTTOM, 75, "-ve");
		toast.show();
	}

	/**
	 * Shows the error view with the image of errorType (nodata, nonet, notloggedin, noevents, ...)
	 * in place of the list, and hides the progress bar. Runs on the UI thread.
	 */
	public void handleExceptions(final View listView, final View eView, final View pBar, final String errorType) {
		Activity activity = mActivity != null ? mActivity : getActivity();
		if (activity == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (eView != null) {
					if (eView instanceof ErrorView) {
						((ErrorView) eView).setSymbolicImage(errorType);
					}
					eView.setVisibility(View.VISIBLE);
					if (listView != null) {
						listView.setVisibility(View.GONE);
					}
				}
				if (pBar != null) {
					pBar.setVisibility(View.GONE);
				}
			}
		});
	}

	/** Which ads the settings allow: [adv_srv_url set, banner_pub_id set, interstitial_pub_id set]. */
	public Boolean[] getAdBooleans(HashMap<String, String> adMap) {
		Boolean[] bools = { false, false, false };
		if (adMap != null && adMap.containsKey("adv_srv_url") && adMap.containsKey("banner_pub_id")
				&& Utils.isNotEmpty(adMap.get("adv_srv_url"))) {
			bools[0] = true;
			bools[1] = Utils.isNotEmpty(adMap.get("banner_pub_id"));
			bools[2] = Utils.isNotEmpty(adMap.get("interstitial_pub_id"));
		}
		return bools;
	}

	/**
	 * The row at a list position: from the online rows when there are any, else from the cached rows.
	 *
	 * @throws ItemNotFoundException when there is no such row
	 */
	public ConcurrentHashMap<String, String> getRowMap(int id) throws ItemNotFoundException {
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> rows = mOnlineDataSet;
		if (rows == null || rows.isEmpty()) {
			rows = mOfflineDataSet;
		}
		if (rows == null || id < 0 || id >= rows.size()) {
			throw new ItemNotFoundException();
		}
		return rows.get(id);
	}

	/** The uniqueid of the row at a list position. */
	public String getUniqueId(int id) throws ItemNotFoundException {
		return getRowMap(id).get("uniqueid");
	}

	@SuppressWarnings("deprecation")
	public int getDeviceWidth() {
		Display display = mActivity.getWindowManager().getDefaultDisplay();
		return display.getWidth();
	}

	@SuppressWarnings("deprecation")
	public int getDeviceHeight() {
		Display display = mActivity.getWindowManager().getDefaultDisplay();
		return display.getHeight();
	}

	/** Puts the logo into its container at the device width / 2.15, keeping its aspect ratio. */
	public void scaleLogo(ImageView container, Drawable logo) {
		if (logo == null) {
			return;
		}
		float scale = (float) (getDeviceWidth() / 2.15) / logo.getMinimumWidth();
		RelativeLayout.LayoutParams logoViewLay = (RelativeLayout.LayoutParams) container.getLayoutParams();
		logoViewLay.height = Math.round(logo.getMinimumHeight() * scale);
		logoViewLay.width = (int) Math.round(getDeviceWidth() / 2.15);
		logoViewLay.addRule(RelativeLayout.CENTER_VERTICAL, 0);
		container.setScaleType(ImageView.ScaleType.FIT_CENTER);
		container.setLayoutParams(logoViewLay);
		container.setImageDrawable(logo);
	}

	public void Log(String message) {
		Logger.logD("TAG", message);
	}
}
