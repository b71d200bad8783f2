/*
 * Shows the steps of background preparation as cards in a list inside a switchable panel. addStep
 * appends a card and returns its Interface, which the caller uses to drive progress and report
 * completion or failure. cancel clears the list at once, while ready fades it out and clears it
 * when the fade ends. Either way the list is hidden and the next card gets the top margin again.
 * The list becomes visible again only when the panel resumes.
 */
package com.sysalix.vellamo.main.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import com.sysalix.skunkworks.ui.AniUtils;
import com.sysalix.skunkworks.ui.CoolSlidingTextView;
import com.sysalix.skunkworks.ui.PanelSwitcher;
import com.sysalix.skunkworks.ui.PlainProgressBar;
import com.sysalix.skunkworks.ui.cards.CardsContainerList;
import com.sysalix.skunkworks.ui.cards.CardsViewBaseCard;
import com.sysalix.skunkworks.ui.cards.CardsViewDefaultCard;
import com.sysalix.skunkworks.utils.Numbers;
import com.sysalix.vellamo.R;
import com.sysalix.vellamo.main.IMainActivity;
import com.sysalix.vellamo.shared.VellamoInfo;

import java.util.ArrayList;

// The preparation space is a simple cards list which is used
// to present an array of strings informing about the background
// activity of Vellamo. New cards are added in each instance of
// running the class, so its recommended to keep an eye on this
// and reset it once in a while. Each step has tri-state progress
// (in progress, ok, fail).
public class UISpacePreparation extends PanelSwitcher.SimpleSwitchablePanel
{
	public static final int FADE_OUT_DURATION = 600; // ms

	// the CoolSlidingTextView is disabled (always null)
	private final CoolSlidingTextView mCoolView;
	private final CardsContainerList mCardsList;
	private final Context mContext;

	// the first card added gets a top margin
	private boolean mNextCardIsFirst;

	public UISpacePreparation(IMainActivity iMain, PanelSwitcher switcher, View root)
	{
		super(switcher, root);
		mContext = iMain.getContext();
		mCardsList = (CardsContainerList) root.findViewById(R.id.cards_container);
		mCoolView = null;
		mNextCardIsFirst = true;
	}

	public void setBackgroundStrings(ArrayList<String> strings)
	{
		if (mCoolView != null)
		{
			mCoolView.setStrings(strings);
		}
	}

	/**
	 * Returned by addStep for one card. Without a progress bar, started and the progress setters
	 * do nothing, and after completed or failed they stop having any effect.
	 */
	public interface Interface
	{
		void setProgressMax(int maxValue);
		void setProgressValue(int newProgressValue);
		void started();
		void completed();
		void failed(int reason);
	}

	// Add a new step, i.e. a new card to be displayed.
	public Interface addStep(String title, boolean hasProgress)
	{
		final PMessageCard card = new PMessageCard(mContext, title, hasProgress);
		if (mNextCardIsFirst)
		{
			card.setCardLayoutParams(0, 16, 0, 0);
			mNextCardIsFirst = false;
		}
		mCardsList.addCard(card, 1, Gravity.END);
		return card;
	}

	public Interface addFunnyStep()
	{
		final int funny[] = {
			R.string.card_preparation_funny_1,
			R.string.card_preparation_funny_2,
			R.string.card_preparation_funny_3,
			R.string.card_preparation_funny_4,
			R.string.card_preparation_funny_5,
			R.string.card_preparation_funny_6
		};
		// Picks an index from 0 to funny.length - 1, that is 0 to 5 for the six strings.
		final int sequence = Numbers.randomInteger(0, funny.length - 1);
		return addStep(mContext.getString(funny[sequence]), true);
	}

	public void cancel()
	{
		if (mCoolView != null)
		{
			mCoolView.clear();
		}
		// Clears the cards immediately, without the fade that ready uses.
		resetCardsList();
	}

	public void ready(int fadeOutTime)
	{
		// Cards are cleared only in the onEnd callback, after a fade of fadeOutTime.
		AniUtils.animateFadeOutCond(mCardsList, fadeOutTime, new AniUtils.AniCallbacks() {
			@Override
			public void onEnd() {
				resetCardsList();
			}
		}, VellamoInfo.ENABLE_LIGHT_ANIM);
	}

	@Override
	protected void onPanelStart() {}

	@Override
	protected void onPanelResume()
	{
		if (mCoolView != null) mCoolView.setVisibility(View.VISIBLE);
		prepareCardsList();
	}

	@Override
	protected void onPanelPause()
	{
		if (mCoolView != null) mCoolView.setVisibility(View.GONE);
	}

	@TargetApi(11)
	private void prepareCardsList()
	{
		// setAlpha exists only from API 11 on; restoring full opacity undoes any earlier fade-out
		// before the list is shown again.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			mCardsList.setAlpha(1);
		}
		mCardsList.setVisibility(View.VISIBLE);
	}

	@TargetApi(11)
	private void resetCardsList()
	{
		// Resets the flag so the first card of the next run gets the top margin again.
		mNextCardIsFirst = true;
		mCardsList.clearCards();
		mCardsList.setVisibility(View.GONE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			// The list is GONE by now; resetting alpha here keeps a faded-out list from coming
			// back transparent on the next resume.
			mCardsList.setAlpha(1);
		}
	}

	@SuppressLint("ViewConstructor")
	private static class PMessageCard extends CardsViewDefaultCard implements Interface
	{
		private PlainProgressBar mProgressBar;
		private final ImageView mCheckMark;

		public PMessageCard(Context context, String title, boolean hasProgressBar)
		{
			super(context, R.layout.card_prepareation_item_topbar, CardsViewBaseCard.Elevation.Raised);
			mCheckMark = (ImageView) findViewById(R.id.card_prepare_checkmark);
			// Null when the step has no progress, which makes every progress call on this card do
			// nothing.
			mProgressBar = hasProgressBar ? (PlainProgressBar) findViewById(R.id.card_prepare_item_progress) : null;
			setCardTopbarTitle(title);
		}

		@Override
		public void started()
		{
			if (mProgressBar != null)
			{
				AniUtils.animateFadeIn(mProgressBar, 100, null);
			}
		}

		@Override
		public void setProgressMax(int maxValue)
		{
			if (mProgressBar != null) mProgressBar.setMax(maxValue);
		}

		@Override
		public void setProgressValue(int newProgressValue)
		{
			if (mProgressBar != null) mProgressBar.setProgress(newProgressValue);
		}

		@Override
		public void completed()
		{
			removeProgress();
			AniUtils.animateFadeInCond(mCheckMark, 100, null, VellamoInfo.ENABLE_LIGHT_ANIM);
		}

		@Override
		public void failed(int reason)
		{
			removeProgress();
			setCardTopbarTitleColor(Color.RED);
			// reason is a string resource id, shown as the subtitle under the red title.
			final String msg = getContext().getString(reason);
			setCardTopbarSubTitle(msg);
		}

		private void removeProgress()
		{
			if (mProgressBar != null)
			{
				// Filled to 100 before fading so the bar looks finished. Setting it to null
				// afterwards makes later calls skip the bar, including a second completed or
				// failed.
				mProgressBar.setProgress(100);
				AniUtils.animateFadeOut(mProgressBar, 200, null);
				mProgressBar = null;
			}
		}
	}
}
