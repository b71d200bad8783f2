package com.sysalix.vellamo.main.ui.cards;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sysalix.skunkworks.ui.ButtonOrbitRing;
import com.sysalix.skunkworks.ui.cards.CardsViewBaseCard;
import com.sysalix.skunkworks.ui.cards.CardsViewDefaultCard;
import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.vellamo.R;
import com.sysalix.vellamo.benchmarks.AbstractBenchmark;
import com.sysalix.vellamo.main.BenchmarkingManager;
import com.sysalix.vellamo.main.IMainActivity;
import com.sysalix.vellamo.main.scores.ChapterScore;
import com.sysalix.vellamo.shared.VChapter;

import java.util.ArrayList;

/**
 * Launcher card of one official chapter: the orbit button and the run text start the whole
 * chapter while the card is collapsed, or the benchmarks checked in the expansion while it is
 * expanded. The bottom button explores the chapter's latest local score. Subclasses replace the
 * chapter specific parts through inject_Chapter_Functionality and syncStartStatus.
 */
@SuppressLint("ViewConstructor")
public class LauncherCard extends CardsViewDefaultCard {

    protected final IMainActivity mIMain;
    protected final VChapter mChapter;

    /** Scores the bottom button offers: here the chapter's latest, in subclasses a selection. */
    protected final ArrayList<ChapterScore> mSelectedChapterScores;
    /**
     * Set once a score has been picked. It chooses run versus run again, and allows the bottom
     * button.
     */
    protected boolean mHasSelectableScores;
    /**
     * Derived only in syncStartStatus. startBenchmarking does nothing while it is false.
     */
    protected boolean mCanStart;
    /** Benchmarks checked in the expansion, in chapter order; empty until the card is expanded. */
    protected final ArrayList<String> mSelectedBenchmarkIds;

    protected final View mRunButton;
    protected final TextView mRunText;
    protected final ButtonOrbitRing mFancyButton;

    public LauncherCard(IMainActivity iMain, VChapter chapter, Context context) {
        // The topbar layout is per chapter. Every such layout must hold the orbit, run button and
        // run description views, since those lookups are not null-checked.
        super(context, chapter.getLauncherCardTopbarLayout(), CardsViewBaseCard.Elevation.Raised);
        mIMain = iMain;
        mChapter = chapter;
        mSelectedChapterScores = new ArrayList<ChapterScore>();
        mSelectedBenchmarkIds = new ArrayList<String>();
        mHasSelectableScores = false;
        mCanStart = false;

        final Resources res = context.getResources();
        setCardTopbarTitle(chapter.toLocalizedName(res));
        final int descriptionRes = chapter.getLauncherDescriptionString();
        if (descriptionRes != 0) {
            setCardTopbarSubTitle(context, descriptionRes);
        }

        // The tag (e.g. beta) is shown only for chapters that have one.
        final ImageView tagImage = (ImageView) findViewInTopbarById(R.id.card_launcher_tag_image);
        // The tag view may be missing from a chapter's topbar layout.
        if (tagImage != null) {
            final int tagRes = chapter.getLauncherCardTagImage();
            if (tagRes != 0) {
                tagImage.setImageResource(tagRes);
                tagImage.setVisibility(View.VISIBLE);
            } else {
                tagImage.setVisibility(View.GONE);
            }
        }

        // Both the orbit and the run button start the benchmarks.
        mFancyButton = (ButtonOrbitRing) findViewInTopbarById(R.id.card_launcher_orbit);
        // Long presses are off, so the empty onLongClicked below does nothing.
        mFancyButton.setLongPressEnabled(false);
        mFancyButton.setClickListener(new ButtonOrbitRing.ClickListener() {
            @Override
            public void onClicked() {
                startBenchmarking();
            }

            @Override
            public void onLongClicked() {
            }
        });
        mRunButton = findViewInTopbarById(R.id.card_launcher_run_button);
        mRunButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startBenchmarking();
            }
        });
        mRunText = (TextView) findViewInTopbarById(R.id.card_launcher_run_description);

        // The expansion lists the chapter's benchmarks. Set before the chapter functionality,
        // which may still disable the card for good.
        setCardContextButtonMode(ContextButtonMode.ExpanderOneLevel, false);

        // Subclass overrides run from this constructor, before the subclass's own field
        // initializers. There they still see null or default values.
        inject_Chapter_Functionality(context);
        // Runs after the injection, so the first state already reflects any score found.
        syncStartStatus();
    }

    /**
     * Chapter specific set-up, run once from the constructor after the common views are bound.
     * This one offers the chapter's latest complete local score on the bottom button.
     */
    protected void inject_Chapter_Functionality(Context context) {
        // Null when the chapter has no complete local score; the bottom button then stays hidden.
        final ChapterScore latest = mIMain.getChapterScoresManager().getLatestForChapter(mChapter);
        if (latest != null) {
            mSelectedChapterScores.add(latest);
            mHasSelectableScores = true;
        }
        // Text and drawable are left empty here; syncStartStatus fills them in.
        setCardDefaultButton(null, 0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only with exactly one selected score.
                if (mSelectedChapterScores.size() == 1) {
                    mIMain.doExploreScore(mSelectedChapterScores.get(0));
                }
            }
        });
    }

    /**
     * Recomputes mCanStart and refreshes the run controls and the bottom button; called whenever
     * the selection or the expansion changes.
     */
    protected void syncStartStatus() {
        // Collapsed, the whole chapter can always start. Expanded, at least one benchmark must be
        // checked.
        mCanStart = !getCardExpanded() || !mSelectedBenchmarkIds.isEmpty();

        mRunButton.setEnabled(mCanStart);
        // Disabled, the orbit fades to alpha 96 of 255 and swallows clicks.
        mFancyButton.setMaxAlpha(mCanStart ? 255 : (128 - 32));
        mFancyButton.setEatClicks(!mCanStart);

        final Context context = getContext();
        if (mHasSelectableScores && mSelectedChapterScores.size() == 1) {
            final ChapterScore score = mSelectedChapterScores.get(0);
            // For example, a score of 1234.6 shows as 1235; $FLAVOR is cleared.
            setCardDefaultButtonText(context.getString(R.string.card_launcher_explore_score)
                    .replace("$SCORE", String.valueOf(Math.round(score.numericScore)))
                    .replace("$FLAVOR", ""));
            setCardDefaultButtonDrawable(R.drawable.ic_action_score_explore);
            setCardDefaultButtonVisible(true);
        } else {
            setCardDefaultButtonVisible(false);
        }

        if (mHasSelectableScores) {
            mRunText.setText(R.string.card_launcher_run_again);
        } else {
            mRunText.setText(R.string.card_launcher_run);
        }
    }

    @Override
    public void setCardExpanded(boolean nowexpanded) {
        // Compared before super changes the state, so the old expansion is what gets compared.
        final boolean changed = (nowexpanded != getCardExpanded());
        super.setCardExpanded(nowexpanded);
        // What the run button starts depends on the expansion.
        if (changed) {
            syncStartStatus();
        }
    }

    @Override
    protected void onCardInjectExpandedView(FrameLayout parent, LayoutInflater inflater) {
        final Context context = getContext();
        final View root = inflater.inflate(R.layout.card_launcher_expansion, parent, true);
        final TextView details = (TextView) root.findViewById(R.id.card_launcher_details_text);
        details.setText(R.string.card_launcher_expansion_description);
        final LinearLayout list = (LinearLayout) root.findViewById(R.id.card_launcher_details_listview);

        // Every benchmark starts checked, so expanding alone does not change what runs.
        final ArrayList<String> chapterIds = mChapter.getBenchmarkIds(context);
        // Cleared first, so a repeated injection does not list ids twice.
        mSelectedBenchmarkIds.clear();
        mSelectedBenchmarkIds.addAll(chapterIds);
        for (final String benchmarkId : chapterIds) {
            final CheckBox row = (CheckBox) inflater.inflate(
                    R.layout.card_launcher_expansion_benchmark, list, false);
            row.setText(AbstractBenchmark.getLocalizedName(benchmarkId, context));
            row.setChecked(true);
            row.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Rebuilt in chapter order, so the run order never depends on click order.
                    mSelectedBenchmarkIds.clear();
                    // Child i matches chapterIds[i] only because the rows were added in that
                    // order. The list must hold nothing but these check boxes.
                    for (int i = 0; i < list.getChildCount(); i++) {
                        if (((CheckBox) list.getChildAt(i)).isChecked()) {
                            mSelectedBenchmarkIds.add(chapterIds.get(i));
                        }
                    }
                    syncStartStatus();
                }
            });
            list.addView(row);
        }
    }

    /**
     * Also reached through the orbit while its clicks are eaten, so the flag is checked again
     * here.
     */
    private void startBenchmarking() {
        if (!mCanStart) {
            return;
        }
        final BenchmarkingManager manager = mIMain.getBenchmarkingManager();
        if (getCardExpanded()) {
            Logger.debug("starting " + mSelectedBenchmarkIds.size() + " selected benchmarks");
            // A copy, so checking boxes during the run cannot change the running selection.
            manager.startBenchmarkingCustom(new ArrayList<String>(mSelectedBenchmarkIds));
        } else {
            // Collapsed, the whole chapter runs whatever was checked before.
            manager.startBenchmarkingChapter(mChapter);
        }
    }
}
