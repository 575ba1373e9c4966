/*
 * Makes a 2-second MPEG-4 clip with the ffmpeg command-line tool from its lavfi color source,
 * which needs ffmpeg on the PATH. It then checks that IOUtil.getDuration reports the clip's length
 * in milliseconds, within 100 ms of 2000.
 */
package com.samsung.ssl.chordservice.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class IOUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** GroupCameraService and VideoTrackProvider announce a clip with its length in ms. */
    @Test
    public void durationOfAVideoInMs() throws Exception {
        File clip = new File(tmp.getRoot(), "clip.mp4");
        // The color source gives a 32 by 32 picture lasting d=2 seconds. Output is discarded, so
        // the exit code of 0 checked below is the only sign the clip was written.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "color=s=32x32:d=2",
                "-c:v", "mpeg4", clip.getPath()).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        assertEquals(0, ffmpeg.waitFor());

        assertEquals(2000, IOUtil.getDuration(RuntimeEnvironment.getApplication(), clip), 100);
    }
}
