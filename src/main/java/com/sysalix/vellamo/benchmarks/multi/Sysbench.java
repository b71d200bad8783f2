/*
 * Runs two native "threadbench" tests, Launch and Finepar, on one task thread at native thread
 * priority 1. Launch returns its float array directly. Finepar's results are fetched by a separate
 * native call once the task has ended. onNativeTaskEnded checks each array's length and stores
 * status and per-size values as "Launch_…" and "Finepar_…" raw data keys. It also derives
 * zzzFinepar_VALID, which the score expression uses to switch the Finepar terms on or off.
 */
package com.sysalix.vellamo.benchmarks.multi;

import android.content.Context;
import android.os.Build;

import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.vellamo.R;
import com.sysalix.vellamo.benchmarks.AbstractBenchmark;

public class Sysbench extends AbstractMultiBenchmark {
    public static AbstractBenchmark.Identity IDENTITY = new AbstractMultiBenchmark.MultiIdentity() {
        @Override
        public int getLocalizedName() {
            return R.string.b_name_multi_sysbench;
        }

        @Override
        public int getDescriptionString() {
            return R.string.bd_name_multi_sysbench;
        }

        @Override
        public boolean getRequiresProfiler() {
            return true;
        }

        @Override
        public int getNativeThreadPriority() {
            return 1;
        }

        @Override
        public String[] getNativeLibNames() {
            return new String[] {"threadbench"};
        }

        @Override
        public String getMorphAlgorithm() {
            // The Launch part sums the serial-to-parallel time ratio, clamped at 0, over the eight
            // loop sizes; a ratio of 2.0 everywhere gives 50 × 0.09255 × 16 ≈ 74.04. Each Finepar
            // term is multiplied by zzzFinepar_VALID (1 or 0) and uses only T100M values. For
            // example, TIME 1.2 with IDEALTIME 1.0 gives 0.5 − 0.1667 = 0.3333, worth about 39.21.
            return /*weight*  speed  */
                      "50.0 * 0.09255 * (" +
                      "    Math.max(r.Launch_0001k_SER_TIME / r.Launch_0001k_PAR_TIME, 0) + " +
                      "    Math.max(r.Launch_0004k_SER_TIME / r.Launch_0004k_PAR_TIME, 0) + " +
                      "    Math.max(r.Launch_0016k_SER_TIME / r.Launch_0016k_PAR_TIME, 0) + " +
                      "    Math.max(r.Launch_0064k_SER_TIME / r.Launch_0064k_PAR_TIME, 0) + " +
                      "    Math.max(r.Launch_0128k_SER_TIME / r.Launch_0128k_PAR_TIME, 0) + " +
                      "    Math.max(r.Launch_0256k_SER_TIME / r.Launch_0256k_PAR_TIME, 0) + " +
                      "    Math.max(r.Launch_1024k_SER_TIME / r.Launch_1024k_PAR_TIME, 0) + " +
                      "    Math.max(r.Launch_4096k_SER_TIME / r.Launch_4096k_PAR_TIME, 0))" +
                    " + " +
                    "(r.zzzFinepar_VALID * 50.0 * 2.3526 * Math.max(0.5 - Math.max(r.Finepar_T100M_TIME - r.Finepar_T100M_IDEALTIME, 0)/r.Finepar_T100M_TIME, 0))" +
                    " + " +
                    "(r.zzzFinepar_VALID * 50.0 * 5.6389 * Math.max(r.Finepar_T100M_WORKCYCLES / r.Finepar_T100M_WORKANDSLEEPCYCLES - 0.5, 0))" +
                   " + (r.zzzFinepar_VALID * 50.0 * 27.8814 * 1.0 / (r.Finepar_T100M_WORKCYCLES * 10 / r.Finepar_N_CORES))";
        }

    };

    public Sysbench(Context ctx, String chapterFlavor, String chapterFragrance) {
        super(ctx, chapterFlavor, chapterFragrance);
    }

    @Override
    protected void onStart() {
        executeNativeTask(new Runnable() {
            public void run() {
                // Both native calls run one after the other on the same task thread, so a task
                // timeout covers their combined time.
                if (mEnableLaunch) {
                    mLaunchNativeResults = sysbenchLaunchExecute();
                }

                if (mEnableFinepar) {
                    sysbenchFineparExecute();
                }
            }
        });
    }

    @Override
    protected void onNativeTaskEnded(boolean timedOut) {
        if(timedOut) {
            multiBenchFailed(12, "Native Error");
        }
        else
        {
            if (mEnableLaunch) {
                // Expected length is 2 status entries + 2 result types × 8 loop sizes = 18.
                if (mLaunchNativeResults == null || mLaunchNativeResults.length != mNumLaunchResults) {
                    Logger.apierror("Invalid results for " + getBenchmarkId());
                    multiBenchFailed(12, "Invalid Results for Launch");
                    return;
                } else {
                    for (int statusTypesIndex = 0; statusTypesIndex < mLaunchStatusResults.length; statusTypesIndex++) {
                        String statusKey;

                        // Keys become "Launch_N_CORES" and "zzzLaunch_ERRNO".
                        statusKey = "Launch_" + mLaunchStatusResults[statusTypesIndex];
                        if (mLaunchStatusResults[statusTypesIndex].equals("ERRNO")) {
                            statusKey = "zzz" + statusKey;
                        }
                        mResult.setRawData(statusKey, mLaunchNativeResults[statusTypesIndex]);
                    }

                    // The index is 2 + 2 × loops + rind; 0064k (loops 3) PAR_TIME (rind 1) reads
                    // index 9 into "Launch_0064k_PAR_TIME".
                    for (int loops = 0; loops < mLaunchNLoops.length; loops++) {
                        for (int rind = 0; rind < mLaunchResultTypes.length; rind++) {
                            mResult.setRawData("Launch_" + mLaunchNLoops[loops] + "_" +
                                            mLaunchResultTypes[rind],
                                    mLaunchNativeResults[mLaunchStatusResults.length +
                                            (mLaunchResultTypes.length * loops + rind)]);
                        }
                    }
                }
            }

            if (mEnableFinepar) {
                // Fetched here rather than in onStart because sysbenchFineparExecute returns
                // nothing; this second native call supplies its results.
                mFineparNativeResults = sysbenchFineparResults();
                // Expected length is 2 + 4 result types × 2 task sizes = 10. On failure, the
                // Launch data already stored is kept, but multiBenchEnded is not reached.
                if (mFineparNativeResults == null || mFineparNativeResults.length != mNumFineparResults) {
                    Logger.apierror("Invalid results for " + getBenchmarkId());
                    multiBenchFailed(12, "Invalid Results for Finepar");
                    return;
                } else {
                    for (int statusTypesIndex = 0; statusTypesIndex < mFineparStatusResults.length; statusTypesIndex++) {
                        String statusKey;

                        statusKey = "Finepar_" + mFineparStatusResults[statusTypesIndex];
                        if (mFineparStatusResults[statusTypesIndex].equals("ERRNO")) {
                            statusKey = "zzz" + statusKey;
                        }
                        mResult.setRawData(statusKey, mFineparNativeResults[statusTypesIndex]);
                    }
                    // The index is 2 + 4 × fs + rind; 100M (fs 1) WORKCYCLES (rind 2) reads index
                    // 8 into "Finepar_T100M_WORKCYCLES".
                    for (int fs = 0; fs < mFineparTaskSizes.length; fs++) {
                        for (int rind = 0; rind < mFineparResultTypes.length; rind++) {
                            mResult.setRawData("Finepar_T" + mFineparTaskSizes[fs] + "_" +
                                            mFineparResultTypes[rind],
                                    mFineparNativeResults[mFineparStatusResults.length +
                                            (mFineparResultTypes.length * fs + rind)]);
                        }
                    }

                    // Both values are divisors in the score expression, so a non-positive value
                    // fails the run before zzzFinepar_VALID is ever set.
                    if (mResult.getRawData("Finepar_T100M_WORKCYCLES") <= 0 || mResult.getRawData("Finepar_T100M_WORKANDSLEEPCYCLES") <= 0) {
                        Logger.apierror("Missing frequency information for " + getBenchmarkId());
                        multiBenchFailed(12, "No Core Frequency Information");
                        return;
                    } else {
                        // Starts valid; the ERRNO check below may clear it.
                        mResult.setRawData("zzzFinepar_VALID", 1.0);

                        for (int statusTypesIndex = 0; statusTypesIndex < mFineparStatusResults.length; statusTypesIndex++) {
                            // The ERRNO float is cast to int and tested against the
                            // ERROR_INVALID_SCORE bit. If the bit is set, the Finepar score terms
                            // drop to zero. On SDK_INT above 21 the run is also failed with code
                            // 15, while on 21 or below it still ends normally.
                            if(mFineparStatusResults[statusTypesIndex].equals("ERRNO") &&
                                ((int)(mFineparNativeResults[statusTypesIndex]) &
                                        AbstractMultiBenchmark.ERROR_CODES.ERROR_INVALID_SCORE.code) > 0) {
                                mResult.setRawData("zzzFinepar_VALID", 0.0);
                                Logger.apierror("Invalid score for " + getBenchmarkId());

                                if(Build.VERSION.SDK_INT > 21)
                                {
                                    multiBenchFailed(15,
                                            "Issue with Finepar: Invalid CPU mode");
                                    return;
                                }
                            }
                        }
                    }
                }
            }

            // Reached only when no check above has returned early.
            multiBenchEnded();
        }
    }

    @Override
    protected void dumpMultiProfilerDataAndEvents(String profilerDataFilePath, String profilerEventsFilePath) {
        sysbenchDumpProfilerDataAndEvents(profilerDataFilePath, profilerEventsFilePath);
    }

    private static final boolean mEnableLaunch = true;
    private static final boolean mEnableFinepar = true;

    private static final String[] mLaunchStatusResults = {"ERRNO", "N_CORES"};
    private static final String[] mLaunchResultTypes = {"SER_TIME", "PAR_TIME"};
    private static final String[] mLaunchNLoops = {"0001k", "0004k", "0016k", "0064k", "0128k",
                                                   "0256k", "1024k", "4096k"};
    /**
     * 2 + 2 × 8 = 18 slots.
     */
    private static final int mNumLaunchResults = mLaunchStatusResults.length +
                                                  mLaunchResultTypes.length * mLaunchNLoops.length;

    private static final String[] mFineparStatusResults = {"ERRNO", "N_CORES"};
    private static final String[] mFineparResultTypes = {"IDEALTIME", "TIME", "WORKCYCLES",
                                                         "WORKANDSLEEPCYCLES"};
    private static final String[] mFineparTaskSizes = {"40M", "100M"};
    /**
     * 2 + 4 × 2 = 10 slots.
     */
    private static final int mNumFineparResults = mFineparStatusResults.length +
                                                  mFineparResultTypes.length * mFineparTaskSizes.length;


    private float[] mLaunchNativeResults = null;
    private float[] mFineparNativeResults = null;

    private static native float[] sysbenchLaunchExecute();
    private static native void sysbenchFineparExecute();
    private static native float[] sysbenchFineparResults();

    public static native void sysbenchDumpProfilerDataAndEvents(String profilerDataFilePath,
                                                                String profilerEventsFilePath);
}
