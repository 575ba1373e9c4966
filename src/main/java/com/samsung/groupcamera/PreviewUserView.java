/*
 * Draws a compact user chip: a square icon over an optional image background, then a text label,
 * all on a background sized to the label. The label can collapse toward the icon: mSqueezeText is
 * subtracted from an exact measured width and clips the text in onDraw, and a one-second bounce
 * ValueAnimator moves it between 0 and mMaxTextWidth. onMeasure derives mMaxTextWidth and then
 * rebuilds the wrapped text layout, which onDraw reads. Clicks, hover, text changes and the
 * auto-hide setting request show or hide; delayed requests share one Handler runnable, so a newer
 * delayed request replaces the pending one.
 */
package com.samsung.groupcamera;

import android.animation.Animator;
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

public class PreviewUserView extends View {

    private String mUserLabel;
    private Drawable mDrawable;
    private Drawable mBackground;
    private Drawable mImageBackground;

    private float mIconSize;
    private float mTextWidth;
    private float mTextHeight;

    private TextPaint mTextPaint;
    private int mTextColor;
    private int mTextSize;

    /**
     * Posts delayed show and hide runnables on the looper of the thread that constructs the view.
     */
    private Handler mHandler = new Handler();

    /**
     * True when the label was shown by the user hovering over the view
     */
    private boolean mHoverMadeVisible;

    /**
     * True when the label part is visible
     */
    private boolean mLabelVisible;

    /**
     * If true, then label will be hidden automatically
     */
    private boolean mLabelVisibleAutoHide;

    /**
     * Delay before the label is hidden
     */
    private int mLabelVisibleAutoHideDelay;

    /**
     * The maximum width of the text label
     */
    private float mMaxTextWidth;

    /**
     * The amount to squeeze the label / text
     */
    private float mSqueezeText;

    /**
     * Set true by a measure pass with an EXACTLY width; it picks which padding formula
     * invalidateTextPaintAndMeasurements uses for the text width.
     */
    private boolean mExactly;

    /**
     * The animator that hides/shows the label
     */
    private ValueAnimator mLabelAnimator;

    /**
     * Label wrapped to mTextWidth with 1.3 line spacing; null until the first positive text width
     * is known, and onDraw falls back to drawText while it is null.
     */
    private android.text.StaticLayout mTextLayout;

    /**
     * The single pending delayed visibility change; each new request removes it or replaces it.
     */
    private Runnable mVisibilityRunnable;

    /**
     * Only a horizontal RIGHT value changes drawing; see onDraw.
     */
    private int mGravity;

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
                attrs, com.samsung.groupcamera.sdk.R.styleable.PreviewUserView, defStyle, 0);

        mUserLabel = a.getString(com.samsung.groupcamera.sdk.R.styleable.PreviewUserView_android_text);

        // Defaults are raw pixels: a 48 px icon and 20 px text when the attributes are absent;
        // text color defaults to opaque white.
        mIconSize = a.getDimensionPixelSize(com.samsung.groupcamera.sdk.R.styleable.PreviewUserView_userIconSize, 48);

        mTextColor = a.getColor(com.samsung.groupcamera.sdk.R.styleable.PreviewUserView_android_textColor, 0xFFFFFFFF);

        mTextSize = a.getDimensionPixelSize(com.samsung.groupcamera.sdk.R.styleable.PreviewUserView_android_textSize, 20);

        mImageBackground = a.getDrawable(com.samsung.groupcamera.sdk.R.styleable.PreviewUserView_userIconBackground);

        if (a.hasValue(com.samsung.groupcamera.sdk.R.styleable.PreviewUserView_android_src)) {
            mDrawable = a.getDrawable(com.samsung.groupcamera.sdk.R.styleable.PreviewUserView_android_src);
            // Registering the view as callback, together with verifyDrawable, lets a changing icon
            // ask this view to redraw.
            mDrawable.setCallback(this);
        }

        // Runs before the first measure, while mMaxTextWidth is still 0. Starting hidden therefore
        // squeezes by only the left padding until onMeasure recomputes it.
        setLabelVisibilityInstantly(a.getBoolean(com.samsung.groupcamera.sdk.R.styleable.PreviewUserView_labelVisible, true));
        // Auto-hide is on by default, with a 5000 ms delay.
        mLabelVisibleAutoHide = a.getBoolean(com.samsung.groupcamera.sdk.R.styleable.PreviewUserView_labelAutohide, true);
        mLabelVisibleAutoHideDelay = a.getInt(com.samsung.groupcamera.sdk.R.styleable.PreviewUserView_labelAutohideDelay, 5000);

        mGravity = a.getInt(com.samsung.groupcamera.sdk.R.styleable.PreviewUserView_android_gravity, Gravity.LEFT);

        // A label that starts visible is scheduled to collapse after the auto-hide delay; the hide
        // still needs a non-empty label when the runnable fires.
        if (isLabelVisible() && shouldAutoHide()) {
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

        // A tap on a collapsed label shows it and hides it again 4000 ms later; a tap while it
        // shows does nothing.
        setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showLabelFor(4000);
            }
        });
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

    /**
     * Pushes size and color into the paint, then derives the room left for text from the last
     * measured width. Example in the non-exact case: measured 172, padding 8, icon 48 gives 172 -
     * 8 - 16 - 48 = 100, the same text width onMeasure started from.
     */
    private void invalidateTextPaintAndMeasurements() {
        mTextPaint.setTextSize(mTextSize);
        mTextPaint.setColor(mTextColor);

        // A null label leaves mTextLayout unchanged; onDraw skips the label through hasLabel.
        if (mUserLabel == null) {
            mTextWidth = 0;
        } else {
            if (mExactly) {
                // Exact width: icon plus left and right padding come off once, e.g. 300 - 8 - 8 -
                // 48 = 236 with the label fully shown. While squeezed, the measured width is
                // smaller, so the text is wrapped narrower.
                mTextWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight() - mIconSize;
                if (mTextWidth > 0) {
                    mTextLayout = new android.text.StaticLayout(mUserLabel, mTextPaint, (int) mTextWidth, Layout.Alignment.ALIGN_NORMAL, 1.3f, 0, false);
                }
            } else {
                // Here the right padding counts twice, mirroring the extra right padding onMeasure
                // adds after the text.
                mTextWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight() * 2 - mIconSize;
                if (mTextWidth > 0) {
                    mTextLayout = new android.text.StaticLayout(mUserLabel, mTextPaint, (int) mTextWidth, Layout.Alignment.ALIGN_NORMAL, 1.3f, 0, false);
                }
            }
        }

        Paint.FontMetrics fontMetrics = mTextPaint.getFontMetrics();
        // The font's bottom extent below the baseline feeds the drawText baseline in onDraw.
        mTextHeight = fontMetrics.bottom;
    }

    /**
     * Height is always the icon plus vertical padding. With an exact width, the squeeze is taken
     * off that width. Otherwise the width is text + icon + left padding + twice the right padding,
     * capped by the spec size unless that is unspecified. For example, text 100, icon 48 and padding 8 give 172.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
            mExactly = true;
            mMaxTextWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight() - mIconSize;
            // A label hidden without animation is re-squeezed here because mMaxTextWidth has just
            // changed; once any animator has been created, the squeeze is left to it.
            if (!mLabelVisible && mLabelAnimator == null) {
                setLabelVisibilityInstantly(false);
            }
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec) - (int) mSqueezeText, (int) mIconSize + getPaddingTop() + getPaddingBottom());
        } else {
            int width = mUserLabel != null ? (int) (mTextPaint.measureText(mUserLabel) + mIconSize + getPaddingRight()*2 + getPaddingLeft()) : (int) (mIconSize + getPaddingLeft() + getPaddingRight());
            width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? width : Math.min(MeasureSpec.getSize(widthMeasureSpec), width);
            // Text room after the cap: an AT_MOST cap of 120 with padding 8 and icon 48 leaves 120
            // - 8 - 16 - 48 = 48.
            mMaxTextWidth = width - getPaddingLeft() - getPaddingRight() * 2 - mIconSize;
            setMeasuredDimension(width, (int) mIconSize + getPaddingTop() + getPaddingBottom());
        }
        // Runs after setMeasuredDimension so the text width and layout use the new measured width.
        invalidateTextPaintAndMeasurements();
    }

    /**
     * Backgrounds are kept here and painted by onDraw at the label's width, not handed to View.
     * Until one is set, onDraw paints the transparent one that init sets.
     */
    @Override
    public void setBackground(Drawable drawable) {
        mBackground = drawable;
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

        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();

        // Only the horizontal bits count, so RIGHT combined with a vertical gravity still takes
        // the right-aligned path.
        final boolean right = (mGravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT;

        // Draw the background
        if (right) canvas.translate(mSqueezeText, 0);

        // Text starts after the left padding, plus a second left padding and the icon when an icon
        // exists: padding 8 and icon 48 give 64. The background spans that offset, the text width
        // and the right padding, e.g. 64 + 100 + 8 = 172.
        float extraOffset = hasLabel() ? paddingLeft : 0;
        if (mDrawable != null) extraOffset += paddingLeft + mIconSize;
        mBackground.setBounds(0, 0, (int) (mTextWidth + extraOffset + paddingRight), getMeasuredHeight());
        mBackground.draw(canvas);

        // Draw the icon
        if (mDrawable != null) {
            // The image background goes first in the icon square so the icon paints over it.
            if (mImageBackground != null) {
                mImageBackground.setBounds(paddingLeft, paddingTop, (int) (paddingLeft + mIconSize), (int) (paddingTop + mIconSize));
                mImageBackground.draw(canvas);
            }

            mDrawable.setBounds(paddingLeft, paddingTop, (int) (paddingLeft + mIconSize), (int) (paddingTop + mIconSize));
            mDrawable.draw(canvas);
        }

        if (hasLabel()) {
            if (!right) {
                // Left-aligned chips hide the squeezed part of the text by clipping at the
                // background's shrunken right edge; right-aligned ones rely on the earlier shift
                // instead.
                canvas.clipRect(0, 0, mBackground.getBounds().width() - mSqueezeText, mBackground.getBounds().height());
            }

            if (mTextLayout != null) {
                // Centers the wrapped block vertically in the view.
                float yoff = getHeight() / 2.0f - mTextLayout.getHeight() / 2.0f;
                canvas.translate(extraOffset, yoff);
                mTextLayout.draw(canvas);
                // Undoes the text translation, leaving only the earlier background shift on the
                // canvas.
                canvas.translate(-extraOffset, -yoff);
            } else {
                // Without a layout the text is one line, its baseline at the middle of the icon
                // row plus half the font's bottom extent.
                canvas.drawText(mUserLabel,
                        extraOffset,
                        (paddingTop + paddingBottom + mIconSize) / 2.0f + mTextHeight / 2.0f,
                        mTextPaint);
            }
        }
    }

    @Override
    public boolean onHoverEvent(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_HOVER_ENTER:
            // Only a hover that itself revealed the label is remembered, so exit does not hide a
            // label shown by other means.
            if (!isLabelVisible()) {
                mHoverMadeVisible = true;
                setLabelVisibility(true);
            }
            break;

        case MotionEvent.ACTION_HOVER_EXIT:
            if (mHoverMadeVisible) {
                mHoverMadeVisible = false;
                // When the mouse leaves the icon,
                // hide the label after a small delay
                setLabelVisibility(false, 2000);
            }
            break;
        }
        // The visibility changes are side effects; the return value is left to View.
        return super.onHoverEvent(event);
    }

    private boolean hasLabel() {
        return mUserLabel != null && mUserLabel.length() > 0;
    }

    public String getText() {
        return mUserLabel;
    }

    public void setText(String text) {
        // Compared before the text is replaced: only a change between two non-null texts shows the
        // label for 2000 ms, and only if it is hidden.
        if (mUserLabel != null && text != null && !mUserLabel.equals(text)) showLabelFor(2000);
        mUserLabel = text;
        // New text can change both the natural width and the wrap, so it needs a remeasure as well
        // as a redraw.
        invalidateTextPaintAndMeasurements();
        requestLayout();
        invalidate();
    }

    public int getTextColor() {
        return mTextColor;
    }

    public void setTextColor(int textColor) {
        mTextColor = textColor;
        invalidateTextPaintAndMeasurements();
        // Color does not affect size, so no relayout.
        invalidate();
    }

    public float getIconSize() {
        return mIconSize;
    }

    public void setIconSize(float iconSize) {
        mIconSize = iconSize;
        invalidateTextPaintAndMeasurements();
        requestLayout();
        invalidate();
    }

    public Drawable getExampleDrawable() {
        return mDrawable;
    }

    public void setDrawable(Drawable drawable) {
        // Only stores the icon; onDraw sets its bounds each time it draws.
        mDrawable = drawable;
    }

    /**
     * Gets the icon for this view
     * @return the icon for this view
     */
    public Drawable getDrawable() {
        return mDrawable;
    }

    /**
     * Sets the state without animating. Hiding squeezes the whole text room plus the left padding
     * before the text, e.g. 236 + 8 = 244; without a label the squeeze keeps its previous value.
     */
    public void setLabelVisibilityInstantly(boolean visible) {
        mLabelVisible = visible;
        if (hasLabel()) {
            mSqueezeText = visible ? 0 : mMaxTextWidth + getPaddingLeft();
        }
    }

    public void setLabelVisibility(final boolean visible) {

        // Any pending delayed request is dropped first, even when this call then returns early.
        mHandler.removeCallbacks(mVisibilityRunnable);

        if (mLabelVisible == visible) return;
        // Requests made while an animation runs are ignored rather than queued.
        if (mLabelAnimator != null && mLabelAnimator.isRunning()) return;
        if (!hasLabel()) return;

        // Hiding marks the label hidden at once, so calls during the animation already see it
        // hidden; showing flips the flag only when the animation ends.
        if (!visible) {
            mLabelVisible = visible; // Force this as false right away
            requestLayout();
        }

        if (visible) {
            // The animated value is the squeeze: showing runs from mMaxTextWidth down to 0, hiding
            // from 0 up to mMaxTextWidth.
            mLabelAnimator = ValueAnimator.ofFloat(mMaxTextWidth, 0);
        } else {
            mLabelAnimator = ValueAnimator.ofFloat(0, mMaxTextWidth);
        }

        mLabelAnimator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mLabelVisible = visible;
                requestLayout();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });

        mLabelAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame stores the squeeze and remeasures, which in exact mode narrows the
                // measured width.
                mSqueezeText = (Float) animation.getAnimatedValue();
                requestLayout();
            }
        });
        mLabelAnimator.setDuration(1000);
        mLabelAnimator.setInterpolator(new BounceInterpolator());
        mLabelAnimator.start();
    }

    /**
     * Does nothing if the label is visible; otherwise shows it now and schedules the hide, which
     * replaces any pending delayed request.
     */
    public void showLabelFor(int delay) {
        if (!mLabelVisible) {
            setLabelVisibility(true);
            setLabelVisibility(false, delay);
        }
    }

    /**
     * A positive delay posts the change on the Handler and replaces any pending one; zero or
     * negative applies it now.
     */
    public void setLabelVisibility(final boolean visible, final int delay) {

        if (delay > 0) {
            mHandler.removeCallbacks(mVisibilityRunnable);
            mVisibilityRunnable = new Runnable() {

                @Override
                public void run() {
                    setLabelVisibility(visible);
                }
            };
            mHandler.postDelayed(mVisibilityRunnable, delay);
        } else {
            setLabelVisibility(visible);
        }
    }

    public void setGravity(int gravity) {
        mGravity = gravity;
    }

    public void setImageBackgroundDrawable(Drawable imageBackground) {
        mImageBackground = imageBackground;
    }

    /**
     * Visible chip width: the background width from the last onDraw minus the current squeeze;
     * before the first draw the bounds are empty.
     */
    public int getImageWidth() {
        return (int) (mBackground.getBounds().width() - mSqueezeText);
    }
}
