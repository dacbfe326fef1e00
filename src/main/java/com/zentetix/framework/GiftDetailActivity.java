/*
 * Shows one gift voucher. onCreate reads the extras and the session token, and onCreateContentView
 * binds the views and starts GiftLoadTask. The task fetches, parses and caches the voucher, or
 * falls back to the cached copy. It then sets detailMap on the UI thread and calls showGift. The
 * scroll view stays hidden until showGift fills it; a missing vcode or voucher shows the error
 * view instead.
 */
package com.zentetix.framework;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.WriterException;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A gift voucher (VoucherListFragment, status "3"; extras "status", "vcode", "adMap"): its QR code
 * and code, the gifted product (title, price) and the gift's details (sender_name, reciver_name,
 * reciver_email, message, as GiftFormActivity collects them). The voucher comes from
 * getuservouchers (vcode, status, token) as in VoucherDetailActivity, with price.data and product
 * (uniqueid as product_uniqueid) and any other object flattened; it is cached in
 * app_user_vouchers and read from there offline.
 */
public class GiftDetailActivity extends ZenteTixActivity {

	/**
	 * This is the edge size handed to the QR encoder for the vcode bitmap.
	 */
	private static final int QR_SIZE = 360;

	private String status = "";
	private String vcode = "";
	private String tokenId = "";
	private ImageView ivQr;
	private TextView tvCode, tvTitle, tvPrice, tvFrom, tvTo, tvMessage;
	private GiftLoadTask mLoadTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		status = in.hasExtra("status") ? in.getStringExtra("status") : "";
		// A missing or empty status extra falls back to "3", so both the request and the cache
		// lookup still name a status.
		if (Utils.isEmpty(status))
			status = "3";
		vcode = in.hasExtra("vcode") ? in.getStringExtra("vcode") : "";
		// The instanceof test also skips a missing extra, so adMap keeps its inherited value.
		if (in.getSerializableExtra("adMap") instanceof HashMap)
			adMap = (HashMap<String, String>) in.getSerializableExtra("adMap");
		HashMap<String, String> loginMap = SessionProvider.sessionManager(this);
		// A session map with at most one entry counts as logged out, and tokenId stays "" in the
		// request.
		if (loginMap != null && loginMap.size() > 1)
			tokenId = loginMap.get(UserData.KEY_TOKEN);
		onCreateContentView();
	}

	@Override
	public void onCreateContentView() {
		detailView = setContentView(R.layout.gift_detail_layout, R.id.gift_detail_view);
		setScrollView();
		ivQr = (ImageView) findViewById(R.id.gift_qr);
		tvCode = (TextView) findViewById(R.id.gift_code);
		tvTitle = (TextView) findViewById(R.id.gift_title);
		tvPrice = (TextView) findViewById(R.id.gift_price);
		tvFrom = (TextView) findViewById(R.id.gift_from);
		tvTo = (TextView) findViewById(R.id.gift_to);
		tvMessage = (TextView) findViewById(R.id.gift_message);
		// The content stays hidden until showGift has filled every view.
		mScrollView.setVisibility(View.GONE);
		// Without a vcode there is nothing to request or look up, so the error view is shown and
		// no task starts.
		if (Utils.isEmpty(vcode)) {
			handleExceptions(offlineBody, pBarLayout, "nodata");
			return;
		}
		showPBar();
		mLoadTask = new GiftLoadTask();
		mLoadTask.run(mLoadTask.setupRequest());
	}

	@Override
	protected void onDestroy() {
		// Cancelling lets doInBackground stop before it posts to the UI of a destroyed screen.
		if (mLoadTask != null)
			mLoadTask.cancel(true);
		super.onDestroy();
	}

	/** Shows detailMap. */
	private void showGift() {
		String title = valueOf("title");
		// The voucher title replaces the logo in the navigation bar only when app_navbar_uses_logo
		// is "NO".
		if (IPConstants.app_settings.containsKey("app_navbar_uses_logo")
				&& IPConstants.app_settings.get("app_navbar_uses_logo").compareToIgnoreCase("NO") == 0) {
			ableNavText(title, ColorParser.parseColor(IPConstants.app_settings.get("app_std_android_menu_tint_color")));
		}
		// A QR encoding failure is only logged, so the code text and the details still appear.
		try {
			ivQr.setImageBitmap(QRCodeEncoder.encodeVCodeAsBitmap(vcode, QR_SIZE));
		} catch (WriterException e) {
			Logger.logD(GiftDetailActivity.class.getSimpleName(), e);
		}
		tvCode.setText(vcode.toUpperCase());
		tvTitle.setText(title);

		String price = valueOf("value");
		// Currency formatting is tried only when both value and currency exist; otherwise the raw
		// value is shown.
		if (Utils.isNotEmpty(price) && Utils.isNotEmpty(valueOf("currency"))) {
			String symboled = Utils.getFormattedCurrencyByCode(mContext, valueOf("currency"), price).get("symboled_currency");
			if (symboled != null)
				price = symboled;
		}
		setOptionalText(tvPrice, Utils.isEmpty(price) ? "" : getString(R.string.item_price, price));
		setOptionalText(tvFrom, Utils.isEmpty(valueOf("sender_name")) ? "" : getString(R.string.gift_detail_from, valueOf("sender_name")));
		String to = valueOf("reciver_name");
		// A non-empty email is appended in brackets after the name. With an empty name, trim drops
		// the leading space, leaving only the bracketed email.
		if (Utils.isNotEmpty(valueOf("reciver_email")))
			to = (to + " (" + valueOf("reciver_email") + ")").trim();
		setOptionalText(tvTo, Utils.isEmpty(to) ? "" : getString(R.string.gift_detail_to, to));
		setOptionalText(tvMessage, valueOf("message"));
		dismissPBar();
		mScrollView.setVisibility(View.VISIBLE);
	}

	private String valueOf(String key) {
		// Absent keys read as "", so the emptiness checks in showGift treat them as blank.
		return detailMap.containsKey(key) ? detailMap.get(key) : "";
	}

	/** The text, or GONE when it is empty. */
	private static void setOptionalText(TextView view, String text) {
		view.setVisibility(Utils.isEmpty(text) ? View.GONE : View.VISIBLE);
		view.setText(text);
	}

	/**
	 * The voucher as one map: price.data's and product's keys (product's uniqueid as
	 * product_uniqueid) and those of any other object are merged in; null when it is no JSON.
	 */
	private ConcurrentHashMap<String, String> parseGift(String json) {
		try {
			// Worked example:
			// {"vcode":"ab","price":{"data":{"value":"10"}},"product":{"uniqueid":"7","title":"T"}}
			// becomes {vcode=ab, value=10, product_uniqueid=7, title=T}.
			JSONObject answer = new JSONObject(json);
			ConcurrentHashMap<String, String> gift = new ConcurrentHashMap<String, String>();
			Iterator<?> keys = answer.keys();
			while (keys.hasNext()) {
				String key = (String) keys.next();
				JSONObject inner = answer.optJSONObject(key);
				if (inner == null) {
					// Non-object values, arrays included, are stored as their string form.
					gift.put(key, answer.optString(key));
					continue;
				}
				// For price, only the nested data object is merged; if data is missing, nothing
				// from price is added.
				if (key.equalsIgnoreCase("price"))
					inner = inner.optJSONObject("data");
				Iterator<?> innerKeys = inner == null ? null : inner.keys();
				while (innerKeys != null && innerKeys.hasNext()) {
					String innerKey = (String) innerKeys.next();
					String name = key.equalsIgnoreCase("product") && innerKey.equalsIgnoreCase("uniqueid") ? "product_uniqueid" : innerKey;
					// Inner keys share one flat map, so a key repeated across objects keeps
					// whichever value is put last.
					gift.put(name, inner.optString(innerKey));
				}
			}
			return gift;
		} catch (Exception e) {
			Logger.logD(GiftDetailActivity.class.getSimpleName(), e);
			// Malformed JSON yields null, which doInBackground treats like no answer and answers
			// by reading the cache.
			return null;
		}
	}

	/** @return the cached voucher, null when it is not cached */
	private ConcurrentHashMap<String, String> cachedGift() {
		Cursor cursor = null;
		try {
			cursor = mDatabaseHelper.getVoucherDetails(status, vcode);
			CopyOnWriteArrayList<ConcurrentHashMap<String, String>> rows = converter(cursor);
			// Only the first matching row is used.
			return rows.size() > 0 ? rows.get(0) : null;
		} catch (Exception e) {
			Logger.logD(GiftDetailActivity.class.getSimpleName(), e);
			return null;
		} finally {
			// The cursor is handled in finally, so it is released on the success path and the
			// failure path alike.
			Utils.manageCursor(cursor);
		}
	}

	/** Fetches the voucher and caches it; offline or on failure the cached one is shown. */
	private class GiftLoadTask extends AsyncTask {

		GiftLoadTask() {
			super(getActivity(), false);
		}

		@Override
		public String setupRequest() {
			// Status and vcode are the same values that cachedGift uses, so the online and cached
			// lookups find the same voucher.
			return getBaseUrl("getuservouchers") + "&vcode=" + vcode + "&status=" + status + "&token=" + tokenId;
		}

		@Override
		protected Void doInBackground(String... urls) {
			ConcurrentHashMap<String, String> gift = null;
			if (haveNetConnection()) {
				String json = queryRESTurl(getActivity(), urls[0], offlineBody, pBarLayout);
				gift = json == null ? null : parseGift(json);
				// Only a non-empty parse is written to app_user_vouchers, so a failed fetch never
				// overwrites the cached copy.
				if (gift != null && !gift.isEmpty()) {
					CopyOnWriteArrayList<ConcurrentHashMap<String, String>> rows = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
					rows.add(gift);
					mDatabaseHelper.createOrUpdate(rows, null, "app_user_vouchers", "yes");
				}
			}
			// The cache covers being offline, a failed request and an unparseable answer alike.
			if (gift == null || gift.isEmpty())
				gift = cachedGift();
			// A cancelled task stops here, before any error view or UI update is posted.
			if (isCancelled())
				return null;
			if (gift == null || gift.isEmpty()) {
				// Connectivity is checked again, so "nonet" appears only when the device is
				// offline at this point.
				handleExceptions(offlineBody, pBarLayout, haveNetConnection() ? "nodata" : "nonet");
				return null;
			}
			final ConcurrentHashMap<String, String> result = gift;
			// detailMap is assigned on the UI thread just before showGift reads it, so both happen
			// on one thread.
			runOnUiThread(new Runnable() {
				public void run() {
					detailMap = result;
					showGift();
				}
			});
			return null;
		}

		/**
		 * Left empty because the result has already been delivered through runOnUiThread in
		 * doInBackground.
		 */
		@Override
		public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {
		}
	}
}
