package com.zentetix.framework;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * User picture drawn as a circle (the bitmap centre-cropped into the largest circle that fits).
 * loadImage fetches a remote picture (e.g. the stored Facebook profile image URL).
 */
public class RoundedImageView extends ImageView {

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Matrix mMatrix = new Matrix();
	private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public RoundedImageView(Context context) {
		super(context);
	}

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Draws a ring of the given colour around the picture, 2 dp wide unless setBorderWidth gave
	 * another width.
	 */
	public void setBorderColor(int color) {
		mBorderPaint.setStyle(Paint.Style.STROKE);
		if (mBorderPaint.getStrokeWidth() == 0)
			mBorderPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
		mBorderPaint.setColor(color);
		invalidate();
	}

	/** Width in px of the ring around the picture. */
	public void setBorderWidth(int width) {
		mBorderPaint.setStyle(Paint.Style.STROKE);
		mBorderPaint.setStrokeWidth(width);
		invalidate();
	}

	/**
	 * Loads the image at url into this view with Universal Image Loader (initialised with its
	 * defaults if the application has not done so). cache keeps it in UIL's memory and disk
	 * caches. The current image stays until the new one has arrived.
	 */
	public void loadImage(String url, boolean cache) {
		ImageLoader loader = ImageLoader.getInstance();
		if (!loader.isInited()) {
			loader.init(ImageLoaderConfiguration.createDefault(getContext().getApplicationContext()));
		}
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(cache).cacheOnDisc(cache).resetViewBeforeLoading(false).build();
		loader.displayImage(url, this, options);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		Bitmap bitmap = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
		int w = getWidth() - getPaddingLeft() - getPaddingRight();
		int h = getHeight() - getPaddingTop() - getPaddingBottom();
		if (bitmap == null || w <= 0 || h <= 0 || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
			super.onDraw(canvas);
			return;
		}
		float diameter = Math.min(w, h);
		float scale = diameter / Math.min(bitmap.getWidth(), bitmap.getHeight());
		mMatrix.setScale(scale, scale);
		mMatrix.postTranslate(getPaddingLeft() + (w - bitmap.getWidth() * scale) / 2f,
				getPaddingTop() + (h - bitmap.getHeight() * scale) / 2f);
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		shader.setLocalMatrix(mMatrix);
		mPaint.setShader(shader);
		canvas.drawCircle(getPaddingLeft() + w / 2f, getPaddingTop() + h / 2f, diameter / 2f, mPaint);
		if (mBorderPaint.getStrokeWidth() > 0)
			canvas.drawCircle(getPaddingLeft() + w / 2f, getPaddingTop() + h / 2f,
					(diameter - mBorderPaint.getStrokeWidth()) / 2f, mBorderPaint);
	}
}
