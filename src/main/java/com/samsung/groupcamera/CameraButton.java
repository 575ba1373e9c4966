/*
 * Draws a round, pressable camera button in layers: a pressed highlight circle, a background
 * drawable, an optional bitmap cut to a circle, a transparent overlay drawable, and last whatever
 * the ImageView itself holds. init loads the drawables and the highlight paint once. onSizeChanged
 * must run before the first draw, because it sizes the drawables and computes the circle centre
 * and radius that every circle layer shares. setBackgroundImage may supply the bitmap at any time,
 * and onTouchEvent flips the pressed flag and forces a redraw.
 */
package com.samsung.groupcamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class CameraButton extends ImageView {

    /**
     * Width in pixels of the button artwork; the inset computed in onSizeChanged is scaled against
     * it.
     */
    private static final int SOURCE_IMAGE_WIDTH = 130;
    /**
     * Gap, in artwork pixels, between the outer edge and the inner circle on each side.
     */
    private static final int PX_TO_INTERIOR_CIRCLE = 4;

    private float mRadius;
    private float mCenterX;
    private float mCenterY;
    private Drawable mBackgroundDrawable;
    private Drawable mForegroundDrawable;
    private Paint mDownPaint;
    /**
     * Null until setBackgroundImage is called, which is how onDraw decides whether to paint the
     * image circle.
     */
    private Paint mBackgroundImagePaint;

    /**
     * True from a down event until the next up or cancel; only onDraw reads it.
     */
    private boolean mIsDown;
    private BitmapShader mBackgroundShader;

    public CameraButton(Context context) {
        super(context);

        init();
    }

    public CameraButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public CameraButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    private void init() {
        mBackgroundDrawable = getResources().getDrawable(R.drawable.button_back);
        mForegroundDrawable = getResources().getDrawable(R.drawable.button_transparent_overlay);
        mDownPaint = new Paint();
        mDownPaint.setColor(getContext().getResources().getColor(android.R.color.holo_blue_dark));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        mBackgroundDrawable.setBounds(0, 0, w, h);
        mForegroundDrawable.setBounds(0, 0, w, h);

        // Inset is 8*w/130 in integer pixels. For w=130 it is 8, so size is 122 and radius 61. For
        // w=260 it is 16, so the inset grows with the button.
        int size = w - (PX_TO_INTERIOR_CIRCLE * 2 * w / SOURCE_IMAGE_WIDTH);
        mRadius = size / 2.0f;
        mCenterX = w / 2.0f;
        mCenterY = h / 2.0f;
    }

    public void setBackgroundImage(Bitmap bmp) {
        // The shader maps the bitmap from the view's top-left corner without scaling, and CLAMP
        // stretches its edge pixels wherever the circle reaches past the bitmap.
        mBackgroundShader = new BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        mBackgroundImagePaint = new Paint();
        mBackgroundImagePaint.setAntiAlias(true);
        mBackgroundImagePaint.setShader(mBackgroundShader);

        // postInvalidate also works when this is called off the UI thread.
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The highlight is drawn first, so the background drawable painted next covers it except
        // where that drawable is transparent.
        if (mIsDown) {
            canvas.drawCircle(mCenterX, mCenterY, mRadius, mDownPaint);
        }

        mBackgroundDrawable.draw(canvas);
        if (mBackgroundImagePaint != null) {
            canvas.drawCircle(mCenterX, mCenterY, mRadius, mBackgroundImagePaint);
        }

        mForegroundDrawable.draw(canvas);

        // The ImageView's own drawable, if any, lands on top of every layer drawn above.
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mIsDown = true;
            invalidate();
        }
        if (event.getAction() == MotionEvent.ACTION_CANCEL
                || event.getAction() == MotionEvent.ACTION_UP) {
            mIsDown = false;
            invalidate();
        }

        return super.onTouchEvent(event);
    }

}
