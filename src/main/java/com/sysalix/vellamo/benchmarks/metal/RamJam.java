/*
 * Measures memory read, write and copy throughput through a native library, running one or two
 * native implementations chosen by CPU architecture. onStart picks a list of library selectors and
 * starts RunRamjamTask, whose doInBackground calls the native tests once per selector and appends
 * (selector, results) pairs to the shared mOutput list. onPostExecute then calls onRamjamEnded,
 * which takes pairs from the front of the list. The first pair must come from the C library, and
 * an optional second pair is recorded as the optimized variant.
 */
package com.sysalix.vellamo.benchmarks.metal;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;

import com.sysalix.skunkworks.utils.CpuDetection;
import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.vellamo.R;
import com.sysalix.vellamo.benchmarks.AbstractBenchmark;
import com.sysalix.vellamo.benchmarks.BenchmarkResult;

import java.util.ArrayList;

public class RamJam extends AbstractMetalBenchmark
{
    public static AbstractBenchmark.Identity IDENTITY = new AbstractMetalBenchmark.IdentityMetal()
    {
        @Override
        public int getLocalizedName()
        {
            return R.string.b_name_metal_ramjam;
        }
        
        @Override
        public int getDescriptionString()
        {
            return R.string.bd_name_metal_ramjam;
        }
        
        @Override
        public int getDescriptionImage()
        {
            return R.drawable.metal_icon_ramjam;
        }
        
        @Override
        public String getMorphAlgorithm()
        {
            // Each rate is divided by its own constant, so a read of 38.75, a write of 90.01 and a
            // copy of 36.65 sum to 3.
            return "r.clib_read/38.75 + r.clib_write/90.01 + r.clib_copy/36.65";
        }
        
    };
    
    /**
     * Selector values passed to the native call as libType and kept as the first element of each
     * output pair, which onRamjamEnded checks and stores as opti_algo.
     */
    private static final int RAMJAM_LIB_ALL_FLAG = 0;
    private static final int RAMJAM_LIB_CLIB = 1;
    private static final int RAMJAM_LIB_SCORPION_ASM = 2;
    private static final int RAMJAM_LIB_KRAIT_ASM = 3;
    private static final int RAMJAM_LIB_SCORPION_VNM = 4;
    private static final int RAMJAM_LIB_KRAIT_VNM = 5;
    private static final int RAMJAM_LIB_KRAIT_VNM2 = 6;
    
    private static final int MSG_INCOMING_PROGRESS = 1;
    
    /**
     * Set only on 32-bit ARM from the CPU's NEON support and passed unchanged to every native
     * call, so it stays false on all other architectures.
     */
    private boolean mIsNeonizedArm = false;
    
    public RamJam(Context context, String chapterFlavor, String chapterFragrance)
    {
        super(context, chapterFlavor, chapterFragrance);
    }
    
    @Override
    protected void onStart()
    {
        if (loadNativeLibrary("ramjam"))
        {
            CpuDetection cpu = CpuDetection.getInstance();
            switch (cpu.getCpuArch())
            {
                case ARCH_ARM_32:
                    mIsNeonizedArm = cpu.getArmHasNEON();
                    // On 32-bit ARM the C library runs first, followed by the VNM variant when
                    // NEON is present or the ASM variant otherwise, and onRamjamEnded relies on
                    // this order.
                    int[] rjMultiLibsArm = {
                        RAMJAM_LIB_CLIB,
                        mIsNeonizedArm ? RAMJAM_LIB_KRAIT_VNM : RAMJAM_LIB_KRAIT_ASM
                    };
                    new RunRamjamTask(rjMultiLibsArm).execute();
                    break;
                case ARCH_ARM_64:
                case ARCH_X86_32:
                case ARCH_X86_64:
                    // The other supported architectures run only the C library, so no opti_*
                    // values are recorded for them.
                    int[] rjSingleLib = {
                        RAMJAM_LIB_CLIB,
                    };
                    new RunRamjamTask(rjSingleLib).execute();
                    break;
                case ARCH_UNKNOWN:
                case ARCH_MIPS_32:
                case ARCH_MIPS_64:
                    metalBenchFailed(BenchmarkResult.FC_ENV_ARCHITECTURE, "Unknown Architecture");
                    break;
            }
        }
        else
            metalBenchFailed(
                20, "Unsupported Architecture");
    }
    
    /**
     * Static handler that receives the progress messages posted by callback_nativeSetProgress;
     * MSG_INCOMING_PROGRESS is the only case it matches.
     */
    private static Handler mIncomingHandler = new Handler()
    {
        public void handleMessage(Message message)
        {
            switch (message.what)
            {
                case MSG_INCOMING_PROGRESS:
                    break;
            }
        }
    };
    
    private void onRamjamEnded()
    {
        // A null or empty list means the task produced no pairs at all.
        if (mOutput == null || mOutput.size() < 1)
        {
            metalBenchFailed(12,
                    "Invalid Results");
            return;
        }
        Pair<Integer, ArrayList<Integer>> clibResults = mOutput.remove(0);
        if (clibResults.first != RAMJAM_LIB_CLIB)
        {
            metalBenchFailed(12,
                    "Missing Native Clib Library");
            return;
        }
        // Six values are required, although only the first three are stored.
        if (clibResults.second.size() != 6)
        {
            metalBenchFailed(12,
                    "Invalid Native Results");
            return;
        }
        
        mResult.setRawData("clib_read", clibResults.second.get(0).intValue());
        mResult.setRawData("clib_write", clibResults.second.get(1).intValue());
        mResult.setRawData("clib_copy", clibResults.second.get(2).intValue());
        
        // If we have more results, set them as well
        if (mOutput.size() > 0)
        {
            // A second pair exists only when two selectors ran, as on 32-bit ARM, and it must also
            // carry six values.
            Pair<Integer, ArrayList<Integer>> optiResults = mOutput.remove(0);
            
            if (optiResults.second.size() != 6)
            {
                metalBenchFailed(12,
                        "Invalid Native Results");
                return;
            }
            
            mResult.setRawData("opti_algo", optiResults.first.intValue());
            mResult.setRawData("opti_read", optiResults.second.get(0).intValue());
            mResult.setRawData("opti_write", optiResults.second.get(1).intValue());
            mResult.setRawData("opti_copy", optiResults.second.get(2).intValue());
        }
        metalBenchEnded();
    }
    
    /**
     * Created in onPreExecute before the background work starts, filled in doInBackground and
     * drained in onRamjamEnded.
     */
    private ArrayList<Pair<Integer, ArrayList<Integer>>> mOutput = null;
    
    private class RunRamjamTask extends AsyncTask<Void, Integer, Void>
    {
        private int[] mLibs;
        
        public RunRamjamTask(int[] ramjamLibs)
        {
            mLibs = ramjamLibs;
        }
        
        @Override
        protected void onPreExecute()
        {
            mOutput = new ArrayList<Pair<Integer, ArrayList<Integer>>>();
        }
        
        @Override
        protected Void doInBackground(Void... params)
        {
            int tid = android.os.Process.myTid();
            
            int prev = android.os.Process.getThreadPriority(tid);
            Logger.debug("prev=" + prev);
            // The tests run at default priority, and the previous priority is restored afterwards
            // because the pooled worker thread goes on to run other tasks.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
            
            for (int t : mLibs)
            {
                int[] r = nativeRamjamExecuteTests(mIsNeonizedArm, t);
                ArrayList<Integer> results = new ArrayList<Integer>();
                for (int i : r)
                    results.add(i);
                // A raw Pair is cast to the typed pair, with the int selector boxed as its first
                // element.
                mOutput.add((Pair<Integer, ArrayList<Integer>>)new Pair(t, results));
            }
            
            Logger.debug("priority after: " + android.os.Process.getThreadPriority(tid));
            android.os.Process.setThreadPriority(prev);
            Logger.debug("priority final: " + android.os.Process.getThreadPriority(tid));
            
            return null;
        }
        
        @Override
        protected void onProgressUpdate(Integer... progress)
        {
        }
        
        @Override
        protected void onPostExecute(Void v)
        {
            onRamjamEnded();
        }
    }
    
    // Called from native code
    @SuppressWarnings("unused")
    private void callback_nativeSetProgress(int loopNum, int maxNums)
    {
        // loopNum and maxNums travel as the message's arg1 and arg2.
        Message msg = mIncomingHandler.obtainMessage(MSG_INCOMING_PROGRESS, loopNum, maxNums);
        mIncomingHandler.sendMessage(msg);
    }
    
    private native int[] nativeRamjamExecuteTests(boolean isNeonizedArm, int libType);
}
