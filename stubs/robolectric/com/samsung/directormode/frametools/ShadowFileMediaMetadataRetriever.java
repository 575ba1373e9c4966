// Stands in for MediaMetadataRetriever on a real video file: Robolectric's shadow answers only what a test
// registered, and nothing for a file. Here a file nothing was registered for answers from itself (FileMedia):
// its length, picture size and streams, and the picture at a time.
package com.samsung.directormode.frametools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.IOException;
import java.util.Map;

@Implements(MediaMetadataRetriever.class)
public class ShadowFileMediaMetadataRetriever extends ShadowMediaMetadataRetriever {
    private FileMedia media;
    private String path;

    @Override
    @Implementation
    protected void setDataSource(String path) {
        this.path = path;
        media = FileMedia.of(path);
        synchronized (FileMedia.LOCK) {
            super.setDataSource(path);
            if (media == null || super.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION) != null) return;
            addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, Long.toString(media.durationMs));
            Map<String, String> video = media.stream("video");
            if (video != null) {
                addMetadata(path, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
                addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, video.get("width"));
                addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, video.get("height"));
            }
            if (media.stream("audio") != null) {
                addMetadata(path, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
            }
        }
    }

    @Override
    @Implementation
    protected String extractMetadata(int keyCode) {
        synchronized (FileMedia.LOCK) {
            return super.extractMetadata(keyCode);
        }
    }

    /** The picture shown at the time, as ffmpeg decodes it; null past the end or on a file without video. */
    @Override
    @Implementation
    protected Bitmap getFrameAtTime(long timeUs, int option) {
        Bitmap frame;
        synchronized (FileMedia.LOCK) {
            frame = super.getFrameAtTime(timeUs, option);
        }
        if (frame == null && media != null && media.stream("video") != null) {
            try {
                byte[] png = FileMedia.run("ffmpeg", "-nostdin", "-v", "error", "-ss", Double.toString(timeUs / 1e6),
                        "-i", path, "-frames:v", "1", "-f", "image2pipe", "-vcodec", "png", "-");
                frame = BitmapFactory.decodeByteArray(png, 0, png.length);
            } catch (IOException e) {
                frame = null;
            }
        }
        return frame;
    }

    @Resetter
    public static void reset() {
        ShadowMediaMetadataRetriever.reset();
    }
}
