package com.samsung.directormode.sources;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SourceTest {

    /** A peer's clip announced before any of it arrived, with its frame grabber as the editor's timeline gives it. */
    @Test
    public void clipNotReceivedYetHasNoLengthYet() {
        Application app = RuntimeEnvironment.getApplication();
        Source clip = new Source(new File(app.getCacheDir(), "VID_1.blake.mp4").getPath(), 0, 3000, 0);
        clip.initializeFrameGrabber(app, null, 160, 120);
        assertEquals(0, clip.length(), 0);
    }
}
