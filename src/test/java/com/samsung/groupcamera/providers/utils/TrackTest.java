package com.samsung.groupcamera.providers.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A saved project writes its tracks with toString and reads them back with parseTrack. */
public class TrackTest {
    @Test
    public void aTrackWithoutANameReadsBack() {
        Track imported = new Track("0", "");
        assertEquals("0;", Track.parseTrack(imported.toString()).toString());
    }
}
