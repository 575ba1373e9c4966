/*
 * Runs a camera screen that previews the back-facing camera, records video and joins a group
 * session over Wi-Fi or Wi-Fi Direct. onResume opens the camera, attaches a CameraPreview surface,
 * restores the flash and guide-line preferences and starts discovery, and onPause releases the
 * recorder, the camera and discovery in that order. The capture button calls the inherited
 * startRecording and stopRecording, while the onStartRecording and onStopRecording overrides do
 * the MediaRecorder work; both sides hold mRecordingControlLock and set mInterfaceBusy so taps are
 * ignored while hardware work runs. Connection changes reported by WifiDirectGroupManager restart
 * or stop the group services and switch slave mode, in which the capture button refuses to start a
 * recording. A slide-in drawer grid offers a new session, flash, guide lines and user info.
 */
package com.samsung.groupcamera;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ScaleGestureDetector.OnScaleGestureListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView.LayoutParams;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.sdk.SsdkVendorCheck;
import com.samsung.directormode.frametools.FrameGrabber;
import com.samsung.directormode.frametools.FrameLoadedListener;
import com.samsung.directormode.utils.ShowcaseUtils;
import com.samsung.ssl.chordservice.utils.logging.AndroidLogger;
import com.samsung.ssl.chordservice.utils.logging.Logging;
import com.samsung.ssl.wifidirectgroupmanager.DeviceActionListener;
import com.samsung.ssl.wifidirectgroupmanager.WifiDirectGroupManager;
import com.samsung.ssl.wifidirectgroupmanager.WifiDirectGroupManager.ConnectionType;
import com.samsung.ssl.wifidirectgroupmanager.WifiDirectGroupManager.OnConnectionChanged;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

public class GroupCamera extends GroupCameraActivity {

    // initialize android and wifip2p library loggers
    static {
        // Runs once when the class loads, so both loggers exist before any instance code logs,
        // each with its own tag so the two outputs can be told apart.
        Logging.logger = AndroidLogger.createAndroidLogger("GroupCamera");
        com.samsung.ssl.wifidirectgroupmanager.Logging.logger = com.samsung.ssl.wifidirectgroupmanager.AndroidLogger.createAndroidLogger("GroupCameraWifiP2p");
    }
    
    /**
     * Preference keys for the saved guide-line and flash states; onResume reads them and
     * toggleGuides and toggleFlash write them back.
     */
    private static final String PREF_GUIDES = "guides";
    private static final String PREF_FLASH = "flash";
    
    /**
     * Opened in onResume and released and nulled in onPause; between those it is unlocked while
     * MediaRecorder owns it and locked again afterwards.
     */
    private Camera mCamera;
    private CameraPreview mPreview;
    /**
     * Non-null only between prepareVideoRecorder and releaseMediaRecorder, which uses null to tell
     * whether there is a recorder to release and a camera to re-lock.
     */
    private MediaRecorder mMediaRecorder;
    /**
     * Output file of the most recent recording, created in prepareVideoRecorder and returned by
     * onStopRecording.
     */
    private File mFile;
    /**
     * Read by CameraPreview.onDraw to decide whether to paint the thirds grid.
     */
    private boolean mGuides;
    private boolean mFlash;
    
    // zoom related
    private ZoomIndicator mZoomIndicator;
    /**
     * Gesture state for pinch zoom: the last computed level, the previous raw scale value, and the
     * current and previous overshoot past the zoom range; onScaleBegin resets them for each
     * gesture.
     */
    private int mNewZoomValue = 0;
    private int mPreviousCallbackValue = 0;
    private int mOverValue = 0;
    private int mPreOvervalue = 0;
    private int mInitialZoomValueOnScaleBegin;
    /**
     * Cached camera parameters; null until onResume reads them, which toggleFlash uses to skip the
     * hardware when no camera is open yet.
     */
    private Parameters mParameters;
    private ScaleGestureDetector mScaleGestureDetector;
    
    private View mRecordContainer;
    private View mRecordCircle;
    private TextView mRecordTime;
    /**
     * Wall-clock time in milliseconds when recording started; the timer subtracts it to show
     * elapsed time.
     */
    private long mStartTime;
    private Timer mRecordTimer;
      
    private View mTimeWarning;
    private CameraButton mButtonEdit;
    private ImageView mCaptureButton;
    private ImageView mConnectionsButton;
    private FrameLayout mPreviewContainer;
    /**
     * Created with the activity, so its posts run on the UI thread; used to show and hide the zoom
     * indicator and to delay the stop after leaving a group.
     */
    private Handler mHandler = new Handler();
    private View mSlaveMode;
    private WifiDirectGroupManager mWifiDirect;
    private View mButtonGroups;
    private SharedPreferences mPrefs;
    private View mDrawerButton;
    private View mDrawerBacking;
    private BroadcastReceiver mBroadcastReceiver;
    private View mLeftDrawer;
    private GridView mSettingsGrid;
    
    /**
     * Icon for each drawer cell, indexed by the SETTINGS_* positions; toggleFlash and toggleGuides
     * overwrite the flash and guide entries, so this static array holds the current on or off
     * look. The adapter indexes this and the strings array with the same position, so both must
     * keep the same length and order.
     */
    private static final int[] SETTINGS_BUTTONS_ICONS = new int[] {
        R.drawable.ic_action_new_session, R.drawable.camera_flash_fill_in, R.drawable.camera_guide_line_on, R.drawable.ic_settings_user_info    
    };
    private static final int[] SETTINGS_BUTTONS_STRINGS = new int[] {
        R.string.settings_start_new_session, R.string.settings_flash_on, R.string.settings_guide_on, R.string.your_user_info    
    };
    /**
     * Grid positions of the drawer buttons, used as array indices and as the cases in
     * mSettingsButtonClick.
     */
    private static final int SETTINGS_NEW_SESSION = 0;
    private static final int SETTINGS_FLASH = 1;
    private static final int SETTINGS_GUIDE = 2;
    private static final int SETTINGS_USER = 3;
    /**
     * Request code for UserInfoActivity, matched in onActivityResult.
     */
    protected static final int REQUEST_USER_INFO = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // check hardware compatibility
        if (!SsdkVendorCheck.isSamsungDevice()) {
            Toast.makeText(this, R.string.device_not_supported, Toast.LENGTH_LONG).show();
            finish();
        }
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_group_camera);

        // Create our Preview view and set it as the content of our activity.
        mPreviewContainer = (FrameLayout) findViewById(R.id.camera_preview);

        // hook up record button and add a listener to get notified of clicks.
        mCaptureButton = (ImageView) findViewById(R.id.button_capture);
        // Capture button handler: drops taps less than a second apart, drops taps while recorder
        // work is in progress, then stops or starts recording.
        mCaptureButton.setOnClickListener(new OnClickListener() {

            // Time of the last accepted tap; starts at zero, so the first tap always passes.
            private long mLastPress;

            @Override
            public void onClick(View v) {

                // Example: a tap at 5,000 ms followed by one at 5,600 ms gives 600, under 1,000,
                // so the second tap is ignored.
                if (System.currentTimeMillis() - mLastPress < 1000)
                    return;

                mLastPress = System.currentTimeMillis();

                // if we are doing any camera hardware stuff (starting a
                // recording or stopping one)
                // prevent UI updates

                boolean busy;
                // Read under mInterfaceLock because onStartRecording and onStopRecording set and
                // clear the same flag.
                synchronized (mInterfaceLock) {
                    busy = mInterfaceBusy;
                }

                if (busy) {
                    return;
                }
                
                // Held so the isRecording check and the start or stop decision cannot interleave
                // with the recording overrides, which take the same lock; the icon is swapped
                // first so the tap shows at once.
                synchronized (mRecordingControlLock) {
                    if (isRecording()) {
                        mCaptureButton.setImageResource(R.drawable.recording_btn);
                        lockInterface();
                        stopRecording();
                    } else {
                        // In slave mode only a toast is shown and nothing is started.
                        if (!isSlaveMode()) {
                            mCaptureButton.setImageResource(R.drawable.recording_btn_stop);
                            lockInterface();
                            startRecording();
                        } else {
                            Toast.makeText(GroupCamera.this, R.string.only_director_can_record, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        });

        // Runs before the showcase call below because it assigns mButtonGroups, the showcase
        // anchor, and mWifiDirect, which the receiver and onResume use.
        createWifiDirect();

        mZoomIndicator = (ZoomIndicator) findViewById(R.id.zoom_indicator);
        // Fed by onTouchEvent, which passes every touch to this detector.
        mScaleGestureDetector = new ScaleGestureDetector(this, mScaleGestureListener);
        mRecordContainer = findViewById(R.id.record_container);
        mRecordCircle = findViewById(R.id.record_circle);
        mRecordTime = (TextView) findViewById(R.id.record_time);
        mTimeWarning = findViewById(R.id.time_warning);
        
        mButtonEdit = (CameraButton) findViewById(R.id.button_edit);
        mButtonEdit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startEditor();
            }
        });
        
        mSlaveMode = findViewById(R.id.slave_mode);
        
        ShowcaseUtils.showShowcase(mButtonGroups, R.string.showcase_connectivity, R.string.showcase_connectivity_details,
                "showcase_connectivity");
        
        mLeftDrawer = findViewById(R.id.left_drawer);
        mSettingsGrid = (GridView) findViewById(R.id.left_drawer_grid);
        // The adapter and click listener are field initializers, so they already exist when
        // onCreate runs.
        mSettingsGrid.setAdapter(mSettingsAdapter);
        mSettingsGrid.setOnItemClickListener(mSettingsButtonClick);
        mDrawerBacking = findViewById(R.id.drawer_backing);
        // Tapping the backing outside the drawer closes it.
        mDrawerBacking.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                hideDrawer();
            }
        });
        mDrawerButton = findViewById(R.id.settings_button);
        mDrawerButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                toggleDrawer();
            }
        });
        
        // Holds the saved flash and guide states read in onResume.
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        
        /**
         * If we are connected to wifi p2p and the user command to stop group camera service,
         * leave the network.
         */
        mBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Leaves only when already in a P2P group; the broadcast is ignored otherwise.
                if ("com.samsung.groupcamera.action.STOP_GROUP_CAMERA".equals(intent.getAction()) && mWifiDirect.isInGroup()) {
                    mWifiDirect.leave();
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.samsung.groupcamera.action.STOP_GROUP_CAMERA");
        // Registered in onCreate and unregistered in onDestroy, so the receiver stays active while
        // the activity is paused.
        registerReceiver(mBroadcastReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only a successful user-info result; name and image are applied independently,
        // each both locally and to the group manager so the group sees the change.
        if (requestCode == REQUEST_USER_INFO && Activity.RESULT_OK == resultCode) {
            if (data.hasExtra("name")) {
                String name = data.getStringExtra("name");
                setUserName(name);
                mWifiDirect.setMyName(name);
            }
            if (data.hasExtra("image")) {
                // The image extra carries a URI string read through the content resolver; an
                // IOException, including a missing file, is swallowed and the previous bitmap
                // stays.
                Uri uri = Uri.parse(data.getStringExtra("image"));
                try {
                    InputStream imageStream = getContentResolver().openInputStream(uri);
                    Bitmap bitmap = BitmapFactory.decodeStream(imageStream);
                    setUserBitmap(bitmap);
                    mWifiDirect.setMyBitmap(bitmap);
                    imageStream.close();
                } catch (IOException e) {
                }
            }
        }
    }
    
    /**
     * Toggle drawer with settings menu
     */
    private void toggleDrawer() {
        // A translation of zero means the drawer is showing, so it is hidden; otherwise it slides
        // in and the button moves right by the drawer width and turns 180 degrees to sit on the
        // drawer's edge.
        if (mLeftDrawer.getTranslationX() == 0) {
            hideDrawer();
        } else {
            // Uses the measured width, so it needs the drawer to have been laid out.
            int translate = mLeftDrawer.getMeasuredWidth();
            mDrawerButton.animate().translationX(translate).rotationBy(180).start();
            mLeftDrawer.animate().translationX(0);
            mDrawerBacking.setVisibility(View.VISIBLE);
        }
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean ret;
        // The menu key opens or closes the drawer and is consumed; other keys go to the
        // superclass.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            toggleDrawer();
            ret = true;
        } else {
            ret = super.onKeyUp(keyCode, event);
        }
        return ret;
    }
    
    /**
     * Hide drawer with settings menu
     */
    private void hideDrawer() {
        // Slides the drawer left by its own width; the button's rotation is set to an absolute
        // zero to undo the relative rotationBy in toggleDrawer.
        int translate = -mLeftDrawer.getMeasuredWidth();
        mDrawerButton.animate().translationX(0).rotation(0).start();
        mLeftDrawer.animate().translationX(translate);
        mDrawerBacking.setVisibility(View.GONE);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onDirectorModeStatusChanged(boolean directorMode) {
        // The edit button shows only when director mode is on and this device is not in slave
        // mode; INVISIBLE keeps its place in the layout.
        mButtonEdit.setVisibility((isSlaveMode() || !directorMode) ? View.INVISIBLE : View.VISIBLE);
        
        // Only the Wi-Fi Direct group owner starts file transfers when director mode changes.
        if (isWifiDirectHost()) {
            startTransferringFiles();
        }
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch goes to the scale detector, and its answer tells the system whether the
        // touch was handled.
        return mScaleGestureDetector.onTouchEvent(event);
    }

    @Override
    public boolean onStartRecording() {

        // Sets the busy flag first so capture taps are ignored for the whole prepare and start
        // sequence, however it ends.
        lockInterface();

        // prepare mMediaRecorder and start recording
        synchronized (mRecordingControlLock) {
            // initialize video mCamera
            if (prepareVideoRecorder()) {
                // mCamera is available and unlocked, MediaRecorder is prepared,
                // now you can start recording
                try {
                    mMediaRecorder.start();
                    // The base class is told only after start() returned without throwing.
                    hardwareStartedRecording();

                    // adjust the recording icon
                    mStartTime = System.currentTimeMillis();
                    mRecordTime.setText("0:00");
                    mRecordContainer.setVisibility(View.VISIBLE);
                    mRecordTime.setVisibility(View.VISIBLE);
                    mRecordTimer = new Timer();
                    // The timer fires at once and then every 500 ms on its own thread, so all view
                    // changes are posted to the UI thread; the record dot flips on each tick and
                    // so blinks once a second.
                    mRecordTimer.scheduleAtFixedRate(new TimerTask() {

                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    if (isRecording()) {
                                        // UTC keeps the local offset out of the elapsed time.
                                        // Example: 75,500 ms elapsed formats as "1:15".
                                        SimpleDateFormat sdf = new SimpleDateFormat("m:ss");
                                        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                                        String time = sdf.format(new Date(System.currentTimeMillis() - mStartTime));
                                        mRecordTime.setText(time);
                                        mRecordCircle.setVisibility(mRecordCircle.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
                                        // The warning shows once more than 30,000 ms have passed.
                                        mTimeWarning.setVisibility(System.currentTimeMillis() - mStartTime > 30000 ? View.VISIBLE : View.GONE);
                                    } else {
                                        // When recording ended by another path, the next tick
                                        // resets the UI and cancels this timer.
                                        showStoppedUI();
                                    }
                                }

                            });
                            
                        }

                    }, 0, 500);
                    // The icon change is posted with runOnUiThread so it lands on the UI thread
                    // whichever thread runs this method.
                    runOnUiThread(new Runnable() {
                        
                        @Override
                        public void run() {
                            mCaptureButton.setImageResource(R.drawable.recording_btn_stop);
                        }
                    });

                    unlockInterface();
                    
                    return true;
                } catch (final RuntimeException e) {
                    Logging.LogE(e);
                    Toast.makeText(GroupCamera.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            // Reached when prepareVideoRecorder returned false or start() threw.
            try {
                // if we made it here, there was an issue with the media
                // recorder, release the media recorder
                releaseMediaRecorder();
                showStoppedUI();
            } catch (RuntimeException re) {
                Logging.LogW(re);
            }

            // The busy flag is cleared on every exit so the capture button works again.
            unlockInterface();
            return false;
        }
    }

    /**
     * Can be called more than once: a Timer that is already cancelled ignores another cancel, and
     * the view changes repeat harmlessly.
     */
    private void showStoppedUI() {
        if (mRecordTimer != null) mRecordTimer.cancel();
        mTimeWarning.setVisibility(View.GONE);
        mRecordContainer.setVisibility(View.GONE);
        mCaptureButton.setImageResource(R.drawable.recording_btn);
        mRecordTime.setVisibility(View.GONE);
    }

    /**
     * Sets the flag the capture button checks; the separate mInterfaceLock monitor stays the same
     * even though the Boolean object is replaced.
     */
    private void lockInterface() {
        synchronized (mInterfaceLock) {
            mInterfaceBusy = true;
        }
    }

    private void unlockInterface() {
        synchronized (mInterfaceLock) {
            mInterfaceBusy = false;
        }
    }

    @Override
    public File onStopRecording() {

        // handle UI updates, Media Recorder
        // and Camera API calls in sync
        lockInterface();

        synchronized (mRecordingControlLock) {
            // stop recording and release mCamera
            
            try {
                // MediaRecorder.stop() throws a RuntimeException when no valid audio or video data
                // was captured, for example when stopped right after start.
                mMediaRecorder.stop(); // stop the recording
            } catch (RuntimeException e) {
                Logging.LogW(e.getMessage());
                releaseMediaRecorder();
                unlockInterface();
                return null;
            }

            releaseMediaRecorder(); // release the MediaRecorder object
            mCamera.lock(); // take camera access back from MediaRecorder
            
            // update the edit button to show the file
            FrameGrabber grabber = new FrameGrabber(this, mFile.getAbsolutePath(), 441, 253);
            // Asks for the frame at offset 0 of the new file at 441 by 253; the callback posts to
            // the UI thread before touching the button.
            grabber.getFrame(0, new FrameLoadedListener() {
    
                @Override
                public void onFrameLoaded(long offsetMs, final Bitmap frame) {
                    runOnUiThread(new Runnable() {
    
                        @Override
                        public void run() {
                            mButtonEdit.setBackgroundImage(frame);
                        }
                        
                    });
                }
            });
            
            unlockInterface();
            
            // The file set up in prepareVideoRecorder for this recording.
            return mFile;
        }
    }

    /** Check if this device has a mCamera */
    private boolean checkCameraHardware(Context context) {
        // Only reports whether the system declares a camera feature; opening can still fail, which
        // getCameraInstance handles.
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            // this device has a mCamera
            return true;
        } else {
            // no mCamera on this device
            return false;
        }
    }

    /**
     * Returns the best camera id
     * 
     * @return best camera id
     */
    public static int getCameraId() {
        // Picks the first back-facing camera, or the single camera when there is only one whatever
        // its facing; stays -1 when there are no cameras or several with none facing back.
        // Example: front then back gives 1, a lone front camera gives 0.
        int cameraId = -1;
        // Search for the back facing camera
        // get the number of cameras
        int numberOfCameras = Camera.getNumberOfCameras();
        // for every camera check
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK || numberOfCameras == 1) {
                cameraId = i;
                break;
            }
        }
        return cameraId;
    }

    /**
     * Returns best device's camera
     * 
     * @return camera instance
     */
    public Camera getCameraInstance() {
        return getCameraInstance(getCameraId());
    }

    /**
     * Returns camera instance
     * 
     * @param camId camera id
     * 
     * @return camera instance
     */
    public Camera getCameraInstance(int camId) {
        // Camera.open throws when the camera is in use or missing; the exception is logged and
        // null returned, which onResume treats as no camera.
        Camera c = null;
        try {
            c = Camera.open(camId); // attempt to get a Camera instance
        }
        catch (Exception e) {
            // Camera is not available (in use or does not exist)
            Logging.Log("Camera.open(" + camId + ") exception=" + e);
        }
        return c; // returns null if camera is unavailable
    }

    /**
     * Steps follow the order MediaRecorder requires: unlock and attach the camera, set sources,
     * then profile, output file and preview, then prepare. On every false return the recorder has
     * been released and the camera locked again.
     */
    private boolean prepareVideoRecorder() {

        mMediaRecorder = new MediaRecorder();

        // Step 1: Unlock and set mCamera to MediaRecorder
        mCamera.unlock();
        mMediaRecorder.setCamera(mCamera);
        
        // Step 2: Set sources
        mMediaRecorder.setAudioSource(android.media.MediaRecorder.AudioSource.CAMCORDER);
        mMediaRecorder.setVideoSource(android.media.MediaRecorder.VideoSource.CAMERA);

        // Step 3: Set the profile and the output file
        mMediaRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_720P));
        mFile = getOutputMediaFile(MEDIA_TYPE_VIDEO);
        // Null when the storage folder cannot be created; releasing here also re-locks the camera.
        if (mFile == null) {
            releaseMediaRecorder();
            return false;
        }
        mMediaRecorder.setOutputFile(mFile.toString());

        // Step 5: Set the preview output
        mMediaRecorder.setPreviewDisplay(mPreview.getHolder().getSurface());
        // Bits per second.
        mMediaRecorder.setVideoEncodingBitRate(4985000);

        // Step 6: Prepare configured MediaRecorder
        try {
            mMediaRecorder.prepare();
        } catch (IllegalStateException e) {
            Logging.Log("IllegalStateException preparing MediaRecorder: " + e.getMessage());
            releaseMediaRecorder();
            return false;
        } catch (IOException e) {
            Logging.Log("IOException preparing MediaRecorder: " + e.getMessage());
            releaseMediaRecorder();
            return false;
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The recorder goes first because releasing it re-locks the camera, which must still
        // exist; only then is the camera itself released.
        releaseMediaRecorder(); // if you are using MediaRecorder, release it
                                // first
        releaseCamera(); // release the camera immediately on pause event
        stopWifiDirectDiscovery();
        
        // The preview view is dropped here and a new one made in onResume for the newly opened
        // camera.
        mPreviewContainer.removeAllViews();

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Create an instance of Camera
        if (checkCameraHardware(this) && (mCamera = getCameraInstance()) != null) {

            // Keeps the screen awake only while a camera is open; onPause clears the flag.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            startWifiDirectDiscovery();
            
            // Create our Preview view and set it as the content of our
            // activity.
            mPreview = new CameraPreview(this, mCamera);
            mPreview.setDrawingCacheEnabled(true);
            mPreviewContainer.addView(mPreview);

            if (mWifiDirect.isWifiConnected() || mWifiDirect.isInGroup()) {
                mConnectionsButton.setImageResource(R.drawable.group_selection);
            }
            
            // set default params
            mParameters = mCamera.getParameters();
            // Continuous video focus is only set on API 14 and later; a rejected setParameters
            // leaves the earlier settings in place.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                mParameters.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                try {
                    mCamera.setParameters(mParameters);
                } catch (RuntimeException ignore) {
                    // drop any unsupported parameters
                }
            }
            // Shows the camera's current and maximum zoom before any gesture.
            mZoomIndicator.setZoom(mParameters.getZoom(), mParameters.getMaxZoom());
            
            // The saved value is negated and then toggled back, so the toggle applies it to the
            // icon and the view; since it then equals the preference nothing is written. Example:
            // saved true gives false, the toggle makes it true and shows the guide-on icon.
            mGuides = !mPrefs.getBoolean(PREF_GUIDES, false);
            toggleGuides();

            mFlash = !mPrefs.getBoolean(PREF_FLASH, false);
            toggleFlash();
            
            // Slave mode depends on the connection state, which can change while paused.
            updateSlaveMode();
        } else {
            Toast.makeText(this, "No camera available.", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Posted one second after a pinch ends and removed when a new pinch begins, so the indicator
     * stays up during quick repeated gestures.
     */
    Runnable mHideZoomIndicator = new Runnable() {

        @Override
        public void run() {
            mZoomIndicator.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * Maps a pinch to camera zoom: the scale factor since the gesture began gives a step count
     * added to the zoom at gesture start, clamped to the camera's range.
     */
    ScaleGestureDetector.OnScaleGestureListener mScaleGestureListener = new OnScaleGestureListener() {

        // We listen to scale gesture for zoom. And total move between scale gesture start
        // and end != zoom callBackValue.
        public boolean onScale(ScaleGestureDetector detector) {
            // calculate total callBackValue by scaleFactor.
            // zoom velocity is correct by device property.
            int callBackValue = (int) (Math.log10(detector.getScaleFactor())
                    * getApplicationContext().getResources().getInteger(R.integer.zoom_velocity));

            int maxZoomLevel = mParameters.getMaxZoom();

            /*
             * When InitialZoomValueOnScaleBegin + callBackValue is greater than maxZoomLevel,
             * It needs to get zoom level down automatically after finger up.
             * But scaleFactor value is not 1 and few events form onScale by finger up.
             * So it needs to remove an incorrect value for callBackValue.
             */

            if ((mInitialZoomValueOnScaleBegin + callBackValue > maxZoomLevel) && (mPreviousCallbackValue < callBackValue)) {
                // While still spreading past the maximum, the overshoot is recorded and kept at
                // its largest. Example: start 20, max 30, value 15 gives overshoot 5 and zoom 30;
                // pulling back to value 12 keeps overshoot 5, giving 27, so zooming out begins at
                // once instead of after re-crossing the maximum.
                mOverValue = mInitialZoomValueOnScaleBegin + callBackValue - maxZoomLevel;
                if (mPreOvervalue > mOverValue) {
                    mOverValue = mPreOvervalue;
                }
            } else if ((mInitialZoomValueOnScaleBegin + callBackValue < 0) && mPreviousCallbackValue > callBackValue) {
                // The same rule below zero, with a negative overshoot kept at its most negative.
                // Example: start 5, value -8 gives overshoot -3 and zoom 0.
                mOverValue = mInitialZoomValueOnScaleBegin + callBackValue;
                if (mPreOvervalue < mOverValue) {
                    mOverValue = mPreOvervalue;
                }
            }

            mNewZoomValue = mInitialZoomValueOnScaleBegin + callBackValue - mOverValue;
            // Clamps to 0 through the maximum in case the overshoot logic left the level outside
            // the range.
            if (mNewZoomValue < 0) {
                mNewZoomValue = 0;
            }

            if (mNewZoomValue > maxZoomLevel) {
                mNewZoomValue = maxZoomLevel;
            }
            mPreviousCallbackValue = callBackValue;
            mPreOvervalue = mOverValue;

            // The camera is only touched when the indicator reports a different level, so small
            // moves do not cause a setParameters call on every event.
            if (mZoomIndicator.willZoomLevelChange(mNewZoomValue)) {
                // Actual zooming operation
                mParameters = mCamera.getParameters();
                mParameters.setZoom(mNewZoomValue);
                mCamera.setParameters(mParameters);
                // Update the label
                runOnUiThread(new Runnable() {

                    public void run() {
                        mZoomIndicator.setZoom(mNewZoomValue, mParameters.getMaxZoom());
                    }
                });
            }

            // Returning false keeps the detector from moving its reference span, so getScaleFactor
            // stays relative to the gesture start and callBackValue is a total, not a per-event
            // step.
            return false;
        }

        // Takes the zoom at gesture start and resets overshoot tracking; returning false when zoom
        // is unsupported makes the detector ignore the rest of the gesture.
        public boolean onScaleBegin(ScaleGestureDetector detector) {

            boolean did_start_to_zoom = false;

            if (mParameters.isZoomSupported()) {
                mInitialZoomValueOnScaleBegin = mParameters.getZoom();
                mOverValue = 0;
                mPreOvervalue = 0;
                mPreviousCallbackValue = 0;
                mHandler.removeCallbacks(mHideZoomIndicator);
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        mZoomIndicator.setVisibility(View.VISIBLE);
                    }
                });
                did_start_to_zoom = true;
            } else {
                did_start_to_zoom = false;
            }
            return did_start_to_zoom;
        }

        public void onScaleEnd(ScaleGestureDetector detector) {
            // Replaces any pending hide so the indicator disappears one second after the last
            // gesture ends.
            mHandler.removeCallbacks(mHideZoomIndicator);
            mHandler.postDelayed(mHideZoomIndicator, 1000);
        }

    };

    /**
     * Does nothing when no recorder exists, so onPause and the error paths can call it repeatedly;
     * when one exists, mCamera must still be open for the lock call.
     */
    private void releaseMediaRecorder() {
        if (mMediaRecorder != null) {
            mMediaRecorder.reset(); // clear recorder configuration
            mMediaRecorder.release(); // release the recorder object
            mMediaRecorder = null;
            mCamera.lock(); // lock camera for later use
        }
    }

    /**
     * After this mCamera is null until the next onResume opens a camera.
     */
    private void releaseCamera() {
        if (mCamera != null) {
            mCamera.release(); // release the camera for other applications
            mCamera = null;
        }
    }

    /**
     * A basic camera preview class
     */
    public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
        private SurfaceHolder mHolder;
        private Camera mCamera;
        private Paint mCanvasPaint;
        private Paint mCanvasPaintOuter;

        public CameraPreview(Context context, Camera camera) {
            super(context);
            mCamera = camera;
            mHolder = getHolder();
            mHolder.addCallback(this);
            // deprecated setting, but required on Android versions prior to 3.0
            mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        /**
         * Guide lines are drawn twice: a 3-pixel translucent black stroke under a 1-pixel white
         * one so they show on light and dark scenes. setWillNotDraw(false) is needed because
         * SurfaceView skips onDraw by default.
         */
        public void surfaceCreated(SurfaceHolder holder) {
            mCanvasPaint = new Paint();
            mCanvasPaint.setColor(Color.WHITE);
            mCanvasPaint.setStrokeWidth(1);

            mCanvasPaintOuter = new Paint();
            mCanvasPaintOuter.setColor(Color.argb(88, 0, 0, 0));
            mCanvasPaintOuter.setStrokeWidth(3);

            setWillNotDraw(false);
            // The Surface has been created, now tell the camera where to draw
            // the preview.
            try {
                mCamera.setPreviewDisplay(holder);
                mCamera.startPreview();
            } catch (IOException e) {
                Logging.Log("Error setting camera preview: " + e.getMessage());
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (mGuides) {
                // Lines sit at one and two thirds of height and width. Example: a height of 1080
                // gives horizontal lines at 360 and 720.
                float offset = getMeasuredHeight() / 3f;
                canvas.drawLine(0, offset, getMeasuredWidth(), offset, mCanvasPaintOuter);
                canvas.drawLine(0, offset, getMeasuredWidth(), offset, mCanvasPaint);
                offset = (getMeasuredHeight() * 2) / 3f;
                canvas.drawLine(0, offset, getMeasuredWidth(), offset, mCanvasPaintOuter);
                canvas.drawLine(0, offset, getMeasuredWidth(), offset, mCanvasPaint);
                
                offset = getMeasuredWidth() / 3f;
                canvas.drawLine(offset, 0, offset, getMeasuredHeight(), mCanvasPaintOuter);
                canvas.drawLine(offset, 0, offset, getMeasuredHeight(), mCanvasPaint);
                offset = (getMeasuredWidth() * 2) / 3f;
                canvas.drawLine(offset, 0, offset, getMeasuredHeight(), mCanvasPaintOuter);
                canvas.drawLine(offset, 0, offset, getMeasuredHeight(), mCanvasPaint);
            }
        }

        public void surfaceDestroyed(SurfaceHolder holder) {
            // empty. Take care of releasing the Camera preview in your activity.
        }

        /**
         * Restarts the preview with the camera's current parameters each time the surface size or
         * format changes; without a surface there is nothing to draw to, so it returns early.
         */
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
            // If your preview can change or rotate, take care of those events
            // here.
            // Make sure to stop the preview before resizing or reformatting it.

            if (mHolder.getSurface() == null) {
                // preview surface does not exist
                return;
            }

            // stop preview before making changes
            try {
                mCamera.stopPreview();
            } catch (Exception e) {
                // ignore: tried to stop a non-existent preview
            }

            // set preview size and make any resize, rotate or
            // reformatting changes here

            // start preview with new settings
            mParameters = mCamera.getParameters();
            try {
                mCamera.setParameters(mParameters);
            } catch (RuntimeException ignore) {
                // drop any unsupported parameters
            }

            try {
                mCamera.setPreviewDisplay(mHolder);
                mCamera.startPreview();

            } catch (Exception e) {
                Logging.Log("Error starting camera preview: " + e.getMessage());
            }
        }
    }

    /** Create a File for saving an image or video */
    private File getOutputMediaFile(int type) {
        File mediaFile = null;
        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.

        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                getString(R.string.app_name));
        // This location works best if you want the created images to be
        // shared
        // between applications and persist after your app has been
        // uninstalled.

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Logging.LogE("failed to create directory");
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        if (type == MEDIA_TYPE_IMAGE) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
        } else if (type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VID_" + timeStamp + ".mp4");
        } else {
            return null;
        }

        return mediaFile;
    }
  
    
    /**
     * Serialises the capture-button decision with onStartRecording and onStopRecording.
     */
    private Object mRecordingControlLock = new Object();
    /**
     * Guarded by mInterfaceLock rather than by itself, since the flag object is replaced on every
     * change.
     */
    private Boolean mInterfaceBusy = new Boolean(false);
    private final Object mInterfaceLock = new Object();
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;

    /**
     * Set once the group owner's name and picture have been handed to the group manager;
     * afterwards onUserListChanged does nothing.
     */
    private boolean mIsWifiDirectDetailSet = false;
    /**
     * Maps each user-reported MAC to what it resolved to: the owner's MAC when close enough, or
     * itself when not, so each address is compared only once. Concurrent because the user list may
     * arrive on another thread.
     */
    private ConcurrentHashMap<String, String> mFuzzyMacs = new ConcurrentHashMap<String, String>();

    @Override
    protected void onUserListChanged(final List<UserDetails> userList) {
        // On a P2P client, finds the user whose reported MAC is within two differing characters of
        // the group owner's device address and gives that user's name and picture to the group
        // manager.
        if (!mIsWifiDirectDetailSet && mWifiDirect.isInGroup() && !mWifiDirect.isGroupOwner()) {
            String groupOwnerMac = mWifiDirect.getGroup().getOwner().deviceAddress;
            for (final UserDetails userDetail : userList) {
                if (userDetail.getMacAddress() == null) continue;
                String macAddress = mFuzzyMacs.get(userDetail.getMacAddress());
                if (macAddress == null) {
                    int diffs = 0;
                    Logging.Log("Comparing macs: '{}' to '{}' ({})",
                            groupOwnerMac,
                            userDetail.getMacAddress(),
                            userDetail.getUserName());
                    // Compares position by position over the owner's address and stops once three
                    // differences are found. Example: two addresses differing in one position give
                    // 1, which counts as a match.
                    for (int i = 0; groupOwnerMac != null &&
                            userDetail.getMacAddress() != null &&
                            i < groupOwnerMac.length() &&
                            diffs < 3; ++i) {
                        if (groupOwnerMac.charAt(i) != userDetail.getMacAddress().charAt(i)) {
                            diffs++;
                        }
                    }
                    if (diffs < 3) {
                        if (diffs != 0) {
                            Logging.LogW("Matched an device to a user, but the mac addresses didn't quite align. {} != {}",
                                    groupOwnerMac,
                                    userDetail.getMacAddress());
                        }
                        macAddress = groupOwnerMac;
                        mFuzzyMacs.put(userDetail.getMacAddress(), macAddress);
                    } else {
                        // We're going to note that we matched the address, but didn't come close enough.
                        mFuzzyMacs.put(userDetail.getMacAddress(), userDetail.getMacAddress());
                    }
                }

                // Setting a name and group into wifi direct manager
                if (TextUtils.equals(macAddress, groupOwnerMac)) {
                    Logging.Log("Setting group owner name to " + userDetail.getUserName());
                    mWifiDirect.setGroupOwnerName(userDetail.getUserName());

                    // Get a bitmap to display
                    if (userDetail.hasBitmap()) {
                        Drawable drawable = userDetail.getDrawable();
                        // Zero-width bounds mean the drawable was never sized, so it is given the
                        // 253-square area of the bitmap it is drawn into.
                        if (drawable.getBounds().width() == 0) {
                            drawable.setBounds(0, 0, 253, 253);
                        }
                        Bitmap bitmap = Bitmap.createBitmap(253, 253, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bitmap);
                        drawable.draw(canvas);

                        mWifiDirect.setGroupOwnerBitmap(bitmap);
                        // Set only when a picture exists, so a matched user without one has the
                        // name pushed again on later list changes.
                        mIsWifiDirectDetailSet = true;
                    }
                    // Only the first matching user is used.
                    break;
                }
            }
        }
    }

    private void createWifiDirect() {
        // Both fields refer to the same view: one for icon changes, one as the popup anchor and
        // click target.
        mConnectionsButton = (ImageView) findViewById(R.id.button_wifi);
        
        mButtonGroups = findViewById(R.id.button_wifi);
        mButtonGroups.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Wi-Fi is turned on before the popup so the available networks and peers can be
                // listed.
                mWifiDirect.turnOnWifi();
                mWifiDirect.showConnectionPopup(GroupCamera.this, mButtonGroups, new DeviceActionListener() {

                    @Override
                    public void onWifiSelected(WifiInfo item) {
                        // Do nothing
                    }

                    @Override
                    public void onScanResultSelected(ScanResult item) {
                        // Do nothing
                    }
                    
                    @Override
                    public void onWifiP2pDeviceSelected(WifiP2pDevice item) {
                        if (mWifiDirect.isGroupOwner()) {
                            Toast.makeText(GroupCamera.this, getString(R.string.you_are_now_hosting, mWifiDirect.getMyDevice().deviceName), Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onLeaveButtonClick() {
                        // Slave mode is cleared at once, while the forced stop of the group
                        // services runs 500 ms later on the UI handler.
                        mHandler.postDelayed(new Runnable() {
                            
                            @Override
                            public void run() {
                                forceStopGroupCamera();
                            }
                        }, 500);
                        setSlaveMode(false);
                    }

                    @Override
                    public void onHostButtonClick() {
                        // do nothing
                    }
                });
            }
        });

        // Created after the button listener is set; the listener below reacts to every connection
        // change the manager reports.
        mWifiDirect = new WifiDirectGroupManager(this);
        mWifiDirect.setOnConnectionChanged(new OnConnectionChanged() {
            // Starts as Disconnected, so the first Wifi or WifiP2p report restarts the group
            // services.
            private ConnectionType mLastType = ConnectionType.Disconnected;
            
            @Override
            public void onConnectionChanged(ConnectionType type) {
                switch (type) {
                    // A disconnect stops the group services and clears slave mode; recording
                    // mLastType afterwards means a later reconnect restarts them.
                    case Disconnected:
                        mConnectionsButton.setImageResource(R.drawable.group_selection);
                        forceStopGroupCamera();
                        setSlaveMode(false);
                        break;
                    case Wifi:
                        mConnectionsButton.setImageResource(R.drawable.group_selection);
                        connect(type);
                        break;
                    case WifiP2p:
                        mConnectionsButton.setImageResource(R.drawable.group_selection);
                        connect(type);
                        if (mWifiDirect.isGroupOwner()) {
                            Toast.makeText(GroupCamera.this, getString(R.string.you_are_now_hosting, mWifiDirect.getMyDevice().deviceName), Toast.LENGTH_LONG).show();
                        }
                        break;

                }
                
                mLastType = type;
            }
            
            // Restarts only when the connection type changes. Example: Wifi to WifiP2p restarts,
            // while a repeated WifiP2p report does not.
            private void connect(ConnectionType type) {
                if (mLastType != type) {
                    restartGroupCameraServices();
                }
            }
        });
    }  
    
    /**
     * Paired with stopWifiDirectDiscovery through onResume and onPause.
     */
    private void startWifiDirectDiscovery() {
        mWifiDirect.start();
    }
     
    private void stopWifiDirectDiscovery() {
        mWifiDirect.stop();
    }
    
    @Override
    protected void onGroupCameraStarted() {
        // Once group services are up, slave mode is re-evaluated and this user's name and picture
        // are published.
        updateSlaveMode();
        mWifiDirect.setMyName(getUserName());
        mWifiDirect.setMyBitmap(getUserBitmap());
    }
    
    private void updateSlaveMode() {
        setSlaveMode(isSlaveMode());
        // Automatic download is on only for the Wi-Fi Direct group owner.
        setAutomaticDownload(isWifiDirectHost());
    }
    
    private void setSlaveMode(boolean slave) {
        mSlaveMode.setVisibility(slave ? View.VISIBLE : View.GONE);
        // Entering slave mode hides the edit button; leaving it keeps the current visibility,
        // which onDirectorModeStatusChanged sets.
        mButtonEdit.setVisibility(slave ? View.INVISIBLE : mButtonEdit.getVisibility());
    }
    
    private boolean isSlaveMode() {
        // && binds tighter than ||: slave when a P2P client that is not host, or whenever director
        // mode is off. Example: plain Wi-Fi with director mode on is not slave.
        return mWifiDirect.getConnectionType() == ConnectionType.WifiP2p && !isWifiDirectHost() ||
               !GroupCameraContract.isDirectorModeEnabled(this);
    }
    
    private boolean isWifiDirectHost() {
        return (mWifiDirect.getConnectionType() == ConnectionType.WifiP2p) && mWifiDirect.isInGroup() && mWifiDirect.isGroupOwner();
    }
    
    @Override
    protected void onGroupCameraStopped(int reason, String errorMessage) {
        // When network services cannot start, the group is left and the connection popup reopened
        // by simulating a button click; an unsupported SDK ends the activity; other reasons are
        // ignored here.
        switch (reason) {
            case GroupCameraContract.GROUP_CAMERA_STOPPED_COULDNT_START_NETWORK_SERVICES:
                mWifiDirect.leave();
                mButtonGroups.callOnClick();
                break;
            case GroupCameraContract.GROUP_CAMERA_STOPPED_SDK_UNSUPPORTED:
                Toast.makeText(this, R.string.device_not_supported, Toast.LENGTH_LONG).show();
                finish();
                break;
        }
    }
  
    @Override
    protected boolean isNetworkReady() {
        // Any Wi-Fi or Wi-Fi Direct connection counts as ready.
        return mWifiDirect.getConnectionType() != ConnectionType.Disconnected;
    }
    
    /**
     * Flips the flash state, updates its drawer icon, applies torch or off to the camera when
     * parameters are loaded and the device has a flash, and saves the state when it differs from
     * the stored value. Torch keeps the light on continuously through preview and recording.
     */
    public void toggleFlash() {
        mFlash = !mFlash;

        if (mFlash) {
            SETTINGS_BUTTONS_ICONS[SETTINGS_FLASH] = R.drawable.camera_flash_fill_in;
        } else {
            SETTINGS_BUTTONS_ICONS[SETTINGS_FLASH] = R.drawable.camera_flash_off;
        }
        mSettingsAdapter.notifyDataSetChanged();
        
        if (mParameters != null && getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            mParameters = mCamera.getParameters();
            mParameters.setFlashMode((mFlash) ? Parameters.FLASH_MODE_TORCH : Parameters.FLASH_MODE_OFF);
            mCamera.setParameters(mParameters);
        }
        
        // Writes only on a real change, so the restore step in onResume does not rewrite the
        // preference.
        if (mFlash != mPrefs.getBoolean(PREF_FLASH, false)) {
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putBoolean(PREF_FLASH, mFlash);
            editor.commit();
        }
    }

    /**
     * Flips the guide state, updates its icon, asks the preview to redraw with or without the
     * grid, and saves the state when it changed; postInvalidate also works from a background
     * thread.
     */
    public void toggleGuides() {
        mGuides = !mGuides;

        if (mGuides) {
            SETTINGS_BUTTONS_ICONS[SETTINGS_GUIDE] = R.drawable.camera_guide_line_on;
        } else {
            SETTINGS_BUTTONS_ICONS[SETTINGS_GUIDE] = R.drawable.camera_guide_line_off;
        }
        if (mPreview != null) {
            mPreview.postInvalidate();
        }
        mSettingsAdapter.notifyDataSetChanged();
        
        if (mGuides != mPrefs.getBoolean(PREF_GUIDES, false)) {
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putBoolean(PREF_GUIDES, mGuides);
            editor.commit();
        }
    }

    /**
     * Builds one button per settings entry, reusing convertView when given; each new button's
     * height is a third of the screen height.
     */
    private BaseAdapter mSettingsAdapter = new BaseAdapter() {
        
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Button button = (Button) convertView;
            if (convertView == null) {
                button = (Button) LayoutInflater.from(GroupCamera.this).inflate(R.layout.grid_button, null);
                int squareSize = (int) (getResources().getDisplayMetrics().heightPixels / 3f);
                button.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, squareSize));
            }
            button.setCompoundDrawablesWithIntrinsicBounds(0, SETTINGS_BUTTONS_ICONS[position], 0, 0);
            // The listener sits on the button itself, which takes the touches, and forwards to
            // mSettingsButtonClick with a null parent and view.
            button.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    mSettingsButtonClick.onItemClick(null, null, position, getItemId(position));
                }
            });
            button.setText(SETTINGS_BUTTONS_STRINGS[position]);
            // With four entries, positions 0 and 1 get the bottom divider and the last two get
            // none.
            if (position < SETTINGS_BUTTONS_ICONS.length - 2) {
                button.setBackgroundResource(R.drawable.bottom_line);
            } else {
                button.setBackground(null);
            }
            return button;
        }
        
        @Override
        public long getItemId(int position) {
            // The id is the current icon resource, so it changes when flash or guides are toggled.
            return SETTINGS_BUTTONS_ICONS[position];
        }
        
        @Override
        public Object getItem(int position) {
            return SETTINGS_BUTTONS_ICONS[position];
        }
        
        @Override
        public int getCount() {
            return SETTINGS_BUTTONS_ICONS.length;
        }
    };

    private AdapterView.OnItemClickListener mSettingsButtonClick = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // New session and user info close the drawer; the flash and guide toggles leave it
            // open so the changed icon is seen.
            switch (position) {
                case SETTINGS_NEW_SESSION:
                    clearDirectorModeSession(true);
                    Toast.makeText(GroupCamera.this, R.string.starting_new_session, Toast.LENGTH_LONG).show();
                    toggleDrawer();
                    break;
                case SETTINGS_FLASH:
                    toggleFlash();
                    break;
                case SETTINGS_GUIDE:
                    toggleGuides();
                    break;
                case SETTINGS_USER:
                    Intent intent = new Intent(GroupCamera.this, UserInfoActivity.class);
                    intent.putExtra("name", getUserName());
                    // The image extra is passed only when a saved picture file exists.
                    if (new File(getUserBitmapFile()).exists()) {
                        intent.putExtra("image", getUserBitmapFile());
                    }
                    startActivityForResult(intent, REQUEST_USER_INFO);
                    toggleDrawer();
                    break;
            }
            
            // When called from the grid buttons both are null, so no haptic feedback plays here.
            if (view != null) {
                view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            } else if (parent != null) {
                parent.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            }
        }
    };
}
