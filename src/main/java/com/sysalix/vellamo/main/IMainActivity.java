/*
 * Contract the main activity offers its UI parts: callbacks for UI startup, teardown and benchmark
 * launch, access to score and benchmarking managers, navigation and challenge actions, and Context
 * access, plus server API access and pause/resume listeners from the parent interfaces.
 */
package com.sysalix.vellamo.main;

import android.app.Activity;
import android.content.Context;

import com.sysalix.vellamo.main.scores.ChapterScore;
import com.sysalix.vellamo.main.scores.ChapterScoresManager;
import com.sysalix.vellamo.main.ui.UISpaceTutorial;
import com.sysalix.vellamo.shared.VChapter;

import java.util.ArrayList;

public interface IMainActivity extends IServerApiInterface, IActivityPauseResume {

	/**
	 * Distinct request codes, one per sub-screen, for telling activity results apart.
	 */
	public static final int ACTIVITY_RESULT_ABOUT = 0x100;
	public static final int ACTIVITY_RESULT_BEXCLUDE = 0x200;
	public static final int ACTIVITY_RESULT_SETTINGS = 0x300;
	public static final int ACTIVITY_RESULT_SHARED = 0x400;

	public void onUiStartupCompleted(boolean restore);
	public void onUiTeardownRequest(boolean orientationChanged);
	public void onBenchmarkingAboutToLaunch(); 
	public void onBenchmarkingLaunched();
	public ChapterScoresManager getChapterScoresManager();
	public BenchmarkingManager getBenchmarkingManager();
	public void doNavigationToTools();
	public boolean doExecuteUiAction(int actionId);
	public void doExploreScore(ChapterScore score);
	public void doCompareScores(ArrayList<ChapterScore> scores, ArrayList<String> information);
	public void doSeeResults();
	public void doLaunchSomeMore();
	// Remote challenges
	public MsgChallengeV3 onRemoteChallengeSend();
	public void onRemoteChallengeReceived(MsgChallengeV3 challenge);
	public void onSummaryCompleted();
	public Context getContext();
	public Activity getActivity();
	
	public void doSwitchToChapterTutorialSpace(ArrayList<VChapter> chapters, UISpaceTutorial.Delegate delegate);
}
