/*
 * Fills a score-details pane with cards for either one chapter score (explore view) or a list of
 * scores (compare view), and keeps a back stack of what was shown. Each setter first disposes the
 * previous cards. It then rebuilds a fresh card list, sets up the top bar and hands the list to
 * the container from index 1 on. History steps hold the arguments of a setter and replay it with
 * pushing turned off, so going back reuses the same build path. In the explore view a resubmit
 * question can appear; answering yes submits the score, and a listener swaps the question for a
 * cloud plot once submission succeeds.
 */
package com.sysalix.vellamo.main.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.sysalix.skunkworks.ui.cards.CardsContainerList;
import com.sysalix.skunkworks.ui.cards.CardsContainerScroller;
import com.sysalix.skunkworks.ui.cards.CardsViewBase;
import com.sysalix.skunkworks.ui.cards.CardsViewBaseCard;
import com.sysalix.skunkworks.ui.cards.CardsViewBaseLabel;
import com.sysalix.skunkworks.ui.cards.CardsViewDefaultCard;
import com.sysalix.skunkworks.ui.charts.ColorProvider;
import com.sysalix.skunkworks.utils.FileUtils;
import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.vellamo.R;
import com.sysalix.vellamo.benchmarks.BenchmarkResult;
import com.sysalix.vellamo.main.BrowsersSelection;
import com.sysalix.vellamo.main.IMainActivity;
import com.sysalix.vellamo.main.scores.ChapterScore;
import com.sysalix.vellamo.main.scores.EmailManager;
import com.sysalix.vellamo.main.ui.cards.ActionsCard;
import com.sysalix.vellamo.main.ui.cards.ChapterScoresPlotCard;
import com.sysalix.vellamo.main.ui.cards.ColorBarCard;
import com.sysalix.vellamo.main.ui.cards.QuestionCard;
import com.sysalix.vellamo.main.ui.cards.ScoreBreakdownCard;
import com.sysalix.vellamo.main.ui.cards.ScoreCardH;
import com.sysalix.vellamo.main.ui.cards.ScoreCardV;
import com.sysalix.vellamo.main.ui.cards.ScoreCompareBreakdownCard;
import com.sysalix.vellamo.main.ui.cards.ScoreCompareMemoryCard;
import com.sysalix.vellamo.main.ui.cards.ScoreCompareTemperatureCard;
import com.sysalix.vellamo.main.ui.cards.ScoreTimeInStateCard;
import com.sysalix.vellamo.main.ui.cards.ScoreTroubleBreakdownCard;
import com.sysalix.vellamo.main.ui.cards.ViewHtmlCard;
import com.sysalix.vellamo.shared.VChapter;
import com.sysalix.vellamo.shared.VChapterConfig;
import com.sysalix.vellamo.shared.VTargetAttributes;
import com.sysalix.vellamo.shared.VellamoBuildConfig;
import com.sysalix.vellamo.shared.VellamoInfo;

import java.util.ArrayList;

/**
 * Shared state lives in mChapterScore, mOurCards and mQuestionCard, declared at the end of the
 * class. The setters rewrite all three, and the resubmission callbacks read them to tell whether
 * the pane still shows the score they were registered for.
 */
public class UIScoreDetailsPane {
	private static final boolean HIDE_INCOMPLETE_CHARTS = true;
	
	/**
	 * Used both when the cards are first added and when the resubmission listener inserts the
	 * cloud plot, so index 0 always stays the header card built by each setter.
	 */
	private static final int PLOT_CARD_INSERTION_INDEX = 1; // except the very first action bar card
	
	/**
	 * Source of the context, the benchmarking and chapter-score managers, and the activity used
	 * for sharing and for leaving the pane.
	 */
	private final IMainActivity mIMain;
	
	private final Resources mResources;
	private final Context mContext;
	
	/**
	 * Ordered back stack; the last element is the step currently on screen. Its size also picks
	 * the back-button icon.
	 */
	private final ArrayList<HistoryStep> mHistory;
	
	/**
	 * Looks up every view once, so the pane layout must contain the top bar and the cards scroller
	 * with their child ids, or the casts and later calls fail.
	 */
	public UIScoreDetailsPane(IMainActivity mainActivity, View paneView) {
		mIMain = mainActivity;
		mContext = mIMain.getContext();
		mResources = mContext.getResources();
		
		mHistory = new ArrayList<HistoryStep>();
		
		mTopbarRoot = paneView.findViewById(R.id.score_pane_topbar);
		mTopbarBackButton = (ImageButton)mTopbarRoot.findViewById(R.id.score_pane_topbar_button);
		mTopbarTitle = (TextView)mTopbarRoot.findViewById(R.id.score_pane_topbar_title);
		mTopbarSubtitle = (TextView)mTopbarRoot.findViewById(R.id.score_pane_topbar_subtitle);
		
		mCardsScroller = (CardsContainerScroller)paneView.findViewById(R.id.score_pane_cards);
		mCardsList = (CardsContainerList)mCardsScroller.findViewById(R.id.cards_container);
		
		mCardsScroller.setBackgroundColor(mContext.getResources().getColor(R.color.ScorePaneBackgroundColor));
	}
	
	public void setOnTopbarBackButtonClickListener(View.OnClickListener listener) {
		mTopbarBackButton.setOnClickListener(listener);
	}
	
	/**
	 * Returns false without changing anything when at most one step exists, leaving the caller to
	 * handle the back press. Otherwise it drops the current step and rebuilds the one below it.
	 * Example: three steps; the third is removed, the icon switches to the two-step form, and the
	 * step now at index 1 is replayed.
	 */
	public boolean goBackInPaneHistory() {
		final int stepsCount = mHistory.size();
		if (stepsCount <= 1) {
			return false;
		}
		
		mHistory.remove(stepsCount - 1);
		syncBackButtonWithHistorySize();
		
		// stepsCount still holds the size from before the removal, so stepsCount - 2 is the index
		// of the new last element.
		final HistoryStep previousStep = mHistory.get(stepsCount - 2);
		// Replay passes false for pushToHistory, so rebuilding the earlier view does not add it to
		// the stack a second time.
		previousStep.replay(this);
		
		return true;
	}
	
	/**
	 * Disposes the cards and empties the back stack; the back-button icon is not refreshed here.
	 */
	public void clearContentsAndHistory() {
		clearContents();
		mHistory.clear();
	}
	
	/**
	 * Builds the single-score view. The card order is: header with a large score card; then one of
	 * an incomplete-score label, the resubmit question or the cloud plot; optional troubleshooting
	 * and local-comparison cards; the collapsed breakdown; optional temperature, CPU-state, memory
	 * and raw-HTML cards; and last the shared footer.
	 */
	public void setExploreChapterScore(ChapterScore _chapterScore, boolean pushToHistory) {
		clearContents();
		mChapterScore = _chapterScore;
		
		mCardsList.clearCards();
		mOurCards = new ArrayList<CardsViewBase>();
		mQuestionCard = null;
		
		// Replays from history pass false here, which keeps the stack unchanged while the view is
		// redrawn.
		if (pushToHistory) {
			addToHistory(new ExploreHistoryStep(_chapterScore));
		}
		
		final String scoreTitle = mResources.getString(R.string.main_explore_score_title);
		final String scoreSubtitle = mResources
				.getString(R.string.main_explore_score_subtitle)
				.replace("$CHAPTER", mChapterScore.chapterConfig.getPrettyTitle(mContext))
				.replace("$PRODUCT_NAME", mChapterScore.targetAttributes.getPrettyQualifiedName(mContext));
		
		// The chapter's light background color tints the top bar, while the header card always
		// uses the app's primary color.
		final int chapterColorLt = mChapterScore.getChapter().toScoreColorBackground(mResources);
		final int chapterColorHeader = mContext.getResources().getColor(R.color.Primary);
		
		setupTitleBar(scoreTitle, scoreSubtitle, chapterColorLt);
		
		final ActionsCard chapterThumb = new ActionsCard(1, mContext, null);
		chapterThumb.setBackgroundColor(chapterColorHeader);
		
		final ScoreCardH sc = new ScoreCardH(mContext, mIMain.getBenchmarkingManager().getBrowsersSelection(), mChapterScore);
		sc.setCardLayoutParams(0, 16, 0, 16);
		chapterThumb.addAction(sc);
		
		chapterThumb.setCardLayoutParams(0, 0, 0, 16);
		
		mOurCards.add(chapterThumb);
		
		// Ties the header score card to the scroller at a relative speed of -0.5; clearContents
		// undoes this with a null view and speed 0.
		mCardsScroller.setScrollViewAtRelativeSpeed(sc, -0.5);
		
		final CardsViewBaseCard.Elevation mainCardsElevation = CardsViewBaseCard.Elevation.Raised;
		
		// Exactly one of the three branches runs. An incomplete score gets only a label. A
		// complete score still marked for submission gets the question card, kept in mQuestionCard
		// so the delegate and listener can remove it. Any other score gets the cloud plot right
		// away.
		if (!mChapterScore.isComplete) {
			mOurCards.add(new CardsViewBaseLabel(mContext, R.string.card_explore_noplot_incomplete));
		}
		else if (mChapterScore.getShouldSubmitToServer()) {
			mQuestionCard = new QuestionCard(mContext);
			mQuestionCard.setCardTopbarTitle(mContext, R.string.card_explore_resubmit_question_title);
			mQuestionCard.setText(mContext.getString(R.string.card_explore_resubmit_question_text)
					.replace("$SCORE", String.valueOf(Math.round(mChapterScore.numericScore))));
			mQuestionCard.setDelegate(mResubmitQuestionDelegate);
			mOurCards.add(mQuestionCard);
		}
		else {
			// Cloud plot.
			final ChapterScoresPlotCard ac = createCloudComparisonPlot();
			mOurCards.add(ac);
		}
		
		
		// Possibly add Troubleshooting Breakdown card.
		if (mChapterScore.benchmarkResults != null) {
			// One failing result is enough: the loop adds a single troubleshooting card and stops,
			// however many results carry an explanation.
			for (BenchmarkResult result : mChapterScore.benchmarkResults) {
				if (result.getFailureExplanation() != null) {
					final ScoreTroubleBreakdownCard tbc = new ScoreTroubleBreakdownCard(mContext, mChapterScore, mainCardsElevation);
					tbc.setCardExpanded(false);
					mOurCards.add(tbc);
					break;
				}
			}
		}
		
		// Possibly compare chapter scores on local device.
		if (mChapterScore.isComplete) {
			// Comparable scores are fetched only for complete scores; the user's hide-older-scores
			// setting is passed on as the last argument. When nothing comparable is found, no card
			// is added.
			final boolean hideRedundant = VellamoInfo.getSettingsHideOlderScores(mContext);
			ArrayList<ChapterScore> comparableChapterScores = mIMain.getChapterScoresManager().getComparableChapterScores(mChapterScore, true, hideRedundant);
			if (!comparableChapterScores.isEmpty()) {
				final ChapterScoresPlotCard ac = 
						new ChapterScoresPlotCard(mContext, mIMain,
								ChapterScoresPlotCard.Mode.MODE_LOCAL_ALTERNATIVES,
								mChapterScore.chapterConfig,
								mChapterScore,
								comparableChapterScores,
								false, // Not for screenshot
								CardsViewBaseCard.Elevation.Raised);
				ac.setCardContextButtonMode(CardsViewDefaultCard.ContextButtonMode.ExpanderOneLevel, true);
				mOurCards.add(ac);
			}
		}
		
		// Score breakdown.
		final ScoreBreakdownCard bc = new ScoreBreakdownCard(mContext, mChapterScore, mainCardsElevation);
		// Detail cards start collapsed so the header and plot fill the first screen.
		bc.setCardExpanded(false);
		mOurCards.add(bc);
		
		
		// A score without benchmark results gets no per-result extras; an empty list would throw
		// here. Per-result extras are decided from the first result only.
		final BenchmarkResult firstBenchmarkResult = mChapterScore.benchmarkResults != null ? mChapterScore.benchmarkResults.get(0) : null;
		
		// Temperatures.
		if (firstBenchmarkResult != null && firstBenchmarkResult.isTemperatureValid()) {
			final ScoreCompareTemperatureCard tc = new ScoreCompareTemperatureCard(mContext, mChapterScore, mainCardsElevation);
			tc.setCardExpanded(false);
			mOurCards.add(tc);
		}
		
		// Time in CPU states.
		if (firstBenchmarkResult != null && firstBenchmarkResult.getTimeInStateDiff() != null) {
			final ScoreTimeInStateCard tis = new ScoreTimeInStateCard(mContext, mChapterScore, mainCardsElevation);
			tis.setCardExpanded(false);
			mOurCards.add(tis);
		}
		
		// Memory usage.
		if (VellamoBuildConfig.QUALCOMM_INTERNAL && firstBenchmarkResult != null && firstBenchmarkResult.getFinalMemory() > 0) {
			// Shown only in internal builds, and only when the first result reports a final memory
			// value above zero.
			final ScoreCompareMemoryCard mu = new ScoreCompareMemoryCard(mContext, mChapterScore, mainCardsElevation);
			mu.setCardExpanded(false);
			mOurCards.add(mu);
		}
		
		// Raw scores.
		if (FileUtils.existsAbsFile(mChapterScore.detailsHtmlFilePath)) {
			// The raw-scores card is added only when the details HTML file exists at its stored
			// path.
			final ViewHtmlCard hc = new ViewHtmlCard(mContext,
					mChapterScore.detailsHtmlFilePath,
					mContext.getString(R.string.card_explore_rawscores_title),
					mainCardsElevation);
			mOurCards.add(hc);
		}
		
		// The footer builder takes a list, so the single score is wrapped in a one-element list;
		// with size 1 the footer can add run-again and delete.
		final ArrayList<ChapterScore> chapterScores = new ArrayList<ChapterScore>();
		chapterScores.add(mChapterScore);
		mOurCards.addAll(createCommonFooterCards(chapterScores));
		
		// mOurCards is kept as well as handed to the container, so clearContents can later call
		// onCardDisposed on each card.
		mCardsList.addCards(mOurCards, PLOT_CARD_INSERTION_INDEX, Gravity.END, false);
		mCardsList.requestFocus();
		// Focus is requested on the list and then on the back button, so the back button ends up
		// holding focus.
		mTopbarBackButton.requestFocus();
	}
	
	private ChapterScoresPlotCard createCloudComparisonPlot() {
		final ChapterScoresPlotCard ac = 
				new ChapterScoresPlotCard(mContext, mIMain,
						ChapterScoresPlotCard.Mode.MODE_CLOUD_CHAPTER_SCORES,
						mChapterScore.chapterConfig,
						mChapterScore,
						null,
						false, // Not for screenshot
						CardsViewBaseCard.Elevation.Raised);
		return ac;
	}
	
	/**
	 * Builds the comparison view for any number of scores. An empty list gives a white top bar, a
	 * header with the "different" wording and no footer.
	 */
	public void setCompareChapterScores(ArrayList<ChapterScore> chapterScores, ArrayList<String> labels, boolean pushToHistory) {
		clearContents();
		mChapterScore = null;
		
		mCardsList.clearCards();
		mOurCards = new ArrayList<CardsViewBase>();
		mQuestionCard = null;
		
		if (pushToHistory) {
			addToHistory(new CompareHistoryStep(chapterScores, labels));
		}
		
		// The three flags start true only for a non-empty list, and the loop clears each one on
		// the first score that differs from the first score. Example: three scores of the same
		// chapter and model but different configs leave specific false, chapter true and device
		// true.
		boolean isUniformChapterSpecific = !chapterScores.isEmpty();
		boolean isUniformChapter = !chapterScores.isEmpty();
		boolean isUniformDevice = !chapterScores.isEmpty();
		VChapterConfig firstChapterConfig = null;
		VTargetAttributes firstTargetAttributes = null;
		// firstChapterConfig being null marks the first pass, which records the reference values
		// that every later score is checked against.
		for (ChapterScore cs : chapterScores) {
			if (firstChapterConfig == null) {
				firstChapterConfig = cs.chapterConfig;
				firstTargetAttributes = cs.targetAttributes;
			}
			else {
				if (!cs.chapterConfig.equals(firstChapterConfig)) {
					isUniformChapterSpecific = false;
				}
				if (!cs.chapterConfig.Chapter.equals(firstChapterConfig.Chapter)) {
					isUniformChapter = false;
				}
				// The false argument is passed on to isSameModel unchanged; what it selects is
				// decided inside VTargetAttributes.
				if (!cs.targetAttributes.isSameModel(firstTargetAttributes, false)) {
					isUniformDevice = false;
				}
			}
		}
		
		final String scoreTitle = mResources.getString(R.string.main_compare_score_title);
		final String scoreSubtitle = mResources
				.getString(R.string.main_compare_score_subtitle)
				.replace("$N", String.valueOf(chapterScores.size()));
		
		// Uses the first score's chapter color even when the chapters differ; an empty list falls
		// back to white.
		final int chapterColorLt = chapterScores.isEmpty() ? Color.WHITE : chapterScores.get(0).getChapter().toScoreColorBackground(mResources);
		final int chapterColorHeader = mContext.getResources().getColor(R.color.Primary);
		
		// The "$N scores" subtitle is only shown when the devices differ; for one device, a null
		// subtitle becomes an empty string in setupTitleBar.
		setupTitleBar(scoreTitle, isUniformDevice ? null : scoreSubtitle, chapterColorLt);
		
		final ActionsCard headerContainer = new ActionsCard(1, mContext, null);
		headerContainer.setBackgroundColor(chapterColorHeader);
		
		final String descTextTemplate = mContext.getString(R.string.card_info_comparison_text);
		
		int descIconId = 0;
		String descWhat;
		// The $WHAT part is chosen by the narrowest match. Same config gives its pretty title,
		// same chapter only gives the chapter's localized name, otherwise the generic text. With
		// the example above, the chapter branch runs.
		if (isUniformChapterSpecific) {
			descWhat = mContext.getString(R.string.card_info_comparison_what_same_cc)
					.replace("$CC", firstChapterConfig.getPrettyTitle(mContext));
			descIconId = firstChapterConfig.Chapter.getIconDrawable48dp();
		}
		else if (isUniformChapter) {
			descWhat = mContext.getString(R.string.card_info_comparison_what_same_c)
					.replace("$CHAPTER", firstChapterConfig.Chapter.toLocalizedName(mContext.getResources()));
			descIconId = firstChapterConfig.Chapter.getIconDrawable48dp();
		}
		else {
			descWhat = mContext.getString(R.string.card_info_comparison_what_different);
		}
		
		String descWhere;
		if (isUniformDevice) {
			descWhere = mContext.getString(R.string.card_info_comparison_where_same_dev)
					.replace("$PRODUCT_NAME", firstTargetAttributes.getPrettyQualifiedName(mContext));
		}
		else {
			descWhere = mContext.getString(R.string.card_info_comparison_where_different);
		}
		
		// The header icon is always hidden.
		descIconId = 0;
		
		String descText = descTextTemplate
				.replace("$WHAT", descWhat)
				.replace("$WHERE", descWhere);
		
		// Passing 0 as the icon makes the header card hide its icon view entirely.
		ComparisonHeaderCard headerDescCard = new ComparisonHeaderCard(mContext, descIconId, descText);
		headerContainer.addAction(headerDescCard);
		
		// Thumbnails go in their own two-column actions card nested inside the header, so the
		// scroller speed below applies to all of them together.
		final ActionsCard chapterThumbs = new ActionsCard(2, mContext, null);
		chapterThumbs.setCardLayoutParams(0, 0, 0, 16);
		
		headerContainer.addAction(chapterThumbs);
		mOurCards.add(headerContainer);
		
		// A smaller relative speed than the explore view's -0.5 is used for the row of thumbnails.
		mCardsScroller.setScrollViewAtRelativeSpeed(chapterThumbs, -0.275);
		
		final ColorProvider colorProvider = ColorProvider.DEFAULT;
		// ColorProvider.DEFAULT is a shared instance, so it is reset before use. The first
		// thumbnail then gets the first color of the sequence, the second the next, and so on in
		// list order.
		colorProvider.reset();
		
		final BrowsersSelection browsersSelection = mIMain.getBenchmarkingManager().getBrowsersSelection();
		boolean min = true;
		for (final ChapterScore chapterScore : chapterScores) {
			final ScoreCardV sc = new ScoreCardV(mContext,
					browsersSelection,
					chapterScore,
					isUniformChapterSpecific,
					isUniformDevice,
					true,
					colorProvider.next(),
					CardsViewBaseCard.Elevation.Raised);
			
			// Each listener captures its own final loop variable, so tapping a thumbnail opens
			// that exact score in the explore view.
			sc.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mIMain.doExploreScore(chapterScore);
				}
			});
			chapterThumbs.addAction(sc);
			min = (min ? false : true);
		}
		
		// Restarting the sequence hands the breakdown card the provider at the same starting point
		// the thumbnails used.
		colorProvider.reset();
		
		final CardsViewBaseCard.Elevation mainCardsElevation = CardsViewBaseCard.Elevation.Raised;
		
		// Score breakdown comparison.
		final ScoreCompareBreakdownCard scbc = new ScoreCompareBreakdownCard(mContext, chapterScores, labels, colorProvider, mainCardsElevation);
		scbc.setCardLayoutPadTop();
		scbc.setCardContextButtonMode(CardsViewDefaultCard.ContextButtonMode.ExpanderOneLevel, true);
		scbc.setCardExpanded(true);
		mOurCards.add(scbc);
		
		// Temperature and memory cards are built only when the gate reports result lists of
		// uniform size. The temperature card also needs valid temperatures in the first result of
		// both the first and the second score.
		if (ScoreCompareMemoryCard.areBenchmarkResultsUniformInSize(chapterScores)) {
			// Temperatures comparison.
			if (chapterScores.get(0).benchmarkResults.get(0).isTemperatureValid()
					&& chapterScores.get(1).benchmarkResults.get(0).isTemperatureValid()) {
				// Each comparison card that takes the provider gets it reset first, so all of them
				// start from the first color.
				colorProvider.reset();
				final ScoreCompareTemperatureCard sctc = new ScoreCompareTemperatureCard(mContext, chapterScores, colorProvider, mainCardsElevation);
				sctc.setCardContextButtonMode(CardsViewDefaultCard.ContextButtonMode.ExpanderOneLevel, true);
				sctc.setCardExpanded(true);
				mOurCards.add(sctc);
			}
			
			// Memory usage comparison.
			colorProvider.reset();
			if (VellamoBuildConfig.QUALCOMM_INTERNAL) {
				final ScoreCompareMemoryCard scmc = new ScoreCompareMemoryCard(mContext, chapterScores, colorProvider, mainCardsElevation);
				scmc.setCardContextButtonMode(CardsViewDefaultCard.ContextButtonMode.ExpanderOneLevel, true);
				scmc.setCardExpanded(true);
				mOurCards.add(scmc);
			}
		}
		
		// The footer builder reads element 0 for its colors, so it is skipped for an empty list.
		if (!chapterScores.isEmpty()) {
			mOurCards.addAll(createCommonFooterCards(chapterScores));
		}
		
		mCardsList.addCards(mOurCards, PLOT_CARD_INSERTION_INDEX, Gravity.END, false);
	}
	
	/**
	 * Requires a non-empty list, since the colors come from element 0. It returns a top color bar,
	 * a two-column actions row, an optional internal-tools row and two closing bars.
	 */
	private ArrayList<CardsViewBase> createCommonFooterCards(final ArrayList<ChapterScore> chapterScores) {
		final ArrayList<CardsViewBase> footerCards = new ArrayList<CardsViewBase>();
		
		final boolean isSingleCard = chapterScores.size() == 1;
		// Run-again and delete are offered only when the list holds exactly one score and that
		// score was recorded on this device.
		final boolean isSingleOnThisDevice = isSingleCard && chapterScores.get(0).targetAttributes.getIsThisDevice();
		
		final CardsViewBaseCard.Elevation actionsElevation = CardsViewBaseCard.Elevation.Flat;
		// The dark chapter color is used for the bars and the actions row; the light one only for
		// the final bar.
		final int scoreColorDk = chapterScores.get(0).getChapter().toScoreColor(mResources);
		final int scoreColorLt = chapterScores.get(0).getChapter().toScoreColorBackground(mResources);
		
		// The trailing arguments are passed straight to ColorBarCard; the closing bars below use
		// the shorter form with one number.
		footerCards.add(ColorBarCard.createFromColor(mContext, scoreColorDk, 16, 16, 0));
		
		final ActionsCard actionsCard = new ActionsCard(2, mContext, null);
		actionsCard.setBackgroundColor(scoreColorDk);
		
		// Share button.
		CardsViewDefaultCard shareCard = new CardsViewDefaultCard(mContext, actionsElevation);
		shareCard.setCardTopbarVisible(false);
		shareCard.setCardDefaultButton(mContext.getString(R.string.action_share), R.drawable.ic_action_share, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EmailManager.shareFormattedScores(mIMain.getActivity(), chapterScores, false);
			}
		});
		actionsCard.addAction(shareCard);
		
		// Email button.
		CardsViewDefaultCard emailCard = new CardsViewDefaultCard(mContext, actionsElevation);
		emailCard.setCardTopbarVisible(false);
		emailCard.setCardDefaultButton(mContext.getString(R.string.action_email), R.drawable.ic_action_email, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same call as the share button, with true instead of false as the last argument.
				EmailManager.shareFormattedScores(mIMain.getActivity(), chapterScores, true);
			}
		});
		actionsCard.addAction(emailCard);
		
		if (isSingleOnThisDevice) {
			final ChapterScore chapterScore = chapterScores.get(0);
			
			final BrowsersSelection browsersSelection = mIMain.getBenchmarkingManager().getBrowsersSelection();
			
			// Looks up a selectable browser for this score by exact chapter config and,
			// separately, by flavor; either may be null.
			final BrowsersSelection.Desc exactMatch = browsersSelection.findSelectableBrowserByChapterConfig(chapterScore.chapterConfig);
			final BrowsersSelection.Desc flavorMatch = browsersSelection.findSelectableBrowserByFlavor(chapterScore.chapterConfig);
			
			// Run again button.
			if (!chapterScore.getChapter().equals(VChapter.CHAPTER_BROWSER)
					|| exactMatch != null
					|| flavorMatch != null) {
				// Added for any non-browser chapter. A browser score also gets it when an exact or
				// a flavor match exists, so a browser score with neither match has no run-again
				// button.
				CardsViewDefaultCard rac = new CardsViewDefaultCard(mContext, actionsElevation);
				rac.setCardTopbarVisible(false);
				rac.setCardDefaultButton(mContext.getString(R.string.explore_score_run_again), R.drawable.ic_action_rerun, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The run is started first, then leaving the pane is posted on the clicked
						// view 100 ms later.
						mIMain.getBenchmarkingManager().startBenchmarkingRepeat(chapterScore);
						
						// Leave the pane shortly after the run has been started.
						v.postDelayed(new Runnable() {
							public void run() {
								mIMain.getActivity().onBackPressed();
							}
						}, 100);
					}
				});
				
				// With a flavor match but no exact match, the button asks for confirmation first,
				// naming the matched browser's label and version in the message.
				if (exactMatch == null && flavorMatch != null) {
					// Add confirmation.
					final String message = mContext
							.getString(R.string.explore_score_run_again_with_different_version)
							.replace("$BROWSER", flavorMatch.label)
							.replace("$VERSION", flavorMatch.versionName);
					rac.setCardDefaultButtonConfirmation(message);
				}
				
				actionsCard.addAction(rac);
			}
			
			// Delete button.
			CardsViewDefaultCard deleteCard = new CardsViewDefaultCard(mContext, actionsElevation);
			deleteCard.setCardTopbarVisible(false);
			deleteCard.setCardDefaultButton(mContext.getString(R.string.action_delete), R.drawable.ic_action_trash, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// Uses the score captured when the footer was built, so it also works in
						// the compare view where the pane's current score is null.
						chapterScore.notifyForDeletion();
					}
					catch(NullPointerException e) {
						Logger.apiException(e, "fix this");
					}
					
					mIMain.getActivity().onBackPressed();
				}
			});
			actionsCard.addAction(deleteCard);
		}
		
		footerCards.add(actionsCard);
		
		// Internal builds get an extra row: a label, an empty label as the second column, then one
		// button per score with a submission id and one per score recorded on another device.
		if (VellamoBuildConfig.QUALCOMM_INTERNAL) {
			final ActionsCard internalCards = new ActionsCard(2, mContext, null);
			internalCards.setBackgroundResource(R.drawable.back_card_standard);
			internalCards.setCardLayoutParams(0, 24, 0, 0);
			internalCards.addAction(new CardsViewBaseLabel(mContext, " Q_INTERNAL "));
			internalCards.addAction(new CardsViewBaseLabel(mContext, ""));
			
			// The index i in the button text is the score's position in the list passed in, so the
			// buttons can be matched to thumbnails.
			for (int i = 0; i < chapterScores.size(); i++) {
				final String submissionId = chapterScores.get(i).getSubmissionId();
				if (submissionId != null) {
					internalCards.addActionButton("Dump " + i + ": " + submissionId, new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Logger.wtf("Submission ID: " + submissionId);
						}
					});
				}
			}
			
			// Only scores whose target attributes are not this device get a copy-to-local button.
			for (int i = 0; i < chapterScores.size(); i++) {
				final ChapterScore cs = chapterScores.get(i);
				if (!cs.targetAttributes.getIsThisDevice()) {
					internalCards.addActionButton("Dupl_Locally " + i, new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							mIMain.getChapterScoresManager().copyToLocal_INT(cs);
						}
					});
				}
			}
			
			footerCards.add(internalCards);
		}
		
		// The closing bars are always added, after the internal row when that row is present.
		footerCards.add(ColorBarCard.createFromColor(mContext, scoreColorDk, 8));
		footerCards.add(ColorBarCard.createFromColor(mContext, scoreColorLt, 16));
		
		return footerCards;
	}
	
	/**
	 * Null title and subtitle both become empty strings, so setting them also clears any text left
	 * by the previous view.
	 */
	private void setupTitleBar(final String titleText, final String subTitleText, final int backColor) {
		final String titleOrEmpty = titleText == null ? "" : titleText;
		final String subTitleOrEmpty = subTitleText == null ? "" : subTitleText;
		
		mTopbarTitle.setText(titleOrEmpty);
		mTopbarSubtitle.setText(subTitleOrEmpty);
		mTopbarRoot.setBackgroundColor(backColor);
		
		// Averages the low three bytes of the color (blue, green, red) and ignores alpha; the
		// masks keep the sign-extended shifts in range 0-255. Example: Color.WHITE gives 255.
		final int brightness = ( (backColor & 255) + ((backColor>>8) & 255) + ((backColor>>16) & 255) )/3;
		// Above 200 counts as light and switches both texts to the inverted colors. Example:
		// 0xFF808080 averages 128, so the normal colors stay.
		final boolean invertText = brightness > 200;
		mTopbarTitle.setTextColor(mResources.getColor(invertText ? R.color.MainToolbarGoBackTitleInvertedColor : R.color.MainToolbarGoBackTitleColor));
		mTopbarSubtitle.setTextColor(mResources.getColor(invertText ? R.color.MainToolbarGoBackSubtitleInvertedColor : R.color.MainToolbarGoBackSubtitleColor));
	}
	
	/**
	 * Resets the score and the question card, then empties the container before disposing each
	 * card. mOurCards is null before the first setter runs, which is why it is checked.
	 */
	private void clearContents() {
		mChapterScore = null;
		mQuestionCard = null;
		
		// Ensure the states of all cards are destroyed. This allows the content to be disposed.
		if (mCardsList != null) mCardsList.clearCards();
		if (mOurCards != null) {
			for (CardsViewBase card : mOurCards) {
				card.onCardDisposed();
			}
			mOurCards.clear();
		}
		
		if (mCardsScroller != null) {
			// Detaches the view registered with a relative speed and scrolls back to the top, so
			// the next view starts at its header.
			mCardsScroller.setScrollViewAtRelativeSpeed(null, 0);
			mCardsScroller.scrollTo(0, 0);
		}
	}

	private void addToHistory(final HistoryStep step) {
		mHistory.add(step);
		syncBackButtonWithHistorySize();
	}
	
	/**
	 * Zero or one step shows the single-back icon, exactly two the double icon, and three or more
	 * the many icon.
	 */
	final private void syncBackButtonWithHistorySize() {
		final int stepsCount = mHistory.size();
		
		if (stepsCount <= 1) {
			mTopbarBackButton.setImageResource(R.drawable.ic_action_back_single_normal);
    }
		else {
			if (stepsCount == 2) {
				mTopbarBackButton.setImageResource(R.drawable.ic_action_back_double_normal);
      }
			else if (stepsCount > 2) {
				mTopbarBackButton.setImageResource(R.drawable.ic_action_back_many_normal);
      }
		}
	}

	/**
	 * With animate true, the card is also removed from the container view. With false, it only
	 * leaves mOurCards, and the caller must rebuild the container, as the success listener does
	 * with replaceCards.
	 */
	private void removeQuestionCard(boolean animate) {
		if (mQuestionCard == null && mOurCards != null) {
			return;
		}
		
		// The container animates the next change only when heavy animations are turned on.
		if (VellamoInfo.ENABLE_HEAVY_ANIM) mCardsList.animateNextTransition();
		if (animate) mCardsList.removeCard(mQuestionCard);
		mOurCards.remove(mQuestionCard);
		mQuestionCard.onCardDisposed();
		mQuestionCard = null;
    
  }
	
	/**
	 * Holds the same list objects that were passed in and replays the comparison with history
	 * pushing off.
	 */
	private static class CompareHistoryStep implements HistoryStep {
		private final ArrayList<ChapterScore> mChapterScores;
		private final ArrayList<String> mLabels;
		
		public CompareHistoryStep(ArrayList<ChapterScore> chapterScores, ArrayList<String> labels) {
			mChapterScores = chapterScores;
			mLabels = labels;
		}
		
		@Override
		public void replay(UIScoreDetailsPane pane) {
			pane.setCompareChapterScores(mChapterScores, mLabels, false);
		}
	}
	
	/**
	 * Replays the explore view for the stored score with history pushing off.
	 */
	private static class ExploreHistoryStep implements HistoryStep {
		private final ChapterScore mChapterScore;
		
		public ExploreHistoryStep(ChapterScore chapterScore) {
			mChapterScore = chapterScore;
		}
		
		@Override
		public void replay(UIScoreDetailsPane pane) {
			pane.setExploreChapterScore(mChapterScore, false);
		}
	}

	/**
	 * Callbacks for the resubmit question. A yes keeps the question on screen while the submission
	 * runs; a no or a dismissal removes it with animation.
	 */
	private final QuestionCard.Delegate mResubmitQuestionDelegate = new QuestionCard.Delegate() {
		@Override
		public void onAnswerYes() {
			// The listener is registered only when submitToServer returns true. A false return, or
			// no current score, shows a passive failure message instead, and the card stays.
			if (mChapterScore != null && mChapterScore.submitToServer()) {
				mChapterScore.addListener(mResubmissionListener);
			}
			else {
				Logger.userMessagePassive(R.string.summary_submit_result_failed, mContext);
			}
		}

		@Override
		public void onAnswerNo() {
			removeQuestionCard(true);
		}

		@Override
		public void onQuestionDismissed() {
			removeQuestionCard(true);
		}
	};
	
	/**
	 * Submission callbacks for the score shown in the explore view. Each first checks that the
	 * pane still shows that same score, since a setter or clearContents may have replaced it while
	 * the submission was running.
	 */
	private final ChapterScore.SubmissionListener mResubmissionListener = new ChapterScore.SubmissionListener() {
		@Override
		public void onChapterScoreSubmissionSucceeded(ChapterScore chapterScore, String submissionId) {
			// mOurCards is checked too because the success path edits that list in place.
			if (mChapterScore == null || mOurCards == null || chapterScore != mChapterScore) {
				// mChapterScore is nullified when the pane's contents are cleared.
				return;
			}
			
			// The listener unregisters itself, so one submission triggers at most one card swap.
			mChapterScore.removeListener(this);
			
			removeQuestionCard(false);
			
			// The question card sat right after the header, so the plot takes its place. Example:
			// [header, question, breakdown] becomes [header, breakdown] and then [header, plot,
			// breakdown].
			mOurCards.add(PLOT_CARD_INSERTION_INDEX, createCloudComparisonPlot());
			mCardsList.replaceCards(mOurCards, PLOT_CARD_INSERTION_INDEX);
		}

		@Override
		public void onChapterScoreSubmissionFailed(ChapterScore chapterScore, int errorId, String errorMessage) {
			// A different or cleared score means the result belongs to a view no longer shown, so
			// nothing changes.
			if (mChapterScore == null || chapterScore != mChapterScore) {
				// Nullified when the pane's contents are cleared.
				return;
			}
			
			mChapterScore.removeListener(this);
			
			Logger.userMessagePassive(errorMessage, mContext);
			
			// After a failure the question is removed with animation, and the user is not asked
			// again until the view is rebuilt.
			removeQuestionCard(true);
		}
	};
	
	/**
	 * Header for the comparison view, built from one layout with an icon and one text line. Both
	 * lookups are null-checked, so the layout may leave out either view.
	 */
	@SuppressLint("ViewConstructor")
	private static class ComparisonHeaderCard extends CardsViewBase {
		public ComparisonHeaderCard(Context context, int imageResourceId, String text1) {
			super(context, null);
			
			final View rootView = injectLayoutSingleRoot(context, R.layout.card_info_comparison);
			
			final ImageView iconView = (ImageView)rootView.findViewById(android.R.id.icon);
			// A resource id of 0 hides the icon with GONE, so it takes no space in the header.
			if (iconView != null) {
				if (imageResourceId != 0) {
					iconView.setImageResource(imageResourceId);
				}
				else {
					iconView.setVisibility(View.GONE);
				}
			}
			
			final TextView textView = (TextView)rootView.findViewById(android.R.id.text1);
			// Null or empty text leaves whatever text the layout already holds.
			if (textView != null && text1 != null && !text1.isEmpty()) {
				textView.setText(text1);
			}
		}
	}
	
	/**
	 * One recorded view in the back stack; replay must rebuild that view without pushing a new
	 * step.
	 */
	private interface HistoryStep {
		public void replay(UIScoreDetailsPane pane);
	}
	
	// State.
	private ChapterScore mChapterScore;
	/**
	 * Cards currently owned by the pane, in display order with the header at index 0; null until
	 * the first setter runs.
	 */
	private ArrayList<CardsViewBase> mOurCards;
	
	// Views.
	
	private final View mTopbarRoot;
	private final ImageButton mTopbarBackButton;
	private final TextView mTopbarTitle;
	private final TextView mTopbarSubtitle;
	
	private final CardsContainerScroller mCardsScroller;
	private final CardsContainerList mCardsList;
	
	/**
	 * Non-null only while the resubmit question is on screen in the explore view; set back to null
	 * whenever the card is removed or the contents are cleared.
	 */
	private QuestionCard mQuestionCard;
	
}
