/*
 * Callback contract for UI actions: the host and leave buttons, and picking a Wi-Fi Direct peer, a
 * scan result or a Wi-Fi connection.
 */
package com.samsung.ssl.wifidirectgroupmanager;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.p2p.WifiP2pDevice;

public interface DeviceActionListener {
    void onHostButtonClick();

    void onLeaveButtonClick();

    void onWifiP2pDeviceSelected(WifiP2pDevice device);
    
    void onScanResultSelected(ScanResult result);
    
    void onWifiSelected(WifiInfo wifiInfo);
}
