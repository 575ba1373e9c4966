/*
 * Frame source addressed by time in milliseconds. getFrame may return null and deliver later
 * through FrameLoadedListener, getFrameInForeground loads on the calling thread, and the width and
 * height setters set the default frame size.
 */
package com.samsung.directormode.frametools;

import android.graphics.Bitmap;

public interface IFrameGrabber {

    void clearMemoryCache();

    String getFile();

    Bitmap getFrame(long ms, int width, int height, FrameLoadedListener listener);

    Bitmap getFrame(long ms, FrameLoadedListener listener);

    Bitmap getFrameInForeground(long ms);

    Bitmap getFrameInForeground(long ms, int width, int height);

    int getHeight();

    long getMediaLength();

    int getWidth();

    void setHeight(int height);

    void setWidth(int width);

    boolean sourceExists();

    public void stopLoadingFrame(long ms);

    void syncToKeyFrame(boolean sync);

}
