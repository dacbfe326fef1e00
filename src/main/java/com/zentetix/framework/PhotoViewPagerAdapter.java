package com.zentetix.framework;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;

/**
 * Pages of a detail screen's photo strip: page i shows urls[i] (loaded with the image loader).
 * Tapping a page opens PhotoGalleryViewPagerActivity on the whole list of image names (extra
 * imageList) at that page (extra position).
 */
public class PhotoViewPagerAdapter extends PagerAdapter {

	private final Context mContext;
	private final ArrayList<String> mUrls;
	private final ArrayList<String> mImages;
	private final ImageLoader mImageLoader;
	private final DisplayImageOptions mOptions;

	/**
	 * @param urls the address of each page's picture
	 * @param images the image names, in the same order, handed to the full-screen gallery
	 */
	public PhotoViewPagerAdapter(Context context, ArrayList<String> urls, ArrayList<String> images) {
		mContext = context;
		mUrls = urls;
		mImages = images;
		mImageLoader = ImageLoader.getInstance();
		if (!mImageLoader.isInited())
			mImageLoader.init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
		mOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(ImageUtils.getAppIcon(context))
				.resetViewBeforeLoading(true).cacheInMemory(false).cacheOnDisc(true).build();
	}

	@Override
	public int getCount() {
		return mUrls == null ? 0 : mUrls.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		ImageView imageView = new ImageView(mContext);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, PhotoGalleryViewPagerActivity.class);
				intent.putExtra("imageList", mImages);
				intent.putExtra("position", position);
				mContext.startActivity(intent);
			}
		});
		container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		mImageLoader.displayImage(mUrls.get(position), imageView, mOptions);
		return imageView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
