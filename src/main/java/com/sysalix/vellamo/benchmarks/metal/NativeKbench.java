/*
 * Runs the Branch-K native tests once and reduces four counters to two speeds, one for
 * virtual-function calls and one for memory access. Each speed is an operation count divided by
 * its time count. A malformed array or any counter below 1 fails the run instead of producing a
 * result.
 */
package com.sysalix.vellamo.benchmarks.metal;

import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.vellamo.R;
import com.sysalix.vellamo.benchmarks.AbstractBenchmark;
import com.sysalix.vellamo.benchmarks.BenchmarksActivity;
import com.sysalix.vellamo.shared.VCategory;

public class NativeKbench extends AbstractMetalBenchmark {
    public static AbstractBenchmark.Identity IDENTITY = new AbstractBenchmark.Identity() {
        @Override
        public String getName() {
            return "Branch-K";
        }

        @Override
        public VCategory getVCategory() {
            return VCategory.METAL_VCALLS;
        }

        @Override
        public int getDescriptionString() {
            return R.string.bd_kbench;
        }

        @Override
        public int getDescriptionImage() {
            return R.drawable.metal_icon_kbench;
        }

        @Override
        public String getAssetFolder() {
            return null;
        }

        @Override
        public boolean getRequiresNetwork() {
            return false;
        }

        @Override
        public String getMorphAlgorithm() {
            // Memory-access speed is weighted ten times, so vfunc 20 and memacc 3 give 20 + 30 =
            // 50.
            return "r.vfunc_speed + 10*r.memacc_speed";
        }
    };

    private long[] mNativeResults = null;

    public NativeKbench(BenchmarksActivity activity) {
        super(activity);
    }

    @Override
    protected void onStart() {
        if (!loadNativeLibrary("kbench")) {
            metalBenchFailed(20, "Unsupported Architecture");
        } else {
            executeNativeTask(new Runnable() {
                @Override
                public void run() {
                    mNativeResults = nativeKbenchExecuteTests();
                }
            });
        }
    }

    @Override
    protected void onNativeTaskEnded(boolean error) {
        if (error) {
            metalBenchFailed(12, "Native Error");
        } else {
            // Four longs are expected, in this order: virtual-call operations, their time count,
            // memory operations, their time count.
            if ((mNativeResults == null) || (mNativeResults.length != 4)) {
                Logger.warn("KBench has invalid results");
                metalBenchFailed(12, "Invalid Results");
            } else {
                long vop = mNativeResults[0];
                long vtc = mNativeResults[1];
                long mop = mNativeResults[2];
                long mtc = mNativeResults[3];
                // Requiring every counter to be at least 1 keeps both divisors nonzero and both
                // speeds positive. A zero time count would otherwise give an infinite or NaN
                // double.
                if ((vop < 1)||(vtc < 1)||(mop < 1)||(mtc < 1)) {
                    Logger.warn("KBench has zeroed numbers");
                    metalBenchFailed(12, "No Results");
                } else {
                    // The cast makes this floating-point division, so 5000 operations over a time
                    // count of 300 give about 16.67 rather than 16.
                    double vfunc_speed = ((double)vop) / vtc;
                    double memacc_speed = ((double)mop) / mtc;
                    mResult.setRawData("vfunc_speed", vfunc_speed);
                    mResult.setRawData("memacc_speed", memacc_speed);
                    metalBenchEnded();
                }
            }
        }
    }

    private native long[] nativeKbenchExecuteTests();
}
