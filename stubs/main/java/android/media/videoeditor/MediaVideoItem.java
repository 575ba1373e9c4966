/*
 * Stand-in for android.media.videoeditor.MediaVideoItem, part of a hidden platform engine absent
 * from android-all. The engine is not available here, so the constructor always throws and its
 * callers fall back to ffmpeg; the other members are never reached.
 */
package android.media.videoeditor;

import java.io.IOException;

public class MediaVideoItem extends MediaItem {

    public MediaVideoItem(VideoEditor editor, String mediaItemId, String filename,
            int renderingMode) throws IOException {
        throw new IOException("android.media.videoeditor is not available");
    }

    @Override
    public long getDuration() {
        throw new UnsupportedOperationException();
    }

    public long getBoundaryEndTime() {
        throw new UnsupportedOperationException();
    }

    public void setExtractBoundaries(long beginMs, long endMs) {
        throw new UnsupportedOperationException();
    }
}
