/*
 * Runs a native benchmark that reports two count and time pairs. onStart loads stlport_shared and
 * then kbench, failing with code 20 or with the architecture code, and otherwise runs the native
 * tests on a background task. onNativeTaskEnded turns the four values into two speeds, stores them
 * as raw data, and ends the run.
 */
package com.sysalix.vellamo.benchmarks.metal;

import android.content.Context;

import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.vellamo.R;
import com.sysalix.vellamo.benchmarks.AbstractBenchmark;
import com.sysalix.vellamo.benchmarks.BenchmarkResult;

public class Kbench extends AbstractMetalBenchmark {
    public static AbstractBenchmark.Identity IDENTITY = new AbstractMetalBenchmark.IdentityMetal() {
        @Override
        public int getLocalizedName() {
            return R.string.b_name_metal_kbench;
        }

        @Override
        public int getDescriptionString() {
            return R.string.bd_name_metal_kbench;
        }

        @Override
        public int getDescriptionImage() {
            return R.drawable.metal_icon_kbench;
        }
		
        @Override
        public String getMorphAlgorithm() {
            // A weighted sum of the two speeds: for example, vfunc_speed 10 and memacc_speed 2
            // give 13.7 + 19.0 = 32.7.
            return "1.37 * r.vfunc_speed + 9.50 * r.memacc_speed";
        }
    };

    private long[] mNativeResults = null;

    public Kbench(Context context, String chapterFlavor, String chapterFragrance) {
        super(context, chapterFlavor, chapterFragrance);
    }

    @Override
    protected void onStart() {
        // Load the stlport_shared library first
        if (!loadNativeLibrary("stlport_shared")) {
            metalBenchFailed(20, "Unsupported stlport library");
        } else if (!loadNativeLibrary("kbench")) {
            // Load the native library so we make sure it's really available on the device.
            metalBenchFailed(BenchmarkResult.FC_ENV_ARCHITECTURE, "Unsupported Architecture");
        } else {
            // Execute the function
            executeNativeTask(new Runnable() {
                @Override
                public void run() {
                    mNativeResults = nativeKbenchExecuteTests();
                }
            });
        }
    }

    @Override
    protected void onNativeTaskEnded(boolean isException) {
        if (isException) {
            metalBenchFailed(12, "Native Error");
        } else {
            // return speed of each test; parsed in javascript engine
            if (mNativeResults == null || mNativeResults.length != 4) {
                Logger.warn("KBench has invalid results");
                metalBenchFailed(12, "Invalid Results");
                return;
            }
            long vfuncCount = mNativeResults[0];
            long vfuncTime = mNativeResults[1];
            long memaccCount = mNativeResults[2];
            long memaccTime = mNativeResults[3];
            // Each value must be at least 1, which keeps both divisions away from zero and rejects
            // negative values.
            if (vfuncCount < 1 || vfuncTime < 1 || memaccCount < 1 || memaccTime < 1) {
                Logger.warn("KBench has zeroed numbers");
                metalBenchFailed(12, "No Results");
                return;
            }
            // NOTE For future changes to the native side: This is important, so the casts must be
            // kept
            double vfunc_speed = (double) vfuncCount / vfuncTime;
            double memacc_speed = (double) memaccCount / memaccTime;
            this.mResult.setRawData("vfunc_speed", vfunc_speed);
            this.mResult.setRawData("memacc_speed", memacc_speed);
            metalBenchEnded();
        }
    }

    private native long[] nativeKbenchExecuteTests();
}
