/*
 * Draws a wrapped image and, while toggled, a 4-pixel stroked rectangle around its bounds in the
 * holo bright blue color. The image comes from a bitmap or a drawable resource. Both setBounds
 * overrides pass the bounds on to the inner drawable, so the image and the outline share one
 * rectangle. toggle and setToggle change the state and invalidate, so the outline is redrawn.
 */
package com.samsung.ssl.chordservice.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class ToggleImageDrawable extends Drawable {
	private Drawable mImageDrawable;
	private boolean mToggled = false;
	private Paint mToggledPaint;

	public ToggleImageDrawable(Resources res, Bitmap bitmap, boolean enabled) {
		mToggled = enabled;
		setBitmap(res, bitmap);
		init(res);
	}

	public ToggleImageDrawable(Resources res, int resIdentifier, boolean enabled) {
		mToggled = enabled;
		mImageDrawable = res.getDrawable(resIdentifier);
		init(res);
	}

	private void init(Resources res) {
		mToggledPaint = new Paint();
		mToggledPaint.setStyle(Paint.Style.STROKE);
		mToggledPaint.setColor(res.getColor(android.R.color.holo_blue_bright));
		mToggledPaint.setStrokeWidth(4f);
	}

	public void setBitmap(Resources res, Bitmap image) {
		mImageDrawable = new BitmapDrawable(res, image);
		// Copies this drawable's current bounds, so a bitmap swapped in after layout draws in the
		// same place as the old one.
		mImageDrawable.setBounds(super.getBounds());
	}

	@Override
	public void draw(Canvas canvas) {
		if (mImageDrawable instanceof BitmapDrawable) {
			Bitmap bitmap = ((BitmapDrawable) mImageDrawable).getBitmap();
			// A null or recycled bitmap is skipped instead of drawn, but the outline below is
			// still drawn when toggled.
			if (bitmap != null && !bitmap.isRecycled()) {
				mImageDrawable.draw(canvas);
			}
		} else {
			mImageDrawable.draw(canvas);
		}

		if (mToggled)
			canvas.drawRect(getBounds(), mToggledPaint);
	}

	@Override
	public void setAlpha(int alpha) {
		// Unsupported.
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		// Unsupported.
	}

	@Override
	public int getOpacity() {
		return PixelFormat.UNKNOWN;
	}

	@Override
	public void setBounds(Rect bounds) {
		super.setBounds(bounds);
		mImageDrawable.setBounds(bounds);
	}

	@Override
	public void setBounds(int left, int top, int right, int bottom) {
		super.setBounds(left, top, right, bottom);
		mImageDrawable.setBounds(left, top, right, bottom);
	}

	public void toggle() {
		mToggled = !mToggled;
		this.invalidateSelf();
	}

	/** Sets the toggle state of the drawable. */
	public void setToggle(boolean enabled) {
		mToggled = enabled;
		invalidateSelf();
	}

	public boolean isToggled() {
		return mToggled;
	}
}
