/*
 * Wraps Wi-Fi Direct and ordinary Wi-Fi for an app. It finds nearby peers that run the same
 * package through DNS-SD service discovery, tracks the current P2P group, connects to peers or
 * access points, and reports one connection type to listeners. Platform broadcasts drive the flow:
 * peer changes lead to refresh and then setPeers, which keeps only devices that the DNS-SD
 * response listener put in mActiveDevices, and connection changes lead to onGroupChanged and
 * onConnectionChanged. The P2P channel and the Handler both use the main looper, so their
 * callbacks run on the main thread. start() must run before any method that uses mWifiManager.
 */
package com.samsung.ssl.wifidirectgroupmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.WifiP2pManager.ConnectionInfoListener;
import android.net.wifi.p2p.WifiP2pManager.GroupInfoListener;
import android.net.wifi.p2p.WifiP2pManager.PeerListListener;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WifiDirectGroupManager {
	public static final String	TAG = "WifiDirectGroupManager";
    
    /**
     * The connection state that onConnectionChanged reports and that getConnectionType returns;
     * Wifi means a normal access point link and WifiP2p means membership in a Wi-Fi Direct group.
     */
    public enum ConnectionType {
    	Disconnected,
    	Wifi,
    	WifiP2p
    }
    
    public interface OnPeersUpdatedListener {
    	void onPeersUpdated(List<WifiP2pDevice> peers, List<ScanResult> aps, WifiInfo wifiInfo);
    }
    
    public interface OnThisDeviceChangedListener {
    	void onThisDeviceChanged(WifiP2pDevice device);
    }
    
    protected interface OnGroupChangedListener {
    	void onGroupChanged(WifiP2pGroup group);
    }
    
    public interface OnConnectionChanged {
    	void onConnectionChanged(ConnectionType type);
    }
    
    public interface OnUserInfoUpdatedListener {
    	void onUserInfoUpdated(WifiP2pDevice device);
    }
    
    public interface OnWifiP2pEnabledListener {
    	void onWifiP2pEnabled(boolean enabled);
    }
    
    private Context 			mContext;
    private WifiP2pManager 		mManager;
    private boolean 		    mInitialize;
    private Channel 		    mChannel;
    private OnPeersUpdatedListener mOnPeersUpdatedListener;
    private OnThisDeviceChangedListener mOnThisDeviceChangedListener;
    private OnWifiP2pEnabledListener mOnWifiP2pEnabledListener;
    private OnGroupChangedListener mOnGroupChangedListener;
    private OnUserInfoUpdatedListener mOnUserInfoUpdatedListener;
    private WifiP2pDevice 		mDevice;
    private WifiP2pGroup 		mGroup;
	private Handler 			mHandler;
    private WifiStateReceiver   mWifiStateReceiver;
	private boolean             mStarted;
	private WifiManager         mWifiManager;
    /**
     * Rebuilds the access point list each time the system finishes a Wi-Fi scan; it is registered
     * in start() and unregistered in stop().
     */
    private final BroadcastReceiver mWifiScanReceiver = new BroadcastReceiver() {

	    @Override
	    public void onReceive(Context context, Intent intent) {
	        final String action = intent.getAction();
	        if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
	        	updateScanResults();
	        }
	    }
	};
    
    /**
     * Turns the P2P broadcasts registered through intentFilter into manager state and listener
     * calls; this-device updates are also stored in DeviceInfoManager so other code can look up
     * the local device.
     */
    private WifiDirectBroadcastReceiver mBroadcastReceiver = new WifiDirectBroadcastReceiver() {
		@Override
		public void onWifiP2pStateChanged(boolean enabled) {
			if (mOnWifiP2pEnabledListener != null) {
				mOnWifiP2pEnabledListener.onWifiP2pEnabled(enabled);
			}
		}
	
		@Override
		public void onThisDeviceChanged(WifiP2pDevice device, WifiP2pGroup group) {
			mDevice = device;
			DeviceInfoManager.getInstance(mContext).setMyDevice(mDevice);
			if (mOnThisDeviceChangedListener != null) {
				mOnThisDeviceChangedListener.onThisDeviceChanged(device);
			}
		}
	
		@Override
		public void onPeersChanged(WifiP2pDeviceList p2pDeviceList, WifiP2pGroup group) {
			// The broadcast's own peer list is ignored; refresh asks the manager again and routes
			// the answer through setPeers, so filtering happens in one place.
			refresh();
		}
	
		@Override
		public void onConnectionStateChanged(WifiP2pInfo p2pInfo, NetworkInfo networkInfo) {
			// Group details arrive asynchronously, so onGroupChanged runs later on the main
			// thread, not within this broadcast.
			if (networkInfo.isConnected()) {
				// We are connected with the other device, request connection
				// and group info
				mManager.requestConnectionInfo(mChannel, new ConnectionInfoListener() {
					@Override public void onConnectionInfoAvailable(final WifiP2pInfo info) {
						if (info.groupFormed && info.isGroupOwner) {
							// User is group owner
							// Do nothing at the moment
						} else if (info.groupFormed) {
							// User is not group owner
							// Do nothing at the moment
						}
					}
				});
				
				mManager.requestGroupInfo(mChannel, new GroupInfoListener() {
					
					@Override
					public void onGroupInfoAvailable(WifiP2pGroup group) {
						onGroupChanged(group);
					}
				});
			} else if (mLastType == ConnectionType.WifiP2p) {
				// Something caused us to disconnect, let the listeners know
				onConnectionChanged(ConnectionType.Disconnected);
				onGroupChanged(null);
			}
		}
	};
	private IntentFilter intentFilter = new IntentFilter();
    private final List<WifiP2pDevice> peers = new ArrayList<WifiP2pDevice>();
    private final List<ScanResult> aps = new ArrayList<ScanResult>();
	/**
	 * Keyed by device address, this holds peers that answered service discovery with a decodable
	 * instance name; setPeers and isAppGroup use it as the membership test, and
	 * onConnectionChanged empties it whenever the state becomes Disconnected.
	 */
	private final ConcurrentHashMap<String, WifiP2pDevice> mActiveDevices = new ConcurrentHashMap<String, WifiP2pDevice>();
	/**
	 * Set when this app is relying on normal Wi-Fi; isUsingWifi also requires a live Wi-Fi link,
	 * and any non-Wifi state reported through onConnectionChanged clears it.
	 */
	private boolean mIsUsingWifi = true;
	/**
	 * Starts as Wifi; onConnectionChanged updates it only when a connection listener is set and
	 * the type actually changes.
	 */
	private ConnectionType mLastType = ConnectionType.Wifi;
	private OnConnectionChanged mOnConnectionChanged;

	/**
	 * Only the application context is kept, so the manager can outlive the caller's activity.
	 */
	public WifiDirectGroupManager(Context context) {
        mContext = context.getApplicationContext();
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        
        mManager = (WifiP2pManager)context.getSystemService(Context.WIFI_P2P_SERVICE);
        mChannel = mManager.initialize(mContext, context.getMainLooper(), null);
        
        mHandler = new Handler(context.getMainLooper());
        
        // When Wi-Fi is connected the state starts as Wifi, and the asynchronous group query then
        // overrides it to WifiP2p if this device is already in a P2P group.
        if (isWifiConnected()) {
        	mLastType = ConnectionType.Wifi;
        	mIsUsingWifi = true;
        	mManager.requestGroupInfo(mChannel, new GroupInfoListener() {
				@Override
				public void onGroupInfoAvailable(final WifiP2pGroup group) {
					if (group != null) {
						mIsUsingWifi = false;
			        	mLastType = ConnectionType.WifiP2p;
					}
				}
			});
        }
	}
	
    /**
     * The first call registers the receivers, clears any pending P2P connect, starts service
     * discovery and loads the last scan results; every call, including later ones, asks for a new
     * Wi-Fi scan.
     */
    public synchronized void start()
    {
    	if ( ! mStarted)
    	{
    		mStarted = true;
    		mContext.registerReceiver(mWifiScanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    		mContext.registerReceiver(mBroadcastReceiver, intentFilter);
    		// When Wi-Fi is turned off, the connection listener is told directly that the state is
    		// Disconnected, without going through onConnectionChanged.
    		mWifiStateReceiver = new WifiStateReceiver() {
				
				@Override
				protected void onWifiDisabled() {
					mOnConnectionChanged.onConnectionChanged(ConnectionType.Disconnected);
				}
			}.register(mContext);
    		
    		mManager.cancelConnect(mChannel, null);
        	
        	discoverService();
        	
        	mWifiManager  = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
        	updateScanResults();
    	}
    	mWifiManager.startScan();
    }
    
    /**
     * Each receiver is unregistered in its own try block, so an IllegalArgumentException for a
     * receiver that is not registered does not stop the others from being removed.
     */
    public void stop()
    {
    	if (mStarted)
    	{
    		mStarted = false;
    		try {
    			mContext.unregisterReceiver(mBroadcastReceiver);
    		} catch (IllegalArgumentException e) {}
    		try {
    			mContext.unregisterReceiver(mWifiScanReceiver);
    		} catch (IllegalArgumentException e) {}
    		try {
    			mContext.unregisterReceiver(mWifiStateReceiver);
    		} catch (IllegalArgumentException e) {}
    	}
    }
    
    /**
     * Holds only after a group callback or broadcast has stored a non-null group, and clears when
     * leave succeeds or fails or when a disconnect is reported.
     */
    public boolean isInGroup() {
    	return mGroup != null;
    }
    
    public boolean isGroupOwner(final WifiP2pDevice peer) {
    	// Devices are compared by MAC address rather than by object, because the platform hands
    	// out new WifiP2pDevice instances for the same peer.
    	return mGroup != null && peer.deviceAddress.equals(mGroup.getOwner().deviceAddress);
    }
    
    /**
     * Runs a three-step chain in which each step continues whether the previous call succeeds or
     * fails: cancel any pending connect, leave the current group if there is one, then connect. If
     * the target already owns this device's group, nothing happens and connectionResult is never
     * called.
     */
    public void connect(final WifiP2pDevice device, final ActionListener connectionResult) {
    	if (!isGroupOwner(device)) {
    		mManager.cancelConnect(mChannel, new ActionListener() {
    			@Override
    			public void onFailure(int reason) {
    				connectPhaseTwo(device, connectionResult);
    			}
    			@Override
    			public void onSuccess() {
    				connectPhaseTwo(device, connectionResult);
    			}
    		});
    	}
    }
    
    private void connectPhaseTwo(final WifiP2pDevice device, final ActionListener connectionResult) {
		if (mGroup != null) {
    		mManager.removeGroup(mChannel, new ActionListener() {
    			@Override
    			public void onFailure(int reason) {
    				actuallyConnect(device, connectionResult);
    			}
    			@Override
    			public void onSuccess() {
    				actuallyConnect(device, connectionResult);
    			}
    		});
    	} else {
    		actuallyConnect(device, connectionResult);
    	}
    }
    
    private void actuallyConnect(final WifiP2pDevice device, final ActionListener connectionResult) {
    	WifiP2pConfig config = new WifiP2pConfig();
        config.deviceAddress = device.deviceAddress;
        // Push-button WPS, so the user confirms the connection on the peer's screen instead of
        // typing a PIN.
        config.wps.setup = WpsInfo.PBC;
        mManager.connect(mChannel, config, new ActionListener() {
			
			@Override
			public void onSuccess() {
				connectionResult.onSuccess();
			    // The peer list is re-read five seconds later in both outcomes, giving the
			    // platform time to update peer status after the attempt.
			    postRefresh(5 * 1000);
			}
			
			@Override
			public void onFailure(int reason) {
				connectionResult.onFailure(reason);
				postRefresh(5 * 1000);
			}
		});
    }
    
    /**
     * You may register a listener to retrieve peer updates.
     */
    public void setOnPeersUpdatedListener(final OnPeersUpdatedListener listener) {
    	mOnPeersUpdatedListener = listener;
    }
    
    /**
     * You may register a listener to retrieve this device updates.
     */
    public void setOnThisDeviceChangedListener(final OnThisDeviceChangedListener listener) {
    	mOnThisDeviceChangedListener = listener;
    }
    
    /**
     * You may register a listener to retrieve Wi-Fi P2P enabled state updates.
     */
    public void setOnWifiP2pEnabledListener(final OnWifiP2pEnabledListener listener) {
    	mOnWifiP2pEnabledListener = listener;
    }
    
    /**
     * You may register a listener to retrieve group updates.
     */
    public void setOnGroupChangedListener(final OnGroupChangedListener listener) {
    	mOnGroupChangedListener = listener;
    }
    
    /**
     * You may register a listener to retrieve user info.
     */
    public void setOnUserInfoUpdatedListener(final OnUserInfoUpdatedListener listener) {
    	mOnUserInfoUpdatedListener = listener;
    }
    
    /**
     * Maps the platform's peer status codes to fixed lowercase labels; any code outside the five
     * listed gives "unknown".
     */
    public static String getStatusString(final WifiP2pDevice peer) {
		String statusString;
		switch (peer.status) {
		case WifiP2pDevice.AVAILABLE: statusString = "available";break;
		case WifiP2pDevice.CONNECTED: statusString = "connected";break;
		case WifiP2pDevice.FAILED: statusString = "failed";break;
		case WifiP2pDevice.INVITED: statusString = "invited";break;
		case WifiP2pDevice.UNAVAILABLE: statusString = "unavailable";break;
		default: statusString = "unknown";break;
		}
		return statusString;
	}
    
    /**
     * Maps WifiP2pManager failure reasons to localized messages from resources; any other reason
     * gives an untranslated English text.
     */
    public static String getFailureString(final Context context, int reason) {
		String statusString;
		switch (reason) {
		case WifiP2pManager.ERROR: statusString = context.getResources().getString(R.string.wifi_p2p_had_an_error);break;
		case WifiP2pManager.BUSY: statusString = context.getResources().getString(R.string.wifi_p2p_is_busy);break;
		case WifiP2pManager.P2P_UNSUPPORTED: statusString = context.getResources().getString(R.string.wifi_p2p_is_unsupported);break;
		default:statusString = "Unknown error";
		}
		return statusString;
	}
	
	/**
	 * An ActionListener that only logs the result under a tag; subclasses call super first to keep
	 * that logging and then add their own handling.
	 */
	private class ActionStatus implements ActionListener {
		private String mTag;
		public ActionStatus(String tag) {
			mTag = tag;
		}
		@Override
		public void onSuccess() {
			Logging.Log(mTag + " success.");
		}

		@Override
		public void onFailure(int reason) {
			Logging.Log(mTag + " failed: " + reason);
			String message = getFailureString(mContext, reason);
		}
	}
	
    public void host() {
    	mManager.createGroup(mChannel, new ActionStatus("Leave group"));
    }
    
    public void leave() {
    	leave(false);
    }
    
    /**
     * Does nothing when already Disconnected. Otherwise it removes the group, and when forced or
     * when the last state was Wifi it also turns Wi-Fi off and back on. Finally it clears
     * mIsUsingWifi before reporting Disconnected, so onConnectionChanged cannot turn that report
     * back into Wifi.
     */
    private void leave(final boolean force) {
    	if (mLastType != ConnectionType.Disconnected) {
	    	mManager.removeGroup(mChannel, new ActionStatus("Leave group") {
				@Override
				public void onSuccess() {
					super.onSuccess();
					postRefresh(5 * 1000);
					// The group is cleared on failure as well, so local state never keeps a group
					// the platform refused to remove.
					mGroup = null;
				}
				@Override
				public void onFailure(int reason) {
					super.onFailure(reason);
					postRefresh(5 * 1000);
					mGroup = null;
				}
	    	});
	    	if (force || mLastType.equals(ConnectionType.Wifi)) {
	    		// A one-shot receiver: it is registered before Wi-Fi is turned off so that it sees
	    		// the disable event, turns Wi-Fi back on, and then unregisters itself.
	    		WifiStateReceiver receiver = new WifiStateReceiver() {
					@Override
					protected void onWifiDisabled() {
						turnOnWifi();
						mContext.unregisterReceiver(this);
					}
				};
				mContext.registerReceiver(receiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
				turnOffWifi();
	    	}
	    	mIsUsingWifi = false;
	    	onConnectionChanged(ConnectionType.Disconnected);
    	}
    }
    
    
    /**
     * The delayed refresh runs on the main looper handler, the same thread as the P2P callbacks.
     */
    public void postRefresh(int milliseconds) {
    	mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				refresh();
			}
		}, milliseconds);
    }
    
    public void refresh() {
    	mManager.requestPeers(mChannel, new PeerListListener() {
			@Override
			public void onPeersAvailable(WifiP2pDeviceList peerList) {
				setPeers(peerList.getDeviceList());
			}
		});
    }
    
    /**
     * Rebuilds the shared peers list, keeping only devices whose address is in mActiveDevices. For
     * example, if the platform reports three peers and only one answered service discovery, the
     * listener receives one peer. A non-empty platform list also starts a Wi-Fi scan, and the
     * scan-results receiver then sends a second update with fresh access points.
     */
    public void setPeers(final Collection<? extends WifiP2pDevice> collection) {
    	peers.clear();
    	for (WifiP2pDevice device : collection) {
    		if (mActiveDevices.containsKey(device.deviceAddress)) {
    			peers.add(device);
    		}
    	}
    	if (mOnPeersUpdatedListener != null) {
    		mOnPeersUpdatedListener.onPeersUpdated(peers, aps, getWifiInfo());
    	}
    	if (collection.size() == 0) {
    		Logging.Log("No devices found");
    	} else {
    		mWifiManager.startScan();
    	}
    }
    
    /**
     * The group is compared by reference, so any new group object from the platform counts as a
     * change and is passed to the listener. When this device owns the new group it re-advertises
     * its service. The connection type is then reported on every call, and when there is no group,
     * discovery restarts so peers can be found again.
     */
    private synchronized void onGroupChanged(final WifiP2pGroup group) {
    	if (group != mGroup) {
    		mGroup = group;
			if (mOnGroupChangedListener != null) {
				mOnGroupChangedListener.onGroupChanged(group);
			}
    		// This check reads mDevice's address when a group exists, so it depends on an earlier
    		// this-device broadcast having set mDevice.
    		if (isGroupOwner(mDevice)) {
    			startRegistration();
    		}
    	}
		if (!isInGroup()) {
			discoverService();
			onConnectionChanged(ConnectionType.Disconnected);
		} else {
	    	onConnectionChanged(ConnectionType.WifiP2p);
		}
    }
    
    /**
     * Local services are cleared first and the new one is added only in the success callback, so
     * at most one advertisement from this manager is registered at a time. If clearing fails,
     * nothing is advertised.
     */
    private void startRegistration() {
        mManager.clearLocalServices(mChannel, new ActionStatus("ClearLocalServices") {
			@Override
			public void onSuccess() {
				super.onSuccess();
			    // Create a string map containing information in key-value pairs.
			    Map<String, String> record = new HashMap<String, String>();
			    
			    DeviceInfoManager dim = DeviceInfoManager.getInstance(mContext);
			    
			    record.put("name", dim.getName().toString());
			    record.put("email", dim.getEmail().toString());
			    record.put("appname", mContext.getPackageName());
	
			    // Instance name is the Base64 of "email;name"
			    WifiP2pDnsSdServiceInfo serviceInfo = WifiP2pDnsSdServiceInfo.newInstance(Base64.encodeToString((dim.getEmail() + ";" + dim.getName()).getBytes(), Base64.DEFAULT), mContext.getPackageName()+"._tcp", record);

			    Logging.Log("Starting discovery service for other devices.");
			    mManager.addLocalService(mChannel, serviceInfo, new ActionListener() {
			        @Override
			        public void onSuccess() {
			            Logging.Log("Added local service.");
			        }
	
			        @Override
			        public void onFailure(int error) {
			        }
			    });
			}
		});

    }
    
    /**
     * Registers the DNS-SD listeners and starts service discovery.
     */
    public void discoverService() {

    	WifiP2pManager.DnsSdTxtRecordListener txtListener = new WifiP2pManager.DnsSdTxtRecordListener() {
    	    @Override
    	    public void onDnsSdTxtRecordAvailable(
    	            String fullDomain, Map<String, String> record, WifiP2pDevice device) {
        		Logging.Log("Service record available from " + device.deviceName + " with data: " + record);
        		// TXT records from other packages are ignored; only records whose appname equals
        		// this package name are stored against the device.
        		if (mContext.getPackageName().equals(record.get("appname"))) {
        	        DeviceInfoManager.getInstance(mContext).setServiceRecord(device, record);
        		}
    	    }
    	};
    	
    	WifiP2pManager.DnsSdServiceResponseListener servListener = new WifiP2pManager.DnsSdServiceResponseListener() {
    	    @Override
    	    public void onDnsSdServiceAvailable(String instanceName, String registrationType,
    	            WifiP2pDevice device) {
	    		try {
		    		
		    		// Base64.decode throws IllegalArgumentException on malformed input, which the
		    		// catch below logs as a possibly incompatible peer.
		    		instanceName = new String(Base64.decode(instanceName, Base64.DEFAULT));
		    		Logging.Log("Service record available from " + instanceName);
		    		
	    	        if (mOnUserInfoUpdatedListener != null) {

	    	    	    DeviceInfoManager dim = DeviceInfoManager.getInstance(mContext);
	    	    	    // The limit of 2 splits only at the first semicolon, so an instance
	    	    	    // decoding to "a;b;c" gives email "a" and name "b;c"; a name with no
	    	    	    // semicolon leaves the stored values unchanged.
	    	    	    String[] instance = instanceName.split(";", 2);
	    	    	    if (instance.length > 1) {
			    		    dim.setEmail(device, instance[0]);
			    		    dim.setName(device, instance[1]);
	    	    	    }
	    	        	
	    	        	// Peers are added to mActiveDevices only inside this listener check, so
	    	        	// with no user-info listener set, setPeers filters out every peer.
	    	        	mActiveDevices.put(device.deviceAddress, device);
	        			mOnUserInfoUpdatedListener.onUserInfoUpdated(device);
			    		refresh();
	    	        }
	    		} catch (IllegalArgumentException e) {
	    			Logging.LogW("Possible incompatible peer: " + instanceName + "@" + device.deviceName);
	    		}
    	    }
    	};
    	
    	// The response listeners must be set and the service request added before
    	// discoverServices, or responses have no handler.
    	mManager.setDnsSdResponseListeners(mChannel, servListener, txtListener);
        WifiP2pDnsSdServiceRequest serviceRequest = WifiP2pDnsSdServiceRequest.newInstance(mContext.getPackageName()+"._tcp");
        mManager.addServiceRequest(mChannel, serviceRequest, new ActionListener() {

			@Override
			public void onFailure(int arg0) {
			}

			@Override
			public void onSuccess() {
			}
        	
        });
        mManager.discoverServices(mChannel, new ActionStatus("Service discovery"));
    }

	/**
	 * After enabling Wi-Fi it restarts service discovery, since discovery requires the radio to be
	 * on.
	 */
	public void turnOnWifi() {
    	WifiManager wm = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
		if (!wm.isWifiEnabled()) {
			wm.setWifiEnabled(true);
		}
		discoverService();
	}

	public void turnOffWifi() {
    	WifiManager wm = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
		if (wm.isWifiEnabled()) {
			wm.setWifiEnabled(false);
		}
	}
	
	/**
	 * Restarts discovery, then shows a popup with the device list. Each selection calls the list's
	 * default handling first, then dismisses the popup, then forwards the choice to the optional
	 * listener.
	 */
	public void showConnectionPopup(final Context context, View targetView, final DeviceActionListener listener) {
		discoverService();
	    StyledPopupWindow window = new StyledPopupWindow(context);
	    window.setContentView(R.layout.wifi_direct_device_list);
	    final StyledPopupWindow finalWindow = window;
	    
		new DeviceListManager(this, window.findViewById(R.id.root)) {
			 
			@Override
            protected void onWifiSelected(WifiInfo item) {
	            super.onWifiSelected(item);
		    	finalWindow.dismiss();
		    	if (listener != null) {
		    		listener.onWifiSelected(item);
		    	}
            }

			@Override
            protected void onScanResultSelected(ScanResult item) {
	            super.onScanResultSelected(item);
		    	finalWindow.dismiss();
		    	if (listener != null) {
		    		listener.onScanResultSelected(item);
		    	}
            }

			@Override
	        protected void onWifiP2pDeviceSelected(WifiP2pDevice item) {
		        super.onWifiP2pDeviceSelected(item);
		    	finalWindow.dismiss();
		    	if (listener != null) {
		    		listener.onWifiP2pDeviceSelected(item);
		    	}
	        }

			@Override
	        public void onLeaveButtonClick() {
		        super.onLeaveButtonClick();
		    	finalWindow.dismiss();
		    	if (listener != null) {
		    		listener.onLeaveButtonClick();
		    	}
	        }

			@Override
	        public void onHostButtonClick() {
		        super.onHostButtonClick();
		    	finalWindow.dismiss();
		    	if (listener != null) {
		    		listener.onHostButtonClick();
		    	}
	        }
	    	
	    };
		window.show(targetView);
	}

	public WifiP2pDevice getMyDevice() {
		return mDevice;
	}

	public boolean isMe(WifiP2pDevice device) {
		// Compares by MAC address; it needs mDevice to have been set by a this-device broadcast.
		return mDevice.deviceAddress.equals(device.deviceAddress);
	}

	public void cancelConnect() {
		mManager.cancelConnect(mChannel, null);
	}
	
	/**
	 * When the state is not already Wifi, it leaves any P2P group without toggling Wi-Fi (force is
	 * false and the state is not Wifi), then reports Wifi only if a Wi-Fi link is actually up.
	 * Otherwise the state stays Disconnected.
	 */
	public void connectToWifi() {
		if (mLastType != ConnectionType.Wifi) {
			leave(false);
			mIsUsingWifi = isWifiConnected();
			if (mIsUsingWifi) {
				onConnectionChanged(ConnectionType.Wifi);
			}
		}
	}
	
	/**
	 * connectToAP runs on a new background thread with no passkey, so it only fills in a key for
	 * networks whose config accepts null.
	 */
	public void connect(final ScanResult item) {
		new Thread() {
			public void run() {
				connectToAP(item.SSID, null);
			};
		}.start();
	}
	
	public void connectToAP(String ssid, String passkey) {
		Log.i(TAG, "* connectToAP");
		WifiConfiguration wifiConfig = new WifiConfiguration();
		String networkSSID = ssid;
		String networkPass = passkey;
		List<ScanResult> apsCopy;
		// The list is copied under the same lock that updateScanResults holds while rebuilding
		// aps, so the loop never sees a list that is being cleared. Because aps keeps one entry
		// per SSID, at most one result matches.
		synchronized (this) {
			apsCopy = new ArrayList<ScanResult>(aps);
		}
		for (ScanResult result : apsCopy) {
			if (result.SSID.equals(networkSSID)) {
				String securityMode = getScanResultSecurity(result);
				if (securityMode.equalsIgnoreCase("OPEN")) {
					// WifiConfiguration expects a text SSID and passphrase wrapped in double
					// quotes; without the quotes the strings would be read as hex.
					wifiConfig.SSID = "\"" + networkSSID + "\"";
					wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
					int res = mWifiManager.addNetwork(wifiConfig);
					Log.d(TAG, "# add Network returned " + res);
					boolean b = mWifiManager.enableNetwork(res, true);
					Log.d(TAG, "# enableNetwork returned " + b);
					mWifiManager.setWifiEnabled(true);
				} else if (securityMode.equalsIgnoreCase("WEP")) {
					wifiConfig.SSID = "\"" + networkSSID + "\"";
					wifiConfig.wepKeys[0] = networkPass != null ? "\"" + networkPass + "\"" : null;
					wifiConfig.wepTxKeyIndex = 0;
					wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
					wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
					int res = mWifiManager.addNetwork(wifiConfig);
					Log.d(TAG, "### 1 ### add Network returned " + res );
					boolean b = mWifiManager.enableNetwork(res, true);
					Log.d(TAG, "# enableNetwork returned " + b );
					mWifiManager.setWifiEnabled(true);
				} else {
				wifiConfig.SSID = "\""+networkSSID+"\"";
				wifiConfig.preSharedKey = networkPass != null ? "\""+networkPass+"\"" : null;
				wifiConfig.hiddenSSID = true;
				wifiConfig.status = WifiConfiguration.Status.ENABLED;
				wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
				wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
				wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
				wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
				wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
				wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
				wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
				int res = mWifiManager.addNetwork(wifiConfig);
				Log.d(TAG, "### 2 ### add Network returned " + res );
				mWifiManager.enableNetwork(res, true);
				mWifiManager.saveConfiguration();
				mWifiManager.setWifiEnabled(true);
				mWifiManager.reconnect();
				}
			}
		}
	}
	
	/**
	 * Modes are checked from last to first, so EAP takes precedence over PSK and PSK over WEP. For
	 * example, capabilities "[WPA2-PSK-CCMP][ESS]" give "PSK", and a string containing none of the
	 * three gives "OPEN".
	 */
	public String getScanResultSecurity(ScanResult scanResult) {
		Log.i(TAG, "* getScanResultSecurity");
	    final String cap = scanResult.capabilities;
	    final String[] securityModes = { "WEP", "PSK", "EAP" };
	    for (int i = securityModes.length - 1; i >= 0; i--) {
	        if (cap.contains(securityModes[i])) {
	            return securityModes[i];
	        }
	    }
	    return "OPEN";
	}

	/**
	 * Keeps the first scan result for each SSID and drops results with a null SSID. Two access
	 * points both named "Lab" appear once, as whichever one the scan listed first. The method is
	 * synchronized so connectToAP can copy aps safely.
	 */
	private synchronized void updateScanResults() {
		aps.clear();
		HashSet<String> ssid = new HashSet<String>();
        List<ScanResult> scanResults = mWifiManager.getScanResults();
        for (ScanResult result : scanResults)
        {
            if (result.SSID != null ){
            	if ( !ssid.contains(result.SSID) ) {
            		ssid.add(result.SSID);
            	 	aps.add(result);
            	}
            }
        }
        if (mOnPeersUpdatedListener!=null)
            mOnPeersUpdatedListener.onPeersUpdated(peers, aps, mWifiManager.getConnectionInfo());
	}

	public void setOnConnectionChanged(OnConnectionChanged onConnectionChanged) {
		mOnConnectionChanged = onConnectionChanged;
	}
	
	/**
	 * A Wifi request becomes Disconnected unless Wi-Fi is connected and in use, and any other type
	 * clears mIsUsingWifi. For example, with the last state WifiP2p and mIsUsingWifi false,
	 * passing Wifi reports Disconnected, stores it, and empties mActiveDevices. Repeated identical
	 * types do not notify the listener.
	 */
	protected void onConnectionChanged(ConnectionType type) {
		if (type == ConnectionType.Wifi) {
			if (isUsingWifi()) {
				type = ConnectionType.Wifi;
			} else {
				type = ConnectionType.Disconnected;
			}
		} else {
			mIsUsingWifi = false;
		}
		if (mOnConnectionChanged != null && type != mLastType) {
			mLastType = type;
			mOnConnectionChanged.onConnectionChanged(type);
		}
		if (ConnectionType.Disconnected == mLastType) {
			mActiveDevices.clear();
		}
	}

	public ConnectionType getConnectionType() {
		return mLastType;
	}

	public WifiP2pGroup getGroup() {
		return mGroup;
	}

	public boolean isWifiConnected() {
        // Asks ConnectivityManager for the Wi-Fi network's state, which reflects an actual
        // association rather than whether the radio is on.
        ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return mWifi.isConnected();
	}
	
	public boolean isUsingWifi() {
		return isWifiConnected() && mIsUsingWifi;
	}
	
	public WifiInfo getWifiInfo() {
    	return mWifiManager.getConnectionInfo();
	}

	public boolean isGroupOwner() {
		return isGroupOwner(getMyDevice());
	}
	
	/**
	 * True only for peers that answered service discovery with a decodable instance name while a
	 * user-info listener was set, and only until the next Disconnected state.
	 */
	public boolean isAppGroup(WifiP2pDevice peer) {
		return mActiveDevices.containsKey(peer.deviceAddress);
	}

	/**
	 * These setters store values keyed by the current group's owner device, so a group must exist
	 * when they are called.
	 */
	public void setGroupOwnerName(String name) {
		DeviceInfoManager.getInstance(mContext).setName(getGroup().getOwner(), name);
	}

	public void setGroupOwnerEmail(String email) {
		DeviceInfoManager.getInstance(mContext).setEmail(getGroup().getOwner(), email);
	}

	public void setGroupOwnerBitmap(Bitmap bitmap) {
		DeviceInfoManager.getInstance(mContext).setBitmap(getGroup().getOwner(), bitmap);
	}

	/**
	 * Stores values against the local device, which is known only after a this-device broadcast.
	 */
	public void setMyName(String name) {
		DeviceInfoManager.getInstance(mContext).setName(mDevice, name);
	}
	
	public void setMyBitmap(Bitmap bitmap) {
		DeviceInfoManager.getInstance(mContext).setBitmap(mDevice, bitmap);
	}
}
