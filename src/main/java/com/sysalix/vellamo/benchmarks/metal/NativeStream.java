/*
 * Runs the native memory-bandwidth benchmark and turns its raw output into named result values.
 * onStart loads the native library, then runs nativeStreamExecuteTests through executeNativeTask,
 * which stores the returned array in mNativeResults. onNativeTaskEnded reads that array
 * afterwards. It checks the array, then records each value as raw data named "<test>_<kind>" and
 * reports success or failure. The morph expression in IDENTITY reads those same names to compute
 * the score, so renaming a test or kind breaks scoring.
 */
package com.sysalix.vellamo.benchmarks.metal;

import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.vellamo.R;
import com.sysalix.vellamo.benchmarks.AbstractBenchmark;
import com.sysalix.vellamo.benchmarks.BenchmarksActivity;
import com.sysalix.vellamo.shared.VCategory;

public class NativeStream extends AbstractMetalBenchmark {
    /**
     * Static descriptor for this benchmark. It gives the display name, category, description
     * resources and scoring formula, and says it needs no asset folder and no network.
     */
    public static AbstractBenchmark.Identity IDENTITY = new AbstractBenchmark.Identity() {
        @Override
        public String getName() {
            return "Stream 5.9";
        }

        @Override
        public VCategory getVCategory() {
            return VCategory.METAL_MEMORY;
        }

        @Override
        public int getDescriptionString() {
            return R.string.bd_stream;
        }

        @Override
        public int getDescriptionImage() {
            return R.drawable.metal_icon_stream;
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
        	// Scoring expression over the recorded raw data. It yields 0 when is_invalid is set.
        	// Otherwise it divides each of the four *_rate values by its own constant and sums the
        	// quotients, so only the rate values affect the score.
        	return "r.is_invalid ? 0.0 : " +
        		"(r.copy_rate/62.41 + r.scale_rate/59.42 + r.add_rate/64.33 + r.triad_rate/60.35)";
        }
    };
    /**
     * Written by the native task and read in onNativeTaskEnded after that task has finished; null
     * until then.
     */
    private long[] mNativeResults = null;
    
    public NativeStream(BenchmarksActivity parentActivity) {
        super(parentActivity);
    }

    /**
     * The library is loaded before anything else; if loading fails, the benchmark ends with code
     * 20 and the native task is never started.
     */
    @Override
    protected void onStart() {
        // load the native library for this benchmark
        if (!loadNativeLibrary("stream")) {
            metalBenchFailed(20, "Unsupported Architecture");
            return;
        }

        // run the actual native benchmark
        executeNativeTask(new Runnable() {
			@Override
			public void run() {
				// Stores the native output for onNativeTaskEnded to check; calling the native
				// method needs the library loaded in onStart.
				mNativeResults = NativeStream.this.nativeStreamExecuteTests();
			}
		});
    }

	@Override
	protected void onNativeTaskEnded(boolean cancelled) {
		// A cancelled native task fails with code 12 and leaves mNativeResults unchecked.
		if (cancelled) {
			metalBenchFailed(12, "Native Error");
		}
		else {
			final String[] testTypes = { "copy", "scale", "add", "triad" };
        	final String[] resultTypes = { "rate", "avg", "min", "max" };

        	// The array must hold exactly 17 longs: four tests times four kinds, plus one trailing
        	// flag. A null or differently sized array fails before any value is recorded.
        	if (mNativeResults == null || 
        			mNativeResults.length != 
        				testTypes.length * resultTypes.length + /*ERROR*/ 1) {
        		Logger.warn("Stream has invalid results");
        		metalBenchFailed(12, "Invalid Results");
        		return;
        	}
        	
        	for (int iTest = 0; iTest < testTypes.length; ++iTest) {
        		for (int iResult = 0; iResult < resultTypes.length; ++iResult) {
        			// Values are grouped by test, so the index is 4*iTest + iResult, and each is
        			// fixed-point scaled by 10000. For example, add/avg is at index 4*2+1 = 9, and
        			// a stored 123450 becomes 12.345.
        			double result = 
        				(double)mNativeResults[resultTypes.length*iTest + iResult] / 10000.0;
        			
        			// A single zero or negative value fails the whole benchmark, and
        			// metalBenchEnded is never reached. Values recorded before it stay in mResult.
        			if (result <= 0.0) {
        				Logger.warn("Stream has <= zero results");
                		metalBenchFailed(12, "No Native Results");
        				return;
        			}
        			
        			mResult.setRawData(testTypes[iTest] + "_" + resultTypes[iResult], result);
        		}
        	}
        	
        	// Index 16 is the trailing flag slot. It is stored unscaled so the morph expression
        	// can test it directly.
        	mResult.setRawData("is_invalid", mNativeResults[16]);
        	metalBenchEnded();
		}
	}
    
    /**
     * Implemented in the "stream" native library. It must return the 17-element layout that
     * onNativeTaskEnded checks.
     */
    private native long[] nativeStreamExecuteTests();
}
