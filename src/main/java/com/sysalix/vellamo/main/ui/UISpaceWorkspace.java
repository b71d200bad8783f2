/*
 * Hosts three fixed card pages (launcher, browser and tools) in a ViewPager with a header for
 * switching between them. Each Page record finds its CardsContainerScroller and inner
 * CardsContainerList in the existing layout, and the constructor fills each list once from its
 * CardsMakerBase. The adapter inflates nothing: for each position it returns the scroller that is
 * already laid out. Pager scrolls and user page changes go to the Delegate, with the page's
 * navigation section id attached. The reveal view is shown when the panel resumes and hidden when
 * it pauses.
 */
package com.sysalix.vellamo.main.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.sysalix.skunkworks.ui.PanelSwitcher;
import com.sysalix.skunkworks.ui.ViewPager;
import com.sysalix.skunkworks.ui.ViewPagerHeader;
import com.sysalix.skunkworks.ui.cards.CardsContainerList;
import com.sysalix.skunkworks.ui.cards.CardsContainerScroller;
import com.sysalix.skunkworks.ui.cards.CardsMakerBase;
import com.sysalix.vellamo.R;
import com.sysalix.vellamo.main.IMainActivity;
import com.sysalix.vellamo.main.ui.cards.CardsMakerLauncher;
import com.sysalix.vellamo.main.ui.cards.CardsMakerResults;
import com.sysalix.vellamo.main.ui.cards.CardsMakerTools;
import com.sysalix.vellamo.shared.VellamoInfo;

public class UISpaceWorkspace extends PanelSwitcher.SimpleSwitchablePanel
	implements ViewPager.ScrollDelegate,
				ViewPager.UserPageChangeDelegate
{
	/** Enable parallax effect when scrolling pages? */
	private static final boolean FX_PARALLAX_ENABLED = false;
	
	/**
	 * These are the positions of the pages in mPages and in the pager; PAGES must match their
	 * count.
	 */
	public static final int PAGE_LAUNCHER_IDX = 0;
	public static final int PAGE_BROWSER_IDX = 1;
	public static final int PAGE_TOOLS_IDX = 2;

	private static final int PAGES = 3;
	
	public interface Delegate {
		void onWorkspaceUserChangedPage(UISpaceWorkspace provider, int newPageIdx, int navSectionId);
		void onWorkspaceUserScrolled(UISpaceWorkspace provider, float xOffsetNormalized);
	}
	
	/**
	 * Non-static so that setMaker can use the workspace's mContext.
	 */
	private class Page {
		final int labelResId;
		final int layoutResId;
		final int navSectionId;
		final CardsContainerScroller cardsScroller;
		final CardsContainerList cardsList;
		private final CardsMakerBase mMaker;
		
		Page(int titleResId, int cardsLayoutResId, int navSectionId, View viewRoot, CardsMakerBase maker) {
			this.labelResId = titleResId;
			this.layoutResId = cardsLayoutResId;
			this.navSectionId = navSectionId;
			// The container must already exist in viewRoot under layoutResId; the pager adapter
			// later looks up the same id.
			cardsScroller = (CardsContainerScroller)viewRoot.findViewById(layoutResId);
			cardsList = (CardsContainerList)cardsScroller.findViewById(R.id.cards_container);
			mMaker = maker;
		}
		
		void make() {
			setMaker(mMaker, cardsList);
		}

		/**
		 * A null maker leaves the page empty. Otherwise its cards are added with the maker's id
		 * and gravity, and animated only when heavy animation is enabled.
		 */
		private void setMaker(CardsMakerBase maker, CardsContainerList cardsList) {
			if (maker != null) {
				final int makerId = maker.getCardsMakerId();
				final int cardsGravity = maker.getNewCardsGravity();
				cardsList.addCards(maker.createCards(mContext, cardsList, cardsScroller), makerId, cardsGravity,
						VellamoInfo.ENABLE_HEAVY_ANIM);
			}
		}
	}
	
	private final Context mContext;
	private final IMainActivity mIMain;	
	private final ViewGroup mViewRoot;
	private final View mRevealView;
	private final Page[] mPages = new Page[PAGES];
	private final ViewPager mSpacesPager;
	private final Delegate mDelegate;
	
	
	/**
	 * When the launcher rolls, a primer overlay keyed "ui-primer-workspace" may be created over
	 * the root. createIfNeeded returns null when no overlay is needed, and then nothing is added.
	 */
	private final CardsMakerLauncher.Listener mCardsMakerLauncherListener = new CardsMakerLauncher.Listener() {
		@Override
		public void onLauncherRolled() {
			final TranslucentInfoView primer = TranslucentInfoView.createIfNeeded(mIMain.getContext(),
					"ui-primer-workspace", mViewRoot, false);
			if (primer != null)
				primer.addSymbol(TranslucentInfoView.Symbol.PullFromRight, mIMain.getContext().getResources().getDimensionPixelSize(R.dimen.ParagraphMarginSize));
		}
	};
	
	
	public UISpaceWorkspace(IMainActivity iMain, PanelSwitcher panelSwitcher, ViewGroup viewRoot, View revealView, Delegate delegate) {
		super(panelSwitcher, viewRoot);
		mIMain = iMain;
		mViewRoot = viewRoot;
		mDelegate = delegate;
		mContext = mIMain.getContext();
		mRevealView = revealView;
		
		// The third argument is the navigation section id passed to the delegate on a user page
		// change.
		mPages[PAGE_LAUNCHER_IDX] = new Page(R.string.menu_section_launcher, R.id.workspace_launcher, UIManagerInterface.NAVIGATION_MAIN_LAUNCHER,
				viewRoot, new CardsMakerLauncher(mIMain, mCardsMakerLauncherListener));
		mPages[PAGE_BROWSER_IDX] = new Page(R.string.menu_section_browser, R.id.workspace_browser, UIManagerInterface.NAVIGATION_MAIN_BROWSER,
				viewRoot, new CardsMakerResults(mIMain));
		mPages[PAGE_TOOLS_IDX] = new Page(R.string.menu_section_tools, R.id.workspace_tools, UIManagerInterface.NAVIGATION_MAIN_TOOLS,
				viewRoot, new CardsMakerTools(mIMain));
		 
		// take the 3 cards containers and put it under a pager
		
		mSpacesPager = (ViewPager) viewRoot.findViewById(R.id.viewpager);
		// The offscreen limit equals the page count, so the pager is asked to retain every page.
		mSpacesPager.setOffscreenPageLimit(PAGES);
		// mFixedPagerAdapter is declared further down but, as a field initializer, it is already
		// set before this constructor body runs; its methods read mPages, which is filled above.
		mSpacesPager.setAdapter(mFixedPagerAdapter);
		
		final ViewPagerHeader spacesPagerHeader = (ViewPagerHeader)viewRoot.findViewById(R.id.viewpager_header);
		// The header both switches pages and receives the pager's delegate callbacks.
		spacesPagerHeader.setViewPagerForPageSwitching(mSpacesPager);		
		mSpacesPager.setDelegate(spacesPagerHeader);
		mSpacesPager.setScrollDelegate(this);
		mSpacesPager.setUserPageChangeDelegate(this);
	
		// Cards are created only here; no other method in this class adds them again.
		for (int i = 0; i < PAGES; i++)
			mPages[i].make();
	}
	
	/**
	 * Shows the panel, then jumps to the given page; an index outside 0..2 keeps the pager's
	 * current page.
	 */
	public void activateAndAppear(int initialPageIdx) {
		activateAndAppear();
		if (initialPageIdx >= 0 && initialPageIdx < PAGES) 
			mSpacesPager.setCurrentItem(initialPageIdx);
	}
	
	/**
	 * mRevealView may be null; when present it is visible only while this panel is resumed.
	 */
	@Override
	protected void onPanelResume() {
		if (mRevealView != null)
			mRevealView.setVisibility(View.VISIBLE);
	}
	
	@Override
	protected void onPanelPause() {
		if (mRevealView != null) 
			mRevealView.setVisibility(View.GONE);
	}
	
	
	@Override
	public void onViewPagerScrolled(float xOffsetNormalized) {
		 // shift the image, proportionally to xOffsetNormalized
		if (FX_PARALLAX_ENABLED)
			setParallax(xOffsetNormalized, 0.35);
		// Scroll offsets reach the delegate whether or not the parallax effect is on.
		if (mDelegate != null)
			mDelegate.onWorkspaceUserScrolled(this, xOffsetNormalized);
	}
	
	@Override
	public void onViewPagerUserChangedPage(int newPageIdx) {
		 // The index is checked before mPages is read; index 1, for example, reports the browser's
		 // navigation section id.
		 if (mDelegate != null && newPageIdx >= 0 && newPageIdx < PAGES)
			 mDelegate.onWorkspaceUserChangedPage(this, newPageIdx, mPages[newPageIdx].navSectionId);
	}
	
	private final PagerAdapter mFixedPagerAdapter = new PagerAdapter() {
		@Override
		public Object instantiateItem(ViewGroup collection, int position) {
			// Returns the existing scroller for the position, or null when the position is out of
			// range; isViewFromObject then matches that same view by identity.
			return (position >= 0 && position < PAGES) ? mSpacesPager.findViewById(mPages[position].layoutResId) : null;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// An out-of-range position gets the literal title "unknown" instead of a resource
			// lookup.
			return (position >= 0 && position < PAGES) ? mContext.getString(mPages[position].labelResId) : "unknown";
		}
		
		@Override
		public int getCount() { return PAGES; }
		@Override
		public boolean isViewFromObject(View view, Object object) { return view == (View)object; }
	};
	

	@TargetApi(11)
	private void setParallax(float xOffsetNormalized, double amp) {
	}
}
