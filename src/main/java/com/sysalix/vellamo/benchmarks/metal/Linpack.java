/*
 * Runs a native Linpack measurement and turns its six-float output into the benchmark's raw data.
 * onStart loads the "linpack" native library and passes executeNativeTask a Runnable that stores
 * the native array in mNativeResults. onNativeTaskEnded then checks that array and either reports
 * a failure or records the values and ends the benchmark. If the library does not load, the run
 * fails with code 20 before any native call.
 */
package com.sysalix.vellamo.benchmarks.metal;

import android.content.Context;

import com.sysalix.vellamo.R;
import com.sysalix.vellamo.benchmarks.AbstractBenchmark;

public class Linpack extends AbstractMetalBenchmark
{
    public static AbstractBenchmark.Identity IDENTITY = new AbstractMetalBenchmark.IdentityMetal()
    {
        @Override
        public int getLocalizedName()
        {
            return R.string.b_name_metal_linpack;
        }
        
        @Override
        public int getDescriptionString()
        {
            return R.string.bd_name_metal_linpack;
        }
        
        @Override
        public int getDescriptionImage()
        {
            return R.drawable.metal_icon_linpack;
        }
        
        @Override
        public String getMorphAlgorithm()
        {
            // Read as arithmetic over the recorded raw data, an mflops of 312 scores 100 and an
            // mflops of 624 scores 200.
            return "100 * r.mflops / 312";
        }
    };
    
    /**
     * Written by the Runnable and read only in onNativeTaskEnded, so it stays null if the native
     * call never returned.
     */
    private float[] mNativeResults = null;
    
    public Linpack(Context context, String chapterFlavor, String chapterFragrance)
    {
        super(context, chapterFlavor, chapterFragrance);
    }
    
    @Override
    protected void onStart()
    {
        if (loadNativeLibrary("linpack"))
            executeNativeTask(new Runnable()
            {
                @Override
                public void run()
                {
                    mNativeResults = nativeLinpackExecute();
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
        else if (mNativeResults == null || mNativeResults.length != 6)
            metalBenchFailed(
                12, "Invalid Results");
        else
        {
            mResult.setRawData("reps", mNativeResults[0]);
            mResult.setRawData("time", mNativeResults[1]);
            mResult.setRawData("p_dgefa", mNativeResults[2]);
            mResult.setRawData("p_dgesl", mNativeResults[3]);
            mResult.setRawData("p_overhead", mNativeResults[4]);
            // The sixth native value is widened to double and divided by 1000, so 312000 becomes
            // an mflops of 312.0.
            mResult.setRawData("mflops", (double)mNativeResults[5] / 1000);
            metalBenchEnded();
        }
    }
    
    public static native float[] nativeLinpackExecute();
}
