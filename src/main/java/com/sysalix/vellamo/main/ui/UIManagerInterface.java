package com.sysalix.vellamo.main.ui;

import android.view.Menu;
import android.view.MenuItem;

import com.sysalix.vellamo.main.scores.ChapterScore;
import com.sysalix.vellamo.shared.VChapter;
import com.sysalix.vellamo.shared.VChapterConfig;

import java.util.ArrayList;

// By implementing this interface classes can be connected to the overflow
// menu, receive back navigation events etc.
public interface UIManagerInterface {
	// Navigation Actions are simple actions which can be freed from any logic
	// and just be invoked. They are mapped to actual functionality by the UI.
	// Use navigationExecuteAction to invoke them.
	public static final int ACTION_ABOUT    = 0x01;
	/**
	 * ACTION_ values are only compared for equality; keep them distinct, their order carries no
	 * meaning.
	 */
	public static final int ACTION_SETTINGS = 0x02;
	public static final int ACTION_QUIT     = 0x03;
	public static final int ACTION_INT_NFC  = 0x04;
	public static final int ACTION_INT_TEST = 0x05;

	// Navigation Sections are used with the setNavigationSection() method of
	// the UI to make workflow changes.
	public static final int NAVIGATION_SECTION_UNDEFINED = 0;
	/**
	 * Launcher, browser and tools are workspace pages 0, 1 and 2 in
	 * UIMechanics.setNavigationSection.
	 */
	public static final int NAVIGATION_MAIN_LAUNCHER     = 1;
	public static final int NAVIGATION_MAIN_BROWSER      = 2;
	public static final int NAVIGATION_MAIN_TOOLS        = 3;
	/**
	 * Transient sections start at 10; UIMechanics keeps only values below 10 in the back history,
	 * so any new top level section must stay under 10.
	 */
	public static final int NAVIGATION_TRANSIENT_TUTORIAL          = 10;
	public static final int NAVIGATION_TRANSIENT_PREPARATION       = 11;
	public static final int NAVIGATION_TRANSIENT_SUMMARY           = 12;

	public void onExecutionSummaryCompleted();

	// Access to the UI
	public void doInstallBrowser(VChapterConfig config, String toast);
	public void doSwitchToResults();
	public void doSwitchToTools();
	public void doSwitchToLauncher();

	// Access to Score Details
	public void doExploreScore(ChapterScore score);
	public void doCompareScores(ArrayList<ChapterScore> scores, ArrayList<String> names);

	// Tutorial & Preparation for Chapter
	public void doSwitchToChapterTutorialSpace(ArrayList<VChapter> chapters, UISpaceTutorial.Delegate delegate);
	/**
	 * Returns the preparation space so the caller can add steps to it.
	 */
	public UISpacePreparation doSwitchToPreparationSpace(VChapter chapter);

	// Navigation & User Input Events
	public boolean onBackPressed();
	public void doPatchOverflowMenu(Menu menu);
	public boolean onOverflowItemClicked(int itemId);
	/**
	 * Takes one of the ACTION_ constants above.
	 */
	public boolean navigationExecuteAction(int action);
	public boolean onContextItemSelected(MenuItem item);

	// UI-level setup & teardown
	public void doCreateUi();
	public void doTeardown();
	public void doShutDownKenBurns(int fadeOutTime);
}
