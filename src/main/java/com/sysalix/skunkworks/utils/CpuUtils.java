/*
 * Keeps CPU cores busy for a given time by spinning a loop until a deadline, either inline on the
 * calling thread or on several pool threads at once.
 */
package com.sysalix.skunkworks.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class CpuUtils {

    /**
     * The deadline is fixed at construction, so any time a task spends queued in the pool counts
     * against its burn time.
     */
    private static class BurnCpuRunnable implements Runnable {
        private final long mDeadline;

        public BurnCpuRunnable(final int milliseconds) {
            mDeadline = System.currentTimeMillis() + milliseconds;
        }

        @Override
        public void run() {
            int j, i = 0;
            // The clock is read only once every 100000 inner iterations, which keeps most of the
            // time in plain arithmetic.
            while (System.currentTimeMillis() < mDeadline) {
                for (j = 0; j < 100000; j++) {
                    i++;
                    i++;
                }
            }
        }
    }

    private int mThreadCount;
    private ExecutorService mThreadPool;

    /**
     * A count outside 1..20 is logged and leaves mThreadCount at 0 with no pool created.
     */
    public CpuUtils(int threadCount) {
        if (threadCount < 1 || threadCount > 20) {
            Logger.apierror("Error (sanity check), less than 1 or more than 20 threads");
        } else {
            mThreadCount = threadCount;
            mThreadPool = Executors.newFixedThreadPool(threadCount);
        }
    }

    public static void burnPowerInline(final int milliseconds) {
        if (milliseconds > 0) {
            new BurnCpuRunnable(milliseconds).run();
        }
    }

    public void burnPowerMultiThread(final int milliseconds) {
        // A single thread burns on the caller and never uses the pool.
        if (mThreadCount == 1) {
            burnPowerInline(milliseconds);
        } else {
            for (int i = 0; i < mThreadCount; i++) {
                mThreadPool.execute(new BurnCpuRunnable(milliseconds));
            }

            try {
                // After shutdown, the executor rejects further tasks, so each instance can queue a
                // multi-thread burn only once.
                mThreadPool.shutdown();
                // Waits at most the burn time plus 100 ms; for example, a 500 ms burn waits up to
                // 600 ms.
                mThreadPool.awaitTermination(milliseconds + 100, TimeUnit.MILLISECONDS);
            } catch (final InterruptedException e) {
                Logger.apierror("Thread waiting interrupted. burning may still be running.");
            }
        }
    }
}
