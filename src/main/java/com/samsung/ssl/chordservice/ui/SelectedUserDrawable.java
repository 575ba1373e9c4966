package com.samsung.ssl.chordservice.ui;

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

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.ssl.chordservice.data.User;
import com.samsung.ssl.chordservice.data.UserWrapper;
import com.samsung.ssl.chordservice.services.SharingService;

/** Drawable which draws a user's image and outlines it in a given color while sharing with that user. */
public class SelectedUserDrawable extends Drawable {
    /** The drawable containing the image. */
    private Drawable mImageDrawable;
    /** The toggle state of the drawable. */
    private boolean mToggled = false;
    /** The paint used to outline a user who is being shared with. */
    private Paint mToggledPaint;
    /** Chord sharing service */
    private SharingService mSharingService;
    /** Our context, used to load resources. */
    private Context mContext;
    /** The user whose display image this is associated with */
    private UserWrapper mUser;
    /** Flag used to ignore the user image update and allows the set image method to be a no op. */
    private boolean mIgnoreUserImage = false;

    /**
     * init must run before setUser, because setUser reads mContext to load the display image. The
     * image is always loaded here, since mIgnoreUserImage is still false during construction.
     */
    public SelectedUserDrawable(Context context, User user) {
        init(context);
        setUser(user);
    }

    /**
     * Instantiate the drawable with a resource representing the image to be drawn.
     *
     * @param context to be used for loading the toggled paint color
     * @param resIdentifier resource identifier for the image
     */
    public SelectedUserDrawable(Context context, int resIdentifier) {
        // The image starts with empty bounds and draws nothing until setBounds is called on this
        // drawable.
        mImageDrawable = context.getResources().getDrawable(resIdentifier);
        init(context);
    }

    /**
     * Init helper.
     *
     * @param context the context to load resources with.
     */
    private void init(Context context) {
        mContext = context;
        // When the sharing service is unsupported, mSharingService stays null and draw never
        // outlines the user.
        try {
            mSharingService = SharingService.getInstance(context);
        } catch (SsdkUnsupportedException e) {
            mSharingService = null;
        }
        mToggledPaint = new Paint();
        mToggledPaint.setStyle(Paint.Style.STROKE);
        mToggledPaint.setColor(context.getResources().getColor(android.R.color.holo_blue_bright));
        // The stroke is centred on the bounds edge, so about 2 of the 4 pixels fall outside the
        // image.
        mToggledPaint.setStrokeWidth(4f);
    }

    @Override
    public void draw(Canvas canvas) {
        // A recycled bitmap cannot be drawn, so it is skipped; the outline below is still drawn.
        if (mImageDrawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) mImageDrawable).getBitmap();
            if (bitmap != null && !bitmap.isRecycled()) {
                mImageDrawable.draw(canvas);
            }
        } else {
            mImageDrawable.draw(canvas);
        }

        // The outline follows the sharing service's live state, not mToggled, which is only stored
        // and returned by isToggled.
        if (mUser != null && mSharingService != null && mSharingService.isSharingWith(mUser.getUser()))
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

    /**
     * Both setBounds overloads forward to the image so the inner drawable always matches this
     * drawable's bounds.
     */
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

    /**
     * Replaces the internal image drawable with one showing the given bitmap.
     *
     * @param res resources used to create the bitmap drawable.
     * @param image the image to display.
     */
    public void setBitmap(Resources res, Bitmap image) {
        mImageDrawable = new BitmapDrawable(res, image);
        // The new image takes the current bounds, since earlier setBounds calls only reached the
        // previous image.
        mImageDrawable.setBounds(super.getBounds());
        invalidateSelf();
    }

    /**
     * Sets whether the user's display image is ignored when a user is set.
     *
     * @param ignore true to keep the current image when a user is set.
     */
    public void setIgnoreUserImage(boolean ignore) {
        mIgnoreUserImage = ignore;
    }

    /**
     * Sets the user associated with this drawable and, unless ignored, shows the user's display image.
     *
     * @param user the user to associate with this drawable.
     */
    public void setUser(User user) {
        mUser = UserWrapper.wrap(user);
        // When ignoring, the user is still stored so draw can check sharing; only the image is
        // left as it is.
        if (!mIgnoreUserImage)
            setBitmap(mContext.getResources(), mUser.getDisplayImage());
    }

    /**
     * Gets the toggle state.
     *
     * @return true if the drawable is toggled, false otherwise.
     */
    public boolean isToggled() {
        return mToggled;
    }

    /** Sets the toggle state of the drawable. */
    public void setToggled(boolean enabled) {
        mToggled = enabled;
        invalidateSelf();
    }

    /**
     * Sets the color of the outline when a user is selected.
     * @param color the color of the outline when a user is selected.
     */
    public void setSelectionColor(int color) {
        mToggledPaint.setColor(color);
        invalidateSelf();
    }
}
