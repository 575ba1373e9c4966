// Stands in for the phone's camcorder behind android.media.MediaRecorder, the part Robolectric's ShadowMediaRecorder
// leaves undone: that shadow keeps the recorder's settings and states but writes no file. Here a recording, once
// stopped, leaves a real video at the path the app gave (setOutputFile), as long as the recording ran: an mp4 of H.264
// and AAC, as the app's camcorder profile asks, that Debian's ffmpeg makes from a test picture and a tone, small
// (176x144, 15 fps) so it is quick. As on a phone, stop() throws a RuntimeException when no file could be written.
package com.samsung.groupcamera;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.IOException;
import java.util.Locale;

@Implements(MediaRecorder.class)
public class ShadowCamcorder extends ShadowMediaRecorder {
    private long startedAt;

    @Implementation
    @Override
    protected void start() {
        super.start();
        startedAt = System.nanoTime();
    }

    @Implementation
    @Override
    protected void stop() {
        boolean recording = getState() == STATE_RECORDING;
        super.stop();
        if (!recording) throw new IllegalStateException("stop called while not recording");
        String seconds = String.format(Locale.US, "%.3f", (System.nanoTime() - startedAt) / 1e9);
        try {
            Process ffmpeg = new ProcessBuilder("ffmpeg", "-nostdin", "-v", "error", "-y",
                    "-f", "lavfi", "-i", "testsrc=size=176x144:rate=15", "-f", "lavfi", "-i", "sine=frequency=440",
                    "-t", seconds, "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", "-c:a", "aac",
                    "-f", "mp4", getOutputPath())
                    .redirectErrorStream(true).start();
            String output = new String(ffmpeg.getInputStream().readAllBytes());
            if (ffmpeg.waitFor() != 0) throw new RuntimeException("stop failed: " + output);
        } catch (IOException | InterruptedException e) {
            throw new RuntimeException("stop failed", e);
        }
    }
}
