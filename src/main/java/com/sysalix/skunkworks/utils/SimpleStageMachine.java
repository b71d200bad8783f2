package com.sysalix.skunkworks.utils;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs stages in the order they were added. Each stage is removed from the list when it is
 * entered, so the list only ever holds pending stages. The machine advances only through
 * asyncStageCompleteGoToNext(), nextStage() or scheduleNextStage().
 */
public class SimpleStageMachine<T> {
    //
    // Delegate should be implemented by the caller.
    //
    public interface Delegate {
        //
        // Called when got to the end of the Stage Machine (no more events).
        //
        void onStageMachineEneded();
    }

    private final Delegate mDelegate;
    private final Handler mHandlerForRunnables;
    private final List<T> mStages;

    private T mCurrentStage;
    private boolean mTearingDown;
    private String mDebuggingPrefix;

    // Default constructor - no delegate.
    protected SimpleStageMachine(){
        this(null);
    }

    private SimpleStageMachine(Delegate delegate){
        mDelegate = delegate;
        // The no-argument Handler binds to the looper of the constructing thread, so scheduled
        // advancement and posted runnables run on that thread.
        mHandlerForRunnables = new Handler();
        mStages = new ArrayList<T>();
        mCurrentStage = null;
        mTearingDown = false;
        mDebuggingPrefix = null;
    }

    // Override onNextStageEntered to implement the logic of each stage.
    protected void onNextStageEntered(T stage){ Logger.notImplemented("you should implement this"); }

    // Override this to handle any StageMachine-level cleanup.
    protected void onStageMachineEnded(){
        if (mDelegate != null){
            mDelegate.onStageMachineEneded();
        }
    }

    //
    // Control the addition of event stages.
    //
    public final void add(T stage){
        Logger.apiAssert(stage != null);
        mStages.add(stage);
    }

    protected void reEnterIfCurrentStage(T stage){
        // Identity comparison: only the very object that is current is re-entered, not one that is
        // merely equal to it.
        if (mCurrentStage != null && mCurrentStage == stage){
            enterStageImpl(mCurrentStage);
        }
    }

    public final void clearMachineWhileStopped(){
        Logger.apiAssert(mCurrentStage == null);
        if (mDebuggingPrefix != null){
            Logger.info(mDebuggingPrefix + "clearning " + mStages.size() + " previously added stages");
        }
        mStages.clear();
    }

    //
    // Go for it...
    //
    public final void execute(){

        Logger.apiAssert(mCurrentStage == null);

        if (mDebuggingPrefix != null){
            ArrayList<String> names = new ArrayList<String>();
            for (T s : mStages){
                names.add(s.toString());
            }
            Logger.info(mDebuggingPrefix + "started with " + names.toString());
        }

        // push-start
        nextStage();
    }

    //
    // Go to the next event.
    // Use this from within your stage whenever you want to go to the next stage (async or synchronously)
    //
    public void asyncStageCompleteGoToNext(T stage){
        // Identity check, so a late completion from a stage that is no longer current is rejected
        // instead of skipping the stage that replaced it.
        if (mCurrentStage == stage){
            nextStage();
        }
        else{
            Logger.apierror("called in a wrong state");
        }
    }

    protected void nextStage(){
        // Nothing in this class resets mTearingDown, so after teardown() the machine never
        // advances again.
        if (mTearingDown){
            Logger.apierror("nextStage called after a teardown. ignoring.");
            return;
        }

        if (mCurrentStage != null && mDebuggingPrefix != null){
            Logger.info("     " + mDebuggingPrefix + "       done " + mCurrentStage.toString());
        }

        // mCurrentStage is cleared before onStageMachineEnded(), so execute() may be called again
        // from that callback. With nothing added, execute() ends at once.
        if (mStages.isEmpty()){
            mCurrentStage = null;
            onStageMachineEnded();
            if (mDebuggingPrefix != null){
                Logger.info("     " + mDebuggingPrefix + "ended.");
            }
            return;
        }

        // The stage is removed before it is entered. If it completes synchronously inside
        // onNextStageEntered(), the nested nextStage() already sees the following stage, and the
        // calls nest.
        mCurrentStage = mStages.remove(0);
        enterStageImpl(mCurrentStage);
    }

    private void enterStageImpl(final T stage){
        if (mDebuggingPrefix != null){
            Logger.info(mDebuggingPrefix + "enter-visit " + stage.toString());
        }

        onNextStageEntered(stage);

        if (mDebuggingPrefix != null){
            Logger.info(mDebuggingPrefix + "  enter-out " + stage.toString());
        }
    }

    //
    // Tear Down - stops the machine, even if it is running
    //
    public void teardown(){
        // Set first so a runnable that is already running when teardown happens still sees the
        // flag and does nothing.
        mTearingDown = true;

        // cancel any pending scheduled advancement
        mHandlerForRunnables.removeCallbacks(mNextStageRunnable);

        // any and all handlers, callbacks, etc.
        mHandlerForRunnables.removeCallbacksAndMessages(null);

        // just in case - a teardown is effectively a clearMachineWhileStopped()
        mStages.clear();

        if (mDebuggingPrefix != null){
            Logger.info(mDebuggingPrefix + "tore down.");
        }
    }

    private final Runnable mNextStageRunnable = new Runnable(){
        @Override
        public void run(){
            // A run that was already dispatched when teardown began must not advance the machine.
            if (mTearingDown){
                Logger.apierror("Fired while tearing down");
                return;
            }
            nextStage();
        }
    };

    protected void scheduleNextStage(int delayMs){
        if (mDebuggingPrefix != null){
            Logger.info(mDebuggingPrefix + "scheduling advancement in: " + delayMs + "ms");
        }
        // Removing before posting keeps at most one pending advancement, so a second call replaces
        // the earlier delay.
        mHandlerForRunnables.removeCallbacks(mNextStageRunnable);
        mHandlerForRunnables.postDelayed(mNextStageRunnable, delayMs);
    }

    protected void setStageMachineDebugging(String dbgPrefix){
        // will print parameter dbgPrefix before each print message from the machine. null will disable prints
        mDebuggingPrefix = (dbgPrefix != null) ? (dbgPrefix + ": ") : null;
    }

    /**
     * Runnables posted here are also dropped by teardown(), through
     * removeCallbacksAndMessages(null).
     */
    protected void postOnStageMachineHandler(Runnable runnable, int delayMs){
        mHandlerForRunnables.postDelayed(runnable, delayMs);
    }
}
