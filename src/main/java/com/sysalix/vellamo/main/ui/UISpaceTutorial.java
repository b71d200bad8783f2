/*
 * Shows a swipeable tutorial built from one or more chapters and tells a delegate when the user
 * dismisses it. setup builds a ChapterTutorialPagerAdapter from each chapter's title and content
 * string arrays and hands it to the HorizontalPager. On dismissal the pager calls back into
 * tutorialCompleted. The mCompleted flag is cleared by each setup, so the delegate fires at most
 * once per session. The adapter inflates a page's view when its position is instantiated and keeps
 * it on the page record until destroyItem removes it.
 */
package com.sysalix.vellamo.main.ui;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.view.PagerAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sysalix.skunkworks.ui.HorizontalPager;
import com.sysalix.skunkworks.ui.MotionFeedbackView;
import com.sysalix.skunkworks.ui.PanelSwitcher;
import com.sysalix.skunkworks.ui.UiUtils;
import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.vellamo.R;
import com.sysalix.vellamo.main.IMainActivity;
import com.sysalix.vellamo.shared.VChapter;

import java.util.ArrayList;

public class UISpaceTutorial extends PanelSwitcher.SimpleSwitchablePanel {

	public interface Delegate {
		void onTutorialCompleted ();
	}
	
	private final IMainActivity mIMain;
	private final View mBottomText;
	private final HorizontalPager mPager;
	private Delegate mDelegate;
	/**
	 * Set by tutorialCompleted and cleared by the constructor and by setup; it stops completion
	 * from being reported twice.
	 */
	private boolean mCompleted;
	
	
	public UISpaceTutorial(IMainActivity iMainActivity, PanelSwitcher panelSwitcher, View viewRoot) {
		super(panelSwitcher, viewRoot);
		mIMain = iMainActivity;
		mCompleted = false;

		mBottomText = viewRoot.findViewById(R.id.tutorial_pager_over_text);

		// Setup Pager
		mPager = (HorizontalPager)viewRoot.findViewById(R.id.tutorial_pager);
		mPager.setDelegate(new HorizontalPager.Delegate() {
			@Override
			public void onHorizontalPagerDismissed() {
				tutorialCompleted();
			}
		});

		final MotionFeedbackView motionFeedbackView = (MotionFeedbackView)viewRoot.findViewById(R.id.tutorial_feedback_layer);
		motionFeedbackView.setTouchReplicator(mPager);
		motionFeedbackView.setDrawableId(R.drawable.img_deco_feedback_triangle);
		motionFeedbackView.setEmitRotation(true);		
	}

	/**
	 * Resets the completion state so the same panel can be reused for a new run; the delegate
	 * passed here replaces any earlier one.
	 */
	public void setup(ArrayList<VChapter> chapters, Delegate delegate) {
		mCompleted = false;
		mDelegate = delegate;
		final ChapterTutorialPagerAdapter adapter = new ChapterTutorialPagerAdapter(mIMain.getContext(), chapters);
		mPager.setupSession(adapter, mBottomText, true, false);

		// A lone chapter tints the pager with that chapter's score background colour; two or more
		// chapters, or none at all, use the shared Accent colour.
		if (chapters.size() == 1) {
			final VChapter chapter = chapters.get(0);
			mPager.setBackgroundColor(chapter.toScoreColorBackground(mIMain.getContext().getResources()));
		}
		else
			mPager.setBackgroundColor(mIMain.getContext().getResources().getColor(R.color.Accent));
	}
	
	/**
	 * The pager calls this when dismissed, and other code may call it too. Only the first call
	 * after setup reaches the delegate; a missing delegate is logged rather than thrown.
	 */
	public void tutorialCompleted() {
		if (!mCompleted) {
			mCompleted = true;
			if (mDelegate == null)
				Logger.apierror("callback not assigned");
			else
				mDelegate.onTutorialCompleted();
		}
	}

	@Override
	protected void onPanelResume() { }
	/**
	 * The adapter is dropped while paused; each setup builds a fresh adapter, so nothing from an
	 * earlier session is reused.
	 */
	@Override
	protected void onPanelPause() { mPager.setAdapter(null); }
	
	
	private static class ChapterTutorialPagerAdapter extends PagerAdapter {
		
		/**
		 * Holds one page's strings and, while the page is shown, its inflated view; pageView is
		 * non-null from instantiateItem until destroyItem.
		 */
		private static class Page {
			String title;
			String text;
			View pageView;
		}
		
		private final ArrayList<Page> mPages;
		
		/**
		 * Flattens all chapters, in order, into one list of pages.
		 */
		public ChapterTutorialPagerAdapter(Context context, ArrayList<VChapter> chapters) {
			mPages = new ArrayList<Page>();
			Resources r = context.getResources();

			for (VChapter chap : chapters) {
				// Before each chapter, the last page collected so far is removed. Chapters of 3
				// and 2 pages give 3 pages, then 2, then 4, so only the final chapter keeps its
				// last page.
				if (!mPages.isEmpty())
					mPages.remove(mPages.size() - 1);
				final int titlesArrayRes = chap.toTutorialTitle();
				final int textArrayRes = chap.toTutorialContents();

				// A zero resource id means the chapter has no tutorial, and it is skipped; the
				// removal above has already happened by then.
				if (titlesArrayRes == 0 || textArrayRes == 0) {
					Logger.apierror("invalid tutorial for chapter " + chap);
					continue;
				}

				try {
					String[] titles = r.getStringArray(titlesArrayRes);
					String[] contents = r.getStringArray(textArrayRes);
					// Titles and contents are paired by index, so both arrays must be non-empty
					// and of equal length; otherwise the whole chapter is skipped.
					if (titles == null || contents == null || titles.length < 1 || titles.length != contents.length) {
						Logger.apierror("title and contents size mismatch or empty for " + chap);
						continue;
					}

					for (int i=0; i < titles.length; i++) {
						final Page pageData = new Page();
						pageData.title = titles[i];
						pageData.text = contents[i];
						mPages.add(pageData);
					}
				} catch (Exception e) {
					Logger.apiException(e);	
				}			
			}
		}
		
		@Override
		public int getCount() {
			return mPages.size();
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Any key other than a Page is logged and yields false.
			if (!(object instanceof Page))
				Logger.apierror("wrong object");

			else {
				final Page pageData = (Page)object;
				return pageData.pageView == view;
			}
			return false;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			if (position < 0 || position >= mPages.size()) {
				Logger.apierror("wrong position");
				return null;
			}

			final Page pageData = mPages.get(position);
			final Context context = container.getContext();
			
			// A page that already holds a view, or a null context, is logged and returned
			// unchanged, with nothing added to the container.
			if (pageData.pageView != null || context == null) {
				Logger.apierror("already instantiated or null context " + context);
			}
			else {
				final LayoutInflater inflater = UiUtils.getLayoutInflater(context);
				// Inflated with no parent, then added below at match-parent size.
				pageData.pageView = inflater.inflate(R.layout.main_space_tutorial_page, null);

				final TextView title = (TextView) pageData.pageView.findViewById(android.R.id.text1);
				// Title and body are parsed as HTML; a null or empty string hides its TextView
				// instead.
				if (pageData.title == null || pageData.title.isEmpty())
					title.setVisibility(View.GONE);
				else
					title.setText(Html.fromHtml(pageData.title));

				final TextView contents = (TextView) pageData.pageView.findViewById(android.R.id.text2);
				if (pageData.text == null || pageData.text.length() <= 0)
					contents.setVisibility(View.GONE);
				else
					contents.setText(Html.fromHtml(pageData.text));
				
				container.addView(pageData.pageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			}
			
			return pageData;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			if (!(object instanceof Page)) {
				Logger.apierror("wrong object");
				return;
			}

			final Page pageData = (Page)object;
			// Clearing pageView lets the same Page be instantiated again later; a second destroy
			// only logs.
			if (pageData.pageView == null)
				Logger.apierror("already destroyed on " + position);
			else {
				container.removeView(pageData.pageView);
				pageData.pageView = null;
			}
		}
	}
}
