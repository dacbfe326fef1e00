package com.zentetix.framework;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.melvavel.customdialogs.CustomDialog;
import com.paypal.PayPal;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base of the detail screens (news, events, services, staff, e-commerce products, videos,
 * locations, points of interest). It parses the detail answer, and when the item has a price in
 * DEF_CURRENCY ("prices") it shows the buy bar (BuyNowView) at the bottom of the screen. Buying
 * needs a session (otherwise the login screen opens); the buyer buys for themself or as a gift,
 * whose details GiftFormActivity asks for (with the earlier ones when the buyer comes back to it).
 * The payment goes through PayPal (its stand-in never pays). A confirmed payment is registered at
 * the server, with the gift's details, which answers the voucher code of the purchase.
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
	/** The item's products (ServiceDetailActivity logs them). */
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> productsArray = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
	/** The item's price in DEF_CURRENCY with its symbol (when isNewPrice). */
	public String mSymboledPrice = "";
	/** The item's name for the payment. */
	public String mTitle = "";
	/** Request code of the gift form (GiftFormActivity), which answers 200 with the gift's details. */
	static final int GIFT_FORM = 28;

	/** The item's price in DEF_CURRENCY as the server sent it. */
	private String mPriceValue = "";
	private BuyNowView mBuyNowView;
	private PaymentTask mPaymentTask;
	/** The gift's details the gift form last answered (none before). */
	private Bundle mGift = new Bundle();

	/**
	 * Shows the buy bar with the item's price, or no bar when the item has none.
	 */
	@Override
	public void onCreateContentView() {
		if (!isNewPrice || Utils.isEmpty(mSymboledPrice) || Utils.isEmpty(mPriceValue)) {
			if (mBuyNowView != null)
				mBuyNowView.setVisibility(View.GONE);
			return;
		}
		if (mBuyNowView == null) {
			mBuyNowView = new BuyNowView(this);
			RelativeLayout.LayoutParams barParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			barParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			// this screen's root (the static mRootLayout may already be a newer screen's)
			((RelativeLayout) findViewById(R.id.parent_layout)).addView(mBuyNowView, barParams);
		}
		mBuyNowView.setVisibility(View.VISIBLE);
		mBuyNowView.setTitle(saleTitle());
		mBuyNowView.setPrice(mSymboledPrice);
		mBuyNowView.setBtnListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				buy();
			}
		});
		mBuyNowView.startAnimation();
		// the spacer keeps the end of the content above the bar
		View pad = scrollViewBottomPadResId == 0 ? null : findViewById(scrollViewBottomPadResId);
		if (pad != null) {
			mBuyNowView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			pad.getLayoutParams().height = mBuyNowView.getMeasuredHeight();
			pad.setVisibility(View.VISIBLE);
			pad.requestLayout();
		}
	}

	private String saleTitle() {
		if (Utils.isNotEmpty(mTitle))
			return mTitle;
		String title = detailMap.get("title");
		return Utils.isNotEmpty(title) ? title : detailMap.get("name");
	}

	private String saleId() {
		String id = detailMap.get("uniqueid");
		return Utils.isNotEmpty(id) ? id : uniqueID;
	}

	/**
	 * Buys the item: without a session the login screen opens; otherwise the buyer buys for
	 * themself (the payment is made) or as a gift (the gift form opens first).
	 */
	private void buy() {
		loginMap = SessionProvider.sessionManager(this);
		String token = loginMap.get(UserData.KEY_TOKEN);
		if (Utils.isEmpty(token)) {
			startActivity(new Intent(this, LoginViewActivity.class));
			return;
		}
		CustomDialog.Builder choice = new CustomDialog.Builder(this);
		choice.setTitle(saleTitle());
		choice.setMessage(R.string.buy_for_whom);
		choice.setPositiveButton(R.string.buy_for_me, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				pay(null);
			}
		});
		choice.setNegativeButton(R.string.buy_as_gift, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				startActivityForResult(new Intent(PayPalPaymentActivity.this, GiftFormActivity.class).putExtras(mGift), GIFT_FORM);
			}
		});
		choice.show();
	}

	/**
	 * The gift form's answer: its details are kept, and with a recipient the gift is paid. Back on
	 * a new form (or after the gift was removed) answers none: nothing is bought.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != GIFT_FORM || resultCode != 200 || data == null)
			return;
		mGift = data.getExtras() == null ? new Bundle() : data.getExtras();
		if (Utils.isNotEmpty(mGift.getString("reciver_name")))
			pay(mGift);
	}

	/** Makes the payment (of a gift when gift is given) and, once confirmed, registers it at the server. */
	private void pay(Bundle gift) {
		String token = SessionProvider.sessionManager(this).get(UserData.KEY_TOKEN);
		String confirmation = PayPal.pay(mPriceValue, DEF_CURRENCY, saleTitle());
		if (confirmation == null) {
			showToast(R.string.payment_not_completed, Toast.LENGTH_SHORT, IPConstants.app_settings.get("icon_warning_sign"),
					Gravity.CENTER, 0, "neutral");
			return;
		}
		if (mPaymentTask != null)
			mPaymentTask.cancel(true);
		mPaymentTask = new PaymentTask(token, confirmation, gift);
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
	 * replaces mVideoGallerys, and "prices" {CUR:value} gives the item's price in DEF_CURRENCY
	 * (isNewPrice, mSymboledPrice). "comments" stays in the map as its JSON text.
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
						JSONObject video = videos.getJSONObject(i);
						HashMap<String, String> videoMap = new HashMap<String, String>();
						for (Iterator<?> fields = video.keys(); fields.hasNext();) {
							String field = (String) fields.next();
							videoMap.put(field, video.optString(field));
						}
						mVideoGallerys.add(videoMap);
					}
				} else if (key.equalsIgnoreCase("prices")) {
					isNewPrice = true;
					putPrice(object.optJSONObject(key));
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

	/**
	 * The DEF_CURRENCY entry of {CUR:value} (case ignored): mPriceValue as sent and mSymboledPrice
	 * formatted with its currency symbol. Nothing when that currency is absent.
	 */
	private void putPrice(JSONObject prices) {
		if (prices == null)
			return;
		for (Iterator<?> currencies = prices.keys(); currencies.hasNext();) {
			String currency = (String) currencies.next();
			if (currency.equalsIgnoreCase(DEF_CURRENCY)) {
				String value = prices.optString(currency);
				HashMap<String, String> formatted = Utils.getFormattedCurrencyByCode(mContext, DEF_CURRENCY, value);
				if (formatted.containsKey("symboled_currency")) {
					mSymboledPrice = formatted.get("symboled_currency");
					mPriceValue = value;
				}
			}
		}
	}

	/**
	 * Registers a confirmed payment at the server (POST postpayment: token, item_id, amount,
	 * currency, confirmation, and a gift's reciver_name, sender_name, message, reciver_email,
	 * delivery_mode), which answers {"vcode":..}, the voucher of the purchase.
	 */
	private class PaymentTask extends AsyncTask {

		private final String mToken;
		private final String mConfirmation;
		private final Bundle mGiftDetails;
		private String mVcode;

		PaymentTask(String token, String confirmation, Bundle gift) {
			super(PayPalPaymentActivity.this, false);
			mToken = token;
			mConfirmation = confirmation;
			mGiftDetails = gift;
		}

		@Override
		protected Void doInBackground(String... urls) {
			HashMap<String, String> form = new HashMap<String, String>();
			form.put("token", mToken);
			form.put("item_id", saleId());
			form.put("amount", mPriceValue);
			form.put("currency", DEF_CURRENCY);
			form.put("confirmation", mConfirmation);
			if (mGiftDetails != null)
				for (String key : mGiftDetails.keySet())
					form.put(key, mGiftDetails.getString(key));
			String answer = queryRESTurlPost(PayPalPaymentActivity.this, urls[0], form, offlineBody, pBarLayout);
			try {
				mVcode = answer == null ? null : new JSONObject(answer).optString("vcode");
			} catch (Exception e) {
				Logger.logD(PayPalPaymentActivity.class.getSimpleName(), e);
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
			if (Utils.isEmpty(mVcode))
				showToast(R.string.payment_not_registered, Toast.LENGTH_LONG, IPConstants.app_settings.get("icon_warning_sign"),
						Gravity.CENTER, 0, "-ve");
			else
				showToast(getString(R.string.payment_completed, mVcode), Toast.LENGTH_LONG, "f058", Gravity.CENTER, 0, "+ve");
		}
	}
}
