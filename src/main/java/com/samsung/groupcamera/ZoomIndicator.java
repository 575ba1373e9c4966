/*
 * Draws, centered in the view, a square whose side grows linearly with the zoom level and a
 * multiplier label above it. setZoom stores the level and maximum, derives the square's size and
 * the label's step count, then redraws; onDraw only reads those fields. willZoomLevelChange
 * applies the same step rule so a caller can tell whether a new level would change the label.
 * Sizes, colors and step settings come from resources in init, which every constructor calls.
 */
package com.samsung.groupcamera;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class ZoomIndicator extends View {

	private int mMaxZoom;
	private int mZoom;
	private Paint mPaint;
	private Rect mRect;
	private int mRectSize;
	private int mRectThicknessOut;
	private int mRectThicknessIn;
	private int mRectColorOut;
	private int mRectColorIn;
	private int mRectSizeMax;
	private int mRectSizeMin;
	private int mIndicatorBegin;
	private int mIndicatorStep;
	private int mIndicatorNumSteps;
	private int mZoomNumSteps;
	/**
	 * Zoom units per label step; stays 0 until setZoom runs.
	 */
	private float mZoomStep;
	private int mTextSize;
	private int mTextStrokeWidth;
	private int mTextMargin;
	private float mRectZoomLevelInterval;

	public ZoomIndicator(Context context) {
		super(context);
		init();
	}

	public ZoomIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ZoomIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		Resources r = getResources();
		mPaint = new Paint();
		mRect = new Rect();
		mMaxZoom = 100;
		mZoom = 0;
		mRectSize = r.getDimensionPixelSize(R.dimen.zoom_rectangle_size_min);
		mRectThicknessOut = r.getDimensionPixelSize(R.dimen.zoom_rectangle_thickness_out);
		mRectThicknessIn = r.getDimensionPixelSize(R.dimen.zoom_rectangle_thickness_in);
		mRectColorOut = r.getColor(R.color.zoom_rectangle_color_out);
		mRectColorIn = r.getColor(R.color.zoom_rectangle_color_in);
		mRectSizeMax = r.getDimensionPixelSize(R.dimen.zoom_rectangle_size_max);
		mRectSizeMin = r.getDimensionPixelSize(R.dimen.zoom_rectangle_size_min);
		mTextSize = r.getDimensionPixelSize(R.dimen.zoom_text_size);
		mTextStrokeWidth = r.getInteger(R.integer.zoom_text_stroke_width);
		mTextMargin = r.getDimensionPixelSize(R.dimen.zoom_text_margin);
		mIndicatorBegin = r.getInteger(R.integer.zoom_indicator_begin);
		mIndicatorStep = r.getInteger(R.integer.zoom_indicator_step);
		mIndicatorNumSteps = r.getInteger(R.integer.zoom_indicator_num_steps);
	}

	public void setZoom(int zoom, int maxZoom) {
		mZoom = zoom;
		mMaxZoom = maxZoom;
		// Example: maxZoom 100 over 10 steps gives a step of 10, so zoom 37 floors to 3 steps;
		// with sizes 100 to 200 px the interval is 1.0 and the side is 137.
		mZoomStep = (float) mMaxZoom / (float) mIndicatorNumSteps;
		mZoomNumSteps = (int) Math.floor((float) mZoom / mZoomStep);
		mRectZoomLevelInterval = (float) (mRectSizeMax - mRectSizeMin) / (float) mMaxZoom;
		mRectSize = (int) (mRectSizeMin + mRectZoomLevelInterval * (float) mZoom);
		invalidate();
	}

	/*
	 * Returns true if given zoom level should change actual zoom level in UI.
	 */
	public boolean willZoomLevelChange(int zoom) {
		// Same floor division as setZoom: with a step of 10, any zoom from 30 to 39 gives 3 and
		// returns false when the current count is 3.
		int num = (int) Math.floor((float) zoom / mZoomStep);
		return (num != mZoomNumSteps);
	}

	public int getCurrentZoom() {
		return mZoom;
	}

	@Override
	protected void onDraw(android.graphics.Canvas canvas) {
		super.onDraw(canvas);
		int centerX = getWidth() / 2;
		int centerY = getHeight() / 2;
		int half = mRectSize / 2;

		// Text
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(mRectColorIn);
		mPaint.setTextSize(mTextSize);
		mPaint.setAntiAlias(true);
		mPaint.setStrokeWidth(mTextStrokeWidth);
		// The label is (steps × step + begin) / 10; for example begin 10, step 1 and 3 steps give
		// 1.3, shown as "x1.3".
		String text = "x"
				+ Float.toString((mZoomNumSteps * mIndicatorStep + mIndicatorBegin) / 10.0f);
		float textWidth = mPaint.measureText(text);
		// Centered horizontally, with the baseline mTextMargin above the square's top edge.
		canvas.drawText(text, centerX - textWidth / 2, centerY - half - mTextMargin, mPaint);

		// Out rectangle
		mRect.set(centerX - half, centerY - half, centerX + half, centerY + half);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(mRectColorOut);
		mPaint.setStrokeWidth(mRectThicknessOut);
		canvas.drawRect(mRect, mPaint);

		// In rectangle
		mPaint.setColor(mRectColorIn);
		mPaint.setStrokeWidth(mRectThicknessIn);
		canvas.drawRect(mRect, mPaint);
	}
}
