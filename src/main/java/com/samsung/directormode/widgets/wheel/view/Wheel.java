package com.samsung.directormode.widgets.wheel.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import com.samsung.groupcameraservice.R;

/**
 * A wheel seen edge-on that the user turns by dragging sideways. Its value runs from -1 to 1 over
 * numRotations full turns each way from the middle; the round value counts the ticks passed
 * (value * ticks * numRotations, rounded), negative when turned left.
 */
public class Wheel extends View implements VibrationWidget {

    public interface OnScrollListener {
        void onScrollStarted(Wheel view, float value, int roundValue);

        void onScroll(Wheel view, float value, int roundValue);

        void onScrollFinished(Wheel view, float value, int roundValue);
    }

    private static final int DEFAULT_TICKS = 18;
    private static final int DEFAULT_ROTATIONS = 3;

    private int mTicks;
    private int mNumRotations;
    private float mValue;
    private float mLastX;
    private boolean mVibrationEnabled = true;
    private OnScrollListener mOnScrollListener;
    private final Paint mTickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mIndicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Wheel(Context context) {
        this(context, null);
    }

    public Wheel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Wheel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Wheel, defStyle, 0);
        mTicks = a.getInteger(R.styleable.Wheel_ticks, DEFAULT_TICKS);
        mNumRotations = a.getInteger(R.styleable.Wheel_numRotations, DEFAULT_ROTATIONS);
        a.recycle();
        mTickPaint.setColor(Color.WHITE);
        mTickPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        mIndicatorPaint.setColor(getResources().getColor(android.R.color.holo_blue_light));
        mIndicatorPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    public void setOnScrollListener(OnScrollListener listener) {
        mOnScrollListener = listener;
    }

    /**
     * Sets the value, kept within -1..1; with fireEvent the listener gets onScroll.
     */
    public void setValue(float value, boolean fireEvent) {
        mValue = Math.max(-1f, Math.min(1f, value));
        invalidate();
        if (fireEvent && mOnScrollListener != null) {
            mOnScrollListener.onScroll(this, mValue, getRoundValue());
        }
    }

    private int getRoundValue() {
        return Math.round(mValue * mTicks * mNumRotations);
    }

    @Override
    public boolean getVibrationEnabled() {
        return mVibrationEnabled;
    }

    @Override
    public void setVibrationEnabled(boolean enableVibration) {
        mVibrationEnabled = enableVibration;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getX();
                getParent().requestDisallowInterceptTouchEvent(true);
                if (mOnScrollListener != null) {
                    mOnScrollListener.onScrollStarted(this, mValue, getRoundValue());
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                // The visible face is half a turn, so a drag across the whole width turns the
                // wheel by half a turn.
                float delta = (event.getX() - mLastX) / getWidth() / 2 / mNumRotations;
                mLastX = event.getX();
                int roundValue = getRoundValue();
                if (delta != 0) {
                    setValue(mValue + delta, true);
                }
                if (mVibrationEnabled && roundValue != getRoundValue()) {
                    performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mOnScrollListener != null) {
                    mOnScrollListener.onScrollFinished(this, mValue, getRoundValue());
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerX = getWidth() / 2f;
        float radius = getWidth() / 2f;
        double rotation = mValue * mNumRotations * 2 * Math.PI;
        // Ticks on the front half of the wheel; they crowd and fade towards the edges.
        for (int i = 0; i < mTicks; i++) {
            double angle = i * 2 * Math.PI / mTicks + rotation;
            double depth = Math.cos(angle);
            if (depth > 0) {
                float x = centerX + (float) (radius * Math.sin(angle));
                mTickPaint.setAlpha((int) (255 * depth));
                canvas.drawLine(x, getHeight() / 4f, x, getHeight() * 3 / 4f, mTickPaint);
            }
        }
        canvas.drawLine(centerX, 0, centerX, getHeight(), mIndicatorPaint);
    }
}
