package com.zentetix.framework;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Downloads the thumbnail of a video (VideoDetailActivity) from the URL given to execute. The
 * picture, scaled to the given width, becomes the background of the picture container, which
 * gets the picture's height and a play icon in its middle; the progress layout is hidden. When the
 * download fails, the container stays as it is.
 */
public class DownloadImagesTaskVideo extends android.os.AsyncTask<String, Void, Bitmap> {

	/** FontAwesome "play-circle" */
	private static final String ICON_PLAY = "f144";

	private final LinearLayout mPicContainer;
	private final LinearLayout mProgressLayout;
	private final int mWidth;
	private final Activity mActivity;

	/**
	 * @param picContainer the view the thumbnail is shown in
	 * @param progressLayout shown while loading, hidden at the end (may be null)
	 * @param width the width in pixels the picture is scaled to (0: its own size)
	 */
	public DownloadImagesTaskVideo(LinearLayout picContainer, LinearLayout progressLayout, int width, Activity activity) {
		mPicContainer = picContainer;
		mProgressLayout = progressLayout;
		mWidth = width;
		mActivity = activity;
	}

	@Override
	protected Bitmap doInBackground(String... urls) {
		Bitmap bitmap = ImageUtils.fetchImage(urls[0]);
		if (bitmap == null || isCancelled())
			return null;
		if (mWidth > 0 && bitmap.getWidth() > 0 && bitmap.getWidth() != mWidth) {
			int height = Math.max(1, Math.round(bitmap.getHeight() * (mWidth / (float) bitmap.getWidth())));
			bitmap = Bitmap.createScaledBitmap(bitmap, mWidth, height, true);
		}
		return bitmap;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if (mProgressLayout != null)
			mProgressLayout.setVisibility(View.GONE);
		if (bitmap == null || mPicContainer == null || (mActivity != null && mActivity.isFinishing()))
			return;
		mPicContainer.setBackgroundDrawable(new BitmapDrawable(mPicContainer.getResources(), bitmap));
		ViewGroup.LayoutParams params = mPicContainer.getLayoutParams();
		if (params != null) {
			params.height = bitmap.getHeight();
			mPicContainer.setLayoutParams(params);
		}
		mPicContainer.setGravity(Gravity.CENTER);
		mPicContainer.removeAllViews();
		AwesomeTextView play = new AwesomeTextView(mPicContainer.getContext());
		play.setIcon(ICON_PLAY);
		play.setIconSize(48);
		play.setIconColor(Color.WHITE);
		mPicContainer.addView(play, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		mPicContainer.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onCancelled() {
		if (mProgressLayout != null)
			mProgressLayout.setVisibility(View.GONE);
	}
}
