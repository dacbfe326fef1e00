package com.zentetix.framework;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;

/**
 * A shape (e.g. a tab's rounded rectangle) filled with a top-to-bottom gradient between two
 * colours and outlined with a stroke of its own colour and width.
 */
public class CustomShapeDrawable extends ShapeDrawable {

	private final int mStartColor;
	private final int mEndColor;
	private final Paint mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * @param startColor fill colour at the top
	 * @param endColor fill colour at the bottom
	 * @param strokeColor outline colour
	 * @param strokeWidth outline width in pixels
	 */
	public CustomShapeDrawable(Shape shape, int startColor, int endColor, int strokeColor, int strokeWidth) {
		super(shape);
		mStartColor = startColor;
		mEndColor = endColor;
		mStrokePaint.setStyle(Paint.Style.STROKE);
		mStrokePaint.setColor(strokeColor);
		mStrokePaint.setStrokeWidth(strokeWidth);
		getPaint().setStyle(Paint.Style.FILL);
	}

	@Override
	protected void onDraw(Shape shape, Canvas canvas, Paint paint) {
		paint.setShader(new LinearGradient(0, 0, 0, Math.max(1, getBounds().height()),
				mStartColor, mEndColor, Shader.TileMode.CLAMP));
		shape.draw(canvas, paint);
		shape.draw(canvas, mStrokePaint);
	}
}
