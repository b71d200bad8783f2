/*
 * Multi-threaded Linpack benchmark whose identity requires the profiler and the "mtlinpack"
 * library, both loaded by performStart before onStart runs. onStart runs the native solver through
 * executeNativeTask, with no architecture check of its own. onNativeTaskEnded maps the returned
 * float array onto status keys and onto KFLOPS keys for each thread count. The profiler dump is
 * overridden so that it goes through the native library.
 */
package com.sysalix.vellamo.benchmarks.multi;

import android.content.Context;

import com.sysalix.vellamo.R;
import com.sysalix.vellamo.benchmarks.AbstractBenchmark;

public class Linpack extends AbstractMultiBenchmark
{
	public static AbstractBenchmark.Identity IDENTITY = new AbstractMultiBenchmark.MultiIdentity()
	{
	    @Override
	    public int getLocalizedName() { return R.string.b_name_multi_linpack_native; }
	    
	    @Override
	    public int getDescriptionString() { return R.string.bd_name_multi_linpack_native; }
	    
	    
	    @Override
	    public String getMorphAlgorithm()
	    {
	        // The constant 200 * 0.0000004368 equals 0.00008736, so a TN_KFLOPS of 1,000,000
	        // scores 87.36.
	        return "(200.0 * 0.0000004368 * r.TN_KFLOPS)";
	    }
	    
	    @Override
	    public boolean getRequiresProfiler()
	    {
	        return true;
	    }
	    
	    @Override
	    public String[] getNativeLibNames()
	    {
	        return new String[] { "mtlinpack" };
	    }
	    
	};
	
	private static final String[] statusTypes = {
	    "ERRNO",
        "N_CORES",
    };
	private static final String[] resultTypes = {
        "KFLOPS",
    };
	private static final String[] threadCounts = {
	    "N"
	};
	
	/**
	 * Two status entries plus one result for one thread count gives 3 floats.
	 */
	private static final int numResults = statusTypes.length + resultTypes.length * threadCounts.length;
	
    private float[] mNativeResults = null;
	
	public Linpack(Context context, String chapterFlavor, String chapterFragrance)
    {
        super(context, chapterFlavor, chapterFragrance);
    }

    @Override
    protected void onStart()
    {
        executeNativeTask(new Runnable()
        {
            @Override
            public void run()
            {
                mNativeResults = linpackExecute();
            }
        });
    }

    @Override
    protected void onNativeTaskEnded(boolean error)
    {
        if (error)
            multiBenchFailed(12, "Native Error");
        else
        {
            if (mNativeResults != null && mNativeResults.length == numResults)
            {
                for (int iStatus = 0; iStatus < statusTypes.length; ++iStatus)
                {
                    String statusKey = statusTypes[iStatus];
                    // ERRNO is stored under the key "zzzERRNO", while N_CORES keeps its own name.
                    if (statusTypes[iStatus].equals("ERRNO"))
                        statusKey = "zzz"+statusKey;
                    mResult.setRawData(statusKey, mNativeResults[iStatus]);
                }
                for (int iTest = 0; iTest < threadCounts.length; ++iTest)
                    for (int iResult = 0; iResult < resultTypes.length; ++iResult)
                    {
                        // Results follow the status entries, grouped by thread count, so the
                        // single KFLOPS value is at index 2 and is stored under the key TN_KFLOPS.
                        double result = mNativeResults[statusTypes.length + resultTypes.length * iTest + iResult];
                        mResult.setRawData("T"+threadCounts[iTest] + "_" + resultTypes[iResult], result);
                    }
                multiBenchEnded();
            }
            else
                multiBenchFailed(12, "Invalid Results");
        }
    }
    
    @Override
    protected void dumpMultiProfilerDataAndEvents(String dataOutputFilePath, String eventsOutputFilePath)
    {
        linpackDumpProfilerDataAndEvents(dataOutputFilePath, eventsOutputFilePath);
    }
    
    public static native float[] linpackExecute();
    
    public static native void linpackDumpProfilerDataAndEvents(String dataOutputFilePath, String eventsOutputFilePath);
}
