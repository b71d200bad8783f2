/*
 * Drives four native test groups (mutex, barrier, corememlat, atomics) and turns the float arrays
 * they return into named raw results. onStart runs them one after another inside a single runnable
 * handed to executeNativeTask, and each array goes into its own field. onNativeTaskEnded validates
 * and unpacks those fields in the same order and fails the run at the first bad section. Each
 * section's layout is fixed by its String tables: status slots first, then values indexed by test
 * type, thread count and result type. The identity's formula reads keys produced here, and
 * profiler output is dumped through a native call.
 */
package com.sysalix.vellamo.benchmarks.multi;

import android.content.Context;

import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.vellamo.R;
import com.sysalix.vellamo.benchmarks.AbstractBenchmark;

public class Membench extends AbstractMultiBenchmark {
    public static AbstractBenchmark.Identity IDENTITY = new MultiIdentity() {
        public int getLocalizedName() {
            return R.string.b_name_multi_membench;
        }

        public int getDescriptionString() {
            return R.string.bd_name_multi_membench;
        }
        @Override
        public boolean getRequiresProfiler() {
            return true;
        }
        @Override
        public String getMorphAlgorithm() {
            // Each r.NAME term names a raw-data key written in onNativeTaskEnded, such as
            // Mutex_lock_TN_THROUGHPUT or Mutex_N_CORES. Mutex and barrier terms divide TN
            // throughput by T1 throughput or by the none baseline, and atomics terms take the
            // reciprocal of keys such as Atomics_CAS_T1. Atomics_dmb and the TN atomics keys are
            // recorded but not referenced here.
            return "" +
            "(8.3333 * 0.000003224 * (r.Mutex_lock_TN_THROUGHPUT)) + " +
            "(8.3333 * 3.037491292 * (r.Mutex_lock_TN_THROUGHPUT/r.Mutex_lock_T1_THROUGHPUT)) + " +
            "(8.3333 * 2.363863149 * r.Mutex_N_CORES * (r.Mutex_lock_TN_THROUGHPUT/r.Mutex_none_TN_THROUGHPUT)) + " +
            "(8.3333 * 0.000001212 * (r.Mutex_trylock_TN_THROUGHPUT)) + " +
            "(8.3333 * 1.117418495 * (r.Mutex_trylock_TN_THROUGHPUT/r.Mutex_trylock_T1_THROUGHPUT)) + " +
            "(8.3333 * 0.9980223079 * r.Mutex_N_CORES * (r.Mutex_trylock_TN_THROUGHPUT/r.Mutex_none_TN_THROUGHPUT)) + " +
            "(8.3333 * 0.0000008813 * (r.Barrier_spin_TN_THROUGHPUT)) + " +
            "(8.3333 * 0.7800632916 * (r.Barrier_spin_TN_THROUGHPUT/r.Barrier_spin_T1_THROUGHPUT)) + " +
            "(8.3333 * 0.6979982884 * r.Barrier_N_CORES * (r.Barrier_spin_TN_THROUGHPUT/r.Barrier_none_TN_THROUGHPUT)) + " +
            "(8.3333 * 0.0000067389 * (r.Barrier_cond_TN_THROUGHPUT)) + " +
            "(8.3333 * 3.7098787697 * (r.Barrier_cond_TN_THROUGHPUT/r.Barrier_cond_T1_THROUGHPUT)) + " +
            "(8.3333 * 4.7986844707* r.Barrier_N_CORES * (r.Barrier_cond_TN_THROUGHPUT/r.Barrier_none_TN_THROUGHPUT)) + " +
            "(50.0 * 0.0000008984 * r.Corememlat_TN_THROUGHPUT) + " +
            "( 4.16666 *  0.5374 *  49.8319 * (1.0/r.Atomics_CAS_T1) ) + " +
            "( 4.16666 *  0.6938 *  72.1807 * (1.0/r.Atomics_CAS_T2) ) + " +
            "( 4.16666 *  0.8859 *  74.8444 * (1.0/r.Atomics_CAS_T4) ) + " +
            "( 4.16666 *  0.7259 * 137.8876 * (1.0/r.Atomics_CAS_T8) ) + " +
            "( 4.16666 * 0.4908 *   51.5635 * (1.0/r.Atomics_swap_T1) ) + " +
            "( 4.16666 * 0.5103 *  160.2778 * (1.0/r.Atomics_swap_T2) ) + " +
            "( 4.16666 * 0.5459 *  283.6736 * (1.0/r.Atomics_swap_T4) ) + " +
            "( 4.16666 * 0.2655 * 1022.6987 * (1.0/r.Atomics_swap_T8) ) + " +
            "( 4.16666 * 0.2898 *  45.1769 * (1.0/r.Atomics_inc_T1) ) + " +
            "( 4.16666 * 0.3013 *  97.2539 * (1.0/r.Atomics_inc_T2) ) + " +
            "( 4.16666 * 0.2218 * 204.3902 * (1.0/r.Atomics_inc_T4) ) + " +
            "( 4.16666 * 0.0873 * 433.0066 * (1.0/r.Atomics_inc_T8) )";
        }
        @Override
        public String[] getNativeLibNames() {
            return new String[] { "threadbench", "atomics"};
        }
    };

    private static final boolean mEnableMutex = true;
    /**
     * The status values occupy the first slots of the mutex array: ERRNO at index 0 and N_CORES at
     * index 1.
     */
    private static final String[] mMutexStatusResults = { "ERRNO", "N_CORES" };
    private static final String[] mMutexTestTypes     = { "none", "lock", "trylock" };
    private static final String[] mMutexThreadCounts  = { "1", "N"        };
    private static final String[] mMutexResultTypes   = { "LATENCY", "THROUGHPUT" };

    /**
     * 2 status slots + 2*2*3 values = 14 floats; onNativeTaskEnded rejects a mutex array of any
     * other length.
     */
    private static final int mNumMutexResults =
        mMutexStatusResults.length +
        (mMutexResultTypes.length*mMutexThreadCounts.length*mMutexTestTypes.length);

    /**
     * Set by the runnable from onStart and read in onNativeTaskEnded; the barrier, corememlat and
     * atomics fields work the same way.
     */
    private float[] mMutexNativeResults = null;

    private static final boolean mEnableBarrier = true;
    private static final String[] mBarrierStatusResults = { "ERRNO", "N_CORES" };
    private static final String[] mBarrierTestTypes     = { "none", "spin", "cond" };
    private static final String[] mBarrierThreadCounts  = { "1", "N"        };
    private static final String[] mBarrierResultTypes   = { "LATENCY", "THROUGHPUT" };

    /**
     * Same shape as mutex: 2 + 2*2*3 = 14 floats.
     */
    private static final int mNumBarrierResults =
        mBarrierStatusResults.length +
        (mBarrierResultTypes.length*mBarrierThreadCounts.length*mBarrierTestTypes.length);

    private float[] mBarrierNativeResults = null;

    private static final boolean mEnableCorememlat = true;
    private static final String[] mCorememlatStatusResults = { "ERRNO", "N_CORES" };
    private static final String[] mCorememlatResultTypes   = { "LATENCY", "THROUGHPUT" };
    private static final String[] mCorememlatThreadCounts  = { "N" };

    /**
     * 2 status slots + 2*1 values = 4 floats; with the single thread count N, THROUGHPUT sits at
     * index 2 + 2*0 + 1 = 3.
     */
    private static final int mNumCorememlatResults =
        mCorememlatStatusResults.length +
        (mCorememlatResultTypes.length*mCorememlatThreadCounts.length);

    private float[] mCorememlatNativeResults = null;

    private static final boolean mEnableAtomics = true;
    private static final String[] mAtomicsStatusTypes = { "ERRNO" };
    /**
     * Value slots that follow ERRNO in each atomics row. The empty suffix produces the bare key,
     * such as Atomics_CAS_T1, and only that slot is recorded.
     */
    private static final String[] mAtomicsResultTypes = { "", "_AVG", "_STDDEV", "_MIN", "_MAX" };
    /**
     * A count of 0 asks the native side for the CPU count and is written as the label N in keys.
     */
    private static final int[]    mAtomicsThreadCounts = { 1, 2, 4, 8, 0 };
    /**
     * Paired by index with mAtomicsTestCmds. onStart loops over the commands and onNativeTaskEnded
     * over these names, and both use testNum = iTest * 5 + iThreadCount, so the two arrays must
     * keep the same length and order.
     */
    private static final String[] mAtomicsTestType = {"Atomics_CAS",
                                                      "Atomics_inc",
                                                      "Atomics_swap",
                                                      "Atomics_dmb"};
    private static final String[] mAtomicsTestCmds = {"atomic-CAS-gcc-intrinsic",
                                                      "atomic-inc-gcc-intrinsic",
                                                      "atomic-swap-gcc-intrinsic",
                                                      "dmb"};
    /**
     * 1 status slot + 5 value slots = 6 floats per atomics run.
     */
    private static final int mAtomicsNumResultsPerTest =
        (mAtomicsStatusTypes.length + mAtomicsResultTypes.length);
    private static final int mAtomicsNumTrials = 3;
    private static final int mAtomicsNumTasks = 6563600;

    /**
     * Holds one row per command and thread count, 4 * 5 = 20 rows in all, with row index iTestCmd
     * * 5 + iThreadCount.
     */
    private float[][] mAtomicsNativeResults = null;

/////////////////////////////////////////////////////////////////////////////////////////////////
// Public API

    public Membench(Context ctx, String chapterFlavor, String chapterFragrance) {
        super(ctx, chapterFlavor, chapterFragrance);
    }

/////////////////////////////////////////////////////////////////////////////////////////////////
// Helpers

    protected void onStart() {
        this.executeNativeTask(new Runnable() {
            public void run() {
                mMutexNativeResults = membenchMutexExecute();
                mBarrierNativeResults = membenchBarrierExecute();
                mCorememlatNativeResults = membenchCorememlatExecute();

                // Each row comes from a separate native call with 3 trials of 6563600 tasks. For
                // example, swap with 8 threads is row 2*5 + 3 = 13.
                mAtomicsNativeResults = new float[mAtomicsTestCmds.length * mAtomicsThreadCounts.length][];
                for (int iTestCmd=0; iTestCmd<mAtomicsTestCmds.length; iTestCmd++) {
                    for (int iThreadCount=0; iThreadCount<mAtomicsThreadCounts.length; iThreadCount++) {
                        int testNum = iTestCmd * mAtomicsThreadCounts.length + iThreadCount;
                        mAtomicsNativeResults[testNum] =
                            membenchAtomicsExecute(mAtomicsThreadCounts[iThreadCount],
                                                   mAtomicsNumTrials,
                                                   mAtomicsNumTasks,
                                                   mAtomicsTestCmds[iTestCmd],
                                                   true);
                    }
                }
            }
        });
    }

    protected void onNativeTaskEnded(boolean error) {
        // A native error fails the run before any key is recorded.
        if (error) {
            multiBenchFailed(12, "Native Error");
            return;
        }


        // Sections are checked and recorded in the order mutex, barrier, corememlat, atomics. When
        // a later section fails, the earlier sections' raw data has already been set on mResult.
        if (mMutexNativeResults == null ||
            mMutexNativeResults.length != mNumMutexResults) {
            Logger.apierror("Invalid results for " + getBenchmarkId());
            multiBenchFailed(12, "Invalid Results for Mutex");
            return;
        }

        // Produces zzzMutex_ERRNO and Mutex_N_CORES; the formula reads the second of these.
        for (int iStatus = 0; iStatus < mMutexStatusResults.length; iStatus++) {
            String statusKey = "Mutex_" + mMutexStatusResults[iStatus];
            // Sort lexographically after other data points
            if (mMutexStatusResults[iStatus].equals("ERRNO")) {
                statusKey = "zzz" + statusKey;
            }
            mResult.setRawData(statusKey, mMutexNativeResults[iStatus]);
        }


        for (int iTestType = 0; iTestType < mMutexTestTypes.length; iTestType++) {
            for (int iThreadCount = 0; iThreadCount < mMutexThreadCounts.length; iThreadCount++) {
                for (int iResultType = 0; iResultType < mMutexResultTypes.length; iResultType++) {
                    // Only THROUGHPUT entries are recorded; LATENCY slots are skipped but still
                    // take up positions in the array.
                    if (mMutexResultTypes[iResultType].equals("THROUGHPUT")) {
                        // Index = 2 + 4*iTestType + 2*iThreadCount + iResultType. For example,
                        // lock, N, THROUGHPUT gives 2 + 4 + 2 + 1 = 9, stored as
                        // Mutex_lock_TN_THROUGHPUT.
                        int resultIndex = mMutexStatusResults.length +
                                          mMutexThreadCounts.length*iTestType*mMutexResultTypes.length +
                                          mMutexResultTypes.length*iThreadCount + iResultType;
                        mResult.setRawData("Mutex_" + mMutexTestTypes[iTestType] +
                                           "_T" + mMutexThreadCounts[iThreadCount] +
                                           "_" + mMutexResultTypes[iResultType],
                                           mMutexNativeResults[resultIndex]);
                    }
                }
            }
        }

        if (mBarrierNativeResults == null ||
            mBarrierNativeResults.length != mNumBarrierResults) {
            Logger.apierror("Invalid results for " + getBenchmarkId());
            multiBenchFailed(12, "Invalid Results for Barrier");
            return;
        }

        for (int iStatus = 0; iStatus < mBarrierStatusResults.length; iStatus++) {
            String statusKey = "Barrier_" + mBarrierStatusResults[iStatus];
            // Sort lexographically after other data points
            if (mBarrierStatusResults[iStatus].equals("ERRNO")) {
                statusKey = "zzz" + statusKey;
            }
            mResult.setRawData(statusKey, mBarrierNativeResults[iStatus]);
        }

        for (int iTestType = 0; iTestType < mBarrierTestTypes.length; iTestType++) {
            for (int iThreadCount = 0; iThreadCount < mBarrierThreadCounts.length; iThreadCount++) {
                for (int iResultType = 0; iResultType < mBarrierResultTypes.length; iResultType++) {
                    if (mBarrierResultTypes[iResultType].equals("THROUGHPUT")) {
                        // Same formula as mutex. For example, cond, 1, THROUGHPUT gives 2 + 8 + 0
                        // + 1 = 11, stored as Barrier_cond_T1_THROUGHPUT.
                        int resultIndex = mBarrierStatusResults.length +
                                          mBarrierThreadCounts.length*iTestType*mBarrierResultTypes.length +
                                          mBarrierResultTypes.length*iThreadCount + iResultType;
                        mResult.setRawData("Barrier_" + mBarrierTestTypes[iTestType] +
                                           "_T" + mBarrierThreadCounts[iThreadCount] +
                                           "_" + mBarrierResultTypes[iResultType],
                                           mBarrierNativeResults[resultIndex]);
                    }
                }
            }
        }
    
        if (mCorememlatNativeResults == null ||
            mCorememlatNativeResults.length != mNumCorememlatResults) {
            Logger.apierror("Invalid results for " + getBenchmarkId());
            multiBenchFailed(12, "Invalid Results for Corememlat");
            return;
        }

        for (int iStatusType = 0; iStatusType < mCorememlatStatusResults.length; iStatusType++) {
            String statusKey = "Corememlat_" + mCorememlatStatusResults[iStatusType];
            // Sort lexographically after other data points
            if (mCorememlatStatusResults[iStatusType].equals("ERRNO")) {
                statusKey = "zzz" + statusKey;
            }
            mResult.setRawData(statusKey, mCorememlatNativeResults[iStatusType]);
        }

        // There is only one thread count, so this writes the single key Corememlat_TN_THROUGHPUT
        // from index 3.
        for (int iThreadCount = 0; iThreadCount < mCorememlatThreadCounts.length; iThreadCount++) {
            for (int iResultType = 0; iResultType < mCorememlatResultTypes.length; iResultType++) {
                if (mCorememlatResultTypes[iResultType].equals("THROUGHPUT")) {
                    int resultIndex = mCorememlatStatusResults.length +
                                      mCorememlatResultTypes.length*iThreadCount + iResultType;
                    mResult.setRawData("Corememlat_T" + mCorememlatThreadCounts[iThreadCount] +
                                           "_" + mCorememlatResultTypes[iResultType],
                                           mCorememlatNativeResults[resultIndex]);
                }
            }
        }

        // Checks the outer array and each of its 20 rows before any atomics key is written; a null
        // or wrongly sized row fails the run with one generic message.
        boolean sanityPassed = true;
        if (mAtomicsNativeResults == null ||
            mAtomicsNativeResults.length != mAtomicsTestCmds.length * mAtomicsThreadCounts.length) {
            sanityPassed = false;
        } else {
            for (int iTestNum=0; iTestNum<mAtomicsTestCmds.length*mAtomicsThreadCounts.length;
                 iTestNum++) {
                if (mAtomicsNativeResults[iTestNum] == null ||
                    mAtomicsNativeResults[iTestNum].length != mAtomicsNumResultsPerTest) {
                    sanityPassed = false;
                    break;
                }
            }
        }

        if (sanityPassed == false) {
            Logger.apierror("Invalid results for " + getBenchmarkId());
            multiBenchFailed(12, "Invalid Results");
            return;
        }

        for (int iTestType=0; iTestType<mAtomicsTestType.length; iTestType++) {
            for (int iThreadCount=0; iThreadCount<mAtomicsThreadCounts.length; iThreadCount++) {
                int testNum = iTestType * mAtomicsThreadCounts.length + iThreadCount;

                String threadCount;
                // Thread count 0 is labelled N, so the last column produces keys such as
                // Atomics_inc_TN.
                if (mAtomicsThreadCounts[iThreadCount] == 0) threadCount = "N";
                else threadCount = Integer.toString(mAtomicsThreadCounts[iThreadCount]);

                for (int iStatus = 0; iStatus < mAtomicsStatusTypes.length; iStatus++) {
                    String statusKey = mAtomicsTestType[iTestType] + "_T" + threadCount + "_"
                                     + mAtomicsStatusTypes[iStatus];
                    // Same zzz prefix as the other sections, giving keys such as
                    // zzzAtomics_CAS_T1_ERRNO.
                    if (mAtomicsStatusTypes[iStatus].equals("ERRNO")) {
                        statusKey = "zzz" + statusKey;
                    }
                    mResult.setRawData(statusKey, mAtomicsNativeResults[testNum][iStatus]);
                }

                for (int iResultType=0; iResultType<mAtomicsResultTypes.length; iResultType++) {
                    // The _AVG, _STDDEV, _MIN and _MAX slots are skipped, so each run adds one
                    // value key.
                    if (iResultType != 0) continue;  // only taking the first result
                    // The value slot follows the single ERRNO slot, which puts it at index 1 of
                    // each 6-float row.
                    int resultIndex = iResultType + mAtomicsStatusTypes.length;
                    mResult.setRawData(mAtomicsTestType[iTestType] + "_T" + threadCount +
                                           mAtomicsResultTypes[iResultType],
                                           mAtomicsNativeResults[testNum][resultIndex]);
                }
            }
        }

        // Reached only when all four sections passed validation.
        multiBenchEnded();
    }

    /**
     * Forwards both output paths unchanged to the native dump.
     */
    protected void dumpMultiProfilerDataAndEvents(String dataOutputFilePath,
                                             String eventsOutputFilePath) {
        membenchDumpProfilerDataAndEvents(dataOutputFilePath, eventsOutputFilePath);
    }
    public static native void membenchDumpProfilerDataAndEvents(String dataOutputFilePath,
                                                                 String eventsOutputFilePath);
    private static native float[] membenchMutexExecute();
    private static native float[] membenchBarrierExecute();
    private static native float[] membenchCorememlatExecute();
    /**
     * Returns one atomics row, which onNativeTaskEnded requires to hold exactly
     * mAtomicsNumResultsPerTest floats.
     */
    private static native float[] membenchAtomicsExecute(long numThreads,  // 0 = cpu count
                                                         long numTrials,
                                                         long numTasks,
                                                         String testType,
                                                         boolean printResults);
}
