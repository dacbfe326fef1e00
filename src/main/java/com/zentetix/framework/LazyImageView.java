package com.zentetix.framework;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * ImageView that loads a remote image in the background (Universal Image Loader), optionally
 * showing a local placeholder image while it loads or when it fails.
 */
public class LazyImageView extends ImageView {

	public LazyImageView(Context context) {
		super(context);
	}

	public LazyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * @param placeholder when true, the image file at placeholderPath (if it decodes) shows until
	 *            the image has loaded and stays if loading fails
	 */
	public void loadImage(String url, boolean placeholder, String placeholderPath) {
		DisplayImageOptions.Builder options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true);
		Drawable holder = placeholder && placeholderPath != null ? Drawable.createFromPath(placeholderPath) : null;
		if (holder != null)
			options.showImageOnLoading(holder).showImageOnFail(holder).showImageForEmptyUri(holder);
		ImageLoader loader = ImageLoader.getInstance();
		if (!loader.isInited())
			loader.init(ImageLoaderConfiguration.createDefault(getContext().getApplicationContext()));
		loader.displayImage(url, this, options.build());
	}

	/** Loads the image at url, without placeholder when placeholder is false. */
	public void loadImage(String url, boolean placeholder) {
		loadImage(url, placeholder, null);
	}
}
