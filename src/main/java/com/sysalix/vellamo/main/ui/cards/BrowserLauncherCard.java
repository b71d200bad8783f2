/*
 * Builds a launcher card that shows one column per authorized browser, each with a checkable icon
 * button and a score bar, and keeps the run, explore and compare controls in step with which
 * buttons are checked. Setup in inject_Chapter_Functionality creates the columns from the shared
 * BrowsersSelection, restores the user's earlier choice, and starts two server calls: one fetches
 * this device's browser scores, the other asks about browsers flagged unknown. Every check change
 * runs updateBrowsersSelection, which rebuilds mSelectedChapterScores and saves the selection, and
 * then syncStartStatus, which reads those results to enable buttons and choose labels. Server
 * scores go through processNetworkResults into displayResults, which matches them to columns by
 * chapter flavor and redraws bars against the shared mMaxScoreDisplayed. onCardDisposed cancels
 * any call still pending.
 */
package com.sysalix.vellamo.main.ui.cards;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sysalix.skunkworks.ui.AniUtils;
import com.sysalix.skunkworks.ui.CheckableImageButton;
import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.vellamo.R;
import com.sysalix.vellamo.main.BrowsersSelection;
import com.sysalix.vellamo.main.BrowsersSelection.Desc;
import com.sysalix.vellamo.main.IMainActivity;
import com.sysalix.vellamo.main.comm.IServerApiV3;
import com.sysalix.vellamo.main.comm.IServerApiV3.ApiCallDelegate;
import com.sysalix.vellamo.main.comm.IServerApiV3.ApiFutureCall;
import com.sysalix.vellamo.main.comm.IServerApiV3.BrowserDetails;
import com.sysalix.vellamo.main.comm.IServerApiV3.ChapterQuery;
import com.sysalix.vellamo.main.comm.IServerApiV3.QueryPoints;
import com.sysalix.vellamo.main.comm.IServerApiV3.ResolvedBrowsersInfo;
import com.sysalix.vellamo.main.comm.IServerApiV3.ResolvedScores;
import com.sysalix.vellamo.main.comm.IServerApiV3.ResponseBase;
import com.sysalix.vellamo.main.comm.IServerApiV3.ScorePoint;
import com.sysalix.vellamo.main.scores.ChapterScore;
import com.sysalix.vellamo.main.ui.UIDialogs;
import com.sysalix.vellamo.shared.VChapter;
import com.sysalix.vellamo.shared.VChapterConfig;
import com.sysalix.vellamo.shared.VTargetAttributes;
import com.sysalix.vellamo.shared.VellamoInfo;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Card for the browser chapter; the lint suppression covers a view whose constructor takes the
 * main interface and a chapter rather than the standard view constructors.
 */
@SuppressLint("ViewConstructor")
public class BrowserLauncherCard extends LauncherCard
{
    /**
     * Cap on how many scores the device-points query asks for in the browser chapter;
     * ScoreFetcher.start passes it as maxScoresToBeReturned.
     */
    private static final int MAX_QUERY_SCORES_RETURNED = 10;

    /**
     * Per-button data stored as the CheckableImageButton tag, which every selection method casts
     * back from getTag. Desc is null for a column built without a browser description,
     * ChapterScore is the local score found when the column was built and may be null, and Size is
     * the icon edge length reused when the icon is redrawn after a browser is marked known.
     */
    private class CheckableButtonAttrs
    {
        final BrowsersSelection.Desc Desc;
        final ChapterScore ChapterScore;
        final int Size;
        public CheckableButtonAttrs(BrowsersSelection.Desc desc, ChapterScore score, int size)
        {
            Desc = desc;
            ChapterScore = score;
            Size = size;
        }
    }

    private CheckableImageButton.SelectionDelegate mChapterBrowserSelection;
    /**
     * Set by createBrowserColumn when a column's browser is in the saved user selection; if it is
     * still false once all columns exist, the first button is checked as a default.
     */
    private boolean mSelectionMade;

    private ArrayList<CheckableImageButton> mSelectableViews;
    private LinearLayout mSelectionLayout;
    private LinearLayout mSelectionLabels;
    private LayoutInflater mInflater;
    private int mBrowserIconSize;
    /**
     * Delay for the next column's entry animation; it starts at 200 and grows by 80 for each
     * column built.
     */
    private int mDelay;
    private int mOverlayColor;

    private BrowsersSelection mGlobalBrowsersSelection;
    private ArrayList<BrowsersSelection.Desc> mUserSelectedBrowsers;
    /**
     * Maps ChapterFlavor to its column so server scores can find their bar; a second column with
     * the same flavor replaces the first entry.
     */
    private HashMap<String, LinearLayout> mChapterFlavorToLayout;

    private ScoreFetcher    mScoreFetcher;
    private ArrayList<BrowserScoreView> mBrowserScoreViews;
    /**
     * Server scores appended by processNetworkResults; this class only adds to it, so
     * displayResults walks every score received so far.
     */
    private ArrayList<ChapterScore>     mScoresToCompare;
    /**
     * Highest numeric score among the local and server scores shown so far; it only grows, and it
     * is exposed through getMaxScoreDisplayed.
     */
    private double          mMaxScoreDisplayed;
    private IServerApiV3    mServerLink;
    private int mBarChartHeight;

    private BrowsersInfoFetcher mBrowserInfoFetcher;

    private int mBrowserSelectorHeight;
    private int mBrowserSelectorWidth;
    private int mScoreKeyHeight;
    private int mSpacerHeight;
    private LinearLayout mBrowserSelectionView;
    private BrowsersInfoFetcher mBrowsersInfoFetcher;
    /**
     * Whether the score bars are expanded; loaded from the VellamoInfo setting and written back on
     * each sync.
     */
    private boolean mBrowserScoresVisible;
    private Button mBrowserScoreVisibilityButton;

    public BrowserLauncherCard(IMainActivity iMain, VChapter chapter, Context context)
    {
        super(iMain, chapter, context);
    }

    @Override
    public void onCardDisposed()
    {
        // Cancels any pending server call of each fetcher and drops the reference, so a later
        // getter call builds a fresh fetcher.
        if (mScoreFetcher != null) {
            mScoreFetcher.teardown();
            mScoreFetcher = null;
        }

        if (mBrowserInfoFetcher != null) {
            mBrowserInfoFetcher.teardown();
            mBrowserInfoFetcher = null;
        }

        if (mBrowsersInfoFetcher != null) {
            mBrowsersInfoFetcher.teardown();
            mBrowsersInfoFetcher = null;
        }
    }

    /**
     * Each BrowserScoreView is handed this card through setBrowserLauncherCard; this value is the
     * largest score seen locally or from the server.
     */
    public double getMaxScoreDisplayed()
    {
        return mMaxScoreDisplayed;
    }

    /**
     * Creates the fetcher on first use; because onCardDisposed nulls the field, a call after
     * disposal builds a new one.
     */
    private ScoreFetcher getScoreFetcher()
    {
        if (mScoreFetcher == null) {
            mScoreFetcher = new ScoreFetcher();
        }

        return mScoreFetcher;
    }

    /**
     * Same lazy creation as getScoreFetcher, for the unknown-browser lookup.
     */
    private BrowsersInfoFetcher getBrowsersInfoFetcher()
    {
        if (mBrowsersInfoFetcher == null) {
            mBrowsersInfoFetcher = new BrowsersInfoFetcher();
        }

        return mBrowsersInfoFetcher;
    }

    /**
     * Adds a trailing space after the label so the $FLAVOR placeholder can be replaced directly in
     * front of the following word; for a label X the result is "X ".
     */
    private String getTextFlavor(ChapterScore selectedScore)
    {
        // if the browser is not found, "" is used as <FLAVOR>
        String textFlavor = "";
        BrowsersSelection.Desc desc = mGlobalBrowsersSelection.findSelectableBrowserByFlavor(selectedScore.chapterConfig);
        if (desc != null) {
            textFlavor = desc.label + " ";
        }
        return textFlavor;
    }

    /**
     * Runs card setup in order: wires the bottom button and the selection delegate, reads sizes,
     * builds one column per authorized browser, applies a default selection, applies the score
     * visibility setting, publishes the selection, then starts the score query and the
     * unknown-browser query. updateBrowsersSelection has to run after the columns exist, since it
     * reads the checked state of mSelectableViews.
     */
    @Override
    protected void inject_Chapter_Functionality(final Context context)
    {
        // set up the click behavior of lower right button
        View.OnClickListener mBottomButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Acts on the scores gathered by the last updateBrowsersSelection: one score opens
                // its detail view, two or more open a comparison with browser labels looked up by
                // flavor. A score whose flavor has no description adds no label, so the labels
                // list can be shorter than the score list.
                int selectedScoresCount = mSelectedChapterScores.size();
                if (selectedScoresCount == 1) {
                    mIMain.doExploreScore(mSelectedChapterScores.get(0));
                } else if (selectedScoresCount == 0) {
                    // 0 scores selected => DoNothing
                } else { // >= 2
                    ArrayList<String> labels = new ArrayList<String>();
                    BrowsersSelection browsersSelection = mIMain.getBenchmarkingManager().getBrowsersSelection();
                    for (ChapterScore chapterScore : mSelectedChapterScores) {
                        Desc desc = browsersSelection.findSelectableBrowserByFlavor(chapterScore.chapterConfig);
                        if (desc != null) {
                            String browserLabel = desc.label;
                            labels.add(browserLabel);
                        }
                    }
                    mIMain.doCompareScores(mSelectedChapterScores, labels);
                }
            }
        };

        // Configure the Fancy Button
        setCardDefaultButton(null, 0, mBottomButtonListener);

        // Full score-column height when bars are expanded; the score views themselves get this
        // minus mScoreKeyHeight.
        mBarChartHeight = (int) context.getResources().getDimension(
                R.dimen.CardLauncherScoreBarHeight);

        // Handles user clicks on browser buttons; each path that keeps the change ends by
        // republishing the selection and refreshing the start state.
        mChapterBrowserSelection = new CheckableImageButton.SelectionDelegate() {

            @Override
            public void onButtonChecked(final CheckableImageButton button, boolean selected)
            {
                // A state change on a browser still flagged unknown asks the user first: Yes
                // clears the flag, saves the description, redraws the icon and then publishes the
                // selection, while No or cancel unchecks the button again. The prompt does not
                // look at the selected argument, so it appears for any change on such a browser.
                CheckableButtonAttrs cba = (CheckableButtonAttrs) button
                        .getTag();
                // prompt user to mark as supported
                if (cba.Desc != null && cba.Desc.isUnknownBrowser) {
                    final CheckableButtonAttrs attrs = cba;

                    String message = context.getResources().getString(
                            R.string.dialog_mark_browser_known);

                    UIDialogs.showQuestionDialog(context, message, new UIDialogs.StandardQuestionDelegate() {

                        @Override
                        public void onPositive()
                        {
                            attrs.Desc.isUnknownBrowser = false;

                            mGlobalBrowsersSelection.updateBrowserDesc(attrs.Desc);
                            // The icon is rebuilt at attrs.Size, the size used when the column was
                            // built, with false as the last argument where createBrowserColumn
                            // passes true.
                            Bitmap bitmap = attrs.Desc.getIconBitmapClone(attrs.Size, attrs.Size, false);
                            button.setImageBitmap(bitmap);
                            updateBrowsersSelection();
                            syncStartStatus();
                        }

                        @Override
                        public void onNegative()
                        {
                            button.setSelected(false);
                        }

                        @Override
                        public void onCancel()
                        {
                            button.setSelected(false);
                        }
                    });
                } else {
                    updateBrowsersSelection();
                    syncStartStatus();
                }
            }

            @Override
            public boolean onButtonLongClicked(CheckableImageButton button)
            {
                // Long press works in bulk: the target state is the opposite of the pressed
                // button's current state, applied to every button whose browser is known. For
                // example, long-pressing an unchecked button checks all known browsers, and
                // long-pressing a checked one unchecks them. Columns with no description or an
                // unknown browser are left as they were.
                boolean select = !button.isSelected();
                for (CheckableImageButton checkableButton : mSelectableViews) {
                    CheckableButtonAttrs cba = (CheckableButtonAttrs) checkableButton.getTag();

                    // don't check unfetched or unavailable browsers
                    if (cba.Desc == null || cba.Desc.isUnknownBrowser) {
                        continue;
                    }

                    checkableButton.setSelected(select);
                }
                updateBrowsersSelection();
                syncStartStatus();
                return true;
            }
        };

        mServerLink = mIMain.getServerApiInterface();
        mScoresToCompare = new ArrayList<ChapterScore>();

        mOverlayColor = context.getResources().getColor(R.color.CardLauncherBrowserChecked);
        mChapterFlavorToLayout = new HashMap<String, LinearLayout>();
        mInflater = LayoutInflater.from(context);
        // mGlobalBrowsersSelection must be set here, before mUserSelectedBrowsers is read from it
        // and before any column is built.
        mGlobalBrowsersSelection = mIMain.getBenchmarkingManager().getBrowsersSelection();

        // Step 1: full initialization of internal fields

        mBrowserSelectorHeight = (int) context.getResources().getDimension(
                R.dimen.CardLauncherFlavorSelectorHeight);

        // The icon takes 70% of the selector height with integer math, e.g. a 100 px selector
        // gives a 70 px icon; the column width adds the spacer width on both sides, so a 10 px
        // spacer makes it 90 px wide.
        mBrowserIconSize = mBrowserSelectorHeight * 7/10;
        mScoreKeyHeight = (int) getContext().getResources().getDimension(R.dimen.CardLauncherScoreKeyHeight);
        mSpacerHeight = (int) getContext().getResources().getDimension(R.dimen.CardLauncherSelectorSpacerHeight);
        mBrowserSelectorWidth = mBrowserIconSize + ((int)getContext().getResources().getDimension(R.dimen.CardLauncherSelectorSpacerWidth) * 2);

        mBrowserSelectionView = (LinearLayout)findViewById(R.id.browser_selection);
        mSelectionLayout = (LinearLayout) findViewById(R.id.flavor_list);
        mSelectionLabels = (LinearLayout) findViewById(R.id.browser_selection_labels);
        // Reset before the column loop, because createBrowserColumn raises the max, sets
        // mSelectionMade, appends to both lists and advances mDelay once per column.
        mMaxScoreDisplayed = 0.0;
        mSelectionMade = false;
        mDelay = 200;
        mSelectableViews = new ArrayList<CheckableImageButton>();
        mBrowserScoreViews = new ArrayList<BrowserScoreView>();
        // Saved selection from earlier use; createBrowserColumn tests each column's description
        // against it with contains.
        mUserSelectedBrowsers = mGlobalBrowsersSelection.getUserSelectedBrowsers();

        // create column of views per browser
        mGlobalBrowsersSelection.refreshSelectableBrowsers();
        // Read after refreshSelectableBrowsers so the columns reflect the refreshed list.
        ArrayList<BrowsersSelection.Desc> browserDescriptions = mGlobalBrowsersSelection
                .getAuthorizedBrowsers();

        for (BrowsersSelection.Desc desc : browserDescriptions) {
            createBrowserColumn(desc);
        }

        // When none of the saved browsers has a column, the first column is checked; with no
        // columns at all the selector is hidden and the card is disabled with a no-browsers
        // message.
        if (!mSelectionMade) {
            // no previous selection, select first browser
            if (!mSelectableViews.isEmpty()) {
                mSelectableViews.get(0).setSelected(true);
            } else {
                mSelectionLayout.setVisibility(View.GONE);
                setCardDisabledForever(R.string.card_launcher_no_browsers);
            }
        }

        // Restores the stored expand or collapse state; the toggle button flips it and
        // syncBrowserScoreVisibility both saves it and resizes the columns.
        mBrowserScoresVisible = VellamoInfo.getShowBrowserScoresInLauncher(context);
        mBrowserScoreVisibilityButton = (Button)findViewById(R.id.browser_scores_visibility_button);
        // TODO: add listener on the FragmentManager's BackStack call - so that on return we
        // set the visibility correctly

        mBrowserScoreVisibilityButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_expander_shrink_white, 0);
        mBrowserScoreVisibilityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                mBrowserScoresVisible = !mBrowserScoresVisible;
                syncBrowserScoreVisibility(context);
            }
        });

        // TODO: Add handling for if the settings are changed NOT from this screen via a callback
        syncBrowserScoreVisibility(context);

        // Publishes the initial checked state, including any default choice made above, and fills
        // mSelectedChapterScores before the fetches start.
        updateBrowsersSelection();

        // step 3: kick off the score fetchers
        getScoreFetcher().start();

        // step 5: kick off the browser info fetcher that finds info for unknown browsers
        ArrayList<VChapterConfig> browsersToCheckForUpdate = new ArrayList<VChapterConfig>();
        // Only descriptions still flagged unknown are sent for lookup; the list may be empty and
        // the call is still made.
        for (BrowsersSelection.Desc desc : browserDescriptions) {
            if (desc.isUnknownBrowser) {
                browsersToCheckForUpdate.add(desc.browserChapterConfig);
            }
        }

        getBrowsersInfoFetcher().start(browsersToCheckForUpdate);
    }

    /**
     * Saves the current flag first, then shows or hides the chart key, resizes every column for
     * the chosen graph height and swaps the toggle icon. Collapsed columns get
     * BrowserScoreView.SMALL_TEXT_HEIGHT_PX instead of mBarChartHeight.
     */
    private void syncBrowserScoreVisibility(Context context)
    {
        LinearLayout browserChartKey = (LinearLayout)findViewById(R.id.browser_chart_key);
        int chartHeight;

        VellamoInfo.setShowBrowserScoresInLauncher(context, mBrowserScoresVisible);

        if (mBrowserScoresVisible) {
            browserChartKey.setVisibility(View.VISIBLE);
            chartHeight = mBarChartHeight;
            determineSelectionLayout(chartHeight);
            mBrowserScoreVisibilityButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_expander_shrink_white, 0);
        } else {
            browserChartKey.setVisibility(View.GONE);
            chartHeight = BrowserScoreView.SMALL_TEXT_HEIGHT_PX;
            determineSelectionLayout(chartHeight);
            mBrowserScoreVisibilityButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_expander_expand_white, 0);
        }
    }

    /**
     * Example: spacer 8, graphRoom 120 and selector 60 give lpHeight 196; expanded with a 20 px
     * key, each score view gets 100, the selection layout 176, and the labels and outer container
     * 196, so the containers keep room for the key. Collapsed, the offset is 0 and all three use
     * the full lpHeight.
     */
    private void determineSelectionLayout(int graphRoom)
    {
        // given the room for the graph, calculate the heights of the score views, the selection layout and its containers
        int lpHeight = (mSpacerHeight * 2) + graphRoom + mBrowserSelectorHeight;
        int hideOffset;

        hideOffset = (mBrowserScoresVisible ? mScoreKeyHeight : 0);

        for (BrowserScoreView browserScoreView : mBrowserScoreViews) {
            browserScoreView.setExpanded(mBrowserScoresVisible);
            browserScoreView.setLayoutParams(new LinearLayout.LayoutParams(mBrowserSelectorWidth, graphRoom - hideOffset));
        }

        // update selectionlayout to the now-correct height
        lpHeight -= hideOffset;
        mSelectionLayout.setLayoutParams(new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, lpHeight));

        // update mSelectionLabels and mBrowserSelectionView
        int iconRight = mFancyButton.getFixedWidth();
        // The label column's width follows the fancy button's fixed width.
        mSelectionLabels.setLayoutParams(new LinearLayout.LayoutParams(iconRight, lpHeight + hideOffset));
        mBrowserSelectionView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, lpHeight + hideOffset));
    }

    /**
     * Builds one column: finds the browser's latest local score, inflates the column, sets up its
     * score view and checkable button, animates the button in, and checks it when the browser is
     * in the saved selection. A null desc gives a column with a generic icon, no flavor mapping
     * and no score.
     */
    private void createBrowserColumn(BrowsersSelection.Desc desc)
    {
        // determine the top score to see if able to select this
        ChapterScore chapterScore = null;
        if (desc != null) {
            // Prefers a score recorded with the exact configuration and falls back to the latest
            // score of the same flavor; finding either marks the card as having selectable scores.
            chapterScore = mIMain.getChapterScoresManager().getLatestForExactConfig(
                    desc.browserChapterConfig);

            if (null != chapterScore) {
                mHasSelectableScores = true;
            } else {
                chapterScore = mIMain.getChapterScoresManager().getLatestForSameFlavor(
                        desc.browserChapterConfig);

                if (null != chapterScore) {
                    mHasSelectableScores = true;
                }
            }
        }

        LinearLayout browserColumn = (LinearLayout) mInflater
                .inflate(R.layout.card_launcher_browser_column, null);
        if (desc != null) {
            // Registers the column by flavor so displayResults can find it.
            mChapterFlavorToLayout.put(desc.browserChapterConfig.ChapterFlavor, browserColumn);
        }

        BrowserScoreView browserScore = (BrowserScoreView) browserColumn.findViewById(R.id.browser_expanded);
        browserScore.setBrowserLauncherCard(this);
        if (desc != null) {
            browserScore.setCurrentBrowser(desc.browserChapterConfig);
        }
        // Starts at the expanded size; syncBrowserScoreVisibility later resizes every view held in
        // mBrowserScoreViews.
        browserScore.setLayoutParams(new LinearLayout.LayoutParams(mBrowserSelectorWidth, mBarChartHeight - mScoreKeyHeight));
        mBrowserScoreViews.add(browserScore);

        CheckableImageButton browserButton = (CheckableImageButton) browserColumn
                .findViewById(R.id.card_browser_button);

        Bitmap iconBitmap = null;
        if (desc != null) {
            iconBitmap = desc.getIconBitmapClone(mBrowserIconSize, mBrowserIconSize, true);
        } else {
            Resources r = getResources();
            iconBitmap = BitmapFactory.decodeResource(r, R.drawable.device_software);
        }

        // The tag carries the description, the local score and the icon size, so the delegates and
        // selection code can recover them from the button alone.
        browserButton.setTag(new CheckableButtonAttrs(desc, chapterScore, mBrowserIconSize));
        browserButton.setLayoutParams(new LinearLayout.LayoutParams(mBrowserSelectorWidth, mBrowserSelectorHeight));
        browserButton.setImageBitmap(iconBitmap);
        browserButton.setScaleType(ImageView.ScaleType.CENTER);
        browserButton.setCheckedOverlayColor(mOverlayColor);
        browserButton.setSelectionDelegate(mChapterBrowserSelection);
        mSelectableViews.add(browserButton);

        // Each column passes the current mDelay, and 300 plus it, to the animation; with the +80
        // step below, the first three columns use 200, 280 and 360, so the icons appear one after
        // another.
        AniUtils.animateInDip(browserButton, 0, -64, 300 + mDelay, mDelay, true, null);

        mDelay += 80;

        // A local score raises the shared max before any server data arrives and is shown as the
        // column's local score.
        if (chapterScore != null) {
            double score = chapterScore.numericScore;
            if (score > mMaxScoreDisplayed) {
                mMaxScoreDisplayed = score;
            }

            browserScore.setLocalScore(chapterScore);
        }

        // Restores the saved selection; whether the list contains this description is decided by
        // Desc equality.
        if (desc != null && mUserSelectedBrowsers.contains(desc)) {
            browserButton.setSelected(true);
            mSelectionMade = true;
        }
        mSelectionLayout.addView(browserColumn);
    }

    /**
     * Recomputes whether the run button is enabled and picks the fancy button and run texts from
     * the checked buttons and mSelectedChapterScores, so callers run updateBrowsersSelection
     * first.
     */
    @Override
    protected void syncStartStatus()
    {
        // A local browser must be selected, otherwise grey out the button
        // Disabling the button because there are no local browsers pre-empts this logic
        boolean installableBrowserSelected = isInstallableBrowserSelected();
        // Start needs the card collapsed, or expanded with at least one benchmark chosen, and the
        // last column must not be a checked description-less column; e.g. expanded with no
        // benchmark ids gives false whatever the browsers are. At least one checked button is also
        // required below.
        mCanStart = (!getCardExpanded() || (mSelectedBenchmarkIds != null && !mSelectedBenchmarkIds
                .isEmpty())) && !installableBrowserSelected;

        int selectedViewsCount = 0;
        if (mSelectableViews != null) {
            for (CheckableImageButton v : mSelectableViews) {
                if (v.isSelected()) {
                    selectedViewsCount++;
                }
            }

            if (mCanStart && selectedViewsCount < 1) {
                mCanStart = false;
            }
        }

        mRunButton.setEnabled(mCanStart);
        // A blocked start draws the fancy button at alpha 96, which is 128 - 32, and makes it
        // swallow clicks.
        mFancyButton.setMaxAlpha(((mCanStart) ? (255) : (128 - 32)));
        mFancyButton.setEatClicks(!mCanStart);

        // set the text on the fancy button: either the "explore score", "compare scores", or neither

        Context context = getContext();
        // A checked browser without a local score makes the two counts differ, e.g. two checked
        // with one score gives 1 against 2, which hides the explore button and the run-again text.
        int selectedScoresCount = mSelectedChapterScores.size();
        // the purpose of this is to prevent the trail/lag case of these being out of sync
        boolean allSelectedHaveScores = (selectedScoresCount == selectedViewsCount || mSelectableViews == null);

        // One score fills the template with the score rounded to a whole number, e.g. 1234.5
        // becomes 1235, and the browser label; two to four scores give a compare label with the
        // count; five or more, or mismatched counts, hide the button.
        if (selectedScoresCount == 1 && allSelectedHaveScores) {
            ChapterScore selectedScore = mSelectedChapterScores.get(0);
            String textTemplate = context.getString(R.string.card_launcher_explore_score);
            String textScore = String.valueOf(Math.round(selectedScore.numericScore));
            String textFlavor = getTextFlavor(selectedScore);
            setCardDefaultButtonText(textTemplate.replace("$SCORE", textScore).replace("$FLAVOR",
                    textFlavor));
            setCardDefaultButtonDrawable(R.drawable.ic_action_score_explore);
            setCardDefaultButtonVisible(true);
        } else if (selectedScoresCount >= 2 && selectedScoresCount <= 4 && allSelectedHaveScores) {
            String textTemplate = context.getString(R.string.card_launcher_compare_scores);
            setCardDefaultButtonText(textTemplate.replace("$N", String.valueOf(selectedScoresCount)));
            setCardDefaultButtonDrawable(R.drawable.ic_action_score_compare);
            setCardDefaultButtonVisible(true);
        } else { // force make not visible
            setCardDefaultButtonVisible(false);
        }

        // More than one checked browser shows the count; otherwise a matching score gives the
        // run-again wording, and anything else the plain run text.
        if (selectedViewsCount > 1) {
            mRunText.setText(getContext().getString(R.string.card_launcher_run_num).replace("$N",
                    String.valueOf(selectedViewsCount)));
        } else if (selectedScoresCount > 0 && allSelectedHaveScores) {
            mRunText.setText(R.string.card_launcher_run_again);
        } else {
            mRunText.setText(R.string.card_launcher_run);
        }
    }

    /**
     * Only the last button is examined: the result is true when that button is checked and has no
     * description, which is the column createBrowserColumn builds with a generic icon. Any other
     * checked button, or an empty or null list, gives false.
     */
    private boolean isInstallableBrowserSelected()
    {
        if (mSelectableViews != null) {
            int viewCount = mSelectableViews.size();
            if (viewCount != 0) {
                CheckableImageButton selected = mSelectableViews.get(viewCount - 1);
                if (selected.isSelected()) {
                    CheckableButtonAttrs cba = (CheckableButtonAttrs) selected.getTag();
                    if (cba.Desc == null) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Rebuilds the selection from the checked state each call, clearing mSelectedChapterScores
     * first so earlier scores do not remain. Checked buttons with a description go into the saved
     * selection, and their score is added only when one was found at column creation; a checked
     * button without a description is logged and left out of both.
     */
    private void updateBrowsersSelection()
    {
        ArrayList<BrowsersSelection.Desc> selection = new ArrayList<BrowsersSelection.Desc>();
        mSelectedChapterScores.clear();

        for (CheckableImageButton v : mSelectableViews) {
            if (v.isSelected()) {
                CheckableButtonAttrs cba = (CheckableButtonAttrs) v.getTag();
                if (cba.Desc != null) {
                    selection.add(cba.Desc);
                    if (cba.ChapterScore != null) {
                        mSelectedChapterScores.add(cba.ChapterScore);
                    }
                } else {
                    Logger.apierror("null tag");
                }
            }
        }

        mGlobalBrowsersSelection.setUserSelectedBrowsers(selection);
    }

    /**
     * Applies every collected server score to its column by flavor and skips flavors with no
     * column. Columns are gathered in a map keyed by flavor so each one is invalidated once, even
     * when several scores touch it.
     */
    private void displayResults()
    {
        HashMap<String, LinearLayout> layoutsToRedraw = new HashMap<String, LinearLayout>();

        Logger.debug("mScoresToCompare.size=" + mScoresToCompare.size());

        for (ChapterScore chapterScore : mScoresToCompare) {
            double score = chapterScore.numericScore;
            VChapterConfig vChapterConfig = chapterScore.chapterConfig;

            LinearLayout browserColumn = mChapterFlavorToLayout.get(vChapterConfig.ChapterFlavor);
            if (browserColumn == null) {
                Logger.debug("Browser " + vChapterConfig.getPrettyTitle(getContext())
                        + " (" + vChapterConfig + ") NOT added to Launcher");
                continue;
            }
            BrowserScoreView browserScore = (BrowserScoreView) browserColumn
                    .findViewById(R.id.browser_expanded);

            // A column is updated only when it has no cloud score yet or the numbers differ, so a
            // repeated result causes no redraw.
            if (browserScore.getCloudScore() == null
                    || browserScore.getCloudScore().numericScore != score) {
                browserScore.setCloudScore(chapterScore);
                layoutsToRedraw.put(vChapterConfig.ChapterFlavor, browserColumn);

                if (mMaxScoreDisplayed < score) {
                    mMaxScoreDisplayed = score;
                    Logger.debug("new max score=" + score);

                    // a new max rescales every bar, so redraw all of them
                    layoutsToRedraw.putAll(mChapterFlavorToLayout);
                }
            }
        }

        for (String redrawFlavor : layoutsToRedraw.keySet()) {
            Logger.debug("redraw bar for " + redrawFlavor);
            LinearLayout browserColumn = mChapterFlavorToLayout.get(redrawFlavor);
            BrowserScoreView browserScore = (BrowserScoreView) browserColumn
                    .findViewById(R.id.browser_expanded);

            browserScore.invalidate();
        }
    }

    /**
     * Logs the message and still redraws with whatever scores were already collected.
     */
    private void displayFatalIssue(String errorMessage)
    {
        Logger.error(errorMessage);
        displayResults();
    }

    /**
     * Appends each server score and raises the shared max from it before a single redraw of all
     * results.
     */
    private void processNetworkResults(ArrayList<ScorePoint> scores)
    {
        for (ScorePoint scorePoint : scores) {
            mScoresToCompare.add(scorePoint.chapterScore);

            double score = scorePoint.chapterScore.numericScore;
            if (score > mMaxScoreDisplayed) {
                mMaxScoreDisplayed = score;
            }

            Logger.debug(scorePoint.chapterScore.chapterConfig.toString() + ":" + scorePoint.chapterScore.numericScore);
        }

        displayResults();
    }

    /**
     * Asks the server about browsers flagged unknown and copies any new display name or supported
     * status back into the shared BrowsersSelection. start cancels a pending request before
     * issuing a new one.
     */
    private class BrowsersInfoFetcher
    {
        private ApiFutureCall mApiCall;
        private ArrayList<VChapterConfig> mChapterConfigs;

        void start(ArrayList<VChapterConfig> chapterConfigs)
        {
            Logger.debugHere();
            teardown();

            mChapterConfigs = chapterConfigs;
            mApiCall = mServerLink.apiBrowsersInfo(mBrowserInfoDelegate, mChapterConfigs);
        }

        void teardown()
        {
            if (mApiCall != null) {
                mApiCall.cancel();
                mApiCall = null;
            }
        }

        private final ApiCallDelegate<ResolvedBrowsersInfo> mBrowserInfoDelegate = new ApiCallDelegate<ResolvedBrowsersInfo>() {

            @Override
            public void onCallStarted()
            {
            }

            @Override
            public void onCallProgress(int percent)
            {
            }

            @Override
            public void onCallEndDone(ResolvedBrowsersInfo result)
            {
                Logger.debugHere();

                // On an error result the call reference is left as it is and the message goes to
                // displayFatalIssue.
                if (result.hasError) {
                    displayFatalIssue(result.errorMessage);
                    return;
                }

                mApiCall = null;

                // look up each browser in the browser selection
                // if found, update the label and reset isUnknownBrowser when supported

                for (VChapterConfig chapterConfig : mChapterConfigs) {
                    // Details are looked up with the same config objects that were sent in the
                    // request.
                    BrowserDetails browserDetails = result.browsersDetails.get(chapterConfig);
                    Desc desc = mGlobalBrowsersSelection.findSelectableBrowserByFlavor(chapterConfig);

                    // A browser is updated only if it has a description and either the server name
                    // is non-empty and differs from the current label, or the browser is flagged
                    // unknown and the server reports it supported. For example, an unknown browser
                    // whose details have the same name and isSupported true passes, while one with
                    // the same name and isSupported false is skipped.
                    if (desc == null || !((browserDetails.prettyName != null && !desc.label.equals(browserDetails.prettyName) && browserDetails.prettyName.length() > 0) || (desc.isUnknownBrowser && browserDetails.isSupported))) {
                        Logger.debug("No desc for chapterConfig=" + chapterConfig);
                        continue;
                    }

                    // update the label
                    if (browserDetails.prettyName != null && browserDetails.prettyName.length() > 0) {
                        Logger.debug("updating desc for chapterConfig=" + chapterConfig + ", label=" + browserDetails.prettyName);
                        desc.label = browserDetails.prettyName;
                    }

                    if (browserDetails.isSupported) {
                        Logger.debug("updating desc for chapterConfig=" + chapterConfig + ", isUnknownBrowser=false");
                        desc.isUnknownBrowser = false;
                    }

                    // Writes the changed description back to the shared selection.
                    mGlobalBrowsersSelection.updateBrowserDesc(desc);
                }
            }

            @Override
            public void onCallEndError(ResponseBase error)
            {
                displayFatalIssue(error.errorMessage);
            }

            @Override
            public void onCallCancelled()
            {
            }
        };
    }

    /**
     * Requests this device's browser-chapter scores, up to MAX_QUERY_SCORES_RETURNED, with the
     * configs of every authorized browser attached, and hands a non-empty result to
     * processNetworkResults.
     */
    private class ScoreFetcher
    {
        private ApiFutureCall mApiCall;

        void start()
        {
            // Step 1: Query server for points from this device
            ArrayList<ChapterQuery> chapterQueries = new ArrayList<IServerApiV3.ChapterQuery>();
            // A single chapter query, for the browser chapter only.
            final ChapterQuery chapterQueryBrowser = new ChapterQuery();
            chapterQueryBrowser.vchapter = VChapter.CHAPTER_BROWSER;
            chapterQueryBrowser.maxScoresToBeReturned = MAX_QUERY_SCORES_RETURNED;
            chapterQueries.add(chapterQueryBrowser);

            QueryPoints queryPoints = new QueryPoints();
            queryPoints.targetAttributes = VTargetAttributes.THIS_DEVICE;;
            queryPoints.chapterQueries = chapterQueries;

            ArrayList<VChapterConfig> localBrowsers = new ArrayList<VChapterConfig>();
            BrowsersSelection bs = mIMain.getBenchmarkingManager().getBrowsersSelection();
            for (Desc desc : bs.getAuthorizedBrowsers()) {
                localBrowsers.add(desc.browserChapterConfig);
            }
            queryPoints.localBrowsers = localBrowsers;

            // Cancels any earlier request before issuing this one, so at most one device-points
            // call is tracked.
            teardown();
            mApiCall = mServerLink.apiDevicePoints(mScoreDelegate, queryPoints);
        }

        void teardown()
        {
            if (mApiCall != null) {
                mApiCall.cancel();
                mApiCall = null;
            }
        }

        private final ApiCallDelegate<ResolvedScores> mScoreDelegate = new ApiCallDelegate<ResolvedScores>() {

            @Override
            public void onCallStarted()
            {
            }

            @Override
            public void onCallProgress(int percent)
            {
            }

            @Override
            public void onCallEndDone(ResolvedScores result)
            {
                //
                // TODO: check if this case can even happen (redundancy?)...
                //
                if (result.hasError) {
                    displayFatalIssue(result.errorMessage);
                    return;
                }

                ArrayList<ScorePoint> scores = result.scores;
                // A null or empty list is reported through displayFatalIssue with the no-points
                // message; the call reference is cleared only for a non-empty result.
                if (scores != null && !scores.isEmpty()) {
                    mApiCall = null;
                    processNetworkResults(scores);
                } else {
                    String errorMessage = mIMain.getContext().getString(R.string.card_plot_issue_nopoints);
                    displayFatalIssue(errorMessage);
                }
            }

            @Override
            public void onCallEndError(ResponseBase error)
            {
                displayFatalIssue(error.errorMessage);
            }

            @Override
            public void onCallCancelled()
            {
            }
        };
    }
}
