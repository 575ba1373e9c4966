/*
 * Checks that MediaDuration reports a two-second ffmpeg-made video as about 2000 ms, within 50 ms,
 * given the video path, null and the temporary folder path.
 */
package com.samsung.ssl.mediarenderer;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

public class MediaDurationTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void lengthOfARealVideoComesFromFfmpeg() throws Exception {
        File video = TestVideos.make(tmp.getRoot(), "a.mp4", 2);

        long duration = new MediaDuration(video.getPath(), null, tmp.getRoot().getPath()).getDuration();

        assertEquals(2000, duration, 50);
    }
}
