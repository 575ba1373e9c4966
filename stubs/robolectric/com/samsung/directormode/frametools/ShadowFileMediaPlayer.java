// Stands in for MediaPlayer on a real video file: Robolectric's shadow refuses a data source no test described
// (ShadowMediaPlayer.addMediaInfo). Here a file nothing was described for plays as long as the file lasts and has
// the file's picture size (FileMedia); playing, pausing, seeking and completion are Robolectric's, except that a
// reset or released player drops its pending events, as the platform's does.
package com.samsung.directormode.frametools;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.Map;

@Implements(MediaPlayer.class)
public class ShadowFileMediaPlayer extends ShadowMediaPlayer {

    @Override
    @Implementation
    protected void setDataSource(String path) throws IOException {
        DataSource source = DataSource.toDataSource(path);
        FileMedia media = FileMedia.of(path);
        synchronized (FileMedia.LOCK) {
            if (media != null && getMediaInfo(source) == null) {
                addMediaInfo(source, new MediaInfo((int) media.durationMs, 0));
            }
            super.setDataSource(path);
        }
        Map<String, String> video = media == null ? null : media.stream("video");
        if (video != null) {
            ReflectionHelpers.setField(this, "videoWidth", Integer.parseInt(video.get("width")));
            ReflectionHelpers.setField(this, "videoHeight", Integer.parseInt(video.get("height")));
        }
    }

    /** As the platform's reset, drops the player's events still to come (a seek's completion, say). */
    @Override
    @Implementation
    protected void _reset() {
        super._reset();
        getHandler().removeCallbacksAndMessages(null);
    }

    /** As the platform's release, drops the player's events still to come. */
    @Override
    @Implementation
    protected void _release() {
        super._release();
        getHandler().removeCallbacksAndMessages(null);
    }

    @Resetter
    public static void resetStaticState() {
        ShadowMediaPlayer.resetStaticState();
    }
}
