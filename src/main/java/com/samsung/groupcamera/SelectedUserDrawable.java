/*
 * Wraps another drawable and paints a 4 px stroked rectangle in the selection color around its
 * bounds on every draw. Bounds given to the wrapper are forwarded to the wrapped image, and each
 * setter that swaps the image copies the current bounds onto it and requests a redraw, so a swap
 * needs no new setBounds call.
 */
package com.samsung.groupcamera;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class SelectedUserDrawable extends Drawable {

    private Paint mToggledPaint;
    private boolean mToggled = false;
    private Drawable mImageDrawable;
    private Context mContext;
    private boolean mIgnoreUserImage;

    public SelectedUserDrawable(Context context, Bitmap bitmap) {
        // init runs first because setUser reads mContext.
        init(context);
        setUser(bitmap);
    }

    public SelectedUserDrawable(Context context, int resourceId) {
        // The image is loaded before init, which does not touch it.
        mImageDrawable = context.getResources().getDrawable(resourceId);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        // Setup the selection outline paint
        mToggledPaint = new Paint();
        mToggledPaint.setStyle(Paint.Style.STROKE);
        // The outline color defaults to the platform's bright holo blue until setSelectionColor
        // replaces it.
        mToggledPaint.setColor(context.getResources().getColor(android.R.color.holo_blue_bright));
        mToggledPaint.setStrokeWidth(4);
    }

    @Override
    public void draw(Canvas canvas) {
        // A BitmapDrawable whose bitmap is null or recycled is skipped, since drawing a recycled
        // bitmap throws; the outline is still drawn.
        if (mImageDrawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) mImageDrawable).getBitmap();
            if (bitmap != null && !bitmap.isRecycled()) {
                mImageDrawable.draw(canvas);
            }
        } else {
            mImageDrawable.draw(canvas);
        }
        // The stroke is centered on the bounds edge, so half of its width falls outside them.
        canvas.drawRect(getBounds(), mToggledPaint);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    @Override
    public void setAlpha(int alpha) {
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

    public void setBitmap(Resources resources, Bitmap bitmap) {
        mImageDrawable = new BitmapDrawable(resources, bitmap);
        mImageDrawable.setBounds(getBounds());
        invalidateSelf();
    }

    public void setImageResource(Resources resources, int resourceId) {
        mImageDrawable = resources.getDrawable(resourceId);
        mImageDrawable.setBounds(getBounds());
        invalidateSelf();
    }

    public void setDrawable(Drawable image) {
        mImageDrawable = image;
        image.setBounds(getBounds());
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    public void setIgnoreUserImage(boolean ignore) {
        mIgnoreUserImage = ignore;
    }

    public void setUser(Bitmap pictureBitmap) {
        // With mIgnoreUserImage set, incoming pictures are dropped and the current image stays.
        if (!mIgnoreUserImage) {
            setBitmap(mContext.getResources(), pictureBitmap);
        }
    }

    public boolean isToggled() {
        return mToggled;
    }

    public void setToggled(boolean value) {
        mToggled = value;
        invalidateSelf();
    }

    public void setSelectionColor(int color) {
        mToggledPaint.setColor(color);
        invalidateSelf();
    }
}
