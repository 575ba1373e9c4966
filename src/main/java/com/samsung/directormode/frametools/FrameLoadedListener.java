/*
 * Receives a frame loaded in the background with its millisecond position.
 */
package com.samsung.directormode.frametools;

import android.graphics.Bitmap;

public interface FrameLoadedListener {

	public void onFrameLoaded(long ms, Bitmap bitmap);
}
