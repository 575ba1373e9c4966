package com.samsung.groupcamera;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;

import java.io.File;

/**
 * An exported project archive opened on a clean install: ArchivePhone exports it in one Robolectric run, and opens
 * it in a second, fresh run (new app data) that gets nothing but the .dpx file.
 */
public class ArchiveTest {
    @Test
    public void exportedArchiveOpensOnACleanInstall() throws Exception {
        File handoff = File.createTempFile("Trip", ".dpx");
        System.setProperty("archive.handoff", handoff.getPath());
        try {
            for (String run : new String[] {"exportsTheProjectWithItsVideos", "opensTheArchiveOnACleanInstall"}) {
                Result result = new JUnitCore().run(Request.method(ArchivePhone.class, run));
                assertTrue(run + ": " + result.getFailures(), result.wasSuccessful());
            }
        } finally {
            handoff.delete();
        }
    }
}
