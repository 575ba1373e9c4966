package com.samsung.groupcamera;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/** Authoritative gateway for the contract between a GroupCameraclient, e.g. a UI, and the supporting service. */
public class GroupCameraContract {
    // URI action for launching the main Group Camera
    public static final String ACTION_GROUP_CAMERA = "com.samsung.groupcamera.action.RUN_GROUP_CAMERA";

    // URI action for stopping Group Camera
    public static final String ACTION_STOP_GROUP_CAMERA = "com.samsung.groupcamera.action.STOP_GROUP_CAMERA";

    // URI action for launching the editor app
    public static final String ACTION_DIRECTORMODE = "com.samsung.directormode.action.EDIT";

    // URI action for binding to the GroupCameraService
    public static final String ACTION_GROUP_CAMERA_SERVICE = "com.samsung.groupcamera.action.BIND_GROUP_CAMERA_SERVICE";

    // Extra to start the director mode with a project file directly
    public static final String EXTRA_PROJECT_FILE = "project_file";

    /**
     * File extensions are given without the leading dot.
     */
    public static final String EXTENSION_PROJECT_FILE = "dmproject";

    public static final String EXTENSION_PROJECT_ARCHIVE = "dpx";

    public static final String GROUP_CAMERA_PREFERENCES_PREFS_NAME = "name";

    /**
     * Milliseconds.
     */
    public static final int MINIMUM_FRAME_SPACING = 500; // ms

    /**
     * Thumbnail size is in pixels.
     */
    public static final int THUMB_WIDTH = 441;

    public static final int THUMB_HEIGHT = 253;

    /**
     * Quality on the 0 to 100 scale used by Bitmap.compress.
     */
    public static final int THUMB_COMPRESS_QUALITY = 80;

    public static final String VIDEO_TRACK_MIME_TYPE = "directormode/tracksource";

    /**
     * Package-private. Same authority as DATA_VIDEO_TRACK_PROVIDER, with the tracks path added.
     */
    static final Uri DIRECTOR_MODE_TRACKS_TABLE = Uri.parse("content://com.samsung.groupcamera.videotrackprovider/tracks");

    public static final String DATA_VIDEO_TRACK_PROVIDER = "content://com.samsung.groupcamera.videotrackprovider";

    public static final String LIVE_PROJECT_URI = "content://live";

    /**
     * Passed as the selection argument when deleting from the tracks table.
     * clearDirectorModeSession uses "all".
     */
    public static final String DIRECTOR_MODE_TRACKS_TABLE_DELETE_ALL = "all";

    public static final String DIRECTOR_MODE_TRACKS_TABLE_DELETE_MISSING = "missing";

    // Group Camera Preferences
    public static final String GROUP_CAMERA_PREFS = "group_camera_prefs";


    /** Used as a request flag for the explicit recording id to allow the controller to create one
     * for the recording. */
    public static final long CREATE_RECORDING_ID = Long.MIN_VALUE;

    // Stopped reasons
    public static final int GROUP_CAMERA_STOPPED_SERVICE_KILLED = 0;

    /**
     * Stop reasons run 0 to 5 and arrive as the reason in onGroupCameraStopped.
     */
    public static final int GROUP_CAMERA_STOPPED_COULDNT_START_NETWORK_SERVICES = 1;

    public static final int GROUP_CAMERA_STOPPED_DISCONNECTED = 2;

    public static final int GROUP_CAMERA_STOPPED_UNKNOWN_REASON = 3;

    public static final int GROUP_CAMERA_STOPPED_NETWORK_INTERFACES_ARE_NOT_UP = 4;

    public static final int GROUP_CAMERA_STOPPED_SDK_UNSUPPORTED = 5;

    // Intent Extras
    public static final String EXTRA_CAMERA_MODE = "ssl.aspcamera.asp.extra_camera_mode";

    public static final String EXTRA_CHANNEL = "ssl.aspcamera.asp.extra_channel";

    public static final String EXTRA_SOURCES = "ssl.aspcamera.asp.extra_sources";

    public static final String EXTRA_GROUP_RECORDING = "ssl.aspcamera.asp.grouprecording";

    public static Intent getServiceIntent() {
        // Intent identified by action, restricted to the Group Camera package.
        Intent intent = new Intent(ACTION_GROUP_CAMERA_SERVICE);
        intent.setPackage("com.samsung.groupcamera");
        return intent;
    }

    public static boolean isDirectorModeEnabled(Context context) {
        PackageManager pm = context.getPackageManager();

        // Only an explicit ENABLED state counts. The manifest default state returns false.
        return pm.getComponentEnabledSetting(
                new ComponentName("com.samsung.groupcamera",
                        "com.samsung.directormode.FrameSelectorActivity")) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }
}
