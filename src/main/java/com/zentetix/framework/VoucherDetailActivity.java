/*
 * Shows the detail screen for one voucher: a QR image of the voucher code, the item's unique id,
 * image, title, price, quantity and share buttons, with colours, sizes and fonts taken from
 * IPConstants.app_settings. onCreate reads the vcode, uniqueid and status extras. If an "itemMap"
 * extra is present, the screen is filled at once from it. Otherwise a VoucherDetailTask loads the
 * voucher, from the getuservouchers REST call when haveNet is set or from the local database when
 * it is not. Each path stores the row in the shared detailMap and then runs onCreateContentView,
 * which does all of the view binding.
 */
package com.zentetix.framework;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.zxing.WriterException;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public final class VoucherDetailActivity extends FacebookShareActivity {

	protected CircularImageView ivItem;
	protected RelativeLayout share_btns_container;
	protected TextView tvCode;
	private TextView btnFacebook;
	private TextView btnMsgShare;
	protected TextView tvItemTitle;
	protected TextView tvPrice;
	protected TextView tvQuntity;
	protected TextView tvShareWith;
	protected RelativeLayout item_descr_layout;
	protected LinearLayout tv_container;
	protected TextView tvItemUniqueid;
	protected RelativeLayout content_container;
	protected ImageView qrCodeImage;
	/**
	 * Edge length passed to QRCodeEncoder.encodeVCodeAsBitmap when the QR bitmap is drawn.
	 */
	private int dimension = 360;
	/**
	 * Replaced by the map's "uniqueid" once onCreateContentView binds the data.
	 */
	private String voucherUid = "";
	private VoucherDetailTask voucherDetailTask;
	
	private int layoutId = R.layout.vcode_qr_encode_layout;
	private int resId = R.id.view_container;
	/**
	 * True only when the "itemMap" extra was supplied. It makes detailMap come from the intent and
	 * the price text come from the "symboled_currency" extra instead of being formatted from the
	 * map's currency and value.
	 */
	private boolean isFromIntent;
	/**
	 * Filled from the session only when the session map has more than one entry, then sent as the
	 * token parameter of the request URL.
	 */
	private String tokenId = "";
	private String status = "";
	private String vcode = "";

	@Override
	public void onCreate(Bundle savedBundleInstance) {
		super.onCreate(savedBundleInstance);
		detailView = setContentView(layoutId, resId);
		setScrollView();
		mSavedInstanceState = savedBundleInstance;
		
		// If findViews failed, only the progress bar is dismissed and no data is loaded.
		if (findViews()) {
			final HashMap<String, String> loginMap = SessionProvider.sessionManager(mContext);
			if ((loginMap.size() > 1) && Utils.isEmpty(tokenId)) {
				tokenId = loginMap.get(UserData.KEY_TOKEN);
			}
			
			if (offlineBody == null) {
				offlineBody = (ErrorView) findViewById(R.id.eView);
			}
			
			if (in.hasExtra("vcode")) {
				vcode = in.getStringExtra("vcode");
			}
			if (in.hasExtra("uniqueid")) {
				voucherUid = in.getStringExtra("uniqueid");
			}
			if (in.hasExtra("status")) {
				status = in.getStringExtra("status");
			}
			
			// The "itemMap" extra wins over "vcode". With neither extra, or with an empty vcode,
			// nothing loads and this method leaves the progress bar as it is.
			if (in.hasExtra("itemMap")) {
				isFromIntent = true;
				onCreateContentView();
			} else if (in.hasExtra("vcode") && Utils.isNotEmpty(vcode)) {
				showPBar();
				// The scroll view stays hidden until the task's UI runnable makes it visible again
				// after binding.
				mScrollView.setVisibility(View.GONE);
				voucherDetailTask = new VoucherDetailTask(true);
				voucherDetailTask.run(voucherDetailTask.setupRequest());
			}
		} else {
			dismissPBar();
		}
	}

	@Override
	public void onCreateContentView() {
		
		// The title comes from the intent map when the screen was opened with one, otherwise from
		// detailMap, and is null when neither holds one.
		final Object intentItemMap = isFromIntent ? getIntent().getSerializableExtra("itemMap") : null;
		final String navTitle = (intentItemMap instanceof HashMap) ? (String) ((HashMap<?, ?>) intentItemMap).get("title")
				: ((detailMap != null) ? detailMap.get("title") : null);
		final String textColor = IPConstants.app_settings.get("app_std_android_menu_tint_color");
		final int navTitleColor = ColorParser.parseColor(textColor);
		
		// The text title is set only when app_navbar_uses_logo equals "NO", ignoring case.
		if (IPConstants.app_settings.containsKey("app_navbar_uses_logo")
				&& IPConstants.app_settings.get("app_navbar_uses_logo").compareToIgnoreCase("NO") == 0) {
			ableNavText(navTitle, navTitleColor);
		}
		
		super.onCreateContentView();
		try {
			if (in == null) {
				in = getIntent();
			}
			// The progress bar is only dismissed when the item map was read without error
			boolean itemMapFailed = false;
			try {
				if (isFromIntent && (in.getSerializableExtra("itemMap") instanceof HashMap)) {
					final HashMap<String, String> data = (HashMap<String, String>) in.getSerializableExtra("itemMap");
					// The serializable HashMap is copied into a concurrent map so it has the same
					// type as rows loaded by the task.
					detailMap = ManipulateDataSets.converMapToConcurrentMap(data);
				}
			} catch (Exception e) {
				e.printStackTrace();
				itemMapFailed = true;
			} finally {
				try {
					//Set the QR Code Image
					if (!Utils.isEmpty(vcode) && (qrCodeImage != null) && (detailMap != null)
							&& (0 != detailMap.size())) {
						try {
							// An encoding failure is caught here, so the QR image stays empty
							// while the rest of the screen is still bound.
							Bitmap qrBitmap = QRCodeEncoder.encodeVCodeAsBitmap(vcode, dimension);
							if (qrBitmap != null) {
								qrCodeImage.setImageBitmap(qrBitmap);
							}
						} catch (WriterException e1) {
							e1.printStackTrace();
						}
						
						content_container.setBackgroundColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_voucher_detail_top_bg_color")));
						tvCode.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_voucher_detail_code_title_font_color")));
						mUniqueId = detailMap.get("uniqueid");
						voucherUid = mUniqueId;
						
						Utils.isEmpty(mUniqueId);
						
						if (tvItemUniqueid != null) {
							if (Utils.isNotEmpty(voucherUid)) {
								tvItemUniqueid.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_voucher_detail_value_code_title_font_color")));

								// The id is shown in upper case. A missing or non-numeric
								// font-size setting makes Float.valueOf throw, which jumps to the
								// catch below and leaves the remaining views unbound.
								tvItemUniqueid.setText(voucherUid.toUpperCase());
								tvItemUniqueid.setTextSize(Float.valueOf(IPConstants.app_settings.get("app_std_voucher_detail_value_code_title_font_size")));
								
								if (IPConstants.app_settings.containsKey("app_std_voucher_detail_value_code_title_font_name")
										&& Utils.isNotEmpty(IPConstants.app_settings.get("app_std_voucher_detail_value_code_title_font_name"))) {
									// Font files are looked up under the "fonts/" folder of the
									// app assets.
									Typeface font = Typeface.createFromAsset(mAsset, "fonts/" + IPConstants.app_settings.get("app_std_voucher_detail_value_code_title_font_name"));
									tvItemUniqueid.setTypeface(font);
								}
								
							} else {
								tvItemUniqueid.setVisibility(View.GONE);
							}
						}
						
						item_descr_layout.setBackgroundColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_voucher_detail_product_box_color")));
						
						ivItem.setBorderWidth(4);
						ivItem.setBorderColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_voucher_detail_image_product_border_color")));
						
						String imageFile = detailMap.get("image");
						// Image URL is built from the map's image file name; it is an empty string
						// when there is no image.
						mImageUrl = getItemImageUrl(imageFile, mUniqueId);
						
						ivItem.loadImage(mImageUrl);
						
						mTitle = detailMap.get("title");
						tvItemTitle.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_voucher_detail_title_font_color")));
						tvItemTitle.setText(detailMap.get("title"));
						tvItemTitle.setTextSize(Float.parseFloat(IPConstants.app_settings.get("app_std_voucher_detail_title_font_size")));
						String symboledCurrency;
						// For intent-opened screens the caller supplies the already formatted
						// price; for loaded rows it is formatted from the map's currency and
						// value.
						if (isFromIntent) {
							symboledCurrency = in.getStringExtra("symboled_currency");
						} else {
							symboledCurrency = Utils.getFormattedCurrencyByCode(mContext, detailMap.get("currency"), detailMap.get("value")).get("symboled_currency");
						}
						Float fontSize = Float.valueOf(IPConstants.app_settings.get("app_std_voucher_detail_price_font_size"));
						int textFontColor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_voucher_detail_price_font_color"));
						tvPrice.setTextColor(textFontColor);
						// mDescription holds the price text and, when a quantity exists, ", "
						// followed by the quantity text.
						mDescription = getString(R.string.item_price,
								symboledCurrency);
						tvPrice.setText(mDescription);
						tvPrice.setTextSize(fontSize);
						String qty = detailMap.get("qty");
						if (Utils.isNotEmpty(qty)) {
							qty = getString(R.string.item_quantity, qty);
							tvQuntity.setTextColor(textFontColor);
							tvQuntity.setText(qty);
							tvQuntity.setTextSize(fontSize);
							mDescription += ", " + qty;
						} else {
							tvQuntity.setVisibility(View.GONE);
						}
						
						
						if (mAsset == null) {
							mAsset = getAssets();
						}
						
						if (IPConstants.app_settings.containsKey("app_std_voucher_detail_price_font_name")
								&& Utils.isNotEmpty(IPConstants.app_settings.get("app_std_voucher_detail_price_font_name"))) {
							Typeface fontPriceQtyy = Typeface.createFromAsset(mAsset,"fonts/" + IPConstants.app_settings.get("app_std_voucher_detail_price_font_name"));
							tvPrice.setTypeface(fontPriceQtyy);
							tvQuntity.setTypeface(fontPriceQtyy);
						}
						
						
						
						share_btns_container.setBackgroundColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_voucher_detail_share_container_color")));
						tvShareWith.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_voucher_detail_title_share_font_color")));
						
						if (IPConstants.app_settings.containsKey("purchaged_item_share_msg_font")
								&& Utils.isNotEmpty(IPConstants.app_settings.get("purchaged_item_share_msg_font"))) {
							Typeface fontShare = Typeface.createFromAsset(mAsset,"fonts/" + IPConstants.app_settings.get("purchaged_item_share_msg_font"));
							tvShareWith.setTypeface(fontShare);
						}
						
						tvShareWith.setTextSize(Float.valueOf(IPConstants.app_settings.get("app_std_voucher_detail_facebook_twitter_label_font_size")));
						btnFacebook.setOnClickListener(fbShareListener);
						btnMsgShare.setOnClickListener(msgShareListener);
						
						int textButtonColor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_voucher_detail_facebook_twitter_label_font_color"));
						btnFacebook.setTextColor(textButtonColor);
						btnMsgShare.setTextColor(textButtonColor);
						
						// Bar dismissed here only after every view was bound and the intent map
						// was read cleanly.
						if (!itemMapFailed) {
							dismissPBar();
						}
					}
					
				} catch (Exception e2) {
					e2.printStackTrace();
					dismissPBar();
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			dismissPBar();
		}
	}

	/**
	 * Builds base_cdn + user id + separator + size + separator + file name. The size is
	 * purchaged_item_rounded_image_size times density, rounded, written as "WxHc"; e.g. a setting
	 * of 80 at density 2 gives "160x160c". An empty file name returns "".
	 */
	private String getItemImageUrl(String imageFile, String uniqueId) {
		String imageUrl = "";
		if (Utils.isNotEmpty(imageFile)) {
			String imageSize = String.valueOf(Math.round(Integer.parseInt(IPConstants.app_settings.get("purchaged_item_rounded_image_size")) * density));
			imageSize = imageSize + "x" + String.valueOf(Math.round(Integer.parseInt(IPConstants.app_settings.get("purchaged_item_rounded_image_size")) * density)) + "c";
			imageUrl = IPConstants.app_settings.get("base_cdn") +
					MainApplication.getResourceDescriptor().getUser_id() + File.separator + imageSize + File.separator + imageFile;
		}
		
		return imageUrl;
	}
	
	/**
	 * Returns false only when a lookup step throws. A missing button makes setBackgroundDrawable
	 * throw; the other views that are not found simply stay null.
	 */
	private boolean findViews() {
		boolean success = true;
		try {
			
			qrCodeImage = (ImageView) findViewById(R.id.vcodeQR);
			ivItem = (CircularImageView) findViewById(R.id.ivItem);
			tvCode = (TextView) findViewById(R.id.tvCode);
			tvItemUniqueid = (TextView) findViewById(R.id.tvItemUniqueid);
			tvItemTitle = (TextView) findViewById(R.id.tvItemTitle);
			tvPrice = (TextView) findViewById(R.id.tvPrice);
			tvQuntity = (TextView) findViewById(R.id.tvQuntity);
			tvShareWith = (TextView) findViewById(R.id.tvShareWith);
			content_container = (RelativeLayout) findViewById(R.id.content_container);
			item_descr_layout= (RelativeLayout) findViewById(R.id.item_descr_layout);
			share_btns_container= (RelativeLayout) findViewById(R.id.share_btns_container);
			tv_container= (LinearLayout) findViewById(R.id.tv_container);


			btnFacebook = (TextView) findViewById(R.id.btnFacebook);
			btnMsgShare = (TextView) findViewById(R.id.btnMsgShare);
			
			btnFacebook.setBackgroundDrawable(getApplication().getResources().getDrawable(R.drawable.facebook_button_background));
			btnMsgShare.setBackgroundDrawable(getApplication().getResources().getDrawable(R.drawable.msgshare_button_background));		
		} catch (Exception e) {
			e.printStackTrace();
			success = false;
		}
		
		return success;
	}

	@Override
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parseDetailJSON(String result) {
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSetJSON = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		try {
			JSONObject jObject = new JSONObject(result);
			Iterator<String> innerKeys = jObject.keys();
			ConcurrentHashMap<String, String> dataMap = new ConcurrentHashMap<String, String>();
			while (innerKeys.hasNext()) {
				String currentInnerKey = innerKeys.next();
				if (currentInnerKey.equalsIgnoreCase("price")) {
					if (jObject.get(currentInnerKey) instanceof JSONObject) {
						JSONObject priceObj = jObject.getJSONObject(currentInnerKey);
						Iterator<String> priceKeys = priceObj.keys();
						while (priceKeys.hasNext()) {
							String currentPriceKey = priceKeys.next();
							if (currentPriceKey.equalsIgnoreCase("data")) {
								// getJSONObject throws if "data" is not an object, and that fails
								// the whole parse.
								JSONObject dataObj = priceObj.getJSONObject(currentPriceKey);
								Iterator<String> dataKeys = dataObj.keys();
								while (dataKeys.hasNext()) {
									String dataInnerKeys = dataKeys.next();
									dataMap.put(dataInnerKeys, dataObj.optString(dataInnerKeys));
								}
							}
						}
					}
				} else if (currentInnerKey.equalsIgnoreCase("product")) {
					if (jObject.get(currentInnerKey) instanceof JSONObject) {
						JSONObject productObj = jObject.getJSONObject(currentInnerKey);
						Iterator<String> productkeys = productObj.keys();
						while (productkeys.hasNext()) {
							String currentProductKey = productkeys.next();
							if (currentProductKey.equalsIgnoreCase("uniqueid")) {
								dataMap.put("product_uniqueid", productObj.optString(currentProductKey));
							} else {
								dataMap.put(currentProductKey, productObj.optString(currentProductKey));
							}
						}
					}
				} else {
					dataMap.put(currentInnerKey, jObject.optString(currentInnerKey));
				}
			}
			mDataSetJSON.add(dataMap);
		} catch (Exception e) {
			e.printStackTrace();
			handleExceptions(offlineBody, pBarLayout, "nonet");
			mDataSetJSON = null;
		}
		
		return mDataSetJSON;
	}
	
	@Override
	public void onDestroy() {
		// Cancels a pending load so it does not keep working after the screen is gone.
		if (voucherDetailTask != null) {
			voucherDetailTask.cancel(true);
		}
		super.onDestroy();
	}

	/**
	 * Loads one voucher by vcode and hands it to onCreateContentView. It reads and writes the
	 * activity's detailMap, status and vcode.
	 */
	private class VoucherDetailTask extends AsyncTask {
		
		VoucherDetailTask(boolean showProgressBar) {
			super(VoucherDetailActivity.this.getActivity(), false);
		}
		
		@Override
		protected Void doInBackground(String... urls) {
			// urls[0] is the URL built by setupRequest.
			Log("DETAIL URL: " + urls[0]);
			try {

				if (haveNet) {
					CopyOnWriteArrayList<ConcurrentHashMap<String, String>> voucherData = parseDetailJSON(
							queryRESTurl(VoucherDetailActivity.this.getActivity(), urls[0], offlineBody, pBarLayout));
					// detailMap is reset to an empty map first, so if no row arrives the binding
					// guard in onCreateContentView skips it.
					detailMap = new ConcurrentHashMap<String, String>();
					if (voucherData != null && voucherData.size() > 0) {
						detailMap = voucherData.get(0);

						// Binding and the visibility change are posted through runOnUiThread so
						// they happen on the UI thread.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								onCreateContentView();
								mScrollView.setVisibility(View.VISIBLE);
							}
						});

						// The fetched row is written to the app_user_vouchers table after the UI
						// update has been posted.
						mDatabaseHelper.createOrUpdate(voucherData, null,
								"app_user_vouchers", "yes");
					} else {
						handleExceptions(offlineBody, pBarLayout, "nodata");
					}
				} else {
					Log("VCODE ID" + vcode);
					
					Cursor voucherCursor = null;
					if (Utils.isNotEmpty(vcode)) {
						// Offline path looks the voucher up locally by the same status and vcode
						// used for the request.
						voucherCursor = mDatabaseHelper.getVoucherDetails(status, vcode);
						if (voucherCursor.getCount() > 0) {
							voucherCursor.moveToFirst();
							CopyOnWriteArrayList<ConcurrentHashMap<String, String>> voucherData = converter(voucherCursor);
							if (voucherData != null && voucherData.size() > 0) {
								detailMap = new ConcurrentHashMap<String, String>();
								detailMap = voucherData.get(0);
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										onCreateContentView();
										mScrollView.setVisibility(View.VISIBLE);
									}
								});
							} else {
								handleExceptions(offlineBody, pBarLayout, "nodata");
							}
						} else {
							handleExceptions(offlineBody, pBarLayout, "nodata");
						}
					} else {
						handleExceptions(offlineBody, pBarLayout, "nodata");
					}
					// Called even when no cursor was opened because vcode was empty.
					Utils.manageCursor(voucherCursor);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure during loading, online or offline, shows the "nodata" error.
				handleExceptions(offlineBody, pBarLayout, "nodata");
			}
			
			return null;
		}
		
		/**
		 * Sets up request URL for the request
		 *
		 * @return the voucher details request URL
		 */
		@Override
		public String setupRequest() {
			// Status is read again from the intent and defaults to "0" when empty, e.g.
			// "&vcode=ABC&status=0&token=" followed by the session token.
			if (in.hasExtra("status")) {
				status = in.getStringExtra("status");
			}
			
			if (Utils.isEmpty(status)) {
				status = "0";
			}
			
			String CURRENT_URL = getBaseUrl("getuservouchers") + "&vcode=" + vcode + "&status=" + status + "&token=" + tokenId;
			Logger.logD(VoucherDetailActivity.class.getSimpleName(), "url " + CURRENT_URL);
			return CURRENT_URL;
		}
		
		@Override
		protected void onPostExecute(Void unusedresult) {
			super.onPostExecute(unusedresult);
		}
		
		@Override
		public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {
			
		}
	}

	@Override
	protected void onStop() {
		// Ends the Flurry session begun by the registration in onStart.
		FlurryAgent.onEndSession(this);
		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Utils.registerFlurryAgent(this);
	}
}
