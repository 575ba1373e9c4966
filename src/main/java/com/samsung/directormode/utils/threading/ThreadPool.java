package com.samsung.directormode.utils.threading;

import android.os.Process;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs {@link Job jobs} on background threads and hands each finished {@link Future} to its
 * {@link FutureListener}.
 */
public class ThreadPool
{

    /**
     * A unit of work; it should look at {@link JobContext#isCancelled()} and return early.
     */
    public interface Job<T>
    {
        T run(JobContext jc);
    }

    public interface JobContext
    {
        boolean isCancelled();
    }

    /**
     * Last in, first out: the most recently submitted job is the next to run, so the frames asked
     * for last (the ones on screen now) load before older requests.
     */
    public static class WorkStack extends LinkedBlockingDeque<Runnable>
    {

        @Override
        public boolean offer(Runnable r)
        {
            return offerFirst(r);
        }

    }

    private static final long KEEP_ALIVE_SECONDS = 10;

    private final ThreadPoolExecutor mExecutor;

    /**
     * With an unbounded queue such as {@link WorkStack} the pool keeps initPoolSize threads and
     * never grows towards maxPoolSize.
     */
    public ThreadPool(int initPoolSize, int maxPoolSize, WorkStack workQueue)
    {
        mExecutor = new ThreadPoolExecutor(initPoolSize, maxPoolSize, KEEP_ALIVE_SECONDS,
                TimeUnit.SECONDS, workQueue, new PriorityThreadFactory("thread-pool",
                        Process.THREAD_PRIORITY_BACKGROUND));
    }

    public <T> Future<T> submit(Job<T> job, FutureListener<T> listener)
    {
        Worker<T> worker = new Worker<T>(job, listener);
        mExecutor.execute(worker);
        return worker;
    }

    private static class Worker<T> implements Runnable, Future<T>, JobContext
    {

        private final Job<T> mJob;
        private final FutureListener<T> mListener;
        private volatile boolean mIsCancelled;
        private boolean mIsDone;
        private T mResult;

        public Worker(Job<T> job, FutureListener<T> listener)
        {
            mJob = job;
            mListener = listener;
        }

        @Override
        public void run()
        {
            T result = null;
            try
            {
                result = mJob.run(this);
            }
            finally
            {
                synchronized (this)
                {
                    mResult = result;
                    mIsDone = true;
                    notifyAll();
                }
            }
            if (mListener != null)
            {
                mListener.onFutureDone(this);
            }
        }

        @Override
        public synchronized T get()
        {
            while (!mIsDone)
            {
                try
                {
                    wait();
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
            return mResult;
        }

        @Override
        public boolean isCancelled()
        {
            return mIsCancelled;
        }

        @Override
        public void cancel()
        {
            mIsCancelled = true;
        }

    }
}
