package com.samsung.groupcamera;

import org.junit.Test;

/** Clips go to the phone that directs, and the editor opens on them; two devices each. */
public class ClipsToDirectorTest {
    /** Recorded on both phones, the peer's clip comes to the phone whose user opens the editor, which shows both. */
    @Test
    public void clipsReachTheDirectorAndTheEditorOpensOnThem() throws Exception {
        Devices.run(ClipsDevice.class, 2, 150);
    }

    /** A phone whose user left the app keeps serving its clip until the director has taken it, then stops. */
    @Test
    public void aPeerThatLeftServesItsClipUntilTaken() throws Exception {
        Devices.run(ClipsLeaveDevice.class, 2, 150);
    }
}
