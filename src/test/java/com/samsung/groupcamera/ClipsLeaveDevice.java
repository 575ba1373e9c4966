package com.samsung.groupcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Set;

/**
 * One device of ClipsToDirectorTest, run by Devices: after recording together, device 1's user leaves the app before
 * device 0's user opens the editor and takes its clip.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClipsLeaveDevice {
    @Test
    public void senderServesItsClipUntilTaken() throws Exception {
        Host host = Host.phoneOnWifi("samsung", ClipsDevice.NAMES[Devices.index()]);
        GroupCamera camera = ClipsDevice.recordTogether(host);
        if (Devices.index() == 1) {
            // The user leaves once device 0's request for the clip, sent when the clip was announced, is here
            Set<String> filesNeededBy = ReflectionHelpers.getField(host.runningService(GroupCameraService.class), "mFileNeededLocks");
            assertTrue("clip asked for", host.runUntil(10000, () -> !filesNeededBy.isEmpty()));
            camera.onBackPressed();
            host.run(3000);
            // Device 0 still needs its clip, so the service stays up after the app has gone
            assertNotNull("service kept", host.runningService(GroupCameraService.class));
            Devices.reach("left");
            assertTrue("service stopped once its clip is taken", host.runUntil(60000,
                    () -> host.runningService(GroupCameraService.class) == null));
            Devices.reach("stopped");
        } else {
            assertTrue(host.runUntil(60000, () -> Devices.reached("left", 1)));
            ClipsDevice.takePeerClip(host, camera);
            // the taken clip stays in the live project when the peer goes
            assertTrue(host.runUntil(60000, () -> Devices.reached("stopped", 1)));
            host.run(1000);
            assertEquals(List.of(100, 100), ClipsDevice.progresses(host));
        }
        Devices.reach("done");
        assertTrue(host.runUntil(60000, () -> Devices.allReached("done")));
    }
}
