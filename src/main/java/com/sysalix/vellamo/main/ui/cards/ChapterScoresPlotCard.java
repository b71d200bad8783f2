/*
 * Renders a collapsible card holding a bar chart of chapter scores and lets the user pick bars to
 * explore one score or compare several. The scores come either from the caller's list or from a
 * two-stage server fetch. Construction sets the title and expansion behaviour for each Mode.
 * Expanding inflates the chart and either draws the local list at once or starts the inner
 * fetcher, which resolves points, then scores them, then calls back into the display methods.
 * Chart selections rewrite the shared score list and resync the default button, whose click hands
 * that list to the main activity. Resolved points and scores are kept in static maps shared by
 * every card instance, so a repeated configuration skips network stages.
 */
package com.sysalix.vellamo.main.ui.cards;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sysalix.skunkworks.ui.AniUtils;
import com.sysalix.skunkworks.ui.CheckableImageButton;
import com.sysalix.skunkworks.ui.cards.CardsViewBaseCard;
import com.sysalix.skunkworks.ui.cards.CardsViewDefaultCard;
import com.sysalix.skunkworks.ui.charts.BarChartView;
import com.sysalix.skunkworks.ui.charts.ChartDataSetColumn;
import com.sysalix.skunkworks.ui.charts.ChartViewInterface;
import com.sysalix.skunkworks.utils.HumanUtils;
import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.vellamo.R;
import com.sysalix.vellamo.main.BrowsersSelection;
import com.sysalix.vellamo.main.IMainActivity;
import com.sysalix.vellamo.main.comm.IServerApiV3;
import com.sysalix.vellamo.main.scores.ChapterScore;
import com.sysalix.vellamo.shared.VChapter;
import com.sysalix.vellamo.shared.VChapterConfig;
import com.sysalix.vellamo.shared.VTargetAttributes;
import com.sysalix.vellamo.shared.VellamoBuildConfig;
import com.sysalix.vellamo.shared.VellamoInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * The suppression is needed because the only constructor takes arguments beyond Context, so the
 * card cannot be built from XML.
 */
@SuppressLint("ViewConstructor")
public class ChapterScoresPlotCard extends CardsViewDefaultCard implements ChartViewInterface.SelectionDelegate {

    /**
     * Upper bound for the compare button: syncButtonState shows it for 2 to 4 selected scores, so
     * selecting a fifth bar hides it.
     */
    public static final int MAX_COMPARABLE_SCORES = 4;
    /**
     * Cap on scores requested by the single browser chapter query built when the card expands in
     * MODE_CLOUD_BROWSER_SCORES.
     */
    private static final int MAX_QUERY_SCORES_RETURNED = 10;

    /**
     * Passed as the count hint to apiResolvePoints when no cached resolution exists.
     */
    private static final int NETWORK_FETCH_POINTS_HINT = 20;

    /**
     * Static, so resolved points outlive the card and are shared with every other card; keyed by
     * the configuration a fetch was started from, and this class never removes entries.
     */
    private static final HashMap<VChapterConfig, IServerApiV3.ResolvedPoints> sCachedPoints = new HashMap<VChapterConfig, IServerApiV3.ResolvedPoints>();
    /**
     * Filled only for fetches started from a chapter configuration; browser fetches leave it
     * untouched.
     */
    private static final HashMap<VChapterConfig, IServerApiV3.ResolvedScores> sCachedScores = new HashMap<VChapterConfig, IServerApiV3.ResolvedScores>();

    /**
     * The mode selects the title, data source, bar labels, sort order and the labels passed to
     * comparison.
     */
    public enum Mode {
        MODE_LOCAL_ALTERNATIVES,
        MODE_CLOUD_CHAPTER_SCORES,
        MODE_CLOUD_BROWSER_SCORES
    }

    private final Context mContext;
    private final IMainActivity mIMain;
    private final Mode mMode;
    private final ChapterScore mOwnChapterScore;
    /**
     * True when an own score exists and either belongs to this device or the internal build flag
     * is set; only then does it get its own bar outside local mode.
     */
    private final boolean mAddOwnScore;

    private final IServerApiV3 mServerLink;

    /**
     * Not final: browser selection buttons replace it with the tapped browser's configuration, and
     * it keys the scores cache lookup.
     */
    private VChapterConfig mChapterConfig;

    /**
     * Holds the caller's list itself when one is given. It is first the chart's data source and,
     * after any chart selection, the set of selected scores the default button acts on.
     */
    private final ArrayList<ChapterScore> mScoresToCompare;
    private View mLoadingView;
    private TextView mErrorTextView;
    private BarChartView mBarChart;
    /**
     * Created lazily by getScoreFetcher and dropped on disposal.
     */
    private ScoreFetcher mScoreFetcher;

    /**
     * Topbar container found through android.R.id.list; it stays hidden unless browser selection
     * buttons are injected.
     */
    private final LinearLayout mFlavorSelectionLayout;
    /**
     * Null until injectBrowserSelectionButtons runs.
     */
    private ArrayList<View> mSelectableViews;

    public ChapterScoresPlotCard(Context context, IMainActivity iMain,
                                 Mode mode, VChapterConfig plotConfiguration, ChapterScore ownChapterScore,
                                 ArrayList<ChapterScore> explicitScores, boolean addBrowserSelection,
                                 CardsViewBaseCard.Elevation elevation) {
        super(context, R.layout.card_plot_topbar, elevation);

        mContext = context;
        mIMain = iMain;

        mMode = mode;
        mChapterConfig = plotConfiguration;

        mOwnChapterScore = ownChapterScore;
        // An own score from another device makes this false on regular builds, so that score then
        // only affects the title and the initial expansion.
        mAddOwnScore = (mOwnChapterScore != null)
                && (mOwnChapterScore.targetAttributes.getIsThisDevice() || VellamoBuildConfig.QUALCOMM_INTERNAL);

        mServerLink = mIMain.getServerApiInterface();

        // The explicit list is assigned, not copied, so later clears and adds here also change the
        // caller's list.
        mScoresToCompare = explicitScores == null ? new ArrayList<ChapterScore>() : explicitScores;
        mFlavorSelectionLayout = (LinearLayout)findViewInTopbarById(android.R.id.list);

        setup(context, addBrowserSelection);
    }

    private void setup(Context context, boolean addBrowserSelection) {
        mFlavorSelectionLayout.setVisibility(View.GONE);

        setCardContextButtonMode(ContextButtonMode.NoContextMenu, false);
        setCardDefaultButton(null, 0 /*no res*/, mButtonClickListener);
        // Colours the default button from the chapter of the configuration as passed in, before
        // any browser button can replace mChapterConfig.
        mChapterConfig.Chapter.toInvertedColors(getCardDefaultButton(), mContext.getResources());

        switch (mMode) {
            case MODE_LOCAL_ALTERNATIVES: {
                String textTemplate = mContext.getString(R.string.card_explore_alternatives_title);
                // The $N placeholder gets the count of explicit scores, so 3 alternatives give a
                // title containing 3.
                setCardTopbarTitle(textTemplate.replace("$N", String.valueOf(mScoresToCompare.size())));
                break;
            }

            case MODE_CLOUD_CHAPTER_SCORES: {
                int titleResId = R.string.card_plot_title_public;

                // An added own score gives the ours or theirs title depending on the device. No
                // own score gives the chapterized public title. An own score that is present but
                // not added keeps the plain public title.
                if (mAddOwnScore) {
                    titleResId = mOwnChapterScore.targetAttributes.getIsThisDevice() ?
                            R.string.card_plot_title_ours : R.string.card_plot_title_theirs;
                } else if (mOwnChapterScore == null) {
                    titleResId = R.string.card_plot_title_public_chapterized;
                }

                setCardTopbarTitle(mContext.getString(titleResId)
                        .replace("$CHAPTER", mChapterConfig.getPrettyTitle(mContext)));

                // expand right away when there is an own score to show
                if (mOwnChapterScore != null) {
                    setCardExpanded(true);
                } else if (addBrowserSelection) {
                    // The buttons auto-select the first authorized browser, so mChapterConfig
                    // becomes that browser's configuration before any fetch starts.
                    injectBrowserSelectionButtons(context, true);
                    setCardContextButtonMode(ContextButtonMode.NoContextMenu, false);
                } else {
                    // With neither an own score nor browser buttons, the card stays collapsed
                    // behind a one-level expander.
                    setCardContextButtonMode(ContextButtonMode.ExpanderOneLevel, true);
                }
                break;
            }

            case MODE_CLOUD_BROWSER_SCORES: {
                int titleResId = R.string.card_plot_title_theirs;
                // Browser mode builds its title from the browser chapter's localized name rather
                // than from the configuration passed in.
                setCardTopbarTitle(mContext.getString(titleResId)
                        .replace("$CHAPTER", VChapter.CHAPTER_BROWSER.toLocalizedName(context.getResources())));
                break;
            }

            default:
                break;
        }

    }

    /**
     * Cancels any in-flight server call and drops the fetcher; a later fetch creates a new one.
     */
    @Override public void onCardDisposed() {
        if (mScoreFetcher != null) {
            mScoreFetcher.teardown();
            mScoreFetcher = null;
        }
    }

    /**
     * Runs when the card expands: binds the chart views and starts filling them according to the
     * mode.
     */
    @Override protected void onCardInjectExpandedView(FrameLayout parent, LayoutInflater layoutInflater) {
        View rootView = layoutInflater.inflate(R.layout.card_plot_expansion, parent, true);

        mLoadingView = rootView.findViewById(R.id.loading_overlay);
        mErrorTextView = (TextView)rootView.findViewById(R.id.error_text);
        mBarChart = (BarChartView) rootView.findViewById(R.id.bar_chart);

        // Multiple selection with this card as delegate, so each tap on a bar leads to
        // onChartSelectionChanged.
        mBarChart.setupSelection(ChartViewInterface.SelectionBehavior.SelectMultiple,
                this, mChapterConfig.Chapter.toScoreColorBackground(getResources()));

        // Stays hidden until a network call reports that it started; cached paths never show it.
        mLoadingView.setVisibility(View.GONE);

        switch(mMode) {
            case MODE_LOCAL_ALTERNATIVES: {
                displayResults();
                break;
            }

            case MODE_CLOUD_CHAPTER_SCORES: {
                // Two-stage fetch, points resolution then scoring, and either stage may be
                // answered from the static caches.
                getScoreFetcher().startFromChapterConfig(mChapterConfig);
                break;
            }

            case MODE_CLOUD_BROWSER_SCORES: {
                // Browser mode skips points resolution: one query for the browser chapter goes,
                // together with this device's authorized browsers, straight to the scoring
                // delegate.
                ArrayList<IServerApiV3.ChapterQuery> chapterQueries = new ArrayList<IServerApiV3.ChapterQuery>();
                IServerApiV3.ChapterQuery query = new IServerApiV3.ChapterQuery();
                query.vchapter = VChapter.CHAPTER_BROWSER;
                query.maxScoresToBeReturned = MAX_QUERY_SCORES_RETURNED;
                chapterQueries.add(query);
                getScoreFetcher().startFromBrowsers(chapterQueries);
            }
        }
    }

    private final View.OnClickListener mButtonClickListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            // A single selected score that is not the own one opens its detail view; the own score
            // alone does nothing, which matches the hidden button.
            if (mScoresToCompare.size() == 1) {
                ChapterScore cs = mScoresToCompare.get(0);
                if (cs != mOwnChapterScore) {
                    mIMain.doExploreScore(cs);
                }
            } else if (mScoresToCompare.size() > 1) {
                // Two or more scores go to comparison with one label per score, built in list
                // order so each label lines up with its score.
                ArrayList<String> labels = new ArrayList<String>();
                switch(mMode) {
                    case MODE_LOCAL_ALTERNATIVES: {
                        for (ChapterScore chapterScore : mScoresToCompare) {
                            // These local-mode labels omit the fragrance and time suffixes that
                            // getDescriptionLabel adds to the chart bars.
                            labels.add(chapterScore.getChapter() == VChapter.CHAPTER_BROWSER ?
                                    BrowsersSelection.getBrowserLabelFromFile(mContext, chapterScore.chapterConfig.ChapterFlavor) :
                                    getDescriptionLabel(chapterScore));
                        }
                        break;
                    }

                    case MODE_CLOUD_CHAPTER_SCORES: {
                        for (ChapterScore cs : mScoresToCompare) {
                            labels.add(cs.targetAttributes.getPrettyQualifiedName(mContext));
                        }
                        break;
                    }

                    case MODE_CLOUD_BROWSER_SCORES: {
                        for (ChapterScore cs : mScoresToCompare) {
                            labels.add(cs.getFlavor());
                        }
                        break;
                    }
                }

                // No upper bound is checked here; MAX_COMPARABLE_SCORES applies only through the
                // button's visibility.
                mIMain.doCompareScores(mScoresToCompare, labels);
            }
        }
    };

    @Override public void onChartSelectionChanged(ChartDataSetColumn ds,
                                                  ArrayList<Integer> rowIndices) {

        // The list is rebuilt from scratch, so it ends up holding the selected bars plus, in local
        // mode, the own score.
        mScoresToCompare.clear();
        ArrayList<ChartDataSetColumn.Point> points = ds.getPoints();

        for (int idx : rowIndices) {
            // On an out-of-range index or a tag that is not a score, the method logs and returns
            // at once, leaving the list partly rebuilt and the button state unchanged.
            if (idx < 0 || idx >= ds.getPointsCount()) {
                Logger.apierror("chart selection indices mismatch: " + idx);
                return;
            }
            Object tag = points.get(idx).getTag();
            if (!(tag instanceof ChapterScore)) {
                Logger.apierror("wrong tag format");
                return;
            }
            mScoresToCompare.add((ChapterScore)tag);
        }

        // In local mode the own score has no bar of its own, so it is appended here; selecting one
        // alternative therefore yields two scores and a compare button.
        if (mOwnChapterScore != null && mMode == Mode.MODE_LOCAL_ALTERNATIVES) {
            mScoresToCompare.add(mOwnChapterScore);
        }

        syncButtonState();
    }

    /**
     * Lazy creation keeps one fetcher per card, so each new start cancels the previous call
     * through teardown.
     */
    private ScoreFetcher getScoreFetcher() {
        if (mScoreFetcher == null) {
            mScoreFetcher = new ScoreFetcher();
        }
        return mScoreFetcher;
    }

    /**
     * Runs the network pipeline for one card. A start method records the source configuration,
     * cancels any running call and begins a stage; the delegates then chain the stages and update
     * the card. Only one call at a time is tracked, in mApiCall.
     */
    private class ScoreFetcher {
        private IServerApiV3.ApiFutureCall mApiCall;
        /**
         * Cache key for both stages; null for browser fetches, so their results are not cached.
         */
        private VChapterConfig mStartConfig;

        void startFromChapterConfig(VChapterConfig chapterConfig) {
            // Set before teardown so the delegate that finishes later caches under this
            // configuration.
            mStartConfig = chapterConfig;
            teardown();

            IServerApiV3.ResolvedPoints cached = sCachedPoints.get(chapterConfig);
            // A cache hit calls the delegate synchronously and bypasses onCallStarted, so no
            // loading overlay appears.
            if (cached != null) {
                // When the same chapter configuration of points has already been fetched and resolved,
                // skip the step of points resolution and go directly to fetching the scores.
                mResolveDelegate.onCallEndDone(cached);
            } else {
                ArrayList<VChapterConfig> vchapterConfigs = new ArrayList<VChapterConfig>();
                vchapterConfigs.add(chapterConfig);
                // The call handle is kept so that teardown can cancel it.
                mApiCall = mServerLink.apiResolvePoints(mResolveDelegate, vchapterConfigs,
                        NETWORK_FETCH_POINTS_HINT);
            }
        }

        void startFromBrowsers(ArrayList<IServerApiV3.ChapterQuery> chapterQueries) {
            mStartConfig = null;
            IServerApiV3.QueryPoints queryPoints = new IServerApiV3.QueryPoints();
            // The query describes this device plus its authorized local browsers and goes to
            // apiDevicePoints, whose result feeds the scoring delegate directly.
            queryPoints.targetAttributes = VTargetAttributes.THIS_DEVICE;
            queryPoints.chapterQueries = chapterQueries;

            ArrayList<VChapterConfig> localBrowsers = new ArrayList<VChapterConfig>();
            for (BrowsersSelection.Desc desc : mIMain.getBenchmarkingManager().getBrowsersSelection().getAuthorizedBrowsers()) {
                localBrowsers.add(desc.browserChapterConfig);
            }
            queryPoints.localBrowsers = localBrowsers;

            // An earlier call is cancelled only after the query is built, just before the new call
            // replaces the handle.
            teardown();
            mApiCall = mServerLink.apiDevicePoints(mScoreDelegate, queryPoints);
        }

        /**
         * Does nothing when no call is in flight, so repeated calls are harmless.
         */
        void teardown() {
            if (mApiCall != null) {
                mApiCall.cancel();
                mApiCall = null;
            }
        }

        /**
         * First stage: validates the resolved points, handles the fallback and the device update,
         * caches the points, then starts scoring or answers it from the cache.
         */
        private final IServerApiV3.ApiCallDelegate<IServerApiV3.ResolvedPoints> mResolveDelegate = new IServerApiV3.ApiCallDelegate<IServerApiV3.ResolvedPoints>() {
            @Override public void onCallStarted() {
                displayLoadIndicator();
            }

            @Override public void onCallProgress(int percent) {
                // optional
            }

            @Override public void onCallEndDone(IServerApiV3.ResolvedPoints result) {
                // A server error, a missing list and an empty list each end in an error message,
                // and the chart is still drawn from whatever scores the list already holds.
                if (result.hasError) {
                    displayFatalIssue(result.errorMessage);
                    return;
                }

                if (result.points == null) {
                    displayFatalIssue(mContext.getString(R.string.card_plot_issue_invalid));
                    return;
                }

                if (result.points.isEmpty()) {
                    // no point resolved

                    if (result.chapterConfigs != null && result.chapterConfigs.size() == 1) {
                        VChapterConfig chapterConfig = result.chapterConfigs.get(0);

                        Logger.debug("chapterConfig for empty result was: " + chapterConfig.toString());
                        // Only an empty result for a single MULTI_3_2 configuration is retried,
                        // using a MULTI_3 configuration with null second and third arguments. The
                        // retry goes through startFromChapterConfig, so it replaces mStartConfig
                        // and may be answered from the cache.
                        if (chapterConfig.Chapter.equals(VChapter.CHAPTER_MULTI_3_2)) {
                            // fall back to the MULTI_3 chapter
                            getScoreFetcher().startFromChapterConfig(new VChapterConfig(VChapter.CHAPTER_MULTI_3, null, null));
                            return;
                        }
                    }


                    displayFatalIssue(mContext.getString(R.string.card_plot_issue_nopoints));
                    return;
                }

                // if this device's target attributes have been updated in this transaction, update locally
                if (result.selfPoints != null && result.selfPoints.size() == 1) {
                    // Exactly one self point refreshes this device's stored attributes; its target
                    // key is passed only in advanced mode and is null otherwise.
                    VTargetAttributes.THIS_DEVICE.grabDataFromCloudSelfTargetAttributes(mContext,
                            result.selfPoints.get(0).targetAttributes,
                            VellamoInfo.ADVANCED_MODE ? result.selfPoints.get(0).targetKey : null);
                }

                // Clears an error left over from an earlier attempt.
                mErrorTextView.setVisibility(View.GONE);

                // Points are cached under the start configuration, while the scores lookup below
                // uses the card's current mChapterConfig.
                cache(mStartConfig, result);
                IServerApiV3.ResolvedScores cached = sCachedScores.get(mChapterConfig);
                if (cached != null) {
                    // Same as above, when the same chapter configuration of points has already been scored
                    // skip the data pulling step and go directly to data displaying
                    mApiCall = null;
                    mScoreDelegate.onCallEndDone(cached);
                } else {
                    // The scoring call replaces the handle, so teardown now cancels the second
                    // stage.
                    mApiCall = mServerLink.apiScorePoints(mScoreDelegate, result.points);
                }
            }

            @Override public void onCallEndError(IServerApiV3.ResponseBase error) {
                // Transport errors use the same display path as errors carried inside a result.
                displayFatalIssue(error.errorMessage);
            }

            @Override public void onCallCancelled() {
            }
        };

        /**
         * Second stage, which also receives browser fetches directly: caches scores when a start
         * configuration exists and appends them to the chart list.
         */
        private final IServerApiV3.ApiCallDelegate<IServerApiV3.ResolvedScores> mScoreDelegate = new IServerApiV3.ApiCallDelegate<IServerApiV3.ResolvedScores>() {
            @Override public void onCallStarted() {
            }

            @Override public void onCallProgress(int percent) {
                // optional
            }

            @Override public void onCallEndDone(IServerApiV3.ResolvedScores result) {
                if (result.hasError) {
                    displayFatalIssue(result.errorMessage);
                    return;
                }

                if (result.scores == null || result.scores.isEmpty()) {
                    displayFatalIssue(mContext.getString(R.string.card_plot_issue_nopoints));
                    return;
                }

                if (mStartConfig != null) {
                    // mStartConfig is null when we fetch from browsers directly, which should not be cached
                    cache(mStartConfig, result);
                }
                // Cleared before display because the call has finished and there is nothing left
                // to cancel.
                mApiCall = null;
                displayNetworkResults(result.scores);
            }

            @Override public void onCallEndError(IServerApiV3.ResponseBase error) {
                displayFatalIssue(error.errorMessage);
            }

            @Override public void onCallCancelled() {
            }
        };
    }

    /**
     * The overloads choose the static map by the result type; putting an existing key replaces its
     * entry.
     */
    private void cache(VChapterConfig config, IServerApiV3.ResolvedPoints rp) {
        sCachedPoints.put(config, rp);
    }

    private void cache(VChapterConfig config, IServerApiV3.ResolvedScores rs) {
        sCachedScores.put(config, rs);
    }

    /**
     * One score that is not the own one shows Explore. Two to four scores show Compare with $N set
     * to the count, for example Compare 3. Zero scores, only the own score, or five or more hide
     * the button.
     */
    private void syncButtonState() {
        boolean canExplore = (mScoresToCompare.size() == 1) && (mScoresToCompare.get(0) != mOwnChapterScore);
        boolean canCompare = (mScoresToCompare.size() >= 2) && (mScoresToCompare.size() <= MAX_COMPARABLE_SCORES);

        setCardDefaultButtonVisible(canCompare || canExplore);

        if (canExplore) {
            setCardDefaultButtonDrawable(R.drawable.ic_action_score_explore);
            setCardDefaultButtonText(mContext.getString(R.string.card_plot_button_explore));
        } else if (canCompare) {
            setCardDefaultButtonDrawable(R.drawable.ic_action_score_compare);
            setCardDefaultButtonText(mContext.getString(R.string.card_plot_button_compare)
                    .replace("$N", String.valueOf(mScoresToCompare.size())));
        }
    }

    private void displayLoadIndicator() {
        mLoadingView.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the loader, shows the message with an AniUtils fade-in governed by the light-animation
     * flag, then still draws the chart from the current list.
     */
    private void displayFatalIssue(String errorMessage) {
        mLoadingView.setVisibility(View.GONE);
        mErrorTextView.setVisibility(View.VISIBLE);
        mErrorTextView.setText(errorMessage);
        AniUtils.animateFadeInCond(mErrorTextView, 100, null, VellamoInfo.ENABLE_LIGHT_ANIM);
        displayResults();
    }

    /**
     * Appends to the list rather than replacing it; the browser button handler clears the list
     * before it restarts a fetch.
     */
    private void displayNetworkResults(ArrayList<IServerApiV3.ScorePoint> scores) {
        for (IServerApiV3.ScorePoint scorePoint : scores) {
            mScoresToCompare.add(scorePoint.chapterScore);
        }
        displayResults();
    }

    /**
     * Builds one column from the list. X positions go only to points that are kept, so skipped
     * scores leave no gaps: five scores with two same-model ones skipped get x 0 to 2, and the own
     * score gets x 3.
     */
    private void displayResults() {
        mLoadingView.setVisibility(View.GONE);
        ChartDataSetColumn column = new ChartDataSetColumn();
        int index = 0;
        for (ChapterScore cs : mScoresToCompare) {
            // skip scores that have been contributed by this same device model,
            // unless we are exploring local alternatives, or in advanced mode
            if (mAddOwnScore && cs.targetAttributes.isSameModel(mOwnChapterScore.targetAttributes, false) &&
                    mMode != Mode.MODE_LOCAL_ALTERNATIVES && !VellamoInfo.ADVANCED_MODE) {
                continue;
            }

            // Tagging each point with its score lets onChartSelectionChanged map selected rows
            // back to scores.
            column.addPoint(getDescriptionLabel(cs), index++, cs.numericScore, true, false).setTag(cs);
        }

        if (mAddOwnScore && mMode != Mode.MODE_LOCAL_ALTERNATIVES) {
            // The own bar differs from the others only in its last flag, which is true.
            column.addPoint(getDescriptionLabel(mOwnChapterScore), index /*next*/,
                    mOwnChapterScore.numericScore, true, true).setTag(mOwnChapterScore);
        }

        // Local alternatives are sorted on X, their insertion order; the other modes order bars by
        // score value.
        if (mMode == Mode.MODE_LOCAL_ALTERNATIVES) {
            column.sortBy(ChartDataSetColumn.SortDimension.SortX, false);
        } else {
            column.sortBy(ChartDataSetColumn.SortDimension.SortY, false);
        }

        // The colour comes from the chapter of the current configuration.
        mBarChart.addDataSet(column, null, mChapterConfig.Chapter.toScoreColor(getResources()));
        mBarChart.setVisibility(View.VISIBLE);
    }

    /**
     * Labels for chart bars. Local browser and cloud browser labels add the fragrance on a second
     * line. Local non-browser labels add a relative age when HumanUtils returns one.
     */
    private String getDescriptionLabel(ChapterScore chapterScore) {
        String label;

        switch (mMode) {
            case MODE_LOCAL_ALTERNATIVES: {
                if (chapterScore.getChapter() == VChapter.CHAPTER_BROWSER) {
                    label = BrowsersSelection.getBrowserLabelFromFile(mContext, chapterScore.chapterConfig.ChapterFlavor);
                    if (chapterScore.chapterConfig.ChapterFragrance != null) {
                        label += "\n" + chapterScore.chapterConfig.ChapterFragrance;
                    }
                } else {
                    label = chapterScore.chapterConfig.getPrettyTitle(mContext);
                    // The age runs from the current time back to the score's date; a null result
                    // leaves the title unchanged.
                    String timeLabel = HumanUtils.humanFriendlyTimeAgo(mContext, new Date(), chapterScore.date);
                    if (timeLabel != null) {
                        label += ", " + timeLabel;
                    }
                }
                break;
            }

            case MODE_CLOUD_CHAPTER_SCORES:
                label = chapterScore.targetAttributes.getPrettyQualifiedName(mContext);
                break;

            case MODE_CLOUD_BROWSER_SCORES:
                label = BrowsersSelection.getBrowserLabelFromFile(mContext, chapterScore.chapterConfig.ChapterFlavor);
                if (chapterScore.chapterConfig.ChapterFragrance != null) {
                    label += "\n" + chapterScore.chapterConfig.ChapterFragrance;
                }
                break;

            default:
                // Reached only for a mode not listed above.
                label = mContext.getString(R.string.card_plot_description_unknown);
                break;
        }

        return label;
    }

    /**
     * Tapping the selected browser again collapses the card. Tapping any other browser selects
     * only that one, clears the chart list and refetches for its configuration.
     */
    private final View.OnClickListener mChapterFlavorSelection = new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               VChapterConfig buttonChapterConfig = (VChapterConfig)v.getTag();
               // Reference comparison against the current configuration, which is itself one of
               // the button tag objects.
               boolean sameConfig = (buttonChapterConfig == mChapterConfig);
               boolean isUnselect = false;

               // Updated before the loop, so the tapped configuration stays current even when the
               // card collapses.
               mChapterConfig = buttonChapterConfig;

               for (View buttonView : mSelectableViews) {
                   if (buttonView == v) {
                       if (sameConfig && buttonView.isSelected()) {
                           isUnselect = true;
                       }
                       buttonView.setSelected(!isUnselect);
                   } else {
                       if (buttonView.isSelected()) {
                           buttonView.setSelected(false);
                       }
                   }
               }

               if (isUnselect) {
                   setCardExpanded(false);
               } else {
                   setCardExpanded(true);
                   // The chart stays hidden until displayResults makes it visible again.
                   mBarChart.setVisibility(View.GONE);
                   mScoresToCompare.clear();
                   getScoreFetcher().startFromChapterConfig(mChapterConfig);
               }
           }
       };

    /**
     * Creates one square image button per authorized browser, tagged with its configuration, and
     * preselects the first when autoSelectFirst is set.
     */
    private void injectBrowserSelectionButtons(Context context, boolean autoSelectFirst) {
        boolean somethingIsSelected = false;
        int ButtonPixelSize = (int) context.getResources().getDimension(R.dimen.CardLauncherFlavorSelectorHeight);
        int backgroundSelectedColor = context.getResources().getColor(R.color.CardLauncherBrowserChecked);
        int delayMillis = 200;

        mSelectableViews = new ArrayList<View>();

        for (BrowsersSelection.Desc desc: mIMain.getBenchmarkingManager().getBrowsersSelection().getAuthorizedBrowsers()) {
            CheckableImageButton button = new CheckableImageButton(context, null);
            // Icons are 70% of the button size under integer division, so a 96 px button gets a 67
            // px icon.
            int shrink = ButtonPixelSize * 7 / 10;
            Bitmap bitmap = desc.getIconBitmapClone(shrink, shrink, false);
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            // The display density is set on the bitmap so its pixel size is kept when it is drawn
            // centred.
            bitmap.setDensity(dm.densityDpi);
            button.setImageBitmap(bitmap);
            button.setScaleType(ImageView.ScaleType.CENTER);
            button.setCheckedOverlayColor(backgroundSelectedColor);
            VChapterConfig aChapterConfig = desc.browserChapterConfig;
            button.setTag(aChapterConfig);

            if (autoSelectFirst && !somethingIsSelected) {
                button.setSelected(true);
                somethingIsSelected = true;
                mChapterConfig = aChapterConfig;
            }

            button.setOnClickListener(mChapterFlavorSelection);
            mSelectableViews.add(button);

            // Staggered entry: the fourth and fifth arguments are 500 and 200 for the first
            // button, 580 and 280 for the second, and each grows by 80 per button.
            AniUtils.animateInDip(button, 0.0f, -64.0f, 300+delayMillis, delayMillis, true, null);
            delayMillis += 80;

            // Equal weights spread the buttons evenly across the row.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ButtonPixelSize, ButtonPixelSize, 1.0f);

            mFlavorSelectionLayout.addView(button, lp);
        }

        mFlavorSelectionLayout.setVisibility(View.VISIBLE);
    }
}
