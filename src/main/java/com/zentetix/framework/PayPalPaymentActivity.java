package com.zentetix.framework;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base of the detail screens that can sell something (news, events, services, staff, e-commerce
 * products, videos, locations, points of interest). It parses the detail answer with its products
 * and prices, and shows the buy bar (BuyNowView) at the bottom of the screen: the price of the
 * first product of the item that has one in DEF_CURRENCY (or of the item itself), and a buy
 * button. Buying needs a session (otherwise the login screen opens); the payment goes through the
 * PayPal stand-in, which answers "not paid". A confirmed payment is sent to the server, which
 * answers the voucher code; the bar then becomes a "redeem" button that opens the voucher.
 * <p>
 * Subclasses set {@link #scrollViewBottomPadResId} (the spacer at the end of their scroll content)
 * and call super.onCreateContentView() once detailMap is set.
 * </p>
 */
public abstract class PayPalPaymentActivity extends ZenteTixActivity {

	/** Id of the spacer at the end of the scroll content that the buy bar must not cover. */
	public int scrollViewBottomPadResId;
	/** The item's id (set by the subclasses that need it for comments, forms and photos). */
	public String uniqueID = "";
	/** The user's session data, read by the subclasses before a login-only action. */
	public HashMap<String, String> loginMap = new HashMap<String, String>();
	/** The item the products belong to, when it is not uniqueID (ServiceDetailActivity). */
	public String productsParentId = "";
	/** The item's products, each with "price" (with its currency symbol) and "price_value". */
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> productsArray = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
	/** The item's own price in DEF_CURRENCY with its symbol (when isNewPrice). */
	public String mSymboledPrice = "";
	/** The item's name for the payment. */
	public String mTitle = "";

	/** The item's own price in DEF_CURRENCY as the server sent it. */
	private String mPriceValue = "";
	private BuyNowView mBuyNowView;
	private PaymentTask mPaymentTask;

	/**
	 * Shows the buy bar for what the item sells, or nothing when it sells nothing.
	 */
	@Override
	public void onCreateContentView() {
		final ConcurrentHashMap<String, String> sale = getSaleItem();
		if (sale == null) {
			if (mBuyNowView != null)
				mBuyNowView.setVisibility(View.GONE);
			setBottomPad(0);
			return;
		}
		if (mBuyNowView == null) {
			mBuyNowView = new BuyNowView(this);
			RelativeLayout.LayoutParams barParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// this screen's root (the static mRootLayout may already be a newer screen's)
			RelativeLayout root = (RelativeLayout) findViewById(R.id.parent_layout);
			if (root.findViewById(R.id.adsdkContent) != null)
				barParams.addRule(RelativeLayout.ABOVE, R.id.adsdkContent);
			else
				barParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			root.addView(mBuyNowView, barParams);
		}
		mBuyNowView.setVisibility(View.VISIBLE);
		showSale(sale);

		mBuyNowView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				mBuyNowView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				setBottomPad(mBuyNowView.getHeight());
			}
		});
	}

	/** Fills the bar: a redeem button once the item is bought (it has a voucher), else price and buy. */
	private void showSale(final ConcurrentHashMap<String, String> sale) {
		if (Utils.isNotEmpty(sale.get("vcode"))) {
			mBuyNowView.setBtnListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent voucher = new Intent(PayPalPaymentActivity.this, VoucherDetailActivity.class);
					voucher.putExtra("status", "0");
					voucher.putExtra("vcode", sale.get("vcode"));
					voucher.putExtra("adMap", adMap);
					startActivity(voucher);
				}
			});
			mBuyNowView.makeItAsRedemptButton();
			return;
		}
		mBuyNowView.setTitle(saleTitle(sale));
		mBuyNowView.setPrice(sale.get("price"));
		mBuyNowView.setBtnListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				buy(sale);
			}
		});
		mBuyNowView.startAnimation();
	}

	private String saleTitle(ConcurrentHashMap<String, String> sale) {
		if (Utils.isNotEmpty(sale.get("title")))
			return sale.get("title");
		if (Utils.isNotEmpty(sale.get("name")))
			return sale.get("name");
		if (Utils.isNotEmpty(mTitle))
			return mTitle;
		String title = detailMap.get("title");
		return Utils.isNotEmpty(title) ? title : detailMap.get("name");
	}

	/**
	 * The first product with a price, else the item itself when it has its own price, else null.
	 */
	private ConcurrentHashMap<String, String> getSaleItem() {
		for (ConcurrentHashMap<String, String> product : productsArray) {
			if (Utils.isNotEmpty(product.get("price")) && Utils.isNotEmpty(product.get("price_value")))
				return product;
		}
		if (isNewPrice && Utils.isNotEmpty(mSymboledPrice) && Utils.isNotEmpty(mPriceValue)) {
			ConcurrentHashMap<String, String> item = new ConcurrentHashMap<String, String>();
			String id = Utils.isNotEmpty(detailMap.get("uniqueid")) ? detailMap.get("uniqueid") : uniqueID;
			if (id != null)
				item.put("uniqueid", id);
			item.put("price", mSymboledPrice);
			item.put("price_value", mPriceValue);
			if (detailMap.get("vcode") != null)
				item.put("vcode", detailMap.get("vcode"));
			return item;
		}
		return null;
	}

	private void setBottomPad(int height) {
		if (scrollViewBottomPadResId == 0)
			return;
		View pad = detailView != null ? detailView.findViewById(scrollViewBottomPadResId) : null;
		if (pad == null)
			pad = findViewById(scrollViewBottomPadResId);
		if (pad == null)
			return;
		ViewGroup.LayoutParams params = pad.getLayoutParams();
		if (params != null) {
			params.height = height;
			pad.setLayoutParams(params);
		}
		pad.setVisibility(height > 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * Buys the sale item: without a session the login screen opens; otherwise the payment is made
	 * and, once confirmed, registered at the server.
	 */
	private void buy(ConcurrentHashMap<String, String> sale) {
		loginMap = SessionProvider.sessionManager(this);
		String token = loginMap.get(UserData.KEY_TOKEN);
		if (Utils.isEmpty(token)) {
			Intent login = new Intent(this, LoginViewActivity.class);
			login.putExtra("fromParent", "NO");
			login.putExtra("root_activity", getClass().getSimpleName());
			login.putExtra("request_item_id", sale.get("uniqueid"));
			startActivity(login);
			return;
		}
		String confirmation = PayPalStandIn.pay(sale.get("price_value"), DEF_CURRENCY, saleTitle(sale));
		if (confirmation == null) {
			showToast(R.string.payment_not_completed, Toast.LENGTH_SHORT, IPConstants.app_settings.get("icon_warning_sign"),
					Gravity.CENTER, 0, "neutral");
			return;
		}
		if (mPaymentTask != null)
			mPaymentTask.cancel(true);
		mPaymentTask = new PaymentTask(sale, token, confirmation);
		mPaymentTask.run(mPaymentTask.setupRequest());
	}

	@Override
	protected void onDestroy() {
		if (mPaymentTask != null)
			mPaymentTask.cancel(true);
		super.onDestroy();
	}

	/**
	 * Parses a detail answer (a JSON object) into one map of its top-level values as strings. Apart:
	 * "gallerypreview" [names] is added to mGalleryImages, "forms" [{request_type,
	 * request_section}] to mForms, "ugc_images" goes to photo, "videos" [{name, image, videourl..}]
	 * replaces mVideoGallerys, "products" [{uniqueid, title, prices{CUR:value}..}] replaces
	 * productsArray, and "prices" {CUR:value} gives the item's own price (isNewPrice,
	 * mSymboledPrice). "comments" stays in the map as its JSON text.
	 *
	 * @return the one map, or null when the answer is no JSON object (the "nodata" error shows)
	 */
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parseJSONWithMultiProducts(String json) {
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		try {
			JSONObject object = new JSONObject(json);
			ConcurrentHashMap<String, String> dataMap = new ConcurrentHashMap<String, String>();
			Iterator<?> keys = object.keys();
			while (keys.hasNext()) {
				String key = (String) keys.next();
				if (key.equalsIgnoreCase("gallerypreview")) {
					JSONArray images = object.getJSONArray(key);
					for (int i = 0; i < images.length(); i++)
						mGalleryImages.add(images.optString(i));
				} else if (key.equalsIgnoreCase("forms")) {
					JSONArray forms = object.getJSONArray(key);
					for (int i = 0; i < forms.length(); i++) {
						JSONObject form = forms.getJSONObject(i);
						ConcurrentHashMap<String, String> formMap = new ConcurrentHashMap<String, String>();
						formMap.put("button_name", getString(R.string.book_now));
						formMap.put("request_type", form.optString("request_type"));
						formMap.put("request_section", form.optString("request_section"));
						mForms.add(formMap);
					}
				} else if (key.equalsIgnoreCase("ugc_images")) {
					photo = getUserPhoto(object.optString(key));
				} else if (key.equalsIgnoreCase("videos")) {
					JSONArray videos = object.getJSONArray(key);
					mVideoGallerys.clear();
					for (int i = 0; i < videos.length(); i++) {
						HashMap<String, String> video = new HashMap<String, String>();
						video.putAll(flatten(videos.getJSONObject(i)));
						mVideoGallerys.add(video);
					}
				} else if (key.equalsIgnoreCase("products")) {
					JSONArray products = object.getJSONArray(key);
					productsArray.clear();
					for (int i = 0; i < products.length(); i++)
						productsArray.add(flatten(products.getJSONObject(i)));
				} else if (key.equalsIgnoreCase("prices")) {
					isNewPrice = true;
					ConcurrentHashMap<String, String> price = new ConcurrentHashMap<String, String>();
					putPrice(object.optJSONObject(key), price);
					mSymboledPrice = price.containsKey("price") ? price.get("price") : "";
					mPriceValue = price.containsKey("price_value") ? price.get("price_value") : "";
				} else {
					dataMap.put(key, object.optString(key));
				}
			}
			result.add(dataMap);
		} catch (Exception e) {
			Logger.logD(PayPalPaymentActivity.class.getSimpleName(), e);
			if (mScrollView != null)
				handleExceptions(mScrollView, offlineBody, pBarLayout, "nodata");
			result = null;
		}
		return result;
	}

	/** Every value as a string, except "prices", which gives "price" and "price_value". */
	private ConcurrentHashMap<String, String> flatten(JSONObject object) {
		ConcurrentHashMap<String, String> map = new ConcurrentHashMap<String, String>();
		Iterator<?> keys = object.keys();
		while (keys.hasNext()) {
			String key = (String) keys.next();
			if (key.equalsIgnoreCase("prices"))
				putPrice(object.optJSONObject(key), map);
			else
				map.put(key, object.optString(key));
		}
		return map;
	}

	/**
	 * The DEF_CURRENCY entry of {CUR:value} (case ignored): "price_value" as sent and "price"
	 * formatted with its currency symbol. Nothing when that currency is absent.
	 */
	private void putPrice(JSONObject prices, ConcurrentHashMap<String, String> map) {
		if (prices == null)
			return;
		Iterator<?> currencies = prices.keys();
		while (currencies.hasNext()) {
			String currency = (String) currencies.next();
			if (currency.equalsIgnoreCase(DEF_CURRENCY)) {
				String value = prices.optString(currency);
				HashMap<String, String> formatted = Utils.getFormattedCurrencyByCode(mContext, DEF_CURRENCY, value);
				if (formatted.containsKey("symboled_currency")) {
					map.put("price", formatted.get("symboled_currency"));
					map.put("price_value", value);
				}
			}
		}
	}

	/**
	 * Registers a confirmed payment at the server (POST postpayment: token, item, parent, amount,
	 * currency, confirmation), which answers {"vcode":..}, the voucher of the purchase.
	 */
	private class PaymentTask extends AsyncTask {

		private final ConcurrentHashMap<String, String> mSale;
		private final String mToken;
		private final String mConfirmation;
		private String mVcode;

		PaymentTask(ConcurrentHashMap<String, String> sale, String token, String confirmation) {
			super(PayPalPaymentActivity.this, false);
			mSale = sale;
			mToken = token;
			mConfirmation = confirmation;
		}

		@Override
		protected Void doInBackground(String... urls) {
			HashMap<String, String> form = new HashMap<String, String>();
			form.put("token", mToken);
			form.put("item_id", mSale.get("uniqueid") == null ? "" : mSale.get("uniqueid"));
			form.put("parent_id", Utils.isNotEmpty(productsParentId) ? productsParentId : uniqueID);
			form.put("amount", mSale.get("price_value"));
			form.put("currency", DEF_CURRENCY);
			form.put("confirmation", mConfirmation);
			String answer = queryRESTurlPost(PayPalPaymentActivity.this, urls[0], form, offlineBody, pBarLayout);
			if (answer != null) {
				try {
					mVcode = new JSONObject(answer).optString("vcode");
				} catch (Exception e) {
					Logger.logD(PayPalPaymentActivity.class.getSimpleName(), e);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			onPrePostExecute(null);
		}

		@Override
		public String setupRequest() {
			return getBaseUrl("postpayment");
		}

		@Override
		public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {
			if (isFinishing())
				return;
			if (Utils.isEmpty(mVcode)) {
				showToast(R.string.payment_not_registered, Toast.LENGTH_LONG, IPConstants.app_settings.get("icon_warning_sign"),
						Gravity.CENTER, 0, "-ve");
				return;
			}
			mSale.put("vcode", mVcode);
			showToast(R.string.payment_completed, Toast.LENGTH_SHORT, "f058", Gravity.CENTER, 0, "+ve");
			showSale(mSale);
		}
	}

	/**
	 * Stands in for the PayPal SDK's payment sheet. Billing is not rebuilt: every payment answers
	 * "not paid" (the user cancelled). Only a test may give the answer of the next payment.
	 */
	public static final class PayPalStandIn {

		private static String sNextConfirmation;

		private PayPalStandIn() {
		}

		/** For tests only: the next payment is confirmed with this confirmation. */
		public static synchronized void setNextConfirmation(String confirmation) {
			sNextConfirmation = confirmation;
		}

		/**
		 * @return the payment's confirmation, or null when it was not paid
		 */
		static synchronized String pay(String amount, String currency, String description) {
			String confirmation = sNextConfirmation;
			sNextConfirmation = null;
			return confirmation;
		}
	}
}
