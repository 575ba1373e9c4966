/*
 * Turns wifi state broadcasts into calls to one of five hook methods, which do nothing unless a
 * subclass overrides them. register subscribes the receiver to the wifi state change action and
 * returns the same receiver so the call can be chained.
 */
package com.samsung.ssl.wifidirectgroupmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

public abstract class WifiStateReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    // Broadcasts without the state extra are ignored entirely, so the UNKNOWN default below
    // applies only when the extra is present but unreadable as an int.
    if (intent.hasExtra(WifiManager.EXTRA_WIFI_STATE)) {
      int wifiState =
              intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
      switch (wifiState) {
        case WifiManager.WIFI_STATE_DISABLED:
          onWifiDisabled();
          break;
        case WifiManager.WIFI_STATE_DISABLING:
          onWifiDisabling();
          break;
        case WifiManager.WIFI_STATE_ENABLED:
          onWifiEnabled();
          break;
        case WifiManager.WIFI_STATE_ENABLING:
          onWifiEnabling();
          break;
        case WifiManager.WIFI_STATE_UNKNOWN:
          onWifiUnknownState();
          break;
        // Values other than the five known states trigger no hook.
        default:
          break;
      }
    }
  }

  protected void onWifiUnknownState() {

  }

  protected void onWifiEnabling() {

  }

  protected void onWifiEnabled() {

  }

  protected void onWifiDisabling() {

  }

  protected void onWifiDisabled() {

  }

  /**
   * Returns this so the caller can keep the receiver for a later unregisterReceiver on the same
   * context.
   */
  public WifiStateReceiver register(Context parent) {
    Context context = parent;
    context.registerReceiver(this, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
    return this;
  }
}
