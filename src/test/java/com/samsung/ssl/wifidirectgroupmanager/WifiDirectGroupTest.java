/*
 * Drives the group camera app's Wi-Fi button popup on a simulated phone on Wi-Fi. Helpers launch
 * the app, open the popup, host a group, add advertising peers through ShadowWifiP2pRadio and put
 * an access point in scan results. Tests then check the service restarting, list contents, the
 * network configuration enabled and the popup header. Waits go through host.runUntil with time
 * limits. The @After broadcast stops the service so each test starts without a session.
 */
package com.samsung.ssl.wifidirectgroupmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.util.Base64;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.samsung.groupcamera.GroupCamera;
import com.samsung.groupcamera.GroupCameraService;
import com.samsung.groupcamera.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** The Wi-Fi button's popup hosts a Wi-Fi Direct group, joins one or an access point, and leaves. */
@RunWith(RobolectricTestRunner.class)
public class WifiDirectGroupTest {
    /**
     * A fresh phone per test, since JUnit builds a new instance for each test method.
     */
    private final Host host = Host.phoneOnWifi("samsung", "Alex");
    private GroupCamera camera;

    private void launch() throws Exception {
        // The service starts asynchronously after launch, so this waits up to 10 s for it.
        camera = (GroupCamera) host.launch();
        assertTrue(host.runUntil(10000, () -> host.runningService(GroupCameraService.class) != null));
    }

    /** The user stops group camera from its notification, which leaves no session behind for the next test. */
    @After
    public void stop() {
        // Sent after every test, including tests that already left the group.
        host.app.sendBroadcast(new Intent("com.samsung.groupcamera.action.STOP_GROUP_CAMERA"));
        host.run(200);
    }

    private View popup() {
        camera.findViewById(com.samsung.groupcamera.R.id.button_wifi).performClick();
        host.run(100);
        // The popup must be the app's StyledPopupWindow and showing; its content view is what
        // tests search.
        PopupWindow popup = shadowOf(host.app).getLatestPopupWindow();
        assertTrue(popup instanceof StyledPopupWindow && popup.isShowing());
        return popup.getContentView();
    }

    /** On Wi-Fi the popup offers the local group and leave; once that is left, host. */
    private void hostAGroup() throws Exception {
        launch();
        View popup = popup();
        // At launch on Wi-Fi the local session is active, so Host stays hidden until it is left.
        assertEquals(View.GONE, popup.findViewById(R.id.host).getVisibility());
        popup.findViewById(R.id.leave).performClick();
        // Leaving stops the service; the popup is reopened only after that so Host shows.
        assertTrue(host.runUntil(5000, () -> host.runningService(GroupCameraService.class) == null));
        popup = popup();
        assertEquals(View.VISIBLE, popup.findViewById(R.id.host).getVisibility());
        popup.findViewById(R.id.host).performClick();

        final String hosting = camera.getString(com.samsung.groupcamera.R.string.you_are_now_hosting,
                ShadowWifiP2pRadio.thisDevice().deviceName);
        // Hosting is done when the toast naming this device appears and the service runs again.
        assertTrue(host.runUntil(10000, () -> hosting.equals(String.valueOf(ShadowToast.getTextOfLatestToast()))
                && host.runningService(GroupCameraService.class) != null));
    }

    @Test
    public void hostCreatesAGroupAndRestartsGroupCamera() throws Exception {
        hostAGroup();
        // The slave-mode view stays hidden while this phone hosts.
        assertEquals(View.GONE, camera.findViewById(com.samsung.groupcamera.R.id.slave_mode).getVisibility());
        View popup = popup();
        assertEquals(View.VISIBLE, popup.findViewById(R.id.leave).getVisibility());
        View header = popup.findViewById(R.id.connected_layout);
        assertEquals(camera.getString(R.string.hosting, ShadowWifiP2pRadio.thisDevice().deviceName),
                ((TextView) header.findViewById(R.id.email)).getText().toString());
    }

    /** A phone in range running the app, advertising its owner as the app does. */
    private static WifiP2pDevice peer(String name, String mac) {
        WifiP2pDevice device = new WifiP2pDevice();
        // For "02:00:0b:0b:0b:0b" the last five characters "0b:0b" lose the colon, giving
        // "Android_0b0b".
        device.deviceName = "Android_" + mac.substring(mac.length() - 5).replace(":", "");
        device.deviceAddress = mac;
        device.status = WifiP2pDevice.AVAILABLE;
        // The lowercased name at example.com, used in both the record and the encoded instance
        // name.
        String email = name.toLowerCase() + "@example.com";
        Map<String, String> record = new HashMap<String, String>();
        record.put("name", name);
        record.put("email", email);
        record.put("appname", "com.samsung.groupcamera");
        // Registers the peer with a Base64 instance name of "email;name", the app's service type
        // and the record.
        ShadowWifiP2pRadio.addPeer(device, Base64.encodeToString((email + ";" + name).getBytes(), Base64.DEFAULT),
                "com.samsung.groupcamera._tcp", record);
        return device;
    }

    /** An open access point, "Studio", in the phone's scan results; returns the phone's Wi-Fi manager. */
    private WifiManager studioInRange() {
        // "[ESS]" lists no security method, so the network is treated as open.
        return studioInRange("[ESS]");
    }

    /** Studio with the given capabilities. */
    private WifiManager studioInRange(String capabilities) {
        ScanResult studio = new ScanResult();
        studio.SSID = "Studio";
        studio.BSSID = "0a:00:00:00:00:01";
        studio.capabilities = capabilities;
        WifiManager wifi = (WifiManager) host.app.getSystemService(Context.WIFI_SERVICE);
        // Only Studio is in the scan results; peers come from ShadowWifiP2pRadio instead.
        shadowOf(wifi).setScanResults(Arrays.asList(studio));
        return wifi;
    }

    /** Joined while group camera runs on Wi-Fi: the service comes back in the group with its session. */
    @Test
    public void choosingAPeerJoinsItsGroup() throws Exception {
        WifiP2pDevice director = peer("Bea", "02:00:0b:0b:0b:0b"); // hosts the app's group
        launch();
        final ListView groups = (ListView) popup().findViewById(R.id.groups);
        // The one advertising peer is the only entry, since no access point is in range.
        assertTrue(host.runUntil(5000, () -> groups.getAdapter().getCount() == 1));
        assertEquals(director.deviceAddress, ((WifiP2pDevice) groups.getAdapter().getItem(0)).deviceAddress);
        groups.performItemClick(null, 0, 0);

        final View slave = camera.findViewById(com.samsung.groupcamera.R.id.slave_mode);
        final ListView users = (ListView) camera.findViewById(com.samsung.groupcamera.sdk.R.id.user_list);
        // Joining puts the camera in slave mode and restarts the session in the group.
        assertTrue(host.runUntil(10000, () -> slave.getVisibility() == View.VISIBLE));
        assertTrue("session up", host.runUntil(10000, () -> host.runningService(GroupCameraService.class) != null
                && !shadowOf(host.runningService(GroupCameraService.class)).isStoppedBySelf() && users.getCount() == 1));
        View header = popup().findViewById(R.id.connected_layout);
        assertEquals("Bea", ((TextView) header.findViewById(R.id.name)).getText().toString());
        // The header names the group owner's device name, not the peer's email.
        assertEquals(camera.getString(R.string.connected_to_ap, director.deviceName),
                ((TextView) header.findViewById(R.id.email)).getText().toString());
    }

    /** The app's groups in range stay in the popup as the access points' scan results come in. */
    @Test
    public void peersStayListedAsScanResultsCome() throws Exception {
        studioInRange();
        peer("Bea", "02:00:0b:0b:0b:0b");
        peer("Cruz", "02:00:0c:0c:0c:0c");
        launch();
        final ListView groups = (ListView) popup().findViewById(R.id.groups);
        // Three entries: the two peers and Studio.
        assertTrue(host.runUntil(5000, () -> groups.getAdapter().getCount() == 3));
        // Two scan broadcasts, to check that new scan results leave the peers listed.
        for (int scan = 0; scan < 2; scan++) {
            host.app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            host.run(200);
        }
        assertEquals(3, groups.getAdapter().getCount());
        // Studio comes after the two peers.
        assertEquals("Studio", ((ScanResult) groups.getAdapter().getItem(2)).SSID);
    }

    /** Opens the popup, chooses Studio, its only entry, and returns the network the phone then enables. */
    private WifiConfiguration chooseStudio(final WifiManager wifi) throws Exception {
        launch();
        final ListView groups = (ListView) popup().findViewById(R.id.groups);
        // Studio alone, since no peers are added here.
        assertTrue(host.runUntil(5000, () -> groups.getAdapter().getCount() == 1));
        groups.performItemClick(null, 0, 0);

        // Choosing Studio ends with the phone enabling a network; its id is the first element of
        // the pair.
        assertTrue(host.runUntil(5000, () -> shadowOf(wifi).getLastEnabledNetwork() != null));
        return shadowOf(wifi).getWifiConfiguration(shadowOf(wifi).getLastEnabledNetwork().first);
    }

    @Test
    public void choosingAnAccessPointConnectsToIt() throws Exception {
        WifiConfiguration network = chooseStudio(studioInRange());
        // WifiConfiguration holds the SSID in double quotes.
        assertEquals("\"Studio\"", network.SSID);
        // An open network: no key.
        assertTrue(network.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        assertFalse(network.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
    }

    /** The popup asks no key: a secured access point is joined with the one the phone has saved, none is made up. */
    @Test
    public void choosingASecuredAccessPointSetsNoKeyOfItsOwn() throws Exception {
        WifiConfiguration network = chooseStudio(studioInRange("[WPA2-PSK-CCMP][ESS]"));
        assertTrue(network.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        // The key management matches the capabilities, but no pre-shared key is set.
        assertNull(network.preSharedKey);
    }

    @Test
    public void leaveRemovesTheGroupAndStopsGroupCamera() throws Exception {
        hostAGroup();
        popup().findViewById(R.id.leave).performClick();
        assertTrue(host.runUntil(5000, () -> host.runningService(GroupCameraService.class) == null));
        // After leaving, this device reports AVAILABLE to peers again.
        assertEquals(WifiP2pDevice.AVAILABLE, ShadowWifiP2pRadio.thisDevice().status);
        // With the group gone the popup offers Host again.
        assertEquals(View.VISIBLE, popup().findViewById(R.id.host).getVisibility());
    }
}
