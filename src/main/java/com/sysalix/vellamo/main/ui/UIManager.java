/*
 * Builds and drives the main screen. At creation it queues startup stages in a stage machine
 * (stored results, EULA, a one-time GPU probe, layout inflation, change note, then a summary or
 * the last navigation section plus at most one notice) and runs them in order. After inflation it
 * routes back presses, toolbar clicks, menu actions and score exploration through a mechanics
 * object and a toolbar. It also keeps the toolbar mood in step with the section shown. Pause and
 * resume calls must alternate, and the mechanics and toolbar exist only once the inflate stage has
 * run.
 */
package com.sysalix.vellamo.main.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.sysalix.skunkworks.ui.AniUtils;
import com.sysalix.skunkworks.ui.InfoGrabbingGLSurfaceRenderer;
import com.sysalix.skunkworks.ui.UiUtils;
import com.sysalix.skunkworks.ui.VSlidingPaneLayout;
import com.sysalix.skunkworks.utils.HostResolver;
import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.skunkworks.utils.SimpleStageMachine;
import com.sysalix.vellamo.R;
import com.sysalix.vellamo.benchmarks.AbstractBenchmark;
import com.sysalix.vellamo.main.BrowsersSelection;
import com.sysalix.vellamo.main.IActivityPauseResume;
import com.sysalix.vellamo.main.IMainActivity;
import com.sysalix.vellamo.main.InitialState;
import com.sysalix.vellamo.main.NfcManager;
import com.sysalix.vellamo.main.scores.BenchmarkSessionProcessor;
import com.sysalix.vellamo.main.scores.ChapterScore;
import com.sysalix.vellamo.service.BenchmarkSessionParcel;
import com.sysalix.vellamo.shared.IRemember;
import com.sysalix.vellamo.shared.VBenchmarkConfig;
import com.sysalix.vellamo.shared.VChapter;
import com.sysalix.vellamo.shared.VChapterConfig;
import com.sysalix.vellamo.shared.VTargetAttributes;
import com.sysalix.vellamo.shared.VellamoBuildConfig;
import com.sysalix.vellamo.shared.VellamoInfo;

import java.util.ArrayList;

public class UIManager implements UIManagerInterface, IActivityPauseResume.PauseResumeListener {

    /**
     * When true, the change-log stage shows its note as a passive message.
     */
    private final static boolean SHOW_PASSIVE_CHANGELOG = true;

	private final IMainActivity mIMain;
	private final Activity mActivity;

	/**
	 * Tracks whether the activity is resumed; doResume and doPause assert opposite values, so the
	 * two calls must alternate.
	 */
	private boolean mIsRunning = false;

	/**
	 * Non-null from doCreateUi until doTeardown cancels and drops it.
	 */
	private CreationSequence mCreationSequence;
	
	/**
	 * Created in the UI_Inflate stage, so it stays null before that stage runs; most navigation
	 * methods dereference it and assume inflation is done.
	 */
	private UIMechanics mMechanics;
	/**
	 * Also created in UI_Inflate; every mood setter uses it without a null check.
	 */
	private UIToolbar mToolbar;
	private View mBeautyLogo;

	/**
	 * Registers for pause/resume callbacks at once so the mechanics follow the activity lifecycle.
	 * Applies the stored orientation and goes fullscreen only for a phone in landscape.
	 */
	public UIManager(IMainActivity main) {
		mIMain = main;
		mActivity = mIMain.getActivity();
		mIMain.addPauseResumeListener(this);
        VellamoInfo.applyOrientationSettingToActivity(mActivity,false);
        if(!VellamoInfo.IS_TABLET && VellamoInfo.ORIENTATION_LAND)
            mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * Picks stages from the launch state and queues them in a fixed order, then runs them. For
	 * example, a first launch with no pending results queues User_ConfirmEULA, Get_GPUInfo,
	 * UI_Inflate, Show_ChangeLog and UI_DefaultNavigation. A return from automation with results
	 * queues Compute_SubmissionResults, Get_GPUInfo if the probe was never done, UI_Inflate,
	 * Show_ChangeLog and UI_PresentSummary.
	 */
	@Override
	public void doCreateUi() {
        mCreationSequence = new CreationSequence(mIMain);

        // /// tier 1 ////////////////////////////////////////////////
        final boolean haveUndisplayedResults = InitialState.hasPendingBenchmarkSession();

        // Results that come back from automation force a single path: EULA and help are skipped,
        // so no dialog blocks the results.
        final boolean haveResultsFromAutomation = InitialState.isSessionBackFromAutomation();

        // EULA is shown until the user has accepted it
        boolean showEULA = !IRemember.test(getContext(), "eula-accepted", false);

        // --- actual UI display ---

        // shows UI help on selected launches
        boolean showHelp =
                (InitialState.sLaunchCount == 2 || InitialState.sLaunchCount == 10)
                        && !InitialState.sBackFromSettings
                        && InitialState.sPurpose == InitialState.Purpose.Normal;

        // shows error dialog
        final boolean showErrorCrash = InitialState.sIsRecoveringCrash;

        // shows error dialog
        final boolean showErrorUserInterrupted = InitialState.sIsRecoveringUserInterruption;

        // GPU information is acquired only once
        final boolean doGPUInfo = IRemember.testString(getContext(),
                "gpu_info_acquired", null) == null;

        // --- force single state (to remove ambiguity) --

        final boolean forceSingleState = haveResultsFromAutomation;

        // Overrides happen after every flag is computed and before any stage is queued, so the
        // queue reflects the forced state.
        if (forceSingleState) {
            showEULA = false;
            showHelp = false;
        }

        // --- assembly ---

        // tier #1
		
        if (haveUndisplayedResults) {
			// Goes first so the stored session is processed before the summary stage reads it.
			mCreationSequence.add(CreationStage.Compute_SubmissionResults);
		}

        if (showEULA) {
			mCreationSequence.add(CreationStage.User_ConfirmEULA);
		}

        // Must come before UI_Inflate, because the probe replaces the content view with its own GL
        // surface and inflation restores the main layout.
        if (doGPUInfo) {
            mCreationSequence.add(CreationStage.Get_GPUInfo);
        }

        // Any stage after this one may use the mechanics and the toolbar.
        mCreationSequence.add(CreationStage.UI_Inflate);

        mCreationSequence.add(CreationStage.Show_ChangeLog);

        // tier #2

        if (haveUndisplayedResults) {

            // Explicit interruptions by the user are expected and get no notice. Only an
            // interruption recovered without that flag adds the terminated notice, placed before
            // the summary.
            if (!showErrorUserInterrupted || InitialState.sExplicitUserInterruption) {
                // all good
            } else {
                mCreationSequence.add(CreationStage.Show_PreviousTerminated);
            }

            // The summary section replaces the default navigation when there are results to
            // show.
            mCreationSequence.add(CreationStage.UI_PresentSummary);

        } else {

            // default

            mCreationSequence.add(CreationStage.UI_DefaultNavigation);

            // tier #3 - post

            if (showErrorUserInterrupted && !InitialState.sExplicitUserInterruption) {
                // At most one post-navigation notice is queued, in this priority: interrupted run,
                // then crash, then help (launches 2 and 10 only).
                mCreationSequence.add(CreationStage.Show_PreviousTerminated);
            } else if (showErrorCrash) {
                mCreationSequence.add(CreationStage.Show_ErrorPreviousCrashed);
            } else if (showHelp) {
                mCreationSequence.add(CreationStage.Show_UIHelp);
            }
		}

        // Starts the machine; stages that wait on dialogs or callbacks let this return before the
        // UI is complete.
        mCreationSequence.execute();
	}

	/**
	 * Forwards to the mechanics only if inflation has already created them; earlier resumes just
	 * set the flag.
	 */
	@Override
	public void doResume() {
		Logger.apiAssert(!mIsRunning);
		mIsRunning = true;
		if (mMechanics != null) {
			mMechanics.doResume();
		}
	}

	@Override
	public void doPause() {
		Logger.apiAssert(mIsRunning);
		mIsRunning = false;
		if (mMechanics != null) {
			mMechanics.doPause();
		}
	}

	/**
	 * Pauses first if needed, so the mechanics get a matching doPause before the sequence is
	 * cancelled and the listener is removed.
	 */
	@Override
	public void doTeardown() {

        // pause

        if (mIsRunning) {
			doPause();
		}

        // cancel creation sequence

		if (mCreationSequence != null) {
			// Cancelling here means callbacks from pending stages, such as a dialog or the GPU
			// probe, have no running sequence to advance.
			mCreationSequence.teardown();
			mCreationSequence = null;
		}

        // un-register

        mIMain.removePauseResumeListener(this);
	}

	/**
	 * Returns false only when no UI is inflated yet, letting the activity handle the key;
	 * otherwise the press counts as consumed. The mechanics get the first chance, then the current
	 * section decides the route.
	 */
	@Override
	public boolean onBackPressed() {
        boolean stateTransition = true;

        if (mMechanics == null) {
            return false;
        }

        if (mMechanics.onBackPressed()) {
            // already handled
        } else {
            final int currentSection = mMechanics.getCurrentSection();
            switch (currentSection) {
                // Results and tools return to the previous section, or to the launcher if there is
                // none.
                case NAVIGATION_MAIN_BROWSER:
                case NAVIGATION_MAIN_TOOLS: {
                    navigationSetPreviousSection(NAVIGATION_MAIN_LAUNCHER);
                    break;
                }
                // Backing out of the tutorial or preparation cancels the pending
                // benchmark start before navigating away.
                case NAVIGATION_TRANSIENT_TUTORIAL:
                case NAVIGATION_TRANSIENT_PREPARATION: {
                    // The cancel must be sent before leaving, so the pending start does not run
                    // after the user has gone back.
                    mIMain.getBenchmarkingManager().userCancelStartBenchmarking();

                    navigationSetPreviousSection(NAVIGATION_MAIN_LAUNCHER);
                    break;
                }
                // Leaving the summary goes on to the results view, the same as completing it.
                case NAVIGATION_TRANSIENT_SUMMARY: {
                    onExecutionSummaryCompleted();
                    break;
                }
                default:
                    // The quit dialog answers through callbacks, so the press returns at once and
                    // teardown happens later, if the user accepts.
                    UIDialogs.showQuitConfirmationDialog(getContext(),
                            new UIDialogs.QuitDelegate() {
                                @Override
                                public void onUserQuitAccepted() {
                                    mIMain.onUiTeardownRequest(true);
                                }

                                @Override
                                public void onUserQuitRejected() {
                                    Logger.userMessagePassive(R.string.common_thank_you, getContext());
                                }
                            });

                    stateTransition = true;
                    break;
            }
        }

        return stateTransition;
	}

	@Override
	public boolean onContextItemSelected(MenuItem mi) {
		return onOverflowItemClicked(mi.getItemId());
	}

	/**
	 * Always opens the results section first, then picks a detail view from the last processed
	 * session. A single score opens its explore pane. Three or fewer scores all for the same
	 * chapter open a comparison labeled by browser; for example, two browsers on one chapter give
	 * two scores and two labels. Four scores, or scores over several chapters, stay on the plain
	 * results view.
	 */
	@Override
	public void onExecutionSummaryCompleted() {
        doSwitchToResults();

        ///
        /// determine what to do
        ///

        final BenchmarkSessionProcessor session = mIMain.getChapterScoresManager().getLastSessionProcessor();

        if (session == null) {
            // not likely
            Logger.userMessagePassive(R.string.main_warn_reason_loading, getContext());

        } else {
            // 1 single browser to explore (one chapter)
            final ArrayList<ChapterScore> chapterScores = session.getChapterScores();

            final int chapterScoresCount = chapterScores.size();

            if (chapterScoresCount == 1) {
                final ChapterScore chapterScore = chapterScores.get(0);

                doExploreScore(chapterScore);

            } else if (chapterScoresCount > 1) {
                // 1 single chapter to explore/ compare (just if result set small)

                final ArrayList<VChapter> scoreChapters = new ArrayList<VChapter>();
                // Gathers distinct chapters so that a comparison is offered only when every score
                // belongs to the same one.
                for (ChapterScore score : chapterScores) {
                    if (!scoreChapters.contains(score.getChapter())) {
                        scoreChapters.add(score.getChapter());
                    }
                }

                if (scoreChapters.size() == 1 && chapterScores.size() <= 3) {
                    final ArrayList<String> labels = new ArrayList<String>();
                    for (ChapterScore score : chapterScores) {
                        // Each label comes from the browser package name stored as the chapter
                        // flavor.
                        labels.add(BrowsersSelection.getBrowserLabelFromFile(mActivity, score.chapterConfig.ChapterFlavor));
                    }

                    doCompareScores(chapterScores, labels);
                }
            } else {
                // no scores to show
                Logger.userMessagePassive(R.string.main_warn_reason_loading, getContext());
            }
        }
	}

	@Override
	public void doSwitchToLauncher() {
		setHappyMood();
		navigationChangeSection(NAVIGATION_MAIN_LAUNCHER);
	}

	@Override
	public void doSwitchToResults() {
        setHappyMood();
        navigationChangeSection(NAVIGATION_MAIN_BROWSER);
	}

	@Override
	public void doSwitchToTools() {
		setHappyMood();
		navigationChangeSection(NAVIGATION_MAIN_TOOLS);
	}

	@Override
	public UISpacePreparation doSwitchToPreparationSpace(VChapter hintChapter) {
        final UISpacePreparation preparationSpace;
		if (mMechanics == null) {
			Logger.apierror("no UI to lean on");
            preparationSpace = null;
		} else {
			String text = getContext().getString(R.string.preparation_topbar_title);
			setOperationMood(text, true, 0);
			navigationChangeSection(NAVIGATION_TRANSIENT_PREPARATION);
			preparationSpace = mMechanics.getPreparationSpace();
		}
        return preparationSpace;
	}

	/**
	 * The tutorial space is set up with its chapters and delegate before the section switch, so it
	 * has its content when shown. Its toolbar has no cancel button.
	 */
	@Override
	public void doSwitchToChapterTutorialSpace(ArrayList<VChapter> chapters,
											   UISpaceTutorial.Delegate tutorialDelegate) {
		if (mMechanics == null) {
			Logger.apierror("no UI to lean on");
		} else {

			String text = getContext().getString(R.string.tutorial_topbar_title);
			setOperationMood(text, false, 0);

			UISpaceTutorial chapterTutorialSpace = mMechanics.getChapterTutorialSpace();
			chapterTutorialSpace.setup(chapters, tutorialDelegate);

			navigationChangeSection(NAVIGATION_TRANSIENT_TUTORIAL);
		}
	}

	/**
	 * A score is rejected when it, its target attributes or its chapter config is null, since the
	 * explore pane needs all three.
	 */
	@Override
	public void doExploreScore(ChapterScore chapterScore) {
		if (mMechanics == null) {
			Logger.apierror("no UI to lean on");
		} else if (chapterScore == null || chapterScore.targetAttributes == null || chapterScore.chapterConfig == null ) {
			Logger.userMessagePassive(R.string.main_warn_explore_invalid_score, getContext());
		} else {
            mMechanics.getOpenScoresDetailsPane().setExploreChapterScore(chapterScore, true);
        }
    }

	@Override
	public void doCompareScores(ArrayList<ChapterScore> chapterScores, ArrayList<String> labels) {
		// Every score is checked before the pane is touched; one invalid entry aborts the whole
		// comparison with a passive warning.
		if (mMechanics == null) {
			Logger.apierror("no UI to lean on");
			return;
		}
		for (ChapterScore cs : chapterScores) {
			if (cs == null || cs.targetAttributes == null || cs.chapterConfig == null ) {
				Logger.userMessagePassive(R.string.main_warn_explore_invalid_score, getContext());
				return;
			}
		}
		mMechanics.getOpenScoresDetailsPane().setCompareChapterScores(chapterScores, labels, true);
	}

	/**
	 * Opens the store page for the package named by the chapter flavor. The market scheme is tried
	 * first, and the https store page is used when no app handles that scheme.
	 */
	@Override
	public void doInstallBrowser(VChapterConfig browserConfig, String installUrl) {

		Logger.debug("browserConfig=" + browserConfig);

		final String appPackageName = browserConfig.ChapterFlavor;

		try {
			mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
			return;
		} catch (ActivityNotFoundException anfe) {
			// no market app: fall back to the web store
		}

		mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
	}

	@Override
	public void doShutDownKenBurns(int durationMs) {
		mMechanics.doShutDownKenBurnsForGood(durationMs);
	}

	/////////////////////////////////////////////////////////
	////// used primarily by other components
	/////////////////////////////////////////////////////////

	private boolean navigationChangeSection(int sectionId) {
        // Returns what the mechanics report for the switch; callers such as
        // navigationSetPreviousSection pass that result back.
        return mMechanics.setNavigationSection(sectionId);
	}

	@Override
	public boolean navigationExecuteAction(int action) {
		// Stays true for the three standard actions; unknown actions set it false after logging.
		boolean actionHandled = true;

		switch (action) {
            case ACTION_ABOUT:
                UIDialogs.showAboutActivity(mIMain.getActivity());
                break;
            case ACTION_SETTINGS:
                UIDialogs.showSettingsActivity(mIMain.getActivity());
                break;
            case ACTION_QUIT:
                // will lead a caller to realise he should exit.
                mIMain.onUiTeardownRequest(true);
                break;
            default:

                // The extra developer actions exist only when the build config's internal flag is
                // set; they return early so the not-implemented log is skipped.
                if (VellamoBuildConfig.QUALCOMM_INTERNAL) {

                    switch (action) {
                        case ACTION_INT_NFC:
                            NfcManager.injectSyntheticFakeIntent(mIMain.getContext(), "Mighty SIM-Prod-Droid");

                            // action handled
                            return true;
                        case ACTION_INT_TEST:
                            Logger.developerMessagePassive("DEV: changed mode to (randomized) Automatic", mIMain.getContext());
                            // Switches to automatic mode with one randomized repeat, no run id, no
                            // raw scores and multi-profiler left on, then starts every chapter at
                            // once.
                            InitialState.sPurpose = InitialState.Purpose.Automatic;
                            InitialState.sAutomaticRepeatCount = 1;
                            InitialState.sAutomaticId = null;
                            InitialState.sAutomaticRandomize = true;
                            InitialState.sAutomaticIncludeRawScores = false;
                            InitialState.sAutomaticNoMultiProfiler = false;
                            mIMain.getBenchmarkingManager().startBenchmarkingAllChapters();

                            // action handled
                            return true;
                    }
                }

				Logger.notImplemented("Unhandled case " + action);
				actionHandled = false;
				break;

		}

		return actionHandled;
	}

	@Override
	public void doPatchOverflowMenu(Menu optMenu) {
        // Builds without the internal flag remove the two developer items so they never reach
        // onOverflowItemClicked.
        if (!VellamoBuildConfig.QUALCOMM_INTERNAL) {
			optMenu.removeItem(R.id.menu_int_nfc);
			optMenu.removeItem(R.id.menu_int_test);
        }
	}
	
	@Override
	public boolean onOverflowItemClicked(int id) {
		// Maps menu resource ids to the action ids that navigationExecuteAction takes.
		boolean handled;
		switch (id) {
			case R.id.menu_int_nfc:
				handled = navigationExecuteAction(ACTION_INT_NFC);
				break;
			case R.id.menu_int_test:
				handled = navigationExecuteAction(ACTION_INT_TEST);
				break;
			default:
				Logger.notImplemented("menu id " + id);
				handled = false;
		}
		return handled;
	}

	/////////////////////////////////////////////////////////
	////// UI-moods
	/////////////////////////////////////////////////////////
	
	private void setHappyMood() {
		// Workspace mood: the standard toolbar with the overflow menu visible, used whenever a
		// main section is shown.
		mToolbar.setOverflowRequired(true);
		mToolbar.setToolbarConfig(UIToolbar.Type.Workspace, null, null, 0, false);
	}

	private void setOperationMood(String label, boolean hasCancelButton, int icon) {
		// Operation mood hides the overflow and shows a label, an icon and an optional cancel
		// button during transient tasks.
		mToolbar.setOverflowRequired(false);
		mToolbar.setToolbarConfig(UIToolbar.Type.Operation, label, null, icon, hasCancelButton);
	}

	private void setGoBackMood(String title, String subtitle, int backgroundColor) {
		// The fourth argument here carries a background color, where the operation mood passes an
		// icon id.
		mToolbar.setOverflowRequired(false);
		mToolbar.setToolbarConfig(UIToolbar.Type.Back, title, subtitle, backgroundColor, false);
	}

	/////////////////////////////////////////////////////////
	////// UI-mechanics
	/////////////////////////////////////////////////////////

	private boolean navigationSetPreviousSection(int sectionIdIfMissing) {
		
		// Pops the stored previous section, where 0 means none. If none is stored, it falls back
		// to the given section; if that is also 0, nothing changes and false is returned. For
		// example, backing out of tools with no history moves to the launcher and restores the
		// workspace mood first.
		boolean valueChanged = false;
		
		int moveTo = mMechanics.takePreviousNavigationSection();
		
		if(moveTo == 0) {
			
			if(sectionIdIfMissing == 0) {
				valueChanged = false;
			} else {
				moveTo = sectionIdIfMissing;
				valueChanged = true;
			}
			
		} else {
			valueChanged = true;
		}
		
		if(valueChanged) {
			setHappyMood();
			valueChanged = navigationChangeSection(moveTo);
		}

		return valueChanged;
	}

	////////////////////////////////////////////////////////
	//////
	//////	ON-CLICK LISTENERS
	//////
	////////////////////////////////////////////////////////

    private final View.OnClickListener mToolbarButtonsClickListener = new View.OnClickListener() {

        // Shared by the toolbar's operation, back and wheel buttons and by the score-details top
        // bar, so the current section decides what a press means.
        @Override
        public void onClick(View view) {

            // Clicks that arrive before inflation are ignored.
            if (mMechanics == null) {
                return;
            }

            switch (view.getId()) {
                // The wheel button opens the settings action.
                case R.id.main_toolbar_wheel: {
                    navigationExecuteAction(ACTION_SETTINGS);
                    break;
                }
                default: {

                    // The mechanics may consume the click, for example for an open pane; only
                    // unconsumed clicks use the section rules below.
                    if (mMechanics.onToolbarButtonClicked()) {

                        // accept

                    } else {
                        // default
                        final int currentSection = mMechanics.getCurrentSection();
                        switch (currentSection) {
                            case NAVIGATION_TRANSIENT_TUTORIAL: {
                                // Pressing the toolbar button in the tutorial completes it rather
                                // than cancelling.
                                mMechanics.getChapterTutorialSpace().tutorialCompleted();
                                break;
                            }
                            case NAVIGATION_TRANSIENT_PREPARATION:
                            case NAVIGATION_TRANSIENT_SUMMARY: {
                                // Preparation and summary reuse the back handling, so cancelling a
                                // start or leaving the summary behaves the same as the back key.
                                onBackPressed();
                                break;
                            }
                            default: {
                                Logger.notImplemented("button handling not implemented (space: " + currentSection + ")");
                                setHappyMood();
                                break;
                            }
                        }
                    }
                }
            }
        }
    };


    ///
    ///
    ///


   private class CreationSequence extends SimpleStageMachine<CreationStage> {

        /**
         * Runs the queued creation stages in order on top of a generic stage machine. Each stage
         * advances with nextStage or scheduleNextStage, right away or from a dialog, network or
         * renderer callback. A stage that never advances, such as a rejected EULA, leaves startup
         * unfinished and asks for teardown.
         */
        private final IMainActivity mIM;
        private final Activity mActivity;
        private final Context mContext;

        /**
         * Kept in a field so the resolver stays referenced while its lookup is pending.
         */
        private HostResolver mHostResolver;

        /**
         * Created only for internal builds that have an overflow button.
         */
        private UIOverflowMenu mUiOverflowMenu;

        CreationSequence(IMainActivity iMain) {
            mIM = iMain;
            mActivity = iMain.getActivity();
            mContext = iMain.getContext();
        }

        @Override
        protected void onStageMachineEnded() {
            // Tells the activity startup is complete once the last queued stage has advanced.
            mIM.onUiStartupCompleted(false);
        }

        @Override
        protected void onNextStageEntered(CreationStage stage) {
            switch (stage) {
                case User_Authorize: {
                    // Builds without the internal flag pass straight through. Internal builds
                    // continue only if the host resolves; if it does not, the UI is torn down.
                    if (!VellamoBuildConfig.QUALCOMM_INTERNAL) {
                        // default implementation
                        nextStage();
                    } else {
                        mHostResolver = new HostResolver("internal-check.example", new HostResolver.Delegate() {
                            @Override
                            public void onHostAddressResolved(final String address) {
                                nextStage();
                            }

                            @Override
                            public void onHostAddressResolutionFailed() {
                                Logger.userMessagePassive("Can't verify internal use", mContext);
                                mIM.onUiTeardownRequest(false);
                            }
                        });
                    }
                    break;
                }
                case User_ConfirmEULA: {
                    UIDialogs.showEulaDialog(mContext, new UIDialogs.EULADelegate() {
                        @Override
                        public void onUserEulaAccepted() {
                            // Acceptance is persisted, so doCreateUi skips this stage on later
                            // launches; rejection clears it so the dialog returns.
                            IRemember.set(mContext, "eula-accepted", true);
                            nextStage();
                        }

                        @Override
                        public void onUserEulaRejected(boolean involuntary) {
                            IRemember.remove(mContext, "eula-accepted");
                            mIM.onUiTeardownRequest(false);
                        }
                    });
                    break;
                }
                case Compute_SubmissionResults: {
                    // Taking the session clears it from the initial state, so it is processed
                    // once. The stage still advances when nothing was pending.
                    final BenchmarkSessionParcel prevSessionParcel = InitialState.takePendingBenchmarkSession();

                    if (prevSessionParcel != null) {
                        mIM.getChapterScoresManager().processLastSession(prevSessionParcel);
                    }

                    nextStage();
                    break;
                }
                case Get_GPUInfo: {
                    // mark as acquired up front with an empty placeholder
                    IRemember.setString(mContext, "gpu_info_acquired", "{}");

                    final GLSurfaceView glSurfaceView = new GLSurfaceView(mContext);

                    // The GL surface becomes the content view so a context is created; UI_Inflate
                    // replaces it afterward.
                    mActivity.setContentView(glSurfaceView);

                    final InfoGrabbingGLSurfaceRenderer glRenderer = new InfoGrabbingGLSurfaceRenderer();

                    glRenderer.setDelegate(new InfoGrabbingGLSurfaceRenderer.Delegate() {
                        @Override
                        public void onObtainedGLInformation(final String jsonDetails) {
                            // save as 'remember'
                            IRemember.setString(mContext, "gpu_info_acquired", jsonDetails);

                            // Removal is deferred and the next stage waits 50 ms, so the surface
                            // is not torn down inside its own render callback.
                            UiUtils.removeViewFromParentLater(glSurfaceView);

                            // give a final breath
                            scheduleNextStage(50);
                        }
                    });

                    // set renderer and let it prime
                    glSurfaceView.setRenderer(glRenderer);

                    break;
                }
                case UI_Inflate: {
                    // The lookups below need this layout, so mechanics and toolbar are built only
                    // after it is set.
                    mActivity.setContentView(R.layout.main_activity);

                    // must follow layout-inflate // TODO: remove
                    mBeautyLogo = null;

                    // must follow layout-inflate
                    mMechanics = new UIMechanics(mIM, (VSlidingPaneLayout) mActivity.findViewById(R.id.main_root_vslider));

                    // The details pane top bar shares the toolbar listener, so its buttons follow
                    // the same section rules.
                    mMechanics.setScoreDetailsPaneTopbarClickListener(mToolbarButtonsClickListener);

                    // must follow layout-inflate
                    mToolbar = new UIToolbar(mActivity, (ViewGroup) mActivity.findViewById(R.id.main_toolbars_container));

                    mToolbar.setOnOperationButtonClickListener(mToolbarButtonsClickListener);
                    mToolbar.setOnGoBackButtonClickListener(mToolbarButtonsClickListener);
                    mToolbar.setOnWheelButtonClickListener(mToolbarButtonsClickListener);

                    if (VellamoBuildConfig.QUALCOMM_INTERNAL) {
                        final View overflowButton = mToolbar.getOverflowMenuButton();
                        if (overflowButton != null) {
                            // may be null

                            mUiOverflowMenu = new UIOverflowMenu(overflowButton,
                                    mIM.getActivity().getMenuInflater(),
                                    R.menu.overflow_menu_int, UIManager.this);
                        }
                    }

                    // Advancing with a delay of 0 rather than directly gives the new layout a turn
                    // before later stages use it.
                    scheduleNextStage(0);

                    break;
                }
                case Show_ChangeLog: {
                    // simplest setup... change log based on last version read and previous one

                    final String prevVersionIfAny = IRemember.testString(mContext, "prev-version", "");

                    // A note appears only when a stored previous version exists and differs from
                    // the current one; the stored value is then updated, so the note shows once
                    // per change.
                    final boolean shouldShow = !"3.2.6".equals(prevVersionIfAny);

                    if (shouldShow && !"".equals(prevVersionIfAny)) {
                        IRemember.setString(mContext, "prev-version", "3.2.6");

                        if (SHOW_PASSIVE_CHANGELOG) {
                            Logger.userMessagePassive(mContext.getString(R.string.dialog_changelog_altstring), mContext);
                        }
                    }

                    nextStage();
                    break;
                }
                case UI_PresentSummary: {
                    // Puts the device's display name into the subtitle template, then shows the
                    // summary with a back-style toolbar.
                    final String subTitle = mContext.getString(R.string.main_summary_subtitle_template).replace("$PRODUCT_NAME", VTargetAttributes.THIS_DEVICE.getPrettyQualifiedName(mContext));
                    setGoBackMood(
                            mContext.getString(R.string.menu_section_dyn_summary),
                            subTitle,
                            mContext.getResources().getColor(R.color.SpaceSummaryButtonBarBackground));
                    navigationChangeSection(NAVIGATION_TRANSIENT_SUMMARY);
                    nextStage();
                    break;
                }
                case UI_DefaultNavigation: {
                    // bring out logo
                    if (mBeautyLogo != null) {
                        AniUtils.animateFadeInCond(mBeautyLogo, 400, null, VellamoInfo.ENABLE_HEAVY_ANIM);
                    }

                    // An already selected section is kept. Otherwise the last stored navigation is
                    // restored, falling back to the launcher.
                    if (!mMechanics.hasCurrentSection()) {
                        setHappyMood();
                        // 1. show last viewed section
                        int section = VellamoInfo.getCurrentNavigation(mContext, NAVIGATION_MAIN_LAUNCHER);
                        navigationChangeSection(section);
                    }
                    nextStage();
                    break;
                }
                case Show_UIHelp: {
                    nextStage();
                    break;
                }
                case Show_ErrorPreviousCrashed: {

                    String benchmarkName = null;
                    String benchmarkDesc = null;

                    // The crashed benchmark config may be null, in which case the dialog gets null
                    // name and description.
                    if (InitialState.sCrashedBenchmarkConfig != null) {
                        final String id = InitialState.sCrashedBenchmarkConfig.BenchmarkId;

                        benchmarkName = AbstractBenchmark.getLocalizedName(id, mContext);
                        benchmarkDesc = AbstractBenchmark.getLocalizedDescription(id, mContext);
                    }

                    // may be null
                    UIDialogs.showResumeCrashDialog(mContext, benchmarkName, benchmarkDesc, InitialState.sCrashedBenchmarkConfig, new UIDialogs.ResumeCrashDelegate() {
                        @Override
                        public void onUserExcludesBenchmark(VBenchmarkConfig lastKnownOperatingBenchmark) {
                            // Excluding the crashed benchmark opens the exclusion screen for that
                            // config.
                            UIDialogs.showExcludeBenchmarksActivity(mIM.getActivity(), lastKnownOperatingBenchmark);
                        }
                    });
                    // The crash and terminated dialogs do not block startup; the sequence advances
                    // as soon as they are shown.
                    nextStage();
                    break;
                }
                case Show_PreviousTerminated: {
                    UIDialogs.showTerminatedBenchmarkingDialog(mIM.getContext());
                    nextStage();
                    break;
                }
                default:
                    Logger.notImplemented();
                    break;
            }
        }
    }

    /**
     * Stage identifiers; doCreateUi sets the run order by the order it adds them, not by the order
     * declared here.
     */
    private enum CreationStage {
        User_Authorize,
        User_ConfirmEULA,
        Compute_SubmissionResults,
        Get_GPUInfo,
        UI_Inflate,
        Show_ChangeLog,
        UI_PresentSummary,
        UI_DefaultNavigation,
        Show_UIHelp,
        Show_ErrorPreviousCrashed,
        Show_PreviousTerminated,
    }


    /////////////////////////////////////////////////////////
    ////// utils
    /////////////////////////////////////////////////////////

    private Context getContext() {
        // Resolved through the main activity on each call rather than cached.
        return mIMain.getContext();
    }

    /**
     * Used in place of the normal UI: sets a bare automation layout and keeps the screen on. It
     * does not touch any UIManager state.
     */
    public static void HACK_injectJustAutomationPlaceholderUI(Activity activity) {
        activity.setContentView(R.layout.main_automation);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
