/*
 * Paints a filled and outlined half-oval as a backing shape for camera controls. The shape is the
 * left half of an oval whose right side lies past the view's edge. Colours, border thickness and
 * an optional backing size are read from XML attributes once, at construction. onDraw recomputes
 * the oval from the measured size on every pass.
 */
package com.samsung.groupcamera;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CameraControlContainer extends View {

    private int mColor;
    private int mBorderColor;
    private float mBorderThickness;
    private float mWidth;
    private float mHeight;

    private Paint mBackgroundPaint;
    private Paint mBorderPaint;

    public CameraControlContainer(Context context) {
        super(context);
        init(null, 0);
    }

    public CameraControlContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public CameraControlContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.CameraControlContainer, defStyle, 0);

        // The default 0x00 is fully transparent, the border colour falls back to the fill colour,
        // and the thickness falls back to 2 pixels.
        mColor = a.getColor(R.styleable.CameraControlContainer_color, 0x00);
        mBorderColor = a.getColor(R.styleable.CameraControlContainer_borderColor, mColor);
        mBorderThickness = a.getDimension(R.styleable.CameraControlContainer_borderThickness, 2.0f);
        // -1 marks a size that was not given, and onDraw tests for exactly this value.
        mWidth = a.getDimension(R.styleable.CameraControlContainer_backingWidth, -1.0f);
        mHeight = a.getDimension(R.styleable.CameraControlContainer_backingHeight, -1.0f);

        a.recycle();

        invalidateTextPaintAndMeasurements();
    }

    /**
     * The paints are built only here, called from init, so the colour and thickness read at
     * construction stay fixed for the life of the view.
     */
    private void invalidateTextPaintAndMeasurements() {
        mBackgroundPaint = new Paint();
        mBackgroundPaint.setColor(mColor);
        mBackgroundPaint.setStyle(Paint.Style.FILL);

        mBorderPaint = new Paint();
        mBorderPaint.setColor(mBorderColor);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(mBorderThickness);
    }

    /**
     * Example: with measured width 100, thickness 2 and no backing width, the oval spans x 2 to
     * 200 with its centre at 101, so its left half fills the view from x 2 to the right edge. A
     * backing width of 60 instead starts the oval at x 40.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // -1 means the size was not given; fall back to the measured size
        RectF frame = new RectF(
                getMeasuredWidth() - ((-1.0f == mWidth) ? (getMeasuredWidth() - mBorderThickness) : mWidth),
                0,
                getMeasuredWidth() * 2,
                (-1.0f == mHeight) ? getMeasuredHeight() : mHeight);

        // Half circle
        canvas.drawArc(frame,-90, -180, true, mBackgroundPaint);
        // Fill, then stroke, use the same oval and angles, so the outline sits on the edge of the
        // fill. Starting at -90 and sweeping -180 runs from the top through the leftmost point to
        // the bottom, and useCenter closes the shape through the oval's centre.
        canvas.drawArc(frame,-90, -180, true, mBorderPaint);

        super.onDraw(canvas);
    }

}
