package com.samsung.ssl.wifidirectgroupmanager;

import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pServiceRequest;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

/**
 * Stand-in for the phone's Wi-Fi Direct radio, for the WifiP2pManager calls that Robolectric's shadow leaves
 * undone: a radio with no peers in range. Each request succeeds and answers on the main looper, as the platform
 * does; peer lists are empty and no service answers discovery.
 */
@Implements(WifiP2pManager.class)
public class ShadowWifiP2pRadio extends ShadowWifiP2pManager {
    private final Handler handler = new Handler(Looper.getMainLooper());

    private void succeed(final WifiP2pManager.ActionListener listener) {
        if (listener != null) handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess();
            }
        });
    }

    @Implementation
    protected void cancelConnect(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        succeed(listener);
    }

    @Implementation
    protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        succeed(listener);
    }

    @Implementation
    protected void discoverServices(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        succeed(listener);
    }

    @Implementation
    protected void clearLocalServices(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        succeed(listener);
    }

    @Implementation
    protected void addLocalService(WifiP2pManager.Channel channel, WifiP2pServiceInfo info, WifiP2pManager.ActionListener listener) {
        succeed(listener);
    }

    @Implementation
    protected void addServiceRequest(WifiP2pManager.Channel channel, WifiP2pServiceRequest request, WifiP2pManager.ActionListener listener) {
        succeed(listener);
    }

    @Implementation
    protected void setDnsSdResponseListeners(WifiP2pManager.Channel channel, WifiP2pManager.DnsSdServiceResponseListener services,
            WifiP2pManager.DnsSdTxtRecordListener records) {
    }

    @Implementation
    protected void requestPeers(WifiP2pManager.Channel channel, final WifiP2pManager.PeerListListener listener) {
        if (listener != null) handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPeersAvailable(new WifiP2pDeviceList());
            }
        });
    }
}
