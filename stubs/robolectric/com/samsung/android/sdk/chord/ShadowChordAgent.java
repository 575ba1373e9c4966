// Stands in for the vendor's native chord core (System.loadLibrary("chord-v2.0") and the native methods of
// ChordAgent), which can't be had. Written from the callers of those methods (SchordManager, ChordChannelImpl), it does
// the core's work between devices: one JVM is one device; the core listens on the address of the interface SchordManager
// names (wlan0) and talks only to the other devices' own addresses, given as -Ddevices.addresses=a,b,... by the
// several-devices harness (scripts/devices.sh). With no other devices listed it opens no socket.
package com.samsung.android.sdk.chord;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps one Core per handle in a static map, so each later call reaches that agent's state until
 * ChordReleaseAgent drops it. Joining sends JOIN to each listed peer, and a peer already in the
 * channel answers JOINED; both sides then record the node's address and report the join, and DATA
 * goes only to recorded addresses. Files are not exchanged here, unlike the vendor's chord core:
 * shareFile only returns a new id such as exchange-1 and sends nothing, and acceptFile and
 * rejectFile do nothing but return 0.
 */
@Implements(value = ChordAgent.class, isInAndroidSdk = false)
public class ShadowChordAgent {
	private static final String TAG = "chord_core";
	private static final int PORT = 18181;
	private static final AtomicInteger lastHandle = new AtomicInteger();
	private static final AtomicInteger lastExchange = new AtomicInteger();
	private static final Map<Integer, Core> cores = new ConcurrentHashMap<>();

	@RealObject
	private ChordAgent agent;

	@Implementation
	protected int ChordCreateAgent(String networkInterface) {
		int handle = lastHandle.incrementAndGet();
		cores.put(handle, new Core(handle, agent, address(networkInterface)));
		return handle;
	}

	@Implementation
	protected boolean ChordStartAgent(int agentHandle) {
		return cores.get(agentHandle).start();
	}

	@Implementation
	protected boolean ChordStopAgent(int agentHandle) {
		cores.get(agentHandle).stop();
		return true;
	}

	@Implementation
	protected boolean ChordReleaseAgent(int agentHandle) {
		return cores.remove(agentHandle) != null;
	}

	@Implementation
	protected String getDiscoveryIP(int agentHandle) {
		return cores.get(agentHandle).ip;
	}

	@Implementation
	protected int joinChannel(int agentHandle, String channelName) {
		cores.get(agentHandle).join(channelName);
		return 0;
	}

	@Implementation
	protected int leaveChannelEx(int agentHandle, String channelName) {
		cores.get(agentHandle).leave(channelName);
		return 0;
	}

	// ChordChannelImpl passes the destination node (null: everyone in the channel) before the channel
	@Implementation
	protected int sendData(int agentHandle, String node, String channelName, String payloadType, byte[][] data) {
		return cores.get(agentHandle).send(node, channelName, payloadType, data) ? 1 : 4001;
	}

	@Implementation
	protected String shareFile(int agentHandle, String node, String channelName, String payloadType, String filePath, long timeout) {
		return "exchange-" + lastExchange.incrementAndGet();
	}

	@Implementation
	protected int acceptFile(int agentHandle, String channelName, String exchangeId, long reqCode, int timeout, long startPos) {
		return 0;
	}

	@Implementation
	protected int rejectFile(int agentHandle, String channelName, String exchangeId) {
		return 0;
	}

	/** The IPv4 address of the named interface, loopback where there is none. */
	private static String address(String networkInterface) {
		try {
			NetworkInterface nic = NetworkInterface.getByName(networkInterface);
			if (nic != null) {
				for (InetAddress a : Collections.list(nic.getInetAddresses())) {
					if (a instanceof Inet4Address) {
						return a.getHostAddress();
					}
				}
			}
		} catch (SocketException e) {
			Log.w(TAG, "no interface " + networkInterface, e);
		}
		return InetAddress.getLoopbackAddress().getHostAddress();
	}

	/** One agent: its channels, the nodes it knows in each (node name to address), and its socket. */
	private static class Core {
		final int handle;
		final ChordAgent agent;
		final String ip;
		final String name;
		final List<String> peers = new ArrayList<>();
		final Set<String> channels = new HashSet<>();
		final Map<String, Map<String, String>> members = new HashMap<>();
		ServerSocket server;
		ExecutorService out;

		Core(int handle, ChordAgent agent, String ip) {
			this.handle = handle;
			this.agent = agent;
			this.ip = ip;
			this.name = "node-" + ip;
			for (String peer : System.getProperty("devices.addresses", "").split(",")) {
				if (!peer.isEmpty() && !peer.equals(ip)) {
					peers.add(peer);
				}
			}
		}

		boolean start() {
			if (!peers.isEmpty()) {
				try {
					server = new ServerSocket();
					server.setReuseAddress(true);
					server.bind(new InetSocketAddress(ip, PORT));
				} catch (IOException e) {
					Log.e(TAG, "cannot listen on " + ip, e);
					return false;
				}
				Thread in = new Thread(this::receive, "chord-core-" + handle);
				in.setDaemon(true);
				in.start();
			}
			out = Executors.newSingleThreadExecutor(r -> {
				Thread t = new Thread(r, "chord-send-" + handle);
				t.setDaemon(true);
				return t;
			});
			agent.onAgentStartedCB(handle, name);
			return true;
		}

		synchronized void stop() {
			for (String channel : new ArrayList<>(channels)) {
				leave(channel);
			}
			out.shutdown();
			if (server != null) {
				try {
					server.close();
				} catch (IOException e) {
					Log.w(TAG, "close", e);
				}
			}
			agent.onAgentStoppedCB(handle);
		}

		synchronized void join(String channel) {
			channels.add(channel);
			members.put(channel, new HashMap<>());
			for (String peer : peers) {
				tell(peer, "JOIN", channel, null, null);
			}
		}

		synchronized void leave(String channel) {
			channels.remove(channel);
			Map<String, String> nodes = members.remove(channel);
			if (nodes != null) {
				for (String address : nodes.values()) {
					tell(address, "LEAVE", channel, null, null);
				}
			}
		}

		synchronized boolean send(String node, String channel, String payloadType, byte[][] data) {
			Map<String, String> nodes = members.get(channel);
			if (nodes == null) {
				return false;
			}
			if (node == null) {
				for (String address : nodes.values()) {
					tell(address, "DATA", channel, payloadType, data);
				}
				return true;
			}
			String address = nodes.get(node);
			if (address != null) {
				tell(address, "DATA", channel, payloadType, data);
			}
			return address != null;
		}

		/** Sends one message on its own connection; a single sender thread keeps the order. */
		void tell(String address, String type, String channel, String payloadType, byte[][] data) {
			out.execute(() -> {
				try (Socket socket = new Socket()) {
					socket.connect(new InetSocketAddress(address, PORT), 2000);
					DataOutputStream o = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
					o.writeUTF(type);
					o.writeUTF(name);
					o.writeUTF(channel);
					if (data != null) {
						o.writeUTF(payloadType);
						o.writeInt(data.length);
						for (byte[] part : data) {
							o.writeInt(part.length);
							o.write(part);
						}
					}
					o.flush();
				} catch (IOException e) {
					Log.d(TAG, type + " to " + address + " not delivered: " + e);
				}
			});
		}

		/** Handles one message per connection, in the order they arrive. */
		void receive() {
			while (!server.isClosed()) {
				try (Socket socket = server.accept()) {
					DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
					String type = in.readUTF();
					String node = in.readUTF();
					String channel = in.readUTF();
					String from = socket.getInetAddress().getHostAddress();
					if (type.equals("DATA")) {
						String payloadType = in.readUTF();
						byte[][] data = new byte[in.readInt()][];
						for (int i = 0; i < data.length; i++) {
							data[i] = new byte[in.readInt()];
							in.readFully(data[i]);
						}
						onData(node, from, channel, payloadType, data);
					} else {
						onMessage(type, node, from, channel);
					}
				} catch (IOException e) {
					if (!server.isClosed()) {
						Log.w(TAG, "receive", e);
					}
				}
			}
		}

		synchronized void onMessage(String type, String node, String from, String channel) {
			if (type.equals("LEAVE")) {
				Map<String, String> nodes = members.get(channel);
				if (nodes != null && nodes.remove(node) != null) {
					agent.onLeaveEventCB(handle, node, channel, 7001);
				}
			} else if (channels.contains(channel)) {
				// JOIN is answered with JOINED, so the joiner learns who is there
				if (type.equals("JOIN")) {
					tell(from, "JOINED", channel, null, null);
				}
				if (members.get(channel).put(node, from) == null) {
					agent.onJoinedEventCB(handle, node, channel);
				}
			}
		}

		synchronized void onData(String node, String from, String channel, String payloadType, byte[][] data) {
			if (channels.contains(channel)) {
				members.get(channel).put(node, from);
				agent.onDataReceivedCB(handle, node, channel, payloadType, data);
			}
		}
	}
}
