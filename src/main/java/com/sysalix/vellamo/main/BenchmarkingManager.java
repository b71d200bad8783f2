/*
 * Drives the start of a benchmark run, from choosing which benchmark ids to run until the
 * benchmark service is launched. Each public entry point builds one SingleBenchmarkingSession, a
 * stage machine whose stages ask the user to pick browsers and confirm trouble, then prepare the
 * UI, unpack and download assets, enforce a minimum delay, show tutorials, and finally start the
 * service. Dialog callbacks come back to the outer manager, which forwards them to the current
 * session. Unpacking, downloading, the delay and tutorials run side by side; each sets a flag and
 * re-enters the sync stage, which only moves on once all four flags are set. Only one session may
 * exist at a time, held in mSingleSession and cleared on teardown.
 */
package com.sysalix.vellamo.main;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import com.sysalix.skunkworks.utils.AssetFetcher;
import com.sysalix.skunkworks.utils.BatteryStatus;
import com.sysalix.skunkworks.utils.LocalAssetsUnpacker;
import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.skunkworks.utils.MemoryStatus;
import com.sysalix.skunkworks.utils.PlatformUtils;
import com.sysalix.skunkworks.utils.SimpleStageMachine;
import com.sysalix.vellamo.R;
import com.sysalix.vellamo.benchmarks.AbstractBenchmark;
import com.sysalix.vellamo.benchmarks.BenchmarkResult;
import com.sysalix.vellamo.main.scores.ChapterScore;
import com.sysalix.vellamo.main.ui.UIDialogs;
import com.sysalix.vellamo.main.ui.UIManagerInterface;
import com.sysalix.vellamo.main.ui.UISpacePreparation;
import com.sysalix.vellamo.main.ui.UISpaceTutorial;
import com.sysalix.vellamo.service.BenchmarkService;
import com.sysalix.vellamo.service.BenchmarkSessionParcel;
import com.sysalix.vellamo.service.BenchmarkSessionState;
import com.sysalix.vellamo.shared.BrowserSelection;
import com.sysalix.vellamo.shared.VBenchmarkConfig;
import com.sysalix.vellamo.shared.VChapter;
import com.sysalix.vellamo.shared.VChapterConfig;
import com.sysalix.vellamo.shared.VSessionTrouble;
import com.sysalix.vellamo.shared.VellamoBuildConfig;
import com.sysalix.vellamo.shared.VellamoInfo;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Acts as the dialog delegate for both the trouble dialog and the browser choice dialog, so the
 * session passes BenchmarkingManager.this when it shows them.
 */
public class BenchmarkingManager implements UIDialogs.TroubleAcceptanceDelegate, UIDialogs.BrowserChoiceCallbacks
{
    // from host
    private final IMainActivity mIMain;
    private final Context mContext;

    // from ui
    private UIManagerInterface mUI = null;

    // from our core
    private final BrowsersSelection mBrowsersSelection;

    /**
     * The one live session, or null when none is running; startSingleSession refuses to build a
     * second, and stopSingleSession nulls it after teardown.
     */
    private SingleBenchmarkingSession mSingleSession;

    public BenchmarkingManager(IMainActivity pIMain)
    {
        mIMain = pIMain;
        mContext = mIMain.getContext();
        // The browser selection is a shared singleton, so a choice the user made in an earlier
        // session is still there and can let buildSequence skip the browser dialog.
        mBrowsersSelection = BrowsersSelection.getSingleton(pIMain.getContext());
    }

    /**
     * The UI manager may be null; the session reads it in buildSequence when it is built, so it
     * must be set before a session starts for the preparation and tutorial stages to be added.
     */
    public void setUIManager(UIManagerInterface pUI)
    {
        mUI = pUI;
    }

    public BrowsersSelection getBrowsersSelection()
    {
        return mBrowsersSelection;
    }

    //////////////////////////////////////////////////////////////////////////
    // exposed entry points
    //////////////////////////////////////////////////////////////////////////

    public boolean startBenchmarkingAllChapters()
    {

        // Ids are gathered chapter by chapter in the order of the official chapter list, and that
        // order is kept into the session.
        ArrayList<String> ids = new ArrayList<String>();
        for (VChapter chapter : VellamoBuildConfig.OFFICIAL_CHAPTERS)
        {
            ids.addAll(chapter.getBenchmarkIds(mContext));
        }

        return startSingleSession(ids);
    }

    public boolean startBenchmarkingChapter(VChapter chapter)
    {
        ArrayList<String> ids = new ArrayList<String>();
        ids.addAll(chapter.getBenchmarkIds(mContext));

        return startSingleSession(ids);
    }

    /**
     * The caller's list is handed on and may be reordered by the session constructor when
     * automatic randomizing is on and no repeat copies are made.
     */
    public boolean startBenchmarkingCustom(ArrayList<String> pBenchmarkIds)
    {
        return startSingleSession(pBenchmarkIds);
    }

    /**
     * Builds the session straight from a finished chapter score instead of going through
     * startSingleSession, reusing the score's stored browser flavor and version per result.
     */
    public boolean startBenchmarkingRepeat(ChapterScore pScore)
    {
        mSingleSession = new SingleBenchmarkingSession(mContext, pScore);
        mSingleSession.execute();
        return true;
    }

    /**
     * Tears down with the user-cancel flag, so any preparation card, unpacker, fetcher and
     * progress loop is actively aborted rather than just dropped.
     */
    public void userCancelStartBenchmarking()
    {
        stopSingleSession(true);
    }

    //////////////////////////////////////////////////////////////////////////
    // our own entry point
    //////////////////////////////////////////////////////////////////////////

    private boolean startSingleSession(ArrayList<String> pBenchmarkIds)
    {
        boolean ok;
        // A second start while a session exists is refused with a warning shown to the user; the
        // existing session keeps running.
        if (mSingleSession != null)
        {
            Logger.apierror("should not have been able to start another one");
            Logger.userMessagePassive(R.string.main_warn_benchmarking_alreadystarted, mContext);
            ok = false;
        }
        else if (pBenchmarkIds.isEmpty())
        {
            Logger.apierror("no benchmarks to run");
            ok = false;
        }
        else
        {
            // Refreshed before the session is built, since the constructor reads the user's
            // browser selection while it builds the run sequence.
            mBrowsersSelection.refreshSelectableBrowsers();
            mSingleSession = new SingleBenchmarkingSession(mContext, pBenchmarkIds);
            mSingleSession.execute();
            ok = true;
        }
        return ok;
    }

    /**
     * With pUserCanceled false the session's helpers are only dropped, not aborted; with true they
     * are cancelled first.
     */
    private void stopSingleSession(boolean pUserCanceled)
    {
        if (mSingleSession == null)
        {
            Logger.apierror("session already stopped");
        }
        else
        {
            mSingleSession.teardown(pUserCanceled);
            mSingleSession = null;
        }
    }

    //////////////////////////////////////////////////////////////////////////
    // TroubleAcceptanceDelegate
    //////////////////////////////////////////////////////////////////////////

    @Override
    public void onTroubleAccepted()
    {
        // Moves past the trouble stage only; if no session exists the acceptance is ignored.
        if (mSingleSession != null)
        {
            mSingleSession.asyncStageCompleteGoToNext(SessionStage.ConfirmTrouble);
        }
    }

    @Override
    public void onTroubleRejected()
    {
        // Rejecting the trouble dialog ends the session as a user cancel.
        stopSingleSession(true);
    }

    //////////////////////////////////////////////////////////////////////////
    // BrowserChoiceCallbacks
    //////////////////////////////////////////////////////////////////////////

    @Override
    public void onBrowsersChosen(ArrayList<BrowsersSelection.Desc> pUserSelectedBrowsers)
    {
        // The selected list is stored by the session, which then advances past the browser
        // selection stage.
        if (mSingleSession != null)
        {
            mSingleSession.onUserSelectedBrowsers(pUserSelectedBrowsers);
        }
    }

    @Override
    public void onBrowsersCancel()
    {
        stopSingleSession(true);
    }

    //////////////////////////////////////////////////////////////////////////
    // single session internal
    //////////////////////////////////////////////////////////////////////////

    private static final boolean DEBUG_SESSION_TROUBLE = false;
    /**
     * Delay before onBenchmarkingLaunched is posted after the service has been started.
     */
    public static final int MAGIC_SUICIDE_DELAY_MS = 2000;

    /**
     * Builds the trouble record shown in the trouble dialog and carried in the session parcel; the
     * network, thermal and overclock checks are all passed as false here.
     */
    private static VSessionTrouble collectSessionTrouble(Context pContext, boolean pBenchmarkSequenceEmpty, boolean pHasExcludedBenchmarks, long pRequiredMemory, ArrayList<VChapter> pChapters)
    {
        boolean noSufficientBattery;
        boolean noSufficientNetwork;
        boolean noSufficientMemory;
        boolean unNaturalOrientation;
        boolean thermalStateDegraded;
        boolean overclockedCPU;
        boolean fakeBenchmarking;

        noSufficientNetwork = false;
        // Battery and memory are checked live; the memory check uses the largest minimum memory
        // among the session's benchmarks.
        noSufficientBattery = !BatteryStatus.hasEnoughBattery();
        noSufficientMemory = !MemoryStatus.canAllocate(pRequiredMemory, pContext);
        unNaturalOrientation = !VellamoInfo.ORIENTATION_NATURAL;
        thermalStateDegraded = false;
        overclockedCPU = false;
        // Fake benchmarking counts only on an internal build flag together with the matching
        // setting.
        if (VellamoBuildConfig.QUALCOMM_INTERNAL && VellamoInfo.getSettings_INT_FakeBenchmarking(pContext))
        {
            fakeBenchmarking = true;
        }
        else
        {
            fakeBenchmarking = false;
        }
        VSessionTrouble trouble = new VSessionTrouble(pBenchmarkSequenceEmpty, pHasExcludedBenchmarks, noSufficientNetwork, noSufficientBattery, noSufficientMemory, unNaturalOrientation, thermalStateDegraded, overclockedCPU, fakeBenchmarking, pChapters);
        return trouble;
    }

    ///////////////////////////////////////////////////////////////////////////////
    // delegate for session
    ///////////////////////////////////////////////////////////////////////////////

    private enum SessionStage
    {
        /**
         * Declaration order here is not the run order; buildSequence decides which stages are
         * added and in what order.
         */
        ConfirmTrouble,
        SelectBrowsers,
        PrepareUI,
        MinimumDelay,
        UnpackFromAssets,
        DownloadFromNetwork,
        ChapterTutorial,
        SyncAndTransitionUI,
        StartService,
    }

    /**
     * The minimum delay progress is redrawn every 25 ms over 2000 ms, giving about 80 updates.
     */
    private static final int AUTO_PROGRESS_INTERVAL = 25; //ms
    private static final int AUTO_PROGRESS_DURATION = 2000; //ms

    /**
     * One run from setup to service launch; the constructors fill the lists and the trouble
     * record, and buildSequence queues the stages that onNextStageEntered then handles.
     */
    private class SingleBenchmarkingSession extends SimpleStageMachine<SessionStage>
    {

        private final boolean mClearedActivityResumed;
        private final boolean mIsAutomatic;

        /**
         * Distinct chapters in first-seen order; a single entry picks that chapter's preparation
         * screen, several pick the shared one.
         */
        private final ArrayList<VChapter> mBenchmarkChapters;
        /**
         * Distinct asset folders to unpack; an empty list means the unpack stage is skipped and
         * its flag starts as set.
         */
        private final ArrayList<String> mBenchmarkUnpackFolders;
        /**
         * Only bundles that report they are needed; an empty list skips the download stage.
         */
        private final ArrayList<AssetFetcher.FetchBundle> mFetchBundles;
        /**
         * Chapters whose tutorial has not yet been checked; filled only when a UI manager is
         * present.
         */
        private final ArrayList<VChapter> mTutorialsRequired;
        private final boolean mContainsBrowserChapter;

        private final int mRepeatCount;
        /**
         * Ids before browser expansion; buildBenchmarkSessionLists inserts the extra copies for
         * each further selected browser.
         */
        private final ArrayList<String> mBenchmarkIds;
        /**
         * Final run order sent to the service; entry i pairs with entry i of the execution info
         * list, which is empty for non-browser benchmarks.
         */
        private final ArrayList<String> mBenchmarkIdSequence = new ArrayList<String>();
        private final ArrayList<String> mExecutionInfoSequence = new ArrayList<String>();
        /**
         * Set by buildBenchmarkSessionLists and read by collectSessionTrouble, so it must be
         * filled before the trouble record is built.
         */
        private boolean mHasExcludedBenchmarks;

        // intermediate
        private UISpacePreparation mPreparationSpace;
        /**
         * Helpers created by the stages; teardown aborts them on a user cancel and drops them
         * either way.
         */
        private LocalAssetsUnpacker mAssetsUnpacker;
        private AssetsUnpackerDelegate mAssetsUnpackerDelegate;
        private AssetFetcher mAssetsFetcher;
        private AssetsFetcherDelegate mAssetsFetcherDelegate;
        private AutoProgressDelegate mAutoProgressDelegate;

        // condition tokens
        private boolean mClearedMinimumDelay;
        /**
         * Condition tokens that gate SyncAndTransitionUI; each is set when its work ends, or up
         * front when there is no such work.
         */
        private boolean mClearedUnpackFromAssets;
        private boolean mClearedDownloadFromNetwork;
        private boolean mClearedChapterTutorials;

        // final
        private final VSessionTrouble mSessionTrouble;

        //
        // this is only for particular scenario where we are repeating
        // benchmarks already finished, it's not for first runs.
        //
        public SingleBenchmarkingSession(Context pContext, ChapterScore pScore)
        {
            // A repeat never uses automatic settings and runs each stored result once.
            mClearedActivityResumed = true;
            mIsAutomatic = false;
            long requiredMemory = 0;
            mBenchmarkChapters = new ArrayList<VChapter>();
            mBenchmarkChapters.add(pScore.getChapter());
            mBenchmarkUnpackFolders = new ArrayList<String>();
            mFetchBundles = new ArrayList<AssetFetcher.FetchBundle>();
            mTutorialsRequired = new ArrayList<VChapter>();
            // The browser chapter flag comes from the score's chapter, so the browser dialog may
            // still be queued if no browsers are selected.
            mContainsBrowserChapter = pScore.getChapter().equals(VChapter.CHAPTER_BROWSER);
            mRepeatCount = 1;
            mBenchmarkIds = new ArrayList<String>();

            // The sequence is copied from the stored results as they are, with no browser
            // expansion and no exclusion step, so mHasExcludedBenchmarks stays false.
            int nResults = pScore.benchmarkResults.size();
            for (int i=0; i<nResults; i+=1)
            {
                BenchmarkResult br = pScore.benchmarkResults.get(i);
                String benchmarkId = br.getBenchmarkId();
                mBenchmarkIds.add(benchmarkId);
                mBenchmarkIdSequence.add(benchmarkId);
                VChapterConfig cc = br.getChapterConfig();
                // Rebuilds the execution info from the stored flavor and version so the repeat
                // uses the same browser as the stored run.
                String executionInfo = BrowserSelection.toCommaSeparatedString(cc.ChapterFlavor, cc.ChapterFragrance);
                mExecutionInfoSequence.add(executionInfo);
                AbstractBenchmark.Identity id = AbstractBenchmark.ID(benchmarkId);
                assert(id != null);
                // Keeps the largest minimum memory; for results needing 64 and 128 the trouble
                // check uses 128.
                if (requiredMemory < id.getMinimumMemory())
                {
                    requiredMemory = id.getMinimumMemory();
                }
                // Only per-benchmark asset folders are collected here; the chapter folders that
                // the fresh-run constructor adds are not.
                checkForRequiredAssets(pContext, id, benchmarkId);
            }

            VellamoInfo.clearBenchmarksWithMissingAssets(pContext, mBenchmarkIds);
            // Memory and battery trouble are judged on the outer context, and emptiness on
            // mBenchmarkIds.
            mSessionTrouble = collectSessionTrouble(mContext, mBenchmarkIds.isEmpty(), mHasExcludedBenchmarks, requiredMemory, mBenchmarkChapters);
            buildSequence(pContext);
        }

        //
        // this is the standard session that's created when
        // a fresh context starts an entirely new batch of
        // tests
        //
        public SingleBenchmarkingSession(Context pContext, ArrayList<String> pBenchmarkIds)
        {
            // Standard run; the repeat count comes from the automatic state when automatic, else
            // from the user setting.
            mClearedActivityResumed = true;
            mIsAutomatic = InitialState.sPurpose == InitialState.Purpose.Automatic;
            mRepeatCount = (mIsAutomatic) ? InitialState.sAutomaticRepeatCount : VellamoInfo.getSettingsBenchmarkRepeatCount(mContext);
            // Repeats the whole list, not each id: [A, B] with a count of 3 becomes [A, B, A, B,
            // A, B].
            if (mRepeatCount > 1)
            {
                ArrayList<String> repeatedIds = new ArrayList<String>();
                for (int i=0; i<mRepeatCount; i+=1)
                {
                    repeatedIds.addAll(pBenchmarkIds);
                }
                pBenchmarkIds = repeatedIds;
            }

            // Shuffling happens after repeating, so copies of one id can end up next to each
            // other.
            if (mIsAutomatic && InitialState.sAutomaticRandomize)
            {
                Collections.shuffle(pBenchmarkIds);
            }

            VellamoInfo.clearBenchmarksWithMissingAssets(pContext, pBenchmarkIds);

            mBenchmarkIds = new ArrayList<String>();
            mBenchmarkChapters = new ArrayList<VChapter>();
            mBenchmarkUnpackFolders = new ArrayList<String>();
            mFetchBundles = new ArrayList<AssetFetcher.FetchBundle>();
            mTutorialsRequired = new ArrayList<VChapter>();
            long requiredMemory = 0;

            // Ids that do not resolve to an identity are logged and dropped, so mBenchmarkIds can
            // be shorter than the input.
            for (String benchmarkId : pBenchmarkIds)
            {
                AbstractBenchmark.Identity id = AbstractBenchmark.ID(benchmarkId);
                if (id == null)
                {
                    Logger.apierror("can't resolve benchmark identity. fix this");
                    continue;
                }
                VChapter benchmarkChapter = id.getChapter();
                mBenchmarkIds.add(benchmarkId);

                // Chapters are kept once each in first-seen order, which later sets the tutorial
                // order and the preparation chapter.
                if (!mBenchmarkChapters.contains(benchmarkChapter))
                {
                    mBenchmarkChapters.add(benchmarkChapter);
                }
                if (requiredMemory < id.getMinimumMemory())
                {
                    requiredMemory = id.getMinimumMemory();
                }
                checkForRequiredAssets(pContext, id, benchmarkId);
            }

            // Chapter asset folders are added after the per-benchmark folders, skipping any
            // already listed.
            for (VChapter chapter : mBenchmarkChapters)
            {
                for (String folder : chapter.getAssetFolders())
                {
                    if (!mBenchmarkUnpackFolders.contains(folder))
                    {
                        mBenchmarkUnpackFolders.add(folder);
                    }
                }
            }

            // Must be set before buildBenchmarkSessionLists, which checks it against the browser
            // selection.
            mContainsBrowserChapter = mBenchmarkChapters.contains(VChapter.CHAPTER_BROWSER);
            // Builds the run sequences and the excluded flag before the trouble record, which
            // needs that flag.
            buildBenchmarkSessionLists();
            mSessionTrouble = collectSessionTrouble(mContext, mBenchmarkIds.isEmpty(), mHasExcludedBenchmarks, requiredMemory, mBenchmarkChapters);
            buildSequence(pContext);
        }

        /**
         * Safe to call at any stage since each helper is checked for null; cancelling and clearing
         * happen before the stage machine's own teardown.
         */
        public void teardown(boolean pUserCanceled)
        {
            if (mPreparationSpace != null)
            {
                // Only a user cancel actively aborts; otherwise the helper reference is just
                // released.
                if (pUserCanceled)
                {
                    mPreparationSpace.cancel();
                }
                mPreparationSpace = null;
            }
            if (mAssetsUnpacker != null)
            {
                if (pUserCanceled)
                {
                    mAssetsUnpacker.tryAbortUnpacking();
                }
                mAssetsUnpacker = null;
            }
            if (mAssetsFetcher != null)
            {
                if (pUserCanceled)
                {
                    mAssetsFetcher.tryAbortFetching();
                }
                mAssetsFetcher = null;
            }
            if (mAutoProgressDelegate != null)
            {
                if (pUserCanceled)
                {
                    mAutoProgressDelegate.setCanceled();
                }
                mAutoProgressDelegate = null;
            }
            super.teardown();
        }

        //
        // from dialog
        //
        public void onUserSelectedBrowsers(ArrayList<BrowsersSelection.Desc> pUserSelectedBrowsers)
        {
            // The dialog is expected never to return an empty choice, since browser benchmarks
            // need at least one browser.
            Logger.apiAssert(!pUserSelectedBrowsers.isEmpty());
            mBrowsersSelection.setUserSelectedBrowsers(pUserSelectedBrowsers);
            // Selecting browsers comes before trouble confirmation, so the trouble dialog can list
            // any troubled browsers among those chosen.
            asyncStageCompleteGoToNext(SessionStage.SelectBrowsers);
        }

        //
        // from our system
        //
        @Override
        protected void onNextStageEntered(SessionStage pStage)
        {
            // Stages that start background work call nextStage right away; only the sync stage
            // waits, and it is re-entered by each background completion.
            switch (pStage)
            {

                // The session pauses here until onBrowsersChosen or onBrowsersCancel arrives
                // through the outer manager.
                case SelectBrowsers:
                {
                    UIDialogs.showBrowserChoiceDialog(
                            mContext,
                            mBrowsersSelection.getAuthorizedBrowsers(),
                            BenchmarkingManager.this
                    );
                    break;
                }

                case ConfirmTrouble:
                {

                    // The message is HTML: each troubled selected browser gives a bullet line,
                    // lines joined by line breaks, with the sequence trouble text after them.
                    String message = "";

                    if (mContainsBrowserChapter)
                    {
                        ArrayList<BrowsersSelection.Desc> userSelection = mBrowsersSelection.getUserSelectedBrowsers();
                        for (BrowsersSelection.Desc selected : userSelection)
                        {
                            if (selected.isTroubledBrowser)
                            {
                                if (message.length() > 0)
                                {
                                    message +="<br>";
                                }
                                message += "&#8226; ";
                                message += mContext.getString(R.string.trouble_browser_version).replace("$BROWSER", selected.label);
                            }
                        }
                    }

                    // Sequence trouble is appended only when the trouble record says it is
                    // visible.
                    if (mSessionTrouble.hasVisibleSequenceTrouble())
                    {
                        if (message.length() > 0)
                        {
                            message += "<br>";
                        }
                        message += mSessionTrouble.getSequenceTroubleHtmlString(mContext);
                    }

                    // With nothing to report the stage advances at once; otherwise it waits for
                    // the trouble dialog's accept or reject.
                    if (!message.isEmpty())
                    {
                        UIDialogs.showTroubleDialog(mContext, message, mBenchmarkIds.isEmpty(), BenchmarkingManager.this);
                    }
                    else
                    {
                        nextStage();
                    }
                    break;
                }

                case PrepareUI:
                {
                    if (mUI != null)
                    {
                        // One chapter gets its own preparation screen; two or more share the
                        // special other chapter screen.
                        mPreparationSpace = mUI.doSwitchToPreparationSpace(
                                (mBenchmarkChapters.size() == 1)
                                        ? mBenchmarkChapters.get(0)
                                        : VChapter.SPECIAL_CHAPTER_OTHER
                        );
                        if (mPreparationSpace != null)
                        {
                            // The background strings are the distinct localized chapter names plus
                            // the network loading text.
                            ArrayList<String> bgList = getLoadingStringsFromBenchmarkIds();
                            bgList.add(mContext.getString(R.string.common_net_loading));
                            mPreparationSpace.setBackgroundStrings(bgList);
                        }
                    }
                    // Advances after a short 50 ms delay rather than at once, whether or not a UI
                    // manager was present.
                    scheduleNextStage(50);
                    break;
                }

                case UnpackFromAssets:
                {
                    // A progress card is added only when a preparation screen exists; the delegate
                    // treats a null card as no progress to show.
                    UISpacePreparation.Interface card = (mPreparationSpace != null) ? mPreparationSpace.addStep(mContext.getString(R.string.card_preparation_assets), true) : null;
                    mAssetsUnpackerDelegate = new AssetsUnpackerDelegate(card);
                    mAssetsUnpacker = new LocalAssetsUnpacker(mContext, mAssetsUnpackerDelegate, R.raw.assets_filelist);
                    // The index page is copied synchronously before the asynchronous unpack
                    // starts; a failure is logged and marked on the card but does not stop the
                    // session.
                    String local = LocalAssetsUnpacker.mapAssetToLocalPath("index.html", mContext);
                    if (!mAssetsUnpacker.copyAssetFileToLocalFileSync("index.html", local))
                    {
                        Logger.developerMessagePassive("Error copying /index.html", mContext);
                        Logger.apierror("Error copying /index.html. Fix this.");
                        if (card != null)
                        {
                            card.failed(R.string.main_warn_reason_index);
                        }
                    }
                    // Unpacking continues in the background; its delegate sets the unpack flag
                    // when it ends and re-enters the sync stage.
                    mAssetsUnpacker.startAsyncUnpacking(mBenchmarkUnpackFolders);
                    nextStage();
                    break;
                }

                case DownloadFromNetwork:
                {
                    UISpacePreparation.Interface card = (mPreparationSpace != null) ? mPreparationSpace.addStep(mContext.getString(R.string.card_preparation_download), true) : null;
                    mAssetsFetcherDelegate = new AssetsFetcherDelegate(card);
                    // Downloads run in the background; the fetcher delegate sets the download flag
                    // whatever the result.
                    mAssetsFetcher = new AssetFetcher();
                    mAssetsFetcher.startFetching(mContext, mFetchBundles, mAssetsFetcherDelegate);
                    nextStage();
                    break;
                }

                case MinimumDelay:
                {
                    // The minimum delay holds the sync stage for at least AUTO_PROGRESS_DURATION
                    // even when unpacking and downloading finish quickly or were skipped.
                    UISpacePreparation.Interface card = (mPreparationSpace != null) ? mPreparationSpace.addFunnyStep() : null;
                    mAutoProgressDelegate = new AutoProgressDelegate(card);
                    mAutoProgressDelegate.start();
                    nextStage();
                    break;
                }

                case ChapterTutorial:
                {
                    if (mUI != null)
                    {
                        // The tutorial is shown while the stage machine moves on; the sync stage
                        // waits on the tutorial flag until onTutorialCompleted runs.
                        mUI.doSwitchToChapterTutorialSpace(
                                mTutorialsRequired,
                                new UISpaceTutorial.Delegate()
                                {
                                    @Override
                                    public void onTutorialCompleted()
                                    {
                                        // Marks each shown chapter tutorial as checked so
                                        // buildSequence will not queue it for later sessions.
                                        for (VChapter chapter : mTutorialsRequired)
                                        {
                                            VellamoInfo.setChapterTutorialChecked(mContext, chapter);
                                        }
                                        mClearedChapterTutorials = true;
                                        mUI.doSwitchToPreparationSpace(null);
                                        // Re-entry only has an effect if the machine is already
                                        // waiting at the sync stage; otherwise the flag is picked
                                        // up when that stage is reached.
                                        reEnterIfCurrentStage(SessionStage.SyncAndTransitionUI);
                                    }
                                }
                        );
                    }
                    else
                    {
                        // Without a UI manager no tutorial can be shown, so the flag is set at
                        // once.
                        mClearedChapterTutorials = true;
                    }
                    nextStage();
                    break;
                }

                case SyncAndTransitionUI:
                {
                    // Entered once from the sequence and again after each background task ends;
                    // only the entry that finds all four flags set moves on, earlier ones just
                    // return.
                    if (mClearedMinimumDelay && mClearedUnpackFromAssets && mClearedDownloadFromNetwork && mClearedChapterTutorials)
                    {
                        if (mPreparationSpace != null)
                        {
                            // The same 600 ms is given to the preparation screen, the UI manager
                            // and the stage delay so they finish together.
                            mPreparationSpace.ready(600);
                        }
                        if (mUI != null)
                        {
                            mUI.doShutDownKenBurns(600);
                        }
                        scheduleNextStage(600);
                    }
                    break;
                }

                case StartService:
                {
                    // A running sibling process named in the build config is killed before the
                    // service is started.
                    ActivityManager.RunningAppProcessInfo p = PlatformUtils.findSiblingProcessInfo(mContext, VellamoBuildConfig.NATIVE_PROCESS_TO_KILL);
                    if (p != null)
                    {
                        PlatformUtils.killProcess(p);
                    }
                    // The parcel covers the whole sequence from index 0 to its size; the automatic
                    // id and the raw score and profiler flags apply only in automatic mode.
                    BenchmarkSessionParcel session = new BenchmarkSessionParcel(
                            mBenchmarkIdSequence,
                            mExecutionInfoSequence,
                            0,
                            mBenchmarkIdSequence.size(),
                            mSessionTrouble,
                            mIsAutomatic,
                            InitialState.sAutomaticId,
                            mIsAutomatic && InitialState.sAutomaticIncludeRawScores,
                            mIsAutomatic && InitialState.sAutomaticNoMultiProfiler);

                    // The session state is marked started before the service intent is sent.
                    BenchmarkSessionState.startSession(mContext);

                    Intent iService = new Intent(mContext, BenchmarkService.class);
                    iService.putExtra("com.sysalix.vellamo/BenchmarkSessionParcel", session);
                    mContext.startService(iService);
                    // The host is told right away that launch is about to happen, and again after
                    // MAGIC_SUICIDE_DELAY_MS that it has launched.
                    mIMain.onBenchmarkingAboutToLaunch();
                    postOnStageMachineHandler(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            mIMain.onBenchmarkingLaunched();
                        }
                    }, MAGIC_SUICIDE_DELAY_MS);
                    break;
                }

                default:
                {
                    Logger.notImplemented("unknown session stage");
                    break;
                }
            }
        }

        /**
         * Records a benchmark's asset needs: its unpack folder if non-empty and not yet listed,
         * and its download bundle if it has one and it is needed.
         */
        private void checkForRequiredAssets(final Context pContext, final AbstractBenchmark.Identity pIdentity, final String benchmarkId)
        {
            String unpackFolder = pIdentity.getAssetFolder();
            if (unpackFolder != null)
            {
                if (!unpackFolder.isEmpty())
                {
                    if (!mBenchmarkUnpackFolders.contains(unpackFolder))
                    {
                        mBenchmarkUnpackFolders.add(unpackFolder);
                    }
                }
            }
            // A resource id of 0 means the benchmark has no download bundle.
            int resId = pIdentity.getDownloadBundleResId();
            if (resId != 0)
            {
                AssetFetcher.FetchBundleTroubleDelegate trouble = new AssetFetcher.FetchBundleTroubleDelegate()
                {
                    @Override
                    public void notReady()
                    {
                        // When the bundle is not ready the benchmark is recorded as missing assets
                        // in persistent info, which the constructors consult through
                        // clearBenchmarksWithMissingAssets.
                        Logger.error("Assets not loaded into " + pIdentity.getAssetFolder() + " for " + benchmarkId);
                        VellamoInfo.addToBenchmarksWithMissingAssets(pContext, benchmarkId);
                    }
                };
                AssetFetcher.FetchBundle fb = new AssetFetcher.FetchBundle(pContext, unpackFolder, resId, pIdentity.getDownloadPatchResId(), trouble);
                // Bundles that report they are not needed are left out, so an empty list can skip
                // the download stage.
                if (fb.isNeeded())
                {
                    mFetchBundles.add(fb);
                }
            }
        }

        /**
         * Queues the stages for this session and sets the condition tokens; must run after all
         * lists and the trouble record are built.
         */
        private void buildSequence(Context pContext)
        {
            // The browser dialog is queued only when the session has browser benchmarks and no
            // earlier selection is stored.
            if (mContainsBrowserChapter)
            {
                if (mBrowsersSelection.isUserSelectionEmpty())
                {
                    add(SessionStage.SelectBrowsers);
                }
            }

            // Automatic runs skip the trouble dialog.
            if (!mIsAutomatic)
            {
                add(SessionStage.ConfirmTrouble);
            }

            // Without a UI manager there is no preparation screen, and every card below is null.
            if (mUI != null)
            {
                add(SessionStage.PrepareUI);
            }

            // A token starts as set when its work has nothing to do, so the sync stage does not
            // wait on a stage that was never queued.
            mClearedUnpackFromAssets = mBenchmarkUnpackFolders.isEmpty();
            if (!mClearedUnpackFromAssets)
            {
                add(SessionStage.UnpackFromAssets);
            }

            mClearedDownloadFromNetwork = mFetchBundles.isEmpty();
            if (!mClearedDownloadFromNetwork)
            {
                add(SessionStage.DownloadFromNetwork);
            }

            // The minimum delay is always queued, so this token always starts unset.
            mClearedMinimumDelay = false;
            add(SessionStage.MinimumDelay);

            // Tutorials are gathered only with a UI manager and only for chapters that have a
            // tutorial title and have not yet been checked.
            for (VChapter chapter : mBenchmarkChapters)
            {
                if ((mUI != null) && (chapter.toTutorialTitle() != 0))
                {
                    if (!VellamoInfo.getChapterTutorialChecked(pContext, chapter))
                    {
                        mTutorialsRequired.add(chapter);
                    }
                }
            }
            mClearedChapterTutorials = mTutorialsRequired.isEmpty();
            if (!mClearedChapterTutorials)
            {
                add(SessionStage.ChapterTutorial);
            }

            add(SessionStage.SyncAndTransitionUI);

            // With fake benchmarking on an internal build, every token is set and the machine is
            // cleared before the service stage is appended.
            if (VellamoBuildConfig.QUALCOMM_INTERNAL && VellamoInfo.getSettings_INT_FakeBenchmarking(mContext))
            {
                mClearedMinimumDelay = true;
                mClearedUnpackFromAssets = true;
                mClearedDownloadFromNetwork = true;
                mClearedChapterTutorials = true;
                clearMachineWhileStopped();
            }

            // Starting the service is always the last stage queued.
            add(SessionStage.StartService);
        }

        /**
         * One localized name per chapter, skipping repeats, in chapter order.
         */
        private ArrayList<String> getLoadingStringsFromBenchmarkIds()
        {
            ArrayList<String> ret =  new ArrayList<String>();
            for (VChapter benchmarkChapter : mBenchmarkChapters)
            {
                String chapterName = benchmarkChapter.toLocalizedName(mContext.getResources());
                if (!ret.contains(chapterName))
                {
                    ret.add(chapterName);
                }
            }
            return ret;
        }

        /**
         * Decides by the benchmark's chapter; the id is expected to resolve, since unresolved ids
         * were already dropped.
         */
        private boolean isBrowserBenchmark(String pBenchmarkId)
        {
            AbstractBenchmark.Identity ident = AbstractBenchmark.ID(pBenchmarkId);
            assert(ident != null);
            VChapter chapter = ident.getChapter();
            return (chapter == VChapter.CHAPTER_BROWSER);
        }

        /**
         * Turns mBenchmarkIds into the paired id and execution info sequences, expanding browser
         * runs for each selected browser and then removing excluded configurations.
         */
        private void buildBenchmarkSessionLists()
        {
            ArrayList<BrowsersSelection.Desc> selectedBrowsers = mBrowsersSelection.getUserSelectedBrowsers();
            int nUserSelectedBrowsers = selectedBrowsers.size();

            // On this mismatch the method returns early and the two sequences stay empty.
            if (mContainsBrowserChapter && (nUserSelectedBrowsers < 1))
            {
                Logger.apierror("expectation mismatch: no browser for browser benchmarks");
                stopSingleSession(false);
                return;
            }

            ArrayList<String> benchmarkIdSequence = new ArrayList<String>();
            ArrayList<String> executionInfoSequence = new ArrayList<String>();

            // each run of consecutive browser benchmarks is repeated once per selected browser
            int i=0;
            while (i < mBenchmarkIds.size())
            {
                if (!isBrowserBenchmark(mBenchmarkIds.get(i)))
                {
                    benchmarkIdSequence.add(mBenchmarkIds.get(i));
                    executionInfoSequence.add("");
                    i+=1;
                    continue;
                }

                // Finds the end of the run of consecutive browser benchmarks starting at i; j ends
                // one past its last entry.
                int j = i + 1;
                while ((j < mBenchmarkIds.size()) && isBrowserBenchmark(mBenchmarkIds.get(j)))
                {
                    j+=1;
                }

                int nBrowserIds = j - i;
                // The first selected browser takes the run's original positions; each further
                // browser gets a copy of the whole run right after.
                String executionInfoFirst = selectedBrowsers.get(0).toExecutionInfoBrowserSelection();

                for (j=0; j<nBrowserIds; j+=1)
                {
                    benchmarkIdSequence.add(mBenchmarkIds.get(i+j));
                    executionInfoSequence.add(executionInfoFirst);
                }

                i += nBrowserIds;

                // Example with ids [A, B1, B2, C], B being browser ids, and browsers X and Y: the
                // sequence becomes [A, B1, B2, B1, B2, C] with info ["", X, X, Y, Y, ""].
                for (int bi=1; bi<nUserSelectedBrowsers; bi+=1)
                {
                    String executionInfoNext = selectedBrowsers.get(bi).toExecutionInfoBrowserSelection();
                    for (j=0; j<nBrowserIds; j+=1)
                    {
                        benchmarkIdSequence.add(mBenchmarkIds.get(i-nBrowserIds+j));
                        executionInfoSequence.add(executionInfoNext);
                        // Also inserts the copies into mBenchmarkIds so that list grows in step
                        // with the sequence and i skips past the copies.
                        mBenchmarkIds.add(i+j, mBenchmarkIds.get(i-nBrowserIds+j));
                    }
                    i += nBrowserIds;
                }
            }

            // Both sequences must stay the same length, since the service pairs them by index.
            Logger.apiAssert(benchmarkIdSequence.size() == executionInfoSequence.size());

            boolean hasExcludedBenchmarks = false;

            ArrayList<VBenchmarkConfig> excluded =
                    VellamoInfo.getSettingsExcludedBenchmarkConfigs(mContext);

            // Exclusions from settings apply only to non-automatic runs and only when some are
            // configured.
            boolean doExcluding = ((!mIsAutomatic && !excluded.isEmpty()));

            if (doExcluding)
            {
                i = 0;
                // i is not advanced after a removal, because the next entry shifts into position
                // i.
                while (i < benchmarkIdSequence.size())
                {
                    String benchmarkId = benchmarkIdSequence.get(i);
                    boolean removeSingle = false;
                    for (VBenchmarkConfig exclusion : excluded)
                    {
                        // Only the first exclusion with a matching id is checked, because of the
                        // break below.
                        if (benchmarkId.equals(exclusion.BenchmarkId))
                        {
                            String executionInfo = executionInfoSequence.get(i);
                            // A non-browser entry has empty info and is excluded by its id alone.
                            if (executionInfo.equals(""))
                            {
                                removeSingle = true;
                            }
                            else
                            {
                                // A browser entry is excluded only when both the package name
                                // matches the flavor and the version name matches the fragrance.
                                String flavor = exclusion.ChapterConfig.ChapterFlavor;
                                BrowserSelection sel = new BrowserSelection(executionInfo);
                                if (sel.getPackageName().equals(flavor))
                                {
                                    String fragrance = exclusion.ChapterConfig.ChapterFragrance;
                                    if (fragrance.equals(sel.getVersionName()))
                                    {
                                        removeSingle = true;
                                    }
                                }
                            }
                            break;
                        }
                    }
                    if (removeSingle)
                    {
                        hasExcludedBenchmarks = true;
                        Logger.info("Excluded " + benchmarkId + " as requested");
                        // Removes from both lists at the same index to keep them paired.
                        benchmarkIdSequence.remove(i);
                        executionInfoSequence.remove(i);
                    }
                    else
                    {
                        i+=1;
                    }
                }
            }

            // Appended, so this is expected to run once on empty sequences from the constructor.
            mBenchmarkIdSequence.addAll(benchmarkIdSequence);
            mExecutionInfoSequence.addAll(executionInfoSequence);

            // Read right after by collectSessionTrouble to build the trouble record.
            mHasExcludedBenchmarks = hasExcludedBenchmarks;
        }

        ///////////////////////////////////////////////////////////////////////////////
        // delegates
        ///////////////////////////////////////////////////////////////////////////////

        private class AssetsUnpackerDelegate implements LocalAssetsUnpacker.Delegate
        {
            private final UISpacePreparation.Interface mIProgress;
            /**
             * The card may be null when there is no preparation screen; every callback checks it.
             */
            public AssetsUnpackerDelegate(UISpacePreparation.Interface pProgressInterface)
            {
                mIProgress = pProgressInterface;
            }
            @Override
            public void onUnpackingBegin()
            {
                if (mIProgress != null)
                {
                    mIProgress.setProgressMax(100);
                    mIProgress.started();
                }
            }

            @Override
            public void onUnpackingProgress(int pPercent)
            {
                if (mIProgress != null)
                {
                    mIProgress.setProgressValue(pPercent);
                }
            }

            @Override
            public void onUnpackingEnd(boolean pAllOK, boolean pUnpackedSomething)
            {
                // Unpack errors are reported to the user and on the card, but the session
                // continues.
                if (!pAllOK)
                {
                    Logger.userMessagePassive(R.string.main_warn_passive_copy, mContext);
                    Logger.warn("error unpacking, continuing anyway.");
                    Logger.notImplemented();
                    if (mIProgress != null)
                    {
                        mIProgress.failed(R.string.main_warn_reason_copy);
                    }
                }
                else
                {
                    if (mIProgress != null)
                    {
                        mIProgress.completed();
                    }
                }
                // continue anyway
                mClearedUnpackFromAssets = true;
                Logger.debug("mClearedUnpackFromAssets = true");
                // Setting the token then re-entering lets the sync stage move on if this was the
                // last task it waited for.
                reEnterIfCurrentStage(SessionStage.SyncAndTransitionUI);
            }
        }

        /**
         * Reports download progress on its card and sets the download token when fetching
         * finishes, whatever the result.
         */
        private class AssetsFetcherDelegate implements AssetFetcher.Delegate
        {
            private final UISpacePreparation.Interface mIProgress;

            public AssetsFetcherDelegate(UISpacePreparation.Interface pProgressInterface)
            {
                mIProgress = pProgressInterface;
            }

            @Override
            public void onStarted()
            {
                if (mIProgress != null)
                {
                    mIProgress.setProgressMax(100);
                    mIProgress.started();
                }
            }

            @Override
            public void onProgressUpdate(int pPercent)
            {
                if (mIProgress != null)
                {
                    mIProgress.setProgressValue(pPercent);
                }
            }

            @Override
            public void onFinished(int pResult)
            {
                // A result of 0 is success, 1 selects the network message and reason, and any
                // other value selects the assets message and reason.
                if (pResult != 0)
                {
                    int msgId;
                    int reasonId;
                    if (pResult == 1)
                    {
                        msgId = R.string.main_warn_passive_network;
                        reasonId = R.string.main_warn_reason_network;
                    }
                    else
                    {
                        msgId = R.string.main_warn_passive_assets;
                        reasonId = R.string.main_warn_reason_assets;
                        Logger.notImplemented();
                    }
                    Logger.warn("AssetsFetcher Issue, continuing anyway.");
                    Logger.userMessagePassive(msgId, mContext);
                    if (mIProgress != null)
                    {
                        mIProgress.failed(reasonId);
                    }
                }
                else
                {
                    if (mIProgress != null)
                    {
                        mIProgress.completed();
                    }
                }
                // continue anyway
                mClearedDownloadFromNetwork = true;
                Logger.debug("mClearedDownloadFromNetwork = true");
                // The session continues after a failed download as well; only the token matters to
                // the sync stage.
                reEnterIfCurrentStage(SessionStage.SyncAndTransitionUI);
            }
        }

        /**
         * Fills a progress bar on an easing curve for AUTO_PROGRESS_DURATION, then sets the
         * minimum delay token; it reposts itself on the stage machine's handler until finished or
         * cancelled.
         */
        private class AutoProgressDelegate implements Runnable
        {
            private long mStartTimeMs;

            private boolean mCanceled;

            private final UISpacePreparation.Interface mIProgress;

            public AutoProgressDelegate(UISpacePreparation.Interface pProgressInterface)
            {
                mIProgress = pProgressInterface;
            }

            /**
             * Posts the first run, then records the start time that each run measures elapsed time
             * from.
             */
            public void start()
            {
                postOnStageMachineHandler(this, AUTO_PROGRESS_INTERVAL);
                mStartTimeMs = System.currentTimeMillis();
                if (mIProgress != null)
                {
                    mIProgress.setProgressMax(100);
                    mIProgress.started();
                }
            }

            /**
             * Only stops the loop; the minimum delay token is not set, so the sync stage will not
             * move on from this task.
             */
            public void setCanceled()
            {
                // will exit the posting loop
                mCanceled = true;
            }

            @Override
            public void run()
            {
                // A cancelled or already finished delegate returns without reposting, which ends
                // the loop.
                if (mCanceled)
                {
                    return;
                }
                long now = System.currentTimeMillis();
                // Elapsed time is cast to int, which is ample for a 2000 ms window.
                int elapsed = (int)(now - mStartTimeMs);
                if (elapsed < AUTO_PROGRESS_DURATION)
                {
                    // keep posting
                    postOnStageMachineHandler(this, AUTO_PROGRESS_INTERVAL);
                    if (mIProgress != null)
                    {
                        float factor = elapsed / (float)AUTO_PROGRESS_DURATION;
                        // Ease-out curve 1 - (1 - t) squared: at 500 ms t is 0.25 and the bar
                        // shows 44; at 1000 ms t is 0.5 and it shows 75.
                        factor = 1 - (1 - factor) * (1 - factor);
                        int percent = Math.round(100 * factor);
                        mIProgress.setProgressValue(percent);
                    }
                }
                else
                {
                    // done with this
                    doneWithThis();
                }
            }

            private void doneWithThis()
            {
                // Guards against finishing after a cancel, and against finishing twice.
                if (mCanceled) // you're telling me not to
                {
                    return;
                }
                mCanceled = true; // you're definitely last now
                if (mIProgress != null)
                {
                    mIProgress.completed();
                }
                // The minimum delay token is set only here, after the full duration has passed
                // without a cancel.
                mClearedMinimumDelay = true;
                reEnterIfCurrentStage(SessionStage.SyncAndTransitionUI);
            }
        }
    }
}
