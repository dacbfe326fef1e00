package com.zentetix.framework;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * A location's thumbnail with its name under it, as in the location home's gallery.
 */
public class LocationImageView extends LinearLayout {

	private static final int THUMB_DP = 70;

	private final MemCacheableImageView thumb;
	private final TextView name;

	public LocationImageView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		int pad = Math.round(4 * Utils.getDensity(context));
		setPadding(pad, pad, pad, pad);

		int size = Math.round(THUMB_DP * Utils.getDensity(context));
		thumb = new MemCacheableImageView(context);
		thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
		addView(thumb, new LayoutParams(size, size));

		name = new TextView(context);
		name.setTextColor(Color.DKGRAY);
		name.setTextSize(11);
		name.setGravity(Gravity.CENTER_HORIZONTAL);
		name.setSingleLine(true);
		name.setEllipsize(TextUtils.TruncateAt.END);
		name.setMaxWidth(size);
		addView(name, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Shows the picture: a remote URL loaded in the background when fromNetwork, else a local image
	 * named by a settings value (as {@link MemCacheableImageView#loadImage}).
	 *
	 * @param memCache keep the picture in the memory cache
	 * @param placeholder path of a local image shown while loading and when loading fails; may be
	 *            null
	 */
	public void loadImage(String url, boolean memCache, String placeholder, boolean fromNetwork) {
		if (!fromNetwork) {
			thumb.loadImage(url, memCache, placeholder);
			return;
		}
		DisplayImageOptions.Builder options = new DisplayImageOptions.Builder().cacheInMemory(memCache).cacheOnDisc(true);
		Drawable holder = placeholder != null ? Drawable.createFromPath(placeholder) : null;
		if (holder != null)
			options.showImageOnLoading(holder).showImageOnFail(holder).showImageForEmptyUri(holder);
		ImageLoader loader = ImageLoader.getInstance();
		if (!loader.isInited())
			loader.init(ImageLoaderConfiguration.createDefault(getContext().getApplicationContext()));
		loader.displayImage(url, thumb, options.build());
	}

	public void setLocationName(String locationName) {
		name.setText(locationName);
	}
}
