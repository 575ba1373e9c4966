package com.samsung.groupcamera;

import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The group camera service on a phone whose maker the sharing framework does not support. */
@RunWith(RobolectricTestRunner.class)
public class GroupCameraServiceTest {

    /** A client binds and lets go without a crash, and the service then ends. */
    @Test
    public void bindOnAnUnsupportedPhone() throws Exception {
        Host host = Host.phoneOnWifi("lg", "Alex");
        GroupCameraController controller = new GroupCameraController(host.app);
        controller.start(host.app);
        host.run(1000);

        controller.release(host.app, true);
        host.run(500);
        assertNull(host.runningService(GroupCameraService.class));
    }
}
