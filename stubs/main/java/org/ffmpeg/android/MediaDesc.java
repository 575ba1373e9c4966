/*
 * Stand-in for org.ffmpeg.android.MediaDesc of an ffmpeg wrapper library that can't be had,
 * written from its callers: a media file and the part of it to use, in milliseconds.
 */
package org.ffmpeg.android;

public class MediaDesc {

    public String path;
    public long totalDuration;
    long startTime;
    long duration;

    public void setStartTime(long startTimeMs) {
        startTime = startTimeMs;
    }

    public void setDuration(long durationMs) {
        duration = durationMs;
    }
}
