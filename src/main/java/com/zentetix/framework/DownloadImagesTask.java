package com.zentetix.framework;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Downloads the main picture of a detail screen. The URL is the ImageView's tag (set just before
 * execute). The picture is scaled to the given width, keeping its proportions, shown in the
 * ImageView (which the callers keep GONE until then), and the progress layout is hidden. When the
 * download fails, the ImageView stays hidden.
 */
public class DownloadImagesTask extends android.os.AsyncTask<ImageView, Void, Bitmap> {

	private final int mWidth;
	private final Activity mActivity;
	private final LinearLayout mProgressLayout;
	private ImageView mImageView;

	/**
	 * @param width the width in pixels the picture is scaled to (0: its own size)
	 * @param progressLayout shown while loading, hidden at the end (may be null)
	 */
	public DownloadImagesTask(int width, Activity activity, LinearLayout progressLayout) {
		mWidth = width;
		mActivity = activity;
		mProgressLayout = progressLayout;
	}

	@Override
	protected Bitmap doInBackground(ImageView... imageViews) {
		mImageView = imageViews[0];
		Object tag = mImageView.getTag();
		if (tag == null)
			return null;
		Bitmap bitmap = ImageUtils.fetchImage(tag.toString());
		if (bitmap == null || isCancelled())
			return null;
		if (mWidth > 0 && bitmap.getWidth() > 0 && bitmap.getWidth() != mWidth) {
			int height = Math.max(1, Math.round(bitmap.getHeight() * (mWidth / (float) bitmap.getWidth())));
			bitmap = Bitmap.createScaledBitmap(bitmap, mWidth, height, true);
		}
		return bitmap;
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if (mProgressLayout != null)
			mProgressLayout.setVisibility(View.GONE);
		if (mActivity != null && mActivity.isFinishing())
			return;
		if (bitmap != null && mImageView != null) {
			mImageView.setImageBitmap(bitmap);
			mImageView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onCancelled() {
		if (mProgressLayout != null)
			mProgressLayout.setVisibility(View.GONE);
	}
}
