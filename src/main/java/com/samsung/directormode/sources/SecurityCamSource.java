/*
 * Represents one clip built from several tracks of camera footage, whose frames come from a
 * MultiframeGrabber instead of one video file. Source.initializeFrameGrabber calls
 * getInitialzedFrameGrabber, which records the requested size and creates that grabber. addTrack
 * stores each track and, once the grabber exists, registers the track's source with it at the
 * recorded size. createNewSource keeps this subclass, so splits and copies carry the track list.
 */
package com.samsung.directormode.sources;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.samsung.directormode.frametools.FrameLoadedListener;
import com.samsung.directormode.frametools.IFrameGrabber;
import com.samsung.directormode.frametools.MultiframeGrabber;
import com.samsung.directormode.widgets.FrameSelector;

import java.util.ArrayList;
import java.util.Collection;

/**
 * This is a special source. It has multiple tracks. It has recursive sources.
 * This source is used for displaying sources from the security camera
 */
public class SecurityCamSource extends Source {
    /**
     * Rebuilds instances from the base Source fields only; writeToParcel writes no tracks, size or
     * grabber, so an unparcelled copy starts with an empty track list.
     */
    public static final Parcelable.Creator<Source> CREATOR = new Parcelable.Creator<Source>() {
        @Override
        public Source createFromParcel(Parcel source) {
            return new SecurityCamSource(source);
        }

        @Override
        public Source[] newArray(int size) {
            return new SecurityCamSource[size];
        }
    };

    private ArrayList<Track> mTracks = new ArrayList<Track>();
    private MultiframeGrabber mMultiframeGrabber;
    private int mWidth;
    private int mHeight;

    public SecurityCamSource(long start, long end) {
        super(start, end);
    }

    /**
     * The track list is new but holds the same Track objects, so changes inside a track are seen
     * by both sources.
     */
    public SecurityCamSource(long start, long end, SecurityCamSource source) {
        super(start, end, source);
        mWidth = source.mWidth;
        mHeight = source.mHeight;
        mTracks.addAll(source.mTracks);
    }

    public SecurityCamSource(Source source) {
        super(-1, -1);
    }

    /**
     * Copies the whole visible range, using the given source's offsetted start and end with that
     * source as the full clip.
     */
    private SecurityCamSource(SecurityCamSource source) {
        this(source.getOffsettedStart(), source.getOffsettedEnd(), source);
    }

    public SecurityCamSource(Parcel source) {
        super(source);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    @Override
    public boolean sourceExists() {
        return true;
    }

    @Override
    protected IFrameGrabber getInitialzedFrameGrabber(Context context, Uri frameProvider, int width, int height) {
        mWidth = width;
        mHeight = height;
        mMultiframeGrabber = new MultiframeGrabber(context, frameProvider, mWidth, mHeight, mTracks);
        return mMultiframeGrabber;
    }

    /**
     * Before getInitialzedFrameGrabber has run, only the track is recorded and the source is not
     * forwarded.
     */
    public void addTrack(Context context, Uri frameProvider, Track track, Source source) {
        mTracks.add(track);
        if (mMultiframeGrabber != null)
            mMultiframeGrabber.addSource(context, source, mWidth, mHeight);
    }

    @Override
    public long getLength() {
        return getOffsettedEnd() - getOffsettedStart();
    }

    @Override
    public Bitmap getFrame(long milli, int width, int height, FrameLoadedListener listener) {
        return super.getFrame(milli, width, height, listener);
    }

    @Override
    public String getFile() {
        StringBuilder sb = new StringBuilder();
        // Joins the file of each source in every track that FrameSelector.sourceIntersects reports
        // for this source's offsetted range, each followed by ';'; files a and b give "a;b;".
        for (Track track : mTracks) {
            for (Source s : track) {
                if (FrameSelector.sourceIntersects(s, getOffsettedStart(), getOffsettedEnd())) {
                    sb.append(s.getFile());
                    sb.append(";");
                }
            }
        }
        return sb.toString();
    }

    @Override
    public Source createNewSource(long left, long right) {
        return new SecurityCamSource(left, right, this);
    }

    @Override
    public Source createNewSource() {
        return new SecurityCamSource(this);
    }

    @Override
    public boolean isSaveable() {
        return false;
    }

    public Collection<Track> getTracks() {
        return mTracks;
    }

    @Override
    public String getTrackId() {
        return "SECURITY_CAMERA";
    }
}
