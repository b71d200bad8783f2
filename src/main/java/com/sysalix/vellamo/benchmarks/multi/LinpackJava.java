/*
 * Runs the Java LINPACK routine as a multi benchmark and records its score. onStart passes a
 * runnable to executeNativeTask, and that runnable stores the array returned by
 * LinpackJavaImpl.linpack_main(0) in mJavaImplResults. onNativeTaskEnded checks the array and
 * copies it into mResult under keys built from threadCounts and resultTypes. It then adds the core
 * count and ends the run. The identity's formula reads the resulting key, TN_KFLOPS.
 */
package com.sysalix.vellamo.benchmarks.multi;

import android.content.Context;

import com.sysalix.vellamo.R;
import com.sysalix.vellamo.benchmarks.AbstractBenchmark;

public class LinpackJava extends AbstractMultiBenchmark {
    public static AbstractBenchmark.Identity IDENTITY = new MultiIdentity() {
        public int getLocalizedName() {
            return R.string.b_name_multi_linpack_java;
        }

        public int getDescriptionString() {
            return R.string.bd_name_multi_linpack_java;
        }
        @Override
        public boolean getRequiresProfiler() {
            return false;
        }
        @Override
        public String getMorphAlgorithm() {
            // The score uses only the TN_KFLOPS raw value written in onNativeTaskEnded, so that
            // key and this string must change together.
            return "(200.0 * 0.0000012653 * r.TN_KFLOPS)";
        }
        @Override
        public String[] getNativeLibNames() {
            return null;
        }
    };

    private static final String[] resultTypes = { "KFLOPS" };
    private static final String[] threadCounts = { "N" };

    private double[] mJavaImplResults = null;

/////////////////////////////////////////////////////////////////////////////////////////////////
// Public API

    public LinpackJava(Context ctx, String chapterFlavor, String chapterFragrance) {
        super(ctx, chapterFlavor, chapterFragrance);
    }

/////////////////////////////////////////////////////////////////////////////////////////////////
// Helpers

    protected void onStart() {
           this.executeNativeTask(new Runnable() {
            public void run() {
                mJavaImplResults = LinpackJavaImpl.linpack_main(0);
            }
        });
    }

    protected void onNativeTaskEnded(boolean error) {
        if (error) {
            multiBenchFailed(12, "Native Error");
            return;
        }


        // Exactly one value is expected (1 result type times 1 thread count); a missing array or
        // any other length fails the run.
        if (mJavaImplResults == null ||
            mJavaImplResults.length != resultTypes.length * threadCounts.length) {
            multiBenchFailed(12, "Invalid Results");
            return;
        }

        for (int iTest = 0; iTest < threadCounts.length; iTest++) {
            for (int iResult = 0; iResult < resultTypes.length; iResult++) {
                // Values are laid out by thread count first, so index 0 becomes the key TN_KFLOPS.
                double result = mJavaImplResults[resultTypes.length*iTest + iResult];
                mResult.setRawData("T"+threadCounts[iTest]+"_"+resultTypes[iResult], result);
            }
        }

        mResult.setRawData("N_CORES", LinpackJavaImpl.sLastMaxThreads);

        multiBenchEnded();
    }
}
