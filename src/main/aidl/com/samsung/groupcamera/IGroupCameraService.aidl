package com.samsung.groupcamera;

import com.samsung.groupcamera.IGroupCameraActionListener;

/**
 * The group camera service as its clients (GroupCameraController) call it.
 */
interface IGroupCameraService {
    long startRecording(long recordingId);

    void stopRecording(long recordingId);

    void announceFileReady(String mediaPath, long recordingId, long systemTime, long elapsedTime);

    void addGroupCameraActionListener(IGroupCameraActionListener listener);

    void removeGroupCameraActionListener(IGroupCameraActionListener listener);

    void notifyNoMoreFilesNeeded();

    void sendFrame(long time, long index, in Bitmap image);

    boolean isDirectorModeReady();

    void beginNewSession();

    void startFileTransfer();

    void joinChannel(String channelName);

    void forceRelease();

    void clearDirectorModeSession(boolean dispatch);

    void setAutomaticDownload(boolean receiveFileAutomatically);

    Bitmap getUserBitmap();

    String getUserName();

    void setUserBitmap(in Bitmap bitmap);

    void setUserName(String name);
}
