/*
 * Stand-in for android.media.videoeditor.VideoEditor, a hidden platform video editing engine that
 * is absent from android-all. It declares only what the code uses; no editor ever exists (see
 * VideoEditorFactory), so callers take their ffmpeg path.
 */
package android.media.videoeditor;

import java.io.IOException;

public interface VideoEditor {

    public final class MediaProperties {
        public static final int HEIGHT_720 = 720;
    }

    public interface ExportProgressListener {
        public void onProgress(VideoEditor videoEditor, String filename, int progress);
    }

    public void addMediaItem(MediaItem mediaItem);

    public void export(String filename, int height, int bitrate, ExportProgressListener listener)
            throws IOException;

    public void release();
}
