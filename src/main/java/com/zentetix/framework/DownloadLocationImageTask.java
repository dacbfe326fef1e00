package com.zentetix.framework;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Downloads the header picture of the location home: the URL is the header view's tag. The
 * picture, scaled to the given width, becomes the header's background (the header at least as
 * high as the picture); then the progress layout is hidden and the header shown again.
 */
public class DownloadLocationImageTask extends android.os.AsyncTask<LinearLayout, Void, Bitmap> {

	private final int width;
	private final Activity activity;
	private final LinearLayout progressLayout;
	private LinearLayout headerView;

	public DownloadLocationImageTask(int width, Activity activity, LinearLayout progressLayout) {
		this.width = width;
		this.activity = activity;
		this.progressLayout = progressLayout;
	}

	@Override
	protected Bitmap doInBackground(LinearLayout... views) {
		headerView = views[0];
		Object url = headerView.getTag();
		if (!(url instanceof String))
			return null;
		byte[] body = AsyncTask.httpGet((String) url);
		if (body == null || isCancelled())
			return null;
		Bitmap bitmap = BitmapFactory.decodeByteArray(body, 0, body.length);
		if (bitmap != null && width > 0 && bitmap.getWidth() != width) {
			int height = Math.max(1, Math.round(bitmap.getHeight() * (width / (float) bitmap.getWidth())));
			bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
		}
		return bitmap;
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if (activity != null && activity.isFinishing())
			return;
		if (bitmap != null) {
			headerView.setBackgroundDrawable(new BitmapDrawable(headerView.getResources(), bitmap));
			headerView.setMinimumHeight(bitmap.getHeight());
		}
		if (progressLayout != null)
			progressLayout.setVisibility(View.GONE);
		headerView.setVisibility(View.VISIBLE);
	}
}
