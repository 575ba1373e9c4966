/*
 * Stand-in for org.ffmpeg.android.ShellUtils of an ffmpeg wrapper library that can't be had,
 * written from its callers: it only holds the callback through which FfmpegController reports a
 * run of ffmpeg.
 */
package org.ffmpeg.android;

public class ShellUtils {

    /**
     * A class, not an interface: callers override only what they need and call super.shellOut.
     */
    public static abstract class ShellCallback {

        /** One line of ffmpeg's output. */
        public void shellOut(String shellLine) {
        }

        /** Percent done, for the runs whose output length is known beforehand. */
        public void progress(int percent) {
        }

        /** Called once, after ffmpeg has exited and its output is written. */
        public abstract void processComplete(int exitValue);
    }
}
