/*
 * The app's single Activity: on creation it loads settings, decodes the launch Intent through
 * InitialState, creates the benchmarking, scores and server helpers, then either builds the
 * interactive UI or, for automation, starts benchmarks with no UI. Most IMainActivity calls
 * forward to the UI manager and do nothing while it is null, which is the case during automation.
 * Lifecycle callbacks save chapter scores on pause, notify registered pause/resume listeners and
 * tear down the scores and UI on destroy. Restarts reuse the current Intent, so
 * InitialState.initFrom runs again on it in the new onCreate.
 */
package com.sysalix.vellamo.main;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;

import com.sysalix.skunkworks.ui.UiUtils;
import com.sysalix.skunkworks.utils.AndroidTargetInfo;
import com.sysalix.skunkworks.utils.DevelopmentUtils;
import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.vellamo.R;
import com.sysalix.vellamo.main.comm.IServerApiV3;
import com.sysalix.vellamo.main.comm.ServerLink;
import com.sysalix.vellamo.main.scores.ChapterScore;
import com.sysalix.vellamo.main.scores.ChapterScoresManager;
import com.sysalix.vellamo.main.scores.EmailManager;
import com.sysalix.vellamo.main.ui.UIManager;
import com.sysalix.vellamo.main.ui.UIManagerInterface;
import com.sysalix.vellamo.main.ui.UISpaceTutorial;
import com.sysalix.vellamo.shared.VChapter;
import com.sysalix.vellamo.shared.VellamoBuildConfig;
import com.sysalix.vellamo.shared.VellamoInfo;

import java.util.ArrayList;
import java.util.HashSet;

public class MainActivity extends Activity implements IMainActivity {

    private static final boolean TRACE_VELLAMO_STARTUP = false;

    private BenchmarkingManager mBenchmarkingManager;
    private ChapterScoresManager mChapterScoresManager;
    private ServerLink mServerLink;
    private NfcManager mNfcManager;
    /**
     * Built lazily by getResources; it maps two framework overscroll drawables to the app's own
     * drawables.
     */
    private UiUtils.ResourcesOverride mPatchedResources;

    /**
     * A set, so registering the same listener twice keeps one entry; the order listeners are
     * called in is not defined.
     */
    private final HashSet<PauseResumeListener> mPauseResumeListeners = new HashSet<PauseResumeListener>();
    private UIManagerInterface mUI = null;

    /**
     * Set when benchmarking is about to launch; the Activity finishes at whichever of
     * onBenchmarkingLaunched or onPause first sees it.
     */
    private boolean mAboutToFinish = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Strict mode is enabled only when the build flag and the setting are both on, and first,
        // so it covers the rest of onCreate.
        if (VellamoBuildConfig.QUALCOMM_INTERNAL
                && VellamoInfo.getSettings_INT_StrictMode(this)) {
            // turn on the lights.
            DevelopmentUtils.setStrictModeEnforced();
        }

        VellamoInfo.initFrom(this);
        // InitialState must be filled before the code below reads sPurpose and the automation
        // lists, and VellamoInfo is set up before it.
        InitialState.initFrom(this, getIntent());

        // now valid to lazy init chapter scores manager
        getChapterScoresManager();

        mBenchmarkingManager = new BenchmarkingManager(this);
        mServerLink = new ServerLink(this);

        // The default label falls into Normal, so any other purpose value still builds the UI.
        switch (InitialState.sPurpose) {
            default:
            case Normal:
                mUI = new UIManager(this);
                mBenchmarkingManager.setUIManager(mUI);
                mUI.doCreateUi();
                break;

            case Automatic:
                this.mUI = null; // no ui; it's automation
                UIManager.HACK_injectJustAutomationPlaceholderUI(this);
                // Automation browser names replace the user's selection; when none of them can be
                // used the Activity finishes without benchmarking.
                if (null != InitialState.sAutomaticBrowsers) { // null means "don't care"
                    BrowsersSelection bs = mBenchmarkingManager.getBrowsersSelection();
                    bs.clearUserSelectedBrowsers();
                    bs.addAutomationSelectedBrowsers(this, InitialState.sAutomaticBrowsers);
                    if (bs.isUserSelectionEmpty()) {
                        // automation wanted certain browsers to run, but none are installed/supported/compatible with the specified browsers.
                        Logger.developerMessagePassive("No browsers selected. Falling back to manual selection.", this);
                        Logger.notImplemented("signal to automation that we are blocked and should advance to the next op.");
                        quitMainActivity();
                        return;
                    }
                }
                // Requested ids, from chapters or named benchmarks, run as a custom list; null
                // means run every chapter.
                if (null != InitialState.sAutomaticBenchmarkIds) {
                    mBenchmarkingManager.startBenchmarkingCustom(InitialState.sAutomaticBenchmarkIds);
                } else {
                    mBenchmarkingManager.startBenchmarkingAllChapters();
                }
                break;

        }
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public BenchmarkingManager getBenchmarkingManager() {
        return mBenchmarkingManager;
    }

    /**
     * Created on first call; onDestroy tears it down and clears the field, so a later call would
     * build a new one.
     */
    @Override
    public ChapterScoresManager getChapterScoresManager() {
        if (null == mChapterScoresManager) {
            mChapterScoresManager = new ChapterScoresManager(this);
        }
        return mChapterScoresManager;
    }

    @Override
    public IServerApiV3 getServerApiInterface() {
        return mServerLink;
    }

    @Override
    public void doLaunchSomeMore() {
        // This and the other navigation calls below are no-ops during automation because mUI is
        // null then.
        if (null != mUI) {
            mUI.doSwitchToLauncher();
        }
    }

    @Override
    public void doSeeResults() {
        if (null != mUI) {
            mUI.doSwitchToResults();
        }
    }

    @Override
    public void doExploreScore(ChapterScore chapterScore) {
        if (null != mUI) {
            mUI.doExploreScore(chapterScore);
        }
    }

    @Override
    public void doCompareScores(ArrayList<ChapterScore> contenders, ArrayList<String> labels) {
        if (null != mUI) {
            mUI.doCompareScores(contenders, labels);
        }
    }


    @Override
    public void doSwitchToChapterTutorialSpace(ArrayList<VChapter> mchaps, UISpaceTutorial.Delegate delegate) {
        if (null != mUI) {
            mUI.doSwitchToChapterTutorialSpace(mchaps, delegate);
        }
    }

    @Override
    public void doNavigationToTools() {
        if (null != mUI) {
            mUI.doSwitchToTools();
        }
    }

    @Override
    public boolean doExecuteUiAction(int action) {
        // False when there is no UI to handle the action.
        return null != mUI && mUI.navigationExecuteAction(action);
    }

    @Override
    public void onSummaryCompleted() {
        if (null != mUI) {
            mUI.onExecutionSummaryCompleted();
        }
    }

    /**
     * On API 10 and later the NFC manager is created here when the UI reports startup; until then
     * it stays null and onNewIntent skips NFC filtering.
     */
    @Override
    public void onUiStartupCompleted(boolean restore) {
        // Only create the nfc manager when the UI is created
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
            mNfcManager = new NfcManager(this);
        }
    }

    @Override
    public void onUiTeardownRequest(boolean voluntary) {
        quitMainActivity();
    }

    @Override
    public void onBenchmarkingAboutToLaunch() {
        mAboutToFinish = true;
    }

    @Override
    public void onBenchmarkingLaunched() {
        if (mAboutToFinish) {
            quitMainActivity();
        }
    }

    /**
     * Clears the pending-finish flag first, so onPause does not call finish again after
     * onBenchmarkingLaunched already did.
     */
    private void quitMainActivity() {
        mAboutToFinish = false;

        finish();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void quitAndRestartMainActivity() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            recreate();
        } else {
            Intent i = getIntent();
            if (null != i) {
                quitMainActivity();
                i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(i);
                overridePendingTransition(0, 0); // suppress transitions
            }
        }
    }


    @Override
    public void onRemoteChallengeReceived(MsgChallengeV3 challenge) {
        if (null != mUI) {
            Logger.notImplemented();
        }
    }

    @Override
    public MsgChallengeV3 onRemoteChallengeSend() {
        // Needs stored chapter scores; with none the user is warned and null is returned.
        if (null == mChapterScoresManager || mChapterScoresManager.isEmpty()) {
            Logger.userMessagePassive(R.string.main_warn_passive_nothing, this);
            return null;
        }

        MsgChallengeV3 response = MsgChallengeV3.createFromLatestChapterScores(AndroidTargetInfo.getSafeModelName(), mChapterScoresManager);
        return response;
    }



    @Override
    protected void onNewIntent(Intent i) {
        // NFC gets the first look at each new Intent; if it consumes the Intent nothing else runs.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1
                && null != mNfcManager && null != mChapterScoresManager) {
            if (mNfcManager.filterIntent(i, mChapterScoresManager)) {
                return;
            }
        }
        // A new automation Intent becomes the Activity's Intent before the restart, so onCreate
        // parses its extras.
        if (InitialState.isVAutomaticIntent(i)) {
            setIntent(i);
            quitAndRestartMainActivity();
        } else if (InitialState.isWebLinkIntent(i)) {
            // A back-from-browser link switches to the results screen when a UI exists; other
            // vellamo links stop after isWebBackFromBrowserIntent logs them.
            if (InitialState.isWebBackFromBrowserIntent(i)) {
                if (null != mUI) {
                    Logger.userMessagePassive(R.string.notif_your_results, this);
                    mUI.doSwitchToResults();
                }

            }

        } else {
            Logger.apierror("strange way to enter the app. handle intent");
            // An unexpected action in the app's own namespace restarts with the current Intent,
            // not the new one; any other action is only logged.
            if (null != i && null != i.getAction() && i.getAction().startsWith("com.sysalix.vellamo")) {
                Logger.apierror("emergency restart - detected broken flow");
                quitAndRestartMainActivity();
            }

        }

    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }



    @Override
    public void addPauseResumeListener(PauseResumeListener l) {
        mPauseResumeListeners.add(l);
    }

    @Override
    public boolean removePauseResumeListener(PauseResumeListener l) {
        return mPauseResumeListeners.remove(l);
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (PauseResumeListener l : mPauseResumeListeners) {
            l.doResume();
        }
    }

    @Override
    protected void onPause() {
        // Finishes before super.onPause when a benchmark launch is pending, covering a pause that
        // arrives before onBenchmarkingLaunched.
        if (mAboutToFinish) {
            quitMainActivity();
        }

        super.onPause();

        // save results
        if (null != mChapterScoresManager) {
            // Scores are written to disk on every pause.
            mChapterScoresManager.doStoreToDisk();
        }

        for (PauseResumeListener l : mPauseResumeListeners) {
            l.doPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Scores are torn down before the UI, and both fields are nulled so later forwarding calls
        // do nothing.
        if (null != mChapterScoresManager) {
            mChapterScoresManager.doTeardown();
            mChapterScoresManager = null;
        }
        if (null != mUI) {
            mUI.doTeardown();
            mUI = null;
        }

        super.onDestroy();
    }

    /**
     * Neither override calls super, so view state is not saved or restored; after a recreate the
     * screens are rebuilt by onCreate.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // get rid of the default behaviour
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // get rid of default behaviour, too
    }

    @Override
    protected void onActivityResult(int request, int result, Intent intent) {
        switch (request) {
            case ACTIVITY_RESULT_ABOUT:
            case ACTIVITY_RESULT_BEXCLUDE:
                // no action
                break;

            // Marks the current Intent and restarts, so initFrom sees sBackFromSettings and the
            // launch is not counted again.
            case ACTIVITY_RESULT_SETTINGS:
                InitialState.setBackFromSettings(getIntent());
                quitAndRestartMainActivity(); // restart once we come back from settings
                break;

            case ACTIVITY_RESULT_SHARED:
                EmailManager.onShareDone();
                break;
            // Any other request code is only logged.
            default:
                Logger.notImplemented("request: " + request + ", result: " + result);
        }

    }

    @Override
    public void onBackPressed() {
        if (null != mUI) {
            mUI.onBackPressed();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return null != mUI && mUI.onContextItemSelected(item);

    }

    @Override
    public Resources getResources() {
        // Built once from the framework Resources; if super returns null, null is returned and the
        // next call tries again.
        if (null == mPatchedResources) {
            Resources r = super.getResources();
            if (null != r) {
                mPatchedResources = new UiUtils.ResourcesOverride(r);
                mPatchedResources.addAndroidTranslation("overscroll_edge", R.drawable.deco_fading_edge);
                mPatchedResources.addAndroidTranslation("overscroll_glow", R.drawable.deco_fading_glow);
            }
        }
        return mPatchedResources;
    }

}
