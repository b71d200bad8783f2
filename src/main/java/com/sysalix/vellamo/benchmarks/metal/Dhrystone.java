/*
 * Runs a native Dhrystone routine as a METAL benchmark. onStart loads the dhrystone library and,
 * if that works, hands the native call to executeNativeTask, which runs it on an AsyncTask.
 * onNativeTaskEnded then checks the returned floats, stores them as raw result data, and ends or
 * fails the run through metalBenchEnded or metalBenchFailed.
 */
package com.sysalix.vellamo.benchmarks.metal;

import android.content.Context;

import com.sysalix.vellamo.R;
import com.sysalix.vellamo.benchmarks.AbstractBenchmark;
import com.sysalix.vellamo.benchmarks.BenchmarkResult;

/*
 * Runs the native Dhrystone integer benchmark.
 */
public class Dhrystone extends AbstractMetalBenchmark {

    public static AbstractBenchmark.Identity IDENTITY = new AbstractMetalBenchmark.IdentityMetal() {
        @Override
        public int getLocalizedName() {
            return R.string.b_name_metal_dhrystone;
        }

        @Override
        public int getDescriptionString() {
            return R.string.bd_name_metal_dhrystone;
        }
		
        @Override
        public int getDescriptionImage() {
            return R.drawable.metal_icon_dhrystone;
        }
		
        @Override
        public String getMorphAlgorithm() {
            // 38000 dhrystones per second morph to 1.0; unlike the HTML5 expressions, there is no
            // factor of 200.
            return "r.dhrystones_per_second/38000";
        }
    };

    public Dhrystone(Context context, String chapterFlavor, String chapterFragrance) {
        super(context, chapterFlavor, chapterFragrance);
        mNativeResults = null;
    }

    private float[] mNativeResults;

    @Override
    protected void onStart() {
        // Load the native library so we make sure it's really available on the device.
        if (!loadNativeLibrary("dhrystone")) {
            metalBenchFailed(BenchmarkResult.FC_ENV_ARCHITECTURE, "Unsupported Architecture");
        } else {
            // Execute the function
            executeNativeTask(new Runnable() {
                @Override
                public void run() {
                    // Written on the background thread and read back only in onNativeTaskEnded,
                    // which runs from onPostExecute after the task has finished.
                    mNativeResults = nativeDhrystoneExecute();
                }
            });
        }
    }

    @Override
    protected void onNativeTaskEnded(boolean isException) {
        // This is true only when the runnable threw a LinkageError, which AsyncNativeTask catches
        // and records.
        if (isException) {
            metalBenchFailed(12, "Native Error");
        } else if (mNativeResults == null || mNativeResults.length != 3) {
            metalBenchFailed(12, "Invalid Results");
        } else {
            // dhrystones_per_second; parsed in javascript engine
            this.mResult.setRawData("failure_code", mNativeResults[0]);
            this.mResult.setRawData("microseconds", mNativeResults[1]);
            this.mResult.setRawData("dhrystones_per_second", mNativeResults[2]);
            metalBenchEnded();
        }
    }

    private native float[] nativeDhrystoneExecute();

}
