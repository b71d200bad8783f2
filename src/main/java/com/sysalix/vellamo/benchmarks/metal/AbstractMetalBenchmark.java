package com.sysalix.vellamo.benchmarks.metal;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.sysalix.skunkworks.utils.CpuUtils;
import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.skunkworks.utils.Numbers;
import com.sysalix.vellamo.benchmarks.AbstractBenchmark;
import com.sysalix.vellamo.shared.VChapter;

/**
 * The abstract class that defines the common functionality that will be used by
 * all METAL benchmarks.
 */
public abstract class AbstractMetalBenchmark extends AbstractBenchmark {
    /**
     * Non-null only while a native task is running; clearing it marks the task as abandoned, so
     * onPostExecute skips its callback.
     */
    private AsyncNativeTask             mAsyncNativeTask      = null;

    AbstractMetalBenchmark(Context mContext, String chapterFlavor, String chapterFragrance) {
        super(mContext, chapterFlavor, chapterFragrance);
    }

    /**
     * GC and CPU warm-up run before the start time is recorded, so neither counts in the measured
     * time.
     */
    @Override
    public void performStart() {
        // Bump the system towards GC when starting
        System.gc();
        
        // Burn some cpu cycles before starting anything.
        CpuUtils.burnPowerInline(200);
        
        // Start the current test
        recordStartTime();
        onStart();
    }

    @Override
    public void perform_FakeExecution() {
        // Simulated run: about 10% of calls report failure code 12; the rest end normally.
        recordStartTime();
        double rand = Numbers.random();
        if (rand < 0.10) {
            metalBenchFailed(12, "Fake Metal fail");
        } else {
            metalBenchEnded();
        }
    }

    @Override
    public void performDelete() {
        if (mAsyncNativeTask != null) {
            // The field is cleared before waiting, so onPostExecute sees null and never calls
            // onNativeTaskEnded after deletion.
            AsyncNativeTask t = mAsyncNativeTask;
            mAsyncNativeTask = null;
            try {
                // Wait for the native task to complete if there is time to allow it to tidy up
                t.get();
            } catch (Exception e) {
                // Ignore exception
            }
        }

        // DONT EVER CALL recordEndTime() or similar.
        onDelete();
   }

    /**
     * Callback function that is called when this benchmark is deleted
     */
    @Override
    protected void onDelete() {}

    /**
     * Callback function that is called once the native task has completed
     */
    void onNativeTaskEnded(boolean error) {}

    /**
     * Records the end time before the icon is decoded, so icon scaling is not counted in the run.
     */
    void metalBenchEnded() {
        recordEndTime();
        // The screenshot is the description image scaled to 80x80; it is skipped if no image is
        // returned.
        Bitmap bppic = getIcon(ID().getDescriptionImage(), mBenchmarksContext.getResources(), 80,
                80);
        if (bppic != null) {
            mResult.setScreenshot(bppic);
        }
        // Brings this benchmark to the UI's attention
        super.benchmarkEnded();
    }

    /**
     * Collected raw data stays in mResult; only the failure code and tag are added.
     */
    void metalBenchFailed(int failCode, String failReason) {
        // Record the end time
        recordEndTime();
        // Still report whatever data was collected. It might be used to give
        // some meaningful info out to the user.
        mResult.setFailed(failCode, failReason);
        super.benchmarkFailed(failCode, failReason);
    }

    void executeNativeTask(Runnable nativeRunnable) {
        // A second call replaces the running task reference; the older task's completion callback
        // is then lost.
        if (mAsyncNativeTask != null) {
            Logger.apierror("AbstractMetalBenchmark: native task is already running. Trying to continue");
        }

        mAsyncNativeTask = new AsyncNativeTask(nativeRunnable);
        // Runs on the AsyncTask executor; completion comes back through onPostExecute on the UI
        // thread.
        mAsyncNativeTask.execute(new Void[0]);
    }

    private class AsyncNativeTask extends AsyncTask<Void, Void, Void> {
        private final Runnable mRunnable;
        private String         mExceptionString;

        public AsyncNativeTask(Runnable runnable) {
            mRunnable = runnable;
            mExceptionString = null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Let's run this benchmark in the foreground so we don't have interference
            int tid = android.os.Process.myTid();
            // The previous priority is saved so the finally block can restore it on the pooled
            // thread.
            int priority_prev = android.os.Process.getThreadPriority(tid);
            Logger.debug("prev=" + priority_prev);
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
            try {
                // Execute the native method
                mRunnable.run();
            } catch (LinkageError e) {
                // Error executing the native method
                mExceptionString = e.getMessage();
                Logger.apierror("AbstractMetalBenchmark: error executing the native function on a different thread");
            } finally {
                int priority_after = android.os.Process.getThreadPriority(tid);
                Logger.debug("priority after: " + priority_after);
                android.os.Process.setThreadPriority(priority_prev);
                int priority_final = android.os.Process.getThreadPriority(tid);
                Logger.debug("priority final: " + priority_final);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void nothing) {
            // Make sure this wasn't deleted in the meantime
            if (mAsyncNativeTask != null) {
                mAsyncNativeTask = null;
                if (mExceptionString != null) {
                    Logger.warn("AbstractMetalBenchmark: error '" + mExceptionString + "'");
                    onNativeTaskEnded(true);
                } else {
                    onNativeTaskEnded(false);
                }
            }
        }
    };

    private String getDataDir(String dataDirSuffix) {
        return mBenchmarksContext.getDir(dataDirSuffix, 0).getPath();
    }

    /**
     * Basic method (use if it suits you) to generate a local data file. It will
     * return null if the data dir is not avaialble.
     */
    String getDataFileName(String dataDirSuffix, String filename) {
        String ddir = getDataDir(dataDirSuffix);
        if (ddir != null && filename != null) {
            // When filename is null, the directory path alone is returned.
            ddir = ddir + "/" + filename;
        }
        return ddir;
    }

    /**
     * Loads a drawable resource as a scaled bitmap.
     * 
     * @param id drawable resource id
     * @param res reference to the Resources, used to decode the image
     * @param resolutionx desired horizontal size of the image
     * @param resolutiony desired vertical size of the image
     * @return A bitmap image of the requested size, or null
     */
    private static Bitmap getIcon(int id, Resources res, int resolutionx, int resolutiony) {
        // Requests of 10 pixels or less on either side, a zero id or a missing Resources return
        // null.
        if ((id == 0) || (res == null) || (resolutionx <= 10) || (resolutiony <= 10)) {
            return null;
        }
        Bitmap result = BitmapFactory.decodeResource(res, id);
        if (result != null) {
            result = Bitmap.createScaledBitmap(result, resolutionx, resolutiony, true);
        }
        return result;
    }
    
    protected abstract static class IdentityMetal implements Identity {
    	@Override
    	public final VChapter getChapter() {
    		return VChapter.CHAPTER_METAL;
    	}
    	
    	// Minimum Memory is 40 MB by default
    	@Override
    	public final long getMinimumMemory() {
    		// Decimal megabytes: 40,000,000 bytes.
    		return 40*1000*1000;
    	}
    	
    	@Override
    	public final String getAssetFolder() {
    		// Metal benchmarks have no HTML assets or download bundles; these are final so
    		// subclasses cannot change them.
    		return null;
    	}
    	
    	@Override
    	public final int getDownloadBundleResId() {
    		return 0;
    	}
    	
    	@Override
    	public final int getDownloadPatchResId() {
    		return 0;
    	}
    }
}
