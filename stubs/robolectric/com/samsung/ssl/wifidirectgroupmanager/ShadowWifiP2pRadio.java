/*
 * The radio's state is static, so every WifiP2pManager and channel in a test shares one group, one
 * device and one peer list; switchOn rebuilds all of it the first time any entry point runs under
 * a new application, and group changes and listener answers the radio adds run as posts to the
 * main looper.
 */
package com.samsung.ssl.wifidirectgroupmanager;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pServiceRequest;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the phone's Wi-Fi Direct radio. Robolectric's ShadowWifiP2pManager answers the requests (success,
 * or the failure set with setNextActionFailure) and keeps the group and connection info; this radio adds what the
 * device does beyond that: it is switched on with this phone's P2P device, a group forms when createGroup or a
 * connect to a peer in range succeeds and ends on removeGroup, and each change goes out as the platform's sticky
 * WIFI_P2P_* broadcasts with their extras. Peers in range are set by the test (addPeer); they answer service
 * discovery with the service they advertise. Other requests succeed and do nothing.
 */
@Implements(WifiP2pManager.class)
public class ShadowWifiP2pRadio extends ShadowWifiP2pManager {
    /** One radio per phone: a new application (a new test) is a phone just switched on. */
    private static Application phone;
    private static WifiP2pDevice me;
    private static WifiP2pGroup group;
    private static WifiP2pInfo info;
    private static final List<WifiP2pManager.Channel> channels = new ArrayList<>();
    private static final Map<WifiP2pManager.Channel, Object[]> dnsSdListeners = new HashMap<>();
    private static final Map<String, Peer> peers = new LinkedHashMap<>();

    /**
     * Posts to the main looper whatever looper was passed to initialize, where the platform
     * delivers a channel's callbacks on that channel's looper.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * A phone in range whose radio advertises a service (as the app registers it: instance name, service type,
     * TXT record); it joins a group when this phone connects to it, as owner.
     */
    public static void addPeer(WifiP2pDevice device, String instanceName, String serviceType, Map<String, String> record) {
        switchOn();
        peers.put(device.deviceAddress, new Peer(device, instanceName, serviceType, record));
        Intent intent = new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        intent.putExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST, peerList());
        phone.sendBroadcast(intent);
    }

    public static WifiP2pDevice thisDevice() {
        switchOn();
        return new WifiP2pDevice(me);
    }

    private static void switchOn() {
        if (phone == RuntimeEnvironment.getApplication()) return;
        phone = RuntimeEnvironment.getApplication();
        channels.clear();
        dnsSdListeners.clear();
        peers.clear();
        group = null;
        info = new WifiP2pInfo();
        String id = Settings.Secure.getString(phone.getContentResolver(), Settings.Secure.ANDROID_ID);
        me = new WifiP2pDevice();
        me.deviceName = "Android_" + (id == null ? "0000" : id.substring(0, 4));
        int hash = id == null ? 0 : id.hashCode();
        me.deviceAddress = String.format("02:00:%02x:%02x:%02x:%02x", hash >>> 24, (hash >> 16) & 0xff, (hash >> 8) & 0xff, hash & 0xff);
        me.status = WifiP2pDevice.AVAILABLE;
        Intent state = new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        state.putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_ENABLED);
        phone.sendStickyBroadcast(state);
        announce();
    }

    /** The group (or none) is now what every channel reads, and goes out with this device's state. */
    private void setGroup(WifiP2pGroup newGroup, WifiP2pInfo newInfo) {
        group = newGroup;
        info = newInfo;
        for (WifiP2pManager.Channel channel : channels) {
            setGroupInfo(channel, group);
            setConnectionInfo(channel, info);
        }
        me.status = group == null ? WifiP2pDevice.AVAILABLE : WifiP2pDevice.CONNECTED;
        announce();
    }

    private static void announce() {
        Intent device = new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        device.putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, new WifiP2pDevice(me));
        phone.sendStickyBroadcast(device);
        NetworkInfo.State state = group == null ? NetworkInfo.State.DISCONNECTED : NetworkInfo.State.CONNECTED;
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()),
                ConnectivityManager.TYPE_WIFI_P2P, 0, true, state);
        Intent connection = new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        connection.putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, new WifiP2pInfo(info));
        connection.putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, network);
        connection.putExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP, group == null ? null : new WifiP2pGroup(group));
        phone.sendStickyBroadcast(connection);
    }

    /** A group formed with the given owner (and client), and the connection info this phone then has. */
    private void form(WifiP2pDevice owner, WifiP2pDevice client) {
        WifiP2pGroup g = new WifiP2pGroup();
        WifiP2pDevice o = new WifiP2pDevice(owner);
        o.status = WifiP2pDevice.CONNECTED;
        g.setOwner(o);
        g.setIsGroupOwner(client == null);
        if (client != null) g.addClient(new WifiP2pDevice(client));
        WifiP2pInfo i = new WifiP2pInfo();
        i.groupFormed = true;
        i.isGroupOwner = client == null;
        try {
            i.groupOwnerAddress = InetAddress.getByAddress(new byte[] {(byte) 192, (byte) 168, 49, 1});
        } catch (UnknownHostException e) {
            throw new RuntimeException(e);
        }
        setGroup(g, i);
    }

    /** The listener hears Robolectric's answer first; on success the radio then does the work. */
    private WifiP2pManager.ActionListener then(final WifiP2pManager.ActionListener listener, final Runnable work) {
        return new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                if (listener != null) listener.onSuccess();
                handler.post(work);
            }

            @Override
            public void onFailure(int reason) {
                if (listener != null) listener.onFailure(reason);
            }
        };
    }

    private void succeed(final WifiP2pManager.ActionListener listener) {
        if (listener != null) handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess();
            }
        });
    }

    private static WifiP2pDeviceList peerList() {
        ArrayList<WifiP2pDevice> devices = new ArrayList<>();
        for (Peer peer : peers.values()) devices.add(new WifiP2pDevice(peer.device));
        return new WifiP2pDeviceList(devices);
    }

    @Implementation
    @Override
    protected WifiP2pManager.Channel initialize(Context context, Looper looper, WifiP2pManager.ChannelListener listener) {
        switchOn();
        WifiP2pManager.Channel channel = super.initialize(context, looper, listener);
        channels.add(channel);
        setGroupInfo(channel, group);
        setConnectionInfo(channel, info);
        return channel;
    }

    @Implementation
    @Override
    protected void createGroup(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        super.createGroup(channel, then(listener, new Runnable() {
            @Override
            public void run() {
                if (group == null) form(me, null);
            }
        }));
    }

    @Implementation
    @Override
    protected void connect(WifiP2pManager.Channel channel, final WifiP2pConfig config, WifiP2pManager.ActionListener listener) {
        super.connect(channel, config, then(listener, new Runnable() {
            @Override
            public void run() {
                Peer peer = peers.get(config.deviceAddress);
                if (peer != null && group == null) form(peer.device, me);
            }
        }));
    }

    @Implementation
    @Override
    protected void removeGroup(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        super.removeGroup(channel, then(listener, new Runnable() {
            @Override
            public void run() {
                if (group != null) setGroup(null, new WifiP2pInfo());
            }
        }));
    }

    @Implementation
    protected void cancelConnect(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        succeed(listener);
    }

    /**
     * Starts no scan and sends no peers-changed broadcast, as the platform's discovery would; the
     * peer list changes only through addPeer.
     */
    @Implementation
    protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        succeed(listener);
    }

    /** Peers in range answer with their service: TXT record first, then the service, as the platform reports. */
    @Implementation
    protected void discoverServices(final WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        succeed(listener);
        for (final Peer peer : peers.values()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Object[] listeners = dnsSdListeners.get(channel);
                    if (listeners == null) return;
                    WifiP2pDevice device = new WifiP2pDevice(peer.device);
                    String type = peer.serviceType + ".local.";
                    if (listeners[1] != null) {
                        ((WifiP2pManager.DnsSdTxtRecordListener) listeners[1]).onDnsSdTxtRecordAvailable(peer.instanceName + "." + type, peer.record, device);
                    }
                    if (listeners[0] != null) {
                        ((WifiP2pManager.DnsSdServiceResponseListener) listeners[0]).onDnsSdServiceAvailable(peer.instanceName, type, device);
                    }
                }
            });
        }
    }

    @Implementation
    protected void clearLocalServices(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        succeed(listener);
    }

    /**
     * The service info is dropped: nothing this phone adds is advertised to any peer, unlike on
     * the platform.
     */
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
        dnsSdListeners.put(channel, new Object[] {services, records});
    }

    /**
     * Lists every added peer, even before any discoverPeers, where the platform lists only peers
     * its discovery has found.
     */
    @Implementation
    protected void requestPeers(WifiP2pManager.Channel channel, final WifiP2pManager.PeerListListener listener) {
        if (listener != null) handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPeersAvailable(peerList());
            }
        });
    }

    private static final class Peer {
        final WifiP2pDevice device;
        final String instanceName;
        final String serviceType;
        final Map<String, String> record;

        Peer(WifiP2pDevice device, String instanceName, String serviceType, Map<String, String> record) {
            this.device = device;
            this.instanceName = instanceName;
            this.serviceType = serviceType;
            this.record = record;
        }
    }
}
