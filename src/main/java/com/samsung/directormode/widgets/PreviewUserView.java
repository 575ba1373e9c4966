/*
 * Draws an optional icon followed by a text label over a background whose width shrinks to slide
 * the label in and out. mSqueezeText holds how many pixels of the label are hidden, from 0 when
 * fully shown up to the text width plus the left padding when fully hidden. onDraw cuts that
 * amount off the background's right edge and then either clips the label to it or, with right
 * gravity, shifts everything right. Visibility changes animate over that range with a bounce and
 * can be delayed through a Handler; init's auto-hide, hover events and showLabelFor all trigger
 * them. onMeasure fixes the size and then recomputes the text width and layout.
 */
package com.samsung.directormode.widgets;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.BounceInterpolator;

import com.samsung.groupcameraservice.R;

/**
 * Shows a user icon with a label that can slide in and out.
 */
public class PreviewUserView extends View {


    private String mUserLabel;
    private int mTextColor = Color.WHITE;
    private int mTextSize = 20;
    private Drawable mDrawable;
    private TextPaint mTextPaint;
    private float mTextHeight;
    /**
     * Width available to the label, derived from the measured width; it is also the distance the
     * label slides.
     */
    private float mTextWidth;
    private float mIconSize = 48;
    /**
     * Set once onMeasure sees an EXACTLY width spec; nothing here clears it.
     */
    private boolean mExactly;
    /**
     * Label wrapped to mTextWidth. It is built only once that width is positive, and until then
     * onDraw falls back to a single drawText line.
     */
    private StaticLayout mTextLayout;
    private Drawable mImageBackground;
    /**
     * Pixels of the label currently hidden; setLabelVisibilityInstantly and the animator in
     * setLabelVisibility move it between 0 and the fully hidden width.
     */
    private float mSqueezeText;
    /**
     * Target visibility; it changes at the start of an animation, not at its end.
     */
    private boolean mLabelVisible;
    private boolean mLabelVisibleAutoHide;
    /**
     * True only while a label revealed by hover entry is waiting for hover exit to hide it again.
     */
    private boolean mHoverMadeVisible;
    /**
     * Created with the view, so delayed visibility changes run on the looper of the thread that
     * constructed it.
     */
    private Handler mHandler = new Handler();
    private int mGravity;
    /**
     * Has no field initializer: View's constructor may call setBackground before this class's
     * initializers run, and an initializer would then overwrite the drawable stored there.
     */
    private Drawable mBackground;
    private int mLabelVisibleAutoHideDelay;

    public PreviewUserView(Context context) {
        super(context);
        init(null, 0);
    }

    public PreviewUserView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public PreviewUserView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.PreviewUserView, defStyle, 0);

        mUserLabel = a.getString(
                R.styleable.PreviewUserView_android_text);
        mIconSize = a.getDimensionPixelSize(
                R.styleable.PreviewUserView_userIconSize,
                (int)mIconSize);
        mTextColor = a.getColor(
                R.styleable.PreviewUserView_android_textColor,
                mTextColor);
        // Use getDimensionPixelSize or getDimensionPixelOffset when dealing with
        // values that should fall on pixel boundaries.
        mTextSize = a.getDimensionPixelSize(
                R.styleable.PreviewUserView_android_textSize,
                mTextSize);

        mImageBackground = a.getDrawable(R.styleable.PreviewUserView_userIconBackground);

        if (a.hasValue(R.styleable.PreviewUserView_android_src)) {
            mDrawable = a.getDrawable(
                    R.styleable.PreviewUserView_android_src);
            // Together with verifyDrawable accepting mDrawable, this lets the drawable request
            // redraws of this view.
            mDrawable.setCallback(this);
        }

        // This runs before any measuring, so mTextWidth is still 0 and a hidden label is squeezed
        // only by the left padding until onMeasure recomputes it.
        setLabelVisibilityInstantly(a.getBoolean(R.styleable.PreviewUserView_labelVisible, true));

        mLabelVisibleAutoHide = a.getBoolean(R.styleable.PreviewUserView_labelAutohide, true);
        mLabelVisibleAutoHideDelay = a.getInt(R.styleable.PreviewUserView_labelAutohideDelay, 5000);

        mGravity = a.getInt(R.styleable.PreviewUserView_android_gravity, Gravity.LEFT);

        // A label that starts visible with auto-hide on is hidden after the delay, which is 5000
        // ms unless set.
        if(isLabelVisible() && shouldAutoHide()){
            setLabelVisibility(false, getLabelAutoHideDelay());
        }

        a.recycle();

        // View calls setBackground only for a background attribute; without one, onDraw paints this.
        if (mBackground == null) mBackground = new ColorDrawable(Color.TRANSPARENT);

        // Set up a default TextPaint object
        mTextPaint = new TextPaint();
        mTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setTextAlign(Paint.Align.LEFT);

        // Update TextPaint and text measurements from attributes
        invalidateTextPaintAndMeasurements();
    }

    private int getLabelAutoHideDelay() {
        return mLabelVisibleAutoHideDelay;
    }

    private boolean shouldAutoHide() {
        return mLabelVisibleAutoHide;
    }

    private boolean isLabelVisible() {
        return mLabelVisible;
    }

    private void invalidateTextPaintAndMeasurements() {
        mTextPaint.setTextSize(mTextSize);
        mTextPaint.setColor(mTextColor);

        if (mUserLabel == null) {
            mTextWidth = 0;
        } else if (mExactly) {
            // The label gets what remains of the measured width after the left padding, twice the
            // right padding and the icon; with 8 px paddings, a 48 px icon and a 172 px width that
            // is 172 − 8 − 16 − 48 = 100.
            mTextWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight()*2 - mIconSize;
            if (mTextWidth > 0) {
                mTextLayout = new StaticLayout(mUserLabel, mTextPaint, (int) mTextWidth, Layout.Alignment.ALIGN_NORMAL, 1.3f, 0.0f, false);
            }
        } else {
            mTextWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight()*2 - mIconSize;
            if (mTextWidth > 0) {
                mTextLayout = new StaticLayout(mUserLabel, mTextPaint, (int) mTextWidth, Layout.Alignment.ALIGN_NORMAL, 1.3f, 0.0f, false);
            }
        }

        Paint.FontMetrics fontMetrics = mTextPaint.getFontMetrics();
        // Font's bottom metric, used to vertically center the single-line text.
        mTextHeight = fontMetrics.bottom;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if(MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY){
            mExactly = true;
            // Height is always the icon size plus the vertical padding, so the label has to fit in
            // that strip.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), (int) mIconSize + getPaddingTop() + getPaddingBottom());

        }else{
            // Natural width is left padding + text + icon + two right paddings: 100 px of text in
            // the same example gives 8 + 100 + 48 + 16 = 172.
            int width = (int) (mUserLabel != null ? getPaddingLeft() + (mTextPaint.measureText(mUserLabel) + mIconSize + getPaddingRight()*2) : mIconSize + getPaddingLeft() + getPaddingRight());
            // Under AT_MOST the natural width is capped at the spec size; UNSPECIFIED takes it as
            // it is.
            int w = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? width : Math.min(MeasureSpec.getSize(widthMeasureSpec), width);
            setMeasuredDimension(w, (int) mIconSize + getPaddingTop() + getPaddingBottom());
        }
        // Runs after setMeasuredDimension because the text width is derived from the measured
        // width.
        invalidateTextPaintAndMeasurements();
        // A hidden label's squeeze depends on mTextWidth, so it is reapplied with the new width.
        if(!mLabelVisible){
            setLabelVisibilityInstantly(false);
        }
    }

    @Override
    public void setBackground(Drawable background) {
        // The drawable is kept for onDraw instead of going to View, so its width can shrink with
        // the label; until one is set, onDraw paints the transparent one that init sets.
        mBackground = background;
    }

    @Override
    public void setBackgroundColor(int color) {
        mBackground = new ColorDrawable(color);
    }

    @Override
    public void setBackgroundResource(int resid) {
        mBackground = getResources().getDrawable(resid);
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who == mDrawable || super.verifyDrawable(who);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int left = getPaddingLeft();
        int top = getPaddingTop();
        int right = getPaddingRight();
        int bottom = getPaddingBottom();

        boolean rightGravity = (mGravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT;
        if(rightGravity){
            // With right gravity the whole drawing moves right by the hidden amount. The icon
            // stays at the right edge, and the label slides out past the view's right side, where
            // the view's own bounds cut it off.
            canvas.translate(mSqueezeText, 0);
        }

        // The label starts after the left padding, plus another left padding and the icon when
        // there is an icon: 8 + 8 + 48 = 64 px in the example.
        float startText = 0;
        if(hasLabel()){
            startText += left;
        }
        if(mDrawable != null){
            startText += (left + mIconSize);
        }

        // The background ends after the label and right padding, minus the hidden part: 64 + 100 +
        // 8 − 0 = 172 when shown, and 172 − 108 = 64 when fully hidden, which leaves just the icon
        // area.
        mBackground.setBounds(0,
                0,
                (int)(startText + mTextWidth + right - mSqueezeText), getMeasuredHeight());
        mBackground.draw(canvas);

        if(mDrawable != null){
            if(mImageBackground != null){
                // The icon background and the icon share one square inset by the left and top
                // padding.
                mImageBackground.setBounds(left, top, (int)(left + mIconSize), (int)(top + mIconSize));
                mImageBackground.draw(canvas);
            }

            mDrawable.setBounds(left, top, (int)(left + mIconSize), (int)(top + mIconSize));
            mDrawable.draw(canvas);
        }

        if(hasLabel()){

            if(!rightGravity){
                // With left gravity the label is clipped to the shrunk background, so its hidden
                // part is not drawn.
                canvas.clipRect(0, 0, mBackground.getBounds().width(), mBackground.getBounds().height());
            }
            if(mTextLayout != null){
                // Centers the wrapped text vertically; for example, a 26 px layout in a 64 px view
                // starts at y = 19.
                float ypos = getHeight() / 2f - mTextLayout.getHeight() / 2f;
                canvas.translate(startText, ypos);
                mTextLayout.draw(canvas);
                canvas.translate(-startText, -ypos);
            }else{
                // Single-line fallback, with the baseline at the middle of the icon area plus half
                // the font's bottom metric.
                canvas.drawText(mUserLabel, startText, (bottom + top + mIconSize) / 2 + mTextHeight / 2, mTextPaint);
            }
        }

    }

    @Override
    public boolean onHoverEvent(MotionEvent event) {
        switch(event.getAction()){
            case MotionEvent.ACTION_HOVER_ENTER:
                if(!isLabelVisible()){
                    // Remembered so that hover exit hides only a label that hover itself revealed.
                    mHoverMadeVisible = true;
                    setLabelVisibility(true);
                }
                break;
            case MotionEvent.ACTION_HOVER_EXIT:
                // hide the label again only if hovering made it visible
                if(mHoverMadeVisible){
                    mHoverMadeVisible = false;
                    // Hides after 2000 ms rather than at once.
                    setLabelVisibility(false, 2000);
                }
                break;
            default:
                break;
        }
        return super.onHoverEvent(event);
    }

    private boolean hasLabel() {
        // An empty string counts as no label, so it gets no padding and no slide.
        return mUserLabel != null && mUserLabel.length() > 0;
    }

    /**
     * Gets the user label of the view.
     */
    public String getText() {
        return mUserLabel;
    }

    /**
     * Sets the user label of the view.
     */
    public void setText(String text) {
        mUserLabel = text;
        invalidateTextPaintAndMeasurements();
        // requestLayout is needed because the natural width in onMeasure depends on the text.
        requestLayout();
        invalidate();
    }

    /**
     * Gets the text color of the view.
     */
    public int getTextColor() {
        return mTextColor;
    }

    /**
     * Sets the text color of the view.
     */
    public void setTextColor(int textColor) {
        mTextColor = textColor;
        invalidateTextPaintAndMeasurements();
        invalidate();
    }

    /**
     * Gets the icon size of the view.
     */
    public float getIconSize() {
        return mIconSize;
    }

    /**
     * Sets the icon size of the view.
     */
    public void setIconSize(float iconSize) {
        mIconSize = iconSize;
        invalidateTextPaintAndMeasurements();
        requestLayout();
        invalidate();
    }

    /**
     * Gets the drawable of the view.
     */
    public Drawable getExampleDrawable() {
        return mDrawable;
    }

    /**
     * Sets the view's drawable.
     */
    public void setDrawable(Drawable drawable) {
        mDrawable = drawable;
    }

    public void setLabelVisibilityInstantly(boolean visible) {
        mLabelVisible = visible;
        if(hasLabel()){
            // Jumps straight to the end state: 0 when visible, or text width plus left padding
            // when hidden. With no label, only the flag changes.
            mSqueezeText = visible ? 0 : mTextWidth + getPaddingLeft();
        }
    }

    public void setLabelVisibility(boolean visible) {
        // Repeated calls with the current state start no new animation.
        if(mLabelVisible == visible){
            return;
        }

        mLabelVisible = visible;

        if(hasLabel()){
            // Fully hidden distance, 100 + 8 = 108 px in the example; the animator runs between it
            // and 0 over 1000 ms with a bounce.
            final float wrap = mTextWidth + getPaddingLeft();
            ValueAnimator animation;
            if(visible){
                animation = ValueAnimator.ofFloat(wrap, 0f);
            }else{
                animation = ValueAnimator.ofFloat(0f, wrap);
            }
            animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator a) {
                    // Each frame stores the new hidden amount and redraws; nothing is laid out
                    // again.
                    mSqueezeText = ((Float)a.getAnimatedValue()).floatValue();
                    invalidate();
                }
            });

            animation.setDuration(1000);
            animation.setInterpolator(new BounceInterpolator());
            animation.start();
        }

    }

    public void showLabelFor(int timeoutMillis) {
        if(mLabelVisible){
            return;
        }

        // Shows the label now and queues the hide; a label that is already visible was left alone
        // above and gets no timer.
        setLabelVisibility(true);
        setLabelVisibility(false, timeoutMillis);
    }

    public void setLabelVisibility(final boolean visible, int delayMillis) {
        // A delay of zero or less applies the change at once. Otherwise it runs later on mHandler,
        // by which time the state may have changed again.
        if(delayMillis <= 0){
            setLabelVisibility(visible);
        }else{
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    setLabelVisibility(visible);
                }
            }, delayMillis);

        }
    }

    public void setGravity(int gravity){
        mGravity = gravity;
    }

    public void setImageBackgroundDrawable(Drawable drawable) {
        mImageBackground = drawable;
    }

    public int getImageWidth() {
        // Uses the bounds from the last onDraw, which already exclude the hidden part.
        return mBackground.getBounds().width();
    }

}
