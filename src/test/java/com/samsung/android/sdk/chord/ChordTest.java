package com.samsung.android.sdk.chord;

import com.samsung.groupcamera.Devices;

import org.junit.Test;

public class ChordTest {
    /** Two devices start chord and join one channel; each sees the other join and gets its data byte for byte. */
    @Test
    public void twoDevicesJoinAChannelAndExchangeData() throws Exception {
        Devices.run(ChordDevice.class, 2, 150);
    }
}
