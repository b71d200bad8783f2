/*
 * Drives the main screen's navigation. The constructor builds the workspace, tutorial, preparation
 * and execution summary spaces on one shared PanelSwitcher, and setNavigationSection maps a
 * section id to the space it activates. Every section change goes through setCurrentSection, which
 * pushes top-level sections onto a back history and shows or hides the Ken Burns background for
 * the new section. A sliding layout hosts the score details overlay; back presses and the toolbar
 * button consult it first, and its collapse listener empties the pane. To go back, callers call
 * takePreviousNavigationSection and then setNavigationSection, because the first call clears the
 * current section.
 */
package com.sysalix.vellamo.main.ui;

import android.annotation.TargetApi;
import android.view.View;
import android.view.ViewGroup;

import com.sysalix.skunkworks.ui.KenBurnsView;
import com.sysalix.skunkworks.ui.PanelSwitcher;
import com.sysalix.skunkworks.ui.VSlidingPaneLayout;
import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.vellamo.R;
import com.sysalix.vellamo.main.IMainActivity;
import com.sysalix.vellamo.main.InitialState;
import com.sysalix.vellamo.shared.VellamoInfo;

import java.util.ArrayList;

// Handles switching between the navigation sections (workspace pages and
// transient spaces), the score details overlay pane and the Ken Burns
// background animation.
class UIMechanics
{
	/**
	 * Gates the wheel spin in the workspace scroll callback; with heavy animation off the wheel
	 * stays still.
	 */
	private static final boolean FX_WHEELSPIN_ENABLED = VellamoInfo.ENABLE_HEAVY_ANIM;

	final private IMainActivity mIMain;

	final private VSlidingPaneLayout mSlidingLayout;
	final private UISpaceWorkspace mWorkspace;
	final private UISpaceTutorial mTutorial;
	final private UISpacePreparation mPreparation;
	final private UiSpaceExecutionSummary mExecutionSummary;
	final private View mWheelView;
	final private ViewGroup mDetailsRootView;

	final private KenBurnsView mKenBurnsView;
	/**
	 * Changes only when the Ken Burns view exists, so it stays false while mKenBurnsView is null.
	 */
	private boolean mKenBurnsDisplayed = false;
	/**
	 * Snapshot taken by doPause so that doResume restores the background only if it was showing.
	 */
	private boolean mKenBurnsVisibleBeforePause = false;

	final private UIScoreDetailsPane mScoreDetailsPane;

	/**
	 * Starts undefined so the first setNavigationSection pushes nothing onto the back history.
	 */
	private int mCurrentSection = UIManagerInterface.NAVIGATION_SECTION_UNDEFINED;

	// remembers navigation BACK history
	final private ArrayList<Integer> mPreviousSections = new ArrayList<Integer>();

	public UIMechanics(IMainActivity iMain, VSlidingPaneLayout slidingLayout)
	{
		mIMain = iMain;
		mSlidingLayout = slidingLayout;

		// animated wheel next to the top bar title
		final ViewGroup topbarView = (ViewGroup) mSlidingLayout.findViewById(R.id.main_topbar_container);
		mWheelView = topbarView.findViewById(R.id.main_toolbar_wheel);

		// spaces under the topbar which can be switched onto by anims
		final ViewGroup spacesView = (ViewGroup) mSlidingLayout.findViewById(R.id.main_spaces_container);
		// All four spaces share this single switcher, which swaps them in and out of spacesView.
		final PanelSwitcher switcher = new PanelSwitcher.SimpleZoomerSwitcher(200, spacesView);
		// mWorkspaceDelegate is set by a field initializer, and those run before the constructor
		// body, so it is already non-null here.
		mWorkspace = new UISpaceWorkspace(iMain, switcher, (ViewGroup) spacesView.findViewById(R.id.space_workspace),
				mSlidingLayout.findViewById(R.id.main_spaces_cosmetic_shadow), mWorkspaceDelegate);
		mTutorial = new UISpaceTutorial(mIMain, switcher, spacesView.findViewById(R.id.space_tutorial));
		mPreparation = new UISpacePreparation(iMain, switcher, spacesView.findViewById(R.id.space_preparation));
		mExecutionSummary = new UiSpaceExecutionSummary(mIMain, switcher, spacesView.findViewById(R.id.space_execution_summary));
		// Left null when heavy animation is off or the session came back from automation;
		// setKenBurnsVisibility then never shows anything.
		mKenBurnsView = VellamoInfo.ENABLE_HEAVY_ANIM && !InitialState.isSessionBackFromAutomation() ? (KenBurnsView)
				spacesView.findViewById(R.id.main_spaces_kenback) : null;

		// score details pane overlaid on top of the panel
		mDetailsRootView = (ViewGroup) mSlidingLayout.findViewById(R.id.main_score_details_pane);
		mScoreDetailsPane = new UIScoreDetailsPane(mIMain, mDetailsRootView);

		// The listener clears the details pane whenever the panel reports it collapsed, so the
		// next open starts empty.
		mSlidingLayout.setPanelSlideListener(mSlidingLayoutListener);
	}

	public void setScoreDetailsPaneTopbarClickListener(View.OnClickListener listener)
	{
		mScoreDetailsPane.setOnTopbarBackButtonClickListener(listener);
	}

	public void doPause()
	{
		// Records the state before hiding it with no fade, so the pause does not lose it.
		mKenBurnsVisibleBeforePause = mKenBurnsDisplayed;
		setKenBurnsVisibility(false, 0);
	}

	public void doResume()
	{
		if (mKenBurnsVisibleBeforePause) setKenBurnsVisibility(true, 0);
	}

	// returns true if it's a screen we know and if there was anything
	// to be updated due to this. otherwise, returns false and the calling
	// code is expected to throw the screen manually if required and it
	// knows what it's doing.
	public boolean setNavigationSection(int section)
	{
		// Repeated requests are rejected, so a caller going back must first clear the current
		// section with takePreviousNavigationSection.
		if (section == mCurrentSection)
		{
			Logger.apierror("setting the same section again (" + section + "). check for workflow issues");
			return false;
		}

		// Runs before the switch so that history and Ken Burns follow the new section; for an
		// unknown id this has already happened by the time the default case returns false.
		setCurrentSection(section, true);

		switch (mCurrentSection)
		{
			case UIManagerInterface.NAVIGATION_MAIN_LAUNCHER:
				mWorkspace.activateAndAppear(UISpaceWorkspace.PAGE_LAUNCHER_IDX);
				break;
			case UIManagerInterface.NAVIGATION_MAIN_BROWSER:
				mWorkspace.activateAndAppear(UISpaceWorkspace.PAGE_BROWSER_IDX);
				break;
			case UIManagerInterface.NAVIGATION_MAIN_TOOLS:
				mWorkspace.activateAndAppear(UISpaceWorkspace.PAGE_TOOLS_IDX);
				break;
			case UIManagerInterface.NAVIGATION_TRANSIENT_TUTORIAL:
				mTutorial.activateAndAppear();
				break;
			case UIManagerInterface.NAVIGATION_TRANSIENT_PREPARATION:
				mPreparation.activateAndAppear();
				break;
			case UIManagerInterface.NAVIGATION_TRANSIENT_SUMMARY:
				mExecutionSummary.activateAndAppear();
				break;
			default:
				Logger.notImplemented("switch to nav type " + section);
				return false;
		}

		return true;
	}

	public int takePreviousNavigationSection()
	{
		// Clearing the current section lets the popped value pass the same-section check in
		// setNavigationSection without being pushed again. Example: history [1, 3] returns 3
		// (tools) and leaves [1]; an empty history returns undefined.
		mCurrentSection = UIManagerInterface.NAVIGATION_SECTION_UNDEFINED;
		return mPreviousSections.isEmpty()
				? UIManagerInterface.NAVIGATION_SECTION_UNDEFINED
				: mPreviousSections.remove(mPreviousSections.size() - 1);
	}

	// Return true if backstop was converted into an action (e.g. by navigating inside
	// the score details view history). Otherwise, return false and the navigation logic
	// should try to do something useful.
	public boolean onBackPressed()
	{
		// When the pane is open the press is always consumed: first by stepping back in the pane's
		// own history, and if that has nowhere to go, by collapsing the pane.
		boolean overlayPaneHandled = false;
		if (hasOpenOverlayPane())
		{
			final boolean detailsWentBack = mScoreDetailsPane.goBackInPaneHistory();
			if (!detailsWentBack) closeOverlayPane();
			overlayPaneHandled = true;
		}

		// stopped in intermediate nav level can't be affected by back pressed unless
		// the user has the details panel open. they should go back somewhere manually
		// via UI (e.g. the apply button)

		return overlayPaneHandled;
	}

	public boolean onToolbarButtonClicked()
	{
		boolean backstopOverloadHandled = false;
		// With the pane open the button acts like back. Otherwise top-level sections report it
		// handled without doing anything further, and transient spaces return false.
		if (hasOpenOverlayPane()) backstopOverloadHandled = onBackPressed();
		else switch (mCurrentSection) {
			case UIManagerInterface.NAVIGATION_MAIN_BROWSER:
			case UIManagerInterface.NAVIGATION_MAIN_LAUNCHER:
			case UIManagerInterface.NAVIGATION_MAIN_TOOLS:
				backstopOverloadHandled = true;
				break;
			case UIManagerInterface.NAVIGATION_TRANSIENT_PREPARATION:
			case UIManagerInterface.NAVIGATION_TRANSIENT_TUTORIAL:
			case UIManagerInterface.NAVIGATION_TRANSIENT_SUMMARY:
				break;
			default:
				Logger.notImplemented("space button on nav " + mCurrentSection);
		}
		return backstopOverloadHandled;
	}

	public boolean hasCurrentSection()
	{
		return mCurrentSection != UIManagerInterface.NAVIGATION_SECTION_UNDEFINED;
	}

	public int getCurrentSection()
	{
		return mCurrentSection;
	}

	public UISpaceTutorial getChapterTutorialSpace()
	{
		return mTutorial;
	}

	public UISpacePreparation getPreparationSpace()
	{
		return mPreparation;
	}

	// opens the score details pane (clearing it if it was closed) and returns it
	public UIScoreDetailsPane getOpenScoresDetailsPane()
	{
		// True only when the pane was closed before, so contents are wiped on a fresh open but
		// kept if it was already open.
		final boolean panelOpenNow = openOverlayPane();
		if (panelOpenNow)
		{
			mScoreDetailsPane.clearContentsAndHistory();
		}

		// When createIfNeeded returns a hint overlay, it gets a pull-from-top arrow offset by half
		// the topbar height, e.g. 24 px for a 48 px dimension.
		final TranslucentInfoView primer = TranslucentInfoView.createIfNeeded(mIMain.getContext(),
				"ui-primer-score", mDetailsRootView, true);
		if (primer != null)
		{
			final int arrowMargin = mIMain.getContext().getResources()
					.getDimensionPixelSize(R.dimen.ScorePaneTopbarHeight) / 2;
			primer.addSymbol(TranslucentInfoView.Symbol.PullFromTop, arrowMargin);
		}

		return mScoreDetailsPane;
	}

	public void doShutDownKenBurnsForGood(int fadeOutTime)
	{
		setKenBurnsVisibility(false, fadeOutTime);
	}

	private boolean hasOpenOverlayPane()
	{
		// Anchored counts as open, so a partly opened pane also takes back presses.
		return mSlidingLayout.isPanelExpanded() || mSlidingLayout.isPanelAnchored();
	}

	private boolean openOverlayPane()
	{
		final boolean wasOpen = hasOpenOverlayPane();
		// Made visible before expanding; the return value reports whether this call did the
		// opening.
		mSlidingLayout.setVisibility(View.VISIBLE);
		mSlidingLayout.expandPanel();
		return !wasOpen;
	}

	private boolean closeOverlayPane()
	{
		final boolean wasOpen = hasOpenOverlayPane();
		// Collapses only an open pane; the return value tells whether anything was closed.
		if (wasOpen) mSlidingLayout.collapsePanel();
		return wasOpen;
	}

	private void setCurrentSection(int newCurrentSection, boolean backstack)
	{
		// Only a defined section is pushed, and top level means numbered below the tutorial (10).
		// Example: launcher (1) to preparation (11) pushes 1, then preparation to summary pushes
		// nothing.
		if (backstack && mCurrentSection != UIManagerInterface.NAVIGATION_SECTION_UNDEFINED)
		{
			if (mCurrentSection < UIManagerInterface.NAVIGATION_TRANSIENT_TUTORIAL)
			{
				// only top level sections are kept in the back history
				mPreviousSections.add(mCurrentSection);
			}
		}
		mCurrentSection = newCurrentSection;
		final boolean enableKenBurns = getRequiresKenBurns(mCurrentSection);
		if (enableKenBurns != mKenBurnsDisplayed)
		{
			setKenBurnsVisibility(enableKenBurns, 0);
		}
	}

	private void setKenBurnsVisibility(boolean enable, int fadeOutTime)
	{
		// Does nothing if the state already matches or the view is absent. When showing, restart
		// runs before the view is made visible; when hiding, justStop gets the fade time before
		// the view goes GONE.
		if (mKenBurnsDisplayed != enable && mKenBurnsView != null) {
			mKenBurnsDisplayed = enable;
			if (mKenBurnsDisplayed) {
				mKenBurnsView.restart();
				mKenBurnsView.setVisibility(View.VISIBLE);
			} else {
				mKenBurnsView.justStop(fadeOutTime);
				mKenBurnsView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Tools and preparation always want the background; the summary wants it only when the session
	 * did not come back from automation; every other id, including undefined, does not.
	 */
	private static boolean getRequiresKenBurns(int space)
	{
		switch (space)
		{
			case UIManagerInterface.NAVIGATION_MAIN_TOOLS:
			case UIManagerInterface.NAVIGATION_TRANSIENT_PREPARATION:
				return true;
			case UIManagerInterface.NAVIGATION_TRANSIENT_SUMMARY:
				return !InitialState.isSessionBackFromAutomation();
			case UIManagerInterface.NAVIGATION_TRANSIENT_TUTORIAL:
			case UIManagerInterface.NAVIGATION_MAIN_BROWSER:
			case UIManagerInterface.NAVIGATION_MAIN_LAUNCHER:
			default:
				return false;
		}
	}

	private final VSlidingPaneLayout.PanelSlideListener mSlidingLayoutListener =
			new VSlidingPaneLayout.SimplePanelSlideListener()
	{
		@Override
		public void onPanelCollapsed(View panel)
		{
			// Guarded because this listener object is created by a field initializer, before the
			// constructor assigns the pane.
			if (mScoreDetailsPane != null)
				mScoreDetailsPane.clearContentsAndHistory();
		}
	};

	private final UISpaceWorkspace.Delegate mWorkspaceDelegate =
			new UISpaceWorkspace.Delegate()
	{
		@Override
		@TargetApi(11)
		public void onWorkspaceUserScrolled(UISpaceWorkspace workspace, float relativeOffset)
		{
			if (FX_WHEELSPIN_ENABLED)
			{
				// Rotation and drop both scale with the offset; e.g. an offset of 0.5 turns the
				// wheel -90 degrees and moves it down 0.4 of its height.
				mWheelView.setRotation(-180 * relativeOffset);
				mWheelView.setTranslationY(0.8f * mWheelView.getHeight() * relativeOffset);
			}
		}

		@Override
		public void onWorkspaceUserChangedPage(UISpaceWorkspace workspace, int newPage, int newSectionId)
		{
			// Ignored while the current section is undefined or unchanged. Otherwise the swipe is
			// recorded in history and saved as the current navigation, with no activateAndAppear
			// because the workspace already shows that page.
			if (mCurrentSection != UIManagerInterface.NAVIGATION_SECTION_UNDEFINED
					&& newSectionId != mCurrentSection)
			{
				setCurrentSection(newSectionId, true);
				VellamoInfo.setCurrentNavigation(mIMain.getContext(), newSectionId);
			}
		}
	};
}
