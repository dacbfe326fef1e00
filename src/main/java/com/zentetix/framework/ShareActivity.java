/*
 * Activity for a share screen: a boxed card with a title, description and thumbnail, followed by
 * Facebook and messaging share buttons. onCreate inflates the layout with the detail view hidden,
 * then onCreateContentView styles everything from the global IPConstants.app_settings map and
 * reveals the view. The item fields (mTitle, mDescription, mImage), the ad map, the image loader
 * and the click listeners are not declared here and come from FacebookShareActivity. A
 * NumberFormatException from a numeric setting stops the styling, but the buttons are still wired
 * and the view is still shown.
 */
package com.zentetix.framework;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageLoadingProgressListener;

import java.util.HashMap;

public final class ShareActivity extends FacebookShareActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_view_layout, R.id.share_view_layout);
		// Kept hidden until onCreateContentView has finished styling, so the unstyled layout is
		// not displayed.
		detailView = findViewById(R.id.share_view_layout);
		detailView.setVisibility(View.GONE);
		onCreateContentView();

	}

	@Override
	public void onCreateContentView() {
		super.onCreateContentView();
		try {
			// The ad is shown only when both the first and second flags from getAdBooleans are
			// true; any failure while reading the extra hides the ad instead of aborting the
			// screen.
			if (in.hasExtra("adMap")) {
				try {
					adMap = (HashMap) in
							.getSerializableExtra("adMap");

					adBools = getAdBooleans(adMap);
					if (adBools[0] && adBools[1]) {
						setAd();

					}
				} catch (Exception e) {

					hideAd();
				}
			}

			// Defaults for a framed box: a border of 2 and side margins of 10, all zeroed below
			// for full-width boxes.
			int strokeWidth = 2;
			int margin = 10;

			// A non-integer radius throws NumberFormatException, which jumps to the catch below
			// and skips every remaining styling step.
			int cornerRadius=Integer.parseInt(IPConstants.app_settings.get("app_std_border_radius"));

			// "yes" makes the box run edge to edge, with no border, no side margin and square
			// corners.
			if (IPConstants.app_settings.get("app_std_box_full_width").equalsIgnoreCase("yes")) {
				strokeWidth = margin = cornerRadius = 0;
				
				}

			// The value "clear" maps to Color.TRANSPARENT; any other value is passed to
			// ColorParser.
			int titleColor = IPConstants.app_settings.get("app_std_title_color").equalsIgnoreCase("clear")?Color.TRANSPARENT:ColorParser.parseColor(IPConstants.app_settings.get("app_std_title_color"));
			int subtitleColor = IPConstants.app_settings.get("app_std_subtitle_color").equalsIgnoreCase("clear")?Color.TRANSPARENT:ColorParser.parseColor(IPConstants.app_settings.get("app_std_subtitle_color"));

			int lvBorderColor = IPConstants.app_settings.get("app_std_box_border_color").equalsIgnoreCase("clear")?Color.TRANSPARENT:ColorParser.parseColor(IPConstants.app_settings.get("app_std_box_border_color"));
			// Border opacity is 0 for a clear border and fully opaque (255) otherwise.
			int alphaBorder = IPConstants.app_settings.get("app_std_box_border_color").equalsIgnoreCase("clear")?0:255;
			int lvInnerColor = IPConstants.app_settings.get("app_std_box_bg_color").equalsIgnoreCase("clear")?Color.TRANSPARENT:ColorParser.parseColor(IPConstants.app_settings.get("app_std_box_bg_color"));
			// Converts a 0–1 fraction into a 0–255 alpha, e.g. "0.5" gives round(127.5) = 128 and
			// "1" gives 255.
			int alpha  = Math.round(Float.parseFloat(IPConstants.app_settings.get("app_std_box_bg_alpha"))*255);
			
			int itemBorderColor = IPConstants.app_settings.get("app_std_img_border_color").equalsIgnoreCase("clear")?Color.TRANSPARENT:ColorParser.parseColor(IPConstants.app_settings.get("app_std_img_border_color"));
			
			RelativeLayout detail_container = (RelativeLayout) findViewById(R.id.detail_container);
			LinearLayout.LayoutParams config = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			// The card keeps 10 above and below, while the share containers use 0 on top and 10 at
			// the bottom, so each pair of stacked boxes is separated by a single gap of 10.
			config.setMargins(margin, 10,  margin, 10);
			detail_container.setLayoutParams(config);
			detail_container.setPadding(10, 10, 10, 10);

			GradientDrawable lvBg = CustomGradientDrawable.getShapedDrawable(cornerRadius, lvInnerColor ,lvBorderColor ,alpha, alphaBorder, strokeWidth, null);
			detail_container.setBackgroundDrawable(lvBg);

			LinearLayout share_container = (LinearLayout) findViewById(R.id.share_container);
			LinearLayout.LayoutParams share_container_param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			share_container_param.setMargins(margin, 0,  margin, 10);
			share_container.setLayoutParams(share_container_param);
			share_container.setPadding(10, 10, 10, 10);

			LinearLayout share_other_container = (LinearLayout) findViewById(R.id.share_other_container);
			LinearLayout.LayoutParams share_other_container_param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			share_other_container_param.setMargins(margin, 0,  margin, 10);
			share_other_container.setLayoutParams(share_other_container_param);
			share_other_container.setPadding(10, 10, 10, 10);

			TextView title = (TextView) findViewById(R.id.name);
			title.setTextColor(titleColor);

			TextView subTitle = (TextView) findViewById(R.id.subtitle);
			subTitle.setTextColor(subtitleColor);

			title.setText(mTitle);
			subTitle.setText(Utils.capitalizeFirstLetters(mDescription));

			if (IPConstants.app_settings.containsKey("app_std_title_box_font_android")) {
				Typeface tf = FontManager.getInstance(mContext).getFont(IPConstants.app_settings.get("app_std_title_box_font_android"));
				title.setTypeface(tf);
			}
			
			
			// Float.valueOf on a malformed size also throws NumberFormatException and ends the
			// styling at this point.
			if (IPConstants.app_settings.containsKey("app_std_title_box_size")) {
				title.setTextSize(Float.valueOf(IPConstants.app_settings.get("app_std_title_box_size")));
			}
			
			if (IPConstants.app_settings.containsKey("app_std_subtitle_box_font_android")) {
				Typeface tfs = FontManager.getInstance(mContext).getFont(IPConstants.app_settings.get("app_std_subtitle_box_font_android"));
				subTitle.setTypeface(tfs);
			}
			
			if (IPConstants.app_settings.containsKey("app_std_subtitle_box_size")) {
				subTitle.setTextSize(Float.valueOf(IPConstants.app_settings.get("app_std_subtitle_box_size")));
			}

			//set gone if child element is empty
			if (Utils.isEmpty(mDescription)) {
				subTitle.setVisibility(View.GONE);
			}

			ImageView image = (ImageView) findViewById(R.id.pic);
			image.setBackgroundColor(itemBorderColor);
			if (Utils.isNotEmpty(mImage)) {
				// The URL is base_cdn, then the user id, then "/60x60c/", then the image name,
				// with no separator after base_cdn, so base_cdn must end with a slash; e.g. "B/",
				// "7" and "a.jpg" give "B/7/60x60c/a.jpg".
				String thumb_url = IPConstants.app_settings
						.get("base_cdn")
						+ MainApplication.getResourceDescriptor().getUser_id() + "/"
						+ "60x60c" + "/" + mImage;
				BitmapDrawable appIcon = ImageUtils.getAppIcon(mContext);

				DisplayImageOptions options;

				// An empty URI falls back to the app icon. The view is cleared before loading,
				// loading waits 500 ms, and the bitmap is cached on disk but not in memory.
				options = new DisplayImageOptions.Builder()
						.showImageForEmptyUri(appIcon)
						.resetViewBeforeLoading(true)
						.delayBeforeLoading(500).cacheInMemory(false)
						.cacheOnDisc(true).build();
				imageLoader.displayImage(thumb_url, image, options,
						new ImageLoadingListener() {
							@Override
							public void onLoadingStarted(String imageUri,
									View view) {
							}

							@Override
							public void onLoadingFailed(String imageUri,
									View view, FailReason failReason) {
							}

							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {

							}

							@Override
							public void onLoadingCancelled(String imageUri,
									View view) {
							}

						}, new ImageLoadingProgressListener() {
							@Override
							public void onProgressUpdate(String imageUri,
									View view, int current, int total) {
							}
						});

			} else {

				image.setVisibility(View.GONE);
			}
			
			// Each button gets its own state-colour key; the listeners are the same ones attached
			// in the fallback path below.
			btnFacebook = (CustomButton) findViewById(R.id.share_fb);
			btnFacebook.setBackgroundStateColors("facebook_share", false);
			btnFacebook.setOnClickListener(fbShareListener);
			
			btnMsgShare = (CustomButton) findViewById(R.id.share_messaging);
			btnMsgShare.setBackgroundStateColors("android_share", false);
			btnMsgShare.setOnClickListener(msgShareListener);
		}
		catch (NumberFormatException e) {
			e.printStackTrace();
			// Fallback after a malformed number: the buttons still work but skip
			// setBackgroundStateColors, and any styling applied before the failure stays.
			btnFacebook = (CustomButton) findViewById(R.id.share_fb);
			btnFacebook.setOnClickListener(fbShareListener);
			btnMsgShare = (CustomButton) findViewById(R.id.share_messaging);
			btnMsgShare.setOnClickListener(msgShareListener);
		}

		// Runs after both the normal and the fallback path, so the progress bar is dismissed and
		// the detail view shown in either case.
		dismissPBar();
		detailView.setVisibility(View.VISIBLE);

	}


}
