package com.samsung.groupcamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: a phone on Wi-Fi opens the app from its launcher and runs for start.seconds
 * (default 20); each screen it opens is printed and written as a PNG under target/screens. Its name does not end
 * in Test, so the test run leaves it out; it runs with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() {
        Host host = Host.phoneOnWifi(System.getProperty("device.maker", "samsung"), System.getProperty("device.owner", "Alex"));
        host.launch();
        host.run(Long.getLong("start.seconds", 20) * 1000);
        if (host.top() != null) host.describe(host.top());
    }
}
