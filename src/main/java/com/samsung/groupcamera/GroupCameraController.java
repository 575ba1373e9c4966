/*
 * Wraps a bound connection to the group camera service for app code. start() starts and binds the
 * service; once onServiceConnected runs, the controller registers its binder listener, reconciles
 * the user name and thumbnail between local storage and the service, joins the default channel and
 * reports the start. Service callbacks arrive on binder threads and are reposted to the Handler of
 * the constructing thread before reaching the app's GroupCameraActionListener. Command methods
 * forward to the service only while the proxy is non-null, and log RemoteException instead of
 * throwing. release or forceRelease detaches the listener, unbinds and drops the app listener,
 * while static helpers keep the name in SharedPreferences and the thumbnail in a PNG file.
 */
package com.samsung.groupcamera;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A controller class used by the app to communicate with the group camera service.
 */
public class GroupCameraController {

    private static final String TAG = "GroupCameraController";

    /**
     * Returned to the service through isAlive(). It is set true on connect and false on either
     * release path or on disconnect.
     */
    private boolean mIsAlive;
    /**
     * Remote proxy, null until onServiceConnected runs and again after onServiceDisconnected.
     * Every forwarding method checks it first, so calls made before connection are silently
     * dropped.
     */
    private IGroupCameraService mGroupCameraService;
    /**
     * Binder stub handed to the service. The same instance is registered on connect and removed on
     * release, so removal matches the registration.
     */
    private IGroupCameraActionListener mListener;
    /**
     * App-side listener, which may be null. Each posted runnable reads it when it runs, not when
     * it is posted, so clearing it in release also drops events already queued on the handler.
     */
    private GroupCameraActionListener mGroupCameraActionListener;
    private Context mContext;
    private File mUserBitmapFile;
    /**
     * Bound to the Looper of the thread that ran the constructor; all app callbacks run on that
     * thread.
     */
    private Handler mHandler;
    /**
     * Guards unbindService so that a release without a prior start, or a second release, never
     * unbinds an unbound connection.
     */
    private boolean mBound;

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the proxy makes every forwarding method a no-op until the service
            // reconnects.
            mGroupCameraService = null;
            mIsAlive = false;
            if (mGroupCameraActionListener != null) {
                mGroupCameraActionListener.onGroupCameraStopped(GroupCameraContract.GROUP_CAMERA_STOPPED_SERVICE_KILLED, null);
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Converts the raw IBinder into the typed proxy that all later calls use.
            mGroupCameraService = IGroupCameraService.Stub.asInterface(service);
            try {
                // Set before the listener is registered, so the service sees isAlive() as true
                // from the moment it holds the listener.
                mIsAlive = true;
                mGroupCameraService.addGroupCameraActionListener(mListener);
                SharedPreferences p = getGroupCameraPreferences(mContext);
                // username
                if (p.contains("name")) {
                    // A locally stored name takes priority and overwrites the service's value.
                    mGroupCameraService.setUserName(p.getString("name", null));
                } else {
                    // With no local name, the service's name is pulled and saved locally.
                    // setUserName also pushes it back to the service and ignores a null name.
                    String userName = mGroupCameraService.getUserName();
                    GroupCameraController.setUserName(GroupCameraController.this.mContext,
                            GroupCameraController.this, userName);
                }
                // bitmap
                if (mUserBitmapFile.exists()) {
                    // As with the name, a cached local thumbnail wins over the service's copy.
                    mGroupCameraService.setUserBitmap(BitmapFactory.decodeFile(mUserBitmapFile.getAbsolutePath()));
                } else {
                    // setUserBitmap scales this bitmap down if needed, writes it to the local file
                    // and sends the scaled version back to the service; a null bitmap is ignored.
                    Bitmap b = mGroupCameraService.getUserBitmap();
                    GroupCameraController.setUserBitmap(GroupCameraController.this.mContext,
                            GroupCameraController.this, b);
                }
                // use default channel
                joinChannel();
                // trigger a call to onGroupCameraStarted by calling ourself
                mListener.onGroupCameraStarted();
            } catch (RemoteException e) {
                // Any failure here stops the remaining steps, so the channel may not be joined and
                // no started callback is sent.
                Log.w(TAG, e.getMessage(), e);
            }
        }
    };

    /**
     * Must run on a thread with a Looper, because new Handler() binds to the calling thread's
     * Looper. Only the application context is kept, so the controller does not hold on to an
     * Activity.
     */
    public GroupCameraController(Context ctx) {
        mContext = ctx.getApplicationContext();
        mUserBitmapFile = getUserBitmapFile(ctx);
        mHandler = new Handler();
        // this listener receives callbacks from another process.
        // re-transmit these callbacks on the handler's thread
        mListener = new IGroupCameraActionListener.Stub() {

            @Override
            public void onStartRecording(final long recordingId) throws RemoteException {
                // Each callback captures its arguments as finals and posts them, so the app
                // listener never runs on a binder thread.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mGroupCameraActionListener != null) {
                            try {
                                mGroupCameraActionListener.onStartRecording(recordingId);
                            } catch (RuntimeException e) {
                                Log.d(TAG, e.getMessage(), e);
                                // Logged and rethrown, so the exception propagates on the handler
                                // thread instead of being swallowed.
                                throw e;
                            }
                        }
                    }
                });
            }

            @Override
            public void onStopRecording(final long recordingId) throws RemoteException {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mGroupCameraActionListener != null) {
                            try {
                                mGroupCameraActionListener.onStopRecording(recordingId);
                            } catch (RuntimeException e) {
                                Log.d(TAG, e.getMessage(), e);
                                throw e;
                            }
                        }
                    }
                });
            }

            @Override
            public void onRequestFrame(final long frameId) throws RemoteException {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mGroupCameraActionListener != null) {
                            try {
                                mGroupCameraActionListener.onRequestFrame(frameId);
                            } catch (RuntimeException e) {
                                Log.d(TAG, e.getMessage(), e);
                                throw e;
                            }
                        }
                    }
                });
            }

            @Override
            public void onMediaReadyChanged(final boolean ready) throws RemoteException {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mGroupCameraActionListener != null) {
                            try {
                                mGroupCameraActionListener.onMediaReadyChanged(ready);
                            } catch (RuntimeException e) {
                                Log.d(TAG, e.getMessage(), e);
                                throw e;
                            }
                        }
                    }
                });
            }

            @Override
            public void onGroupCameraStopped(final int reason, final String msg)
                    throws RemoteException {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mGroupCameraActionListener != null) {
                            // The stopped and started callbacks have no try/catch; an exception
                            // from the app listener propagates unlogged.
                            mGroupCameraActionListener.onGroupCameraStopped(reason, msg);
                        }
                    }
                });
            }

            @Override
            public void onGroupCameraStarted() throws RemoteException {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mGroupCameraActionListener != null) {
                            mGroupCameraActionListener.onGroupCameraStarted();
                        }
                    }
                });
            }

            @Override
            public boolean isAlive() throws RemoteException {
                // Answered directly on the binder thread without posting, since the service waits
                // for the return value.
                return mIsAlive;
            }

            @Override
            public void onDirectorModeStatusChanged(final boolean ready) throws RemoteException {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mGroupCameraActionListener != null) {
                            mGroupCameraActionListener.onDirectorModeStatusChanged(ready);
                        }
                    }
                });
            }
        };

    }

    /**
     * Connect to the GroupCamera service.
     */
    public synchronized void start(Context ctx) {
        // startService keeps the service running independently of the binding, and bindService
        // delivers onServiceConnected asynchronously.
        Intent intent = GroupCameraContract.getServiceIntent();
        ctx.startService(intent);
        ctx.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        mBound = true;
        // The bind is asynchronous, so on a first start the proxy is usually still null here and
        // this call does nothing. onServiceConnected joins the channel again once connected.
        joinChannel();
    }

    /**
     * Joins using the default channel id.
     */
    public void joinChannel() {
        // A null channel id selects the default channel.
        joinChannel(null);
    }

    /**
     * Joins a channel id. A channel id can be used to distinguish two or more
     * separate
     * sessions on the same network.
     * 
     * The default channel id is used by this method if a null channel id is
     * passed in.
     * 
     * @param channelId A channel id.
     */
    public void joinChannel(String channelId) {
        try {
            if (mGroupCameraService != null) {
                // The channel id goes to the service unchanged, including null.
                mGroupCameraService.joinChannel(channelId);
            }
        } catch (RemoteException e) {
            Log.w("GroupCameraController", e.getMessage(), e);
        }
    }

    /**
     * Disconnect this application from the GroupCamera service
     */
    public void forceRelease(Context ctx) {
        // Cleared first, so any isAlive() query the service makes during the calls below gets
        // false.
        mIsAlive = false;
        try {
            if (mGroupCameraService != null) {
                mGroupCameraService.removeGroupCameraActionListener(mListener);
                // The service's forceRelease is used here, where release() calls beginNewSession
                // instead.
                mGroupCameraService.forceRelease();
            }
        } catch (RemoteException e) {
            Log.w("GroupCameraController", e.getMessage(), e);
        }
        // The bound flag is cleared after unbinding so a second release does not unbind twice,
        // which would throw IllegalArgumentException.
        if (mBound) {
            ctx.unbindService(mServiceConnection);
            mBound = false;
        }
        mGroupCameraActionListener = null;
    }

    /**
     * Same teardown as forceRelease, except the service is told to begin a new session. When
     * waitForEditor is true, notifyNoMoreFilesNeeded is sent first.
     */
    public synchronized void release(Context ctx, boolean waitForEditor) {
        mIsAlive = false;
        try {
            if (mGroupCameraService != null) {
                mGroupCameraService.removeGroupCameraActionListener(mListener);
                if (waitForEditor) {
                    mGroupCameraService.notifyNoMoreFilesNeeded();
                }
                mGroupCameraService.beginNewSession();
            }
        } catch (RemoteException e) {
            Log.w("GroupCameraController", e.getMessage(), e);
        }
        if (mBound) {
            ctx.unbindService(mServiceConnection);
            mBound = false;
        }
        // Dropping the app listener stops delivery of callbacks that are still queued on the
        // handler.
        mGroupCameraActionListener = null;
    }

    /**
     * Set the action listener to be notified of camera events
     * 
     * @param listener GroupCameraController.GroupCameraActionListener
     */
    public void setGroupCameraActionListener(GroupCameraActionListener listener) {
        // Can be set before or after start(); each callback reads the current value when it runs.
        mGroupCameraActionListener = listener;
    }

    /**
     * Used by the app to send a frame to the service.
     * 
     * @param recordingId the recordingId
     * @param taskId the frame id
     * @param bitmap the frame.
     */
    public void sendFrame(long recordingId, long taskId, Bitmap bitmap) {
        if (mGroupCameraService != null) {
            try {
                // With no connected service, the frame is not delivered and nothing is reported to
                // the caller.
                mGroupCameraService.sendFrame(recordingId, taskId, bitmap);
            } catch (RemoteException e) {
                Log.w("GroupCameraController", e.getMessage(), e);
            }
        }
    }

    /**
     * Used by the app to start a recording.
     */
    public long startRecording(long taskId) {
        long id = taskId;
        if (mGroupCameraService != null) {
            try {
                id = mGroupCameraService.startRecording(taskId);
            } catch (RemoteException e) {
                Log.w("GroupCameraController", e.getMessage(), e);
            }
        }
        // A real id from the service, or a caller-supplied taskId when no service is connected, is
        // returned unchanged. Only MIN_VALUE is replaced by the clock time.
        return Long.MIN_VALUE == id ? System.currentTimeMillis() : id;
    }

    public void startRecording() {
        // The generated id is discarded by this overload.
        startRecording(Long.MIN_VALUE);
    }

    /**
     * Used by the app to stop a recording.
     */
    public void stopRecording(long id) {
        if (mGroupCameraService != null) {
            try {
                mGroupCameraService.stopRecording(id);
            } catch (RemoteException e) {
                Log.w("GroupCameraController", e.getMessage(), e);
            }
        }
    }

    /**
     * Used by the app to announce that a recorded file is ready.
     */
    public void announceFileReady(String file, long id) {
        if (mGroupCameraService != null) {
            try {
                // Forwards Long.MIN_VALUE for both start and duration. The package-private
                // overload below lets callers give real values.
                mGroupCameraService.announceFileReady(file, id, Long.MIN_VALUE, Long.MIN_VALUE);
            } catch (RemoteException e) {
                Log.w("GroupCameraController", e.getMessage(), e);
            }
        }
    }

    /**
     * Used by the app to announce that a recorded file is ready.
     */
    void announceFileReady(String file, long id, long start, long duration) {
        // Package-private variant that passes start and duration through unchanged.
        if (mGroupCameraService != null) {
            try {
                mGroupCameraService.announceFileReady(file, id, start, duration);
            } catch (RemoteException e) {
                Log.w("GroupCameraController", e.getMessage(), e);
            }
        }
    }

    public boolean isDirectorModeReady() {
        boolean ready = false;
        if (mGroupCameraService != null) {
            try {
                // Reports false when no service is connected or when the remote call fails.
                ready = mGroupCameraService.isDirectorModeReady();
            } catch (RemoteException e) {
                Log.w("GroupCameraController", e.getMessage(), e);
            }

        }
        return ready;
    }

    public void startEditor(Context ctx) {
        // Uses the default edit action; the overload fills in the data and type.
        Intent editIntent = new Intent("com.samsung.directormode.action.EDIT");
        startEditor(ctx, editIntent);
    }

    public void startTransferringFiles() {
        if (mGroupCameraService != null) {
            try {
                mGroupCameraService.startFileTransfer();
            } catch (RemoteException e) {
                Log.w("GroupCameraController", e.getMessage(), e);
            }
        }
    }

    public void startEditor(Context ctx, Intent editorIntent) {
        if (mGroupCameraService != null) {
            try {
                // The file transfer starts before the release below, while the proxy is still
                // usable.
                mGroupCameraService.startFileTransfer();
            } catch (RemoteException e) {
                Log.w("GroupCameraController", e.getMessage(), e);
            }
            // disconnect from the service before starting the editor.
            release(ctx, false);
            // The live content URI and custom MIME type are attached only when a service was
            // connected; otherwise no editor is started at all. setDataAndType replaces any data
            // or type already set on the caller's intent.
            Uri.Builder b = Uri.parse(
                    "content://com.samsung.groupcamera.videotrackprovider")
                    .buildUpon();

            // indicates that a live stream of the session's videos
            // should be opened.
            b.appendQueryParameter("project_file",
                    "content://live");
            // custom mime type for the track source
            editorIntent.setDataAndType(b.build(),
                    "directormode/tracksource");
            // Starting an Activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK on the
            // intent, which this method does not add.
            ctx.startActivity(editorIntent);
        }
    }

    /**
     * True on API level 18 and above.
     */
    public static boolean isDirectorModeAvailable(Context ctx) {
        // Build.VERSION_CODES.JELLY_BEAN_MR2
        return Build.VERSION.SDK_INT >= 18;
    }

    void clearDirectorModeSession(boolean notifyOtherDevices) {
        if (mGroupCameraService != null) {
            try {
                // The flag is forwarded so the service decides whether other devices are told
                // about the cleared session.
                mGroupCameraService.clearDirectorModeSession(notifyOtherDevices);
            } catch (RemoteException e) {
                Log.w("GroupCameraController", e.getMessage(), e);
            }
        }
    }

    protected void startNewSession() {
        // Always notifies other devices when clearing.
        clearDirectorModeSession(true);
    }

    void setAutomaticDownload(boolean automatic) {
        if (mGroupCameraService != null) {
            try {
                mGroupCameraService.setAutomaticDownload(automatic);
            } catch (RemoteException e) {
                Log.w("GroupCameraController", e.getMessage(), e);
            }
        }
    }

    // convenience methods to keep user prefs

    /**
     * Get the user's name
     */
    static String getUserName(Context ctx, GroupCameraController controller) {
        if (controller != null && controller.mGroupCameraService != null) {
            try {
                return controller.mGroupCameraService.getUserName();
            } catch (RemoteException e) {
                Log.w("GroupCameraController", e.getMessage(), e);
            }
        }
        // Falls back to the locally saved name when there is no controller, no connection or a
        // failed call, and then to the localized anonymous string if no name was ever saved.
        return getGroupCameraPreferences(ctx).getString("name",
                ctx.getString(com.samsung.groupcamera.sdk.R.string.anonymous));
    }

    /**
     * Get the user's thumbnail
     */
    static Bitmap getUserBitmap(Context ctx, GroupCameraController controller) {
        if (controller != null && controller.mGroupCameraService != null) {
            try {
                return controller.mGroupCameraService.getUserBitmap();
            } catch (RemoteException e) {
                Log.w("GroupCameraController", e.getMessage(), e);
            }
        }
        // Same fallback order as the name: service first, then the cached file, then null when
        // neither exists.
        File f = getUserBitmapFile(ctx);
        if (f.exists()) {
            return BitmapFactory.decodeFile(f.getAbsolutePath());
        }
        return null;
    }

    /**
     * Write the user's thumbnail
     */
    static void setUserBitmap(Context ctx, GroupCameraController controller, Bitmap bitmap) {
        if (bitmap != null) {
            // Scales down only when a side exceeds 441x253, keeping the aspect ratio. For example,
            // 882x506 gives a scale of min(0.5, 0.5) = 0.5 and becomes 441x253, while 1000x200
            // gives min(0.441, 1.265) = 0.441 and becomes 441x88.
            if (bitmap.getWidth() > 441
                    || bitmap.getHeight() > 253) {
                // scale and update bitmap for display purposes
                float scaleStart = Math.min(441.0F / bitmap.getWidth(), 253.0F / bitmap.getHeight());
                // The int cast truncates, so results never exceed the 441x253 bounds.
                int newW = (int) (bitmap.getWidth() * scaleStart);
                int newH = (int) (bitmap.getHeight() * scaleStart);
                bitmap = Bitmap.createScaledBitmap(bitmap, newW, newH,
                        true);
            }
            // cache it locally
            FileOutputStream fOut = null;
            try {
                fOut = new FileOutputStream(getUserBitmapFile(ctx));
                // PNG is lossless, so the quality argument 0 does not reduce image quality.
                bitmap.compress(Bitmap.CompressFormat.PNG, 0, fOut);
                // cache it remotely
                if (controller != null && controller.mGroupCameraService != null) {
                    try {
                        // Sent only after a local write without IOException, and the scaled bitmap
                        // is what the service receives.
                        controller.mGroupCameraService.setUserBitmap(bitmap);
                    } catch (RemoteException e) {
                        Log.w("GroupCameraController", e.getMessage(), e);
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            } finally {
                if (fOut != null) {
                    try {
                        fOut.close();
                    } catch (IOException e1) {

                    }
                }
            }
        }
    }

    static File getUserBitmapFile(Context ctx) {
        // The same fixed path is used for the constructor's cached file and for every static read
        // and write.
        File f = new File(ctx.getFilesDir(), "user.png");
        return f;
    }

    /**
     * Locally write the user's name
     */
    static void setUserName(Context ctx, GroupCameraController controller, String name) {
        if (name != null) {
            // A null name is ignored, so an existing stored name is never cleared.
            SharedPreferences.Editor e = getGroupCameraPreferences(ctx).edit();
            e.putString("name", name);
            // commit writes synchronously, so the name is on disk before the service is updated.
            e.commit();
            if (controller != null && controller.mGroupCameraService != null) {
                try {
                    controller.mGroupCameraService.setUserName(name);
                } catch (RemoteException e1) {
                    Log.w("GroupCameraController", e1.getMessage(), e1);
                }
            }
        }
    }

    static SharedPreferences getGroupCameraPreferences(Context ctx) {
        // A private preferences file shared by every name read and write in this class.
        return ctx.getSharedPreferences("group_camera_prefs", Context.MODE_PRIVATE);
    }

}
