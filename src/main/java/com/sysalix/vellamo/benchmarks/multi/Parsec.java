/*
 * Runs native workloads and stores twelve values keyed blackscholes_T1_TIME through
 * streamcluster_T4_TIME. onStart first loads stlport_shared, hooks and parsec, and fails the run
 * as an unsupported architecture if any load fails. It then gives executeNativeTask a runnable
 * that calls parsecExecute with three paths: the app's native library directory, the local path
 * for the parsecinputs asset folder, and the public Downloads directory. onNativeTaskEnded copies
 * the returned array into mResult by position, using resultTypes as keys, and these are the names
 * the identity's formula reads.
 */
package com.sysalix.vellamo.benchmarks.multi;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Environment;

import com.sysalix.vellamo.R;
import com.sysalix.vellamo.benchmarks.AbstractBenchmark;
import com.sysalix.vellamo.benchmarks.BenchmarkResult;

import java.io.File;

public class Parsec extends AbstractMultiBenchmark {
    public static AbstractBenchmark.Identity IDENTITY = new MultiIdentity() {
        public int getLocalizedName() {
            return R.string.b_name_multi_parsec;
        }

        public int getDescriptionString() {
            return R.string.bd_name_multi_parsec;
        }
        @Override
        public boolean getRequiresProfiler() {
            return true;
        }
        @Override
        public String getMorphAlgorithm() {
            // For each workload, m is the minimum of its T1, T2 and T4 values; one term adds 1/m
            // and the other adds T1/m. For example, T1=4, T2=2.5 and T4=2 give m=2, so the terms
            // are scaled from 0.5 and 2.
            return "" +
            "(25.0 * 0.266703193 * 1.0 / Math.min(r.blackscholes_T1_TIME, r.blackscholes_T2_TIME, r.blackscholes_T4_TIME)) + " +
            "(25.0 * 0.281475192 * r.blackscholes_T1_TIME / Math.min(r.blackscholes_T1_TIME, r.blackscholes_T2_TIME, r.blackscholes_T4_TIME)) + " +
            "(25.0 * 0.318213559 * 1.0 / Math.min(r.bodytrack_T1_TIME, r.bodytrack_T2_TIME, r.bodytrack_T4_TIME)) + " +
            "(25.0 * 0.380782312 * r.bodytrack_T1_TIME / Math.min(r.bodytrack_T1_TIME, r.bodytrack_T2_TIME, r.bodytrack_T4_TIME)) + " +
            "(25.0 * 0.371873561 * 1.0 / Math.min(r.fluidanimate_T1_TIME, r.fluidanimate_T2_TIME, r.fluidanimate_T4_TIME)) + " +
            "(25.0 * 0.338133334 * r.fluidanimate_T1_TIME / Math.min(r.fluidanimate_T1_TIME, r.fluidanimate_T2_TIME, r.fluidanimate_T4_TIME)) + " +
            "(25.0 * 0.570692106 * 1.0 / Math.min(r.streamcluster_T1_TIME, r.streamcluster_T2_TIME, r.streamcluster_T4_TIME)) + " +
            "(25.0 * 0.476357364 * r.streamcluster_T1_TIME / Math.min(r.streamcluster_T1_TIME, r.streamcluster_T2_TIME, r.streamcluster_T4_TIME))";
        }
        @Override
        public String[] getNativeLibNames() {
            return null;
        }
        @Override
        public String getAssetFolder() {
            // The same folder name that onStart passes to unpackedAssetLocalFile.
            return ASSET_FOLDER;
        }

    };

    private float[] mNativeResults = null;
    private static final String ASSET_FOLDER = "parsecinputs";

    /**
     * The order must match the native array, because element i is stored under resultTypes[i];
     * these names are also the r. keys the formula uses.
     */
    String[] resultTypes = {"blackscholes_T1_TIME",
                            "blackscholes_T2_TIME",
                            "blackscholes_T4_TIME",
                            "bodytrack_T1_TIME",
                            "bodytrack_T2_TIME",
                            "bodytrack_T4_TIME",
                            "fluidanimate_T1_TIME",
                            "fluidanimate_T2_TIME",
                            "fluidanimate_T4_TIME",
                            "streamcluster_T1_TIME",
                            "streamcluster_T2_TIME",
                            "streamcluster_T4_TIME"};

/////////////////////////////////////////////////////////////////////////////////////////////////
// Public API

    public Parsec(Context ctx, String chapterFlavor, String chapterFragrance) {
        super(ctx, chapterFlavor, chapterFragrance);
    }

/////////////////////////////////////////////////////////////////////////////////////////////////
// Helpers

    protected void onStart() {

        // The stlport outcome is kept in mIsStlportLoaded, so a later start skips that load once
        // it has succeeded. hooks and parsec are loaded on every start.
        if (mIsStlportLoaded == false) {
            mIsStlportLoaded = loadNativeLibrary("stlport_shared");
            if (mIsStlportLoaded == false) {
                multiBenchFailed(BenchmarkResult.FC_ENV_ARCHITECTURE, "Unsupported Architecture");
                return;
            }
        }

        // Each failed load returns before executeNativeTask is called, so no native run takes
        // place.
        if (loadNativeLibrary("hooks") == false) {
            multiBenchFailed(BenchmarkResult.FC_ENV_ARCHITECTURE, "Unsupported Architecture");
            return;
        }

        if (loadNativeLibrary("parsec") == false) {
            multiBenchFailed(BenchmarkResult.FC_ENV_ARCHITECTURE, "Unsupported Architecture");
            return;
        }

        this.executeNativeTask(new Runnable() {
            public void run() {
                Context c = mBenchmarksContext.getApplicationContext();
                ApplicationInfo ai = c.getApplicationInfo();

                // Passed to parsecExecute as the third argument, optPath.
                File dldir = Environment.getExternalStoragePublicDirectory(
                                 Environment.DIRECTORY_DOWNLOADS);

                mNativeResults = parsecExecute(ai.nativeLibraryDir,
                                               unpackedAssetLocalFile(ASSET_FOLDER),
                                               dldir.getAbsolutePath());
            }
        });
    }

    protected void onNativeTaskEnded(boolean error) {
        if (error) {
            multiBenchFailed(12, "Native Error");
            return;
        }


        // Exactly 12 floats are expected, one per resultTypes entry.
        if (mNativeResults == null ||
            mNativeResults.length != resultTypes.length) {
            multiBenchFailed(12, "Invalid Results");
            return;
        }

        for (int iResult = 0; iResult < resultTypes.length; iResult++) {
            mResult.setRawData(resultTypes[iResult], mNativeResults[iResult]);
        }

        multiBenchEnded();
    }

    protected void dumpMultiProfilerDataAndEvents(String dataOutputFilePath,
                                             String eventsOutputFilePath) {
        // Forwards both output paths unchanged to the native dump.
        parsecDumpProfilerDataAndEvents(dataOutputFilePath, eventsOutputFilePath);
    }
    public static native void parsecDumpProfilerDataAndEvents(String dataOutputFilePath,
                                                                 String eventsOutputFilePath);

    public static native float[] parsecExecute(String path, String defAssetPath, String optPath);
}
