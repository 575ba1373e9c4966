/*
 * Runs one side of a two-device session. Devices.index() gives this device 0 or 1, and the peer is
 * the other. Both devices move through the phases "listed", "cleared" and "done" in step: each
 * marks a phase with Devices.reach, then waits until Devices.allReached is true. First both see
 * two ready rows with pictures. Then device 0 starts a new session from settings while device 1
 * waits for its live sources to empty. Finally device 1 stops its service from the notification
 * while device 0 waits for its list to drop to one row.
 */
package com.samsung.groupcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;


/** One device of PeersTest, run by Devices (one JVM and network namespace per device); PeersTest runs it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PeersDevice {
    @Test
    public void seesThePeerClearsTogetherAndLeaves() throws Exception {
        // peer = 1 - me only works for the two indexes, 0 and 1, that PeersTest runs.
        int me = Devices.index(), peer = 1 - me;
        Host host = Host.phoneOnWifi("samsung", StartDevice.owner(me));
        GroupCamera screen = GroupCameraTest.start(host);
        ListView list = (ListView) screen.findViewById(com.samsung.groupcamera.sdk.R.id.user_list);

        // Own row first, then the peer's, each with its picture and "ready"
        assertTrue("peer listed", host.runUntil(60000, () -> list.getCount() == 2));
        assertEquals(StartDevice.owner(me) + "," + StartDevice.owner(peer), GroupCameraTest.rows(screen));
        for (int i = 0; i < 2; i++) {
            Cursor row = (Cursor) list.getItemAtPosition(i);
            assertEquals("ready", row.getString(row.getColumnIndex("status")));
            assertTrue(row.getBlob(row.getColumnIndex("image")).length > 0);
        }
        host.describe(screen);
        // Gives device 1 a live clip, so its later wait for zero live sources shows the peer's new
        // session clearing it instead of passing at once.
        if (me == 1) GroupCameraTest.announceClip(host);
        Devices.reach("listed");
        // Without this wait, device 0 could start the new session before device 1 has listed it
        // and announced its clip.
        assertTrue(host.runUntil(60000, () -> Devices.allReached("listed")));

        // A new session on device 0 clears device 1's director mode too
        if (me == 0) {
            screen.findViewById(R.id.settings_button).performClick();
            GroupCameraTest.clickSetting(screen, "New session");
            assertEquals("Starting a new session.", ShadowToast.getTextOfLatestToast());
        } else {
            assertTrue("peer's new session", host.runUntil(20000, () -> GroupCameraTest.liveSources(host) == 0));
            assertFalse(screen.isDirectorModeReady());
        }
        Devices.reach("cleared");
        assertTrue(host.runUntil(30000, () -> Devices.allReached("cleared")));

        // Device 1 is stopped from its notification and leaves device 0's list
        if (me == 1) {
            GroupCameraService service = (GroupCameraService) host.runningService(GroupCameraService.class);
            // Sends the foreground notification's content intent, as a tap on the notification
            // would.
            shadowOf(service).getLastForegroundNotification().contentIntent.send();
            host.run(1000);
            assertTrue(shadowOf(service).isStoppedBySelf());
            assertEquals("", GroupCameraTest.rows(screen));
            assertTrue(ShadowLog.getLogsForTag("GroupCamera").stream().anyMatch(l -> l.msg.startsWith("Group camera stopped")));
        } else {
            assertTrue("peer left", host.runUntil(20000, () -> list.getCount() == 1));
            assertEquals(StartDevice.owner(me), GroupCameraTest.rows(screen));
            host.describe(screen);
        }
        Devices.reach("done");
        // The last phase keeps each JVM running until the other has finished its checks.
        assertTrue(host.runUntil(30000, () -> Devices.allReached("done")));
    }
}
