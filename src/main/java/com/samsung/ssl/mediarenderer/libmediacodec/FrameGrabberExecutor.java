package com.samsung.ssl.mediarenderer.libmediacodec;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Shared executors for frame grabbing
 */
class FrameGrabberExecutor {
    /**
     * Four threads shared by all callers in the process. The pool is never shut down.
     */
    private static Executor sBulkGrabberWorker = Executors.newFixedThreadPool(4);
    /**
     * One thread, so single requests run one at a time in submission order.
     */
    private static Executor sSingleGrabberWorker = Executors.newSingleThreadExecutor();

    /**
     * @return a shared pool of four threads for bulk frame grabbing
     */
    public static Executor getBulkGrabberExecutor() {
        return sBulkGrabberWorker;
    }

    /**
     * @return a single-threaded executor for individual frame requests
     */
    public static Executor getSingleGrabberExecutor() {
        return sSingleGrabberWorker;
    }
}
