package com.samsung.directormode.utils.threading;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates a {@link Thread thread} prioritized as given with the
 * {@link #PriorityThreadFactory(String, int) creation options}.
 */
public class PriorityThreadFactory implements ThreadFactory
{

    // The name of the threads
    private final String mName;
    // The priority of the threads
    private final int mPriority;
    // The inner counter to set unique names for the threads
    private final AtomicInteger mNumber = new AtomicInteger();

    /**
     * Creates new thread factory defined by name and priority.
     *
     * @param name the name/prefix of the threads created by this factory
     * @param priority the priority of the threads created by this factory
     */
    public PriorityThreadFactory(String name, int priority)
    {
        mName = name;
        mPriority = priority;
    }

    /**
     * Creates new thread ready to go.
     *
     * @see java.util.concurrent.ThreadFactory#newThread(java.lang.Runnable)
     */
    @Override
    public Thread newThread(Runnable r)
    {
        // Names run name-0, name-1, and so on; the atomic counter keeps them unique when threads
        // are created concurrently.
        return new Thread(r, mName + '-' + mNumber.getAndIncrement())
        {
            @Override
            public void run()
            {
                // The priority is set inside the new thread because setThreadPriority applies to
                // the calling thread; in newThread it would change the caller.
                android.os.Process.setThreadPriority(mPriority);
                super.run();
            }

        };
    }
}
