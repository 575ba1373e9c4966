/*
 * Checks a ThreadPool made with (1, 1, WorkStack) in two ways. Jobs queued behind a busy one run
 * newest first, and each result reaches its FutureListener. A job cancelled before it runs sees
 * the cancellation, and its listener still gets a cancelled future that yields null. In both tests
 * blocker occupies the pool's thread on a latch until the later jobs are submitted. The test
 * thread then waits, with a five-second limit, on a second latch that the listeners count down.
 * The lists are synchronized because jobs and listeners may fill them from a thread other than the
 * test's.
 */
package com.samsung.directormode.utils.threading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ThreadPoolTest {

    /** Names itself when it runs; null when it finds itself cancelled, as FrameCacher's request does. */
    private static ThreadPool.Job<String> job(final String name, final List<String> ran) {
        return new ThreadPool.Job<String>() {
            @Override
            public String run(ThreadPool.JobContext jc) {
                // Checking before recording means a job cancelled before it runs never appears in
                // ran.
                if (jc.isCancelled()) {
                    return null;
                }
                ran.add(name);
                return name;
            }
        };
    }

    /** Holds the pool's one thread until released, so that the jobs after it wait in the queue. */
    private static ThreadPool.Job<String> blocker(final CountDownLatch release) {
        return new ThreadPool.Job<String>() {
            @Override
            public String run(ThreadPool.JobContext jc) {
                try {
                    release.await();
                } catch (InterruptedException e) {
                    // run declares no checked exception here, so the interrupt is rethrown
                    // unchecked.
                    throw new RuntimeException(e);
                }
                return null;
            }
        };
    }

    @Test
    public void waitingJobsRunNewestFirstAndHandTheirResultToTheListener() throws Exception {
        ThreadPool pool = new ThreadPool(1, 1, new ThreadPool.WorkStack());
        CountDownLatch release = new CountDownLatch(1);
        final List<String> ran = Collections.synchronizedList(new ArrayList<String>());
        final List<String> results = Collections.synchronizedList(new ArrayList<String>());
        // Three, one per listened job; the blocker is submitted with a null listener and counts
        // nothing.
        final CountDownLatch done = new CountDownLatch(3);
        FutureListener<String> listener = new FutureListener<String>() {
            @Override
            public void onFutureDone(Future<String> future) {
                results.add(future.get());
                done.countDown();
            }
        };
        pool.submit(blocker(release), null);
        pool.submit(job("first", ran), listener);
        pool.submit(job("second", ran), listener);
        pool.submit(job("third", ran), listener);
        release.countDown();

        assertTrue(done.await(5, TimeUnit.SECONDS));
        // The stack receives first, second and third while the thread is held, and hands them back
        // from the top: third, second, first.
        assertEquals(List.of("third", "second", "first"), ran);
        // Each listener receives its own job's returned name, in the same order the jobs ran.
        assertEquals(ran, results);
    }

    @Test
    public void aCancelledJobSeesItAndItsListenerIsToldSo() throws Exception {
        ThreadPool pool = new ThreadPool(1, 1, new ThreadPool.WorkStack());
        CountDownLatch release = new CountDownLatch(1);
        List<String> ran = Collections.synchronizedList(new ArrayList<String>());
        final List<Future<String>> finished = Collections.synchronizedList(new ArrayList<Future<String>>());
        final CountDownLatch done = new CountDownLatch(1);
        pool.submit(blocker(release), null);
        Future<String> future = pool.submit(job("frame", ran), new FutureListener<String>() {
            @Override
            public void onFutureDone(Future<String> f) {
                finished.add(f);
                done.countDown();
            }
        });
        assertFalse(future.isCancelled());
        // Cancelled before the blocker is released, so the job has not yet had a chance to run.
        future.cancel();
        release.countDown();

        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertTrue(ran.isEmpty());
        assertTrue(finished.get(0).isCancelled());
        assertNull(finished.get(0).get());
    }
}
