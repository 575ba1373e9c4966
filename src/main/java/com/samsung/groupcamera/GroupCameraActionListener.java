/*
 * Callbacks a group camera session sends to its listener: start, stop with reason, media
 * readiness, recording and frame events with millisecond times, and director mode changes.
 */
package com.samsung.groupcamera;

public interface GroupCameraActionListener {
    public void onGroupCameraStarted();

    public void onGroupCameraStopped(int reason, String message);

    public void onMediaReadyChanged(boolean isReady);

    public void onStartRecording(long nowMillis);

    public void onStopRecording(long nowMillis);

    public void onRequestFrame(long nowMillis);

    public void onDirectorModeStatusChanged(boolean active);
}
