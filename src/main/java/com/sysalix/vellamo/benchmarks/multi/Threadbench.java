/*
 * Runs two native measurement passes on a background task, then turns their flat float arrays into
 * named raw results. onStart has the task fill mPthreadNativeResults and then
 * mSyscallNativeResults. onNativeTaskEnded runs afterwards: it checks each array's length against
 * the count derived from the label tables, then walks the array in the fixed order the native side
 * writes it. Only selected entries become named results, and those names must match the keys used
 * in the scoring expression from getMorphAlgorithm. A failure reports through multiBenchFailed and
 * returns before multiBenchEnded is reached.
 */
package com.sysalix.vellamo.benchmarks.multi;

import android.content.Context;

import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.vellamo.R;
import com.sysalix.vellamo.benchmarks.AbstractBenchmark;

public class Threadbench extends AbstractMultiBenchmark
{
    /**
     * Describes the benchmark: its string resources, the native library it loads, that it needs
     * the profiler, and the scoring expression over the saved results.
     */
    public static AbstractBenchmark.Identity IDENTITY = new AbstractMultiBenchmark.MultiIdentity()
    {
        @Override public int getLocalizedName()
        {
            return R.string.b_name_multi_threadbench;
        }
        
        @Override public int getDescriptionString()
        {
            return R.string.bd_name_multi_threadbench;
        }
        
        // The expression reads only the N-thread entries such as r.Pthread_create_TN_MIN, which
        // onNativeTaskEnded stores as benchId + "T" + "N" + "_MIN". Time terms are inverted so a
        // shorter time raises the score, while throughput terms are multiplied directly. Renaming
        // a saved key breaks this lookup.
        @Override public String getMorphAlgorithm()
        {
            //(50.0 * 44.5744 * (1 / r.Pthread_create_TN_MIN)) + (50.0 * 52.7099 * (1 / r.Pthread_createjoin_TN_MIN)) + (50.0 *  2.8407 * (1 / r.Pthread_ctxswitch_TN_AVG)) + (12.5 * 0.00000063973 * r.Syscall_read_TN_THROUGHPUT) + (12.5 * 0.00000038562 * r.Syscall_write_TN_THROUGHPUT) + (12.5 * 0.00000330583 * r.Syscall_openclose_TN_THROUGHPUT) + (12.5 * 0.00000031897 * r.Syscall_gtod_TN_THROUGHPUT)
            return "(50.0" + " " + "*" + " " + "44.5744" + " " + "*" + " " + "(1" + " " + "/" + " " + "r.Pthread_create_TN_MIN)" + ")" + " " + "+" + " " + "(50.0" + " " + "*" + " " + "52.7099" + " " + "*" + " " + "(1" + " " + "/" + " " + "r.Pthread_createjoin_TN_MIN)" + ")" + " " + "+" + " " + "(50.0" + " " + "*" + " " + " " + "2.8407" + " " + "*" + " " + "(1" + " " + "/" + " " + "r.Pthread_ctxswitch_TN_AVG)" + ")" + " " + "+" + " " + "(12.5" + " " + "*" + " " + "0.00000063973" + " " + "*" + " " + "r.Syscall_read_TN_THROUGHPUT)" + " " + "+" + " " + "(12.5" + " " + "*" + " " + "0.00000038562" + " " + "*" + " " + "r.Syscall_write_TN_THROUGHPUT)" + " " + "+" + " " + "(12.5" + " " + "*" + " " + "0.00000330583" + " " + "*" + " " + "r.Syscall_openclose_TN_THROUGHPUT)" + " " + "+" + " " + "(12.5" + " " + "*" + " " + "0.00000031897" + " " + "*" + " " + "r.Syscall_gtod_TN_THROUGHPUT)";
        }
        
        @Override public String[] getNativeLibNames()
        {
            return new String[] { "threadbench" };
        }
        
        @Override public boolean getRequiresProfiler()
        {
            return true;
        }
    };
    
    /**
     * Constant switch; it decides both whether the pthread pass runs in onStart and whether its
     * array is parsed later, and the same holds for mEnableSyscall.
     */
    private static final boolean mEnablePthread = true;
    
    /**
     * Status labels that open each pthread section and the syscall array; the ERRNO entry is saved
     * under a key with a zzz prefix.
     */
    private static final String[] mPthreadStatusResults       = new String[] { "ERRNO", "N_CORES" };
    private static final String[] mPthreadCreateResultTypes   = new String[] { "MEDIAN", "AVG", "STDDEV", "MIN", "MAX" };
    /**
     * Thread counts run 8, 4, 2, 1, N in the native layout, the reverse of the syscall table
     * below; reordering changes which slot each name reads.
     */
    private static final String[] mPthreadCreateThreadCounts  = new String[] { "8", "4", "2", "1", "N" };
    private static final String[] mPthreadCreatejoinResultTypes   = new String[] { "MEDIAN", "AVG", "STDDEV", "MIN", "MAX" };
    private static final String[] mPthreadCreatejoinThreadCounts  = new String[] { "8", "4", "2", "1", "N" };
    private static final String[] mPthreadCtxswitchResultTypes    = new String[] { "AVG" };
    private static final String[] mPthreadCtxswitchThreadCounts   = new String[] { "8", "4", "2", "1", "N" };
    /**
     * Expected pthread array length: create 2 + 5*5 = 27, createjoin 27, ctxswitch 2 + 1*5 = 7, so
     * 61 floats.
     */
    private static final int mNumPthreadResults              = mPthreadStatusResults.length + (mPthreadCreateResultTypes.length * mPthreadCreateThreadCounts.length) +
                                                                mPthreadStatusResults.length + (mPthreadCreatejoinResultTypes.length * mPthreadCreatejoinThreadCounts.length) +
                                                                mPthreadStatusResults.length + (mPthreadCtxswitchResultTypes.length * mPthreadCtxswitchThreadCounts.length);
    
    private static final boolean mEnableSyscall = true;
    
    private static final String[] mSyscallStatusResults = new String[] { "ERRNO", "N_CORES" };
    private static final String[] mSyscallTestTypes     = new String[] { "read", "write", "openclose", "gtod" };
    private static final String[] mSyscallResultTypes   = new String[] { "LATENCY", "THROUGHPUT" };
    /**
     * Syscall slots are ordered by test type, then thread count, then result type, with thread
     * counts ascending.
     */
    private static final String[] mSyscallThreadCounts  = new String[] { "1", "2", "4", "8", "N" };
    /**
     * Expected syscall array length: 2 + 4*2*5 = 42.
     */
    private static final int mNumSyscallResults         = mSyscallStatusResults.length + (mSyscallTestTypes.length * mSyscallResultTypes.length * mSyscallThreadCounts.length);
    
    /**
     * Written by the native task started in onStart and read in onNativeTaskEnded; null until that
     * task has run.
     */
    private float[] mPthreadNativeResults = null;
    private float[] mSyscallNativeResults = null;
    
    
    public Threadbench(Context context, String chapterFlavor, String chapterFragrance)
    {
        super(context, chapterFlavor, chapterFragrance);
    }
    
    /**
     * Both native passes run one after the other inside a single task, pthread first, so
     * onNativeTaskEnded fires once for both.
     */
    @Override protected void onStart()
    {
        executeNativeTask(new Runnable()
        {
            @Override public void run()
            {
                if (mEnablePthread)
                {
                    mPthreadNativeResults = threadbenchPthreadExecute();
                }
                
                if (mEnableSyscall)
                {
                    mSyscallNativeResults = threadbenchSyscallExecute();
                }
                
            }
        });
    }

    @Override protected void onNativeTaskEnded(boolean error)
    {
        // A native error skips all parsing, so neither array is read.
        if (error)
        {
            multiBenchFailed(12, "Native Error");
            return;
        }
        
        // Save the results
        
        int resultsCntr = 0;
        // resultsCntr walks the pthread array across all three sections without resetting, so the
        // sections start at slots 0, 27 and 54.
        int testsCntr   = 0;
        String benchId  = "";
        
        if (mEnablePthread)
        {
            // A length mismatch would misalign or overrun the fixed index arithmetic below, so the
            // run fails instead.
            if ((mPthreadNativeResults == null) || (mPthreadNativeResults.length != mNumPthreadResults))
            {
                Logger.apierror("Invalid results for " + getBenchmarkId());
                multiBenchFailed(12, "Invalid Results for Pthread");
                return;
            }
            
            // pthread_create
            
            benchId = "Pthread_create_";
            
            for (testsCntr = 0; testsCntr < mPthreadStatusResults.length; testsCntr++)
            {
                String result = benchId + mPthreadStatusResults[testsCntr];
                
                if (mPthreadStatusResults[testsCntr].equals("ERRNO"))
                {
                    result = "zzz" + result;
                }
                
                mResult.setRawData(result, mPthreadNativeResults[resultsCntr++]);
            }
            
            // Thread count is the outer loop because the data is thread-major: slot = section
            // start + 2 + thread index * 5 + result index, so T8 MIN is slot 5.
            for (int threadsCntr = 0; threadsCntr < mPthreadCreateThreadCounts.length; threadsCntr++)
            {
                for (int createCntr = 0; createCntr < mPthreadCreateResultTypes.length; createCntr++)
                {
                    // Only MIN is saved; the other four figures per thread count are skipped.
                    if (mPthreadCreateResultTypes[createCntr].equals("MIN"))
                    {
                        String result = benchId + "T" + mPthreadCreateThreadCounts[threadsCntr] + "_" + mPthreadCreateResultTypes[createCntr];
                        mResult.setRawData(result, mPthreadNativeResults[resultsCntr]);
                    }
                    
                    // Advances on every slot, saved or not, so later slots stay aligned.
                    resultsCntr++;
                }
            }
            
            // pthread_createjoin
            
            benchId = "Pthread_createjoin_";
                            
            for (testsCntr = 0; testsCntr < mPthreadStatusResults.length; testsCntr++)
            {
                String result = benchId + mPthreadStatusResults[testsCntr];
                
                if (mPthreadStatusResults[testsCntr].equals("ERRNO"))
                {
                    result = "zzz" + result;
                }
                
                mResult.setRawData(result, mPthreadNativeResults[resultsCntr++]);
            }
            
            // Same layout as create but starting at slot 27, so T8 MIN is slot 32.
            for (int threadsCntr = 0; threadsCntr < mPthreadCreatejoinThreadCounts.length; threadsCntr++)
            {
                for (int createjoinCntr = 0; createjoinCntr < mPthreadCreatejoinResultTypes.length; createjoinCntr++)
                {
                    if (mPthreadCreatejoinResultTypes[createjoinCntr].equals("MIN"))
                    {
                        String result = benchId + "T" + mPthreadCreatejoinThreadCounts[threadsCntr] + "_" + mPthreadCreatejoinResultTypes[createjoinCntr];
                        mResult.setRawData(result, mPthreadNativeResults[resultsCntr]);
                    }
                    
                    resultsCntr++;
                }
            }
            
            // pthread_ctxswitch
            
            benchId = "Pthread_ctxswitch_";
            
            for (testsCntr = 0; testsCntr < mPthreadStatusResults.length; testsCntr++)
            {
                String result = benchId + mPthreadStatusResults[testsCntr];
                
                if (mPthreadStatusResults[testsCntr].equals("ERRNO"))
                {
                    result = "zzz" + result;
                }
                
                mResult.setRawData(result, mPthreadNativeResults[resultsCntr++]);
            }
            
            // With one result type every slot is saved: slots 56 to 60 hold AVG for T8, T4, T2, T1
            // and TN, ending at 61, the expected length.
            for (int threadsCntr = 0; threadsCntr < mPthreadCtxswitchThreadCounts.length; threadsCntr++)
            {
                for (int ctxswitchCntr = 0; ctxswitchCntr < mPthreadCtxswitchResultTypes.length; ctxswitchCntr++)
                {
                    String result = benchId + "T" + mPthreadCtxswitchThreadCounts[threadsCntr] + "_" + mPthreadCtxswitchResultTypes[ctxswitchCntr];
                    mResult.setRawData(result, mPthreadNativeResults[resultsCntr++]);
                }
            }
        }
        
        if (mEnableSyscall)
        {
            // Checked only after the pthread entries have been written to mResult, so a bad
            // syscall array fails the run with those entries already set.
            if ((mSyscallNativeResults == null) || (mSyscallNativeResults.length != mNumSyscallResults))
            {
                Logger.apierror("Invalid results for " + getBenchmarkId());
                multiBenchFailed(12, "Invalid Results for Syscall");
                return;
            }
            
            // Syscalls
            
            for (testsCntr = 0; testsCntr < mSyscallStatusResults.length; testsCntr++)
            {
                String result = "Syscall_" + mSyscallStatusResults[testsCntr];
                
                if (mSyscallStatusResults[testsCntr].equals("ERRNO"))
                {
                    result = "zzz" + result;
                }
                
                // Status entries fill the first slots of this separate array, so the loop counter
                // serves as the index.
                mResult.setRawData(result, mSyscallNativeResults[testsCntr]);
            }
            
            for (int testTypesCntr = 0; testTypesCntr < mSyscallTestTypes.length; testTypesCntr++)
            {
                for (int threadCntr = 0; threadCntr < mSyscallThreadCounts.length; threadCntr++)
                {
                    for (int syscallCntr = 0; syscallCntr < mSyscallResultTypes.length; syscallCntr++)
                    {
                        // Only THROUGHPUT is saved; LATENCY slots are passed over because the
                        // index is computed, not counted.
                        if (mSyscallResultTypes[syscallCntr].equals("THROUGHPUT"))
                        {
                            // Computed absolutely rather than continuing from the pthread count:
                            // write (1), thread count 4 (index 2) and THROUGHPUT (1) give 2 + 10 +
                            // 4 + 1 = 17.
                            resultsCntr = mSyscallStatusResults.length +
                                            (testTypesCntr * mSyscallThreadCounts.length * mSyscallResultTypes.length) +
                                            (threadCntr * mSyscallResultTypes.length) +
                                            syscallCntr;
                            
                            // Yields names such as Syscall_write_T4_THROUGHPUT; the TN variants
                            // feed the scoring expression.
                            String result = "Syscall_" + mSyscallTestTypes[testTypesCntr] + "_" +
                                    "T" + mSyscallThreadCounts[threadCntr] + "_" +
                                    mSyscallResultTypes[syscallCntr];
                            
                            mResult.setRawData(result, mSyscallNativeResults[resultsCntr]);
                        }
                    }
                }
            }
        }
        
        // Reached only when every enabled section parsed without failure.
        multiBenchEnded();
    }
    
    /**
     * Profiler output is produced by the native library, which writes to the two given paths.
     */
    @Override protected void dumpMultiProfilerDataAndEvents(String dataOutputFilePath, String eventsOutputFilePath)
    {
        threadbenchDumpProfilerDataAndEvents(dataOutputFilePath, eventsOutputFilePath);
    }
    
    /**
     * Each returns one flat array laid out as the tables above describe; the length check in
     * onNativeTaskEnded rejects any other size.
     */
    private static native float[] threadbenchPthreadExecute();
    private static native float[] threadbenchSyscallExecute();
    
    public static native void threadbenchDumpProfilerDataAndEvents(String dataOutputFilePath, String eventsOutputFilePath);
}
