package com.samsung.ssl.wifidirectgroupmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

/**
 * Maps the four Wi-Fi P2P broadcasts (state, peers, connection, this device) to callbacks, with
 * the extras the platform puts on each.
 */
public abstract class WifiDirectBroadcastReceiver extends BroadcastReceiver {

  /**
   * Only the connection broadcast carries the group; the peers and this-device callbacks get
   * the group of the last one (null before any).
   */
  private WifiP2pGroup mGroup;

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
      int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
      onWifiP2pStateChanged(state == WifiP2pManager.WIFI_P2P_STATE_ENABLED);
    } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
      WifiP2pDeviceList peers = intent.getParcelableExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST);
      onPeersChanged(peers, mGroup);
    } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
      mGroup = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP);
      WifiP2pInfo p2pInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO);
      NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
      onConnectionStateChanged(p2pInfo, networkInfo);
    } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
      WifiP2pDevice device = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
      onThisDeviceChanged(device, mGroup);
    }
  }

  public abstract void onWifiP2pStateChanged(boolean enabled);

  public abstract void onThisDeviceChanged(WifiP2pDevice device, WifiP2pGroup group);

  public abstract void onPeersChanged(WifiP2pDeviceList p2pDeviceList, WifiP2pGroup group);

  public abstract void onConnectionStateChanged(WifiP2pInfo p2pInfo, NetworkInfo networkInfo);
}
