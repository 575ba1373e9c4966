/*
 * Copies one user row from a cursor into a plain holder and turns the row's image blob into a
 * Drawable. fromCursor reads whichever row the cursor is on, so callers position it first; the
 * drawable may be the same instance other holders got from the cache.
 */
package com.samsung.groupcamera;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.samsung.groupcamera.data.UserContract;

import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One row of the user cursor. Images are decoded once per id and picture and shared process-wide through the
 * static map.
 */
public class UserDetails {

    /**
     * ConcurrentHashMap lets several threads look up and insert at once; this class only adds
     * entries.
     */
    private static ConcurrentHashMap<String, Drawable> mCache = new ConcurrentHashMap<String, Drawable>();
    private Drawable mDrawable;
    private boolean mHasBitmap;
    private String mUserName;
    private String mStatus;
    private String mId;
    private String mMacAddress;

    public static UserDetails fromCursor(Context context, Cursor cursor) {
        UserDetails ret = new UserDetails();
        ret.update(context, cursor);
        return ret;
    }

    private void update(Context context, Cursor cursor) {
        mUserName = cursor.getString(UserContract.COLUMN_ID_NAME);
        mStatus = cursor.getString(UserContract.COLUMN_ID_STATUS);
        mMacAddress = cursor.getString(UserContract.COLUMN_ID_DEVICE_MAC);
        mId = cursor.getString(UserContract.COLUMN_ID_DEVICE_ID);
        // Keyed by id and picture, so a changed picture is decoded again.
        byte[] image = cursor.getBlob(UserContract.COLUMN_ID_IMAGE);
        // Arrays.hashCode gives 0 for a null blob, and the id is joined as text, so id 7 with an
        // image hashing to 12 keys as 712.
        String key = mId + Arrays.hashCode(image);
        mDrawable = mCache.get(key);
        // Without a usable image mDrawable stays null, which the list adapter replaces with its
        // default icon.
        if (mDrawable == null) {
            if (image != null) {
                // decodeByteArray returns null for undecodable data; such a picture is not cached.
                Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
                if (bitmap != null) {
                    mHasBitmap = true;
                    mDrawable = new BitmapDrawable(context.getResources(), bitmap);
                    mCache.put(key, mDrawable);
                }
            }
        }
    }

    public boolean hasBitmap() {
        return mHasBitmap;
    }

    public String getUserName() {
        return mUserName;
    }

    public void setUserName(String userName) {
        this.mUserName = userName;
    }

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String status) {
        mStatus = status;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public Drawable getDrawable() {
        return mDrawable;
    }

    public void setDrawable(Drawable bitmap) {
        // Replaces this holder's drawable only; the cache keeps its entry.
        this.mDrawable = bitmap;
    }

    public String getMacAddress() {
        return mMacAddress;
    }

    public void setMacAddress(String ipAddress) {
        this.mMacAddress = ipAddress;
    }
}
