package com.samsung.directormode.utils.threading;

/**
 * The pending result of a job submitted to a {@link ThreadPool}.
 */
public interface Future<T>
{

    /**
     * Waits until the job has run and returns its result.
     */
    T get();

    boolean isCancelled();

    /**
     * Asks the job to stop; a job sees this through {@link ThreadPool.JobContext#isCancelled()}.
     * The listener is still called once the job has run.
     */
    void cancel();

}
