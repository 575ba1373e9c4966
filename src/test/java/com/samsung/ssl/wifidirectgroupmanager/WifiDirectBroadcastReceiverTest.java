/*
 * Delivers each Wi-Fi Direct broadcast straight to WifiDirectBroadcastReceiver.onReceive and
 * records every callback with its arguments in one list. The five intents are sent in a fixed
 * order: enabled state, disabled state, connection, this-device and peers. Sending connection
 * first gives the later device and peers callbacks a group to pass on. Comparing the whole list
 * checks which callback ran, in what order and with which objects.
 */
package com.samsung.ssl.wifidirectgroupmanager;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WifiDirectBroadcastReceiverTest {

    /**
     * Booleans for state changes; other callbacks add a tag string, then their arguments.
     */
    private final List<Object> calls = new ArrayList<Object>();
    /**
     * Overrides only the callbacks, so onReceive's own extra parsing and dispatch is what gets
     * tested.
     */
    private final WifiDirectBroadcastReceiver receiver = new WifiDirectBroadcastReceiver() {
        @Override
        public void onWifiP2pStateChanged(boolean enabled) {
            calls.add(enabled);
        }

        @Override
        public void onThisDeviceChanged(WifiP2pDevice device, WifiP2pGroup group) {
            calls.addAll(Arrays.asList("device", device, group));
        }

        @Override
        public void onPeersChanged(WifiP2pDeviceList p2pDeviceList, WifiP2pGroup group) {
            calls.addAll(Arrays.asList("peers", p2pDeviceList, group));
        }

        @Override
        public void onConnectionStateChanged(WifiP2pInfo p2pInfo, NetworkInfo networkInfo) {
            calls.addAll(Arrays.asList("connection", p2pInfo, networkInfo));
        }
    };

    /**
     * Calls onReceive directly with the application context; no receiver registration or intent
     * filter is involved.
     */
    private void receive(Intent intent) {
        Context context = RuntimeEnvironment.getApplication();
        receiver.onReceive(context, intent);
    }

    /** Each of the broadcasts WifiDirectGroupManager registers for reaches its callback with the platform's extras. */
    @Test
    public void p2pBroadcastsReachTheirCallbacks() {
        WifiP2pInfo info = new WifiP2pInfo();
        // NetworkInfo cannot be built through public API, so Robolectric's shadow creates a
        // connected Wi-Fi P2P one.
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI_P2P, 0, true, NetworkInfo.State.CONNECTED);
        WifiP2pGroup group = new WifiP2pGroup();
        WifiP2pDevice device = new WifiP2pDevice();
        WifiP2pDeviceList peers = new WifiP2pDeviceList();

        // WIFI_P2P_STATE_ENABLED is expected to map to true and DISABLED, just below, to false.
        receive(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_ENABLED));
        receive(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_DISABLED));
        receive(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, info)
                .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, network)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP, group));
        // This intent carries no group extra; the group passed on comes from the connection
        // broadcast above.
        receive(new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, device));
        receive(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST, peers));

        // The device and peers callbacks get the group of the last connection broadcast.
        assertEquals(Arrays.<Object>asList(true, false, "connection", info, network,
                "device", device, group, "peers", peers, group), calls);
    }
}
