package com.sysalix.vellamo.benchmarks;

import android.content.Context;

import com.sysalix.skunkworks.utils.BatteryStatus;
import com.sysalix.skunkworks.utils.LibLoader;
import com.sysalix.skunkworks.utils.LocalAssetsUnpacker;
import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.skunkworks.utils.MemoryStatus;
import com.sysalix.vellamo.shared.VChapter;
import com.sysalix.vellamo.shared.VChapterConfig;
import com.sysalix.vellamo.shared.VellamoBuildConfig;

import java.lang.reflect.Constructor;

public abstract class AbstractBenchmark {

    /*
     * TestIndependentParameters
     * 
     * This class can be used to set some parameters which should be supported
     * by all benchmarks.
     */
    public class TestIndependentParameters {

        public final int delayBeforeStarting = 200;
        public final int delayAfterEnding = 10;

        public double scoreWeight = 1.;
        
    }

    /*
     * Parameters shared by all benchmarks.
     */
    protected final TestIndependentParameters parameters = new TestIndependentParameters();

    /*
     * BenchmarkResult contains the state (after execution) of the Benchmark.
     * 
     * It can be extracted once the Benchmark has completed execution.
     */
    protected final BenchmarkResult mResult;
    
    /**
     * Callbacks
     */

    public interface Callbacks {
        public void onBenchmarkEnded(BenchmarkResult result);  
        public void onBenchmarkFailed(int failCode, String failureExplanation);
    }
    private Callbacks mCallbacks = null;

    /*
     * Benchmark Identity.
     * !NB! It is expected to retrieve such data using Field access
     * on the static IDENTITY field of each benchmark class.
     */
    
    public interface Identity {

        public String getAssetFolder();

        public VChapter getChapter();

        public String getMorphAlgorithm();

        public int getLocalizedName();

        /** return the resource id of the download thumbnail image */
        public int getDescriptionImage();

        /** return the resource id of the download description */
        public int getDescriptionString();

        /** return the resource id of the benchmark bundle */
        public int getDownloadBundleResId();

        /** return the resource id of the .so patch */
        public int getDownloadPatchResId();
        
        public long getMinimumMemory();
        
    }
    
    protected AbstractBenchmark(Context context, String chapterFlavor, String chapterFragrance) {
        mBenchmarksContext = context;
        // ID() is resolved through the runtime subclass, so the subclass must declare a public
        // static IDENTITY field; a missing one makes ID() return null and the next line throws
        // NullPointerException.
        Identity id = ID();
        VChapterConfig chapter = new VChapterConfig(id.getChapter(), chapterFlavor, chapterFragrance);
        // The result is created here, before any run, and is final, so one benchmark instance
        // always reports into one BenchmarkResult.
        mResult = new BenchmarkResult(getBenchmarkId(), chapter, id.getMorphAlgorithm());
        // Zero marks "not started"; recordEndTime() checks for a value below 1 to detect a missing
        // recordStartTime().
        mTestStartTime = 0;
    }

    /**
     * static utilities
     * 
     * The Identity retrieval via reflection is encapsulated here, so it is accessible without
     * knowing implementation details.
     * 
     * Retrieve Identity of some benchmark
     * 
     * @param simpleClassname of the benchmark, without com.sysalix.vellamo.benchmarks. prefix
     * @return Identity or null
     */
    public static Identity ID(String simpleClassname) {
        try {
            // Fully qualified names are still accepted: they are logged and the package prefix is
            // stripped, so both forms resolve to the same class.
            if (simpleClassname.startsWith(VellamoBuildConfig.BENCHMARKS_CLASSNAME_PREFIX)) {
                Logger.apierror("not ported to the new api: " + simpleClassname);
                simpleClassname = simpleClassname.replace(VellamoBuildConfig.BENCHMARKS_CLASSNAME_PREFIX, "");
            }
            String full = VellamoBuildConfig.BENCHMARKS_CLASSNAME_PREFIX + simpleClassname;
            // Any failure here (unknown class, no public IDENTITY field, non-static field) is
            // caught below and turns into a null return.
            Class benchmark_type = Class.forName(full);
            java.lang.reflect.Field f = benchmark_type.getField("IDENTITY");
            // the field is static, so no instance is needed
            Object cObj = f.get(null);
            if (cObj instanceof Identity) {
                return ((Identity) cObj);
            } else {
                Logger.apierror("IDENTITY on " + full + " is of the wrong kind.");
            }
        } catch (Exception e) {
            Logger.apiException(e, "can't resolve benchmark: " + e.getMessage());
        }
        // Reached when the class or field can't be resolved or the field isn't an Identity;
        // callers must handle null.
        return null;
    }
    
    public Identity ID() {
        try {
            // getField() finds only public fields, including ones inherited from superclasses.
            java.lang.reflect.Field f =  getClass().getField("IDENTITY");
            Object cObj = f.get(null);
            if (cObj instanceof Identity) {
                return ((Identity) cObj);
            } else {
                Logger.apierror("IDENTITY on " + getBenchmarkId() + " is of the wrong kind.");
            }            
        } catch (Exception e) {
            Logger.apiException(e, "can't resolve benchmark: " + e.getMessage());
        }
        return null;
    }
    
    /*
     * returns the Benchmark Id (class name without package prefix)
     */
    public String getBenchmarkId() {
        // strip away com.sysalix.vellamo.benchmarks. 
        return getClass().getName().replace(VellamoBuildConfig.BENCHMARKS_CLASSNAME_PREFIX, "");

    }

    public BenchmarkResult getResult() {
        return mResult;
    }

    public void perform_FakeExecution() {
    };

    public void performStart() {
    };

    public void performDelete() {
    }

    // ---- localized names and descriptions

    public String getLocalizedName(Context c) {
       // If ID() gives null this logs an error and returns an empty string.
       return getLocalizedName(ID(), c);
    } 
 
    /*
     * In some contexts, we want this by name 
     */
    public static String getLocalizedName(String fullClassname, Context c) {
        return getLocalizedName(ID(fullClassname), c);
    }
    
    public static String getLocalizedName(Identity id, Context c) {
        // A null identity (unresolvable class name) or a null context gives an empty string, never
        // an exception.
        if (id != null && c != null) {
            int resId = id.getLocalizedName();
            // The assert only logs; with a zero id getString() still runs and will fail to find
            // the resource.
            Logger.apiAssert(resId != 0, "invalid string id");
            return c.getString(resId);
        } else {
            Logger.apierror("null id or context");
            return "";
        }
    }
    
    public static String getLocalizedDescription(String fullClassname, Context c) {
        Identity id = ID(fullClassname);
        if (id != null && c != null) {
            int resId = id.getDescriptionString();
            Logger.apiAssert(resId != 0, "invalid string id");
            return c.getString(resId);
        } else {
            Logger.apierror("null id or context");
            return "";
        }       
    }
    
    /*
     * !!! Expects that the benchmark constructor signature is:
     * (Context, String, String)
     */
    public static AbstractBenchmark factorBenchmark(String simpleClassName, Context context, String chapterFlavor, String chapterFragrance) {
        // The prefix is stripped the same way as in ID(String), so both name forms work.
        if (simpleClassName.startsWith(VellamoBuildConfig.BENCHMARKS_CLASSNAME_PREFIX)) {
            Logger.apierror("not ported to the new api: " + simpleClassName);
            simpleClassName = simpleClassName.replace(VellamoBuildConfig.BENCHMARKS_CLASSNAME_PREFIX, "");
        }
        String full = VellamoBuildConfig.BENCHMARKS_CLASSNAME_PREFIX + simpleClassName;
        AbstractBenchmark benchmark = null;
        try {
            Class benchmarkClass = Class.forName(full);
            // The subclass must have a public constructor that takes exactly these three types;
            // otherwise getConstructor throws and null is returned.
            Class constructorParameterTypes[] = {Context.class, String.class, String.class};
            Constructor benchmarkConstructor = benchmarkClass.getConstructor(constructorParameterTypes);
            Object args[] = new Object[] {context, chapterFlavor, chapterFragrance};
            // Exceptions thrown by the subclass constructor arrive wrapped and are caught below,
            // so callers only ever see null.
            benchmark = (AbstractBenchmark) benchmarkConstructor.newInstance(args);            
        } catch (Exception e) {
            Logger.apiException(e, "can't create benchmark: " + e.getMessage());
        }
        return benchmark;
    }

    /*
     * Functionality related to Benchmark execution
     */

    protected abstract void onStart();
    protected abstract void onDelete();

    protected final void benchmarkEnded() {
        // With no callbacks set, ending or failing is silent; the result can still be read through
        // getResult().
        if (mCallbacks != null) {
            mCallbacks.onBenchmarkEnded(mResult);
        }
    }

    protected final void benchmarkFailed(int failCode, String explanation) {
        if (mCallbacks != null) {
            mCallbacks.onBenchmarkFailed(failCode, explanation);
        }
    }
    
    
    public void setCallbacks(Callbacks cbs) {
        mCallbacks = cbs;
    }

    public String unpackedAssetLocalFile(final String FnAsset) {
        return LocalAssetsUnpacker.mapAssetToLocalPath(FnAsset, mBenchmarksContext);
    }

    protected String unpackedAssetUrl(final String FnAsset) {
        return "file://" + LocalAssetsUnpacker.mapAssetToLocalPath(FnAsset, mBenchmarksContext);
    }

    protected boolean loadNativeLibrary(String libname) {
        // The "-v5" suffix is passed to LibLoader for every benchmark, so all native libraries
        // load with the same variant.
        return LibLoader.loadPatchedLibrary(libname, "-v5");
    }

    protected final Context mBenchmarksContext;

    /*
     * Timing routines
     */

    private long mTestStartTime;

    protected void recordStartTime(){
        // Battery keys are stored without a prefix here and with "final_" at the end, so the start
        // and end readings sit side by side in one map.
        mResult.updateBatteryInfo(BatteryStatus.getBatteryInfo(""));
        mResult.setTimeInStateInitial();
        // Free memory is recorded before the clock starts, so the sampling work is not counted in
        // the timed interval.
        mResult.setInitialAllocableMemory(MemoryStatus.getFreeMemory(mBenchmarksContext));
        mTestStartTime = System.currentTimeMillis();
    }

    protected void recordEndTime(){
        long endTime = System.currentTimeMillis();
        long deltaTime = endTime - mTestStartTime;
        // Catches both a missing start (time still 0) and a wall clock that moved backwards;
        // either way the duration is stored as 0.
        if (mTestStartTime < 1 || deltaTime < 0) {
            Logger.apierror("time recording not started");
            mResult.setDuration(0.);
        } else {
            // Milliseconds are turned into seconds, e.g. 2500 ms gives 2.5.
            mResult.setDuration(((double) deltaTime) / 1000.0);
        }
        mResult.setFinalAllocableMemory(MemoryStatus.getFreeMemory(mBenchmarksContext));
        mResult.updateBatteryInfo(BatteryStatus.getBatteryInfo("final_"));
        mResult.setTimeInStateFinal();
    }

    protected long getTestStartTime(){
        return mTestStartTime;
    }

}
