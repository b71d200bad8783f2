/*
 * Measures memory read, write and copy speed by running one or more native routine variants in
 * turn on an AsyncTask, collecting six ints from each. onStart picks the list of variants from the
 * CPU architecture, and RunRamjamTask fills the shared mOutput list in that order on its
 * background thread. onRamjamEnded, on the main thread, requires the plain C library run to come
 * first and records an optional optimized run second. A static Handler receives the progress
 * messages posted by the native callback.
 */
package com.sysalix.vellamo.benchmarks.metal;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;

import com.sysalix.skunkworks.utils.CpuDetection;
import com.sysalix.vellamo.R;
import com.sysalix.vellamo.benchmarks.AbstractBenchmark;
import com.sysalix.vellamo.benchmarks.BenchmarksActivity;
import com.sysalix.vellamo.shared.VCategory;

import java.util.ArrayList;

public class NativeRamJam extends AbstractMetalBenchmark {

    public static AbstractBenchmark.Identity IDENTITY = new AbstractBenchmark.Identity() {
        @Override
        public String getName() {
            return "RamJam";
        }

        @Override
        public VCategory getVCategory() {
            return VCategory.METAL_MEMORY;
        }

        @Override
        public int getDescriptionString() {
            return R.string.bd_ramjam;
        }

        @Override
        public int getDescriptionImage() {
            return R.drawable.metal_icon_ramjam;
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
            // Sums three ratios to reference speeds, so read 949, write 1979 and copy 977 give
            // about 20 + 20 + 20 = 60.
            return "r.clib_read/47.46 + r.clib_write/98.95 + r.clib_copy/48.85";
        }
    };


    /**
     * Selectors passed to the native call as targetLib. The chosen selector also tags its results
     * in mOutput.
     */
    private static final int RAMJAM_LIB_CLIB = 1;
    private static final int RAMJAM_LIB_SCORPION_ASM = 2;
    private static final int RAMJAM_LIB_KRAIT_ASM = 3;
    private static final int RAMJAM_LIB_SCORPION_VNM = 4;
    private static final int RAMJAM_LIB_KRAIT_VNM = 5;
    private static final int RAMJAM_LIB_KRAIT_VNM2 = 6;
    private static final int RAMJAM_LIB_ALL_FLAG = 0;


    private static final int MSG_INCOMING_PROGRESS = 1;


    /**
     * Set only on ARM, from the CPU's NEON support, and passed to every native run. It stays false
     * on x86.
     */
    private boolean mIsNeonizedArmV7 = false;


    /**
     * Pairs of library selector and native results, in the order they ran. The list is recreated
     * by onPreExecute, filled on the worker thread and consumed by onRamjamEnded.
     */
    private ArrayList<Pair<Integer, ArrayList<Integer>>> mOutput = null;


    /**
     * Static, so a single handler is shared by all instances and is created when the class is
     * first loaded.
     */
    private static Handler mIncomingHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {

                case MSG_INCOMING_PROGRESS:
                    break;

                default:
                    break;
            }
        }

    };


    public NativeRamJam(BenchmarksActivity activity) {
        super(activity);
    }


    @Override
    protected void onStart() {
        if (!loadNativeLibrary("ramjam")) {
            metalBenchFailed(20, "Unsupported Architecture");
       } else {
            CpuDetection cpu = CpuDetection.getInstance();
            switch (cpu.getArch()) {
                case ARCH_ARM:
                    mIsNeonizedArmV7 = cpu.getArmHasNEON();
                    // The C library runs first, then the Krait variant chosen by NEON support. The
                    // order matters because onRamjamEnded expects the C library results first.
                    int[] rjMultiLibsArm = new int[] { RAMJAM_LIB_CLIB, mIsNeonizedArmV7 ? RAMJAM_LIB_KRAIT_VNM : RAMJAM_LIB_KRAIT_ASM };
                    new RunRamjamTask(rjMultiLibsArm).execute();
                    break;
                case ARCH_X86:
                    // x86 runs only the C library, so no optimized values are recorded.
                    int[] rjSingleLib = new int[] { RAMJAM_LIB_CLIB };
                    new RunRamjamTask(rjSingleLib).execute();
                    break;
                default:
                    // Any other architecture fails here, even though the library loaded.
                    metalBenchFailed(20, "Unknown Architecture");
                    break;
            }
        }
    }

    private void onRamjamEnded() {
        if ((mOutput == null) || (mOutput.size() < 1)) {
            metalBenchFailed(12, "Invalid Results");
            return;
        }


        // The entry is removed rather than read, so the next remove(0) yields the optimized run.
        Pair<Integer, ArrayList<Integer>> clibResults = mOutput.remove(0);
        if (clibResults.first.intValue() != RAMJAM_LIB_CLIB) {
            metalBenchFailed(12, "Missing Native Clib Library");
            return;
        }
        // Six values are required, although only the first three (read, write, copy) are recorded.
        if (clibResults.second.size() != 6) {
            metalBenchFailed(12, "Invalid Native Results");
            return;
        }
        mResult.setRawData("clib_read", clibResults.second.get(0).intValue());
        mResult.setRawData("clib_write", clibResults.second.get(1).intValue());
        mResult.setRawData("clib_copy", clibResults.second.get(2).intValue());

        // The optimized run is optional, and its selector is stored as opti_algo. An ARM device
        // with NEON records 5 and one without records 3.
        if (mOutput.size() > 0) {
            Pair<Integer, ArrayList<Integer>> optiResults = mOutput.remove(0);
            if (optiResults.second.size() != 6) {
                metalBenchFailed(12, "Invalid Native Results");
                return;
            }
            mResult.setRawData("opti_algo", optiResults.first.intValue());
            mResult.setRawData("opti_read", optiResults.second.get(0).intValue());
            mResult.setRawData("opti_write", optiResults.second.get(1).intValue());
            mResult.setRawData("opti_copy", optiResults.second.get(2).intValue());
        }

        metalBenchEnded();
    }

    private native int[] nativeRamjamExecuteTests(boolean isNeon, int targetLib);

    /**
     * Callback used by native benchmark to update progress.
     *
     */
    private void callback_nativeSetProgress(int loop, int max) {
        // loop and max go into arg1 and arg2 of the message, which is then posted to the shared
        // handler.
        Message m = mIncomingHandler.obtainMessage(MSG_INCOMING_PROGRESS, loop, max);
        mIncomingHandler.sendMessage(m);
    }

    /**
     * Executes native ramjam benchmark in a non-blocking thread.
     *
     */
    private class RunRamjamTask extends AsyncTask<Void, Integer, Void> {

        private int[] mLibs;

        public RunRamjamTask(int[] ramjamLibs) {
            mLibs = ramjamLibs;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the work starts, so each run begins with a fresh
            // list.
            mOutput = new ArrayList<Pair<Integer, ArrayList<Integer>>>();
        }

        @Override
        protected Void doInBackground(Void... params) {
            int libsNum = mLibs.length;
            for (int libIndex = 0; libIndex < libsNum; libIndex++) {
                int lib = mLibs[libIndex];
                // The libraries run one after another on this single worker thread, each with the
                // same NEON flag.
                int[] nativeResults = nativeRamjamExecuteTests(mIsNeonizedArmV7, lib);
                ArrayList<Integer> results =new ArrayList<Integer>();
                for (int s : nativeResults) {
                    results.add(s);
                }
                mOutput.add(new Pair<Integer, ArrayList<Integer>>(lib, results));
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread once every library in mLibs has finished.
            onRamjamEnded();
        }
    }
}
