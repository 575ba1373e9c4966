/*
 * Draws one thin horizontal bar per file path, side by side along the bottom of the view. Each bar
 * has a full-width back line and a front line whose length follows the file's percentage.
 * setProgress, removeProgress and clear each change the entries, recompute the slot width and post
 * a redraw, so they can be called off the UI thread. All of them and onDraw hold the view's lock,
 * so the list never changes in the middle of a draw.
 */
package com.samsung.directormode.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.samsung.groupcameraservice.R;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class MultifileProgressView extends View {
    private String mExampleString;
    private int mProgressColor = Color.BLUE;
    private int mProgressColorBack = Color.BLUE;
    private float mProgressHeightDimension = 0;
    private int mProgressAlpha;
    private Drawable mExampleDrawable;

    private Paint mProgressPaint;
    private Paint mProgressPaintBack;

    private float mMaxBarWidth;
    private float mLineY;

    /**
     * Paths in the order they were first reported. A path's index here is its slot number from the
     * left, and each entry has a value in mProgress.
     */
    private ArrayList<String> mFiles = new ArrayList<>();
    /**
     * Latest progress per path, which onDraw reads as a percentage of the slot width.
     */
    private ConcurrentHashMap<String, Integer> mProgress = new ConcurrentHashMap<>();

    public MultifileProgressView(Context context) {
        super(context);
        init(null, 0);
    }

    public MultifileProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public MultifileProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.MultifileProgressView, defStyle, 0);

        mProgressColor = a.getColor(
                R.styleable.MultifileProgressView_progressColorFront,
                mProgressColor);
        mProgressColorBack = a.getColor(
                R.styleable.MultifileProgressView_progressColorBack,
                mProgressColorBack);
        // Use getDimensionPixelSize or getDimensionPixelOffset when dealing with
        // values that should fall on pixel boundaries.
        mProgressHeightDimension = a.getDimension(
                R.styleable.MultifileProgressView_progressBarHeight,
                mProgressHeightDimension);

        mProgressAlpha = a.getInt(R.styleable.MultifileProgressView_progressAlpha, 255);

        a.recycle();

        // Set up the progress paints
        mProgressPaint = new Paint();
        mProgressPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        mProgressPaintBack = new Paint();
        mProgressPaintBack.setFlags(Paint.ANTI_ALIAS_FLAG);

        // Update the paints from attributes
        invalidateTextPaintAndMeasurements();
    }

    private void invalidateTextPaintAndMeasurements() {
        mProgressPaint.setTextSize(mProgressHeightDimension);
        mProgressPaint.setColor(mProgressColor);
        // Alpha is set after the color because setColor also replaces the paint's alpha with the
        // color's own; the default of 255 leaves the color opaque.
        mProgressPaint.setAlpha(mProgressAlpha);
        mProgressPaint.setStrokeWidth(mProgressHeightDimension);

        mProgressPaintBack.setTextSize(mProgressHeightDimension);
        mProgressPaintBack.setColor(mProgressColorBack);
        mProgressPaintBack.setAlpha(mProgressAlpha);
        mProgressPaintBack.setStrokeWidth(mProgressHeightDimension);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The inner width is split equally among the files: a 300 px view with 10 px padding on
        // each side and 4 files gives slots of 280 / 4 = 70 px.
        mMaxBarWidth = (float)(getMeasuredWidth() - getPaddingLeft() - getPaddingRight()) / mFiles.size();
        // The line is stroked as wide as the bar height and centered on this y, so it covers from
        // 1.5 to 0.5 bar heights above the bottom edge.
        mLineY = h - mProgressHeightDimension;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        for(int i = 0; i < mFiles.size(); i++){
            float startX = mMaxBarWidth * i + getPaddingLeft();
            float stopXBack = startX + mMaxBarWidth - 1;
            canvas.drawLine(startX,mLineY, stopXBack, mLineY, mProgressPaintBack);
            // In the 70 px example, slot 2 starts at 2 × 70 + 10 = 150. At 60 the front line ends
            // at 150 + 42 − 1 = 191 and the back line at 219, and the −1 leaves a one-pixel gap
            // before the next slot.
            float stopXProgr = startX + mMaxBarWidth * (float)mProgress.get(mFiles.get(i)) / 100.f - 1;
            canvas.drawLine(startX,mLineY, stopXProgr, mLineY, mProgressPaint);
        }
    }

    public synchronized void setProgress(final String photoPath, int progress){
        // put returns the previous value, so null means a new path, which is appended and takes
        // the next slot; later updates keep its position.
        Integer integer = mProgress.put(photoPath, progress);
        if(integer == null){
            mFiles.add(photoPath);
        }

        mMaxBarWidth = (float)(getMeasuredWidth() - getPaddingLeft() - getPaddingRight()) / mFiles.size();

        postInvalidate();
    }

    public synchronized void removeProgress(String photoPath){
        mFiles.remove(photoPath);
        mProgress.remove(photoPath);

        // Math.max keeps the divisor at least 1 once the last file is removed.
        mMaxBarWidth = (float)(getMeasuredWidth() - getPaddingLeft() - getPaddingRight()) / Math.max(mFiles.size(), 1);

        postInvalidate();
    }

    public synchronized void clear(){
        mFiles.clear();
        mProgress.clear();
        // mMaxBarWidth is left as it is: with no files onDraw draws nothing, and the next
        // setProgress recomputes it.
        postInvalidate();
    }

}
