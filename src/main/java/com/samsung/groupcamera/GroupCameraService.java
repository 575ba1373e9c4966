/*
 * Runs a bound Android service that coordinates group video recording among nearby devices through
 * one SharingService instance. A camera bind starts the sharing service, takes wake and Wi-Fi
 * locks, posts a foreground notification and joins a public channel. Listener objects then turn
 * peers' start/stop messages, thumbnails, file headers and chunks into updates of the user content
 * provider and VideoTrackProvider. The inner binder gives clients recording control, file transfer
 * and profile calls, and reports events back through registered IGroupCameraActionListener
 * callbacks. Unbinds and peer messages lead to tryToRelease, which moves to an idle channel and
 * shuts down fully only once no binder, file request or unfinished transfer remains.
 */
package com.samsung.groupcamera;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.DeadObjectException;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.widget.Toast;

import com.google.common.collect.HashMultimap;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.chord.SchordManager;
import com.samsung.directormode.FrameSelectorActivity;
import com.samsung.groupcamera.data.ClearDirectorModeRequest;
import com.samsung.groupcamera.data.FileNeeded;
import com.samsung.groupcamera.data.FrameData;
import com.samsung.groupcamera.data.FramesRequest;
import com.samsung.groupcamera.data.MediaFileHeader;
import com.samsung.groupcamera.data.NoMoreFilesNeeded;
import com.samsung.groupcamera.data.SmallFileData;
import com.samsung.groupcamera.data.StartRecording;
import com.samsung.groupcamera.data.StopRecording;
import com.samsung.groupcamera.data.UserContract;
import com.samsung.groupcamera.providers.utils.Source;
import com.samsung.groupcamera.providers.utils.Track;
import com.samsung.ssl.chordservice.utils.IOUtil;
import com.samsung.groupcameraservice.R;
import com.samsung.ssl.chordservice.data.Data;
import com.samsung.ssl.chordservice.data.FileHeader;
import com.samsung.ssl.chordservice.data.User;
import com.samsung.ssl.chordservice.data.UserWrapper;
import com.samsung.ssl.chordservice.listeners.DataReceivedListener;
import com.samsung.ssl.chordservice.listeners.IncomingFileApprovalListener;
import com.samsung.ssl.chordservice.listeners.IncomingFileListener;
import com.samsung.ssl.chordservice.listeners.RequestSharingListener;
import com.samsung.ssl.chordservice.listeners.UserStatusListener;
import com.samsung.ssl.chordservice.services.ServiceStartException;
import com.samsung.ssl.chordservice.services.SharingService;
import com.samsung.ssl.chordservice.services.timesync.TimeSync;
import com.samsung.ssl.chordservice.utils.ListenerKeeper;
import com.samsung.ssl.chordservice.utils.logging.Logging;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Service class that handles the core of GroupCamera application.
 */
public class GroupCameraService extends Service {

    /** String extra for identifying the VideoTrackProvider on the Intent. **/
    public static final String EXTRA_VIDEO_TRACK_PROVIDER = "EXTRA_VIDEO_TRACK_PROVIDER";
    private static final boolean DEBUG_LIFECYCLE = false;
    /** Flag to turn on wake lock debugging. **/
    private static final boolean DEBUG_WAKE_LOCK = false;

    /**
     * Id of the foreground notification posted in startServices; startForeground reuses it, so a
     * later start updates that one notification rather than adding another.
     */
    private static final int SERVICE_NOTIFICATION_ID = 2048;

    /**
     * Broadcasts built from these constants are sent only to this package: a joined broadcast
     * after the sharing service starts, and a left broadcast in doFullRelease, each with the app
     * name as the game-name extra.
     */
    private static final String GROUPCAST_PACKAGE = "com.samsung.groupcast";
    private static final String GAME_ACTION_GAMER_JOINED = "GROUPPLAY GAMER JOINED";
    private static final String GAME_ACTION_GAMER_LEFT = "GROUPPLAY GAMER LEFT";
    private static final String GAME_ACTION_EXTRA_GAME_NAME = "GAME NAME";

    /**
     * Channel the service moves to when nothing needs it; isIdle compares the current channel with
     * this name, and joinChannel skips adding the local user when asked to join it.
     */
    private static final String IDLE_CHANNEL = "Idle Channel";

    /**
     * Created in onCreate and unregistered in onDestroy; it calls forceRelease when the
     * notification's stop action is broadcast.
     */
    private BroadcastReceiver mBroadcastReceiver;
    /**
     * Both locks are created lazily on the first successful start and released in doFullRelease
     * only when isHeld reports true.
     */
    private PowerManager.WakeLock mWakeLock;
    private WifiManager.WifiLock mWifiLock;
    /**
     * Single worker thread used by announceFileReady, so duration probing and broadcasting of
     * finished recordings run off the binder thread and one at a time; shut down in onDestroy.
     */
    private ExecutorService mDurationExecutor;

    /**
     * When true, this property indicates that the sharing service is settled
     * and is running.
     **/
    private boolean mChordServiceRunning;
    /** The Chord SharingService instance **/
    private SharingService mSharingService;
    /** Set once mSharingService has been released, so the next start gets a new instance. **/
    private boolean mSharingServiceReleased;

    /**
     * Dispatches each typed Data message from peers by its runtime class; messages of any other
     * class fall through every branch and are ignored.
     */
    private DataReceivedListener mDataReceivedListener = new DataReceivedListener() {

        // The raw byte overload does nothing; only typed Data objects are handled.
        @Override
        public void onReceivedData(User user, byte[] data) {
        }

        @Override
        public void onReceivedData(Data data) {
            // The same recording id may arrive twice, because startRecording sends it both over
            // UDP and to shared users, and the local start already adds its own id to
            // mReceivedStart, so listeners hear each start only once.
            if (data instanceof StartRecording) {
                // Received a start recording event from a user **/
                long recordingId = ((StartRecording) data).recordingId;

                // Notify listener of events
                synchronized(mReceivedStart) {
                    if(!mReceivedStart.contains(recordingId)) {
                        mReceivedStart.add(recordingId);
                        for(IGroupCameraActionListener listener : mGroupCameraListeners) {
                            try {
                                listener.onStartRecording(recordingId);
                            } catch(DeadObjectException e) {
                                // A listener whose process has died is dropped from the keeper;
                                // any other remote error is logged and the loop goes on to the
                                // next listener.
                                mGroupCameraListeners.remove(listener);
                            } catch(RemoteException e) {
                                Logging.Log(e);
                            }
                        }
                    }
                }

                // Marks the sender as recording in the user table; isUserRecording reads this
                // status back to decide whether incoming frames replace that user's picture.
                updateUserProvider(data.getUser(), "start_recording", null);

            } else if(data instanceof StopRecording) {
                // Received a stop recording event **/
                long recordingId = ((StopRecording) data).recordingId;

                // Notify the listeners
                synchronized(mReceivedStop) {
                    if(!mReceivedStop.contains(recordingId)) {
                        mReceivedStop.add(recordingId);
                        for(IGroupCameraActionListener listener : mGroupCameraListeners) {
                            try {
                                listener.onStopRecording(recordingId);
                            } catch(DeadObjectException e) {
                                mGroupCameraListeners.remove(listener);
                            } catch(RemoteException e) {
                                Logging.Log(e);
                            }
                        }
                    }
                }

                User user = data.getUser();
                // Sets the sender back to ready and restores its display image, replacing the
                // thumbnail that was shown while it recorded.
                updateUserProvider(user, "ready", getDisplayImageData(user));

            } else if(data instanceof FileNeeded) {
                /** Another host is requesting that we send them a file. **/
                synchronized(mFileNeededLocks) {
                    // Records the requesting peer; while this set is non-empty tryToRelease will
                    // not fully release and doPartialRelease will not leave the current channel.
                    mFileNeededLocks.add(data.getUser().getUniqueIdentifier());
                }
            } else if(data instanceof FrameData) {
                // Used to get thumbnails from another device.
                FrameData frameData = (FrameData) data;
                User user = data.getUser();
                // A thumbnail replaces the sender's picture only while its status is
                // start_recording, but the frame is saved to the local cache either way.
                if(user != null && isUserRecording(user)) {
                    updateUserProvider(user, null, frameData.getBuffer()); // update
                                                                           // user
                                                                           // image
                }
                try {
                    frameData.save(GroupCameraService.this);
                } catch(IOException e) {
                    Logging.LogE("Error saving thumbnail " + e.getMessage());
                }
            } else if(data instanceof SmallFileData) {
                // The file is written only if its canonical path stays inside the cache directory;
                // a name such as ../x resolves outside it and is logged and skipped.
                SmallFileData sfd = (SmallFileData) data;
                try {
                    File cacheDir = getCacheDir();
                    File target = new File(cacheDir, sfd.getFileName());
                    if(isInsideDirectory(cacheDir, target)) {
                        sfd.save(target);
                    } else {
                        Logging.LogE("Ignoring small file with invalid name " + sfd.getFileName());
                    }
                } catch(IOException e) {
                    Logging.Log("Error saving thumbnail.", e);
                }
            } else if(data instanceof FramesRequest) {
                // Group index frame request.
                handleFramesRequest((FramesRequest) data);
            } else if(data instanceof NoMoreFilesNeeded) {
                /** Another host has indicated that they don't need any more files. **/
                // Do host room cleanup
                mFileNeededLocks.remove(data.getUser().getUniqueIdentifier());
                // Runs after the sender's lock is removed; tryToRelease still checks the bind
                // count and tracked transfers before any full release.
                if(mFileNeededLocks.size() == 0 && mBindCount == 0) {
                    // If the binder is also not doing anything and we have no
                    // more need for this service,
                    // stop hosting this room.
                    Logging.Log("Service appears to be unused and is no longer needed by other hosts. Attempting to shut down.");
                    tryToRelease();
                }
            } else if(data instanceof ClearDirectorModeRequest) {
                // Another host has requested clearing the director mode session.
                clearDirectorModeSession();
            }
        }
    };

    /**
     * Returns false for every offer, whatever its user, name, type or size.
     */
    private IncomingFileApprovalListener mIncomingFileApprovalListener = new IncomingFileApprovalListener() {

        @Override
        public boolean onApproveFile(User user, String name, String type, long size) {
            // Reject incoming file requests.
            return false;
        }

    };

    /**
     * Static, so it persists across service instances in the same process; every file callback
     * below checks it first, so callbacks for transfers cleared by clearDirectorModeSession change
     * nothing.
     */
    private static HashSet<FileHeader> mClearedMedia = new HashSet<FileHeader>();

    /**
     * Follows incoming transfers: records pending headers per sender, reports progress to
     * VideoTrackProvider, and tells a sender when nothing more is needed from it.
     */
    private IncomingFileListener mIncomingFileListener = new IncomingFileListener() {

        // Last reported percentage per remote file path, so VideoTrackProvider is written at most
        // once per whole-percent change rather than for every chunk.
        ConcurrentHashMap<String, Integer> mProgressLimitMap = new ConcurrentHashMap<String, Integer>();

        @Override
        public void onFileReceived(FileHeader fileHeader) {
            // Headers use the set's equality, so a header added to mClearedMedia stays ignored for
            // the life of the process.
            if(!mClearedMedia.contains(fileHeader)) {
                User user = fileHeader.getUser();

                // Removes this file from the sender's pending set; Guava's HashMultimap.get
                // returns an empty set for a missing key, so the size test below is zero for a
                // sender with nothing pending.
                mFileTransfers.remove(user.getUniqueIdentifier(), fileHeader);
                if(mFileTransfers.get(user.getUniqueIdentifier()).size() == 0) {
                    /** Indicate that we don't need any more files. **/
                    mSharingService.send(user, new NoMoreFilesNeeded());
                    // Only attempt to release if this is the last file...
                    tryToRelease();
                }

                // A Source with progress 100 marks the file as fully received.
                VideoTrackProvider.update(GroupCameraService.this,
                        new Source((MediaFileHeader) fileHeader, false, 100));
            }
        }

        @Override
        public void onFileHeaderReceived(FileHeader fileHeader) {
            if(!mClearedMedia.contains(fileHeader)) {
                User user = fileHeader.getUser();
                // Records the transfer as pending for its sender and sends FileNeeded, which makes
                // the sender add our id to its mFileNeededLocks and so keep serving us.
                mFileTransfers.put(user.getUniqueIdentifier(), fileHeader);
                mSharingService.send(user, new FileNeeded());
                if(fileHeader instanceof MediaFileHeader) {
                    MediaFileHeader mfh = (MediaFileHeader) fileHeader;

                    // For media files, adds the owner's track and source, then moves any thumbnail
                    // cache made during recording under the source's cache path.
                    insertOrReplaceSource(mfh);
                    renameCacheDir(mfh.getRecordingId(), fileHeader.getUser(), new File(
                            mfh.getFilePath()));
                }
            }
        }

        @Override
        public void onFileChunkReceived(FileHeader fileHeader, long bytesReceived, long totalBytes) {
            if(!mClearedMedia.contains(fileHeader)) {
                // Float division avoids integer truncation; for example 3,000,000 of 12,000,000
                // bytes gives 0.25 × 100 = 25.
                int progress = (int) (((float) bytesReceived) / totalBytes * 100.0f);

                // Only update the track provider when the percentage changes.
                Integer oldProgress = mProgressLimitMap.put(fileHeader.getFilePath(), progress);
                if(oldProgress == null || oldProgress.intValue() != progress) {
                    VideoTrackProvider.update(GroupCameraService.this,
                            new Source((MediaFileHeader) fileHeader, false,
                                    progress));
                }
            }
        }

        @Override
        public void onFileAutomaticallyStartedDownloading(FileHeader fileHeader) {
            // When a download starts on its own, index frames are asked for from the file's owner,
            // just as startFileTransfer does for downloads it starts.
            if(!mClearedMedia.contains(fileHeader)) {
                MediaFileHeader mfh = (MediaFileHeader) fileHeader;
                mSharingService.send(fileHeader.getUser(), new FramesRequest(mfh));
            }
        }
    };

    /**
     * Keeps the user table and pending transfers in step with users leaving and joining the
     * channel.
     */
    private UserStatusListener mUserStatusListener = new UserStatusListener() {

        @Override
        public void onUserLeave(User user) {
            // The leaving user's row is removed from the user table by its unique id.
            Uri uri = UserContract.CONTENT_URI.buildUpon()
                    .appendEncodedPath(user.getUniqueIdentifier()).build();
            getContentResolver().delete(uri, null, null);

            // Once the channel has no users left, a release is attempted; tryToRelease still
            // applies its own conditions.
            if(mSharingService.getUsers().size() == 0) {
                tryToRelease();
            }

            // Remove all unfinished transfers.
            for(FileHeader header : mSharingService.getTrackedTransfers()) {
                // Users are compared by reference; only transfers from this user whose local file
                // is absent are dropped and their source deleted, while completed files remain.
                if(header.getUser() == user
                        && (header.getLocalFile() == null || !header.getLocalFile().exists())) {
                    // This file transfer has not yet been completed.
                    mSharingService.removeTrackedTransfer(header);
                    VideoTrackProvider.delete(GroupCameraService.this,
                            new Source((MediaFileHeader) header, false, 0));
                }
            }
        }

        @Override
        public void onUserJoin(User user) {
            // Only attempt to add a shared user is we are in a group room.
            if(!mIsGroupRecording || isIdle()) {
                return;
            }
            mSharingService.addSharedUser(user, true);

            insertUserProvider(user);

            // Offer every recording to the new user.
            for(FileHeader fileHeader : mRecordings.values()) {
                MediaFileHeader mfh = (MediaFileHeader) fileHeader;
                List<User> users = new ArrayList<User>();
                users.add(user);
                mSharingService.broadcastFile(mfh, users);
            }
        }

    };

    /**
     * Approval follows mIsGroupRecording; the start and stop sharing callbacks do nothing.
     */
    private RequestSharingListener mRequestSharingListener = new RequestSharingListener() {

        @Override
        public void onSharingWith(User user) {
        };

        @Override
        public void onStoppedSharingWith(User user) {
        }

        @Override
        public SharingService.SharingApprovalStatus approveSharing(User user) {
            Logging.Log(user.getName() + " has requested Group Camera sharing.");
            // Approved while group recording is on, Denied otherwise.
            return mIsGroupRecording ? SharingService.SharingApprovalStatus.Approved
                    : SharingService.SharingApprovalStatus.Denied;
        }
    };

    private SchordManager.NetworkListener mNetworkListener = new SchordManager.NetworkListener() {

        @Override
        public void onDisconnected(int interfaceType) {
            // Losing the network only reports a disconnected stop to listeners; no release is
            // started here.
            groupCameraStopped(GroupCameraContract.GROUP_CAMERA_STOPPED_DISCONNECTED, null);
        }

        @Override
        public void onConnected(int interfaceType) {
            // Nothing to do on connection.
        }
    };

    /**
     * Counter for each instance that binds to this service. When no instances
     * are bound, this service will shut down.
     **/
    private Integer mBindCount = 0;

    /**
     * Single binder returned by every onBind, so all clients share its recording state and sent-id
     * sets.
     */
    private GroupCameraServiceBinder mBinder = new GroupCameraServiceBinder();

    /**
     * Registered client callbacks, shared by the binder and every listener above; dead entries are
     * removed when a call fails or in onStartCommand.
     */
    private ListenerKeeper<IGroupCameraActionListener> mGroupCameraListeners = new ListenerKeeper<IGroupCameraActionListener>();

    /**
     * Unique ids of peers that asked for files with FileNeeded and have not yet sent
     * NoMoreFilesNeeded.
     */
    private HashSet<String> mFileNeededLocks = new HashSet<String>();
    /**
     * Recording ids already reported to listeners; the binder's start and stop also add their own
     * ids so peer echoes of them are not reported again.
     */
    private HashSet<Long> mReceivedStart = new HashSet<Long>();
    private HashSet<Long> mReceivedStop = new HashSet<Long>();

    /**
     * Gates sharing approval, sharing with joining users and broadcasting StartRecording to other
     * hosts.
     */
    private boolean mIsGroupRecording = true; // false for single device
                                              // recording.

    private static ConcurrentHashMap<Long, MediaFileHeader> mRecordings = new ConcurrentHashMap<Long, MediaFileHeader>();
    /**
     * Id of the last recording started here; doPartialRelease passes it to stopRecording, which
     * returns at once if nothing is recording.
     */
    private long mCurrentRecording;
    /** Flag determining if recording is in progress. **/
    private volatile boolean mIsRecording;
    /**
     * Map of all file transfers from guests in a room. If the value is an empty
     * set, no more file transfers are happening.
     **/
    private HashMultimap<String, FileHeader> mFileTransfers = HashMultimap.create();

    /**
     * Created on the thread that builds the service and used by debugToast to show toasts on that
     * thread.
     */
    private Handler mHandler = new Handler();

    /**
     * Builds a partial update: only non-null arguments become columns, so passing a null status
     * keeps the stored status and a null image keeps the stored picture.
     */
    private void updateUserProvider(User user, String status, byte[] image) {
        Uri uri = UserContract.CONTENT_URI.buildUpon()
                .appendEncodedPath(user.getUniqueIdentifier()).build();
        ContentValues values = new ContentValues();
        if(status != null) {
            values.put("status", status);
        }
        if(image != null) {
            // updating values of columns
            values.put("image", image);
        }
        getContentResolver().update(uri, values, null, null);
    }

    /**
     * Marks tracked transfers as cleared before clearing them so later file callbacks ignore them,
     * then empties recordings, tracked transfers and VideoTrackProvider, and finally tells
     * listeners the new readiness.
     */
    public void clearDirectorModeSession() {
        for(FileHeader header : mSharingService.getTrackedTransfers()) {
            // Mark this transfer as cleared so later callbacks ignore it.
            mClearedMedia.add(header);
        }
        mRecordings.clear();
        mSharingService.clearTrackedTransfers();
        VideoTrackProvider.deleteAll(GroupCameraService.this);
        updateDirectorModeAvailibility();
    }

    /**
     * Compresses a camera thumbnail to JPEG at quality 80, saves it locally, broadcasts it to
     * shared users and shows it as the local picture while recording; a null bitmap or unknown
     * recording id does nothing.
     */
    public void sendFrame(long recordingId, long frameId, Bitmap thumbnail) {
        if(thumbnail != null) {
            try {
                MediaFileHeader header = mRecordings.get(recordingId);
                if(header != null) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    thumbnail.compress(Bitmap.CompressFormat.JPEG, 80, baos);

                    byte[] buffer = baos.toByteArray();
                    // Write the thumbnail to the local filesystem. While recording there is no
                    // file yet: frames go to the recording's cache, which renameCacheDir moves.
                    File file = header.getLocalFile() != null ? header.getLocalFile()
                            : new File(recordingId + mSharingService.getMyUser().getUniqueIdentifier());
                    FrameData frameData = new FrameData(file, buffer, frameId);
                    frameData.setUser(mSharingService.getMyUser());

                    try {
                        frameData.save(this);
                    } catch(IOException e) {
                        Logging.Log("Local frame cache save failed.");
                    }

                    mSharingService.broadcastToSharedUsers(frameData);

                    if(mIsRecording) {
                        updateUserProvider(mSharingService.getMyUser(), null, buffer);
                    }
                }
            } catch(RuntimeException e) {
                Logging.LogE(e);
            }
        }
    }

    /**
     * Nothing is added while no client is bound or while idle, so joins and profile changes after
     * the last unbind leave the table empty.
     */
    private void insertUserProvider(User user) {
        if(mBindCount <= 0 || isIdle()) {
            // Don't show yourself in room when service is idle.
            return;
        }
        ContentValues values = new ContentValues();
        values.put("name", user.getName());
        values.put("email", user.getEmail());
        values.put("image", getDisplayImageData(user));
        values.put("status", "ready");

        values.put("device_id", user.getUniqueIdentifier());
        values.put("device_mac", user.getMacAddress());

        getContentResolver().insert(UserContract.CONTENT_URI, values);
    }

    /**
     * True only when the stored status is exactly start_recording; a missing row gives null and so
     * false.
     */
    private boolean isUserRecording(User user) {
        String status = queryUserProviderStatus(user);
        return "start_recording".equals(status);
    }

    private String queryUserProviderStatus(User user) {
        Uri uri = UserContract.CONTENT_URI.buildUpon()
                .appendEncodedPath(user.getUniqueIdentifier()).build();
        // Returns the status column of the first matching row, or null when the user has no row;
        // the cursor is closed in every case.
        Cursor cursor = getContentResolver().query(uri, UserContract.PROJECTION, null, null, null);
        try {
            if(cursor.moveToFirst()) {
                return cursor.getString(UserContract.COLUMN_ID_STATUS);
            } else {
                return null;
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Thin wrapper that takes the picture bytes straight from the User.
     */
    private byte[] getDisplayImageData(User user) {
        return user.getDisplayImageData();
    }

    /**
     * Canonical paths resolve .. and symbolic links; adding the separator stops /cache from
     * matching /cache2/x, and the directory itself does not count as inside.
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String path = file.getCanonicalPath();
        return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    /**
     * Expects a BitmapDrawable and encodes its bitmap as JPEG at quality 100.
     */
    private byte[] toByteArray(Drawable d) {
        Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Compress image at full quality
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        byte[] bitMapData = stream.toByteArray();
        IOUtil.closeQuietly(stream);
        return bitMapData;
    }

    /**
     * Sets up the parts that live as long as the service: the stop receiver and the duration
     * executor, both undone in onDestroy.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Initialize stopping mechanism
        mBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Matches the action that the notification's PendingIntent broadcasts, so tapping
                // the notification forces a full release.
                if("com.samsung.groupcamera.action.STOP_GROUP_CAMERA".equals(intent.getAction())) {
                    forceRelease();
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.samsung.groupcamera.action.STOP_GROUP_CAMERA");
        registerReceiver(mBroadcastReceiver, filter);

        mDurationExecutor = Executors.newSingleThreadExecutor();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        unregisterReceiver(mBroadcastReceiver);
        mDurationExecutor.shutdown();
    }

    /**
     * Prunes listeners whose isAlive returns false or fails remotely; removals are gathered first
     * and applied after the loop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Remove dead IBinders.
        ArrayList<IGroupCameraActionListener> toRemove = new ArrayList<IGroupCameraActionListener>();
        for(IGroupCameraActionListener listener : mGroupCameraListeners) {
            try {
                if(!listener.isAlive()) {
                    toRemove.add(listener);
                }
            } catch(RemoteException e) {
                toRemove.add(listener);
            }
        }
        for(IGroupCameraActionListener listener : toRemove) {
            mGroupCameraListeners.remove(listener);
        }

        // Returns the default restart behaviour from Service.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Calls onBind so a rebind counts again and, for a camera client, restarts services and
     * rejoins the channel; onUnbind returns true so the system calls onRebind.
     */
    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        onBind(intent);
    }

    /**
     * Every bind raises mBindCount; only binds without the provider extra start networking.
     */
    @Override
    public IBinder onBind(Intent intent) {

        synchronized(mBindCount) {
            mBindCount++;
        }

        // A VideoTrackProvider bind only counts toward mBindCount, which keeps the service from
        // releasing while it is bound.
        if(intent.getBooleanExtra(EXTRA_VIDEO_TRACK_PROVIDER, false)) {
            // Bound for the VideoTrackProvider; no services are started.
        } else {
            // Bound by the camera: start the services and join the channel.
            Logging.Log("Camera has bound.");
            startServices();
            joinChannel();
        }
        return mBinder;
    }

    /**
     * A null name selects the public channel.
     */
    private void joinChannel() {
        joinChannel(null);
    }

    /**
     * Joins a given channel
     * 
     * @param channelName
     */
    private void joinChannel(String channelName) {
        // Does nothing before the sharing service exists.
        if(null == mSharingService) {
            return;
        }
        // The user table is emptied on every channel change, and the local user is added back
        // unless the target is the idle channel.
        getContentResolver().delete(UserContract.CONTENT_URI, null, null);
        if(!IDLE_CHANNEL.equals(channelName)) {
            insertUserProvider(mSharingService.getMyUser());
        }

        if(channelName == null) {
            // Initial entry to Group Camera.
            // Let's use the global room.
            channelName = "Public Group Video Channel";
        }

        // Joins the named channel, or the public one when none was given.
        mSharingService.joinChannel(channelName);
    }

    /**
     * Lowers the bind count and attempts a release; returning true makes the system call onRebind
     * on the next bind.
     */
    @Override
    public boolean onUnbind(Intent intent) {

        synchronized(mBindCount) {
            mBindCount--;
        }
        tryToRelease();
        return true;
    }

    /**
     * Synchronized with tryToRelease and forceRelease, so a start cannot interleave with a
     * release.
     */
    private synchronized void startServices() {
        // Works only while mSharingService is null or released. A failed getInstance leaves it so,
        // and the next bind retries.
        if(null == mSharingService || mSharingServiceReleased) {
            debugToast(false, "Starting GroupCamera services...");
            mChordServiceRunning = false;
            try {
                // A new instance is requested only when none exists or the old one was released in
                // doFullRelease.
                mSharingService = SharingService.getInstance(this);
                mSharingServiceReleased = false;
            } catch(SsdkUnsupportedException e) {
                Logging.LogE("Chord is not supported: " + e.getMessage());
                groupCameraStopped(GroupCameraContract.GROUP_CAMERA_STOPPED_SDK_UNSUPPORTED,
                        "Chord is not supported on this device.");
                return;
            }

            // All six listeners are attached to each new instance before start is called.
            mSharingService.addDataReceivedListener(mDataReceivedListener);
            mSharingService.addIncomingFileApprovalListener(mIncomingFileApprovalListener);
            mSharingService.addIncomingFileListener(mIncomingFileListener);
            mSharingService.addUserStatusListener(mUserStatusListener);
            mSharingService.addRequestSharingListener(mRequestSharingListener);
            mSharingService.addNetworkListener(mNetworkListener);

            // Received files are stored in a Shared Video folder under the public DCIM directory.
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            mSharingService.setStorageDirectory(new File(dir, "Shared Video"));

            // Time sync supplies the shared clock that startRecording uses for recording ids and
            // start times.
            mSharingService.setTimesyncEnabled(true);
            mSharingService.trackActiveTransfers();

            try {
                // mChordServiceRunning becomes true only after start returns;
                // addGroupCameraActionListener tells new listeners of failure while it is false.
                mSharingService.start();

                mChordServiceRunning = true;

                // Paired with the left broadcast in doFullRelease.
                Intent gamer = new Intent(GAME_ACTION_GAMER_JOINED);
                gamer.setPackage(GROUPCAST_PACKAGE);
                gamer.putExtra(GAME_ACTION_EXTRA_GAME_NAME, GroupCameraService.this
                        .getString(R.string.app_name));
                sendBroadcast(gamer);

                // The wake lock is made once and acquired on every successful start.
                if(null == mWakeLock) {
                    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getPackageName()
                            + ".GroupCameraService");
                }
                Logging.Log(DEBUG_WAKE_LOCK, "[WAKE LOCK] Acquiring  wake lock.");
                mWakeLock.acquire();

                // Prevent Wi-Fi from shutting down as well.
                if(null == mWifiLock) {
                    WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
                    mWifiLock = wm.createWifiLock(getPackageName() + ".GroupCameraService");
                }
                Logging.Log(DEBUG_WAKE_LOCK, "[WIFI LOCK] Acquiring wifi lock.");
                mWifiLock.acquire();

                // FLAG_CANCEL_CURRENT replaces any earlier pending intent; tapping the
                // notification sends the stop broadcast handled in onCreate's receiver.
                Intent intent = new Intent("com.samsung.groupcamera.action.STOP_GROUP_CAMERA");
                PendingIntent pendingStopGroupCameraIntent = PendingIntent.getBroadcast(this, 0,
                        intent, PendingIntent.FLAG_CANCEL_CURRENT);
                Notification notification = new Notification(R.drawable.ic_launcher,
                        getString(R.string.app_name), System.currentTimeMillis());
                notification.setLatestEventInfo(GroupCameraService.this,
                        getString(R.string.app_name),
                        getString(R.string.tap_to_disconnect_from_group_camera),
                        pendingStopGroupCameraIntent);
                // Foreground status keeps the service running while recording and sharing go on.
                startForeground(SERVICE_NOTIFICATION_ID, notification);

                // Adds the local user to the table; skipped if nothing is bound or the service is
                // idle.
                insertUserProvider(mSharingService.getMyUser());

                // Turns the FrameSelectorActivity component on or off to match director mode
                // availability; DONT_KILL_APP keeps the process alive while the setting changes.
                if(GroupCameraController.isDirectorModeAvailable(this)) {
                    PackageManager pm = getPackageManager();
                    pm.setComponentEnabledSetting(new ComponentName(this,
                            FrameSelectorActivity.class),
                            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                            PackageManager.DONT_KILL_APP);
                } else {
                    PackageManager pm = getPackageManager();
                    pm.setComponentEnabledSetting(new ComponentName(this,
                            FrameSelectorActivity.class),
                            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                            PackageManager.DONT_KILL_APP);
                }

                // Started notices go to every listener; remote errors are ignored here.
                for(IGroupCameraActionListener listener : mGroupCameraListeners) {
                    try {
                        listener.onGroupCameraStarted();
                    } catch(RemoteException e) {
                        // Ignored.
                    }
                }
            } catch(ServiceStartException e) {
                // Start failures reach listeners as a stop with a code that describes the cause.
                Logging.LogE(e);
                // If there was an error starting the Chord SharingService,
                // notify onGroupCameraStopped.
                groupCameraStopped(GroupCameraContract.GROUP_CAMERA_STOPPED_COULDNT_START_NETWORK_SERVICES, e.getMessage());
            } catch(RuntimeException e) {
                Logging.LogE(e);
                // Assume that a RuntimeException's exception message that
                // begins with 'Chord' is a Chord service error.
                if(e.getMessage() != null && e.getMessage().startsWith("Chord")) {
                    groupCameraStopped(GroupCameraContract.GROUP_CAMERA_STOPPED_COULDNT_START_NETWORK_SERVICES, e.getMessage());
                } else {
                    groupCameraStopped(GroupCameraContract.GROUP_CAMERA_STOPPED_UNKNOWN_REASON, e.getMessage());
                }
            }
        }
    }

    /**
     * Runs after unbinds, peer NoMoreFilesNeeded messages, finished downloads and users leaving;
     * it does nothing while any client is bound.
     */
    private synchronized void tryToRelease() {
        synchronized(mBindCount) {
            /*
             * The below conditions MUST be true in order to shut down the
             * SharingService:
             * 
             * 1. The number of binders must be equal to 0.
             * 
             * 2. No other host may still need files from us, and the number
             * of tracked transfers must be either 0 or the number of completed
             * tracked transfers.
             */
            if(mBindCount == 0) {
                // Partial release runs whenever nothing is bound. It stops any recording, moves to
                // the idle channel once no other host needs files from us, and empties the user
                // table.
                doPartialRelease();

                // Example: with no locks, 3 tracked transfers and 3 complete, a full release
                // follows; with 2 complete the service stays up after the partial release. A null
                // sharing service counts as nothing pending.
                if(mFileNeededLocks.size() == 0
                        && (null == mSharingService
                                || mSharingService.getTrackedTransfers().size() == 0 || mSharingService
                                .getTrackedTransfers().size() == mSharingService
                                .getCompleteTrackedTransfers().size())) {
                    // There are no more files that we need to copy, or there
                    // are no more files to receive from the host. Shut down.
                    doFullRelease();
                }
            }
        }
    }

    /**
     * Forces a release, regardless of the condition sets.
     */
    private synchronized void forceRelease() {
        // Ignores bind count, file locks and pending transfers; used by the notification stop
        // action and the binder.
        doPartialRelease();
        doFullRelease();
    }

    /**
     * Performs a partial release, which will return the binder to the Idle
     * channel and perform similar functions
     */
    private void doPartialRelease() {
        // If the recording was not stopped yet, it is stopped by the below
        // call.
        mBinder.stopRecording(mCurrentRecording);
        // Shared users are dropped and the idle channel joined only when not already idle and no
        // other host still needs files from us (leaving would make it drop their transfers). A
        // later partial release only clears the user table.
        if(null != mSharingService && !IDLE_CHANNEL.equals(mSharingService.getChannelName())
                && mFileNeededLocks.isEmpty()) {
            // Remove all shared users
            for(User user : mSharingService.getSharedUsers()) {
                // Each shared user is removed before the idle channel is joined.
                mSharingService.removeSharedUser(user, true);
            }
            // Join the idle channel to indicate that Group Camera is still
            // active (albeit idle)
            mSharingService.joinChannel(IDLE_CHANNEL);
        }

        // Runs on every partial release, including those that keep the channel.
        getContentResolver().delete(UserContract.CONTENT_URI, null, null);
    }

    /**
     * Releases the sharing instance and marks it released so the next startServices makes a new
     * one, announces leaving, leaves the foreground, frees the locks and tells listeners the
     * service was killed; listeners stay registered.
     */
    private void doFullRelease() {
        if(null != mSharingService) {
            mSharingService.releaseInstance();
            mSharingServiceReleased = true;
        }

        Intent intent = new Intent(GAME_ACTION_GAMER_LEFT);
        intent.setPackage(GROUPCAST_PACKAGE);
        intent.putExtra(GAME_ACTION_EXTRA_GAME_NAME, getString(R.string.app_name));
        sendBroadcast(intent);

        debugToast(false, "Shutting down GroupCamera services...");
        // stopSelf ends the started state; a bound service keeps running until its clients unbind.
        stopSelf();
        stopForeground(true);

        // Locks are released only if held, so repeated full releases do not fail on an already
        // released lock.
        if(null != mWakeLock && mWakeLock.isHeld()) {
            Logging.Log(DEBUG_WAKE_LOCK, "[WAKE LOCK] Releasing wake lock.");
            mWakeLock.release();
        }

        if(null != mWifiLock && mWifiLock.isHeld()) {
            Logging.Log(DEBUG_WAKE_LOCK, "[WIFI LOCK] Releasing wifi lock.");
            mWifiLock.release();
        }

        for(IGroupCameraActionListener listener : mGroupCameraListeners) {
            try {
                listener.onGroupCameraStopped(GroupCameraContract.GROUP_CAMERA_STOPPED_SERVICE_KILLED, null);
            } catch(RemoteException e) {
                // Ignored.
            }
        }
    }

    /**
     * Ready as soon as any transfer is tracked, whether it is a local recording or a peer's file.
     */
    public boolean isDirectorModeReady() {
        return mSharingService.getTrackedTransfers().size() > 0;
    }

    /**
     * Sends readiness through onMediaReadyChanged and drops listeners whose process has died.
     */
    private void notifyDirectorModeReadyState() {
        for(IGroupCameraActionListener aListener : mGroupCameraListeners) {
            try {
                aListener.onMediaReadyChanged(isDirectorModeReady());
            } catch(DeadObjectException e) {
                mGroupCameraListeners.remove(aListener);
            } catch(RemoteException e) {
                Logging.LogI(e);
            }
        }
    }

    /**
     * Forwards a stop code and optional message to every listener, dropping dead ones; it does not
     * release anything itself.
     */
    private void groupCameraStopped(int stoppingCode, String stoppingMessage) {
        for(IGroupCameraActionListener listener : mGroupCameraListeners) {
            try {
                listener.onGroupCameraStopped(stoppingCode, stoppingMessage);
            } catch(DeadObjectException e) {
                mGroupCameraListeners.remove(listener);
            } catch(RemoteException e) {
                Logging.LogI(e);
            }
        }

    }

    /**
     * Opens the live project and inserts the owner's track and the file's source; our own
     * recording starts at progress 100 because its file is already local, a peer's at 0.
     */
    private void insertOrReplaceSource(final MediaFileHeader mfh) {
        // Create the project.
        VideoTrackProvider.openProject(this, "content://live");
        VideoTrackProvider.insert(this, new Track(mfh.getUser()));
        VideoTrackProvider.insert(this, new Source(mfh, false,
                mfh.getUser() == mSharingService.getMyUser() ? 100 : 0));
        updateDirectorModeAvailibility();
    }

    /**
     * Moves the cache directory of a recording to the cache path of the given
     * file.
     * 
     * @param recordingId
     *            used to identify the recording
     * @param user
     *            owner of the recording
     * @param f
     *            the video file
     * @return the new cache directory if the cache directory existed, else
     *         null.
     */
    public File renameCacheDir(long recordingId, User user, File f) {
        // Example: recording 42 by device dev1 looks for cacheDir/42dev1.cache and, if present,
        // renames it to the source cache path VideoTrackProvider gives for the file.
        File cacheDirectory = new File(getCacheDir(), recordingId + user.getUniqueIdentifier()
                + ".cache");
        File realCacheDirectory = null;
        if(cacheDirectory.exists()) {
            realCacheDirectory = VideoTrackProvider.getSourceCachePath(this, f);
            cacheDirectory.renameTo(realCacheDirectory);
        }
        return realCacheDirectory;
    }

    /**
     * True before the sharing service exists and while on the idle channel.
     */
    public boolean isIdle() {
        return null == mSharingService || IDLE_CHANNEL.equals(mSharingService.getChannelName());
    }

    /**
     * Sends readiness through onDirectorModeStatusChanged; unlike notifyDirectorModeReadyState it
     * only logs remote errors and keeps every listener.
     */
    private void updateDirectorModeAvailibility() {
        for(IGroupCameraActionListener listener : mGroupCameraListeners) {
            try {
                listener.onDirectorModeStatusChanged(isDirectorModeReady());
            } catch(RemoteException e) {
                Logging.LogI(e);
            }
        }
    }

    /**
     * Performs the bulk of our binder logic.
     */
    private class GroupCameraServiceBinder extends IGroupCameraService.Stub {

        /**
         * MIME type given to every recording header created by this binder.
         */
        private static final String MIME_TYPE = "video/mp4";

        /**
         * Frame counter for the current recording, reset to 0 when its polling thread starts.
         */
        private int mIndex;
        /**
         * Only the most recently added listener receives frame requests.
         */
        private IGroupCameraActionListener mMyListener;
        /**
         * Recording ids this binder has already started or stopped, so repeated calls with the
         * same id do nothing.
         */
        private HashSet<Long> mSentStart = new HashSet<Long>();
        private HashSet<Long> mSentStop = new HashSet<Long>();

        /**
         * Long.MIN_VALUE asks for a new id taken from the synchronized clock; the chosen id is
         * returned in every case.
         */
        @Override
        public long startRecording(long recordingId) {
            TimeSync timesync = mSharingService.getTimeSync();
            if(recordingId == Long.MIN_VALUE) {
                recordingId = timesync.getTime();
            }
            synchronized(mSentStart) {
                // Returns early when this id was already started or any recording is running.
                if(mSentStart.contains(recordingId) || mIsRecording) {
                    // Don't do this code more than once.
                    return recordingId;
                }
                mSentStart.add(recordingId);
                // Adding the id to mReceivedStart keeps the peers' echo of this start from
                // reaching local listeners.
                mReceivedStart.add(recordingId);
            }

            // Stored so doPartialRelease can stop this recording later.
            mCurrentRecording = recordingId;

            // Set up the recording...
            MediaFileHeader mfh = new MediaFileHeader(Long.toString(recordingId), MIME_TYPE,
                    timesync, recordingId);

            // Every currently shared user becomes an intended receiver of the file.
            for(User user : mSharingService.getSharedUsers()) {
                mfh.addIntendedUser(user);
            }

            mfh.setUser(mSharingService.getMyUser());

            // Stored so sendFrame, announceFileReady and late joiners can find this recording.
            mRecordings.put(recordingId, mfh);

            // Only notify the other hosts if we are in group recording mode.
            if(mIsGroupRecording) {
                // Start the recording at the other hosts.
                StartRecording startRecording = new StartRecording(
                        mSharingService.getTimeSync(), recordingId);
                // Sent over UDP and directly to shared users; receivers drop the duplicate by id.
                mSharingService.broadcastUdp(startRecording);
                mSharingService.broadcastToSharedUsers(startRecording);
            }

            // Set before the polling thread starts so its loop runs; stopRecording clears it to
            // end the loop.
            mIsRecording = true;

            // Request frames from the camera while recording.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Asks the camera listener for frames 0, 1, 2 and so on while the flag stays
                    // set, sleeping 500 ms after each request.
                    mIndex = 0;
                    while(mIsRecording) {
                        try {
                            mMyListener.onRequestFrame(mIndex++);
                            // Take a thumbnail every 500ms.
                            Thread.sleep(500);
                        } catch(RemoteException e) {
                            Logging.LogI(e);
                        } catch(InterruptedException ie) {
                            break;
                        }
                    }
                }
            }).start();

            // Marks the local user as recording in the user table.
            updateUserProvider(mSharingService.getMyUser(), "start_recording", null);

            return recordingId;
        }

        @Override
        public void stopRecording(long recordingId) {
            synchronized(mSentStop) {
                if(mSentStop.contains(recordingId) || !mIsRecording) {
                    // Don't do this code more than once.
                    return;
                }
                mSentStop.add(recordingId);
                mReceivedStop.add(recordingId);
            }
            mIsRecording = false;

            MediaFileHeader mfh = mRecordings.get(recordingId);
            if(mfh != null) {
                // No matter what, update the duration of the recording.
                mfh.setDuration(System.currentTimeMillis() - mfh.getStartTime().getClockTime());
            }

            // Notify the other hosts
            StopRecording stopRecording = new StopRecording(mSharingService.getTimeSync(),
                    recordingId);
            // Sent directly to shared users and over UDP, as with the start.
            mSharingService.broadcastToSharedUsers(stopRecording);
            mSharingService.broadcastUdp(stopRecording);

            // The local user's row goes back to ready with its normal picture.
            User user = mSharingService.getMyUser();
            updateUserProvider(user, "ready", getDisplayImageData(user));
        }

        /**
         * Broadcasts a finished recording once its duration is known.
         */
        @Override
        public void announceFileReady(final String mediaPath, final long recordingId,
                final long systemTime, final long elapsedTime) {

            // A null path is ignored, and so is a path that does not resolve to an existing file.
            if(mediaPath == null) {
                return;
            }

            // Only send if we can find the given media path.
            final File localMediaFile = new File(
                    mSharingService.convertMediaToPath(mediaPath));
            if(localMediaFile.exists()) {
                mDurationExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        MediaFileHeader fileHeader = mRecordings.get(recordingId);
                        // When the recording did not start here, a header is built from the
                        // caller's system and elapsed times, but only if both are positive, and is
                        // tracked for completion.
                        if(fileHeader == null && systemTime > 0 && elapsedTime > 0) {
                            fileHeader = new MediaFileHeader(mediaPath, MIME_TYPE,
                                    mSharingService.getTimeSync(systemTime, elapsedTime),
                                    recordingId);
                            fileHeader.setUser(mSharingService.getMyUser());
                            mRecordings.put(recordingId, fileHeader);
                            mSharingService.trackCompletion(fileHeader);
                        }
                        if(fileHeader != null) {
                            // The shared name is tagged with the local device, while the local
                            // path still points to the real file.
                            String tempPath = SharingService.getDeviceTaggedFileName(
                                    mSharingService.getMyUser(), localMediaFile.getName());
                            long duration = IOUtil.getDuration(GroupCameraService.this,
                                    localMediaFile);

                            // Set all the properties...
                            fileHeader.setFilePath(tempPath);
                            fileHeader.setLocalPath(localMediaFile.toString());
                            fileHeader.setUser(mSharingService.getMyUser());
                            // Only a file with a positive measured duration is broadcast, listed
                            // as a source and announced as ready; otherwise the header keeps its
                            // new paths but nothing is sent.
                            if(duration > 0) {
                                fileHeader.setDuration(duration);

                                mSharingService.broadcastFile(fileHeader);

                                insertOrReplaceSource(fileHeader);

                                notifyDirectorModeReadyState();
                                renameCacheDir(recordingId, mSharingService.getMyUser(),
                                        localMediaFile);
                            }
                        }
                    }
                });
            }
        }

        @Override
        public void addGroupCameraActionListener(IGroupCameraActionListener listener) {
            // Each add replaces the frame-request target and also joins the broadcast list.
            mMyListener = listener;
            mGroupCameraListeners.add(listener);

            // A listener added while the sharing service is not running gets an immediate stop
            // notice.
            if(!mChordServiceRunning) {
                // If Chord has already failed, notify this listener.
                try {
                    listener.onGroupCameraStopped(GroupCameraContract.GROUP_CAMERA_STOPPED_COULDNT_START_NETWORK_SERVICES, null);
                } catch(RemoteException e) {
                    Logging.LogI(e);
                }
            }
        }

        @Override
        public void removeGroupCameraActionListener(IGroupCameraActionListener listener) {
            mGroupCameraListeners.remove(listener);
        }

        @Override
        public void notifyNoMoreFilesNeeded() throws RemoteException {
            // Clears the transfers we track from others (our own recordings stay served to the
            // hosts that still need them), then tells shared users we need no more files so they
            // can release.
            if(null == mSharingService) {
                return;
            }
            for(FileHeader header : mSharingService.getTrackedTransfers()) {
                // Compared by reference, so only transfers from other users are removed.
                if(header.getUser() != mSharingService.getMyUser()) {
                    mSharingService.removeTrackedTransfer(header);
                }
            }
            // Readiness is sent before the broadcast so local listeners see the emptied transfer
            // list first.
            notifyDirectorModeReadyState();
            mSharingService.broadcastToSharedUsers(new NoMoreFilesNeeded());
        }

        @Override
        public void sendFrame(long time, long index, Bitmap image) throws RemoteException {
            GroupCameraService.this.sendFrame(time, index, image);
        }

        @Override
        public boolean isDirectorModeReady() throws RemoteException {
            return GroupCameraService.this.isDirectorModeReady();
        }

        /**
         * Does nothing.
         */
        @Override
        public void beginNewSession() throws RemoteException {
        }

        /**
         * Downloads each tracked transfer that has no local file and asks its owner for index
         * frames, then builds index frames for each local recording.
         */
        @Override
        public void startFileTransfer() throws RemoteException {
            // Start transfers
            for(FileHeader header : mSharingService.getTrackedTransfers()) {
                if(header.getLocalFile() == null || !header.getLocalFile().exists()) {
                    // Have not received this file yet.
                    mSharingService.getFile(header);
                    /**
                     * Start frame index.
                     **/
                    MediaFileHeader mfh = (MediaFileHeader) header;
                    mSharingService.send(header.getUser(), new FramesRequest(mfh));
                }
            }

            // Generate the index frames for each local recording.
            for(MediaFileHeader header : mRecordings.values()) {
                // These requests carry the local user, so frames are cached here but never sent.
                cacheIndexFrames(header);
            }
        }

        /**
         * Switches to the given channel, with null meaning the public one.
         */
        @Override
        public void joinChannel(String channelName) {
            GroupCameraService.this.joinChannel(channelName);
        }

        @Override
        public void forceRelease() throws RemoteException {
            GroupCameraService.this.forceRelease();
        }

        /**
         * With dispatch set, peers are told to clear as well; they clear without sending the
         * request on, so the message does not loop.
         */
        @Override
        public void clearDirectorModeSession(boolean dispatch) {
            GroupCameraService.this.clearDirectorModeSession();
            // If we are group clearing, proceed to broadcast this event.
            if(dispatch) {
                mSharingService.broadcastToSharedUsers(new ClearDirectorModeRequest());
            }
        }

        @Override
        public void setAutomaticDownload(boolean receiveFileAutomatically) throws RemoteException {
            // Passes the automatic download choice straight to the sharing service.
            mSharingService.setReceiveFileAutomatically(receiveFileAutomatically);
        }

        /**
         * Expects the local user to be a UserWrapper; returns null before the sharing service
         * exists.
         */
        @Override
        public Bitmap getUserBitmap() throws RemoteException {
            if(null == mSharingService) {
                return null;
            }
            User user = mSharingService.getMyUser();
            UserWrapper userWrapper = (UserWrapper) user;
            return userWrapper.getDisplayImage();
        }

        @Override
        public String getUserName() throws RemoteException {
            if(null == mSharingService) {
                return null;
            }
            return mSharingService.getMyUser().getName();
        }

        /**
         * The new picture is stored on the local user and its table row rebuilt.
         */
        @Override
        public void setUserBitmap(Bitmap bitmap) throws RemoteException {
            if(null == mSharingService) {
                return;
            }
            User user = mSharingService.getMyUser();
            UserWrapper userWrapper = (UserWrapper) user;
            userWrapper.setDisplayImage(bitmap);
            notifyUserUpdate(userWrapper);
        }

        /**
         * The new name is stored on the local user and its table row rebuilt.
         */
        @Override
        public void setUserName(String name) throws RemoteException {
            if(null == mSharingService) {
                return;
            }
            User user = mSharingService.getMyUser();
            UserWrapper userWrapper = (UserWrapper) user;
            userWrapper.setName(name);
            notifyUserUpdate(userWrapper);
        }
    };

    /**
     * Rebuilds a user's row by deleting and re-inserting it; when nothing is bound or the service
     * is idle the insert is skipped and the row stays deleted.
     */
    public void notifyUserUpdate(User user) {
        if(null == user || null == user.getUniqueIdentifier()) {
            return; // bail if null.
        }
        Uri uri = UserContract.CONTENT_URI.buildUpon()
                .appendEncodedPath(user.getUniqueIdentifier()).build();
        getContentResolver().delete(uri, null, null);
        insertUserProvider(user);
    }

    /**
     * Builds a frame request for a local recording, addressed from the local user.
     */
    private void cacheIndexFrames(final MediaFileHeader mfh) {
        // Start frame index.
        FramesRequest framesRequest = new FramesRequest(mfh);
        framesRequest.setUser(mSharingService.getMyUser());
        handleFramesRequest(framesRequest);
    }

    /**
     * Runs on a new thread; fills in a missing owner, looks up the tracked transfer and caches
     * frame 0 at time 0, then one frame for each 500 ms step up to the duration.
     */
    private void handleFramesRequest(final FramesRequest request) {

        new Thread() {
            @Override
            public void run() {
                if(request.header.getUser() == null) {
                    request.header.setUser(mSharingService.getMyUser());
                }
                FileHeader tracked = mSharingService.getTrackedTransfer(request.header);
                if(tracked != null) {
                    File file = tracked.getLocalFile();
                    long index = 0;
                    File bitmap = VideoTrackProvider.cacheLocalVideo(GroupCameraService.this, file,
                            220, 126, 0, index++);
                    sendFrame(request.getUser(), 0, bitmap, tracked);

                    // Fetch all 500ms multiples
                    long startTime = request.header.getStartTime().getTime()
                            - request.header.getRecordingId();
                    startTime = Math.max(0, startTime);
                    // Get the next 500ms multiple starting from zero
                    if(startTime == 0) {
                        startTime += 500;
                    }
                    // The loop continues from index 1, since the first frame already used index 0.
                    for(long time = startTime; time <= request.header.getDuration(); time += 500) {
                        File cacheFrame = VideoTrackProvider.cacheLocalVideo(GroupCameraService.this,
                                file, 220, 126, time, index);
                        sendFrame(request.getUser(), index, cacheFrame, tracked);
                        index++;
                    }
                }
            };

            // Sends a cached frame only if the file exists and the requester is not the local
            // user, so local requests only fill the cache.
            private void sendFrame(User user, long index, File cacheFrame, FileHeader header) {
                if(cacheFrame != null && cacheFrame.exists()) {
                    // send the file back
                    if(user != mSharingService.getMyUser()) {
                        try {
                            FrameData frameData = new FrameData(cacheFrame, header.getFilePath(),
                                    index);
                            mSharingService.send(user, frameData);
                        } catch(IOException e) {
                            Logging.LogE(e);
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * Shows a toast only on eng builds and when enabled, posting it through mHandler.
     */
    public void debugToast(boolean enabled, String text) {
        if(Build.TYPE.equals("eng") && enabled) {
            final String message = text;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(GroupCameraService.this, message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
