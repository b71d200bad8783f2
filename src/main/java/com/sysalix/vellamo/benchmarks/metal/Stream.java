/*
 * Runs native memory tests (copy, scale, add and triad) and stores scaled statistics for each test
 * plus a validity flag. onStart loads the "stream" library and passes executeNativeTask a Runnable
 * that keeps the native long array. onNativeTaskEnded checks the array's length, scales and
 * records each value and ends the run. It fails the run instead on a native error, a wrong length
 * or any non-positive value.
 */
package com.sysalix.vellamo.benchmarks.metal;

import android.content.Context;

import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.vellamo.R;
import com.sysalix.vellamo.benchmarks.AbstractBenchmark;

public class Stream extends AbstractMetalBenchmark
{
    public static AbstractBenchmark.Identity IDENTITY = new AbstractMetalBenchmark.IdentityMetal()
    {
        @Override
        public int getLocalizedName()
        {
            return R.string.b_name_metal_stream;
        }
        
        @Override
        public int getDescriptionString()
        {
            return R.string.bd_name_metal_stream;
        }
        
        @Override
        public int getDescriptionImage()
        {
            return R.drawable.metal_icon_stream;
        }
        
        @Override
        public String getMorphAlgorithm()
        {
            // The sum of four rate ratios is weighted by r.valid, which onNativeTaskEnded sets to
            // 1.0 only when the native validity flag is zero.
            return "r.valid * (r.copy_rate/62.41 + r.scale_rate/59.42 + r.add_rate/64.33 + r.triad_rate/60.35)";
        }
    };
    
    private long[] mNativeResults = null;
    
    public Stream(Context context, String chapterFlavor, String chapterFragrance)
    {
        super(context, chapterFlavor, chapterFragrance);
    }
    
    @Override
    protected void onStart()
    {
        if (loadNativeLibrary("stream"))
            executeNativeTask(new Runnable()
            {
                @Override
                public void run()
                {
                    mNativeResults = nativeStreamExecuteTests();
                }
            });
        else
            metalBenchFailed(
                20, "Unsupported Architecture");
    }
    
    @Override
    protected void onNativeTaskEnded(boolean error)
    {
        if (error)
            metalBenchFailed(
                12, "Native Error");
        else
        {
            String tests[] = { "copy", "scale", "add", "triad" };
            String results[] = { "rate", "avg", "min", "max" };
            
            // Four tests times four statistics, plus one trailing validity flag, gives 17 longs.
            final int expectedLength = results.length * tests.length + 1;
            if (mNativeResults == null || mNativeResults.length != expectedLength)
            {
                Logger.warn("Stream has invalid results");
                metalBenchFailed(
                    12, "Invalid Results");
                return;
            }
            
            for (int iTest = 0; iTest < tests.length; ++iTest)
                for (int iResult = 0; iResult < results.length; ++iResult)
                {
                    // Values are stored test by test, so add's avg is at index 4*2+1 = 9, and
                    // dividing by 10000 turns 624100 into 62.41.
                    double result = (double)(mNativeResults[results.length * iTest + iResult]) / 10000.;
                    // A single zero or negative statistic fails the whole run, even though keys
                    // for earlier statistics may already be set.
                    if (result <= 0.0)
                    {
                        Logger.warn("Stream has <= zero results");
                        metalBenchFailed(
                            12, "No Native Results");
                        return;
                    }
                    mResult.setRawData(tests[iTest] + "_" + results[iResult], result);
                    
                }
            
            // The flag sits at index 16, after all statistics; it is always stored as is_invalid,
            // and only a zero flag also writes valid = 1.0.
            long isInvalid = mNativeResults[results.length * tests.length];
            mResult.setRawData("is_invalid", isInvalid);
            if (isInvalid == 0)
                mResult.setRawData("valid", isInvalid == 0 ? 1.0 : 0.0);
            metalBenchEnded();
        }
    }
    
    private native long[] nativeStreamExecuteTests();
}
