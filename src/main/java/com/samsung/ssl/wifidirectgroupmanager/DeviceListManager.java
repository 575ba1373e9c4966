/*
 * Binds a Wi-Fi Direct group manager to a list screen. The constructor wires the host, leave and
 * cancel buttons, the connected-details panel, and a list adapter whose rows are P2P devices, the
 * current Wi-Fi connection or scan results. Every adapter refresh first recomputes the connected
 * item and then the button and panel visibility, so a group change reported by the manager reaches
 * updateVisibility through notifyDataSetChanged. Tapping a P2P device runs connect, which retries
 * on failure and, on success, shows a 30-second countdown in the details row until a group forms
 * or the attempt is cancelled. The button and selection hooks are empty here, and subclasses can
 * override them.
 */
package com.samsung.ssl.wifidirectgroupmanager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

public class DeviceListManager {

	private WifiDirectGroupManager mManager;
	/**
	 * Device of a pending connect attempt. While it is non-null, updateVisibility shows the cancel
	 * state and fillInDetails shows the countdown text. It is cleared on failure, on cancel, when
	 * a group is passed in, or when a timer tick finds the manager already in a group.
	 */
	private WifiP2pDevice mConnectingDevice;
	private DeviceInfoManager mDevInfo;
	private Context mContext;
	private WifiDirectHostAdapter mAdapter;
	private View mHostButton;
	private View mLeaveButton;
	private ListView mListView;
	private boolean mIsUsingWifi;
	private View mDetailsView;
	private View mProgress;
	private View mCancel;
	/**
	 * Seconds shown in the connecting text. connect resets it to 30, and each timer tick lowers it
	 * by one while no group has formed.
	 */
	private int mTimeout;
	/**
	 * Holds at most one countdown, because stopConnectTimer cancels the old timer before a new one
	 * is stored.
	 */
	private CountDownTimer mConnectTimer;

	public DeviceListManager(WifiDirectGroupManager manager, View window) {
		mContext = window.getContext();
		mManager = manager;
		mDevInfo = DeviceInfoManager.getInstance(mContext);
		// A group change only triggers an adapter refresh, and the overridden notifyDataSetChanged
		// does the real state update.
		manager.setOnGroupChangedListener(new WifiDirectGroupManager.OnGroupChangedListener() {
			@Override
			public void onGroupChanged(WifiP2pGroup group) {
				mAdapter.notifyDataSetChanged();
			}
		});
		mHostButton = window.findViewById(R.id.host);
		mHostButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The host request is issued before the hook runs, while the leave button runs its
				// hook before calling leave.
				mManager.host();
				onHostButtonClick();
			}
		});

		mLeaveButton = window.findViewById(R.id.leave);
		mLeaveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onLeaveButtonClick();
				mManager.leave();
			}
		});

		mListView = (ListView) window.findViewById(R.id.groups);
		mAdapter = new WifiDirectHostAdapter(manager, false) {
			@SuppressLint("InflateParams")
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = LayoutInflater.from(mContext).inflate(R.layout.details_layout, null);
				}
				// If getItem throws IndexOutOfBoundsException, it is swallowed, and the row is
				// returned holding whatever it showed before.
				try {
					Object item = getItem(position);
					if (item instanceof WifiP2pDevice) {
						WifiP2pDevice device = (WifiP2pDevice) item;
						fillInDetails(convertView, device);
					} else if (item instanceof WifiInfo) {
						fillInDetails(convertView, (WifiInfo) item);
					} else if (item instanceof ScanResult) {
						fillInDetails(convertView, (ScanResult) item);
					}
				} catch (IndexOutOfBoundsException e) {
				}
				return convertView;
			}

			// The order matters: the adapter learns the connected item first, the buttons and
			// panel then follow the manager's current group, and only then are the rows redrawn.
			@Override
			public void notifyDataSetChanged() {
				updateConnectedDevice();
				updateVisibility(mManager.getGroup());
				super.notifyDataSetChanged();
			}
		};
		mCancel = window.findViewById(R.id.cancel);
		mCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelConnect();
			}
		});
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// P2P devices go through the local connect, starting at tries 0, so they get
				// retries and the countdown. The other two item types call the manager directly.
				Object item = mAdapter.getItem(position);
				if (item instanceof WifiP2pDevice) {
					connect((WifiP2pDevice) item, 0);
					onWifiP2pDeviceSelected((WifiP2pDevice) item);
				} else if (item instanceof ScanResult) {
					mManager.connect((ScanResult) item);
					onScanResultSelected((ScanResult) item);
				} else if (item instanceof WifiInfo) {
					mManager.connectToWifi();
					onWifiSelected((WifiInfo) item);
				}
			}
		});

		mDetailsView = window.findViewById(R.id.connected_layout);
		mDetailsView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The panel's priority is: as group owner it shows your own device, as a member it
				// shows the group owner, and on plain Wi-Fi it shows the current WifiInfo.
				// Otherwise a tap does nothing.
				if (mManager.isGroupOwner()) {
					onWifiP2pDeviceSelected(mManager.getMyDevice());
				} else if (mManager.isInGroup()) {
					onWifiP2pDeviceSelected(mManager.getGroup().getOwner());
				} else if (mManager.isUsingWifi()) {
					onWifiSelected(mManager.getWifiInfo());
				}
			}
		});

		mProgress = window.findViewById(R.id.progress);
	}

	/**
	 * tries counts the failed attempts so far. Any running countdown is stopped before the new
	 * attempt is recorded.
	 */
	private void connect(final WifiP2pDevice device, final int tries) {
		stopConnectTimer();
		mConnectingDevice = device;
		mTimeout = 30;
		mManager.connect(device, new WifiP2pManager.ActionListener() {
			@Override
			public void onFailure(int reason) {
				mConnectingDevice = null;
				// Starting from 0, the failures at tries 0 to 7 each retry after a fresh
				// discovery. The failure at tries 8 shows the toast instead, so there are nine
				// attempts in all.
				if (tries < 8) {
					Log.d("WifiDirectGroupManager", "Failed to connect retrying...");
					discover();
					connect(device, tries + 1);
				} else {
					Toast.makeText(mContext, WifiDirectGroupManager.getFailureString(mContext, reason), Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onSuccess() {
				updateVisibility(null);
				discover();
				stopConnectTimer();
				// The timer runs 30000 ms with ticks roughly every 1000 ms, so mTimeout counts
				// down from 30 in step with the display. onFinish cancels the attempt if no group
				// has formed by then.
				mConnectTimer = new CountDownTimer(30 * 1000, 1000) {

					@Override
					public void onTick(long millisUntilFinished) {
						if (!mManager.isInGroup()) {
							mTimeout--;
							updateVisibility(null);
						} else {
							mConnectingDevice = null;
						}
					}

					@Override
					public void onFinish() {
						if (!mManager.isInGroup()) {
							cancelConnect();
							updateVisibility(null);
						}
					}
				}.start();
			}
		});
	}

	/**
	 * The timer is stopped first, so its onFinish cannot cancel again after this explicit cancel.
	 * Discovery then restarts so the list refills.
	 */
	private void cancelConnect() {
		stopConnectTimer();
		mManager.cancelConnect();
		discover();
		mConnectingDevice = null;
	}

	private void stopConnectTimer() {
		if (mConnectTimer != null) {
			mConnectTimer.cancel();
			mConnectTimer = null;
		}
	}

	/**
	 * The progress spinner is refreshed before the service discovery request is made.
	 */
	private void discover() {
		updateProgressVisibility();
		mManager.discoverService();
	}

	public void onHostButtonClick() {

	}

	public void onLeaveButtonClick() {

	}

	/**
	 * The connection type picks the item the adapter marks as connected. For WifiP2p that item is
	 * the group owner.
	 */
	private void updateConnectedDevice() {
		switch (mManager.getConnectionType()) {
		case Wifi:
			mAdapter.setConnectedDevice(mManager.getWifiInfo());
			break;
		case WifiP2p:
			mAdapter.setConnectedDevice(mManager.getGroup().getOwner());
			break;
		default:
			mAdapter.setConnectedDevice(null);
			break;
		}
	}

	/**
	 * There are four display states: Wi-Fi in use, in a P2P group, pending (a group was passed in
	 * but not yet joined, or a connect attempt is under way), and idle with only the host button.
	 * The connect path passes null, so during the countdown only mConnectingDevice drives the
	 * pending state.
	 */
	public void updateVisibility(WifiP2pGroup group) {
		updateProgressVisibility();

		if (mManager.isUsingWifi()) {
			mLeaveButton.setVisibility(View.VISIBLE);
			mHostButton.setVisibility(View.GONE);
			mCancel.setVisibility(View.GONE);
			mDetailsView.setVisibility(View.VISIBLE);
			fillInDetails(mDetailsView, mManager.getWifiInfo());
		} else {
			if (mManager.isInGroup()) {
				mLeaveButton.setVisibility(View.VISIBLE);
				mHostButton.setVisibility(View.GONE);
				mCancel.setVisibility(View.GONE);
				mDetailsView.setVisibility(View.VISIBLE);
			} else if ((group != null && !mManager.isInGroup()) || mConnectingDevice != null) {
				mLeaveButton.setVisibility(View.GONE);
				mHostButton.setVisibility(View.GONE);
				mCancel.setVisibility(View.VISIBLE);
				mDetailsView.setVisibility(View.VISIBLE);
			} else {
				mLeaveButton.setVisibility(View.GONE);
				mHostButton.setVisibility(View.VISIBLE);
				mCancel.setVisibility(View.GONE);
				mDetailsView.setVisibility(View.GONE);
			}
			// A group that is passed in takes over from the pending device and fills the panel
			// with its owner.
			if (group != null) {
				mConnectingDevice = null;
				fillInDetails(mDetailsView, group.getOwner());
			} else if (mConnectingDevice != null) {
				fillInDetails(mDetailsView, mConnectingDevice);
			}
		}
	}

	/**
	 * The spinner shows only while the list is empty and this device is not hosting.
	 */
	private void updateProgressVisibility() {
		mProgress.setVisibility(mAdapter.getCount() == 0 && !mManager.isGroupOwner() ? View.VISIBLE : View.GONE);
	}

	protected void onWifiSelected(WifiInfo item) {
	}

	protected void onScanResultSelected(ScanResult item) {
	}

	protected void onWifiP2pDeviceSelected(WifiP2pDevice item) {
	}

	/**
	 * A group owner always shows its own device, whatever device is passed in. The title uses the
	 * stored name, or deviceName when the stored name is empty. The subtitle's status text takes
	 * precedence in this order: countdown, then hosting, then connected. The icon takes precedence
	 * in this order: bitmap, then photo URI, then the default icon.
	 */
	private void fillInDetails(View convertView, WifiP2pDevice device) {
		TextView tv = (TextView) convertView.findViewById(R.id.name);
		if (mManager.isGroupOwner()) {
			device = mManager.getMyDevice();
		}
		CharSequence name = mDevInfo.getName(device);
		if (name.length() == 0) {
			name = device.deviceName;
		}
		boolean join = false;
		if (mManager.isInGroup()) {
			tv.setText(name);
		} else {
			tv.setText(mContext.getString(R.string.join, name));
			join = true;
		}
		tv = (TextView) convertView.findViewById(R.id.email);
		// Example: stored name "Kitchen" with deviceName "Galaxy" while not in a group gives "Join
		// via Kitchen's Galaxy".
		if (join && !name.equals(device.deviceName)) {
			tv.setText("Join via " + name + "'s " + device.deviceName);
		} else {
			tv.setText(name);
		}
		if (mConnectingDevice != null) {
			tv.setText(mContext.getString(R.string.connecting_timeout, mTimeout));
		} else if (mManager.isGroupOwner()) {
			tv.setText(mContext.getString(R.string.hosting, device.deviceName));
		} else if (mManager.isInGroup()) {
			tv.setText(mContext.getString(R.string.connected_to_ap, device.deviceName));
		}
		ImageView iv = (ImageView) convertView.findViewById(R.id.icon);
		Uri uri = mDevInfo.getPhoto(device);
		Bitmap bm = mDevInfo.getBitmap(device);
		if (bm != null) {
			iv.setImageBitmap(bm);
		} else if (uri != null) {
			iv.setImageURI(uri);
		} else {
			iv.setImageResource(R.drawable.ic_user_icon);
		}
	}

	/**
	 * The scan result's capabilities string is used as the subtitle.
	 */
	private void fillInDetails(View convertView, ScanResult device) {
		TextView tv = (TextView) convertView.findViewById(R.id.name);
		tv.setText(mContext.getString(R.string.join, device.SSID));
		TextView tv1 = (TextView) convertView.findViewById(R.id.email);
		tv1.setText(device.capabilities);
		ImageView iv = (ImageView) convertView.findViewById(R.id.icon);
		iv.setImageResource(R.drawable.ic_wifi_ap);
	}

	private void fillInDetails(View convertView, WifiInfo device) {
		TextView tv = (TextView) convertView.findViewById(R.id.name);
		TextView subtext = (TextView) convertView.findViewById(R.id.email);
		String ssid = device.getSSID();
		// strip the surrounding quotes
		if (ssid != null && ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
			// For example, "\"Lab\"" has length 5, and substring(1, 4) gives Lab. The length check
			// stops a lone quote character from being cut.
			ssid = ssid.substring(1, ssid.length() - 1);
		}
		// The wording depends on whether Wi-Fi is in use: connected-to text when it is, and a join
		// prompt with the bare SSID when it is not.
		if (mManager.isUsingWifi()) {
			tv.setText(R.string.local_group);
			subtext.setText(mContext.getString(R.string.connected_to_ap, ssid));
		} else {
			tv.setText(mContext.getString(R.string.join, mContext.getString(R.string.local_group)));
			subtext.setText(ssid);
		}
		ImageView iv = (ImageView) convertView.findViewById(R.id.icon);
		iv.setImageResource(R.drawable.ic_wifi_ap);
	}
}
