/*
 * Wraps a native networking agent behind a numeric state machine: 0 init, 1 start requested, 2
 * started, 3 stop requested, 4 stopped, 5 release requested and 6 disconnected. Nearly every
 * public call is gated on that state. start creates and configures an agent for one network
 * interface, and the agent's asynchronous replies arrive as Messages on a Handler.
 * handleAgentMessage consumes those replies: it moves the state, notifies the StatusListener and
 * passes channel events to the joined ChordChannelImpl objects. A ConnectivityUtils monitor
 * reports interface and address changes, and these drive reconnect, which rebuilds the agent after
 * a disconnect and rejoins channels. Callers must construct the manager after Schord is
 * initialized and call setLooper before setNetworkListener; then they call start, joinChannel, and
 * finally stop or close.
 */
package com.samsung.android.sdk.chord;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.samsung.android.sdk.chord.event.ChannelData;
import com.samsung.android.sdk.chord.event.ChannelEvent;
import com.samsung.android.sdk.chord.emulator.EmulatorTranslator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * <p>
 * This class is Chord's interface.
 * It provides network discovery and node creation mechanisms
 * </p>
 * <p>
 * This class includes interfaces which are starting/stopping Chord and joining/leaving channel.
 * </p>
 * <p>
 * Schord has to be initialized before creating an instance like this
 * <code>
 * 1) SchordManager sChord = new SchordManager(getApplicationContext());<br>
 * 2) sChord.setLooper(getMainLooper());<br>
 * 3) sChord.setNetworkListener(networkListener);
 * </code>
 * </p>
 */
public class SchordManager
{
    /**
     * Interface type : WIFI
     */
    public static final int INTERFACE_TYPE_WIFI = 0;

    /**
     * Interface type : WIFI_P2P
     */
    public static final int INTERFACE_TYPE_WIFI_P2P = 1;

    /**
     * Interface type : WIFI_AP
     */
    public static final int INTERFACE_TYPE_WIFI_AP = 2;

    /**
     * Identifier that use secure channel
     *
     * @see com.samsung.android.sdk.chord.SchordManager#joinChannel(String channelName, SchordChannel.StatusListener listener)
     */
    public static final String SECURE_PREFIX = "#";

    /**
     * Native bridge created anew by initialize and set to null by close; each start or reconnect
     * asks it for a fresh agentId, and all later calls pass that id.
     */
    private ChordAgent agent = null;
    private Context context = null;
    /**
     * Null until setLooper runs, and initialize forces it back to null; startInternal falls back
     * to the main looper when it is still null.
     */
    private Handler handler = null;
    /**
     * Handed to the agent through setTmpPath on every start and reconnect; start only logs a
     * warning when it is unset.
     */
    private String tempDirectory = null;
    /**
     * The listener given to start. It stays set across a network disconnect so that the
     * reconnection can report through it, and it is cleared once a stopped notification leaves the
     * state at 4.
     */
    private StatusListener statusListener = null;
    // 0 init, 1 start requested, 2 started, 3 stop requested, 4 stopped, 5 release requested, 6 disconnected
    private int state;
    /**
     * Created in initialize and set to null in close; most methods dereference it without
     * checking, so they expect it to exist.
     */
    private ConnectivityUtils networkMonitor = null;
    /**
     * -1 means no interface is bound; the field is set only after a real agent is created, so the
     * virtual start path leaves it at -1.
     */
    private int interfaceType = -1;
    private String name = null;
    /**
     * Filled from the agent's discovery IP or, after a reconnection, from the monitor;
     * onLinkConfigurationChanged compares against it to detect a new address.
     */
    private String ip = null;
    /**
     * Channel objects the caller has joined; on disconnect they stay here in channel state 1 so
     * that the 3000 handler can rejoin them on the new agent.
     */
    private ArrayList<SchordChannel> joinedChannels = new ArrayList<>();
    /**
     * Node names seen on the local-only channel named "Chord", kept up to date by events 3101 and
     * 3102; the same list object is handed to that channel through setJoinedNodes, and stop clears
     * it.
     */
    private ArrayList<String> chordChannelNames = new ArrayList<>();
    private NetworkListener networkListener = null;
    /**
     * Last state reported per interface type index 0 to 2, where 0 means connected or available
     * and 1 means not; message 3400 compares against it to skip repeated notifications.
     */
    private Integer[] networkStates = new Integer[3];
    /**
     * Milliseconds, matching the 34 s default stated in setNodeKeepAliveTimeout; pushed to the
     * agent on each start and reconnect.
     */
    private long nodeKeepAliveTimeout = 34000L;
    /**
     * Armed by message 3401 and consumed by the following stopped message (3001), which then calls
     * reconnect.
     */
    private boolean ipRenewPending = false;
    /**
     * True while the agent is being rebuilt after a disconnect; stop then only marks state 3, and
     * the 3000 handler uses it to report STARTED_BY_RECONNECTION and rejoin channels.
     */
    private boolean reconnecting = false;
    /**
     * Must be true before a secure start or secure join; setSecureModeEnabled accepts changes only
     * in states 0 and 4, and close resets it.
     */
    private boolean secureMode = false;
    /**
     * This and the next three flags are stored independently of the agent and reapplied to every
     * agent that startInternal or reconnect creates.
     */
    private boolean smartDiscovery = true;
    private boolean udpFramework = true;
    private boolean useOxygenDiscovery = true ;
    private int sendFileLimit = 1;
    private String version = null ;
    private EmulatorTranslator emulatorTranslator = null ;
    /**
     * Handle from ChordCreateAgent; any value of 0 or below means no native agent was created.
     */
    private int  agentId = -1;
    /**
     * Set when a virtual start is reported; a failed channel join then does not throw, and stop
     * reports a virtual stop instead of touching the agent.
     */
    private boolean dummyEmulatorStarted = false;
    /**
     * Static, so it is shared by all instances: each real onStarted stores the node name here, and
     * a later virtual start reports that name.
     */
    private static String  lastStartedName = null;
    /**
     * Reported as ip during a virtual start, when no agent exists to supply a discovery address.
     */
    private String  defaultIp = "0.0.0.0";

    /**
     * Notified on the handler's looper through message 3400, and only when an interface's state
     * differs from the value held in networkStates.
     */
    public interface NetworkListener
    {
        /**
         * Called when the state of binded network interface is changed to UP
         *
         * @param interfaceType the type of network interface
         */
        void onConnected(int interfaceType);

        /**
         * Called when the state of binded network interface is changed to DOWN
         *
         * @param interfaceType the type of network interface
         */
        void onDisconnected(int interfaceType);
    }

    /**
     * Callback interface for node status
     *
     * @see com.samsung.android.sdk.chord.SchordManager#start(int interfaceType, StatusListener listener)
     */
    public interface StatusListener
    {
        /**
         * This is invoked when SchordManager is ready for making networking
         *
         * @param nodeName Name of started node
         * @param code     STARTED_BY_USER or STARTED_BY_RECONNECTION
         * @see com.samsung.android.sdk.chord.SchordManager.StatusListener#STARTED_BY_USER
         * @see com.samsung.android.sdk.chord.SchordManager.StatusListener#STARTED_BY_RECONNECTION
         */
        void onStarted(String nodeName, int code);

        /**
         * This is invoked when SchordManager release network resources
         *
         * @param code the reason to stop
         * @see com.samsung.android.sdk.chord.SchordManager.StatusListener#STOPPED_BY_USER
         * @see com.samsung.android.sdk.chord.SchordManager.StatusListener#NETWORK_DISCONNECTED
         * @see com.samsung.android.sdk.chord.SchordManager.StatusListener#ERROR_START_FAIL
         */
        void onStopped(int code);

        /**
         * <p>
         * Just start SchordManager
         * </p>
         */
        public static final int STARTED_BY_USER = 0;

        /**
         * <p>
         * SchordManager started again after the network was reconnected.
         * Joined SchordChannel instances are joined again automatically.
         * </p>
         *
         * @see com.samsung.android.sdk.chord.SchordManager.StatusListener#STARTED_BY_USER
         */
        public static final int STARTED_BY_RECONNECTION = 1;

        /**
         * <p>
         * SchordManager failed to start
         * </p>
         */
        public static final int ERROR_START_FAIL = 1000;

        /**
         * <p>
         * SchordManager stopped unexpectedly
         * </p>
         */
        public static final int ERROR_UNEXPECTED_STOP = 1001;

        /**
         * <p>
         * Just stop SchordManager
         * </p>
         */
        public static final int STOPPED_BY_USER = 1002;

        /**
         * <p>
         * The network was disconnected
         * </p>
         */
        public static final int NETWORK_DISCONNECTED = 1003;

    }

    /**
     * Receives monitor callbacks on the monitor's thread; events for the application listener go
     * through the handler, while agent updates and reconnect run directly in this callback.
     */
    private ConnectivityUtils.ConnectivityListener connectivityListener =
            new ConnectivityUtils.ConnectivityListener()
            {
                /**
                 * Called when the state of interface changes
                 *
                 * @param interfaceType The interface type which is changed
                 * @param state          0(connected), 1(disconnected)
                 */
                @Override
                public void onStateChanged(int interfaceType, int state) {

                    // Every interface change is forwarded, not just the bound one, so
                    // networkListener sees all three types; without a handler or listener nothing
                    // is queued.
                    if( ( networkListener != null ) && ( handler != null ) ) {
                        Message msg = handler.obtainMessage(3400, interfaceType,
                                state);
                        handler.sendMessage(msg);
                    }

                    // Only the bound interface affects the agent; after stop, interfaceType is -1,
                    // so no callback matches.
                    if (SchordManager.this.interfaceType == interfaceType) {
                        Log.d("chord_api", "SchordManager : onChangedConnectivity : interface[" +
                                networkMonitor.getInterfaceName(interfaceType) + "] status[" + state + "]");
                        // A disconnected manager (state 6) whose interface reports 0 (connected)
                        // rebuilds the agent. For example, with interfaceType 0 bound, state 6 and
                        // a callback of (0, 0), the code sets reconnecting and calls reconnect.
                        if( ( 6 == SchordManager.this.state ) &&
                                ( state == 0 ) ) {
                            reconnecting = true;
                            if(SchordManager.this.interfaceType == INTERFACE_TYPE_WIFI){
                                Log.d("chord_api","SchordManager : onChangedConnectivity : WIFI interface : checkforOxygen");
                                // The IBSS check picks multihop or UDP discovery on the current
                                // agentId; reconnect then applies the same choice to the agent it
                                // creates.
                                if (networkMonitor.isIbssConnected()) {
                                    if (useOxygenDiscovery) {
                                        Log.i("chord_api","SchordManager :  Oxygen Connected - Use Multihop Discovery");
                                        agent.setUdpDiscover(agentId, false);
                                        agent.setMultiHopDiscovery(agentId, true);
                                    }
                                }
                                else {
                                    if (useOxygenDiscovery) {
                                        Log.i("chord_api","SchordManager :  Oxygen Disconnected - Use UDP Discovery");
                                        agent.setMultiHopDiscovery(agentId, false);
                                        agent.setUdpDiscover(agentId, true);
                                    }
                                }
                            }
                            reconnect();
                        } else { // Don't care the others
                            // In all other cases the raw state code goes to the agent unchanged,
                            // for example a disconnect (1) while started.
                            agent.setConnectivityState(agentId,  state);
                        }
                    }
                }

                /**
                 * Called when the screen on
                 */
                @Override
                public void onScreenOn() {
                    Log.d("chord_api", "SchordManager : onScreenOn");
                    // Has an effect only in states 1 and 2; at other times it does nothing.
                    resetSmartDiscoveryPeriod();
                }

                /**
                 * Called when the link configuration is changed.
                 * For example, ip is reassigned
                 */
                @Override
                public void onLinkConfigurationChanged() {
                    Log.d("chord_api", "SchordManager : onUpdateWifiLinkProperties : interface[" +
                            networkMonitor.getInterfaceName(interfaceType) + "] status[" + state + "]");
                    // Here both interfaceType and state refer to the manager's fields, because
                    // this callback has no parameters; the check applies only to a started WIFI
                    // binding.
                    if ((interfaceType == SchordManager.INTERFACE_TYPE_WIFI) &&
                            (state == 2)) {
                        String newIP = networkMonitor.getIp4Address(SchordManager.INTERFACE_TYPE_WIFI);
                        Log.d("chord_api", "SchordManager : onUpdateWifiLinkProperties : old[" + ip + "]" + " => new[" + newIP
                                + "]");
                        // When the address has changed, for example from A to B, message 3401 is
                        // posted; its handler marks the connection down and arms ipRenewPending,
                        // so that the next stopped message reconnects on B.
                        if (ip.equals(newIP) == false) {
                            Message msg = handler.obtainMessage(3401);
                            handler.sendMessage(msg);
                        }
                    }
                }
            };

    /**
     * Creates SchordManaer instance
     *
     * @param context Android Context
     * @exception IllegalArgumentException context is null
     * @exception IllegalStateException Schord is not initialized
     */
    public SchordManager(Context context) {
        // Leaves handler null, so setLooper must run before setNetworkListener; initialize throws
        // when context is null or Schord is not initialized.
        Log.d("chord_api", "SchordManager : SchordManager");
        initialize(context);
    }

    /**
     * <p>
     * Creates SchordManaer instance with information
     * </p>
     *
     * @param context Android Context
     * @param looper  the looper to use for this chord,
     *                null or main looper in case the caller thread controls chord(i.e. access chord APIs and handles
     *                callback)
     *                or any other looper in case another thread controls chord
     * @param netListener The listener for network state(connected/disconnected)
     * @exception IllegalArgumentException context is null
     * @exception IllegalStateException Schord is not initialized
     */
    public SchordManager(Context context, Looper looper, NetworkListener netListener) {
        // The order matters: initialize resets handler to null, setLooper then creates one, and
        // setNetworkListener throws without it.
        initialize(context);
        setLooper(looper);
        setNetworkListener(netListener);
    }

    /**
     * Release SchordManager and resources
     */
    public void close() {
        // Context and tempDirectory are cleared before stop, so anything that runs afterwards sees
        // them as null.
        Log.d("chord_api", "SchordManager : close");
        this.context = null;
        this.tempDirectory = null;
        this.secureMode = false;

        // On a virtual run, stop may return early and post the stopped report after 100 ms; the
        // rest of close still runs immediately.
        stop();

        // Detaching the monitor before dropping it stops further connectivity callbacks from
        // reaching this instance.
        if (this.networkMonitor != null) {
            this.networkMonitor.setListener(null);
        }
        this.networkMonitor = null;
        // State 3 means the agent's stopped message is still pending. Marking release requested
        // (5) makes the 3001 handler set state 4 and call close again; that call releases the
        // agent through stop and reaches the teardown below.
        if (3 == this.state) {
            this.state = 5;
        }
        // While a release is pending, the agent is kept so the pending message can finish; in any
        // other case the agent is dropped and the state returns to 0.
        if (5 != this.state) {
            agent = null;
            state = 0;
            Log.d("chord_api", "***********************************************");
            Log.d("chord_api", "* Bye Samsung Chord " + version);
            Log.d("chord_api", "***********************************************");
        }
    }

    /**
     * <p>
     * Get the interface types which are currently available
     * </p>
     * @return Index of the available interface
     */
    public List<Integer> getAvailableInterfaceTypes() {
        // Types are added in the order AP, WIFI, P2P rather than by constant value; an empty list
        // comes back when the monitor is gone.
        ArrayList<Integer> resultTypes = new ArrayList<>();
        if (this.networkMonitor == null) {
            Log.w("chord_api",
                    "SchordManager : getAvailableInterfaceTypes : Invalid condition. Call this after initialize");
        } else {
            if (this.networkMonitor.isInterfaceAvailable(INTERFACE_TYPE_WIFI_AP)) {
                resultTypes.add(INTERFACE_TYPE_WIFI_AP);
            }
            if (this.networkMonitor.isInterfaceAvailable(INTERFACE_TYPE_WIFI)) {
                resultTypes.add(INTERFACE_TYPE_WIFI);
            }
            if (this.networkMonitor.isInterfaceAvailable(INTERFACE_TYPE_WIFI_P2P)) {
                resultTypes.add(INTERFACE_TYPE_WIFI_P2P);
            }
        }
        return resultTypes;
    }

    /**
     * <p>
     * Set the directory for temporary files and create it if it does not exist
     * </p>
     * @param directory The directory for temp
     */
    public void setTempDirectory(String directory) {
        // The value is stored even when it is null or empty, and in that case only a warning is
        // logged; an existing directory is left as is.
        this.tempDirectory = directory;
        if ((this.tempDirectory == null) || (this.tempDirectory.isEmpty() == true)) {
            Log.w("chord_api", "SchordManager : setTempDirectory : ERROR_INVALID_PARAM");
        } else {
            File tempDirFile = new File(this.tempDirectory);
            if (tempDirFile.exists() == false) {
                if (tempDirFile.mkdirs() == false) {
                    Log.w("chord_api", "SchordManager : setTempDirectory : fail to create dir");
                }
            }
        }
    }

    /**
     * <p>
     * Set looper
     * </p>
     *
     * @param looper  the looper to use for this chord,
     *                null or main looper in case the caller thread controls chord(i.e.
     *                access chord APIs and handles callback)
     *                or any other looper in case another thread controls chord
     */
    public void setLooper (Looper looper) {
        // A null looper only logs, so any handler set earlier stays in place.
        if (looper == null) {
            Log.w("chord_api", "SchordManager : setLooper : ERROR_INVALID_PARAM");
        } else {
            // Every message, whether posted by the agent or by connectivityListener, is processed
            // by handleAgentMessage on this looper's thread.
            this.handler = new Handler(looper) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    handleAgentMessage(msg);
                }
            };
        }
    }

    public void setNetworkListener(NetworkListener listener) {
        // The listener is cleared before throwing, so a failed call also removes any listener set
        // earlier.
        if (this.handler == null) {
            this.networkListener = null;
            throw new IllegalArgumentException("Invalid Handler. It must be set.");
        }
        // Takes a snapshot of interface types 0, 1 and 2 so that the first 3400 message reports
        // only a real change; for example, an interface that is available now is stored as 0 and a
        // later connected report for it is ignored.
        for (int i = 0 ; i < 3 ; i++) {
            this.networkStates[i] = (this.networkMonitor.isInterfaceAvailable(i) == true ?
                    0 : 1);
        }
        this.networkListener = listener;

        // A null listener removes the monitor subscription only in state 0, so that a running
        // agent keeps getting connectivity callbacks.
        if (this.networkListener != null) {
            this.networkMonitor.setListener(connectivityListener);
        } else {
            if (this.state == 0) {
                this.networkMonitor.setListener(null);
            }
        }
    }

    /**
     * <p>
     * Get available interface list
     * </p>
     * @return Available interface list
     */
    public String[] getNICList() {
        // Delegates to the agent, which close sets to null.
        return this.agent.getNICList();
    }

    /**
     * <p>
     * Start Chord to create network and discover other nodes
     * </p>
     * @param interfaceType Binding interface type.
     * @param statusListener Listener for discovered node
     * @exception IllegalArgumentException statusListener is null
     * @exception IllegalStateException
     *              Chord is neither initialized nor stopped
     * @exception InvalidInterfaceException
     *              interfaceType is not available
     * @exception RuntimeException An error occurred while starting
     *              Chord fail to start native
     * @see com.samsung.android.sdk.chord.SchordManager#INTERFACE_TYPE_WIFI
     * @see com.samsung.android.sdk.chord.SchordManager#INTERFACE_TYPE_WIFI_P2P
     * @see com.samsung.android.sdk.chord.SchordManager#INTERFACE_TYPE_WIFI_AP
     * @see com.samsung.android.sdk.chord.SchordManager#stop
     */
    public void start(int interfaceType, StatusListener statusListener) throws InvalidInterfaceException{
        // Always starts unsecured; secure behaviour comes only from secureMode and channel names.
        startInternal(interfaceType, false, statusListener);
    }

    /**
     * <p>
     * Stop Chord to run
     * </p>
     *
     * @see com.samsung.android.sdk.chord.SchordManager#start
     */
    public void stop() {
        // What stop does depends on the state; channels and the name are reset in every case
        // except the early return on a virtual run.
        Log.d("chord_api", "SchordManager : stop state: " + this.state);

        // On a generic device any running EmulatorTranslator is closed and interrupted, and the
        // static enabled flag is cleared.
        if (this.networkMonitor != null) {
            if (networkMonitor.isGenericDevice()) {
                Log.d("chord_api", "Stop  Emulator_translator while running in AVD");
                if (emulatorTranslator != null) {
                    Log.d("chord_api", "UDPUnicastReceiver is closed ");
                    emulatorTranslator.close();
                    emulatorTranslator.interrupt();
                    emulatorTranslator = null;
                    ConnectivityUtils.enabled = false;
                }

                // After the translator is shut down, enabled is false, so this branch runs only
                // when the translator was already gone with the flag still set, or after a virtual
                // start. The report is posted on the calling thread's looper, and the normal
                // teardown below is skipped.
                if (ConnectivityUtils.enabled || dummyEmulatorStarted) {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            if (networkMonitor != null
                                    && networkMonitor.isGenericDevice()) {
                                // The deferred task sets state 4 and calls
                                // onStopped(STOPPED_BY_USER) once, then clears the listener and
                                // the virtual-start flag.
                                state = 4;
                                if (statusListener != null) {
                                    Log.d("chord_api", "SchordManager : ****onStopped(virtual)");
                                    statusListener.
                                            onStopped(StatusListener.STOPPED_BY_USER);
                                    statusListener = null;
                                    dummyEmulatorStarted = false;
                                }
                            }
                        }
                    }, 100);
                    return;
                }

            }
            // With no network listener, no one needs monitor events after a stop.
            if(networkListener == null){
                this.networkMonitor.setListener(null);
            }
        }

        // The binding, any pending IP renewal and the address are reset before the channel cleanup
        // and state change below.
        interfaceType = -1;
        this.ipRenewPending = false;
        this.ip = null;

        // Each channel is marked left (state 2) before the list is cleared, so that callers still
        // holding a channel see it as left.
        if (!this.joinedChannels.isEmpty()) {
            for (SchordChannel joinChannel : joinedChannels) {
                ((ChordChannelImpl)joinChannel).setState(2);
            }
        }
        this.joinedChannels.clear();
        this.chordChannelNames.clear();

        this.name = null;

        // Before the agent has reported started, or during a rebuild, only state 3 is recorded;
        // the 3000 handler then sets state 2 and calls stop again, which takes the branch below.
        if (1 == this.state || this.reconnecting) {
            this.state = 3;
            Log.w("chord_api", "SchordManager : stop : STATE_REQ_STOP");
        } else if(2 == this.state){
            this.state = 3;
            this.agent.ChordStopAgent(agentId);
        } else if ((4 == this.state) || (6 == this.state)) {
            ChordAgent.removeHandler(agentId);
            this.agent.ChordReleaseAgent(agentId);
            this.statusListener = null;
            this.state = 4;
        }
    }

    /**
     * <p>
     * Join SchordChannel with given name
     * </p>
     *
     * @param channelName The named channel to be joined. If the given name is matching in the same network,
     *                    the communication is available. A name starting with SECURE_PREFIX joins a secure channel.
     * @param listener    The interface that lets SchordChannel can access to other nodes.
     * @return The SchordChannel instance
     * @exception IllegalArgumentException channelName is empty string
     * @exception IllegalArgumentException listener is null
     * @see com.samsung.android.sdk.chord.SchordChannel
     * @see com.samsung.android.sdk.chord.SchordManager#getJoinedChannel
     * @see com.samsung.android.sdk.chord.SchordManager#getJoinedChannelList
     * @see com.samsung.android.sdk.chord.SchordManager#leaveChannel
     */
    public SchordChannel joinChannel(String channelName, SchordChannel.StatusListener listener) {
        // The secure flag comes only from the name prefix: "#room" asks for a secure channel and
        // "room" does not. A null name fails here before any validation.
        return joinChannelInternal(channelName, channelName.startsWith(SECURE_PREFIX), listener);
    }

    /**
     * <p>
     * Leave the channel
     * </p>
     *
     * @param channelName Channel name to leave
     * @see com.samsung.android.sdk.chord.SchordManager#joinChannel
     * @see com.samsung.android.sdk.chord.SchordManager#getJoinedChannel
     * @see com.samsung.android.sdk.chord.SchordManager#getJoinedChannelList
     */
    public void leaveChannel(String channelName) {
        // Only states 2 and 4 are accepted, and any other state only logs; an unknown name also
        // only logs.
        if ((2 != this.state) && (4 != this.state)) {
            Log.w("chord_api", "SchordManager : leaveChannel : ERROR_INVALID_STATE - " + this.state);
        } else if ( (channelName == null) || (channelName.isEmpty() == true) ) {
            throw new IllegalArgumentException("Invalid channelName!");
        } else {
            SchordChannel channel = getJoinedChannel(channelName);
            if (channel == null) {
                Log.w("chord_api", "SchordManager : leaveChannel : ERROR_INVALID_PARAM - Have not joined @"
                        + channelName);
            } else {
                ((ChordChannelImpl) channel).setState(2);
                joinedChannels.remove(channel);
                if (channelName.equals("Chord") == false) {
                    int result = agent.leaveChannelEx(agentId, channelName);
                    if(result != 0)
                          throw new RuntimeException("Fail to leave " + channelName + " - " + result);
                }
            }
        }
    }

    /**
     * <p>
     * Provide SchordChannel object which is joined
     * </p>
     *
     * @param channelName Channel name to use
     * @return Joined SchordChannel. If channel is not exists, return null.
     * @see com.samsung.android.sdk.chord.SchordManager#joinChannel
     * @see com.samsung.android.sdk.chord.SchordManager#getJoinedChannelList
     * @see com.samsung.android.sdk.chord.SchordManager#leaveChannel
     */
    public synchronized SchordChannel getJoinedChannel(String channelName) {
        // Linear search by exact, case-sensitive name that returns the first match; null when
        // nothing matches.
        if (!this.joinedChannels.isEmpty()) {
            SchordChannel retChannel;
            Iterator<SchordChannel> iter;
            for (iter = joinedChannels.iterator(); iter.hasNext(); ) {
                retChannel = iter.next();
                if (retChannel.getName().equals(channelName)) {
                    return retChannel;
                }
            }
        }
        return null;
    }

    /**
     * <p>
     * Get joined channel list
     * </p>
     *
     * @return unmodifiable copy of the joined channel list. It is empty if no channel is joined.
     * @see com.samsung.android.sdk.chord.SchordManager#joinChannel
     * @see com.samsung.android.sdk.chord.SchordManager#getJoinedChannel
     * @see com.samsung.android.sdk.chord.SchordManager#leaveChannel
     */
    public synchronized List<SchordChannel> getJoinedChannelList() {
        // clone makes a shallow copy, so later joins and leaves do not change the returned list,
        // while the channel objects themselves are shared.
        return Collections.unmodifiableList((ArrayList<SchordChannel>) this.joinedChannels.clone());
    }

    /**
     * <p>
     * Provide the name of the started node
     * </p>
     *
     * @return node's name
     */
    public String getName() {
        // Set by the 3000 handler or by a virtual start; null before starting and after stop.
        return this.name;
    }

    /**
     * <p>
     * Provide the ip of the started node
     * </p>
     *
     * @return ip
     */
    public String getIp() {
        // The address comes from the agent's discovery IP, from the monitor after a reconnection,
        // or from defaultIp on a virtual run.
        return this.ip;
    }

    /**
     * <p>
     * Set node keep alive timeout
     * </p>
     * If timeout is not positive, set default timeout(34s)
     * @param timeout The timeout will be set
     */
    public void setNodeKeepAliveTimeout(int timeout) {
        // A positive value is used as given; 0 or a negative value falls back to 34000. For
        // example, -5 stores 34000.
        if (timeout > 0) {
            nodeKeepAliveTimeout = timeout ;
        } else {
            nodeKeepAliveTimeout = 34000L;
        }

        // The agent is updated immediately only in states 1 and 2; in other states the value waits
        // for the next start or reconnect.
        if ((1 == this.state) || (2 == this.state)) {
            this.agent.setLivenessTimeout(agentId, nodeKeepAliveTimeout);
        }
    }

    /**
     * Set send multi-files limit for this time
     * @param limit The limit count
     */
    public void setSendMultiFilesLimitCount(int limit) {
        // The value is always stored; in states 1 and 2 it is also pushed to the agent, and a
        // failure there is only logged.
        sendFileLimit = limit;
        if ( ( ( 1 == this.state ) || ( 2 == this.state ) ) &&
                ! this.agent.setSendFileLimit(agentId, limit) ){
           Log.w("chord_api", "SchordManager : fail to setSendFileLimit");
        }
    }

    /**
     * Set secure mode usage
     * @param enable If true, use security
     * This can be set only while SchordManager is initialized or stopped.
     */
    public void setSecureModeEnabled(boolean enable) {
        // In any other state the call is ignored without a log entry.
        if ((0 == this.state) || (4 == this.state)) {
            this.secureMode = enable;
        }
    }

    /**
     * Set smart discovery usage.
     * @param enable If true, use smart discovery
     */
    public void setSmartDiscoveryEnabled(boolean enable) {
        // Stored for later starts, and applied to the running agent in states 1 and 2.
        this.smartDiscovery = enable;
        if ( ( 1 == this.state ) || ( 2 == this.state ) ) {
            this.agent.setSmartDiscovery(agentId, enable);
        }
    }

    /**
     * @return If true, smart discovery is enabled
     * @see SchordManager#setSmartDiscoveryEnabled(boolean)
     */
    public boolean isSmartDiscoveryEnabled() {
        return this.smartDiscovery;
    }

    /**
     * Re-Set for the smart discovery's period unconditionally
     */
    public void resetSmartDiscoveryPeriod() {
        // Called from onScreenOn as well as by applications.
        if ((1 == this.state) || (2 == this.state)) {
            this.agent.resetSmartDiscoveryPeriod(agentId);
        }
    }

    /**
     * Checks the context first and then whether Schord is initialized; afterwards it creates a
     * fresh agent and monitor and sets state 0.
     */
    private void initialize(Context context) throws IllegalStateException, IllegalArgumentException {
        if (context == null) {
            throw new IllegalArgumentException("Invalid context!");
        }

        if (Schord.isInitialized()==false) {
            throw new IllegalStateException("you should initialize Schord before getting instance!");
        }

        this.context = context;
        version = Schord.getVersionString();

        this.agent = new ChordAgent();

        this.networkMonitor = new ConnectivityUtils(this.context);
        this.state = 0;
        if ( handler != null && handler.hasMessages(3001) ) {
            Log.d("chord_api", "SchordManager : remove stopped");
            handler.removeMessages(3001);
        }
        // The handler is always null after initialize, which is why both constructors and
        // setNetworkListener depend on setLooper being called after it.
        handler = null;

        Log.d("chord_api", "***********************************************");
        Log.d("chord_api", "* Hi Samsung Chord " + version);
        Log.d("chord_api", "***********************************************");
    }

    private void startInternal(int interfaceType, boolean isSecured, StatusListener statusListener) throws IllegalArgumentException, IllegalStateException, InvalidInterfaceException, RuntimeException {
        // Start is allowed only from init (0) or stopped (4), and the interface must be available;
        // a missing listener throws, while a missing temp directory only warns.
        if ( (0 != this.state) && (4 != this.state) ) {
            throw new IllegalStateException("Invalid state - " + stateName(this.state));
        } else if (this.networkMonitor.isInterfaceAvailable(interfaceType) == false) {
            throw new InvalidInterfaceException("Invalid interface - " + interfaceName(interfaceType));
        } else {
            if (statusListener == null) {
                throw new IllegalArgumentException("Invalid listener. It must be set.");
            } else if ((this.tempDirectory == null) || (this.tempDirectory.isEmpty() == true)) {
                Log.w("chord_api", "SchordManager : start : Please call setTempDirectory before start!");
            }

            // A secured start needs secureMode to be enabled beforehand.
            if ((secureMode == false) && (isSecured == true)) {
                throw new IllegalArgumentException("You must call setUseSecureMode before this.");
            }

            Log.d("chord_api", "SchordManager : start : "+ agent.getChordAgentState() );

            String nic = networkMonitor.getInterfaceName(interfaceType);
            // The agent is created for the interface name that the monitor reports for this type.
            agentId = agent.ChordCreateAgent(nic);

            // The listener is stored before the agentId check so that the delayed virtual start
            // can report through it.
            this.statusListener = statusListener;

            // When no agent was created and the static enabled flag is set, a virtual start is
            // posted after 100 ms with state 2, lastStartedName and defaultIp; when the flag is
            // clear, start throws. The virtual path binds no interface and registers no monitor
            // listener.
            if(agentId <= 0 ) {
                if ( ConnectivityUtils.enabled) {
                    // no native agent while emulated: report a virtual start
                    Handler mhandler = new Handler();
                    mhandler.postDelayed(new Runnable() {
                        public void run() {
                            if ( ( networkMonitor != null ) && networkMonitor.isGenericDevice() ) {
                                state = 2;
                                if (SchordManager.this.statusListener != null) {
                                    Log.d("chord_api", "SchordManager : ****onStarted( virtual )");
                                    SchordManager.this.dummyEmulatorStarted = true;
                                    Log.d("chord_api", "SchordManager : **** mIsDummyEmulStarted : " +
                                            SchordManager.this.dummyEmulatorStarted);
                                    name = SchordManager.lastStartedName;
                                    ip = SchordManager.this.defaultIp;
                                    SchordManager.this.statusListener.onStarted(SchordManager.lastStartedName, StatusListener.STARTED_BY_USER);
                                }
                            }
                        }
                    }, 100);
                } else {
                    throw new RuntimeException("Chord Start Failed(Fail to Create Native Handler)!!");
                }
            } else {
               
                this.interfaceType = interfaceType;

                // The monitor is registered for connectivity callbacks before the agent is
                // configured and started.
                networkMonitor.setListener(connectivityListener);

                // Applications that never called setLooper get their callbacks on the main thread.
                if(handler == null){
                   setLooper(context.getMainLooper());
                }

                // The handler is registered before the agent starts so that its start and stop
                // messages reach handleAgentMessage.
                ChordAgent.setHandler(agentId, handler);
                // These settings are applied to the new agent before ChordStartAgent, using values
                // from setters that may have been called while stopped.
                agent.setTmpPath(agentId, tempDirectory);
                agent.setSecureMode(agentId, secureMode);

                // An IBSS connection selects multihop discovery; otherwise UDP discovery is used.
                // In both cases the change happens only while useOxygenDiscovery is true.
                if (networkMonitor.isIbssConnected()) {
                    if(useOxygenDiscovery) {
                        Log.i("chord_api", "SchordManager :  Oxygen Connected - Use Multihop Discovery");
                        agent.setUdpDiscover(agentId, false);
                        agent.setMultiHopDiscovery(agentId, true);
                    }
                }
                else{
                    if(useOxygenDiscovery) {
                        Log.i("chord_api","SchordManager :  Oxygen Disconnected - Use UDP Discovery");
                        agent.setMultiHopDiscovery(agentId, false);
                        agent.setUdpDiscover(agentId, true);
                    }
                }
                

                agent.setNodeExpiry(agentId, true);
                agent.setSmartDiscovery(agentId, smartDiscovery);
                agent.setSendFileLimit(agentId, sendFileLimit);
                agent.setLivenessTimeout(agentId, nodeKeepAliveTimeout);
                agent.setUdpFramework(agentId, udpFramework);

                Log.d("chord_api", "SchordManager : interface("+nic+")");
                Log.d("chord_api", "SchordManager : smart discover("+smartDiscovery+")");

                // State 1 is set before ChordStartAgent, so a 3000 or 3001 reply that arrives
                // early is handled as the reply to a start request.
                this.state = 1;
                // On failure, everything set up above is undone and the state ends at 4 before the
                // exception is thrown, so start can be called again.
                if(agent.ChordStartAgent(agentId) == false ){
                    this.statusListener = null;
                    this.interfaceType = -1;
                    this.ip = null;

                    this.networkMonitor.setListener(null);
                    ChordAgent.removeHandler(agentId);
                    agent.ChordReleaseAgent(agentId);
                    this.state = 4;
                    throw new RuntimeException("Fail to start core");

                }

                // On a generic device an EmulatorTranslator thread is started and the static
                // enabled flag is set; a later failed agent creation then produces a virtual start
                // instead of an exception.
                if ( networkMonitor.isGenericDevice() ) {
                    Log.d("chord_api", "Call Emulator_translator while running in AVD");
                    emulatorTranslator = new EmulatorTranslator(this.context);
                    emulatorTranslator.start();
                    ConnectivityUtils.enabled = true;
                }
            }
        }
    }

    /**
     * Unlike startInternal, there are no state checks, the listener and interfaceType are kept,
     * and the state is not changed, so the 3000 handler still sees state 6 with reconnecting set
     * and reports STARTED_BY_RECONNECTION.
     */
    private void reconnect() throws RuntimeException {

        Log.d("chord_api", "SchordManager : start for RECONNECT: " + agent.getChordAgentState());

        String nic = networkMonitor.getInterfaceName( interfaceType);
        agentId = agent.ChordCreateAgent(nic);

        // As in startInternal, a missing agent turns into a delayed virtual start if the enabled
        // flag is set, but here it reports STARTED_BY_USER; otherwise reconnect throws.
        if (agentId <= 0) {
            if (ConnectivityUtils.enabled) {
                Handler mhandler = new Handler();
                mhandler.postDelayed(new Runnable() {
                    public void run() {
                        if ((networkMonitor != null) &&
                                (networkMonitor.isGenericDevice())) {
                            state = 2;
                            if (statusListener != null) {
                                Log.d("chord_api", "SchordManager : ****onStarted( virtual )");
                                SchordManager.this.dummyEmulatorStarted = true;
                                Log.d("chord_api", "SchordManager : **** mIsDummyEmulStarted : " +
                                        SchordManager.this.dummyEmulatorStarted);
                                name = SchordManager.lastStartedName;
                                ip = SchordManager.this.defaultIp;
                                statusListener.onStarted(SchordManager.lastStartedName, SchordManager.StatusListener.STARTED_BY_USER);
                            }
                        }
                    }

                }, 100);
            } else {
                throw new RuntimeException("Chord Start Failed(Fail to Create Native Handler)!!");
            }
        } else {

            // The new agentId is bound to the handler only when one exists, and the monitor
            // listener is not registered again here.
            if(handler !=null){
                ChordAgent.setHandler(agentId, handler);
            }

            agent.setTmpPath(agentId, tempDirectory);
            agent.setSecureMode(agentId, secureMode);
            
            if(networkMonitor.isIbssConnected()) {
                if(useOxygenDiscovery) {
                    Log.i("chord_api","SchordManager :  Oxygen Connected - Use Multihop Discovery");
                    agent.setUdpDiscover(agentId, false);
                    agent.setMultiHopDiscovery(agentId, true);
                }
            }
            else{
                if(useOxygenDiscovery) {
                    Log.i("chord_api","SchordManager :  Oxygen Disconnected - Use UDP Discovery");
                    agent.setMultiHopDiscovery(agentId, false);
                    agent.setUdpDiscover(agentId, true);
                }
            }
            
            // Node expiry is not set here; the other options are reapplied from the stored fields.
            agent.setSmartDiscovery(agentId, smartDiscovery);
            agent.setSendFileLimit(agentId, sendFileLimit);
            agent.setLivenessTimeout(agentId, nodeKeepAliveTimeout);
            agent.setUdpFramework(agentId, udpFramework);

            Log.d("chord_api", "SchordManager : interface(" + nic + ")");
            Log.d("chord_api", "SchordManager : smart discover(" + smartDiscovery + ")");
            // The failure path undoes the same setup as startInternal, leaves state 4 and throws
            // to the caller, which may be the connectivity callback or the 3001 handler.
            if (agent.ChordStartAgent(agentId) == false) {
                statusListener = null;
                interfaceType = -1;
                ip = null;
                networkMonitor.setListener(null);
                ChordAgent.removeHandler(agentId);
                agent.ChordReleaseAgent(agentId);
                this.state = 4;
                throw new RuntimeException("Fail to start core");
            }

            if (networkMonitor.isGenericDevice()) {
                Log.d("chord_api", "Call Emulator_translator while running in AVD");
                emulatorTranslator = new EmulatorTranslator(this.context);
                emulatorTranslator.start();
                ConnectivityUtils.enabled = true;
            }

        }

    }

    // channel states: 0 connected, 1 disconnected until reconnection, 2 left
    private SchordChannel joinChannelInternal(String channelName, boolean isSecured,
            SchordChannel.StatusListener statusListener) throws IllegalArgumentException, RuntimeException {
        // Used only for log text, to tell secure joins from plain ones.
        String prefix = "joinChannel : " ;
        if (isSecured) {
            prefix = "joinSecureChannel : " ;
        }
        Log.d("chord_api", "SchordManager : " + prefix + "<" + channelName + ">");

        // State 6 is accepted so that a channel can be created while disconnected; such a channel
        // starts in state 1 and is rejoined when the agent comes back.
        if ((2 != this.state) && (6 != this.state)) {
            throw new RuntimeException("Invalid state - " + this.state);
        } else if (statusListener == null) {
            throw new IllegalArgumentException("listener must be set!");
        } else if ((channelName == null) || (channelName.isEmpty() == true)) {
            throw new IllegalArgumentException("Invalid channelName!");
        } else if ((this.secureMode == false) && (isSecured == true)) {
            throw new IllegalArgumentException(
                    "Invalid using security! You must call setSecureModeEnabled before calling start().");
        }

        // An existing channel in state 0 or 1 is returned with the new listener and no agent call;
        // a channel in state 2 (left) is dropped and replaced by a new one.
        SchordChannel channel = getJoinedChannel(channelName);
        if (channel != null) {
            ChordChannelImpl channelImpl = (ChordChannelImpl) channel;
            if (channelImpl.getState() == 0) {
                Log.w("chord_api", prefix + "Already joined!");
                channelImpl.setListener(statusListener);
                return channel;
            } else if (1 == channelImpl.getState()) {
                Log.d("chord_api", prefix + "re-joined!");
                channelImpl.setListener(statusListener);
                return channel;
            } else {
                joinedChannels.remove(channel);
            }
        }

        // The new channel is bound to the current agentId; the 3000 handler updates it through
        // setHandle after a reconnection.
        ChordChannelImpl channelImpl = new ChordChannelImpl(this.agentId, this.agent, channelName, isSecured, statusListener);
        if (6 == this.state) {
            channelImpl.setState(1);
        }
        joinedChannels.add(channelImpl);

        // The channel named "Chord" is never joined on the agent; it shares chordChannelNames as
        // its node list.
        if (channelName.equals("Chord") == true) {
            channelImpl.setJoinedNodes(this.chordChannelNames);
            channel = channelImpl;
        } else {
            // When the agent rejects the join, the channel is removed again; outside a virtual
            // start this throws, while after a virtual start the channel is returned without being
            // in the joined list.
            int result = agent.joinChannel(agentId, channelName);
            if(result != 0){
                joinedChannels.remove(channelImpl);
                if ( dummyEmulatorStarted == false ) {
                    throw new RuntimeException("Fail to join " + channelName
                            + " - " + result);
                }
                Log.d("chord_api", "SchordManager : joinChannel in Dummy interface");
            }
            channel = channelImpl;
        }

        return channel;
    }

    /**
     * Gives readable names for the exception thrown by startInternal; unknown values map to
     * INTERFACE_TYPE_UNKNOWN.
     */
    private String interfaceName(int interfacetype) {
        if (interfacetype == INTERFACE_TYPE_WIFI) {
            return "INTERFACE_TYPE_WIFI";
        } else if (INTERFACE_TYPE_WIFI_P2P == interfacetype) {
            return "INTERFACE_TYPE_WIFI_P2P";
        } else if (INTERFACE_TYPE_WIFI_AP == interfacetype) {
            return "INTERFACE_TYPE_WIFI_AP";
        }
        return "INTERFACE_TYPE_UNKNOWN";
    }

    /**
     * Gives readable names for the state values listed beside the state field; any other value
     * maps to STATE_UNKNOWN.
     */
    private String stateName(int state) {
        if (state == 0) {
            return "STATE_INIT";
        } else if (1 == state) {
            return "STATE_REQ_START";
        } else if (2 == state) {
            return "STATE_STARTED";
        } else if (3 == state) {
            return "STATE_REQ_STOP";
        } else if (4 == state) {
            return "STATE_STOPPED";
        } else if (5 == state) {
            return "STATE_REQ_RELEASE";
        } else if (6 == state) {
            return "STATE_DISCONNECTED";
        }
        return "STATE_UNKNOWN";
    }

    /**
     * Runs on the handler's looper. Codes 3000 to 3004 are agent lifecycle replies, 3100 to 3327
     * are channel events, and 3400 and 3401 are posted by connectivityListener; unknown codes are
     * ignored.
     */
    private void handleAgentMessage(Message msg) {
        switch (msg.what) {
        case 3000: { // manager started
            Log.d("chord_api", "SchordManager : handleMessages MGR_STARTED: state is "+this.state);
            int retCode = StatusListener.STARTED_BY_USER;
            // A stop was requested while starting, so the state is set to 2 and stop runs again;
            // that call now issues ChordStopAgent.
            if (3 == this.state) {
                this.state = 2;
                reconnecting = false;
                stop();
            } else if (5 == this.state) {
                // A release was requested while starting, so close finishes it.
                close();
            } else {
                // The node name comes from the message, and the address from the agent's discovery
                // IP.
                this.name = (String) msg.obj;
                this.ip = new String(agent.getDiscoveryIP(agentId));
                // After a reconnection the address comes from the monitor, and every channel is
                // rejoined on the new agentId. The loop walks a copy because failures are removed
                // from the real list; a failed channel is marked left (2), and a rejoined one
                // returns to state 0 with the new handle.
                if ((6 == this.state) && reconnecting) {

                    this.ip = networkMonitor.getIp4Address(interfaceType);

                    retCode = StatusListener.STARTED_BY_RECONNECTION;
                    reconnecting = false;
                    for (SchordChannel channel : new ArrayList<>(joinedChannels)) {
                        int result = agent.joinChannel(agentId, channel.getName());
                        if (result != 0) {
                        joinedChannels.remove(channel);
                        ((ChordChannelImpl) channel).setState(2);
                            if ( dummyEmulatorStarted == true ) {
                                Log.d("chord_api", "SchordManager : joinChannel in Dummy interface");
                        } else {
                            Log.d("chord_api", "SchordManager : Fail to Re-join " + channel.getName() + " : "
                                    + result);
                        }
                        continue;
                        }
                        ((ChordChannelImpl) channel).setState(0);
                        ((ChordChannelImpl) channel).setHandle(agentId);
                        
                    }
                }
                // Reached for a first start and for a reconnection alike; the node name is saved
                // for any later virtual start.
                this.state = 2;

                if (statusListener != null) {

                    Log.d("chord_api", "SchordManager : ****onStarted("+ this.name + ","+retCode +")");
                    statusListener.onStarted(this.name, retCode);
                    SchordManager.lastStartedName = this.name ;
                }
            }
            break;
        }
        case 3001: { // manager stopped
            Log.d("chord_api", "SchordManager : handleMessages MGR_STOPPED: state is "+this.state);
            // The agent stopped before it reported started: the listener gets ERROR_START_FAIL,
            // then stop runs in state 4, releasing the agent and clearing the listener.
            if (1 == this.state) {
                this.state = 4;
                if (statusListener != null) {
                    Log.d("chord_api", "SchordManager : ****onStopped(StatusListener.ERROR_START_FAIL)");
                    statusListener.onStopped(StatusListener.ERROR_START_FAIL);
                }
                stop();
            } else if (3 == this.state || 4 == this.state) {
                ChordAgent.removeHandler(agentId);
                agent.ChordReleaseAgent(agentId);
                this.state = 4;
                if (statusListener != null) {
                    Log.d("chord_api", "SchordManager : ****onStopped(StatusListener.STOPPED_BY_USER)");
                    statusListener.onStopped(StatusListener.STOPPED_BY_USER);
                    if (this.state == 4) {
                        statusListener = null;
                    }
                }
            } else if (5 == this.state) {
                // Setting state 4 first lets close run stop's release branch and then its final
                // teardown.
                this.state = 4;
                close();
            } else {
                // Any other state means an unexpected stop, treated as a disconnect: the state
                // becomes 6, and the agent is released. The channels go to state 1 for rejoining,
                // and the listener stays set for the STARTED_BY_RECONNECTION report.
                this.state = 6;
                if (statusListener != null) {
                    ChordAgent.removeHandler(agentId);
                    agent.ChordReleaseAgent(agentId);
                    for (SchordChannel channel : joinedChannels) {
                        ((ChordChannelImpl) channel).setState(1);
                    }
                    this.ip = null;
                    Log.d("chord_api", "SchordManager : ****onStopped(StatusListener.NETWORK_DISCONNECTED)");
                    statusListener.onStopped(StatusListener.NETWORK_DISCONNECTED);

                }
                // A pending IP renewal took the connection down on purpose (message 3401).
                // Starting a reconnection here brings it back up.
                if (ipRenewPending) {
                    // The flag is cleared before reconnect so that another stopped message does
                    // not start a second rebuild.
                    ipRenewPending = false;
                    reconnecting = true;
                    reconnect();
                }
            }
            break;
        }
        case 3002:
        case 3004: { // manager errors
            // The listener is saved first because stop, with the state forced to 4, releases the
            // agent and clears the field.
            StatusListener listener = this.statusListener;
            this.state = 4;
            stop();
            if (listener != null) {
                // 3004 reports ERROR_START_FAIL and 3002 reports ERROR_UNEXPECTED_STOP, delivered
                // after the cleanup above.
                if (3004 == msg.what) {
                    Log.d("chord_api", "SchordManager : ****onStopped(StatusListener.ERROR_START_FAIL)");
                    listener.onStopped(StatusListener.ERROR_START_FAIL);
                } else if (3002 == msg.what) {
                    Log.d("chord_api", "SchordManager : ****onStopped(StatusListener.ERROR_UNEXPECTED_STOP)");
                    listener.onStopped(StatusListener.ERROR_UNEXPECTED_STOP);
                }
            }
            break;
        }
        // channel events
        case 3101:
        case 3102:
        case 3200:
        case 3201:
        case 3202:
        case 3300:
        case 3301:
        case 3302:
        case 3304:
        case 3305:
        case 3306:
        case 3320:
        case 3321:
        case 3322:
        case 3324:
        case 3325:
        case 3326:
        case 3327:
        case 3100: {
            ChordChannelImpl  channelImpl = null;
            // 3100 carries the channel name itself as a String; every other code carries a
            // ChannelData whose name selects the target channel.
            if (3100 == msg.what) {
                channelImpl = (ChordChannelImpl) getJoinedChannel( (String) msg.obj );
                if(channelImpl != null)
                    channelImpl.dispatchEvent( msg.what, msg.obj);
                break;
            }

            String channelName = ( (ChannelData) msg.obj).getName();
            // On the "Chord" channel, 3101 adds the node name read from ChannelEvent.channelName
            // without creating duplicates, and 3102 removes it; the shared list is updated before
            // the event is passed on.
            if (channelName.equals("Chord") == true ) {
                if (3101 == msg.what) {
                    String nodeName = ( (ChannelEvent) msg.obj).channelName;
                    if (chordChannelNames.contains(nodeName) == false) {
                        chordChannelNames.add(nodeName);
                    }
                } else if (3102 == msg.what) {
                    String nodeName = ( (ChannelEvent) msg.obj).channelName;
                    chordChannelNames.remove(nodeName);
                }
            }
            // Events for channels that are not in the joined list are dropped.
            channelImpl = (ChordChannelImpl) getJoinedChannel(channelName);
            if ( channelImpl != null )
                channelImpl.dispatchEvent( msg.what, msg.obj);
            break;
        }

        case 3400: { // network state changed

            if(this.networkListener != null) {
                // arg1 is the interface type and indexes networkStates, while arg2 is 0 for
                // connected and 1 for disconnected. For example, a stored 1 followed by arg2 0
                // calls onConnected and stores 0; a repeated 0 is only logged.
                if (this.networkStates[msg.arg1] == msg.arg2) {
                    Log.d("chord_api", "SchordManager : Net Type :  " +
                            msg.arg1+" CUR: "+msg.arg2);
                } else {
                    this.networkStates[msg.arg1] = msg.arg2 ;
                    if (msg.arg2 == 0) {
                        this.networkListener.onConnected(msg.arg1);
                    } else {
                        this.networkListener.onDisconnected(msg.arg1);
                    }
                }
            }
            break;
        }


        case 3401: { // ip renewed

            // The agent is told the link is down (1), and the flag is armed; the resulting 3001
            // message goes to the disconnect branch, which calls reconnect on the new address.
            if (agent != null) {
                Log.d("chord_api", "SchordManager : NETWORK_DHCP_IP_RENEW");
                agent.setConnectivityState(agentId,  1);
                ipRenewPending = true;
            }
            break;
        }

        default:
            break;
        }
    }

}
