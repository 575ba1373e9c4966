/*
 * Runs one process-wide peer-sharing session on Samsung Chord: it starts Chord on the best Wi-Fi
 * interface it finds, joins a public channel plus a "filestatus" channel, and keeps per-node user
 * records that fill in as peers join and announce themselves. Outgoing Data objects are queued
 * onto a send pool and written to one channel node, while incoming Chord messages are decoded on a
 * receive pool and handled by type before every DataReceivedListener also sees them. Files move
 * either by Chord file exchange or over HTTP, which is switched on here: the sender serves
 * tracked, offered files from an embedded server on its UDP port plus two, and the receiver
 * downloads them one at a time per peer into a ".part" file. A UDP server carries time-sync
 * traffic, and the present peer with the smallest unique identifier becomes time-sync moderator.
 * getInstance must be followed by start, and Chord's onStarted callback finishes startup before
 * any channel is joined.
 */
package com.samsung.ssl.chordservice.services;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.MediaStore.Video;
import android.text.TextUtils;

import com.koushikdutta.async.AsyncNetworkSocket;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.chord.InvalidInterfaceException;
import com.samsung.android.sdk.chord.Schord;
import com.samsung.android.sdk.chord.SchordChannel;
import com.samsung.android.sdk.chord.SchordManager;
import com.samsung.android.sdk.chord.SchordManager.NetworkListener;
import com.samsung.ssl.chordservice.data.Data;
import com.samsung.ssl.chordservice.data.DataEncapsulator;
import com.samsung.ssl.chordservice.data.FileHeader;
import com.samsung.ssl.chordservice.data.RequestFile;
import com.samsung.ssl.chordservice.data.RequestSharing;
import com.samsung.ssl.chordservice.data.StopSharing;
import com.samsung.ssl.chordservice.data.User;
import com.samsung.ssl.chordservice.data.UserData;
import com.samsung.ssl.chordservice.data.UserData.UserJoin;
import com.samsung.ssl.chordservice.data.UserData.UserLeave;
import com.samsung.ssl.chordservice.data.UserData.UserState;
import com.samsung.ssl.chordservice.data.UserWrapper;
import com.samsung.ssl.chordservice.listeners.DataReceivedListener;
import com.samsung.ssl.chordservice.listeners.IncomingFileApprovalListener;
import com.samsung.ssl.chordservice.listeners.IncomingFileListener;
import com.samsung.ssl.chordservice.listeners.RequestSharingListener;
import com.samsung.ssl.chordservice.listeners.UserSharingStatusListener;
import com.samsung.ssl.chordservice.listeners.UserStatusListener;
import com.samsung.ssl.chordservice.services.timesync.TimeSync;
import com.samsung.ssl.chordservice.services.timesync.TimeSyncer;
import com.samsung.ssl.chordservice.services.timesync.TimeSyncer.TimeSyncListener;
import com.samsung.ssl.chordservice.utils.ListenerCollection;
import com.samsung.ssl.chordservice.utils.ListenerKeeper;
import com.samsung.ssl.chordservice.utils.SelfInfo;
import com.samsung.ssl.chordservice.utils.logging.Logging;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class SharingService implements SchordChannel.StatusListener, ITimeSyncSession {
	public static final boolean DEBUG_FILE_TRANSFERS = false;
	private static final boolean DEBUG_FILE_TRANSFER_CHUNKS = false;
	private static final boolean DEBUG_USERS = false;
	private static final boolean DEBUG_MODERATOR = false;
	private static final boolean DEBUG_SHARING_REQUESTS = false;
	private static final boolean DEBUG_DATA = false;
	
	/**
	 * Used when files aren't serialized correctly or java has file errors.
	 */
	protected static final int ERROR_FILE_EXCEPTION = -1;
	
	/**
	 * Timeout value reported by chord, possibly in milliseconds.
	 * Used in sending file data.
	 */
	protected static final int FILE_TRANSFER_TIMEOUT = 30 * 1000;

	/**
	 * How many times a file transfer will retry due to network error.
	 */
	protected static final int FILE_TRANSFER_RETRIES = 4;

	/**
	 * Sends run on 16 fixed threads fed by an unbounded queue, so send() never blocks or rejects
	 * work; because several threads drain the queue, two messages queued for the same node can go
	 * out in either order.
	 */
	private ThreadPoolExecutor mSendQueue = new ThreadPoolExecutor(16, 16, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	/**
	 * Incoming Chord messages are decoded on these 8 threads, so message handling and listener
	 * calls happen off the Chord looper and possibly at the same time.
	 */
	private ThreadPoolExecutor mReceiveQueue = new ThreadPoolExecutor(8, 8, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

	/**
	 * Used by getMacString in place of a missing hardware address, producing six "00" groups.
	 */
	private static final byte[] NULL_MAC = new byte[] { 0, 0, 0, 0, 0, 0 };
	
	/**
	 * When set, each file moved into place by notifyFileReceived is also inserted into the
	 * MediaStore.
	 */
	private boolean mShouldAddReceivedMediaToDb;

	/**
	 * Answer of RequestSharingListener.approveSharing: onDataReceived adds the sender on Approved,
	 * replies StopSharing on Denied, and sends nothing on WaitForApproval, leaving approveSharing
	 * or denySharing to be called later.
	 */
	public static enum SharingApprovalStatus { WaitForApproval, Approved, Denied };

	/**
	 * Static counter for SharingServiceUser ids: the own user takes one in the constructor and
	 * each node first seen in onNodeJoined takes the next, so ids keep rising across restarts of
	 * the service.
	 */
	private static int mUserIds = 1;
	
	private Context mApplicationContext;
	
	private static SharingService sInstance;
	
	/**
	 * 300 000 ms, passed as the timeout of Chord sendFile when a peer's RequestFile is served.
	 */
	private static final int SHARE_FILE_TIMEOUT_MILISECONDS = 300 * 1000;
	
	/**
	 * Chord lifecycle callbacks: onStarted is where the asynchronous start continues, and
	 * onStopped clears mStarted so a later start() runs again.
	 */
	private SchordManager.StatusListener mChordStatusListener = new SchordManager.StatusListener() {	
		@Override
		public void onStopped(int reason) {
			mStarted.set(false);
			Logging.Log("Stopped chord services: " + getReason(reason));
		}
		
		@Override
		public void onStarted(String name, int reason) {
			// The MAC comes from whichever interface holds Chord's current IP; it is null when no
			// interface has that address.
			mUser.setMacAddress(getMac(mChord.getIp()));
			Logging.Log("onStarted as " + name + ": " + getReason(reason));
			// Only a start requested by the user runs beginStartup; a start by reconnection is
			// logged and keeps the channels and servers set up before.
			if (reason == STARTED_BY_USER) {
				beginStartup(name);
			} else {
				Logging.Log("Didn't start services: " + getReason(reason));
			}
		}
		
		// Formats each byte as two lowercase hex digits joined by colons; a negative byte prints
		// by its unsigned value, so {0x0a, -1} gives "0a:ff". A null array falls back to NULL_MAC.
		public String getMacString(byte[] mac) {
		    StringBuilder retval = new StringBuilder(17);
		    if (mac == null) {
		    	mac = NULL_MAC;
		    }
		    boolean isFirst = true;
		    for (byte b: mac) {
		        if (!isFirst) {
					retval.append(":");
				} else {
					isFirst = false;
				}
		        retval.append(String.format("%02x", Byte.valueOf(b)));
		    }
		    return retval.toString();
		}
		
		// Scans every address of every network interface for one whose text form equals ip and
		// returns that interface's MAC string; it returns null when nothing matches or the
		// interface list can't be read.
		private String getMac(String ip) {
			try {
			    for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
			        NetworkInterface intf = en.nextElement();
			        for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
			            InetAddress inetAddress = enumIpAddr.nextElement();
			            if (TextUtils.equals(ip, inetAddress.getHostAddress())) {
			                return getMacString(intf.getHardwareAddress());
			            }
			        }
			    }
			} catch (SocketException ex){
			}
			return null;
		}
		
		// Turns a Chord start or stop reason code into text for the log; codes not listed give
		// "unknown".
		private String getReason(int reason) {
			switch (reason) {
			case ERROR_START_FAIL: return "error start fail";
			case ERROR_UNEXPECTED_STOP: return "error unexpected stop";
			case STARTED_BY_USER: return "started by user";
			case STARTED_BY_RECONNECTION: return "started by reconnection";
			case STOPPED_BY_USER: return "stopped by user";
			case NETWORK_DISCONNECTED: return "network disconnected";
			default: return "unknown";
			}
		}
	};
	
	/**
	 * Relays Chord connect and disconnect events to each NetworkListener registered through
	 * addNetworkListener.
	 */
	private NetworkListener mNetworkListener = new NetworkListener() {
		@Override
		public void onConnected(int interfaceType) {
			Logging.Log("onConnected");
			for (NetworkListener networkListener : mNetworkListeners) {
				networkListener.onConnected(interfaceType);
			}
		}

		@Override
		public void onDisconnected(int interfaceType) {
			Logging.Log("onDisconnected");
			for (NetworkListener networkListener : mNetworkListeners) {
				networkListener.onDisconnected(interfaceType);
			}
		}
		
	};

	private SchordManager mChord;

	/**
	 * Chooses HTTP downloads over Chord file exchange in getFile and broadcastFile; nothing here
	 * sets it to false.
	 */
	private boolean mUseHttpFileTransfer = true;
	private AsyncHttpServer mHttpTransferService;
	private User mUser;
	/**
	 * Channel for user, sharing and file-header messages; null until joinChannel runs after Chord
	 * has started, and cleared again by releaseInstance.
	 */
	private SchordChannel mPublicChannel;
	/**
	 * The "filestatus" channel joined in beginStartup; file-channel data and Chord file exchanges
	 * prefer it and fall back to mPublicChannel while it is null.
	 */
	private SchordChannel mFileStatusChannel;

	/**
	 * Users currently present on the public channel, keyed by Chord node name; onNodeJoined adds
	 * and onNodeLeft removes entries.
	 */
	private ConcurrentHashMap<String, User> mUsers = new ConcurrentHashMap<String, User>();
	/**
	 * Every user ever seen, keyed by node name and never pruned, so a returning node gets back the
	 * same User object with its earlier data.
	 */
	private ConcurrentHashMap<String, User> mUserHistory = new ConcurrentHashMap<String, User>();

	/**
	 * Users being shared with, keyed by unique identifier rather than by node name.
	 */
	private ConcurrentHashMap<String, User> mSharedUsers = new ConcurrentHashMap<String, User>();
	/**
	 * Headers of files offered or announced, keyed by FileHeader.getFilePath(), so a file that
	 * arrives after its header can be matched to it.
	 */
	private ConcurrentHashMap<String, FileHeader> mFileHeaders = new ConcurrentHashMap<String, FileHeader>();
	/**
	 * Local paths of files that arrived before their header, under the same file-path key;
	 * notifyFileHeaderReceived finishes such a file once the header shows up.
	 */
	private ConcurrentHashMap<String, String> mFilePaths = new ConcurrentHashMap<String, String>();

	private ListenerKeeper<UserStatusListener> mUserStatusListeners = new ListenerKeeper<UserStatusListener>();
	private ListenerKeeper<UserSharingStatusListener> mUserSharingStatusListeners = new ListenerKeeper<UserSharingStatusListener>();
	private ListenerKeeper<DataReceivedListener> mDataReceivedListeners = new ListenerKeeper<DataReceivedListener>();
	private ListenerKeeper<IncomingFileListener> mIncomingFileListeners = new ListenerKeeper<IncomingFileListener>();
	@SuppressWarnings("unused")
	private ListenerKeeper<IncomingFileApprovalListener> mIncomingFileApprovalListeners = new ListenerKeeper<IncomingFileApprovalListener>();
	private ListenerKeeper<TimeSyncer.TimeSyncListener> mTimeSyncListeners = new ListenerKeeper<TimeSyncer.TimeSyncListener>();
	private ListenerKeeper<ListenerCollection> mListeners = new ListenerKeeper<ListenerCollection>();
	private ListenerKeeper<RequestSharingListener> mRequestSharingListeners = new ListenerKeeper<RequestSharingListener>();
	private ListenerKeeper<NetworkListener> mNetworkListeners = new ListenerKeeper<NetworkListener>();

	/**
	 * While true, track and trackCompletion record headers; the HTTP server looks headers up only
	 * in mTrackedTransfers, so serving files needs tracking switched on when broadcastFile runs.
	 */
	private boolean mTrackActiveTransfers;
	/**
	 * Headers in progress or complete, as seen by getTrackedTransfers and the HTTP server.
	 */
	private Set<FileHeader> mTrackedTransfers = Collections.synchronizedSet(new HashSet<FileHeader>());
	/**
	 * Completed subset; trackCompletion adds each header to both sets.
	 */
	private Set<FileHeader> mCompleteTrackedTransfers = Collections.synchronizedSet(new HashSet<FileHeader>());

	private UdpServer mUdpServer;
	
	private boolean mReceiveFileAutomatically = false;
	
	private String mApplicationPackage;
	
	/**
	 * Static, so URLs downloaded before a restart are still skipped by downloadHttpFile
	 * afterwards.
	 */
	private static Set<String> mCompletedUrls = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	/**
	 * Starts as the own user; updateModerator replaces it with the identified present user whose
	 * unique identifier sorts first.
	 */
	private User mModerator;
	private TimeSyncer mTimeSyncer;
	private boolean mTimesyncEnabled;
	/**
	 * HTTP URLs built by getHtsUrl for each recipient when broadcastFile offers a file;
	 * isApprovedTransfer checks a requester's address against them.
	 */
	private Set<String> mApprovedTransfers = Collections.synchronizedSet(new HashSet<String>());

	private File mStorageDirectory;

	private String mTempDir;

	/**
	 * Builds the own user, wraps it with SelfInfo data and makes it moderator, then sets up Chord;
	 * Schord.initialize throws SsdkUnsupportedException on devices without Chord, which
	 * getInstance passes on. Chord callbacks arrive on the main looper and a silent node is
	 * dropped after 10 s.
	 */
	private SharingService(Context applicationContext) throws SsdkUnsupportedException {
		this.mApplicationPackage = applicationContext.getPackageName();
		// Idle pool threads end by themselves, so a released instance, still usable, leaves none behind.
		mSendQueue.allowCoreThreadTimeOut(true);
		mReceiveQueue.allowCoreThreadTimeOut(true);
		this.mUser = new SharingServiceUser(mUserIds++);
		this.mUser.setNode("me");
		// The wrapper, not the SharingServiceUser, becomes mUser; getSharedUser unwraps it when
		// the download queue underneath is needed.
		this.mUser = UserWrapper.wrap(SelfInfo.SelfInfoFactory.getInstance(applicationContext), mUser);
		this.mModerator = this.mUser;
		this.mTimeSyncer = new TimeSyncer(this, mTimeSyncListener);
		
		Logging.Log("Configuring chord services...");
		
		Schord schord = new Schord();
		schord.initialize(applicationContext);
		
		mChord = new SchordManager(applicationContext);
		// Chord keeps its temporary files in the app's external cache directory.
		mTempDir = applicationContext.getExternalCacheDir().toString();

		mChord.setTempDirectory(mTempDir);
		mChord.setLooper(Looper.getMainLooper());
		mChord.setNetworkListener(mNetworkListener);
		mChord.setNodeKeepAliveTimeout(10 * 1000);
		
		// Default place for received files, a "SharedMedia" folder under DCIM; setStorageDirectory
		// can change it.
		this.mStorageDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "SharedMedia");
	}

	/**
	 * Created while the service is constructed, so it binds to that thread's looper; download
	 * callbacks post onto it so file notifications run there.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Counter for the exchange ids handed to HTTP downloads in getHttpFile.
	 */
	private Integer mExchangeIds = 0;

	/**
	 * Builds the singleton on the first call and refreshes the stored application context on every
	 * call; once releaseInstance clears sInstance, the next call builds a fresh service.
	 */
	public static synchronized SharingService getInstance(Context context) throws SsdkUnsupportedException {
		if (sInstance == null) {
			sInstance = new SharingService(context.getApplicationContext());
		}
		sInstance.mApplicationContext = context.getApplicationContext();
		return sInstance;
	}

	public SharingService start() throws ServiceStartException {
		return start(0);
	}
	
	/**
	 * Does nothing once Chord has reported a start; otherwise it prefers P2P, then soft-AP, then
	 * plain Wi-Fi, falling back to plain Wi-Fi if the preferred interface is rejected. Chord
	 * starts asynchronously, so mStarted stays false until onStarted reaches beginStartup.
	 */
	public synchronized SharingService start(int retryAttempts) throws ServiceStartException {
		if (mChord == null) {
			throw new ServiceStartException("Chord is unsupported.");
		}
		if (!mStarted.get()) {
			boolean wifiSupported = false, wifiAPSupported = false, wifiP2pSupported = false;
			Logging.Log("Starting chord...");
			Logging.Log("Available interfaces: ");
			for (int iface : mChord.getAvailableInterfaceTypes()) {
				switch (iface) {
				case SchordManager.INTERFACE_TYPE_WIFI:
					wifiSupported = true;
					Logging.Log("  Wifi");
					break;
				case SchordManager.INTERFACE_TYPE_WIFI_AP:
					wifiAPSupported = true;
					Logging.Log("  WifiAP");
					break;
				case SchordManager.INTERFACE_TYPE_WIFI_P2P:
					wifiP2pSupported = true;
					Logging.Log("  WifiP2p");
					break;
				default:
					Logging.Log("  Unknown: " + iface);
				}
			}
			
			// For example, with P2P and Wi-Fi both listed, P2P is tried first and Wi-Fi only after
			// InvalidInterfaceException; with no known Wi-Fi type listed, Chord is not started at
			// all, though the UDP server below still is.
			if (wifiP2pSupported) {
				Logging.Log("Starting chord on WifiP2p interface.");
				try {
					mChord.start(SchordManager.INTERFACE_TYPE_WIFI_P2P, mChordStatusListener);
				} catch (InvalidInterfaceException e) {
					try {
						mChord.start(SchordManager.INTERFACE_TYPE_WIFI, mChordStatusListener);
					} catch (InvalidInterfaceException e1) {
						throw new ServiceStartException(e1);
					}
				}
			} else if (wifiAPSupported) {
				Logging.Log("Starting chord on WifiAP interface.");
				try {
					mChord.start(SchordManager.INTERFACE_TYPE_WIFI_AP, mChordStatusListener);
				} catch (InvalidInterfaceException e) {
					try {
						mChord.start(SchordManager.INTERFACE_TYPE_WIFI, mChordStatusListener);
					} catch (InvalidInterfaceException e1) {
						throw new ServiceStartException(e1);
					}
				}
			} else if (wifiSupported) {
				Logging.Log("Starting chord on Wifi interface.");
				try {
					mChord.start(SchordManager.INTERFACE_TYPE_WIFI, mChordStatusListener);
				} catch (InvalidInterfaceException e) {
					throw new ServiceStartException(e);
				}
			}
			
			// beginStartup derives the HTTP port from this server, so it has to exist before Chord
			// reports its start.
			mUdpServer = new UdpServer();
			mUdpServer.addDataReceivedListener(mUdpListener);
			try {
				// The bound port is published on the own user, so peers can reach its UDP port and
				// the HTTP port two above it.
				mUser.setUdpPort(mUdpServer.start());
			} catch (SocketException e) {
				Logging.LogE("Could not start udp server. Timesync services will not be available.", e);
			}
		}
		return this;
	}
	
	/**
	 * Get a list of connected users that have a unique identifier.
	 * @return list of user objects.
	 */
	public Collection<User> getUsers() {
		// Nodes whose record has no unique identifier yet are left out; the returned list is a new
		// copy.
		List<User> users = new ArrayList<User>();
		for (User user : mUsers.values()) {
			if (user.getUniqueIdentifier() != null) {
				users.add(user);
			}
		}
		return users;
	}
	
	/**
	 * Adds a user status listener that will handle user joins and leaves from the SharingService's channel.
	 */
	public void addUserStatusListener(UserStatusListener userStatusListener) {
		this.mUserStatusListeners.add(userStatusListener);
	}
	
	/**
	 * Adds a user sharing status listener that will handle sharing approvals and denials.
	 */
	public void addUserSharingStatusListener(UserSharingStatusListener userStatusListener) {
		this.mUserSharingStatusListeners.add(userStatusListener);
	}
	
	/**
	 * Remove a user sharing status listener
	 */
	public void removeUserSharingStatusListener(UserSharingStatusListener userStatusListener) {
		this.mUserSharingStatusListeners.remove(userStatusListener);
	}

	/**
	 * Adds a data received listener that will be notified whenever data is received.
	 */
	@Override
	public void addDataReceivedListener(DataReceivedListener listener) {
		this.mDataReceivedListeners.add(listener);
	}

	/**
	 * Removes a data received listener.
	 */
	@Override
	public void removeDataReceivedListener(DataReceivedListener listener) {
		this.mDataReceivedListeners.remove(listener);
	}
	
	public void addTimeSyncListener(TimeSyncListener timeSyncListener) {
		this.mTimeSyncListeners.add(timeSyncListener);
	}
	
	public void removeTimeSyncListener(TimeSyncListener timeSyncListener) {
		this.mTimeSyncListeners.remove(timeSyncListener);
	}
	
	/**
	 * A listener that throws stops delivery to the listeners after it; the exception is only
	 * logged.
	 */
	void notifyDataReceived(Data data) {
		try {
			for (DataReceivedListener dataReceivedListener : mDataReceivedListeners) {
				dataReceivedListener.onReceivedData(data);
			}
		} catch (Exception e) {
			Logging.Log(e);
		}
	}
	
	/**
	 * All user join and update operations should pass through this method.
	 * @param user the user's node
	 * @param state
	 */
	void notifyUserJoin(String user, UserState state) {
		// Copies the announced user data onto the node's history record and recomputes the
		// moderator, since the identifier it sorts by may just have arrived.
		User userObj = mUserHistory.get(user);
		if (userObj != null &&  state != null && state.user != null) {
			userObj.updateUserData(state.user);
			updateModerator();
		}
		// On API 19 and later, a tunneled direct link to the peer's socket address is requested
		// through WifiManager.
		if (Build.VERSION.SDK_INT >= 19) {
			WifiManager wifiManager = (WifiManager)mApplicationContext.getSystemService(Context.WIFI_SERVICE);
			try {
				Logging.Log(DEBUG_USERS, "Enabling Tdls with " + userObj.getName());
				InetAddress address = InetAddress.getByName(userObj.getSocketAddress());
				wifiManager.setTdlsEnabled(address, true);
			} catch (UnknownHostException e) {
				Logging.LogE(e);
			}
		}
		if (userObj != null) {
			for (UserStatusListener userStatusListener : mUserStatusListeners) {
				// Both a first join and a later update reach listeners as onUserJoin.
				if (state instanceof UserJoin || state instanceof UserUpdate) {
					userStatusListener.onUserJoin(userObj);
				}
			}
		}
	}

	/**
	 * Leave listeners are told only when a user record is passed in.
	 */
	void notifyUserLeave(String node, User userObj) {
		mSharedUsers.remove(node);
		if (userObj != null) {
			for (UserStatusListener userStatusListener : mUserStatusListeners) {
				userStatusListener.onUserLeave(userObj);
			}
		}
	}

	/**
	 * Send data to all people in the chat channel.
	 * @param data
	 */
	public void broadcastToPublic(Data data) {
		// Sends to every node of the public channel in one call; before a channel is joined it
		// does nothing.
		if (mPublicChannel != null) {
			try {
				mPublicChannel.sendDataToAll("data", new byte[][] { new DataEncapsulator(data).getBytes() });
			} catch (IOException e) {
				Logging.Log(e);
			} catch (IllegalStateException e) {
				Logging.Log(new Exception("Error sending data: " + data.toString() + " to " + data.getUser(), e));
			}
		}
	}
	
	/**
	 * Shares data with a user in the channel.
	 * @param userNode
	 */
	public void addSharedUser(String userNode) {
		// Looks the node up among users currently present; an unknown or departed node is ignored.
		if (userNode != null) {
			User user = mUsers.get(userNode);
			if (user != null) {
				addSharedUser(user);
			}
		}
	}
	
	/**
	 * Shares with a user in the channel. This method assumes that the user has already approved sharing.
	 * @param user
	 */
	public void addSharedUser(User user) {
		addSharedUser(user, false);
	}	
	
	/**
	 * Shares with a user in the channel. This method assumes that the user has already approved sharing.
	 * @param user
	 * @param sendTrustingData
	 */
	public void addSharedUser(User user, boolean sendTrustingData) {
		// A user without a unique identifier, or one already shared, is ignored, so listeners hear
		// about each user once until it is removed.
		if (user != null && user.getUniqueIdentifier() != null && !mSharedUsers.containsKey(user.getUniqueIdentifier())) {
			mSharedUsers.put(user.getUniqueIdentifier(), user);
			for (RequestSharingListener requestSharingListener : mRequestSharingListeners) {
				requestSharingListener.onSharingWith(user);
			}
			if (sendTrustingData) {
				// The RequestSharing makes the peer ask its own listeners, which may add this
				// device in turn.
				send(user, new RequestSharing());
			}
			for (UserSharingStatusListener userSharingStatusListener : mUserSharingStatusListeners) {
				userSharingStatusListener.onUserSharingStatusUpdated(user, true);
			}
		}
	}

	/**
	 * Removes a shared user indicating that the user is no longer sharing.
	 * @param user
	 */
	public void removeSharedUser(User user) {
		removeSharedUser(user, false);
	}
	
	/**
	 * Removes a shared user, optionally notifying the user that sharing stopped.
	 * @param user
	 * @param sendStopSharing
	 */
	public void removeSharedUser(User user, boolean sendStopSharing) {
		// StopSharing goes out only if the user was actually shared, but listeners are told of the
		// removal either way.
		if (user != null && user.getUniqueIdentifier() != null) {
			User sharedUser = mSharedUsers.get(user.getUniqueIdentifier());
			if (sharedUser != null && sendStopSharing) {
				send(sharedUser, new StopSharing());
			}
			mSharedUsers.remove(user.getUniqueIdentifier());
			for (RequestSharingListener requestSharingListener : mRequestSharingListeners) {
				requestSharingListener.onStoppedSharingWith(user);
			}
			Logging.Log("Removing shared user: " + user.getName() + " (" + user.getUniqueIdentifier() + ")");
			for (UserSharingStatusListener userSharingStatusListener : mUserSharingStatusListeners) {
				userSharingStatusListener.onUserSharingStatusUpdated(user, false);
			}
		}
	}
	
	/**
	 * Checks whether or not sharing data with this user.
	 * @param user
	 * @return
	 */
	public boolean isSharingWith(User user) {
		return user != null && user.getUniqueIdentifier() != null ? mSharedUsers.containsKey(user.getUniqueIdentifier()) : false;
	}
	
	/**
	 * Returns a list of users who are sharing data between the device
	 * @return
	 */
	public Collection<User> getSharedUsers() {
		// Returns only users still present and identified, even if mSharedUsers holds others.
		List<User> list = new ArrayList<User>();
		for (User user : getUsers()) {
			if (isSharingWith(user)) {
				list.add(user);
			}
		}
		return list;
	}

	/**
	 * This method returns the peers network synced time.
	 * @return The peers sync time.
	 */
	public long getSyncTime() {
		long time = mTimeSyncer.getSyncTime();
		Logging.Log("Getting sync time: " + time + "," + mTimeSyncer.getSyncDelta());
		return time;
	}
	
	/**
	 * Returns the adjusted sync time from the time syncer.
	 * @return
	 */
	public long getAdjustedSyncTime() {
		return mTimeSyncer.getAdjustedSyncTime();
	}
	
	/**
	 * Returns the moderator of the timesync topography.
	 * @return
	 */
	@Override
	public User getModerator() {
		return mModerator;
	}
	
	/**
	 * Sets the moderator.
	 * @param moderator
	 */
	void setModerator(User moderator) {
		Logging.Log(DEBUG_MODERATOR, "Setting moderator...");
		Logging.Log(DEBUG_MODERATOR, "My identifier: " + mUser.getUniqueIdentifier());
		Logging.Log(DEBUG_MODERATOR, "Current moderator: " + mModerator.getUniqueIdentifier());
		this.mModerator = moderator;
		Logging.Log(DEBUG_MODERATOR, "Data's identiefier: " + moderator.getUniqueIdentifier());
		Logging.Log(DEBUG_MODERATOR, "New moderator: " + mModerator.getUniqueIdentifier());
		Logging.Log(DEBUG_MODERATOR, "New moderator node id: " + mModerator.getNode());
	}

	/**
	 * Checks if the peer is the moderator of the timesync network.
	 * @return True if this peer is the time synchronization network moderator.
	 */
	@Override
	public boolean isModerator() {
		// Compares references: true only while mModerator is the very mUser object, which
		// updateModerator can pick because it puts getMyUser() itself into its list.
		return mUser == mModerator;
	}
	
	/**
	 * Sends a udp packet.
	 * @param user
	 * @param data
	 */
	@Override
	public void sendUdp(User user, byte[] data) {
		// Needs the UDP server created by start(); mUdpServer is null before that and after
		// releaseInstance.
		mUdpServer.sendUdp(user, data);
	}

	/**
	 * Sends a file to the provided user. Also tracks the file so long as tracked transfers is enabled.
	 * @param user
	 * @param fileHeader
	 */
	public void sendFile(User user, FileHeader fileHeader) {
		// Stamps the own user as sender and records the header as complete before checking the
		// file; only the header travels as Data here, and the content moves later by HTTP or on a
		// RequestFile.
		fileHeader.setUser(mUser);
		trackCompletion(fileHeader);
		File fileInfo = fileHeader.getLocalFile();
		if (!fileInfo.exists()) {
			Logging.Log("Cannot send file, it does not exist.");
		} else if (fileInfo.length() == 0) {
			Logging.Log("Cannot send file, it has no contents.");
		} else {
			send(user, fileHeader);
		}
	}


	
	/**
	 * Sends data to a user.
	 * @param user
	 * @param data
	 */
	public void send(User user, Data data) {
		// Compares with the own user object by reference.
		if (user == getMyUser()) {
			Logging.LogW("Sending to self is not allowed.");
		} else {
			if (user == null) {
				Logging.LogW(new Exception("Trying to send data to an unspecified user."));
			}
			if (mPublicChannel == null) {
				Logging.LogW(new Exception("Trying to send data over a closed channel."));
			}
			if (user != null) {
				String node = user.getNode();
				// Data without a user is stamped with the recipient here; the receiving side's
				// onDataReceived overwrites it with the sender it knows.
				if (data.getUser() == null) {
					data.setUser(user);
				}
				send(node, data);
			}
		}
	}
	
	/**
	 * Queues data for sending to a node.
	 * @param node
	 * @param data
	 */
	private void send(String node, Data data) {
		// Queues the send even for a node not present, after a warning; the worker's own
		// membership check then drops it. sendStart is taken now, so logged durations include time
		// spent waiting in the queue.
		if (!mUsers.containsKey(node) && !data.isFileChannelData()) {
			Logging.LogW(new IOException("User appears to have already disconnected."));
		}
		final long sendStart = System.currentTimeMillis();
		mSendQueue.execute(new Runnable() {			
			@Override
			public void run() {
				// The channel is chosen when the task runs, so it uses the channel fields as they
				// are then.
				send(data.isFileChannelData() && mFileStatusChannel != null ? mFileStatusChannel : mPublicChannel, node, data, sendStart);
			}
		});
	}

	/**
	 * Sends data to a channel and node.
	 * @param channel
	 * @param node
	 * @param data
	 * @param sendStart
	 */
	private void send(SchordChannel channel, String node, Data data, long sendStart) {
		// Sends only if the node is in the channel's joined list and is not this device's own
		// node; otherwise the data is dropped without a log. Errors are logged with seconds since
		// queuing, 1500 ms showing as 1.5.
		List<String> nodes;
		try {
			nodes = channel.getJoinedNodeList();
		} catch (NullPointerException | IllegalStateException | IllegalArgumentException e) {
			Logging.LogE("Error sending data: {} to {} after {}s: {}", e, data.toString(), data.getUser().getName(), (System.currentTimeMillis() - sendStart) / 1000f, e.getMessage());
			return;
		}
		if (!getMyUser().getNode().equals(node) && nodes.contains(node)) {
			try {
				Logging.Log(DEBUG_DATA, "Sent data to {}:\n   {}", node, data.toString());
				channel.sendData(node, "data", new byte[][] { new DataEncapsulator(data).getBytes() });
			} catch (IOException e) {
				Logging.LogE("Error sending data: {} to {} after {}s: {}", data.toString(), (data == null || data.getUser() == null) ? node : data.getUser().getName(), (System.currentTimeMillis() - sendStart) / 1000f, e.getMessage());
			} catch (IllegalArgumentException e) {
				Logging.LogE("Error sending data: {} to {} after {}s: {}", data.toString(), (data == null || data.getUser() == null) ? node : data.getUser().getName(), (System.currentTimeMillis() - sendStart) / 1000f, e.getMessage());
			} catch (IllegalStateException e) {
				Logging.LogE("Error sending data: {} to {} after {}s: {}", data.toString(), (data == null || data.getUser() == null) ? node : data.getUser().getName(), (System.currentTimeMillis() - sendStart) / 1000f, e.getMessage());
			}
		}
	}

	/**
	 * Long.MAX_VALUE stands for no sync yet, so it compares as the worst possible accuracy.
	 */
	public long getSyncDelta() {
		return (mTimeSyncer.isTimeSyncReady() ? mTimeSyncer.getSyncDelta() : Long.MAX_VALUE);
	}


	public void addIncomingFileListener(IncomingFileListener incomingFileListener) {
		mIncomingFileListeners.add(incomingFileListener);
	}
	
	public void removeIncomingFileListener(IncomingFileListener incomingFileListener) {
		mIncomingFileListeners.remove(incomingFileListener);
	}
	
	public void addIncomingFileApprovalListener(IncomingFileApprovalListener incomingFileListener) {
		mIncomingFileApprovalListeners.add(incomingFileListener);
	}
	
	public void removeIncomingFileApprovalListener(IncomingFileApprovalListener incomingFileListener) {
		mIncomingFileApprovalListeners.remove(incomingFileListener);
	}
	
	/**
	 * Adds and supports each of the listeners in the listeners parameter.
	 * @param listeners
	 */
	public void addListenerCollection(ListenerCollection listeners) {
		// Each object is registered under every one of the three listener types it implements, so
		// one object can land in several keepers; other listener types in the collection are not
		// registered.
		mListeners.add(listeners);
		for (Object listener : listeners) {
			if (UserStatusListener.class.isAssignableFrom(listener.getClass())) {
				mUserStatusListeners.add((UserStatusListener) listener);
			}
			if (DataReceivedListener.class.isAssignableFrom(listener.getClass())) {
				mDataReceivedListeners.add((DataReceivedListener) listener);
			}
			if (IncomingFileListener.class.isAssignableFrom(listener.getClass())) {
				mIncomingFileListeners.add((IncomingFileListener) listener);
			}
		}
	}
	
	/**
	 * Removes each listener listed in the listener collection.
	 * @param listeners
	 */
	public void removeListenerCollection(ListenerCollection listeners) {
		mListeners.remove(listeners);
		for (Object listener : listeners) {
			if (UserStatusListener.class.isAssignableFrom(listener.getClass())) {
				mUserStatusListeners.remove((UserStatusListener) listener);
			}
			if (DataReceivedListener.class.isAssignableFrom(listener.getClass())) {
				mDataReceivedListeners.remove((DataReceivedListener) listener);
			}
			if (IncomingFileListener.class.isAssignableFrom(listener.getClass())) {
				mIncomingFileListeners.remove((IncomingFileListener) listener);
			}
		}
	}
	
	/**
	 * Clears both pending maps for this file, so a later duplicate arrival no longer finds a
	 * header. The file moves to its final path only when nothing is there yet; listeners are told
	 * even when the move fails or is skipped.
	 */
	void notifyFileReceived(FileHeader fileHeader, String path) {
		trackCompletion(fileHeader);
		fileHeader.setLocalPath(path);
		mFileHeaders.remove(fileHeader.getFilePath());
		mFilePaths.remove(fileHeader.getFilePath());
		File targetFile = getFilePath(fileHeader);
		if (!targetFile.exists()) {
			try {
				if (fileHeader.move(targetFile)) {
					Logging.Log("Saved file to " + targetFile.getAbsolutePath());
					if (mShouldAddReceivedMediaToDb) {
						addMediaToDb(targetFile);
					}
				} else {
					Logging.Log("Failed to move file from " + path + " to " + targetFile);
				}
			} catch (Exception e) {
				Logging.Log("Failed to move file from " + path + " to " + targetFile);
				Logging.Log(e);
				// A failed move may leave a partial target behind, which is deleted.
				targetFile.delete();
			}
		}
		for (IncomingFileListener incomingFileListener : mIncomingFileListeners) {
			incomingFileListener.onFileReceived(fileHeader);
		}
	}

	public void addMediaToDb(File file) {
		String name = file.getName().toLowerCase();
		String mimeType = "image/*";
		if (name.endsWith("mkv")) {
			mimeType = "video/mkv";
		} else if (name.endsWith("mp4")) {
			mimeType = "video/mp4";
		} else if (name.endsWith("mpeg")) {
			mimeType = "video/mpeg";
		} else if (name.endsWith("m4v")) {
			mimeType = "video/m4v";
		} else if (name.endsWith("ogv")) {
			mimeType = "video/ogv";
		} else if (name.endsWith("jpg")) {
			mimeType = "image/jpg";
		} else if (name.endsWith("jpeg")) {
			mimeType = "image/jpg";
		} else if (name.endsWith("png")) {
			mimeType = "image/png";
		} else if (name.endsWith("gif")) {
			mimeType = "image/gif";
		}
		addMediaToDb(file, file.getName(), file.getName(), file.lastModified(), mimeType);
	}
	
	/**
	 * Title and display name are both taken from the file's name. A MIME type starting with
	 * "image/" goes to the images table, any other to the external video table.
	 */
	public void addMediaToDb(File file, String title, String displayName, long dateTaken, String mimeType) {
		ContentValues values = new ContentValues(7);
		values.put(Video.Media.TITLE, file.getName());
		values.put(Video.Media.DISPLAY_NAME, file.getName());
		values.put(Video.Media.DATE_TAKEN, dateTaken);
		values.put(Video.Media.MIME_TYPE, mimeType);
		values.put(Video.Media.DATA, file.getAbsolutePath());

		Uri addedVideoUri = mimeType != null && mimeType.startsWith("image/") ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : Uri.parse("content://media/external/video/media");
		mApplicationContext.getContentResolver().insert(addedVideoUri, values);
	}
	
	/**
	 * When people receive a file header, they must always notify of the header so that 
	 * the listeners can intercept the transfer if necessary.
	 * @param fileHeader
	 */
	void notifyFileHeaderReceived(FileHeader fileHeader) {
		// A header may come before or after its file: the header is stored for onFileReceived to
		// find, and a path already buffered by onFileReceived finishes the file at once. The local
		// path is set to the computed target under the storage directory.
		File targetFile = getFilePath(fileHeader);
		if (targetFile != null) {
			track(fileHeader);
			fileHeader.setLocalPath(getFilePath(fileHeader).getAbsolutePath());
			mFileHeaders.put(fileHeader.getFilePath(), fileHeader);
			for (IncomingFileListener incomingFileListener : mIncomingFileListeners) {
				incomingFileListener.onFileHeaderReceived(fileHeader);
			}
			String p = mFilePaths.get(fileHeader.getFilePath());
			if (p != null) {
				notifyFileReceived(fileHeader, p);
			}
			// With automatic receiving on, the download starts straight away and listeners hear
			// that it did.
			if (mReceiveFileAutomatically) {
				getFile(fileHeader);
				for (IncomingFileListener incomingFileListener : mIncomingFileListeners) {
					incomingFileListener.onFileAutomaticallyStartedDownloading(fileHeader);
				}
			}
		} else {
			Logging.LogW("Tried to notify a header that was not properly prepared: " + fileHeader);
		}
	}
	
	private void notifyFileChunkReceived(FileHeader fileHeader, long totalBytes, long totalSize) {
		track(fileHeader);
		for (IncomingFileListener incomingFileListener : mIncomingFileListeners) {
			incomingFileListener.onFileChunkReceived(fileHeader, totalBytes, totalSize);
		}
	}
	
	public void removeUserStatusListener(UserStatusListener userStatusListener) {
		mUserStatusListeners.remove(userStatusListener);
	}
	
	public synchronized void trackActiveTransfers() {
		this.mTrackActiveTransfers = true;
	}
	
	public synchronized void stopTrackingActiveTransfers() {
		this.mTrackActiveTransfers = false;
	}
	
	/**
	 * Works on a copy, since removeTrackedTransfer edits mTrackedTransfers during the loop.
	 */
	public synchronized void clearTrackedTransfers() {
		for (FileHeader fileHeader : getTrackedTransfers()) {
			removeTrackedTransfer(fileHeader);
		}
		mCompleteTrackedTransfers.clear();
	}

	/**
	 * Returns a snapshot; later tracking changes don't show in it.
	 */
	public synchronized List<FileHeader> getTrackedTransfers() {
		ArrayList<FileHeader> headers = new ArrayList<FileHeader>();
		headers.addAll(mTrackedTransfers);
		return headers;
	}
	
	public synchronized List<FileHeader> getCompleteTrackedTransfers() {
		ArrayList<FileHeader> headers = new ArrayList<FileHeader>();
		headers.addAll(mCompleteTrackedTransfers);
		return headers;
	}
	
	/**
	 * Records an in-progress transfer only while tracking is on; a header already present is not
	 * added again.
	 */
	private synchronized void track(FileHeader fileHeader) {
		if (mTrackActiveTransfers && !mTrackedTransfers.contains(fileHeader)) {
			this.mTrackedTransfers.add(fileHeader);
		}
	}
	
	/**
	 * A completed transfer counts as tracked too, so getTrackedTransfers includes it and the HTTP
	 * server can find it.
	 */
	public synchronized void trackCompletion(FileHeader fileHeader) {
		if (mTrackActiveTransfers) {
			this.mTrackedTransfers.add(fileHeader);
			this.mCompleteTrackedTransfers.add(fileHeader);
		}
	}
	
	/**
	 * Drops the header from its sender's download queue, cancels a download still running and
	 * tries to delete the file the future yields; exceptions from waiting on the future are
	 * ignored.
	 */
	public synchronized void removeTrackedTransfer(FileHeader fileHeader) {
		SharingServiceUser user = getSharedUser(fileHeader);
		user.removeTransfer(fileHeader);
		Future<File> transfer = fileHeader.getFileTransfer();
		if (transfer != null && !transfer.isDone()) {
			transfer.cancel();
			try {
				File file = transfer.get();
				if (file.exists()) {
					file.delete();
				}
			} catch (InterruptedException e) {
			} catch (ExecutionException e) {
			}
		}
		mTrackedTransfers.remove(fileHeader);
		mCompleteTrackedTransfers.remove(fileHeader);
	}


	private void clearTracked(String filePath) {
		// Looks the header up by the bare file name and stops tracking it if found.
		FileHeader fileHeader = mFileHeaders.get(new File(filePath).getName());
		if (fileHeader != null) {
			mTrackedTransfers.remove(fileHeader);
			
		}
	}

	/**
	 * Releases the current singleton if there is one; the next getInstance builds a new service.
	 */
	public static void release() {
		if (sInstance != null) {
			sInstance.releaseInstance();
		}
	}

	/**
	 * Releases any current instance, then builds and starts a new one, with start throwing if
	 * Chord is missing.
	 */
	public static SharingService restart(Context applicationContext) throws ServiceStartException, SsdkUnsupportedException {
		if (sInstance != null) {
			sInstance.releaseInstance();
		}
		return SharingService.getInstance(applicationContext).start();
	}

	/**
	 * Invalidates the current singleton instance and leaves from all channels.
	 */
	public synchronized void releaseInstance() {
		Logging.Log("Leaving channels and stopping chord services.");
		broadcastToPublic(new UserData.UserLeave(mUser));
		clearTrackedTransfers();
		stopTrackingActiveTransfers();
		mTimeSyncer.reset();
		if (mUdpServer != null) {
			mUdpServer.disconnect();
			mUdpServer.removeDataReceivedListener(mUdpListener);
			mUdpServer = null;
		}
		if (mHttpTransferService != null) {
			mHttpTransferService.stop();
			mHttpTransferService = null;
		}
		mUserStatusListeners.clear();
		mDataReceivedListeners.clear();
		mIncomingFileListeners.clear();
		mListeners.clear();
		if (mChord != null) {
			mChord.leaveChannel(mApplicationPackage);
			if (mFileStatusChannel != null) {
				mChord.leaveChannel(mFileStatusChannel.getName());
			}
			mFileStatusChannel = null;
			mPublicChannel = null;
			mChord.setNetworkListener(null);
			mChord.stop();
			mChord = null;
		}
		sInstance = null;
	}
	
	/**
	 * Returns information about the current user.
	 * @return
	 */
	public User getMyUser() {
		return mUser;
	}
	
	/**
	 * An own header whose file exists resolves to that file; any other header resolves to storage
	 * directory, user folder, device-tagged name, and is null when the header's user is missing or
	 * unidentified.
	 */
	public File getFilePath(FileHeader fileHeader) {
		File file = new File(fileHeader.getFilePath());
		if (fileHeader.getUser() != getMyUser() || !file.exists()) {
			file = getFilePath(getStorageDirectory(), file.getName(), fileHeader, true);
		}
		return file;
	}

	public static File getFilePath(File storageDirectory, String fileName, Data data) {
		return getFilePath(storageDirectory, fileName, data, false);
	}
	
	/**
	 * The folder name is the user's name, else email, else unique identifier, with path separators
	 * turned into "_" and ".." into "__", so "a/b..c" becomes "a_b__c". The result is null for
	 * null data, a user without identifier, or a null file name.
	 */
	public static File getFilePath(File storageDirectory, String fileName, Data data, boolean userPath) {
		File file = null;
		if (data != null) {
			User user = data.getUser();
			if (user != null && user.getUniqueIdentifier() != null) {
				String username = user.getName();
				if (username == null) {
					username = user.getEmail();
				}
				if (username == null) {
					username = user.getUniqueIdentifier();
				}
				if (username == null) {
					Logging.LogW("Invalid user, unique identifier not set.");
				} else {
					if (userPath) {
						storageDirectory = new File(storageDirectory, username.replace(File.separatorChar, '_').replace("..", "__"));
					}
					// mkdirs returns false for a directory that already exists, so failure is
					// logged only when it is still missing.
					if (!storageDirectory.mkdirs() && !storageDirectory.exists()) {
						Logging.Log("Failed to create directory to store media.");
					}
					String deviceTaggedFileName = getDeviceTaggedFileName(user, fileName);
					if (deviceTaggedFileName != null) {
						file = new File(storageDirectory, deviceTaggedFileName);
					}
				}
			}
		}
		return file;
	}

	/**
	 * Alters the name of the file to include the users device identification to 
	 * prevent file name collisions that may occur if users upload media from the 
	 * same camera.
	 * @param user
	 * @param filename
	 * @return
	 */
	public static String getDeviceTaggedFileName(User user, String filename) {
		// Puts the unique identifier before the last extension: with identifier "abc", "photo.jpg"
		// becomes "photo.abc.jpg", while "photo.abc.jpg" stays as is because its base already ends
		// with it. A name without a dot gets it as a prefix, "notes" becoming "abc.notes". A null
		// user or name gives null.
		String filePath = null;
		if (user != null && filename != null) {
			int extIdx = filename.lastIndexOf(".");
			if (extIdx >= 0) {
				String ext = filename.substring(extIdx);
				String basename = filename.substring(0, extIdx);
				if (!basename.endsWith(user.getUniqueIdentifier())) {
					filePath = basename + "." + user.getUniqueIdentifier() + ext;
				} else {
					Logging.LogW(DEBUG_FILE_TRANSFERS, "Attempted to double tag a file.");
					filePath = basename + ext;
				}
			} else {
				filePath = user.getUniqueIdentifier() + "." + filename;
			}
		} else {
			Logging.LogW("Attempted to get a device tagged file name with a null value for user ({}) or filename ({})", new Exception("Null value"), user, filename);
		}
		return filePath;
	}
	
	/**
	 * Keeps the parent directory and tags only the last part of the path.
	 */
	public static File getDeviceTaggedFileName(User user, File filename) {
		File parent = filename.getParentFile();
		return new File(parent, getDeviceTaggedFileName(user, filename.getName()));
	}

	public void addRequestSharingListener(RequestSharingListener requestSharingListener) {
		mRequestSharingListeners.add(requestSharingListener);
	}

	public void removeRequestSharingListener(RequestSharingListener requestSharingListener) {
		mRequestSharingListeners.remove(requestSharingListener);
	}
	
	public void addNetworkListener(NetworkListener networkListener) {
		mNetworkListeners.add(networkListener);
	}
	
	public void removeNetworkListener(NetworkListener networkListener) {
		mNetworkListeners.remove(networkListener);
	}

	private AtomicBoolean mStarted = new AtomicBoolean();
	private String mPendingChannel;

	/**
	 * Acts only when Chord exists and the requested name differs from the current channel's name,
	 * leaving the old channel first. A null name joins the channel named after the package, any
	 * other joins "<package>:<name>", e.g. "pkg:room".
	 */
	public synchronized void joinChannel(String channelName) {
		if (mChord != null && (mPublicChannel == null || !mPublicChannel.getName().equals(channelName))) {
			if (mPublicChannel != null) {
				mChord.leaveChannel(mPublicChannel.getName());
		}
		if (mStarted.get()) {
			if (channelName == null) {
				Logging.Log(DEBUG_USERS, "Joining public channel...");
				mPublicChannel = mChord.joinChannel(mApplicationPackage, this);
			} else {
				String channel = mApplicationPackage + ":" + channelName;
				Logging.Log(DEBUG_USERS, "Joining " + channel + " channel.");
				mPublicChannel = mChord.joinChannel(channel, this);
			}
		} else {
			// chord starts asynchronously: beginStartup joins this channel once it has started
			mPendingChannel = channelName;
		}
	}
	}
	
	public String createChannel() {
		// Builds a name from the own identifier and the current sync time, e.g. "abc_1700"; calls
		// at different sync times give different names.
		return mUser.getUniqueIdentifier() + "_" + mTimeSyncer.getSyncTime();
	}
	
	public void clearSharedUsers() {
		mSharedUsers.clear();
	}

	/**
	 * Only content: URIs go through the content resolver; anything else, plain file paths
	 * included, is returned unchanged.
	 */
	public String convertMediaToPath(String mediaPathOrUri) {
		Uri uri = Uri.parse(mediaPathOrUri);
		String scheme = uri.getScheme();
		String path = null;
		if ("content".equals(scheme)) {
			path = convertMediaUriToPath(uri);
		} else {
			path = mediaPathOrUri;
		}
		return path;
	}
	
	/**
	 * Returns the DATA column of the first row, or the URI's own text when the query gives no
	 * cursor or no rows.
	 */
	public String convertMediaUriToPath(Uri uri) {
		String path = uri.toString();
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = mApplicationContext.getContentResolver().query(uri, proj, null, null, null);
		if (cursor != null) {
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			if (cursor.moveToFirst()) {
				path = cursor.getString(column_index);
			}
			cursor.close();
		}
		return path;
	}

	public void broadcastFile(FileHeader fileHeader) {
		broadcastFile(fileHeader, mSharedUsers.values());
	}

	/**
	 * Only headers sent by this device with an existing local file are offered. With HTTP, the
	 * header is marked complete and each recipient's URL is approved before its header is sent, so
	 * the download is allowed by the time the recipient asks.
	 */
	public void broadcastFile(FileHeader fileHeader, Collection<User> sharedUsers) {
		if (fileHeader != null && fileHeader.getUser() == getMyUser()) {
			if (fileHeader.getLocalFile() != null && fileHeader.getLocalFile().exists()) {
				mFileHeaders.put(fileHeader.getFilePath(), fileHeader);
				fileHeader.setUser(getMyUser());
				if (mUseHttpFileTransfer) {
					trackCompletion(fileHeader);
					for (User user : sharedUsers) {
						mApprovedTransfers.add(getHtsUrl(fileHeader.getFilePath(), user));
						sendFile(user, fileHeader);
					}
				} else {
					for (User user : sharedUsers) {
						sendFile(user, fileHeader);
					}
				}
			}
		}
	}

	public File getStorageDirectory() {
		return mStorageDirectory;
	}
	
	public void setStorageDirectory(String path) {
		this.mStorageDirectory = new File(path);
	}
	
	public void setStorageDirectory(File file) {
		this.mStorageDirectory = file;
	}

	public void setAddReceivedMediaToDatabase(boolean shouldAddToMediaDB) {
		this.mShouldAddReceivedMediaToDb = shouldAddToMediaDB;
	}

	/**
	 * A denial travels as StopSharing, which the peer's onDataReceived handles by removing this
	 * device from its shared users.
	 */
	public void denySharing(User user) {
		Logging.LogI("Denying sharing request from " + user.getName() + " (" + user.getUniqueIdentifier() + ")");
		send(user, new StopSharing());
	}

	/**
	 * Adds the user locally without sending anything back.
	 */
	public void approveSharing(User user) {
		addSharedUser(user);
	}

	/**
	 * A null user means the own UserUpdate is broadcast to the whole public channel.
	 */
	public void sendUserUpdate(User user) {
		if (user == null) {
			broadcastToPublic(new UserUpdate(getMyUser()));
		} else {
			send(user, new UserUpdate(getMyUser()));
		}
	}

	/**
	 * Sends separately to each shared user through the send queue, so ordering between recipients
	 * is not fixed.
	 */
	public void broadcastToSharedUsers(Data data) {
		Logging.Log(DEBUG_DATA, "Sending data to {} shared users.", mSharedUsers.size());
		for (User user : mSharedUsers.values()) {
			Logging.Log(DEBUG_DATA, "  Sending to " + user.getName());
			send(user, data);
		}
	}

	/**
	 * Maps UDP senders to known users by socket address, so listeners get the same User objects as
	 * for Chord data.
	 */
	private DataReceivedListener mUdpListener = new DataReceivedListener() {

		@Override
		public void onReceivedData(User user, byte[] data) {
			// Packets from this device's own socket address are dropped; a sender matching no
			// known user is passed on as given.
			if (user != null && getMyUser() != null && getMyUser().getSocketAddress() != null && !TextUtils.equals(getMyUser().getSocketAddress(), user.getSocketAddress())) {
				String userSocket = user.getSocketAddress();
				if (userSocket != null) {
					for (User u : mUsers.values()) {
						String cmpSocket = u.getSocketAddress();
						if (cmpSocket != null && userSocket.equals(cmpSocket)) {
							user = u;
							break;
						}
					}
				}
				User sourceUser = user;
				for (DataReceivedListener listener : mDataReceivedListeners) {
					listener.onReceivedData(sourceUser, data);
				}
			}
		}

		@SuppressWarnings("unused")
		@Override
		public void onReceivedData(Data data) {
			// Unlike the raw-bytes path, Data from an address matching no present user is dropped
			// and logged.
			String address = data.getUser().getSocketAddress();
			boolean associated = false;
			if (address != null && !address.equals(getMyUser().getSocketAddress())) {
				for (User u : mUsers.values()) {
					if (address.equals(u.getSocketAddress())) {
						data.setUser(u);
						associated = true;
						break;
					}
				}
				if (associated) {
					Logging.Log(DEBUG_DATA, "Received UDP data from {}:\n  {}", data.getUser(), data.toString());
					for (DataReceivedListener listener : mDataReceivedListeners) {
						listener.onReceivedData(data);
					}
				} else {
					Logging.LogW("Received data from user that we no longer know about or hasn't completed connecting: " + address);
				}
			}
		}
	};

	
	private TimeSyncListener mTimeSyncListener = new TimeSyncer.TimeSyncListener() {
		@Override
		public void onAccuracyImproved(long syncTime, long syncDelta, long oldSyncDelta) {
			Logging.Log(false, "Accuracy improved: " + syncTime + " delta: " + syncDelta + " oldSyncDelta: " + oldSyncDelta);
		}
	};


	/**
	 * Resetting before initialize lets a new moderator start syncing from a clean state.
	 */
	private void startTimesync() {
		mTimeSyncer.reset();
		mTimeSyncer.initialize();
	}

	public boolean getReceiveFileAutomatically() {
		return this.mReceiveFileAutomatically;
	}
	
	public void setReceiveFileAutomatically(boolean automatic) {
		this.mReceiveFileAutomatically = automatic;
	}

	@Override
	public synchronized void onNodeLeft(String fromNode, String fromChannel) {
		if (fromNode == null || fromChannel == null) {
			Logging.LogW("Node left message received with insufficient information.");
			Logging.LogW("    Channel: " + fromChannel);
			Logging.LogW("    Node: " + fromNode);
		}
		if (fromNode != null && (fromChannel == null || (mPublicChannel != null && fromChannel.equals(mPublicChannel.getName())))) {
			Logging.Log(DEBUG_USERS, fromNode + " left " + fromChannel);
			User user = mUsers.get(fromNode);
			mUsers.remove(fromNode);
			if (user != null) {
				notifyUserLeave(fromNode, user);
			}
		}
	}

	@Override
	public synchronized void onNodeJoined(String fromNode, String fromChannel) {
		User user = mUserHistory.get(fromNode);
		if (user == null) {
			user = new SharingServiceUser(mUserIds++);
			user.setNode(fromNode);
			mUserHistory.put(fromNode, user);
		}
		if (mPublicChannel != null && fromChannel.equals(mPublicChannel.getName())) {
			Logging.Log(DEBUG_USERS, "Node joined: " + fromNode + " on channel " + fromChannel);
			mUsers.put(fromNode, user);
			send(mPublicChannel, fromNode, new UserJoin(mUser), System.currentTimeMillis());
			if (user.getUniqueIdentifier() != null) {
				UserJoin state = new UserJoin(user);
				notifyUserJoin(fromNode, state);
			}
			if (isSharingWith(user)) {
				send(user, new RequestSharing());
			}
		}
		updateModerator();
	}
	
	/**
	 * Sorts the own user and each identified present user by unique identifier and takes the
	 * first: with "m", "c" and "x", "c" becomes moderator. Time sync restarts only when the
	 * moderator's identifier changes and time sync is enabled.
	 */
	private void updateModerator() {
		ArrayList<User> list = new ArrayList<User>();
		list.add(getMyUser());
		for (User u : mUsers.values()) {
			if (u.getUniqueIdentifier() != null && !list.contains(u)) {
				list.add(u);
			}
		}
		Collections.sort(list, new Comparator<User>() {
			@Override
			public int compare(User lhs, User rhs) {
				return lhs.getUniqueIdentifier().compareTo(rhs.getUniqueIdentifier());
			}
		});
		User moderator = list.get(0);
		if (moderator != null && (getModerator() == null || !getModerator().getUniqueIdentifier().equals(moderator.getUniqueIdentifier()))) {
			setModerator(moderator);
			if (mTimesyncEnabled) {
				Logging.Log("I'm the new moderator in control of timesync.");
				startTimesync();
			}
		}
	}

	@Override
	public void onFileWillReceive(String fromNode, String fromChannel, String fileUri, String fileHash, String fileType, String exchangeId, long fileSize) {
		boolean accept = onFileShouldReceive(fromNode, fromChannel, fileUri, fileHash, fileType, exchangeId, fileSize);
		if (accept) {
			Logging.Log("  Accepting file.");
			if (mFileStatusChannel != null) {
				mFileStatusChannel.acceptFile(exchangeId, FILE_TRANSFER_TIMEOUT, FILE_TRANSFER_RETRIES, 60 * 1000);
			} else {
				mPublicChannel.acceptFile(exchangeId, FILE_TRANSFER_TIMEOUT, FILE_TRANSFER_RETRIES, 60 * 1000);
			}
		} else {
			Logging.Log("  Rejecting file.");
			if (mFileStatusChannel != null) {
				mFileStatusChannel.rejectFile(exchangeId);
			} else {
				mPublicChannel.rejectFile(exchangeId);
			}
		}
	}
	
	/**
	 * Accepts every offer; getHttpFile asks it too before queuing a download.
	 */
	public boolean onFileShouldReceive(String fromNode, String fromChannel, String fileUri, String fileHash, String fileType, String exchangeId, long fileSize) {
		boolean accept = true;
		Logging.Log("Received intent to share file from " + fromNode);
		return accept;
	}

	@Override
	public void onFileSent(String toNode, String toChannel, String fileUri, String fileHash, String fileType, String exchangeId) {
		Logging.Log("File " + fileUri + " sent.");
	}

	@Override
	public void onFileReceived(String fromNode, String fromChannel, String fileUri, String fileHash, String fileType, String exchangeId, long fileSize, String filePath) {
		Logging.Log(DEBUG_FILE_TRANSFERS, "File received from " + fromNode + " and stored in " + filePath);
		mFilePaths.put(fileUri, filePath);
		FileHeader fileHeader = mFileHeaders.get(fileUri);
		if (fileHeader != null) {
			notifyFileReceived(fileHeader, filePath);
		} else if (mUserHistory.containsKey(fromNode)) {
			User user = mUserHistory.get(fromNode);
			fileHeader = mFileHeaders.get(getDeviceTaggedFileName(user, fileUri));
			if (fileHeader != null) {
				notifyFileReceived(fileHeader, filePath);
			} else {
				Logging.LogW("Couldn't properly handle received file {} from {} ({}).", fileUri, user.getName(), user.getUniqueIdentifier());
			}
		}
	}

	@Override
	public void onFileFailed(String node, String channel, String filePath, String fileType, String exchangeId, int reason) {
		Logging.LogE(new Exception("File transfer from " + node + " failed. Error " + getFileFailedReason(reason)));
		clearTracked(filePath);
	}
	
	/**
	 * Turns a Chord file error code into text; unlisted codes read "unknown error" plus the
	 * number.
	 */
	private String getFileFailedReason(int reason) {
		String state = "unknown error " + reason;
		switch (reason) {
		case ERROR_FILE_CANCELED: state = "canceled"; break;
		case ERROR_FILE_CREATE_FAILED: state = "create failed"; break;
		case ERROR_FILE_NO_RESOURCE: state = "no resource"; break;
		case ERROR_FILE_REJECTED: state = "rejected"; break;
		case ERROR_FILE_SEND_FAILED: state = "send failed"; break;
		case ERROR_FILE_TIMEOUT: state = "timeout"; break;
		default: break;
		}
		return state;
	}

	@Override
	public void onFileChunkSent(String toNode, String toChannel, String fileUri, String fileHash, String fileType, String exchangeId, long fileSize, long offset, long chunkSize) {
		Logging.Log(DEBUG_FILE_TRANSFER_CHUNKS, "File " + new File(fileUri).getName() + " chunk sent " + offset + "/" + fileSize);
	}

	@Override
	public void onFileChunkReceived(String fromNode, String fromChannel, String fileUri, String fileHash, String fileType, String exchangeId, long fileSize, long offset) {
		Logging.Log(DEBUG_FILE_TRANSFER_CHUNKS, "File " + new File(fileUri).getName() + " chunk received " + offset + "/" + fileSize);
		FileHeader header = mFileHeaders.get(fileUri);
		if (header != null) {
			notifyFileChunkReceived(header, offset, fileSize);
		} else {
			User user = mUsers.get(fromNode);
			if (user != null) {
				header = mFileHeaders.get(getDeviceTaggedFileName(user, fileUri));
				if (header != null) {
					notifyFileChunkReceived(header, offset, fileSize);
				}
			}
		}
	}

	@Override
	public void onDataReceived(final String fromNode, final String fromChannel, final String dataType, final byte[][] dataList) {
		mReceiveQueue.execute(new Runnable() {			
			@Override
			public void run() {
				final DataEncapsulator encapsulator = new DataEncapsulator(dataList[0]);
				try {
					Data data = (Data) ((DataEncapsulator)encapsulator.getObject()).getObject();
					User user = mUserHistory.get(fromNode);
					if (user == null && !(data instanceof UserData.UserState)) {
						Logging.LogW("Received data from unknown user: " + fromNode);
						Logging.LogW("  " + data);
						return;
					}
					data.setUser(user);
					Logging.Log(DEBUG_DATA, "Received data from {} ({}/{}):\n  {}\n  {}", data.getUser(), fromNode, data.getUser() != null ? data.getUser().getUniqueIdentifier() : "unassigned", data.getClass().getName(), data.toString());
					if (data instanceof UserJoin || data instanceof UserUpdate) {
						if (data instanceof UserJoin) {
							// Reply to user by telling them about myself.
							send(mPublicChannel, fromNode, new UserUpdate(getMyUser()), System.currentTimeMillis());
						}
						if (user == null) {
							Logging.LogW("Received user join data before node showed up in Chord.");
							// Creates the user record and channel entry first, so notifyUserJoin
							// finds the node in the history.
							onNodeJoined(fromNode, fromChannel);
						}
						Logging.Log(DEBUG_USERS, "Received user data from {} ({}/{}): {}", data.getUser(), fromNode, data.getUser() != null ? data.getUser().getUniqueIdentifier() : "unassigned", (data instanceof UserJoin ? "joined" : "updated"));
						notifyUserJoin(fromNode, (UserState) data);
					} else if (data instanceof UserLeave) {
						notifyUserLeave(fromNode, user);
					} else if (data instanceof FileHeader) {
						FileHeader fileHeader = (FileHeader) data;
						notifyFileHeaderReceived(fileHeader);
					} else if (data instanceof RequestSharing) {
						// Starts at Denied and takes each listener's answer until one approves:
						// with no listeners, or all denying, the peer gets StopSharing; if the
						// last listener answers WaitForApproval, nothing is sent yet.
						SharingApprovalStatus status = SharingApprovalStatus.Denied;
						for (RequestSharingListener requestSharingListener : mRequestSharingListeners) {
							status = requestSharingListener.approveSharing(user);
							if (status == SharingApprovalStatus.Approved) {
								addSharedUser(user);
								break;
							}
						}
						if (status == SharingApprovalStatus.Denied) {
							denySharing(user);
						}
					} else if (data instanceof StopSharing) {
						removeSharedUser(user);
					} else if (data instanceof RequestFile) {
						// Serves a RequestFile by Chord file exchange when the file was offered
						// from here; the returned exchange id is only logged.
						String file = ((RequestFile) data).file;
						FileHeader fileHeader = mFileHeaders.get(file);
						if (fileHeader != null) {
							String exchangeId = null;
							// Send a file to the user.
							if (mFileStatusChannel != null) {
								exchangeId = mFileStatusChannel.sendFile(user.getNode(), fileHeader.mimeType, fileHeader.getLocalFile().getAbsolutePath(), SHARE_FILE_TIMEOUT_MILISECONDS);
							} else {
								exchangeId = mPublicChannel.sendFile(user.getNode(), fileHeader.mimeType, fileHeader.getLocalFile().getAbsolutePath(), SHARE_FILE_TIMEOUT_MILISECONDS);
							}
							if (exchangeId != null) {
								Logging.Log("   " + exchangeId);
							} else {
								Logging.Log("   Failed to send file.");
							}
						}
					} 

					notifyDataReceived(data);
				} catch (IOException e) {
					Logging.LogW(e);
				}
			}
		});
	}

	/**
	 * Multi-file and Chord UDP callbacks are not used; the service's own UdpServer carries UDP
	 * traffic.
	 */
	@Override
	public void onMultiFilesChunkReceived(String node, String channel, String type, String filePath, int index, String mimeType, long totalBytes, long totalSize) {
	}

	@Override
	public void onMultiFilesChunkSent(String node, String channel, String type, String filePath, int index, String mimeType, long totalBytes, long totalSize, long chunkSize) {
	}

	@Override
	public void onMultiFilesFailed(String node, String channel, String type, String filePath, int index, int reason) {
	}

	@Override
	public void onMultiFilesFinished(String node, String channel, String taskId, int reason) {
	}

	@Override
	public void onMultiFilesReceived(String node, String channel, String type, String filePath, int index, String mimeType, long totalSize, String tempPath) {
	}

	@Override
	public void onMultiFilesSent(String node, String channel, String type, String filePath, int index, String mimeType) {
	}

	@Override
	public void onMultiFilesWillReceive(String node, String channel, String type, String filePath, int index, String mimeType, long totalBytes) {
	}

	@Override
	public void onUdpDataDelivered(String node, String channel, String reqId) {
	}

	@Override
	public void onUdpDataReceived(String node, String channel, String type, byte[][] data, String reqId) {
	}
	
	public TimeSync getTimeSync() {
		return mTimeSyncer.getTimeSync();
	}

	public TimeSync getTimeSync(long systemTime, long elapsedTime) {
		return mTimeSyncer.getTimeSync(systemTime, elapsedTime);
	}

	/**
	 * Fetches a remote file only when no local copy exists and the sender is neither this user
	 * object nor at this device's socket address; with HTTP it queues a download, otherwise it
	 * asks the sender with RequestFile.
	 */
	public void getFile(FileHeader fileHeader) {
		if (fileHeader.getLocalFile() == null || !fileHeader.getLocalFile().exists()) {
			if (fileHeader.getUser() != getMyUser() && !getMyUser().getSocketAddress().equals(fileHeader.getUser().getSocketAddress())) {
				if (mUseHttpFileTransfer) {
					getHttpFile(fileHeader);
				} else {
					send(fileHeader.getUser(), new RequestFile(fileHeader));
				}
			} else {
				Logging.LogW("Tried to get a file from myself, this is unnecessary.");
			}
		} else {
			Logging.LogW("Tried to get a file from myself, this is unnecessary.");
		}
	}

	/**
	 * Matches by FileHeader.equals and returns the instance held in the tracked set rather than
	 * the argument.
	 */
	public FileHeader getTrackedTransfer(FileHeader fileHeader) {
		for (FileHeader trackedFile : mTrackedTransfers) {
			if (trackedFile.equals(fileHeader)) {
				return trackedFile;
			}
		}
		return null;
	}
	
	/**
	 * The HTTP server passes the request path minus its leading slash, compared with each tracked
	 * header's header path.
	 */
	private FileHeader getTrackedTransfer(String path) {
		for (FileHeader fileHeader : mTrackedTransfers) {
			if (fileHeader.getHeaderPath().equals(path)) {
				return fileHeader;
			}
		}
		return null;
	}

	/**
	 * Queues the header on its sender's own download queue and starts it only when that sender has
	 * no running transfer, so files from one peer download one at a time while different peers
	 * download side by side. A sender without a node is queued without asking onFileShouldReceive.
	 */
	private synchronized void getHttpFile(FileHeader fileHeader) {
		if (fileHeader != null) {
			Logging.Log(DEBUG_FILE_TRANSFERS, "Attempting to get file {} from {}", fileHeader.getFilePath(), fileHeader.getUser().getUniqueIdentifier());
			SharingServiceUser user = (SharingServiceUser) fileHeader.getUser();
			int eid;
			synchronized (mExchangeIds) {
				eid = mExchangeIds++;
			}
			String exchid = "" + eid;
			if (fileHeader.getUser().getNode() == null) {
				Logging.LogW("User may not be active for file transfer: " + fileHeader.getUser());
			}
			if (fileHeader.getUser().getNode() == null || onFileShouldReceive(fileHeader.getUser().getNode(), mPublicChannel.getName(), fileHeader.getFilePath(), null, fileHeader.getMimeType(), exchid, fileHeader.getFileSize())) {
				user.mDownloadQueue.add(fileHeader);
				if (user.mActiveTransfer == null || user.mActiveTransfer.isDone() || user.mActiveTransfer.isCancelled()) {
					downloadHttpFile(fileHeader, exchid);
				}
			} else {
				Logging.Log("File request rejected.");
			}
		}
	}

	private void downloadHttpFile(final FileHeader header, final String exchid) {
		if (header == null) {
			Logging.LogW("Tried to download a file with a bad header.");
		} else {
			Logging.Log(DEBUG_FILE_TRANSFERS, "Downloading file {} from {}", header.getFilePath(), header.getUser().getUniqueIdentifier());
			// Downloads into "<target>.part" and renames on success; it moves straight to the next
			// queued file when the URL already completed, a .part or the target exists, or the
			// header's local file exists.
			final String url = getHtsUrl(header.getFilePath(), header.getUser());
			final File targetFile = getFilePath(header);
			final File tmpFile = new File(targetFile.getAbsolutePath() + ".part");
			final long timestamp = System.currentTimeMillis();
			final SharingServiceUser user = (SharingServiceUser) header.getUser();
			if (mCompletedUrls.contains(url) || tmpFile.getAbsoluteFile().exists() || targetFile.exists() || header.getLocalFile().exists()) {
				downloadNextHttpFile(header);
			} else {
				header.setFileTransfer(AsyncHttpClient.getDefaultInstance().getFile(url, tmpFile.getAbsolutePath(), new AsyncHttpClient.FileCallback() {
					private int mProgress;

					@Override
					public void onCompleted(final Exception error, AsyncHttpResponse source, File result) {
						// On success it renames, remembers the URL and posts onFileReceived onto
						// mHandler, passing the header's file path as both URI and exchange id.
						if (result != null && result.exists()) {
							result.renameTo(targetFile);
							mCompletedUrls.add(url);
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									Logging.Log(DEBUG_FILE_TRANSFERS, "Finished transferring " + header.getFilePath() + " in " + (System.currentTimeMillis() - timestamp) / 1000f + "s");
									if (header.getUser() == null) {
										Logging.LogW(new Exception("Received a file from an unknown user."));
									} else {
										onFileReceived(header.getUser().getNode(), getChannelName(), header.getFilePath(), "", header.getMimeType(), header.getFilePath(), header.getFileSize(), getFilePath(header).getAbsolutePath());
									}
								}	
							});
						}
						// On error the partial file is deleted and reported through onFileFailed,
						// which drops its tracking.
						if (error != null) {
							Logging.LogE(error);
							// Download failure
							if (tmpFile.exists()) {
								tmpFile.delete();
							}
							onFileFailed(header.getUser().getNode(), getChannelName(), header.getFilePath(), "", header.getFilePath(), ERROR_FILE_SEND_FAILED);
						}
						// Runs after both success and failure, so the sender's queue keeps moving.
						downloadNextHttpFile(header);
					}
					
					@Override
					public void onProgress(AsyncHttpResponse source, final int downloaded, int total) {
						// Percent of the header's declared size: 512 of 2048 bytes gives 25. A
						// post happens only when the whole percent rises, about 100 per file at
						// most, and carries the raw byte count.
						final int prog = (int)(((float)downloaded / header.getFileSize()) * 100);
						if (mProgress < prog) {
							mProgress = prog;
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									onFileChunkReceived(header.getUser().getNode(), getChannelName(), header.getFilePath(), "", header.getMimeType(), header.getFilePath(), header.getFileSize(), downloaded);
								}
							});
						}
					}
				}));
				// Set once getFile has returned; getHttpFile checks it to decide whether a
				// download from this sender is running.
				user.mActiveTransfer = header.getFileTransfer();
			}
		}
	}

	/**
	 * Removes the finished header from its sender's queue, then starts the queue's new head.
	 */
	private void downloadNextHttpFile(final FileHeader header) {
		SharingServiceUser user = getSharedUser(header);
		user.mDownloadQueue.remove(header);
		
		downloadNextHttpFile(user);
	}

	/**
	 * Clears the running marker first, then starts the head of the queue with no exchange id; an
	 * empty queue leaves the sender idle.
	 */
	private void downloadNextHttpFile(SharingServiceUser user) {
		user.mActiveTransfer = null;
		Logging.Log("Queue size for {} is {}", user.getUniqueIdentifier(), user.mDownloadQueue.size());
		if (user.mDownloadQueue.size() >= 1) {
			downloadHttpFile(user.mDownloadQueue.get(0), null);
		}
	}

	/**
	 * Whether broadcastFile offered the file to the user at the given address. Any user seen counts, so an offer
	 * outlives the sharing: a sender that has stopped sharing still serves what it offered.
	 */
	private boolean isApprovedTransfer(FileHeader header, String address) {
		for (User user : mUserHistory.values()) {
			if (address.equals(user.getSocketAddress()) && mApprovedTransfers.contains(getHtsUrl(header.getFilePath(), user))) {
				return true;
			}
		}
		return false;
	}

	private String getHtsUrl(String file, User user) {
		String url = "http://" + user.getSocketAddress() + ":" + (user.getUdpPort() + 2) + "/" + user.getUniqueIdentifier() + "/" + file.replaceFirst("/", "");
		return url;
	}

	/**
	 * Stamps the own user as sender, then blocks the caller while sending; failures surface as
	 * IOException.
	 */
	public void broadcastUdpBlocking(Data data) throws IOException {
		data.setUser(getMyUser());
		mUdpServer.broadcastUdpBlocking(data, null);
	}
	
	/**
	 * Sends only to shared users, not to the whole channel.
	 */
	public void broadcastUdp(Data data) {
		data.setUser(getMyUser());
		for (User u : mSharedUsers.values()) {
			mUdpServer.sendUdp(u, data);
		}
	}
	
	public boolean isTimeSyncReady() {
		return mTimeSyncer.isTimeSyncReady();
	}

	/**
	 * Null until a public channel has been joined.
	 */
	public String getChannelName() {
		return mPublicChannel != null ? mPublicChannel.getName() : null;
	}

	/**
	 * Runs once Chord reports a start by the user: marks the service started, takes Chord's IP and
	 * node name for the own user, joins the filestatus channel, starts the HTTP server, joins any
	 * channel asked for before the start, and announces the own user.
	 */
	private synchronized void beginStartup(String name) {
		mStarted.set(true);
		mUser.setSocketAddress(mChord.getIp());
		mUser.setNode(name);
		Logging.Log("Setting ip to " + mUser.getSocketAddress());
		Logging.Log("Setting udp port to " + mUser.getUdpPort());

		Logging.Log(DEBUG_FILE_TRANSFERS, "Joining file status channel...");
		mFileStatusChannel = mChord.joinChannel("filestatus", this);
		Logging.Log(DEBUG_FILE_TRANSFERS, "  " + (mFileStatusChannel != null ? "success." : "failed."));
		
		if (mUseHttpFileTransfer) {
			mHttpTransferService = new AsyncHttpServer() {
				@Override
				protected void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
					super.onRequest(request, response);
					String path = request.getPath().substring(1);
					Logging.Log(DEBUG_FILE_TRANSFERS, "Request: " + request.getPath());
					FileHeader header = getTrackedTransfer(path);
					// A request is served only for a tracked header and only to a remote address
					// that broadcastFile offered it to; anything else is only logged.
					if (header != null && isApprovedTransfer(header, ((AsyncNetworkSocket) request.getSocket()).getRemoteAddress().getAddress().getHostAddress())) {
						Logging.Log(DEBUG_FILE_TRANSFERS, "Sending file {}...", header.getFilePath());
						response.sendFile(header.getLocalFile());
						onFileChunkSent(header.getUser().getNode(), mFileStatusChannel.getName(), header.getFilePath(), null, header.getMimeType(), header.getFilePath(), header.getLocalFile().length(), 0, 0);
					} else {
						Logging.LogW("User requested an untracked or unoffered file: " + path);
					}
				}
			};
			// Listens two above the UDP port, matching the port getHtsUrl puts in download URLs.
			mHttpTransferService.listen(mUdpServer.getPort() + 2);
		}
		if (mPendingChannel != null) {
			joinChannel(mPendingChannel);
		}
		sendUserUpdate(null);
	}
	
	/**
	 * Null for a header without a user.
	 */
	private SharingServiceUser getSharedUser(FileHeader fileHeader) {
		return fileHeader.getUser() != null ? this.getSharedUser(fileHeader.getUser()) : null;
	}

	private SharingServiceUser getSharedUser(User user) {
		// The own user is a UserWrapper around a SharingServiceUser, while peers from onNodeJoined
		// are SharingServiceUsers directly, so unwrapping yields the object holding the download
		// queue.
		return (SharingServiceUser) (user instanceof UserWrapper ? ((UserWrapper) user).getUser() : user);
	}
	
	/**
	 * Enabling restarts sync from scratch; disabling resets it and keeps updateModerator from
	 * restarting it.
	 */
	public void setTimesyncEnabled(boolean enable) {
		mTimesyncEnabled = enable;
		if (enable) {
			startTimesync();
		} else {
			mTimeSyncer.reset();
		}
	}
	
	/**
	 * Inner class, so each instance holds a reference to this service. It adds a per-peer HTTP
	 * download queue and the running download, both transient so they are not serialized with the
	 * user.
	 */
	public class SharingServiceUser extends User {

		private static final long serialVersionUID = 1L;

		private transient List<FileHeader> mDownloadQueue;
		private transient Future<File> mActiveTransfer;

		public SharingServiceUser(int uid) {
			super(uid);
			this.mDownloadQueue = Collections.synchronizedList(new ArrayList<FileHeader>());
		}
		
		/**
		 * Removes the header if queued; a header not in the queue is ignored.
		 */
		public void removeTransfer(FileHeader fileHeader) {
			if (mDownloadQueue.contains(fileHeader)) {
				mDownloadQueue.remove(fileHeader);
			}
		}

	}
}
