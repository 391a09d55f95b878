/*
 * Wraps another drawable, keeps both on the same bounds and forwards alpha, color filter, size and
 * opacity to it, adding only a rotation applied at draw time.
 */
package com.renrilio.momentopearl.ui.widget;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Draws the wrapped drawable turned by an angle (degrees) around its centre.
 */
public class RotateDrawable extends Drawable {
	private final Drawable mDrawable;
	private float mAngle;

	public RotateDrawable(Drawable drawable) {
		mDrawable = drawable;
	}

	public float getAngle() {
		return mAngle;
	}

	public void setAngle(float angle) {
		mAngle = angle;
		// invalidateSelf asks the host view to redraw so the new angle shows.
		invalidateSelf();
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		// Saving and restoring keeps the rotation from affecting anything drawn on the canvas
		// afterwards.
		int saved = canvas.save();
		canvas.rotate(mAngle, bounds.exactCenterX(), bounds.exactCenterY());
		mDrawable.draw(canvas);
		canvas.restoreToCount(saved);
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		mDrawable.setBounds(bounds);
	}

	@Override
	public int getIntrinsicWidth() {
		// The reported size ignores the angle; rotated corners may pass the bounds.
		return mDrawable.getIntrinsicWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return mDrawable.getIntrinsicHeight();
	}

	@Override
	public void setAlpha(int alpha) {
		mDrawable.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		mDrawable.setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity() {
		return mDrawable.getOpacity();
	}
}
