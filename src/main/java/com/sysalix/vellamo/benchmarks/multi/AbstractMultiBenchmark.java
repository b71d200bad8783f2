/*
 * Base for multi-threaded native benchmarks: it loads the shared C++ runtime, an optional profiler
 * and each identity's native libraries, then hands control to the subclass's onStart. Subclasses
 * run their native work through executeNativeTask, whose AsyncNativeTask runs the Runnable on a
 * background thread at the identity's priority. Back on the main thread, that task collects
 * profiler data before calling onNativeTaskEnded. Subclasses finish through multiBenchEnded or
 * multiBenchFailed, which record the end time and pass the outcome to AbstractBenchmark, while
 * performDelete waits for a running task and detaches it.
 */
package com.sysalix.vellamo.benchmarks.multi;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.skunkworks.utils.Numbers;
import com.sysalix.vellamo.R;
import com.sysalix.vellamo.benchmarks.AbstractBenchmark;
import com.sysalix.vellamo.benchmarks.NativeBenchmarksActivity;
import com.sysalix.vellamo.shared.VChapter;
import com.sysalix.vellamo.shared.VellamoBuildConfig;
import com.sysalix.vellamo.shared.VellamoInfo;

import java.io.File;

public abstract class AbstractMultiBenchmark extends AbstractBenchmark
{
    /**
     * Each code is a distinct bit, from 0x1 up to the top bit in ERROR_OTHER, so several codes can
     * be combined in one int.
     */
    protected enum ERROR_CODES
    {
        ERROR_NONE(0x0),
        ERROR_MALLOC(0x1),
        ERROR_PTHREAD(0x2),
        ERROR_IO(0x4),
        ERROR_DEADLOCK(0x8),
        ERROR_INVALID_SCORE(0x10),
        ERROR_OTHER(0x80000000);
        
        private ERROR_CODES(int c)
        {
            code = c;
        }
        
        final int code;
    }
    
    /**
     * Identity shared by multi benchmarks: the chapter, memory minimum and download resources are
     * fixed, and each subclass declares whether it needs the profiler and which libraries to load.
     */
    protected static abstract class MultiIdentity implements Identity
    {
        @Override
        public final VChapter getChapter()
        {
            return VChapter.CHAPTER_MULTI_3;
        }
        
        @Override
        public final long getMinimumMemory()
        {
            return 40000000;
        }
        
        public int getDescriptionImage()
        {
            return R.drawable.nba_element_multi;
        }
        
        public abstract boolean getRequiresProfiler();
        
        public abstract String[] getNativeLibNames();
        
        /**
         * Priority applied to the worker thread in AsyncNativeTask.doInBackground; subclasses may
         * override it.
         */
        public int getNativeThreadPriority()
        {
            return android.os.Process.THREAD_PRIORITY_DEFAULT;
        }
        
        @Override
        public String getAssetFolder()
        {
            return null;
        }
        
        @Override
        public final int getDownloadBundleResId()
        {
            return 0;
        }
        
        @Override
        public final int getDownloadPatchResId()
        {
            return 0;
        }
    }
    
    private boolean mIsProfilerLoaded = false;
    boolean mIsStlportLoaded = false;
    /**
     * Read once in the constructor from the session; when true, the profiler is skipped even for
     * identities that require it.
     */
    private final boolean mConfigProfilerDisabled;
    private AsyncNativeTask mAsyncNativeTask = null;
    
    AbstractMultiBenchmark(Context context, String chapterFlavor, String chapterFragrance)
    {
        super(context, chapterFlavor, chapterFragrance);
        // The context must be a NativeBenchmarksActivity, because it is cast to read this session
        // setting.
        mConfigProfilerDisabled = ((NativeBenchmarksActivity)context).getSessionMultiProfilerDisabled();
    }
    
    void onNativeTaskEnded(boolean error)
    {
    }
    
    @Override
    public void performStart()
    {
        final MultiIdentity multiId = (MultiIdentity)ID();
        if (multiId == null)
        {
            Logger.apierror("AbstractMultiBenchmark.performStart: Multi benchmarks' identities have to inherit from MultiIdentity ("
                    + getBenchmarkId() + ")");
            multiBenchFailed(20, "API");
            return;
        }
        
        // Loading proceeds in the order runtime, profiler, identity libraries, and each failure
        // returns early with code 20 before recordStartTime, so onStart runs only once everything
        // has loaded.
        System.gc();
        
        mIsStlportLoaded = loadNativeLibrary("stlport_shared");
        if (!mIsStlportLoaded)
        {
            Logger.warn("AbstractMultiBenchmark.performStart: could not load stlport for "
                    + getBenchmarkId());
            multiBenchFailed(20,
                    "Missing stlport library");
            return;
        }
        
        if (multiId.getRequiresProfiler() && !mConfigProfilerDisabled)
        {
            mIsProfilerLoaded = loadNativeLibrary("profiler2");
            // The profiler counts as loaded only if its thread also starts; a return of -1 from
            // startProfilerThread fails the run.
            if (mIsProfilerLoaded)
                mIsProfilerLoaded = startProfilerThread() != -1;
            
            if (!mIsProfilerLoaded)
            {
                multiBenchFailed(20,
                        "Missing Profiler");
                return;
            }
        }
        
        String[] libNames = multiId.getNativeLibNames();
        // A null array means the identity needs no further libraries.
        if (libNames != null)
            for (String lib : libNames)
                if (!loadNativeLibrary(lib))
                {
                    Logger.warn("AbstractMultiBenchmark.performStart: could not load native library '" + lib
                            + "' for " + getBenchmarkId());
                    multiBenchFailed(20,
                            "Unsupported Architecture");
                    return;
                }
        recordStartTime();
        onStart();
    }
    
    @Override
    public void perform_FakeExecution()
    {
        recordStartTime();
        // A random value below 0.1 fails the fake run with code 12; otherwise the run ends
        // normally.
        if (Numbers.random() < 0.1)
            multiBenchFailed(12,
                    "Fake Multi fail");
        else
            multiBenchEnded();
    }
    
    @Override
    public void performDelete()
    {
        if (mAsyncNativeTask != null)
        {
            final AsyncTask<?, ?, ?> t = mAsyncNativeTask;
            // The field is cleared before waiting, so the task's onPostExecute sees null and skips
            // profiler collection and onNativeTaskEnded for a deleted benchmark.
            mAsyncNativeTask = null;
            
            try
            {
                // Blocks until the background Runnable returns, and any exception from the wait is
                // ignored so that onDelete still runs.
                t.get();
            }
            catch (Exception e)
            {
            }
        }
        
        onDelete();
    }
    
    protected void onDelete()
    {
        // can be overriden
    }
    
    void multiBenchEnded()
    {
        recordEndTime();
        
        // The identity's icon, scaled to 80x80, becomes the result's screenshot; if getIcon
        // returns null, no screenshot is set.
        Bitmap b = getIcon(ID().getDescriptionImage(),
                mBenchmarksContext.getResources(), 80, 80);
        if (b != null)
            mResult.setScreenshot(b);
        
        super.benchmarkEnded();
    }
    
    void multiBenchFailed(int failCode, String failReason)
    {
        recordEndTime();
        
        mResult.setFailed(failCode, failReason);
        super.benchmarkFailed(failCode, failReason);
    }
    
    void executeNativeTask(Runnable r)
    {
        // Only one task is tracked at a time: a second call logs an API error and replaces the
        // reference.
        if (mAsyncNativeTask != null)
            Logger.apierror("AbstractMultiBenchmark: native task is already running. Trying to continue");
        
        mAsyncNativeTask = new AsyncNativeTask(r);
        mAsyncNativeTask.execute();
    }
    
    private String getDataDir(String DirName)
    {
        final File dir = mBenchmarksContext.getDir(DirName, Context.MODE_PRIVATE);
        return dir.getPath();
    }
    
    protected String getDataFileName(String DirName, String FileName)
    {
        String exactFileName = getDataDir(DirName);
        // The two parts are joined with "/", so a FileName of "a.bin" gives the private directory
        // path plus "/a.bin", and a null FileName returns just the directory path.
        if ((exactFileName != null) && (FileName != null))
            exactFileName += "/" + FileName;
        return exactFileName;
    }
    
    private class AsyncNativeTask extends AsyncTask<Void, Void, Void>
    {
        private final Runnable mRunnable;
        /**
         * Holds the message of a LinkageError thrown by the Runnable; a non-null value makes
         * onPostExecute report an error.
         */
        private String mExceptionString;
        
        public AsyncNativeTask(Runnable r)
        {
            mRunnable = r;
            mExceptionString = null;
        }
        
        @Override
        protected Void doInBackground(Void... voids)
        {
            int tid = android.os.Process.myTid();
            int prev = android.os.Process.getThreadPriority(tid);
            Logger.debug("prev=" + prev);
            
            final MultiIdentity multiId = (MultiIdentity)ID();
            android.os.Process.setThreadPriority(multiId.getNativeThreadPriority());
            try
            {
                mRunnable.run();
            }
            catch (LinkageError e)
            {
                // Only LinkageError, such as a missing native method, is caught here; other
                // throwables propagate out of doInBackground.
                mExceptionString = e.getMessage();
                Logger.apierror("AbstractMultiBenchmark: error executing the native function on a different thread");
            }
            finally
            {
                Logger.debug("priority after: " + android.os.Process.getThreadPriority(tid));
                // Restored in finally because the pooled worker thread outlives this task.
                android.os.Process.setThreadPriority(prev);
                Logger.debug("priority final: " + android.os.Process.getThreadPriority(tid));
            }
            
            return null;
        }
        
        @Override
        protected void onPostExecute(Void v)
        {
            // A null field means performDelete has detached this task, so nothing is reported.
            if (mAsyncNativeTask != null)
            {
                mAsyncNativeTask = null;
                
                // Save profiler data and events
                if (mIsProfilerLoaded)
                {
                    // The profiler thread is stopped before its data and events are read.
                    stopProfilerThread();
                    long[] nProfData = getProfilerData();
                    long[] nProfEvents = getProfilerEvents();
                    if (nProfData == null || nProfEvents == null)
                        multiBenchFailed(20, "Invalid profiler data");
                    else
                        mResult.setMultiProfilerV2Data(nProfData, nProfEvents);
                    
                    // Dump profiler data and events if we are told to do so
                    if (VellamoBuildConfig.QUALCOMM_INTERNAL
                            && VellamoInfo.getSettings_INT_MultiProfilerDump(mBenchmarksContext))
                    {
                        File dldir = android.os.Environment
                                .getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS);
                        // The prefix is the downloads folder plus the benchmark id with "multi."
                        // removed, so an id of "multi.x" yields x-profiler-data.log and
                        // x-profiler-events.log.
                        String prefix = dldir.getAbsolutePath() + "/"
                                + getBenchmarkId().replace("multi.", "");
                        dumpMultiProfilerDataAndEvents(prefix + "-profiler-data.log", prefix + "-profiler-events.log");
                        Logger.info("Dumped profiler data and events to " + prefix + "-*.log");
                    }
                }
                if (mExceptionString != null)
                {
                    Logger.warn("AbstractMultiBenchmark: error '" + mExceptionString
                            + "'");
                    onNativeTaskEnded(true);
                }
                else
                    onNativeTaskEnded(false);
            }
        }
    }
    
    /* Utils */
    private static Bitmap getIcon(int iconResId, Resources r, int width, int height)
    {
        // Returns null for resource 0, missing resources, or a width or height of 10 or less.
        if (iconResId == 0 || r == null || width <= 10 || height <= 10)
            return null;
        
        Bitmap b = BitmapFactory.decodeResource(r, iconResId);
        if (b != null)
            return Bitmap.createScaledBitmap(b, width, height, true);
        else
            return null;
    }
    
    public native static int startProfilerThread();
    
    public static native void stopProfilerThread();
    
    public static native long[] getProfilerData();
    
    public static native long[] getProfilerEvents();
    
    /**
     * The base version only logs an API error and writes no files; subclasses that have a native
     * dump override it.
     */
    void dumpMultiProfilerDataAndEvents(String dataOutputFilePath, String eventsOutputFilePath)
    {
        Logger.apierror("AbstractMultiBenchmark.dumpMultiProfilerDataAndEvents: not reimplemented, skipping dumping.");
    }
}
