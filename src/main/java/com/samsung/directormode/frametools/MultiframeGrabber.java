/*
 * Combines the frames of four per-source grabbers into one 2x2 mosaic bitmap, so a group of camera
 * clips shows as one picture. addSource stores each source's own grabber once, and the order of
 * adding fixes the quadrant: first top-left, then top-right, bottom-left and bottom-right. Only
 * the synchronous getFrameInForeground path builds images; both getFrame overloads throw, so this
 * grabber has to be driven by a FrameCacher. The width and height fields are read by the no-size
 * overload and changed by the setters.
 */
package com.samsung.directormode.frametools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Handler;

import com.samsung.directormode.sources.Source;
import com.samsung.directormode.sources.Track;
import com.samsung.ssl.chordservice.utils.logging.Logging;

import java.io.File;
import java.util.ArrayList;

/**
 * This class combines four frame grabbers into a single frame grabber
 * It is used for displaying security camera clips.
 */
public class MultiframeGrabber implements IFrameGrabber {
    /**
     * Kept in step with mSources: index i holds the grabber of the i-th added source, and that
     * index picks its quadrant.
     */
    private ArrayList<IFrameGrabber> mFrameGrabbers = new ArrayList<IFrameGrabber>();
    private ArrayList<Source> mSources = new ArrayList<Source>();
    private int mWidth;
    private int mHeight;
    Handler mHandler = new Handler();

    public MultiframeGrabber(Context context, Uri frameProvider, int width, int height, ArrayList<Track> tracks) {
        mWidth = width;
        mHeight = height;
    }

    @Override
    public String getFile() {
        // Appends each source's base file name followed by a dot, then ".sources"; sources a.mp4
        // and b.mp4 give "a.mp4.b.mp4..sources".
        StringBuilder sb = new StringBuilder();
        for (Source source : mSources) {
            sb.append(new File(source.getFile()).getName());
            sb.append(".");
        }
        sb.append(".sources");

        return sb.toString();
    }

    @Override
    public int getWidth() {
        return mWidth;
    }

    @Override
    public int getHeight() {
        return mHeight;
    }

    @Override
    public void setWidth(int width) {
        mWidth = width;
    }

    @Override
    public void setHeight(int height) {
        mHeight = height;
    }

    @Override
    public void syncToKeyFrame(boolean sync) {
    }

    @Override
    public Bitmap getFrame(long requestedFrame, FrameLoadedListener listener) {
        throw new RuntimeException("Please call this in a FrameCacher, getFrame is not implemented.");
    }

    @Override
    public Bitmap getFrame(long requestedFrame, int width, int height, FrameLoadedListener listener) {
        throw new RuntimeException("Please call this in a FrameCacher, getFrame is not implemented.");
    }

    @Override
    public Bitmap getFrameInForeground(long requestedFrame) {
        return getFrameInForeground(requestedFrame, mWidth, mHeight);
    }

    @Override
    public Bitmap getFrameInForeground(long requestedFrame, int width, int height) {
        // Exactly four grabbers are required; three or five sources throw instead of drawing a
        // partial grid.
        if (mFrameGrabbers.size() != 4)
            throw new RuntimeException("Multiframegrabber only supports 4 sources at the moment.");

        Bitmap topLeft = null;
        Bitmap topRight = null;
        Bitmap bottomLeft = null;
        Bitmap bottomRight = null;

        // Each source is asked for a full-size frame, which is then scaled to half the target size
        // minus one pixel. If any source has no frame, null is returned at once and the later
        // sources are not queried.
        topLeft = mFrameGrabbers.get(0).getFrameInForeground(requestedFrame, width, height);

        if (topLeft != null) {
            topLeft = Bitmap.createScaledBitmap(topLeft, (int) (width / 2f) - 1, (int) (height / 2f) - 1, true);
        }
        else {
            Logging.Log("Missing first source for " + requestedFrame);
            return null;
        }

        topRight = mFrameGrabbers.get(1).getFrameInForeground(requestedFrame, width, height);
        if (topRight != null) {
            topRight = Bitmap.createScaledBitmap(topRight, (int) (width / 2f) - 1, (int) (height / 2f) - 1, true);
        }
        else {
            Logging.Log("Missing second source for " + requestedFrame);
            return null;
        }


        bottomLeft = mFrameGrabbers.get(2).getFrameInForeground(requestedFrame, width, height);
        if (bottomLeft != null) {
            bottomLeft = Bitmap.createScaledBitmap(bottomLeft, (int) (width / 2f) - 1, (int) (height / 2f) - 1, true);
        }
        else {
            Logging.Log("Missing third source for " + requestedFrame);
            return null;
        }


        bottomRight = mFrameGrabbers.get(3).getFrameInForeground(requestedFrame, width, height);
        if (bottomRight != null) {
            bottomRight = Bitmap.createScaledBitmap(bottomRight, (int) (width / 2f) - 1, (int) (height / 2f) - 1, true);
        }
        else {
            Logging.Log("Missing fourth source for " + requestedFrame);
            return null;
        }

        // Filtering and anti-aliasing are off here because the tiles are drawn at their size;
        // scaling already happened with filtering in createScaledBitmap.
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setAntiAlias(false);
        paint.setFilterBitmap(false);

        // Right and bottom tiles start two pixels past the midpoint. For 640x480 each tile is
        // 319x239 and the right column begins at x=322, so columns 319 to 321 stay unpainted and
        // separate the quadrants.
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawBitmap(topLeft, 0, 0, paint);
        canvas.drawBitmap(topRight, width / 2f + 2, 0, paint);
        canvas.drawBitmap(bottomLeft, 0, height / 2f + 2, paint);
        canvas.drawBitmap(bottomRight, width / 2f + 2, height / 2f + 2, paint);

        return image;
    }

    @Override
    public void stopLoadingFrame(long requestedFrame) {
    }

    @Override
    public void clearMemoryCache() {
    }

    @Override
    public long getMediaLength() {
        // Reports the longest of the source lengths, or 0 when no source has been added.
        long length = 0;
        for (IFrameGrabber f : mFrameGrabbers)
            length = Math.max(length, f.getMediaLength());

        return length;
    }

    @Override
    public boolean sourceExists() {
        return true;
    }

    public void addTrack(Context context, Track track, Source source, int width, int height) {
        addSource(context, source, width, height);
    }

    public void addSource(Context context, Source source, int width, int height) {
        // Source does not override equals, so contains compares by identity and the same object is
        // stored once. The grabber is read from the source at this moment, so a later
        // initializeFrameGrabber on that source does not reach this list.
        if (!mSources.contains(source)) {
            mFrameGrabbers.add(source.getFrameGrabber());

            mSources.add(source);
        }
    }
}
