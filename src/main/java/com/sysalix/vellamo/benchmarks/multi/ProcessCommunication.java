/*
 * Measures inter-process messaging by starting eight services, connecting to Service7 through a
 * ServiceConnector, and timing message bursts sent from pools of 4, 2 and 1 threads. onStart does
 * all the work inside executeNativeTask. It fills mTestResults with timing accumulators and may
 * set mRunTimedOut. onNativeTaskEnded then turns those accumulators into averaged raw data or a
 * failure. The connector's callbacks start the session when the connection comes up and fail the
 * benchmark on a broken connection or a service exception.
 */
package com.sysalix.vellamo.benchmarks.multi;

import android.content.Context;
import android.content.Intent;

import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.vellamo.R;
import com.sysalix.vellamo.benchmarks.AbstractBenchmark;
import com.sysalix.vellamo.benchmarks.multi.ipc.Service0;
import com.sysalix.vellamo.benchmarks.multi.ipc.Service1;
import com.sysalix.vellamo.benchmarks.multi.ipc.Service2;
import com.sysalix.vellamo.benchmarks.multi.ipc.Service3;
import com.sysalix.vellamo.benchmarks.multi.ipc.Service4;
import com.sysalix.vellamo.benchmarks.multi.ipc.Service5;
import com.sysalix.vellamo.benchmarks.multi.ipc.Service6;
import com.sysalix.vellamo.benchmarks.multi.ipc.Service7;
import com.sysalix.vellamo.benchmarks.multi.ipc.ServiceConnector;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class ProcessCommunication extends AbstractMultiBenchmark implements ServiceConnector.Callbacks {
    public static AbstractBenchmark.Identity IDENTITY = new AbstractMultiBenchmark.MultiIdentity() {
        @Override
        public int getLocalizedName() {
            return R.string.b_name_multi_ipc;
        }

        @Override
        public int getDescriptionString() {
            return R.string.bd_name_multi_ipc;
        }

        @Override
        public boolean getRequiresProfiler() {
            return false;
        }

        @Override
        public String[] getNativeLibNames() {
            return null;
        }

        @Override
        public String getMorphAlgorithm() {
            // Each term is weight × factor × constant divided by an average time in ms, so faster
            // runs score higher; for example avgTimeOneWay1 = 50 gives 33 × 0.9421 × 49 / 50 ≈
            // 30.47. The six keys match the "avgTime" + test name + thread count keys written in
            // onNativeTaskEnded for OneWay and TwoWay with 1, 2 and 4 threads.
            return /*weight*  speed  */
                    "(33.0 * 0.9421 *  49.00 * (1.0/r.avgTimeOneWay1)) + "
                            + "(33.0 * 0.9733 * 105.25 * (1.0/r.avgTimeOneWay2)) + "
                            + "(34.0 * 0.9557 * 297.75 * (1.0/r.avgTimeOneWay4)) + "
                            + "(33.0 * 0.6797 * 462.00 * (1.0/r.avgTimeTwoWay1)) + "
                            + "(33.0 * 0.8641 * 479.50 * (1.0/r.avgTimeTwoWay2)) + "
                            + "(34.0 * 0.8571 * 673.75 * (1.0/r.avgTimeTwoWay4))";
        }
    };

    /**
     * One instance is shared by every thread of a phase and by all OUTER_ITER_COUNT phases for its
     * test type and thread count. Each run adds one elapsed time, so mTime / mCount is the mean
     * time per run.
     */
    private abstract class MPCResult implements Runnable {
        /**
         * Sum of elapsed wall-clock milliseconds over all runs; mCount is the number of runs
         * added.
         */
        long mTime = 0;
        int  mCount = 0;
        int mThreadCount = 0;
        String mTestName = "";

        MPCResult(int tc) {
            this.mThreadCount = tc;
        }

        @Override
        public void run() {
            long msgCount;
            long startTime = System.currentTimeMillis();
            long finishTime;
            long timeDiff;

            for(msgCount = 0; msgCount < INNER_ITER_COUNT; msgCount++) {
                sayTestMethod();
            }

            // The sync step sits inside the timed window, so the measured time includes waiting
            // for the messages to be counted and not just sending them.
            postTestSyncMethod();

            finishTime = System.currentTimeMillis();
            timeDiff = finishTime - startTime;

            // With 3 phases of 4 threads, mCount ends at 12 for the 4-thread entry.
            this.addResult(timeDiff);
        }

        protected abstract void sayTestMethod();

        protected abstract void postTestSyncMethod();

        /**
         * Synchronized because several pool threads call this on the same instance at once.
         */
        public synchronized void addResult(long timeDiff) {
            this.mTime += timeDiff;
            this.mCount++;
        }
    }

    private class MPCResultOneWay extends MPCResult {
        MPCResultOneWay(int tc) {
            super(tc);
            mTestName = "OneWay";
        }

        @Override
        protected void sayTestMethod() {
            mServiceConnector.sayOneWay("Q");
        }

        @Override
        protected void postTestSyncMethod() {
            int listCount = 0;
            // Spins on getCount until it reaches mThreadCount × INNER_ITER_COUNT × 8, for example
            // 4 × 200 × 8 = 6400 with four threads. Every thread of the phase waits on the same
            // shared total. The loop also exits when the thread is interrupted, as happens when
            // shutdownNow ends a phase after the watchdog timeout.
            while (listCount < mThreadCount * INNER_ITER_COUNT * 8
                    && !Thread.currentThread().isInterrupted())
            {
                listCount = mServiceConnector.getCount();
            }
        }
    }

    private class MPCResultTwoWay extends MPCResult {
        MPCResultTwoWay(int tc) {
            super(tc);
            mTestName = "TwoWay";
        }

        @Override
        protected void sayTestMethod() {
            mServiceConnector.sayTwoWay("Q");
        }

        /**
         * Nothing to wait for here, so the timed window covers only the sayTwoWay calls.
         */
        @Override
        protected void postTestSyncMethod() {

        }
    }

    private class MPCResultOneMin extends MPCResult {
        MPCResultOneMin(int tc) {
            super(tc);
            mTestName = "OneMin";
        }

        @Override
        protected void sayTestMethod() {
            mServiceConnector.sayMinimal();
        }

        @Override
        protected void postTestSyncMethod() {
            int listCount = 0;
            // Same threshold as OneWay, but this loop ends only when the count reaches it.
            while (listCount < mThreadCount * INNER_ITER_COUNT * 8)
            {
                listCount = mServiceConnector.getCount();
            }
        }
    }

    public ProcessCommunication(Context ctx, String chapterFlavor, String chapterFragrance) {
        super(ctx, chapterFlavor, chapterFragrance);
    }

    @Override
    public String getServiceTag()
    {
        return "MPC";
    }

    @Override
    protected void onStart() {
        // Runs on the task thread started by executeNativeTask. Its completion, or that task's own
        // timeout, leads to onNativeTaskEnded.
        executeNativeTask(new Runnable() {
            public void run()
            {
                Intent i;
                int comp_max = mThreadCounts.length;
                int test_max = mTestTypes.length;

                // All eight services are started, from 7 down to 0, before the connector is
                // created, and only Service7 is bound.
                i = new Intent(mBenchmarksContext, Service7.class);
                mBenchmarksContext.startService(i);

                i = new Intent(mBenchmarksContext, Service6.class);
                mBenchmarksContext.startService(i);

                i = new Intent(mBenchmarksContext, Service5.class);
                mBenchmarksContext.startService(i);

                i = new Intent(mBenchmarksContext, Service4.class);
                mBenchmarksContext.startService(i);

                i = new Intent(mBenchmarksContext, Service3.class);
                mBenchmarksContext.startService(i);

                i = new Intent(mBenchmarksContext, Service2.class);
                mBenchmarksContext.startService(i);

                i = new Intent(mBenchmarksContext, Service1.class);
                mBenchmarksContext.startService(i);

                i = new Intent(mBenchmarksContext, Service0.class);
                mBenchmarksContext.startService(i);

                // This object is the callback target, so onServiceConnected below sends
                // saySessionStarted once the binding completes.
                mServiceConnector = new ServiceConnector(mBenchmarksContext,
                        ProcessCommunication.this);

                mServiceConnector.connectToService(Service7.class);

                // wait for services to be ready
                synchronized (this) {
                    try {
                        this.wait(1000);
                    } catch (InterruptedException e) {

                    }
                }

                // Builds a grid of test types × thread counts, 2 × 3 = 6 accumulators. A type name
                // not matched below is logged and its slot stays null.
                mTestResults = new MPCResult[test_max][];

                for (int t = 0; t < test_max; t++) {
                    mTestResults[t] = new MPCResult[comp_max];
                    for (int tc = 0; tc < comp_max; tc++) {
                        String testType = mTestTypes[t];
                        if (testType.equals("OneMin")) {
                            mTestResults[t][tc] = new MPCResultOneMin(mThreadCounts[tc]);
                        } else if (testType.equals("OneWay")) {
                            mTestResults[t][tc] = new MPCResultOneWay(mThreadCounts[tc]);
                        } else if (testType.equals("TwoWay")) {
                            mTestResults[t][tc] = new MPCResultTwoWay(mThreadCounts[tc]);
                        } else {
                            Logger.error("No test type " + mTestTypes[t]);
                        }
                    }
                }

                // Labeled so a timeout can leave all three loops at once. For each accumulator,
                // OUTER_ITER_COUNT (600 / 200 = 3) phases run. Each phase gets a fresh pool of
                // th_max threads, and the same Runnable is submitted th_max times so every thread
                // runs it once concurrently.
                runs:
                for (MPCResult[] rs : mTestResults) {
                    for (MPCResult r : rs) {
                        int th_max = r.mThreadCount;
                        for (int n = 0; n < OUTER_ITER_COUNT; n++) {
                            mThreadPool = Executors.newFixedThreadPool(th_max);

                            for (int j = 0; j < th_max; j++) {
                                mThreadPool.execute(r);
                            }
                            // shutdown lets the submitted runs finish while refusing new ones,
                            // which awaitTermination below then waits for.
                            mThreadPool.shutdown();

                            try {
                                // Waits at most PHASE_WATCHDOG_TIMEOUT ms; a run still busy after
                                // that is cancelled and the benchmark is marked as failed.
                                if (!mThreadPool.awaitTermination(PHASE_WATCHDOG_TIMEOUT, TimeUnit.MILLISECONDS)) {
                                    // shutdownNow interrupts the remaining runs. The flag makes
                                    // onNativeTaskEnded report failure, and the break skips all
                                    // remaining phases and test types.
                                    mThreadPool.shutdownNow();
                                    mRunTimedOut = true;
                                    break runs;
                                }
                            } catch (InterruptedException e) {
                                // An interrupted wait is only logged, and the loop goes on to the
                                // next phase.
                                Logger.apierror("ProcessCommunication.onStart: thread waiting interrupted.");
                            }
                            // Clears the connector's count between phases; the polling thresholds
                            // above are computed per phase.
                            mServiceConnector.resetCount();
                        }
                    }
                }

                //tell services that session has ended
                try {
                    // Errors while ending the session or disconnecting are only logged and do not
                    // fail the benchmark.
                    mServiceConnector.saySessionEnded();
                    mServiceConnector.disconnectFromService();
                } catch (Exception e) {
                    Logger.apiException(e, e.getMessage());
                }
            }
        });
    }

    @Override
    public void onDelete() {
        // Stops all eight services started in onStart before the base class cleanup.
        Intent service7 = new Intent(mBenchmarksContext, Service7.class);
        mBenchmarksContext.stopService(service7);

        Intent service6 = new Intent(mBenchmarksContext, Service6.class);
        mBenchmarksContext.stopService(service6);

        Intent service5 = new Intent(mBenchmarksContext, Service5.class);
        mBenchmarksContext.stopService(service5);

        Intent service4 = new Intent(mBenchmarksContext, Service4.class);
        mBenchmarksContext.stopService(service4);

        Intent service3 = new Intent(mBenchmarksContext, Service3.class);
        mBenchmarksContext.stopService(service3);

        Intent service2 = new Intent(mBenchmarksContext, Service2.class);
        mBenchmarksContext.stopService(service2);

        Intent service1 = new Intent(mBenchmarksContext, Service1.class);
        mBenchmarksContext.stopService(service1);

        Intent service0 = new Intent(mBenchmarksContext, Service0.class);
        mBenchmarksContext.stopService(service0);

        super.onDelete();
    }

    @Override
    protected void onNativeTaskEnded(boolean timedOut) {
        // Either the task's own timeout or a phase watchdog timeout fails the run with code 12,
        // and no averages are stored.
        if(timedOut || mRunTimedOut) {
            multiBenchFailed(12, "Error during IPC testing");
        }
        else {
            // Stores the total message-loop count per thread, 600.
            mResult.setRawData("iter", (double) ITER_COUNT);
            for (MPCResult[] rs : mTestResults) {
                for (MPCResult r : rs) {
                    int th_max = r.mThreadCount;
                    // Keys look like "avgTimeOneWay4". mTime / mCount is long division, so
                    // fractions are dropped: 12 runs totalling 1000 ms give 83. An accumulator
                    // with no runs stores 0.0.
                    mResult.setRawData("avgTime" + r.mTestName + th_max, ((r.mCount > 0) ? (r.mTime / r.mCount) : 0.0));
                }
            }

            multiBenchEnded();
        }
    }

    @Override
    public void onServiceConnected() {
        mServiceConnector.saySessionStarted();
    }
    @Override
    public void onServiceConnectionBroken() {
        multiBenchFailed(30, "Connection error during IPC testing");
    }
    @Override
    public void onServiceException(Exception e) {
        Logger.apierror("ProcessCommunication.onServiceException: " + e.getMessage());

        multiBenchFailed(30, "Error during IPC testing");
    }

    private static final boolean DEBUG_SEQUENCE = false;
    private ExecutorService mThreadPool;
    /**
     * Volatile because it is written on the task thread and read in onNativeTaskEnded.
     */
    private volatile boolean mRunTimedOut = false;
    private MPCResult[][] mTestResults;
    private ServiceConnector mServiceConnector;
    private static final int ITER_COUNT = 600;
    private static final int INNER_ITER_COUNT = 200;
    /**
     * 600 / 200 = 3 phases per accumulator.
     */
    private static final int OUTER_ITER_COUNT = ITER_COUNT / INNER_ITER_COUNT;
    /**
     * Thread counts in run order; each also sets the polling threshold and the key suffix.
     */
    private static final int[] mThreadCounts = {4, 2, 1};
    private static final String[] mTestTypes = {"OneWay", "TwoWay"};
    /**
     * Per-phase limit in milliseconds passed to awaitTermination.
     */
    private static final int PHASE_WATCHDOG_TIMEOUT = 10000;
}
