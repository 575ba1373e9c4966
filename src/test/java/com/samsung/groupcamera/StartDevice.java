package com.samsung.groupcamera;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * One device of the several-devices command (StartDevices), run by scripts/devices.sh in its own network namespace:
 * a phone on Wi-Fi opens the app, waits until its user list holds every device (at most start.seconds), writes its
 * screen under target/screens/device-&lt;i&gt;/ and stays until every device has written its own.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartDevice {
    private static final String[] OWNERS = {"Alex", "Blake", "Casey", "Dana", "Eli", "Frankie"};

    /** The name of the owner of device i. */
    static String owner(int i) {
        return i < OWNERS.length ? OWNERS[i] : "Owner " + (i + 1);
    }

    @Test
    public void start() throws Exception {
        Host host = Host.phoneOnWifi(System.getProperty("device.maker", "samsung"), owner(Devices.index()));
        ListView list = (ListView) host.launch().findViewById(com.samsung.groupcamera.sdk.R.id.user_list);
        long millis = Long.getLong("start.seconds", 30) * 1000;
        host.runUntil(millis, () -> list.getCount() == Devices.count());
        host.describe(host.top());
        Devices.reach("shown");
        host.runUntil(millis, () -> Devices.allReached("shown"));
    }
}
