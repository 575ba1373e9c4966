/*
 * Tracks whether Wi-Fi, Wi-Fi Direct and soft AP links are usable (interface types 0, 1 and 2) and
 * reports changes to one ConnectivityListener. The constructor probes the platform once: a
 * "generic" brand prefix, and two optional WifiManager methods looked up by reflection. Those
 * flags decide which broadcasts the receiver subscribes to and which extra checks isAnyConnected
 * runs. setListener registers the receiver when the first non-null listener arrives and
 * unregisters it on null. The receiver turns broadcasts into onStateChanged(type, changeType)
 * calls, where changeType 0 means connected or enabled and 1 means disconnected or disabled. The
 * getters map a type to a fixed interface name and read its first non-loopback IPv4 address.
 */
package com.samsung.android.sdk.chord;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Locale;

/*
 * Interface types used throughout this class:
 * 0 = Wi-Fi, 1 = Wi-Fi Direct, 2 = Soft AP
 */
public class ConnectivityUtils {
	
	/*------------------------------/
	 * Constants
	/------------------------------*/
	private static final String TAG = "ConnectivityUtils";
	
	/**
	 * Static, so it is shared by every instance, and each constructor overwrites it from
	 * Build.BRAND; whichever instance was constructed last decides it for all.
	 */
	private static boolean	genericDevice = false;	
	public static boolean 	enabled = false;
	
	/*------------------------------/
	 * System Objects
	/------------------------------*/
	private Context 			context 			= null;
	/**
	 * Guards the receiver so it is never registered twice and never unregistered when it was not
	 * registered; it is only changed inside the synchronized setListener.
	 */
	private boolean				receiverRegistered 	= false;
	private ConnectivityListener listener 			= null;
	
	/**
	 * Set once in the constructor; when true, setListener adds the extra "OXYGEN" broadcast action
	 * and isAnyConnected also runs isIbssConnected.
	 */
	private boolean oxygenSupported = false;
	/**
	 * Set once in the constructor; when true, isAnyConnected also runs the reflection-based
	 * isWifiNetworkInfoConnected check.
	 */
	private boolean networkInfoSupported = false;
	
	/**
	 * Create Connectivity Utils.
	 * <br><br>
	 * This constructor detects a generic (emulator) device and the optional
	 * Wi-Fi features supported by the platform.
	 * 
	 * @param context		Application Context
	 */
	public ConnectivityUtils(Context context) {
		// Must be assigned before the two probes below, because both of them call
		// context.getSystemService.
		this.context = context;
		
		// Locale.US keeps the lowercasing independent of the device locale; for example, a BRAND
		// of "generic_x86" makes this true.
		genericDevice = Build.BRAND.toLowerCase(Locale.US).startsWith("generic");
		oxygenSupported = hasIbssSupport();
		networkInfoSupported = hasNetworkInfoSupport();
		Log.d(TAG, "ConnectivityUtils : E(" + genericDevice + ") O(" + oxygenSupported + ") S(" + networkInfoSupported + ")");
    }
	
	/*-----------------------------------------------/
	 * System Callback
	/-----------------------------------------------*/
	private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
		@Override
		public synchronized void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Drops the sticky broadcast that is replayed at registration time, so the listener
			// only hears about changes made after it subscribed.
			if (action == null || action.isEmpty() || isInitialStickyBroadcast())
				return;
			
			if (action.equals(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)) {
				NetworkInfo extraInfo = (NetworkInfo)intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
				if (extraInfo == null) {
					Log.d(TAG, "fail to extrainfo : " + action);
					return;
				}
				
				// Wi-Fi Direct is reported as type 1: 0 when connected, otherwise 1.
				if (extraInfo.isConnected())	{notifyStateChanged(1, 0);}
				else							{notifyStateChanged(1, 1);}
				
			} else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				NetworkInfo extraInfo = (NetworkInfo)intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				if (extraInfo == null) {
					Log.e(TAG, "fail to extrainfo : " + action);
					return;
				}
				
				// Only TYPE_WIFI info is considered. Intermediate states such as CONNECTING fall
				// through both branches, so they produce no callback.
				if (ConnectivityManager.TYPE_WIFI == extraInfo.getType()) {
					NetworkInfo.State extraState = extraInfo.getState();
					if (NetworkInfo.State.CONNECTED == extraState) {
						notifyStateChanged(0, 0);
					} else if (NetworkInfo.State.DISCONNECTED == extraState) {
						notifyStateChanged(0, 1);
					}
				}
				
			} else if (action.equals("android.net.wifi.WIFI_AP_STATE_CHANGED")) {
				// When the extra is absent the value is -1, which matches none of the checked
				// states, so no callback is made.
				int wifi_ap_state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
				// 3 and 13 are enabled states, 1 and 11 are disabled states
				if (wifi_ap_state == 3 || wifi_ap_state == 13) {
					notifyStateChanged(2, 0);
				} else if (wifi_ap_state == 1 || wifi_ap_state == 11) {
					notifyStateChanged(2, 1);
				}
			} else if (action.equals("android.net.wifi.LINK_CONFIGURATION_CHANGED")) {
				if (listener != null) {
					listener.onLinkConfigurationChanged();
				}
			} else if (action.equals(Intent.ACTION_SCREEN_ON)) {
				notifyScreenOn();
			} else if (action.equals("android.net.wifi.NETWORK_OXYGEN_STATE_CHANGE")) {
				NetworkInfo extraInfo = (NetworkInfo)intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				if (extraInfo == null) {
					Log.e(TAG, "fail to extrainfo : " + action);
					return;
				}
				
				if (extraInfo.isConnected()) {
					Log.d(TAG, "OXYGEN is connected!");
					// This broadcast is reported as type 0, the same as ordinary Wi-Fi, so the
					// listener cannot tell the two apart.
					notifyStateChanged(0, 0);
				} else {
					Log.d(TAG, "OXYGEN is disconnected!");
					notifyStateChanged(0, 1);
				}
			}
		}
	};
	
	/**
	 * A null listener unregisters the receiver. A non-null listener registers it only once, so
	 * replacing one listener with another only swaps the field. This method is synchronized on the
	 * same monitor as notifyStateChanged, so the listener is never swapped in the middle of a
	 * dispatch.
	 */
	public synchronized void setListener(ConnectivityListener listener) {
    	this.listener = listener;
    	
    	if (this.listener == null) {
    		if (receiverRegistered) {
    			context.unregisterReceiver(stateReceiver);
    		}
        	
        	receiverRegistered = false;
    	} else if (false == receiverRegistered) {
    		IntentFilter stateFilter = new IntentFilter();
        	stateFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        	stateFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        	stateFilter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
        	stateFilter.addAction("android.net.wifi.LINK_CONFIGURATION_CHANGED");
        	stateFilter.addAction(Intent.ACTION_SCREEN_ON);
        	// Only subscribed when the constructor probe found getWifiIBSSState.
        	if (oxygenSupported) {
            	stateFilter.addAction("android.net.wifi.NETWORK_OXYGEN_STATE_CHANGE");
        	}
        	
        	context.registerReceiver(stateReceiver, stateFilter);
        	
        	receiverRegistered = true;
    	}
    }
	
	/*-----------------------------------------------/
	 * Getters
	/-----------------------------------------------*/
    /**
     * Get name of specific interface type
     * 
     * @param type		Interface type
     * @return			Interface name (null is default)
     */
    public String getInterfaceName(int type) {
		// Returns null for an unknown type; getIp4Address treats null as "no interface".
		String name = null;
		
		// Checked before the type, so on a generic device every type, even an invalid one, maps to
		// "eth0".
		if (isGenericDevice()) {
			name = "eth0";
		} else if (0 == type) {
			name = "wlan0";
		} else if (1 == type) {
			name = "p2p-wlan0-0";
		} else if (2 == type) {
			name = "wlan0";
		} else {
			Log.w(TAG, TAG + ".getInterfaceName : invalid interface type (" + type + ")");
		}
		
		return name;
	}
	
	/**
	 * Check for specific interface type is available
	 * 
	 * @param type		Interface type
	 * @return			Availability
	 */
	public boolean isInterfaceAvailable(int type) {
		boolean result = false;
		
		// On a generic device, types 0 to 2 are reported available without asking the system at
		// all.
		if (isGenericDevice()) {
			if (0 > type || 2 < type) {
				Log.w(TAG, TAG + ".isAvailableInterfaceType : invalid interface type (" + type + ")");
			} else {
				result = true;
			}
		} else if (0 == type) {
			// Type 0 is available if any of the Wi-Fi checks in isAnyConnected succeeds, not only
			// the standard ConnectivityManager one.
			result = isAnyConnected();
		} else if (1 == type) {
			result = isWifiDirectConnected();
		} else if (2 == type) {
			result = isSoftApEnabled();
		} else {
			Log.w(TAG, TAG + ".isAvailableInterfaceType : invalid interface type (" + type + ")");
		}
		
		return result;
	}
	
	/**
	 * Get specific interface's IP4 address
	 * 
	 * @param type		Interface type
	 * @return			IP address, or an empty string
	 */
	public String getIp4Address(int type) {
		// The empty string is returned when the type is invalid, the interface is missing, no
		// non-loopback IPv4 address exists, or a SocketException occurs.
		String ip = "";
		
		try {
			String ifName = getInterfaceName(type);
	        NetworkInterface netif = (ifName == null) ? null : NetworkInterface.getByName(ifName);
	        if (netif != null) {
		        Enumeration<InetAddress> addrs = netif.getInetAddresses();
		        while (addrs.hasMoreElements()) {
		        	InetAddress addr = addrs.nextElement();
		        	// The first match wins, in the enumeration's own order; IPv6 and loopback
		        	// addresses are skipped.
		        	if (addr.isLoopbackAddress() == false && addr instanceof Inet4Address) {
		        		ip = addr.getHostAddress();
		        		break;
		        	}
		        }
	        }
		} catch (SocketException e) {
			Log.e(TAG, TAG + ".getIp4Address : " + e);
		}
		
		return ip;
	}
    
    
    /*------------------------------/
	 * Checker
	/------------------------------*/
    public boolean isGenericDevice() {
    	return genericDevice;
    }
	
	
	
    /*-----------------------------------------------/
	 * Internal - Low-level Connectivity Check
	/-----------------------------------------------*/
	private boolean isAnyConnected() {
		// Short-circuits: the reflection checks run only when their support flag is set and every
		// earlier check returned false.
		return (isWifiConnected() || (oxygenSupported && isIbssConnected()) || (networkInfoSupported && isWifiNetworkInfoConnected()));
	}
		
	private boolean isWifiConnected() {
		ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo	wifiInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		
		boolean result = false;
		if (wifiInfo == null) {
			Log.e(TAG, "Fail to get Wi-Fi info");
		} else {
			result = wifiInfo.isConnected();
		}
		
		return result;
	}
		
	private boolean isWifiDirectConnected() {
		ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// 13 is the Wi-Fi P2P network type
		NetworkInfo	wifiInfo = connMgr.getNetworkInfo(13);
		
		boolean result = false;
		if (wifiInfo == null) {
			Log.e(TAG, "Fail to get Wi-Fi Direct info");
		} else {
			result = wifiInfo.isConnected();
		}
		
		return result;
	}
		
	private boolean isSoftApEnabled() {
		WifiManager wifiMgr = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		
		Method method = null;
		try {
			// isWifiApEnabled is reached by reflection; if it is absent, soft AP is reported as
			// disabled.
			method = wifiMgr.getClass().getMethod("isWifiApEnabled");
		} catch (NoSuchMethodException e) {
			Log.w(TAG, TAG + ".isWifiApEnabled : " + e);
			return false;
		}
		
		boolean bResult = false;
		try {
			// The boxed result is cast and unboxed; any reflection failure below is logged and
			// ends in false.
			bResult = (Boolean) method.invoke(wifiMgr);
			if (true == bResult) {
				Log.w(TAG, TAG + ".isWifiApEnabled");
				return true;
			}
		} catch (IllegalArgumentException e) {
			Log.w(TAG, TAG + ".isWifiApEnabled : " + e);
		} catch (IllegalAccessException e) {
			Log.w(TAG, TAG + ".isWifiApEnabled : " + e);
		} catch (InvocationTargetException e) {
			Log.w(TAG, TAG + ".isWifiApEnabled : " + e);
		}
		
		return false;
	}
	
	
	
	/*------------------------------/
	 * Internal - Low-level Oxygen Check
	/------------------------------*/
	private boolean hasIbssSupport() {
		// Only checks whether the method exists; it is not invoked here.
		WifiManager wifiMgr = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		
		boolean result = false;
		try {
			wifiMgr.getClass().getMethod("getWifiIBSSState");
			result = true;
		} catch (NoSuchMethodException e) {
			Log.d(TAG, TAG + " : It is not supported");
		}
		
		return result;
	}
	
	public boolean isIbssConnected() {
		WifiManager wifiMgr = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);

		Method method = null;
		try {
			method = wifiMgr.getClass().getMethod("getWifiIBSSState");
		} catch (NoSuchMethodException e) {
			Log.d(TAG, TAG + " : It is not supported!");
			return false;
		}

		try {
			int status = (Integer) method.invoke(wifiMgr);
			// 3 means peers are connected
			if (3 == status) {
				// Beyond the state value, a non-null BSSID in the current connection info is also
				// required before reporting connected.
				final WifiInfo info = wifiMgr.getConnectionInfo();
				if (info != null && info.getBSSID() != null) {					
					Log.d(TAG, TAG + ".isSecFeature: enabled");
					return true;	
				}
			}
		} catch (IllegalArgumentException e) {
			Log.w(TAG, TAG + ".isSecFeature : IllegalArgumentException");
		} catch (IllegalAccessException e) {
			Log.w(TAG, TAG + ".isSecFeature : IllegalAccessException");
		} catch (InvocationTargetException e) {
			Log.w(TAG, TAG + ".isSecFeature : InvocationTargetException");
		}

		return false;
	}
	
	
	/*------------------------------/
	 * Internal - Low-level Network Info Check
	/------------------------------*/
	private boolean hasNetworkInfoSupport() {
		// Only checks whether a public no-argument getNetworkInfo exists on WifiManager; it is not
		// invoked here.
		WifiManager wifiMgr = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		
		boolean result = false;
		try {
			wifiMgr.getClass().getMethod("getNetworkInfo");
			result = true;
		} catch (NoSuchMethodException e) {
			Log.d(TAG, TAG + " : It is not supported2");
		}
		
		return result;
	}
	
	private boolean isWifiNetworkInfoConnected() {
		WifiManager wifiMgr = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);

		Method method = null;
		try {
			method = wifiMgr.getClass().getMethod("getNetworkInfo");
		} catch (NoSuchMethodException e) {
			Log.d(TAG, TAG + " : It is not supported2!");
			return false;
		}

		try {
			// Only isConnected() on the returned NetworkInfo decides the result.
			NetworkInfo info = (NetworkInfo) method.invoke(wifiMgr);
			if (info.isConnected()) {
				Log.d(TAG, TAG + ".isSecFeature: connected");
				return true;
			}
		} catch (IllegalArgumentException e) {
			Log.w(TAG, TAG + ".isSecFeature2 : IllegalArgumentException");
		} catch (IllegalAccessException e) {
			Log.w(TAG, TAG + ".isSecFeature2 : IllegalAccessException");
		} catch (InvocationTargetException e) {
			Log.w(TAG, TAG + ".isSecFeature2 : InvocationTargetException");
		}

		return false;
	}
	

	
	/*-----------------------------------------------/
	 * Internal - State Change
	/-----------------------------------------------*/
	private synchronized void notifyStateChanged(int type, int changeType) {
		if (listener != null) {
			listener.onStateChanged(type, changeType);
		}
	}
	
	private synchronized void notifyScreenOn() {
		if (listener != null) {
			Log.w(TAG, "notifyScreenOn if");
			listener.onScreenOn();
		}
	}
	
	/**
	 * Callbacks run on the thread that delivers the receiver's broadcasts; registerReceiver
	 * without a Handler uses the main thread.
	 */
	public interface ConnectivityListener {		
		public void onScreenOn();
		public void onStateChanged(int type, int changeType);
		public void onLinkConfigurationChanged();
	}
}
