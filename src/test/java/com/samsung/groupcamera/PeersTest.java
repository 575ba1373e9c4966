package com.samsung.groupcamera;

import org.junit.Test;

public class PeersTest {
    /**
     * On two devices: each lists the other; a new session on one clears the other's director mode;
     * the one stopped from its notification leaves the other's list.
     */
    @Test
    public void twoDevicesSeeEachOtherClearTogetherAndLeave() throws Exception {
        Devices.run(PeersDevice.class, 2, 150);
    }
}
