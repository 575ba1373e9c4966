/*
 * Points the shared Logging logger at an Android logger when the class loads. In onCreate it
 * installs a process-wide handler that logs each uncaught exception and then passes it on to the
 * handler that was set before.
 */
package com.samsung.groupcamera;

import android.app.Application;

import com.samsung.ssl.chordservice.utils.logging.AndroidLogger;
import com.samsung.ssl.chordservice.utils.logging.Logging;

/**
 * Sets up logging and logs uncaught exceptions before passing them on.
 *
 */
public class GroupCameraApplication extends Application {

    static {
        Logging.logger = AndroidLogger.createAndroidLogger("GroupCameraService");
    }

    private Thread.UncaughtExceptionHandler mDefaultHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        // Saved before replacing it so the earlier handler still runs; if none was set, the
        // exception is only logged.
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread thread, Throwable ex) {
                Logging.Log("Uncaught exception caught by default handler", ex);
                if (mDefaultHandler != null) {
                    mDefaultHandler.uncaughtException(thread, ex);
                }
            }
        });
    }

}
