/*
 * Base activity that links local video recording to a group camera session over Wi-Fi. When Wi-Fi
 * is connected, onResume builds a GroupCameraController and registers a listener whose callbacks
 * drive startRecording and stopRecording. It also watches the user content URI to keep the user
 * list and its adapter current. Subclasses supply onStartRecording and onStopRecording. Each
 * recording is kept in mPendingRecordings with its start times, so that once its file exists it
 * can be announced to the controller with its id and timestamps. onPause and forceStopGroupCamera
 * release the controller and unregister the observer.
 */
package com.samsung.groupcamera;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.samsung.groupcamera.data.UserContract;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Base class for a group camera activity */
public abstract class GroupCameraActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = "GroupCamera";

    /**
     * The recording started most recently; stopRecording falls back to it for ids missing from
     * mPendingRecordings, and hardwareStartedRecording stamps its start times.
     */
    private Recording          mRecording;

    /**
     * Created in resumeGroupCamera and unregistered in onPause and forceStopGroupCamera, but only
     * when a controller exists at that moment.
     */
    private ContentObserver    mObserver;

    private ListView           mUserListView;

    /**
     * Stays null until initializeUserList finds the user_list view, so every cursor swap and
     * gravity change checks it first.
     */
    private UserListAdapter    mUserListAdapter;

    /** The last cursor queried by mObserver, owned here rather than by the loader. */
    private Cursor             mObserverCursor;

    /** Guards mIsRecording. */
    private final Object       mRecordingLock = new Object();

    /** The id of the current recording session to group camera */
    private long                  mRecordingId;

    /** Container for recording metadata */
    private class Recording {
        private long mRecordingId;
        /**
         * Both stamps stay 0 until start() runs and are sent unchanged with the file announcement.
         */
        private long mSystemTime = 0;
        private long mElapsedTime = 0;
        private File mFile;

        public Recording(long recordingId) {
            mRecordingId = recordingId;
        }

        private void setFile(File file) {
            mFile = file;
        }

        /**
         * Used to indicate the time the recoding started to align this
         * recording to group camera recordings.
         */
        private void start() {
            // Only the first call records the times, so the earliest of hardwareStartedRecording
            // and startRecording's own call wins; a start stamped at elapsed 5000 stays 5000 on
            // later calls.
            if (0 == mElapsedTime) {
                mElapsedTime = SystemClock.elapsedRealtime();
                mSystemTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * The controller looking for peers and handling network connections
     */
    private GroupCameraController mGroupCameraController;

    /** Set when an intent to change activities starting the mode is in place. */
    private boolean                     mStartingDirectorMode;

    /**
     * Relays controller callbacks to the activity; the start and stop relays also lock the
     * listener object before entering the activity's synchronized methods.
     */
    private GroupCameraActionListener   mGroupCameraListener = new GroupCameraActionListener() {
        @Override
        public synchronized void onStopRecording(long recordingId) {
            GroupCameraActivity.this.stopRecording(recordingId);
        }

        @Override
        public synchronized void onStartRecording(long recordingId) {
            GroupCameraActivity.this.startRecording(recordingId);
        }

        @Override
        public void onRequestFrame(long frameId) {
            // The request carries only a frame id, so the activity's current mRecordingId is used
            // as the recording id.
            GroupCameraActivity.this.onRequestFrame(mRecordingId, frameId);
        }

        @Override
        public void onMediaReadyChanged(boolean ready) {
        }

        @Override
        public void onGroupCameraStopped(int reason, String errorMessage) {
            Log.d(TAG, "Group camera stopped, switching to regular video camera.");
            // Goes through the listener's own method, which ANDs false with controller readiness,
            // so subclasses always see false here.
            onDirectorModeStatusChanged(false);
            GroupCameraActivity.this.onGroupCameraStopped(reason, errorMessage);
        }

        @Override
        public void onGroupCameraStarted() {
            GroupCameraActivity.this.onGroupCameraStarted();
            // Re-announces every pending recording; announceFileReady(Recording) skips those whose
            // file is unset or does not exist yet.
            synchronized (mPendingRecordings) {
                for (Recording recording : mPendingRecordings.values()) {
                    announceFileReady(recording);
                }
            }
            // Builds the adapter only if the view was not found earlier, but always calls
            // initLoader again, which reuses the existing loader with id 0.
            initializeUserList();
        }

        @Override
        public void onDirectorModeStatusChanged(boolean ready) {
            if (mGroupCameraController != null) {
                // Reports ready only when both the callback value and the controller's own state
                // say ready.
                GroupCameraActivity.this.onDirectorModeStatusChanged(ready && mGroupCameraController.isDirectorModeReady());
            } else {
                GroupCameraActivity.this.onDirectorModeStatusChanged(ready);
            }
        }

    };


    /**
     * Boxed flag read and written under mRecordingLock; it holds onStartRecording's result and is
     * cleared first thing in stopRecording.
     */
    protected Boolean        mIsRecording      = false;

    /**
     * Keyed by recording id; entries stay after their file is announced and are removed only by
     * clearDirectorModeSession.
     */
    private HashMap<Long, Recording> mPendingRecordings = new HashMap<Long, Recording>();

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Loads every row of the user table with the contract projection, with no selection or
        // sort order.
        CursorLoader loader = new CursorLoader(this, UserContract.CONTENT_URI, UserContract.PROJECTION, null, null, null);

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The loader owns this cursor, so updateUserCursor never closes it; it closes only cursors
        // the observer queried.
        updateUserCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (null != mUserListAdapter) {
            // Drops the adapter's reference before the loader closes the cursor it handed out.
            mUserListAdapter.swapCursor(null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Looks the view up until found; without the view and with the list enabled this throws, and
     * with the list disabled it does nothing. The adapter keeps the controller present at its
     * first creation.
     */
    protected void initializeUserList() {
        if (mUserListView == null) {
            mUserListView = (ListView) findViewById(com.samsung.groupcamera.sdk.R.id.user_list);

            if (null != mUserListView) {
                mUserListView.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);
                mUserListAdapter = new UserListAdapter(mGroupCameraController, this, null, 0);
                mUserListView.setAdapter(mUserListAdapter);
            } else if (isUserListEnabled()) {
                throw new RuntimeException(
                        "Developer must include layout/group_user_list somewhere in the main layout for this activity.");
            }
        }
        if (isUserListEnabled()) {
            // Loader id 0; when already started, the loader delivers its last cursor to
            // onLoadFinished again.
            getLoaderManager().initLoader(0, null, this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs before resumeGroupCamera, so it reaches only a controller still held at this point;
        // startEditor turns the setting back on.
        setAutomaticDownload(false);
        resumeGroupCamera();
    }

    private void resumeGroupCamera() {
        // Without a connected Wi-Fi network nothing starts: no controller, no observer and no user
        // list.
        if (isNetworkReady()) {
            // If we destroyed and recreated this activity prior to GroupCameraController
            // stopping, we should stop it.
            if (null != mGroupCameraController) {
                // The second argument is true unless startEditor set mStartingDirectorMode before
                // the activity paused.
                mGroupCameraController.release(this, !mStartingDirectorMode);
            }

            mGroupCameraController = new GroupCameraController(this);
            mGroupCameraController.setGroupCameraActionListener(mGroupCameraListener);
            mGroupCameraController.start(this);
            // Cleared once the old controller is released, so the next release uses the default
            // again.
            mStartingDirectorMode = false;

            initializeUserList();

            // The Handler binds to the looper of the thread calling resumeGroupCamera, which from
            // onResume is the main thread.
            mObserver = new ContentObserver(new Handler()) {
                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    super.onChange(selfChange, uri);
                    // Queries all users again on each change, independent of the loader.
                    Cursor cursor =
                            getContentResolver()
                                    .query(UserContract.CONTENT_URI, UserContract.PROJECTION, null,
                                            null, null);
                    updateUserCursor(cursor);
                    // A cursor the adapter won't hold is closed at once; otherwise it is
                    // remembered so the next swap can close it.
                    if (null == mUserListAdapter || !isUserListEnabled()) {
                        cursor.close();
                    } else {
                        mObserverCursor = cursor;
                    }
                }

            };

            // True also delivers changes to URIs below CONTENT_URI.
            getContentResolver().registerContentObserver(UserContract.CONTENT_URI, true, mObserver);
        }
    }

    /**
     * Reads every row into UserDetails, then rewinds the cursor and swaps it into the adapter;
     * data must be non-null because moveToFirst is called on it unconditionally.
     */
    private void updateUserCursor(Cursor data) {
        List<UserDetails> users = new ArrayList<UserDetails>();
        UserDetails details;

        if (data.moveToFirst()) {
            do {
                details = UserDetails.fromCursor(this, data);
                users.add(details);

            } while (data.moveToNext());
        }

        if (null != mUserListAdapter && isUserListEnabled()) {
            // The read loop left the cursor past its last row, so the adapter gets it rewound.
            data.moveToFirst();
            Cursor old = mUserListAdapter.swapCursor(data);
            // Closes only observer cursors: with observer cursor A in the adapter, a new loader
            // cursor B closes A, but a loader cursor L replaced by observer cursor C is left to
            // the loader.
            if (null != old && old != data && old == mObserverCursor) {
                old.close();
            }
        }

        // Subclasses get the list even without an adapter; an empty cursor gives an empty list.
        onUserListChanged(users);
    }

    protected void onUserListChanged(List<UserDetails> users) {
        /* no-op default to be overridden by children */
    }

    /**
     * Only Wi-Fi counts, so a device on mobile data alone reports not ready.
     */
    protected boolean isNetworkReady() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return mWifi != null && mWifi.isConnected();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (null != mGroupCameraController) {
            // Same release rule as in resumeGroupCamera; nulling the controller lets onResume
            // build a fresh one.
            mGroupCameraController.release(this, !mStartingDirectorMode);
            mGroupCameraController = null;
            getContentResolver().unregisterContentObserver(mObserver);
        }
    }

    /**
     * No-op when no controller is running.
     */
    private void groupCameraStopRecording(long recordingId) {
        if (null != mGroupCameraController) {
            mGroupCameraController.stopRecording(recordingId);
        }
    }

    public void sendFrame(long recordingId, long frameId, Bitmap frame) {
        if (null != mGroupCameraController) {
            mGroupCameraController.sendFrame(recordingId, frameId, frame);
        }
    }

    /** Uses the GroupCameraController to startRecording.
     *
     * @param recordingId The recordingId to start recording with, or CREATE_RECORDING_ID if it
     *            should be generated.
     * @return The recording id, or the current time if none was assigned.
     */
    private long groupCameraStartRecording(long recordingId) {
        long id = recordingId;
        if (null != mGroupCameraController) {
            id = mGroupCameraController.startRecording(recordingId);
        }
        // Long.MIN_VALUE is CREATE_RECORDING_ID, so with no controller a request to create an id,
        // or a controller returning that value, yields the current time in milliseconds; e.g. at
        // 123456789 ms the id becomes 123456789.
        return Long.MIN_VALUE == id ? System.currentTimeMillis() : id;
    }

    public void startEditor() {
        // Does nothing unless the controller reports ready; the flag makes the next release pass
        // false.
        if (isDirectorModeReady()) {
            mStartingDirectorMode = true;
            mGroupCameraController.startEditor(this);
            setAutomaticDownload(true);
        }
    }

    protected void setAutomaticDownload(boolean enabled) {
        if (mGroupCameraController != null) {
            mGroupCameraController.setAutomaticDownload(enabled);
        }
    }

    /**
     * Places the user list on the right side when the display is rotated 270 degrees and
     * auto-rotation is on, otherwise on the left side.
     * @param orientation unused
     */
    protected void handleGroupCameraOrientation(final int orientation) {
        // An adapter exists only once the view was found, so mUserListView is non-null here; its
        // parent must give FrameLayout.LayoutParams or the cast throws.
        if (null != mUserListAdapter) {
            FrameLayout.LayoutParams params =
                    (FrameLayout.LayoutParams) mUserListView.getLayoutParams();
            // At rotation 270 with auto-rotate on the list goes right; at 270 with rotation
            // locked, or at any other angle, it goes left.
            if (270 == getDisplayRotation() && !isSystemRotationLocked()) {
                params.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
                mUserListAdapter.setGravity(Gravity.RIGHT);
            } else {
                params.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
                mUserListAdapter.setGravity(Gravity.LEFT);
            }
        }
    }

    public boolean isSystemRotationLocked() {
        // A value of 0 means auto-rotate is off, and a missing setting also reads as 0, so it
        // counts as locked.
        if (0 == Settings.System.getInt(getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 0)) {
            return true;
        } else {
            return false;
        }
    }

    public int getDisplayRotation() {
        int rotation = 0; // 0 ~ 270
        // Maps Surface rotation constants to degrees; any other value leaves 0.
        int screenOrientation = getWindowManager().getDefaultDisplay().getRotation();

        switch (screenOrientation) {
            case Surface.ROTATION_0: // 0
                rotation = 0;
                break;
            case Surface.ROTATION_90: // 1
                rotation = 90;
                break;
            case Surface.ROTATION_180: // 2
                rotation = 180;
                break;
            case Surface.ROTATION_270: // 3
                rotation = 270;
                break;
        }

        return rotation;
    }

    protected void forceStopGroupCamera() {
        if (null != mGroupCameraController) {
            // Unlike onPause this uses forceRelease and ignores mStartingDirectorMode.
            mGroupCameraController.forceRelease(this);
            mGroupCameraController = null;
            getContentResolver().unregisterContentObserver(mObserver);
        }
    }

    protected void restartGroupCameraServices() {
        forceStopGroupCamera();

        // forceStopGroupCamera has just cleared the controller, so this always resumes, still only
        // when Wi-Fi is connected.
        if (null == mGroupCameraController) {
            resumeGroupCamera();
        }
    }

    /**
     * Called when a peer requests a frame of the given recording. Send the frame using
     * {@link #sendFrame(long, long, Bitmap)}.
     *
     * @param recordingId
     * @param frameId
     */
    public void onRequestFrame(long recordingId, long frameId) {
        // no-op
    }

    public boolean isRecording() {
        synchronized (mRecordingLock) {
            return mIsRecording;
        }
    }

    protected void onDirectorModeStatusChanged(boolean ready) {
        // Override as needed
    }

    public boolean isDirectorModeReady() {
        return null != mGroupCameraController && mGroupCameraController.isDirectorModeReady();
    }

    public void startRecording() {
        // CREATE_RECORDING_ID asks the controller to create the id.
        startRecording(GroupCameraContract.CREATE_RECORDING_ID);
    }

    public void stopRecording() {
        // Stops the recording id assigned by the most recent start.
        stopRecording(mRecordingId);
    }

    /**
     * Synchronized on the activity and ignored while already recording.
     */
    private synchronized void startRecording(long recordingId) {
        if (!isRecording()) {
            mRecordingId = groupCameraStartRecording(recordingId);
            mRecording = new Recording(mRecordingId);
            // Registered before onStartRecording, so a hardwareStartedRecording call from inside
            // onStartRecording already has a recording to stamp.
            mPendingRecordings.put(mRecordingId, mRecording);
            synchronized (mRecordingLock) {
                // A false return leaves the activity not recording, but the Recording stays in
                // mPendingRecordings.
                mIsRecording = onStartRecording();
            }
            mRecording.start();
        }
    }

    /**
     * Stops the recording, collects the recorded file and announces it together with the
     * recording id and start time.
     */
    private synchronized void stopRecording(long recordingId) {
        // The flag is cleared before the controller stop and before onStopRecording, so
        // isRecording already reads false inside them.
        if (isRecording()) {
            synchronized (mRecordingLock) {
                mIsRecording = false;
            }
            groupCameraStopRecording(recordingId);

            // The lookup uses the id passed in, which may be a peer's id rather than mRecordingId;
            // an unknown id falls back to the current recording.
            Recording recording = mPendingRecordings.containsKey(recordingId)
                    ? mPendingRecordings.get(recordingId) : mRecording;
            File file = onStopRecording();

            // A null file leaves the recording pending, with nothing announced.
            if (null != file) {
                recording.setFile(file);
                announceFileReady(recording);
            }
        }
    }

    /**
     * Lets subclasses stamp the start when the hardware actually starts; only the first stamp
     * counts.
     */
    protected void hardwareStartedRecording() {
        if (mRecording != null) {
            mRecording.start();
        }
    }

    /**
     * Announces the file of the last recording. Must not be called while recording.
     *
     * @param file
     */
    public void announceFileReady(File file) {
        // Uses getRecordingId, the id of the most recent start, which is only meaningful once
        // recording has stopped.
        if (isRecording()) {
            throw new IllegalStateException(
                    "Recording must be stopped to ensure consistency of previous file id "
                            + "before announcing a file is ready.");
        } else {
            announceFileReady(getRecordingId(), file);
        }

    }

    /**
     * Uses the GroupCameraController to announceFileReady together with the passed in file. Helpful
     * when the activity's recording state is never setup in an app.
     *
     * @param recordingId
     * @param file
     */
    public void announceFileReady(long recordingId, File file) {
        // For a known id the file only fills in an unset one; an unknown id is announced directly,
        // without timestamps, only when a controller exists and the file exists.
        Recording recording = mPendingRecordings.get(recordingId);
        if (null != recording) {
            if (null == recording.mFile && null != file) {
                recording.setFile(file);
            }
            announceFileReady(recording);
        } else if (null != mGroupCameraController && null != file && file.exists()) {
            mGroupCameraController.announceFileReady(file.toString(), recordingId);
        }
    }

    private void announceFileReady(Recording recording) {
        // With a recording and file set but no controller or no file on disk, nothing is announced
        // or logged.
        if (mGroupCameraController != null && null != recording && null != recording.mFile
                && recording.mFile.exists()) {
            mGroupCameraController.announceFileReady(recording.mFile.getAbsolutePath(),
                    recording.mRecordingId, recording.mSystemTime, recording.mElapsedTime);
            // Reports readiness again after each announcement.
            onDirectorModeStatusChanged(isDirectorModeReady());
        } else if (null == recording) {
            Log.e(TAG, "Missing recording for file announcement.", new Exception());
        } else if (null == recording.mFile) {
            Log.w(TAG, "Recording file hasn't been set yet: " + recording.mRecordingId,
                    new Exception());
        }

    }

    public long getRecordingId() {
        // Zero until the first recording starts.
        return mRecordingId;
    }

    protected boolean isUserListEnabled() {
        // Overriding this to return false skips the loader and no longer requires the user_list
        // view.
        return true;
    }

    protected void onGroupCameraStarted() {
        // Override as needed
    }

    protected void onGroupCameraStopped(int reason, String errorMessage) {
        // Override as needed
    }

    /**
     * Clears pending recordings and deletes every row of the tracks table even when no controller
     * exists, then reports not ready.
     */
    protected void clearDirectorModeSession(boolean resetPeers) {
        if (mGroupCameraController != null) {
            mGroupCameraController.clearDirectorModeSession(resetPeers);
        }
        mPendingRecordings.clear();
        getContentResolver().delete(GroupCameraContract.DIRECTOR_MODE_TRACKS_TABLE,
                GroupCameraContract.DIRECTOR_MODE_TRACKS_TABLE_DELETE_ALL, null);

        onDirectorModeStatusChanged(false);
    }

    protected void startTransferringFiles() {
        if (mGroupCameraController != null) {
            mGroupCameraController.startTransferringFiles();
        }
    }

    public String getUserName() {
        // These static helpers receive the current controller, which may be null.
        return GroupCameraController.getUserName(this, mGroupCameraController);
    }

    public Bitmap getUserBitmap() {
        return GroupCameraController.getUserBitmap(this, mGroupCameraController);
    }

    public void setUserName(String name) {
        GroupCameraController.setUserName(this, mGroupCameraController, name);
    }

    public void setUserBitmap(Bitmap bitmap) {
        GroupCameraController.setUserBitmap(this, mGroupCameraController, bitmap);
    }

    public String getUserBitmapFile() {
        return GroupCameraController.getUserBitmapFile(this).getAbsolutePath();
    }

    /**
     * Returns whether recording started; the result becomes mIsRecording.
     */
    protected abstract boolean onStartRecording();

    /**
     * Returns the recorded file, or null to announce nothing.
     */
    protected abstract File onStopRecording();

}
