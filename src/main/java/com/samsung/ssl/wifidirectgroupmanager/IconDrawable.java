/*
 * Drawable that shows a default icon resource at once and, when given a URI, loads that image on a
 * background thread and swaps it in on the main thread. Drawing, opacity, alpha and bounds are all
 * delegated to whichever inner drawable is current. The color filter is remembered so the loaded
 * image can take it over.
 */
package com.samsung.ssl.wifidirectgroupmanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;

import java.io.FileNotFoundException;
import java.io.IOException;

public class IconDrawable extends Drawable {

	private Drawable mIcon;
	private ColorFilter mColorFilter;

	public IconDrawable(final Context context, final Uri uri, final int defaultIcon) {
		mIcon = context.getResources().getDrawable(defaultIcon);
		if (uri != null) {
			new Thread() {
				@Override
				public void run() {
					try {
						Bitmap bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
						if (bitmap != null) {
							final Drawable icon = new BitmapDrawable(context.getResources(), bitmap);
							// Alpha and the color filter are copied from the current icon at load
							// time, so the swap keeps the look already applied.
							icon.setAlpha(mIcon.getAlpha());
							icon.setColorFilter(mColorFilter);
							new Handler(context.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									// swap in the loaded image on the main thread
									icon.setBounds(mIcon.getBounds());
									mIcon = icon;
									invalidateSelf();
								}
							});
						}
					} catch (FileNotFoundException e) {
						Logging.Log(e);
					} catch (IOException e) {
						Logging.Log(e);
					}
				}
			}.start();
		}
	}

	@Override
	public void setBounds(int left, int top, int right, int bottom) {
		super.setBounds(left, top, right, bottom);
		mIcon.setBounds(left, top, right, bottom);
	}

	/**
	 * This overload forwards only to the inner icon and does not call super.
	 */
	@Override
	public void setBounds(Rect bounds) {
		mIcon.setBounds(bounds);
	}

	@Override
	public void draw(Canvas canvas) {
		mIcon.draw(canvas);
	}

	@Override
	public int getOpacity() {
		return mIcon.getOpacity();
	}

	@Override
	public void setAlpha(int alpha) {
		mIcon.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mColorFilter = cf;
		mIcon.setColorFilter(cf);
	}

}
