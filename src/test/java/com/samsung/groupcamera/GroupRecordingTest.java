package com.samsung.groupcamera;

import org.junit.Test;

public class GroupRecordingTest {
    /**
     * Two phones on one Wi-Fi: their clocks are synced to one moderator's; one user's record button records on both
     * under one id, a frame sent while recording shows in the peer's row, pressing it again stops both, and each phone
     * announces its clip with its real length to the other's live project.
     */
    @Test
    public void recordTogether() throws Exception {
        Devices.run(RecordingDevice.class, 2, 150);
    }
}
