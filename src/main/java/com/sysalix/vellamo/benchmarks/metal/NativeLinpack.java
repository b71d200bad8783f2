/*
 * Runs the Linpack native kernel once and records its six floats as raw data, with the last value
 * rescaled to the MFLOPS figure used for scoring.
 */
package com.sysalix.vellamo.benchmarks.metal;

import com.sysalix.vellamo.R;
import com.sysalix.vellamo.benchmarks.AbstractBenchmark;
import com.sysalix.vellamo.benchmarks.BenchmarksActivity;
import com.sysalix.vellamo.shared.VCategory;

public class NativeLinpack extends AbstractMetalBenchmark {

    public static AbstractBenchmark.Identity IDENTITY = new AbstractBenchmark.Identity() {
        @Override
        public String getName() {
            return "Linpack";
        }

        @Override
        public VCategory getVCategory() {
            return VCategory.METAL_CPU;
        }

        @Override
        public int getDescriptionString() {
            return R.string.bd_linpack;
        }

        @Override
        public int getDescriptionImage() {
            return R.drawable.metal_icon_linpack;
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
            // Score is 100 times MFLOPS divided by 312, so 312 MFLOPS scores 100 and 624 scores
            // 200.
            return "100 * r.mflops / 312";
        }
    };

    private float[] mNativeResults = null;

    public NativeLinpack(BenchmarksActivity activity) {
        super(activity);
    }

    @Override
    protected void onStart() {
        if (!loadNativeLibrary("linpack")) {
            metalBenchFailed(20, "Unsupported Architecture");
        } else {
            // nativeLinpackExecute is static, so the runnable calls it without an instance. The
            // returned array is kept in a field for onNativeTaskEnded.
            executeNativeTask(new Runnable() {
                @Override
                public void run() {
                    mNativeResults = nativeLinpackExecute();
                }
            });
        }
    }

    @Override
    protected void onNativeTaskEnded(boolean error) {
        if (error) {
            metalBenchFailed(12, "Native Error");
        } else {
            // A null array or any length other than six fails the run, and the values are read
            // strictly by position.
            if ((mNativeResults == null) || (mNativeResults.length != 6)) {
                metalBenchFailed(12, "Invalid Results");
            } else {
                mResult.setRawData("reps", mNativeResults[0]);
                mResult.setRawData("time", mNativeResults[1]);
                mResult.setRawData("p_dgefa", mNativeResults[2]);
                mResult.setRawData("p_dgesl", mNativeResults[3]);
                mResult.setRawData("p_overhead", mNativeResults[4]);
                /* The native value is scaled down by 1000 into the unit
                 * used by the morph formula.
                 */
                mResult.setRawData("mflops", mNativeResults[5] / 1000.0);
                // Reached only after all six values are stored. A native value of 312000 gives
                // mflops 312.0 and a score of 100.
                metalBenchEnded();
            }
        }
    }

    public static native float[] nativeLinpackExecute();
}
