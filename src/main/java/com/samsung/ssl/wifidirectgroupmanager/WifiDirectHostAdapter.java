package com.samsung.ssl.wifidirectgroupmanager;

import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for host ListView.
 */
public abstract class WifiDirectHostAdapter extends BaseAdapter implements ListAdapter,
        WifiDirectGroupManager.OnPeersUpdatedListener,
        WifiDirectGroupManager.OnUserInfoUpdatedListener {

  private WifiDirectGroupManager mManager;
  private boolean mIncludeConnected;
  private Object mConnectedDevice;

  private List<Object> mHosts = new ArrayList<Object>();

  /**
   * Creates the adapter.
   * @param manager The instance of WifiDirectGroupManager to use.
   * @param includeConnected Whether the host you're connected to should be included in the adapter.
   */
  public WifiDirectHostAdapter(WifiDirectGroupManager manager, boolean includeConnected) {
    // Listeners are set before refresh so the first result reaches this adapter.
    mManager = manager;
    mManager.setOnPeersUpdatedListener(this);
    mManager.setOnUserInfoUpdatedListener(this);
    mManager.refresh();
    mIncludeConnected = includeConnected;
  }

  @Override
  public int getCount() {
    return mHosts.size();
  }

  @Override
  public Object getItem(int position) {
    return mHosts.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public void onPeersUpdated(List<WifiP2pDevice> peerList,
          List<ScanResult> accessPoints,
          WifiInfo currentWifi) {
    // The list is rebuilt each time: the associated or connected access point first, then app
    // groups, then other group owners, then the access points in range.
    final List<Object> hosts = new ArrayList<Object>();

    if (currentWifi != null && (currentWifi.getSupplicantState() == SupplicantState.ASSOCIATED
            || currentWifi.getSupplicantState() == SupplicantState.COMPLETED)) {
      if (shouldIncludeDevice(currentWifi)) {
        hosts.add(currentWifi);
      }
    }

    // App groups are removed from a copy of the caller's peerList (the manager hands its own list
    // again with each scan result) so the loop below cannot add them twice. The i-- revisits the
    // slot the next element shifted into.
    peerList = new ArrayList<WifiP2pDevice>(peerList);
    for (int i = 0; i < peerList.size(); i++) {
      WifiP2pDevice d = peerList.get(i);
      if (mManager.isAppGroup(d) && shouldIncludeDevice(d)) {
        hosts.add(d);
        peerList.remove(i);
        i--;
      }
    }

    for (WifiP2pDevice d : peerList) {
      if (d.isGroupOwner()) {
        if (shouldIncludeDevice(d)) {
          hosts.add(d);
        }
      }
    }
    hosts.addAll(accessPoints);

    // Posted to the main looper so the list is replaced and the adapter notified on the UI thread,
    // whichever thread delivered the update.
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        mHosts = hosts;
        notifyDataSetChanged();
      }
    });
  }

  /**
   * When connected entries are included, everything passes. Otherwise this device's own P2P entry
   * and the entry matching the connected device are dropped, compared by address only between
   * objects of the same type.
   */
  private boolean shouldIncludeDevice(Object o) {
    boolean shouldInclude = true;
    if (!mIncludeConnected) {
      if (o instanceof WifiP2pDevice && TextUtils.equals(((WifiP2pDevice) o).deviceAddress,
              mManager.getMyDevice().deviceAddress)) {
        shouldInclude = false;
      } else {
        if (mConnectedDevice instanceof WifiInfo && o instanceof WifiInfo) {
          WifiInfo connectedWifi = (WifiInfo) mConnectedDevice;
          WifiInfo wifi = (WifiInfo) o;
          if (TextUtils.equals(connectedWifi.getMacAddress(), wifi.getMacAddress())) {
            shouldInclude = false;
          }
        } else if (mConnectedDevice instanceof WifiP2pDevice && o instanceof WifiP2pDevice) {
          WifiP2pDevice connectedPeer = (WifiP2pDevice) mConnectedDevice;
          WifiP2pDevice peer = (WifiP2pDevice) o;
          if (TextUtils.equals(connectedPeer.deviceAddress, peer.deviceAddress)) {
            shouldInclude = false;
          }
        }
      }
    }
    return shouldInclude;
  }

  @Override
  public void onUserInfoUpdated(WifiP2pDevice device) {
    notifyDataSetChanged();
  }

  /**
   * Sets the device that we're currently connected to.
   * @param connectedDevice The device that we're currently connected to.
   */
  public void setConnectedDevice(Object connectedDevice) {
    // This has no effect when connected entries are included, or when the same reference is passed
    // again.
    if (mIncludeConnected || mConnectedDevice == connectedDevice) {
      return;
    }

    mConnectedDevice = connectedDevice;
    // Removes at most one entry, the first that fails the check, and sends no change notification.
    for (int i = 0; i < mHosts.size(); i++) {
      Object o = mHosts.get(i);
      if (!shouldIncludeDevice(o)) {
        mHosts.remove(i);
        break;
      }
    }
  }

}
