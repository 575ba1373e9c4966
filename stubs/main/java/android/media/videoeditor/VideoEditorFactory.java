/*
 * Stand-in for android.media.videoeditor.VideoEditorFactory, part of a hidden platform engine
 * absent from android-all. The engine is not available here, so create always throws and its
 * callers fall back to ffmpeg.
 */
package android.media.videoeditor;

import java.io.IOException;

public class VideoEditorFactory {

    public static VideoEditor create(String projectPath) throws IOException {
        throw new IOException("android.media.videoeditor is not available");
    }
}
