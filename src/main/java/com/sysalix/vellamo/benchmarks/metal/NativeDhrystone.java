/*
 * Runs the Dhrystone native library once through the base class's single native task and turns its
 * three-float result into raw result data. The benchmark fails instead when the library cannot be
 * loaded or the output has the wrong shape.
 */
package com.sysalix.vellamo.benchmarks.metal;

import com.sysalix.vellamo.R;
import com.sysalix.vellamo.benchmarks.AbstractBenchmark;
import com.sysalix.vellamo.benchmarks.BenchmarksActivity;
import com.sysalix.vellamo.shared.VCategory;

public class NativeDhrystone extends AbstractMetalBenchmark {
    public static AbstractBenchmark.Identity IDENTITY = new AbstractBenchmark.Identity() {
        @Override
        public String getName() {
            return "Dhrystone 2.1";
        }

        @Override
        public VCategory getVCategory() {
            return VCategory.METAL_CPU;
        }

        @Override
        public int getDescriptionString() {
            return R.string.bd_dhrystone;
        }

        @Override
        public int getDescriptionImage() {
            return R.drawable.metal_icon_dhrystone;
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
            // Score is dhrystones per second divided by 47000, so 94,000 per second scores 2.
            return "r.dhrystones_per_second/47000";
        }
    };

    private float[] mNativeResults = null;

    public NativeDhrystone(BenchmarksActivity activity) {
        super(activity);
    }

    @Override
    protected void onStart() {
        // If the library cannot be loaded, the run ends here and no native task starts.
        if (!loadNativeLibrary("dhrystone")) {
            metalBenchFailed(20, "Unsupported Architecture");
        } else {
            executeNativeTask(new Runnable() {
                @Override
                public void run() {
                    // The returned array is kept in a field so that onNativeTaskEnded can read it
                    // afterwards.
                    mNativeResults = nativeDhrystoneExecute();
                }
            });
        }
    }

    @Override
    protected void onNativeTaskEnded(boolean error) {
        if (error) {
            metalBenchFailed(12, "Native Error");
        } else {
            // Exactly three values are required, in the order failure code, microseconds,
            // dhrystones per second. A null array or one of any other length fails the run.
            if (mNativeResults == null || mNativeResults.length != 3) {
                metalBenchFailed(12, "Invalid Results");
            } else {
                mResult.setRawData("failure_code", mNativeResults[0]);
                mResult.setRawData("microseconds", mNativeResults[1]);
                mResult.setRawData("dhrystones_per_second", mNativeResults[2]);
                metalBenchEnded();
            }
        }
    }

    private native float[] nativeDhrystoneExecute();
}
