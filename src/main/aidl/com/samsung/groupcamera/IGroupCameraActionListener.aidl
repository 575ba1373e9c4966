package com.samsung.groupcamera;

/**
 * Callbacks of the group camera service to its clients: the binder form of GroupCameraActionListener, with
 * isAlive() so that the service can drop listeners whose client is gone.
 */
interface IGroupCameraActionListener {
    void onGroupCameraStarted();

    void onGroupCameraStopped(int reason, String message);

    void onMediaReadyChanged(boolean isReady);

    void onStartRecording(long nowMillis);

    void onStopRecording(long nowMillis);

    void onRequestFrame(long nowMillis);

    void onDirectorModeStatusChanged(boolean active);

    boolean isAlive();
}
