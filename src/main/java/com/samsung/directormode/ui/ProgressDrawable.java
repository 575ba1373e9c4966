/*
 * Drawable that fills its whole canvas with a background colour and draws a progress bar over it
 * that grows leftward from the right edge. setProgress stores a percentage and invalidates, so the
 * next draw shows the new length. Alpha is applied only to the bar paint.
 */
package com.samsung.directormode.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class ProgressDrawable extends Drawable {
    private float mProgress;
    private Paint mBackgroundPaint;
    private Paint mProgressPaint;

    public ProgressDrawable(int color) {
        mBackgroundPaint = new Paint();
        mBackgroundPaint.setColor(Color.BLACK);
        mBackgroundPaint.setStyle(Style.FILL_AND_STROKE);

        mProgressPaint = new Paint();
        mProgressPaint.setColor(color);
        mProgressPaint.setStyle(Style.FILL_AND_STROKE);
    }

    public ProgressDrawable(Context context) {
        // Uses the platform holo_blue_bright colour for the bar; the background stays black.
        this(context.getResources().getColor(android.R.color.holo_blue_bright));
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), mBackgroundPaint);
        // The bar's left edge is width minus width times progress over 100; for width 200 and
        // progress 25 it spans 150 to 200. Progress is not clamped to 0 to 100.
        canvas.drawRect(canvas.getWidth() - canvas.getWidth() * mProgress / 100f, 0,
                        canvas.getWidth(), canvas.getHeight(), mProgressPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        mProgressPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * Neither colour setter invalidates, so a new colour shows on the next redraw.
     */
    public void setColor(int color) {
        mProgressPaint.setColor(color);
    }

    public void setProgress(float progress) {
        mProgress = progress;
        invalidateSelf();
    }

    public void setBackgroundColor(int color) {
        mBackgroundPaint.setColor(color);
    }
}
