/*
 * Runs the native "stream51" tests on the task thread and keeps the returned flat long array. When
 * the task ends, the array is checked against its expected length. Its status entry and the four
 * per-test rate values, scaled down from fixed point, are then stored as raw data. The run is
 * failed on a timeout, a wrong-sized array or any non-positive rate.
 */
package com.sysalix.vellamo.benchmarks.multi;

import android.content.Context;

import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.vellamo.R;
import com.sysalix.vellamo.benchmarks.AbstractBenchmark;

public class Stream extends AbstractMultiBenchmark {
    public static AbstractBenchmark.Identity IDENTITY = new AbstractMultiBenchmark.MultiIdentity() {
        @Override
        public int getLocalizedName() {
            return R.string.b_name_multi_stream;
        }

        @Override
        public int getDescriptionString() {
            return R.string.bd_name_multi_stream;
        }

        @Override
        public boolean getRequiresProfiler() {
            return true;
        }

        @Override
        public String[] getNativeLibNames() {
            return new String[] {"stream51"};
        }

        @Override
        public String getMorphAlgorithm() {
            // A weighted sum of the four rates; for example add_rate = 10000 contributes 50 ×
            // 0.00023354 × 10000 ≈ 116.77.
            return /*weight*    speed    */
                      "(50.0 * 0.00023354 * r.add_rate) + "
                    + "(50.0 * 0.00024317 * r.copy_rate) + "
                    + "(50.0 * 0.00024114 * r.scale_rate) + "
                    + "(50.0 * 0.00023898 * r.triad_rate)";
        }
    };

    public Stream(Context ctx, String chapterFlavor, String chapterFragrance) {
        super(ctx, chapterFlavor, chapterFragrance);
    }

    @Override
    protected void onStart() {
        executeNativeTask(new Runnable() {
            public void run() {
                // The array is held in mNativeResults until onNativeTaskEnded reads it.
                mNativeResults = streamExecuteTests();
            }
        });
    }

    @Override
    protected void onNativeTaskEnded(boolean timedOut) {
        boolean noResults = false;
        if(timedOut) {
            multiBenchFailed(12, "Native Error");
        }
        else
        {
            // Expected length is 1 status entry + 4 tests × 4 result types = 17.
            if (mNativeResults == null || mNativeResults.length != numResults)
            {
                Logger.warn("Stream has invalid results");
                multiBenchFailed(12, "Invalid Results");
            }
            else
            {
                for (int statusTypesIndex = 0; statusTypesIndex < statusTypes.length; statusTypesIndex++)
                {
                    String statusKey;

                    statusKey = statusTypes[statusTypesIndex];
                    // The ERRNO status is stored under the key "zzzERRNO".
                    if (statusTypes[statusTypesIndex].equals("ERRNO")) {
                        statusKey = "zzz" + statusKey;
                    }
                    mResult.setRawData(statusKey, mNativeResults[statusTypesIndex]);
                }

                // After the status entries, each test has four consecutive slots in resultTypes
                // order, so the index is 1 + 4 × tind + rind; add (tind 2) rate (rind 0) sits at
                // index 9. Only "rate" slots are read.
                for (int tind = 0; tind < testTypes.length; tind++) {
                    for (int rind = 0; rind < resultTypes.length; rind++) {
                        if (resultTypes[rind].equals("rate"))
                        {
                            // The native array holds the values scaled by 1e4.
                            double result;
                            // For example, a raw value of 123456789 becomes 12345.6789.
                            result = (double)mNativeResults[statusTypes.length +
                                    (resultTypes.length * tind + rind)] / 10000.0;
                            // A non-positive rate does not stop the loop; every rate is still
                            // stored, and the run is failed afterwards.
                            if (result <= 0)
                            {
                                noResults = true;
                            }
                            mResult.setRawData(testTypes[tind] + "_" +
                                    resultTypes[rind], result);
                        }
                    }
                }

                if(noResults) {
                    Logger.warn("Stream has <= zero results");
                    multiBenchFailed(12, "No Native Results");
                }
                else {
                    multiBenchEnded();
                }
            }
        }
    }

    @Override
    protected void dumpMultiProfilerDataAndEvents(String profilerDataFilePath, String profilerEventsFilePath) {
        // Profiler output is written entirely by the native library.
        streamDumpProfilerDataAndEvents(profilerDataFilePath, profilerEventsFilePath);
    }

    private static final String[] statusTypes = {"ERRNO"};
    private static final String[] testTypes = {"copy", "scale", "add", "triad"};
    private static final String[] resultTypes = {"rate", "avg", "min", "max"};
    /**
     * 1 + 4 × 4 = 17 slots.
     */
    private static final int numResults = statusTypes.length + (testTypes.length * resultTypes.length);
    private long[] mNativeResults = null;

    private static native long[] streamExecuteTests();
    public static native void streamDumpProfilerDataAndEvents(String profilerDataFilePath, String profilerEventsFilePath);
}
