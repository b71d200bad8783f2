/*
 * Runs the subclass's native work on one or more AsyncTask background threads, and each thread
 * copies its results and its start and end times into arrays the caller supplies.
 * executeNativeTask or executeNativeTasks starts the tasks and records them in a shared list. When
 * a task finishes, it removes itself on the main thread and reports through onNativeTaskEnded, and
 * the task that empties the list triggers onNativeTasksEnded. performDelete waits for the tasks
 * still outstanding before calling onDelete.
 */
package com.sysalix.vellamo.benchmarks.metal;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

import com.sysalix.skunkworks.utils.Logger;
import android.content.Context;

import java.util.ArrayList;

public abstract class AbstractMTMetalBenchmark extends AbstractMetalBenchmark {

    public AbstractMTMetalBenchmark(Context context, String chapterFlavor, String chapterFragrance) {
        super(context, chapterFlavor, chapterFragrance);
    }

    /**
     * Tasks that have started but not yet been removed. Tasks are matched by id through
     * AsyncNativeTask.equals, so contains and remove find the first task with the same id.
     */
    private ArrayList<AsyncNativeTask> mAsyncNativeTasks = new ArrayList<AsyncNativeTask>();

    protected abstract double[] execute();
    protected abstract void onNativeTasksEnded();
    protected abstract void onNativeTaskEnded(int id, boolean error);

    @Override
    public void performDelete() {
        // Each task is taken off the list before blocking on get(). Its later onPostExecute
        // therefore finds itself missing, only logs a warning, and skips both the per-task and the
        // all-ended callbacks.
        while(!mAsyncNativeTasks.isEmpty()) {
            AsyncNativeTask task = mAsyncNativeTasks.get(0);
            mAsyncNativeTasks.remove(0);
            try {
                task.get();
            } catch (Exception e) {

            }
        }
        onDelete();
    }

    protected void executeNativeTask(int id, double[] results, long[] timestamps) {
        // Starting while tasks remain only logs and carries on. The new task joins the same list,
        // so onNativeTasksEnded waits for the old and new tasks alike.
        if (!mAsyncNativeTasks.isEmpty()) {
            Logger.apierror("AbstractMTMetalBenchmark: native tasks are already running. Trying to continue");
        }
        AsyncNativeTask task = new AsyncNativeTask(id, results, timestamps);
        mAsyncNativeTasks.add(task);
        task.executeSimultaneous();
    }

    protected void executeNativeTasks(int num, double[][] results, long[][] timestamps){
        if (!mAsyncNativeTasks.isEmpty()) {
            Logger.apierror("AbstractMTMetalBenchmark: native tasks are already running. Trying to continue");
        }
        // Task i gets id i and uses results[i] and timestamps[i]. Both arrays therefore need at
        // least num rows, and each timestamps row needs at least two slots.
        for (int i = 0; i < num; i++) {
            AsyncNativeTask task = new AsyncNativeTask(i, results[i], timestamps[i]);
            mAsyncNativeTasks.add(task);
            task.executeSimultaneous();
        }
    }

    private class AsyncNativeTask extends AsyncTask<Void, Void, Void> implements Runnable {

        private int mId;
        private double[] mResults;
        private long[] mTime;
        private String mExceptionString = null;

        public AsyncNativeTask(int id, double[] results, long[] timestamps) {
            mId = id;
            mResults = results;
            mTime = timestamps;
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        private void executeSimultaneous() {
            // From Honeycomb on, plain execute() runs tasks one after another, so the thread pool
            // executor is what lets several tasks run at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
            } else {
                execute((Void[])null);
            }
        }

        @Override
        public void run() {
            mTime[0] = System.currentTimeMillis();
            // This is a qualified call to the outer abstract execute(), not AsyncTask.execute.
            // mTime[0] and mTime[1] bracket it in wall-clock milliseconds.
            double[] nativeCreatedResults = AbstractMTMetalBenchmark.this.execute();
            mTime[1] = System.currentTimeMillis();
            if (nativeCreatedResults.length != mResults.length) {
                Logger.apierror("AbstractMTMetalBenchmark: results array not expected size, thread #" + mId);
            }
            // Copies only the overlap. A native array of 5 into a results array of 3 fills 3 slots
            // after logging, and a shorter native array leaves the trailing result slots
            // unchanged.
            int size = Math.min(nativeCreatedResults.length, mResults.length);
            for (int i = 0; i < size; i++)
                mResults[i] = nativeCreatedResults[i];
        }

        @Override
        @SuppressWarnings("unused")
        protected Void doInBackground(Void... params) {
            // Only LinkageError is caught here. Its message is kept so that onPostExecute can
            // report this task as failed.
            try {
                run();
            } catch (LinkageError e) {
                mExceptionString = e.getMessage();
                Logger.apierror("AbstractMTMetalBenchmark.doInBackground: error executing the native function on thread #" + mId + ": " + mExceptionString);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread after doInBackground. A non-null exception message marks
            // this task as failed.
            if(!mAsyncNativeTasks.contains(this)) {
                Logger.warn("AbstractMTMetalBenchmark: thread #" + mId + " already removed");
            } else {
                mAsyncNativeTasks.remove(this);

                if (mExceptionString != null) {
                    Logger.warn("AbstractMTMetalBenchmark: error '" + mExceptionString + "'");
                    onNativeTaskEnded(mId, true);
                } else {
                    onNativeTaskEnded(mId, false);
                }

                // check if finished
                if (mAsyncNativeTasks.isEmpty()) {
                    // Reached when the removal of the last outstanding task leaves the list empty.
                    onNativeTasksEnded();
                }
            }
        }

        @Override
        public boolean equals(Object o) {
            // Equality rests on the id alone, which is what lets remove(this) and contains(this)
            // find the list entry.
            return o instanceof AsyncNativeTask ? ((AsyncNativeTask)o).mId == mId : false;
        }

        public String toString() {
            return "AbstractMTMetalBenchmark thread #" + mId;
        }
    }
}
