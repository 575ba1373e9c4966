/*
 * Runs a UDP messaging endpoint with one unicast socket for receiving and direct sends, plus a
 * multicast socket pair for group broadcasts. start() binds the sockets and joins the multicast
 * group on a background thread. It then launches two listener threads that pass each datagram to
 * processPacket. disconnect() clears the connected flag, closes every socket so the listeners
 * exit, and shuts down the executors that start() rebuilds on a restart. Every datagram carries a
 * one-byte type prefix: raw and timesync payloads reach listeners as bytes, while Java payloads
 * are deserialized into Data through DataEncapsulator.
 */
package com.samsung.ssl.chordservice.services;

import com.samsung.ssl.chordservice.data.Data;
import com.samsung.ssl.chordservice.data.DataEncapsulator;
import com.samsung.ssl.chordservice.data.User;
import com.samsung.ssl.chordservice.listeners.DataReceivedListener;
import com.samsung.ssl.chordservice.listeners.OnDataSentListener;
import com.samsung.ssl.chordservice.utils.ListenerKeeper;
import com.samsung.ssl.chordservice.utils.logging.Logging;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Handles all functions required for UDP communication.
 *
 * Multicast is used for broadcasts. This allows packets to
 * get to all devices.
 */
public class UdpServer {

    /**
     * Passed as the first argument to Logging.Log on the per-packet trace messages; kept false
     * here.
     */
    protected static final boolean DEBUG_UDP = false;

    /**
     * Sentinel port that tells start() to search for a free port pair from DEFAULT_STARTING_PORT;
     * start() then replaces it with the port it actually bound.
     */
    public static final int NEXT_AVAILABLE_PORT = 0;
    /**
     * Size of each receive buffer, 1024 * 1024 = 1,048,576 bytes; receive() truncates a datagram
     * longer than the buffer.
     */
    protected static final int BUFFER_SIZE = 1024 * 1024;
    /**
     * First unicast port the search tries; its multicast companion is one higher, 23284.
     */
    private static final int DEFAULT_STARTING_PORT = 23283;
    /**
     * Upper bound of the search: the loop runs while mPort < 65000, so the last pair it tries is
     * 64999 for unicast and 65000 for multicast.
     */
    private static final int MAX_SEARCH_PORT = 65000;

    /**
     * Type byte at index 0 of every datagram whose remaining bytes are a serialized
     * DataEncapsulator.
     */
    protected static final byte UDP_JAVA_DATA = 110;
    /**
     * Type byte for datagrams whose remaining bytes are caller-supplied and passed through
     * unchanged.
     */
    protected static final byte UDP_RAW_DATA = 111;
    /**
     * Handled by processPacket exactly like raw data; no send method in this class writes it.
     */
    protected static final byte UDP_TIMESYNC_DATA = 112;

    /**
     * Set true by start() once the sockets are bound and cleared first thing in disconnect(); the
     * listener loops, processPacket and the listeners' error logging all check it.
     */
    private boolean mIsConnected;

    /**
     * Receives multicast datagrams; it is bound to mMulticastPort and joined to the group on each
     * eligible interface.
     */
    protected MulticastSocket mMulticastSocket;
    /**
     * Unbound socket used only to send broadcasts; the join thread in start() creates it, so it
     * may still be null just after start() returns.
     */
    private MulticastSocket mMulticastSendSocket;

    /**
     * Resolved from MULTICAST_GROUP on the join thread, so it is also set asynchronously.
     */
    private InetAddress mMulticastAddress;
    /**
     * Equals mPort + 1 once start() has bound the sockets.
     */
    private int mMulticastPort;

    /**
     * Bound to mPort; it receives all direct datagrams and also sends Data to a User and both
     * limited-broadcast variants.
     */
    protected DatagramSocket mUdpSocket;
    /**
     * Ephemeral-port socket used only by sendUdp(User, byte[]), so those packets leave from a
     * source port other than mPort.
     */
    private DatagramSocket mUdpSendSocket;

    private int mPort;

    /**
     * Group address that is resolved into mMulticastAddress; broadcasts go to it at
     * mMulticastPort.
     */
    protected static final String MULTICAST_GROUP = "233.252.32.183";

    /**
     * Buffer to hold unicast UDP messages
     */
    private byte[] mUdpBuffer = new byte[BUFFER_SIZE];

    /**
     * Buffer to hold multicast UDP messages
     */
    private byte[] mMulticastBuffer = new byte[BUFFER_SIZE];

    /**
     * Classes that listen for data from clients
     */
    private ListenerKeeper<DataReceivedListener> mDataReceivedListeners = new ListenerKeeper<DataReceivedListener>();

    /**
     * Filled on the join thread with every address of each interface that joins the group.
     */
    private HashSet<String> mMulticastIgnoreAddresses = new HashSet<String>();

    /**
     * Has a single worker, so broadcastUdpQueued sends run one at a time in submission order.
     */
    private ExecutorService mBroadcastQueue = Executors
            .newSingleThreadExecutor();

    /**
     * Up to eight threads run listener callbacks, so deliveries can overlap and finish out of
     * arrival order.
     */
    private ExecutorService mReceiveQueue = Executors
            .newFixedThreadPool(8);

    /**
     * Thread to listen for incoming UDP datagrams.
     */
    private Thread mUdpListener = new Thread() {

        @Override
        public void run() {
            super.run();
            Logging.Log("Checking for connections..." + isConnected());
            Logging.Log("Now listening for UDP datagrams.");
            // The loop ends when disconnect() clears mIsConnected or nulls mUdpSocket; closing the
            // socket wakes the blocked receive() with an exception, which goes unlogged because
            // the flag is already false.
            while (isConnected() && mUdpSocket != null) {
                // A fresh packet resets the length to the full buffer, but mUdpBuffer itself is
                // reused and overwritten by the next receive, so processPacket must copy or decode
                // the payload before handing it to another thread.
                DatagramPacket packet = new DatagramPacket(mUdpBuffer,
                        mUdpBuffer.length);
                try {
                    mUdpSocket.receive(packet);
                    processPacket(packet);
                } catch (IOException e) {
                    if (mIsConnected) {
                        Logging.Log(e);
                    }
                }
            }
            Logging.Log("Stopping UDP Server...");

        }

    };

    /**
     * Body of the unicast listener, run by a new thread when the server starts again.
     */
    private final Runnable mUdpListenerTask = mUdpListener;

    /**
     * Thread to listen for incoming UDP multicast datagrams.
     */
    private Thread mMulticastListener = new Thread() {

        @Override
        public void run() {
            Logging.Log("Checking for connections..." + isConnected());
            Logging.Log("Now listening for UDP Multicast datagrams.");
            // Also stops once mUdpSocket is nulled, so this loop ends together with the unicast
            // listener.
            while (isConnected() && mUdpSocket != null && mMulticastSocket != null) {
                DatagramPacket packet = new DatagramPacket(mMulticastBuffer,
                        mMulticastBuffer.length);
                try {
                    // An argument of true asks the socket to disable local loopback of multicast;
                    // the platform treats it only as a hint.
                    mMulticastSocket.setLoopbackMode(true);
                    mMulticastSocket.receive(packet);
                    Logging.Log(DEBUG_UDP, "Received packet on multicast interface from " + packet.getAddress());
                    processPacket(packet);
                } catch (IOException e) {
                    if (mIsConnected) {
                        Logging.Log(e);
                    }
                }
            }
            Logging.Log("Stopping UDP Multicast Server...");
        }

    };

    /**
     * Body of the multicast listener, run by a new thread when the server starts again.
     */
    private final Runnable mMulticastListenerTask = mMulticastListener;

    /**
     * Port 0 makes start() search for a free unicast/multicast pair.
     */
    public UdpServer() {
        mPort = NEXT_AVAILABLE_PORT;
    }

    /**
     * With a fixed port, start() binds unicast here and multicast at port + 1 without searching,
     * so both ports must be free.
     */
    public UdpServer(int port){
        mPort = port;
    }

    /**
     * Starts listening for incoming UDP datagrams on the unicast and
     * multicast sockets.
     *
     * @return Port that the service started on
     * @throws SocketException
     */
    public synchronized int start() throws SocketException {
        // Everything inside is caught by the Throwable handler at the end. A bind failure or the
        // "Could not start" exception is therefore logged, not thrown, and the method returns
        // whatever mPort holds at that moment.
        try {
            // Calling start() while already connected does nothing and returns the current port.
            if (!isConnected()) {
                Logging.Log("Starting UDP server...");
                // disconnect() shuts both executors down and a shut-down executor rejects new
                // tasks, so both are rebuilt for a restart.
                if (mBroadcastQueue.isShutdown()) {
                    mBroadcastQueue = Executors.newSingleThreadExecutor();
                }
                if (mReceiveQueue.isShutdown()) {
                    mReceiveQueue = Executors.newFixedThreadPool(8);
                }

                // Search example: if 23283 binds but 23284 is taken, the BindException closes the
                // 23283 socket and the next pass tries 23284 and 23285. Any other SocketException
                // aborts the search.
                if (mPort == NEXT_AVAILABLE_PORT) {
                    mPort = DEFAULT_STARTING_PORT;
                    while (mPort < MAX_SEARCH_PORT) {
                        try {
                            mUdpSocket = new DatagramSocket(mPort);
                            mMulticastPort = mPort + 1;
                            mMulticastSocket = new MulticastSocket(mMulticastPort);
                            break;
                        } catch (SocketException e) {
                            if (e instanceof BindException) {
                                // Both sockets are released before retrying so a half-bound pair
                                // does not keep a port occupied.
                                if (mUdpSocket != null) {
                                    mUdpSocket.close();
                                    mUdpSocket = null;
                                }
                                if (mMulticastSocket != null) {
                                    mMulticastSocket.close();
                                    mMulticastSocket = null;
                                }
                                mPort++;
                            } else {
                                Logging.Log(e);
                                throw e;
                            }
                        }
                    }
                } else {
                    mUdpSocket = new DatagramSocket(mPort);
                    mMulticastPort = mPort + 1;
                    mMulticastSocket = new MulticastSocket(mMulticastPort);
                }

                // Both are null only when the search ran past MAX_SEARCH_PORT without finding a
                // free pair.
                if (mUdpSocket != null && mMulticastSocket != null) {
                    // Reads back the bound port; with a fixed port this is the same number.
                    mPort = mUdpSocket.getLocalPort();
                    Logging.Log("UDP started on port " + mPort);
                    // Created unbound, so the system picks an ephemeral port for it.
                    mUdpSendSocket = new DatagramSocket();

                    Logging.Log("Multicast started on port " + mMulticastPort);

                    // Group joining runs on its own thread, so start() returns before
                    // mMulticastSendSocket and mMulticastAddress exist. Broadcasts issued in that
                    // window are skipped or return false.
                    new Thread(){
                        @Override
                        public void run(){
                            // Joins the multicast group on every multicast-capable interface
                            try {
                                mMulticastSendSocket = new MulticastSocket();
                                mMulticastSendSocket.setLoopbackMode(true);
                                mMulticastAddress = InetAddress.getByName(MULTICAST_GROUP);
                                InetSocketAddress socketAddress = new InetSocketAddress(mMulticastAddress, mMulticastPort);

                                Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                                while (en.hasMoreElements()) {
                                    NetworkInterface intf = en.nextElement();
                                    // Skips the interface named "lo" and any interface that cannot
                                    // multicast or has no addresses.
                                    if(!"lo".equals(intf.getDisplayName()) && intf.supportsMulticast() && intf.getInterfaceAddresses().size() > 0){
                                        Logging.Log("Joining multicast on interface " + intf.getDisplayName());
                                        Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                                        while (enumIpAddr.hasMoreElements()) {
                                            InetAddress inetAddress = enumIpAddr.nextElement();
                                            Logging.Log("  " + inetAddress.getHostAddress());
                                            mMulticastIgnoreAddresses.add(inetAddress.getHostAddress());
                                        }
                                        // disconnect() may null the sockets while this thread
                                        // runs; in that case joining stops for the remaining
                                        // interfaces.
                                        if (mMulticastSocket != null && mMulticastSendSocket != null){
                                            // The receiving socket and the sending socket each
                                            // join the group on this interface.
                                            mMulticastSocket.joinGroup(socketAddress, intf);
                                            mMulticastSendSocket.joinGroup(socketAddress, intf);
                                        } else {
                                            return;
                                        }
                                    }
                                }
                            } catch (SocketException e) {
                                Logging.Log(e);
                            } catch (UnknownHostException e) {
                                Logging.Log(e);
                            } catch (IOException e) {
                                Logging.Log(e);
                            }
                        }
                    }.start();

                    // Set before the threads start because their loops exit at once while the flag
                    // is false.
                    mIsConnected = true;
                    // A Thread can be started only once, so after a previous run a new Thread
                    // wrapping the original listener's run() replaces it.
                    if (mUdpListener.getState() != Thread.State.NEW) {
                        mUdpListener = new Thread(mUdpListenerTask);
                    }
                    if (mMulticastListener.getState() != Thread.State.NEW) {
                        mMulticastListener = new Thread(mMulticastListenerTask);
                    }
                    mUdpListener.start();
                    mMulticastListener.start();

                    mPort = getPort();
                } else {
                    throw new SocketException("Could not start udp services.");
                }
            }
        } catch (Throwable e){
            Logging.Log(new Exception("Error starting udp listener, udp may not be available.", e));
        }
        return mPort;
    }

    /**
     * Broadcasts raw bytes over multicast socket
     *
     * @param data Raw byte data
     */
    public void broadcastUdp(final byte[] data) {
        // Guarded by the unicast socket being open, but the packet goes through
        // mMulticastSendSocket. It is dropped without logging if the join thread has not created
        // that socket yet.
        if (this.mUdpSocket != null && !this.mUdpSocket.isClosed()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // One extra byte holds the type prefix: a 10-byte payload becomes an
                        // 11-byte datagram with UDP_RAW_DATA at index 0.
                        byte[] sendBuffer = new byte[data.length + 1];
                        sendBuffer[0] = UDP_RAW_DATA;
                        System.arraycopy(data, 0, sendBuffer, 1, data.length);
                        DatagramPacket packet = new DatagramPacket(sendBuffer,
                                sendBuffer.length, mMulticastAddress, mMulticastPort);
                        if (mMulticastSendSocket != null) {
                            mMulticastSendSocket.send(packet);
                        }
                    } catch (IOException e) {
                        Logging.Log(e);
                    }
                }
            }).start();
        } else {
            Logging.Log("UDP socket is closed.");
        }
    }

    public void broadcastUdp(Data data){
        broadcastUdp(data,null);
    }

    /**
     * Broadcasts a packet of Data to all connected clients. This method starts
     * a new thread for every call, so if you are calling this method hundreds
     * of times in a small amount of time, you may want to use
     * broadcastUdpQueued instead.
     * @param data Data to be sent to client
     *
     * @see broadcastUdpQueued
     */
    public void broadcastUdp(final Data data, final OnDataSentListener listener) {
        // Each call spawns its own thread, so the order in which several broadcasts leave is not
        // fixed.
        if (this.mMulticastSocket != null && !this.mMulticastSocket.isClosed()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        broadcastUdpBlocking(data, listener);
                    } catch (IOException e) {
                        Logging.Log(e);
                    }
                }
            }).start();

        } else {
            Logging.Log("Multicast socket is closed.");
        }
    }

    public void broadcastUdpQueued(Data data){
        broadcastUdpQueued(data, null);
    }

    /**
     * Queues a packet of Data to be sent to all connected clients. This method
     * will queue all broadcast messages in chronological order. However,
     * if you are not sending a lot of messages at once, the extra overhead
     * involved may not be necessary, and instead you can just use the standard
     * broadcastUdp method.
     *
     * @param data
     *            Data to be sent to client
     *
     * @see broadcastUdp
     */
    public void broadcastUdpQueued(final Data data, final OnDataSentListener listener) {
        if (this.mMulticastSocket != null && !this.mMulticastSocket.isClosed()) {
            mBroadcastQueue.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        broadcastUdpBlocking(data, listener);
                    } catch (IOException e) {
                        Logging.Log(e);
                    }
                }
            });

        } else {
            Logging.Log("Multicast socket is closed.");
        }
    }

    /**
     * Returns true only when the packet was handed to the send socket. The listener is notified
     * only after a successful send; an IOException from send() propagates to the caller without
     * notifying it.
     */
    protected boolean broadcastUdpBlocking(Data data, OnDataSentListener listener) throws IOException {
        boolean result = true;

        if (this.mMulticastSocket != null) {
            DataEncapsulator de = new DataEncapsulator(data);
            byte[] buffer = de.getBytes();
            byte[] sendBuffer = new byte[buffer.length + 1];
            sendBuffer[0] = UDP_JAVA_DATA;
            System.arraycopy(buffer, 0, sendBuffer, 1, buffer.length);
            Logging.Log(DEBUG_UDP, "Sending udp data packet " + data + " ("
                    + buffer.length + " bytes)");
            DatagramPacket packet = new DatagramPacket(sendBuffer,
                    sendBuffer.length, mMulticastAddress, mMulticastPort);
            // Read into a local once, so a disconnect() that nulls the field between the check and
            // the send cannot cause a NullPointerException.
            MulticastSocket sendSocket = mMulticastSendSocket;
            if (sendSocket != null) {
                sendSocket.send(packet);
                if (listener != null) {
                    listener.onDataSent(data);
                }
            } else {
                Logging.Log("Cannot send over multicast, multicast send socket is down.");
                result = false;
            }
        } else {
            Logging.Log("Cannot send over multicast, multicast socket is down.");
            result = false;
        }

        return result;
    }

    /**
     * Sends a packet of Data to a particular client.
     *
     * @param client
     *            User to which data will be sent to
     * @param data
     *            Data to be sent to client
     */
    public void sendUdp(final User client, final Data data) {
        if (this.mUdpSocket != null && !this.mUdpSocket.isClosed()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        DataEncapsulator de = new DataEncapsulator(data);
                        byte[] buffer = de.getBytes();
                        byte[] sendBuffer = new byte[buffer.length + 1];
                        sendBuffer[0] = UDP_JAVA_DATA;
                        System.arraycopy(buffer, 0, sendBuffer, 1,
                                buffer.length);

                        // The User's address string is resolved by name, so a host name may
                        // trigger a DNS lookup on this sending thread.
                        String host = client.getSocketAddress();
                        InetAddress address = InetAddress.getByName(host);

                        Logging.Log(DEBUG_UDP, "Sending udp to " + host);
                        DatagramPacket packet = new DatagramPacket(sendBuffer,
                                sendBuffer.length, address,
                                client.getUdpPort());
                        if (mUdpSocket != null) {
                            // Sent from mUdpSocket, so the receiver sees mPort as the source port.
                            mUdpSocket.send(packet);
                        }
                    } catch (IOException e) {
                        Logging.Log(e);
                    }
                }
            }).start();

        } else {
            Logging.Log("UDP socket is closed.");
        }
    }

    /**
     * Sends raw bytes to a particular client.
     *
     * @param client
     *            User to send data to.
     * @param data
     *            Raw byte data
     */
    public void sendUdp(final User client, final byte[] data) {
        if (this.mUdpSocket != null && !this.mUdpSocket.isClosed()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        byte[] sendBuffer = new byte[data.length + 1];
                        sendBuffer[0] = UDP_RAW_DATA;
                        System.arraycopy(data, 0, sendBuffer, 1, data.length);

                        String host = client.getSocketAddress();
                        InetAddress address = InetAddress.getByName(host);
                        Logging.Log(DEBUG_UDP,
                                "Sending udp to " + client.getUniqueIdentifier()
                                        + "@" + host + ":"
                                        + client.getUdpPort());
                        DatagramPacket packet = new DatagramPacket(sendBuffer,
                                sendBuffer.length, address,
                                client.getUdpPort());
                        if (mUdpSendSocket != null) {
                            mUdpSendSocket.send(packet);
                        }
                    } catch (IOException e) {
                        Logging.Log(e);
                    }
                }
            }).start();
        } else {
            Logging.Log("UDP socket is closed.");
        }
    }

    public void sendUdp(final Data data, final int port) {
        if (this.mUdpSocket != null && !this.mUdpSocket.isClosed()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        DataEncapsulator de = new DataEncapsulator(data);
                        byte[] buffer = de.getBytes();
                        byte[] sendBuffer = new byte[buffer.length + 1];
                        sendBuffer[0] = UDP_JAVA_DATA;
                        System.arraycopy(buffer, 0, sendBuffer, 1,
                                buffer.length);
                        DatagramPacket packet = new DatagramPacket(sendBuffer,
                                sendBuffer.length, InetAddress.getByName("255.255.255.255"),
                                port);
                        if (mUdpSocket != null) {
                            mUdpSocket.send(packet);
                        }
                    } catch (IOException e) {
                        Logging.Log(e);
                    }
                }
            }).start();
        } else {
            Logging.Log("UDP socket is closed.");
        }
    }

    public void sendUdp(final byte[] data, final int port) {
        if (this.mUdpSocket != null && !this.mUdpSocket.isClosed()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        byte[] sendBuffer = new byte[data.length + 1];
                        sendBuffer[0] = UDP_RAW_DATA;
                        System.arraycopy(data, 0, sendBuffer, 1, data.length);
                        DatagramPacket packet = new DatagramPacket(sendBuffer,
                                sendBuffer.length,
                                InetAddress.getByName("255.255.255.255"), port);
                        if (mUdpSocket != null) {
                            mUdpSocket.send(packet);
                        }
                    } catch (IOException e) {
                        Logging.Log(e);
                    }
                }
            }).start();
        } else {
            Logging.Log("UDP socket is closed.");
        }
    }

    /**
     * Get the port that the UDP socket is listening on.
     *
     * @return Port UDP socket is using
     */
    public int getPort() {
        // Requires start() to have bound the socket; before start() or after disconnect() the
        // field is null and this throws NullPointerException.
        return mUdpSocket.getLocalPort();
    }

    /**
     * Registers a listener to hear events related to data received
     *
     * @param listener
     *            Listener to be notified of events
     */
    public void addDataReceivedListener(DataReceivedListener listener) {
        // The registered listeners are called from the receive executor's threads, not from the
        // caller's.
        mDataReceivedListeners.add(listener);
    }

    /**
     * Removes a listener from the list of classes listening to data received
     * events
     *
     * @param listener
     *            Listener to be removed
     */
    public void removeDataReceivedListener(DataReceivedListener listener) {
        this.mDataReceivedListeners.remove(listener);
    }

    /**
     * Stops the UDP connection with the client
     */
    public synchronized void disconnect() {
        // The socket closes below, not these interrupts, are what end the listeners' blocking
        // receive().
        mUdpListener.interrupt();
        mMulticastListener.interrupt();
        Logging.Log("Shutting down UDP");
        // Cleared before the sockets close, so the listeners leave their loops and their catch
        // blocks skip logging the exception that the close causes.
        mIsConnected = false;
        // Each socket is closed before disconnect(): closing wakes its listener thread out of
        // receive(), which holds the socket while it waits, so disconnect() first would block.
        if (this.mUdpSocket != null) {
            this.mUdpSocket.close();
            this.mUdpSocket.disconnect();
            this.mUdpSocket = null;
        }
        if (this.mUdpSendSocket != null) {
            this.mUdpSendSocket.disconnect();
            this.mUdpSendSocket.close();
            this.mUdpSendSocket = null;
        }
        if (this.mMulticastSocket != null) {
            this.mMulticastSocket.close();
            this.mMulticastSocket.disconnect();
            this.mMulticastSocket = null;
        }
        if (this.mMulticastSendSocket != null) {
            this.mMulticastSendSocket.disconnect();
            this.mMulticastSendSocket.close();
            this.mMulticastSendSocket = null;
        }
        // Tasks already queued still run after shutdown(); a queued broadcast then finds
        // mMulticastSocket null, logs, and returns false.
        mBroadcastQueue.shutdown();
        mReceiveQueue.shutdown();
    }

    /**
     * Checks if the UDP connection is currently connected
     *
     * @return Whether or not socket is connected
     */
    public boolean isConnected() {
        return mIsConnected;
    }

    /**
     * Processes a packet that was sent over UDP
     *
     * @param packet packet to be processed
     */
    private void processPacket(final DatagramPacket packet) {
        try {
            // Datagrams that arrive after disconnect() has started are ignored.
            if (isConnected()) {
                final String address = packet.getAddress().toString().substring(1);

                // getData() returns the whole shared receive buffer, so only the first getLength()
                // bytes belong to this datagram.
                byte[] data = packet.getData();
                if (data[0] == UdpServer.UDP_RAW_DATA
                        || data[0] == UdpServer.UDP_TIMESYNC_DATA) {
                    // Copied on the listener thread because the next receive() overwrites the
                    // shared buffer; for example, a 101-byte datagram yields a 100-byte payload
                    // taken from index 1.
                    final byte[] buffer = new byte[packet.getLength() - 1];
                    System.arraycopy(data, 1, buffer, 0, buffer.length);

                    mReceiveQueue.execute(new Runnable() {
                        @Override
                        public void run() {
                            // The sender is described by a fresh User(0) that carries only its
                            // address and source port.
                            User u = new User(0);
                            u.setUdpPort(packet.getPort());
                            u.setSocketAddress(address);
                            Logging.Log(DEBUG_UDP, "Received raw udp data from " + u);
                            for (DataReceivedListener listener : mDataReceivedListeners
                                    .getListeners()) {
                                listener.onReceivedData(u, buffer);
                            }
                        }
                    });

                } else if (data[0] == UdpServer.UDP_JAVA_DATA) {
                    try {
                        Logging.Log(DEBUG_UDP, "  data is a udp java chunk.");
                        // Decodes only bytes 1 through getLength() - 1, skipping the type byte.
                        ByteArrayInputStream bais = new ByteArrayInputStream(
                                data, 1, packet.getLength() - 1);
                        ObjectInputStream ois = new DataEncapsulator.AllowedClassesInputStream(bais);
                        Logging.Log(DEBUG_UDP, "  deencapsulating data...");
                        // Deserialized before queuing for the same reason the raw path copies: the
                        // receive buffer is reused.
                        final Data d = (Data) ((DataEncapsulator) ois.readObject())
                                .getObject();
                        mReceiveQueue.execute(new Runnable() {
                            @Override
                            public void run() {
                                Logging.Log(DEBUG_UDP,
                                        "  finished parsing data from "
                                                + address
                                                + " to "
                                                + getLocalHostAddress());
                                User u = new User(0);
                                u.setUdpPort(packet.getPort());
                                u.setSocketAddress(address);
                                d.setUser(u);
                                Logging.Log(DEBUG_UDP,
                                        "  notifying clients onReceivedData("
                                                + d + ")");
                                for (DataReceivedListener listener : mDataReceivedListeners
                                        .getListeners()) {
                                    listener.onReceivedData(d);
                                }
                                Logging.Log(DEBUG_UDP, "Received udp data " + d);
                            }
                        });
                    } catch (ClassNotFoundException e) {
                    } catch (StreamCorruptedException e){
                    } catch (Exception e) {
                        // Payloads that are not a readable DataEncapsulator (unknown class or
                        // corrupt stream) are dropped silently above; other failures, such as a
                        // failed cast, are logged here.
                        Logging.Log("Unknown error when handling UDP packet translation." + e, e);
                    }
                }
            }
        } catch (NullPointerException e) {
            // A NullPointerException anywhere above is logged here and the listener loop
            // continues.
            Logging.Log(e);
        }
    }

    private String getLocalHostAddress() {
        DatagramSocket socket = mUdpSocket;
        // Returns null once the socket is gone; used only in a trace message.
        InetAddress local = socket != null ? socket.getLocalAddress() : null;
        return local != null ? local.getHostAddress() : null;
    }

    /**
     * Holds 0 until start() binds the sockets, and keeps its last value after disconnect().
     */
    public int getMulticastPort() {
        return mMulticastPort;
    }
}
