/*
 * Describes one media clip on a timeline: the file it plays, its span, display data and the
 * grabber that supplies its frames. start and end are stored relative to fileOffset, and the
 * offsetted getters and setters add or subtract it, so offsetted values are positions on the
 * shared timeline. Clips cut from another clip keep a fullClip link and reuse its file, offset and
 * grabber, and getFrame, getFrameGrabber and getRowIndex look through that link. The span can
 * travel as a Parcel or as the ';'-joined string of toString and parseSource.
 */
package com.samsung.directormode.sources;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.samsung.directormode.frametools.FrameCacher;
import com.samsung.directormode.frametools.FrameGrabber;
import com.samsung.directormode.frametools.FrameLoadedListener;
import com.samsung.directormode.frametools.IFrameGrabber;
import com.samsung.directormode.utils.StringUtils;
import com.samsung.directormode.widgets.VideoPlayer;
import com.samsung.groupcamera.VideoTrackProvider;
import com.samsung.ssl.chordservice.utils.logging.Logging;

import java.io.File;

/**
 * Contains data about a media source
 */
public class Source implements Parcelable {
    public static final Parcelable.Creator<Source> CREATOR = new Parcelable.Creator<Source>() {
        @Override
        public Source createFromParcel(Parcel source) {
            return new Source(source);
        }

        @Override
        public Source[] newArray(int size) {
            return new Source[size];
        }
    };

    private long start;
    private long end;
    /**
     * End of this clip's audio, relative to fileOffset like end; constructors set it to end, and
     * merge and isNextTo extend it.
     */
    private long audioEnd;
    int color;

    Source fullClip;

    private IFrameGrabber mFrameGrabber;
    private String mFile;
    private long fileOffset;
    private boolean fadeOut;
    private boolean fadeIn;
    private int mRowIndex;
    private String mTrackId;
    private int mProgress;
    private Uri mFrameProvider;

    /**
     * Cleared by isNextTo when a preceding clip's audio is extended over this clip.
     */
    private boolean mIsServingAudio = true;

    public Source(long start, long end, int color) {
        this.start = start;
        this.end = end;
        audioEnd = end;
        this.color = color;
    }

    public Source(long start, long end) {
        this(start, end, 0);
    }

    /**
     * Takes the full clip's raw bounds and offset, then applies the requested timeline bounds:
     * with fileOffset 1000 and a request of 2000 to 4000, start becomes 1000 and end 3000.
     */
    Source(long start, long end, Source fullClip) {
        this.start = fullClip.getStart();
        this.end = fullClip.getEnd();
        fileOffset = fullClip.getFileOffset();

        setOffsettedStart(start);
        setOffsettedEnd(end);

        audioEnd = this.end;
        this.fullClip = fullClip;
        color = fullClip.color;
        mFile = fullClip.mFile;
        fadeOut = fullClip.fadeOut;
        fadeIn = fullClip.fadeIn;
        mRowIndex = fullClip.mRowIndex;
        mFrameGrabber = fullClip.mFrameGrabber;
        mTrackId = fullClip.mTrackId;
    }

    public Source(String file, long start, long end, long fileOffset) {
        mFile = file;
        this.start = start;
        this.end = end;
        this.audioEnd = end;
        this.fileOffset = fileOffset;
    }

    /**
     * Reads the fields in the order writeToParcel writes them; fullClip, fades, row, track id,
     * progress and grabber are not carried.
     */
    public Source(Parcel source) {
        mFile = source.readString();
        start = source.readLong();
        end = source.readLong();
        audioEnd = end;
        fileOffset = source.readLong();
        color = source.readInt();
    }

    /**
     * Copies the grabber and fullClip link as well, but audioEnd is reset to end and progress is
     * not copied.
     */
    Source(Source source) {
        mFrameGrabber = source.mFrameGrabber;
        start = source.start;
        end = source.end;
        audioEnd = source.end;
        color = source.color;
        fullClip = source.fullClip;
        mFile = source.mFile;
        fileOffset = source.fileOffset;
        fadeOut = source.fadeOut;
        fadeIn = source.fadeIn;
        mRowIndex = source.mRowIndex;
        mTrackId = source.mTrackId;
    }

    public static Source fromCursor(Cursor cursor) {
        long start = cursor.getLong(VideoTrackProvider.COLUMN_IDX_SOURCES_START);
        long end = cursor.getLong(VideoTrackProvider.COLUMN_IDX_SOURCES_DURATION);
        String file = cursor.getString(VideoTrackProvider.COLUMN_IDX_SOURCES_LOCAL_FILE);
        int progress = cursor.getInt(VideoTrackProvider.COLUMN_IDX_SOURCES_PROGRESS);

        // The cursor's start becomes the file offset and its duration the end, with start 0, so
        // start 5000 and duration 2000 span 5000 to 7000 on the timeline.
        Source source = new Source(file, 0, end, start);
        source.mTrackId = cursor.getString(VideoTrackProvider.COLUMN_IDX_SOURCES_TRACK_ID);
        source.mProgress = progress;
        return source;
    }

    /**
     * When a grabber exists the span is capped at its media length, so a clip longer than its
     * video reports the video's length.
     */
    public float length() {
        if (mFrameGrabber != null) {
            return Math.min(end - start, mFrameGrabber.getMediaLength());
        }
        else {
            return end - start;
        }
    }

    public Bitmap getFrame(long milli, int width, int height, FrameLoadedListener listener) {
        if (width <= 0 || height <= 0)
            return null;

        // The full clip's grabber is used first, then this clip's own; with neither, no frame is
        // returned.
        IFrameGrabber grabber;
        if (fullClip != null && fullClip.mFrameGrabber != null)
            grabber = fullClip.mFrameGrabber;
        else if (mFrameGrabber != null)
            grabber = mFrameGrabber;
        else
            return null;

        // The position is made relative to the offsetted start of the source
        // VideoPlayer.Clip.getOriginalSource returns, then clamped: negatives become 0, and values
        // past start plus length, which equals end, become end - 1. With start 1000 and end 3000,
        // a shifted request of 5000 reads 2999.
        long original = VideoPlayer.Clip.getOriginalSource(this).getOffsettedStart();
        milli -= original;

        if (milli < 0)
            milli = 0;
        else if (milli > start + this.getLength())
            milli = start + this.getLength() - 1;
        return grabber.getFrame(milli, width, height, listener);
    }

    public String getFile() {
        return mFile;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public long getEnd() {
        return end;
    }

    public long getStart() {
        return start;
    }

    public int getProgress() {
        return mProgress;
    }

    public void setProgress(int progress) {
        mProgress = progress;
    }

    public Source getFullClip() {
        return fullClip;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mFile);
        dest.writeLong(start);
        dest.writeLong(end);
        dest.writeLong(fileOffset);
        dest.writeInt(color);
    }

    @Override
    public String toString() {
        return StringUtils.implode(";", getOffsettedStart(), getOffsettedEnd(), fileOffset, mFile);
    }

    /**
     * Turns offsetted values back into relative ones: "1000;6000;1000;clip.mp4" gives start 0, end
     * 5000, fileOffset 1000. The path must not contain ';', since only the fourth field is kept.
     */
    public static Source parseSource(String serialized) {
        String[] data = serialized.split(";");
        long start = Long.parseLong(data[0]);
        long end = Long.parseLong(data[1]);
        long fileOffset = Long.parseLong(data[2]);
        String path = data[3];

        start -= fileOffset;
        end -= fileOffset;

        return new Source(path, start, end, fileOffset);
    }

    public long getFileOffset() {
        return fileOffset;
    }

    public void setFileOffset(long fileOffset) {
        this.fileOffset = fileOffset;
    }

    public long getLength() {
        return end - start;
    }

    protected IFrameGrabber getInitialzedFrameGrabber(Context context, Uri frameProvider, int width, int height) {
        return new FrameGrabber(context, mFile, width, height);
    }

    public boolean sourceExists() {
        return new File(mFile).exists();
    }

    public void initializeFrameGrabber(Context context, Uri frameProvider, int width, int height) {
        // Recreates the grabber when none exists, the size differs, or a different frame provider
        // object is passed (compared by reference); the result is always wrapped in a FrameCacher
        // on the app cache directory.
        if (this.mFrameGrabber == null || mFrameGrabber.getWidth() != width || mFrameGrabber.getHeight() != height || mFrameProvider != frameProvider) {
            mFrameProvider = frameProvider;
            Logging.Log("Opening frame grabber for " + mFile + " at " + width + "x" + height);
            this.mFrameGrabber = new FrameCacher(context, frameProvider, this, context.getCacheDir(),
                    getInitialzedFrameGrabber(context, frameProvider, width, height));
        }
    }

    /**
     * Null input gives null; each element must be a Source or the cast throws.
     */
    public static Source[] getSources(Parcelable[] parcelableArrayExtra) {
        if (parcelableArrayExtra == null)
            return null;

        final Source[] sources = new Source[parcelableArrayExtra.length];

        for (int i = 0; i < parcelableArrayExtra.length; i++) {
            sources[i] = (Source) parcelableArrayExtra[i];
        }

        return sources;
    }

    public long getOffsettedStart() {
        return start + fileOffset;
    }

    public long getOffsettedEnd() {
        return end + fileOffset;
    }

    public long getAudioOffsettedEnd() {
        return audioEnd + fileOffset;
    }

    public void setOffsettedEnd(long end) {
        this.end = end - fileOffset;
    }

    public void setOffsettedStart(long start) {
        this.start = start - fileOffset;
    }

    public IFrameGrabber getFrameGrabber() {
        // Looks through only one fullClip level.
        return mFrameGrabber != null ? mFrameGrabber : (fullClip != null ? fullClip.mFrameGrabber : null);
    }

    public boolean merge(Source b) {
        boolean didMerge = false;
        // Joins b when both use the same file and b starts exactly where this ends: this at
        // 1000-3000 and b at 3000-5000 become 1000-5000, audio end included; b is unchanged.
        if (getFile().equals(b.getFile()) && getOffsettedEnd() == b.getOffsettedStart()) {
            setOffsettedEnd(b.getOffsettedEnd());
            audioEnd = b.getOffsettedEnd() - fileOffset;
            didMerge = true;
        }

        return didMerge;
    }

    public boolean isNextTo(Source audioSource, Source b) {
        boolean isNextTo = false;

        // audioSource must have a fullClip; the loop climbs to the root clip, whose end limits how
        // far the audio may run.
        Source origAudioClip = audioSource.fullClip;
        while (origAudioClip.fullClip != null)
            origAudioClip = origAudioClip.fullClip;

        // two sources are next to each other if end == start and b does not
        // reach past the end of the original audio clip

        if (this.getOffsettedEnd() == b.getOffsettedStart() && origAudioClip.getOffsettedEnd() >= b.getOffsettedEnd()) {
            // b stops serving audio and audioSource's audio end moves to b's end, so its audio
            // runs on through b's span.
            b.mIsServingAudio = false;
            audioSource.audioEnd = b.getOffsettedEnd() - audioSource.fileOffset;
            isNextTo = true;
        }

        return isNextTo;
    }

    /**
     * Sets the raw start relative to fileOffset, unlike setOffsettedStart.
     */
    public void setStart(long start) {
        this.start = start;
    }

    public boolean serveAudio() {
        return mIsServingAudio;
    }

    public Source createNewSource() {
        return new Source(this);
    }

    public Source createNewSource(long left, long right) {
        return new Source(left, right, this);
    }

    public void setFadingOut(boolean selectionIsNearVideoEnding) {
        this.fadeOut = selectionIsNearVideoEnding;
    }

    public void setFadingIn(boolean selectionIsNearVideoBegining) {
        this.fadeIn = selectionIsNearVideoBegining;
    }

    public boolean getIsFadingOut() {
        return fadeOut;
    }

    public boolean getIsFadingIn() {
        return fadeIn;
    }

    public void setRowIndex(int rowIndex) {
        mRowIndex = rowIndex;
    }

    public int getRowIndex() {
        // this is only relevant for recursive sources
        return fullClip != null ? fullClip.getRowIndex() : mRowIndex;
    }

    public void setFile(String file) {
        mFile = file;
    }

    public boolean isSaveable() {
        return true;
    }

    public String getTrackId() {
        return mTrackId;
    }

    public void update(Source other) {
        this.mProgress = other.getProgress();
    }
}
