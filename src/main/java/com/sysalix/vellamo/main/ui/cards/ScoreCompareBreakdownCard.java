package com.sysalix.vellamo.main.ui.cards;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.sysalix.skunkworks.ui.cards.CardsViewBaseCard;
import com.sysalix.skunkworks.ui.cards.CardsViewDefaultCard;
import com.sysalix.skunkworks.ui.charts.ChartDataSetColumn;
import com.sysalix.skunkworks.ui.charts.ChartViewInterface;
import com.sysalix.skunkworks.ui.charts.ColorProvider;
import com.sysalix.skunkworks.ui.charts.MultiBarChartView;
import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.vellamo.R;
import com.sysalix.vellamo.benchmarks.AbstractBenchmark;
import com.sysalix.vellamo.benchmarks.BenchmarkResult;
import com.sysalix.vellamo.main.scores.ChapterScore;
import com.sysalix.vellamo.shared.VChapter;
import com.sysalix.vellamo.shared.VellamoInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * This Card shows a chapter's benchmarkResults in a bar chart such that the sub-score values
 * of two or more chapterScores can be directly compared. The chapter of the first score
 * defines the benchmarks that are shown.
 */
@SuppressLint("ViewConstructor")
public class ScoreCompareBreakdownCard extends CardsViewDefaultCard
                                       implements ChartViewInterface.SelectionDelegate
{
    // All the ChapterScores which should be compared on this card
    private final ArrayList<ChapterScore> mChapterScores;
    // One legend label per entry of mChapterScores
    private final ArrayList<String> mLabels;
    // Supplies one color per data set
    private final ColorProvider mColorProvider;

    /**
     * Needs at least one score, since the first defines the chapter, and one label per score in
     * the same order.
     */
    public ScoreCompareBreakdownCard(Context context,
                                     ArrayList<ChapterScore> chapterScores,
                                     ArrayList<String> labels,
                                     ColorProvider colorProvider,
                                     CardsViewBaseCard.Elevation elevation) {
        super(context, elevation);

        // The lists are kept by reference, not copied
        mChapterScores = chapterScores;
        mLabels = labels;

        mColorProvider = colorProvider;

        setCardTopbarTitle(context.getString(R.string.card_explore_breakdown_title));

        // Starts expanded, so the chart is built right away.
        setCardContextButtonMode(ContextButtonMode.ExpanderOneLevel, true);
        setCardExpanded(true);
    }

    @Override
    protected void onCardInjectExpandedView(FrameLayout container, LayoutInflater factory) {
        View samView = factory.inflate(R.layout.card_compare_breakdown_expansion, container, /* auto-attach = */ true);
        MultiBarChartView bc = (MultiBarChartView) samView.findViewById(R.id.bar_chart);

        bc.setupSelection(ChartViewInterface.SelectionBehavior.SelectSingle, this, 0);

        final Context context = getContext();

        final ArrayList<String> benchmarkIds = new ArrayList<>();
        // Only benchmarks of the first score's chapter are charted; results for other ids are
        // logged and dropped.
        VChapter chapter = mChapterScores.get(0).getChapter();
        benchmarkIds.addAll(chapter.getBenchmarkIds(context));

        // This map will associate the benchmark id to double values
        int scoresCount = mChapterScores.size();
        // Each benchmark maps to one slot per score, in mChapterScores order; missing or null
        // results stay 0.0.
        final HashMap<String, double[]> results = new HashMap<>();
        // Initialize with the right number of doubles, all with default values
        for (String benchId : benchmarkIds) {
            results.put(benchId, new double[scoresCount]);
        }

        // Fill up the results by distributing all this hammering into its appropriate place
        int chapterScoreIndex;
        for (chapterScoreIndex = 0; chapterScoreIndex < scoresCount; ++chapterScoreIndex) {
            ChapterScore currChapScore = mChapterScores.get(chapterScoreIndex);
            if (currChapScore.benchmarkResults == null) {
                Logger.apierror("ChapterScore missing its benchmarkResults");
                // One score without results stops the whole chart, and the chart is then left as
                // the layout defines it.
                return;
            }
            for (BenchmarkResult benchResult : currChapScore.benchmarkResults) {
                String benchId = benchResult.getBenchmarkId();
                Double benchScore = benchResult.getScore();
                if (results.containsKey(benchId)) {
                    results.get(benchId)[chapterScoreIndex] = (benchScore != null) ? benchScore : 0.0d;
                } else {
                    Logger.apierror("unexpected benchmark result for this chapter");
                }
            }
        }

        // If comparing only two chapterscores, it can be useful to see these sorted by the most differentiated results.
        if (scoresCount == 2 && VellamoInfo.getSettings_SortComparisonByDifference(context)) {
            // Sorted by first minus second score, largest first; for example differences 30, -5,
            // 12 give the order 30, 12, -5. A negative difference counts as smaller, not as larger
            // in magnitude.
            Collections.sort(benchmarkIds, new Comparator<String>() {
                @Override
                public int compare(String thisOne, String theOther) {
                    double[] thisScores = results.get(thisOne);
                    double[] theirScores = results.get(theOther);
                    int theValue;
                    // Never true here, since every id in the list was put in the map above.
                    if (thisScores == null) { // uh-oh, fail this one. second-wins.
                        theValue = 1;
                    } else if (theirScores == null) { // fail the other one. first-wins.
                        theValue = -1;
                    } else {
                        // focusing just on the scores, come up with the difference (this can be negative)
                        double firstDiff = thisScores[0] - thisScores[1];
                        double secondDiff = theirScores[0] - theirScores[1];
                        theValue = (firstDiff > secondDiff) ? -1
                                : ((firstDiff < secondDiff) ? 1
                                : 0);
                    }
                    return theValue;
                }
            });
        }

        // Save the new info into the MultiBarChart
        for (chapterScoreIndex = 0; chapterScoreIndex < scoresCount; ++chapterScoreIndex) {
            ChartDataSetColumn cdstc = new ChartDataSetColumn();
            int dimensionIndex = 0;
            for (String benchId : benchmarkIds) {
                String shortLabel = AbstractBenchmark.getLocalizedName(benchId, context);
                // The value is never null because the map has every listed id; auto-boxing makes
                // the check redundant.
                Double dimensionScore = results.get(benchId)[chapterScoreIndex]; // should not crash
                cdstc.addPoint(shortLabel, dimensionIndex++, (dimensionScore != null) ? dimensionScore : 0.0d, true, false);
            }
            // The color provider is advanced once per data set, so colors depend on its state
            // before this call.
            bc.addDataSet(cdstc, mLabels.get(chapterScoreIndex), mColorProvider.next());
        }

        bc.setVisibility(View.VISIBLE);
    }


    /////////////////////////////////////////////////////////////////////////////////
    // ChartViewInterface.SelectionDelegate methods
    /////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onChartSelectionChanged(ChartDataSetColumn col, ArrayList<Integer> indices) {
        // Selection handling is not implemented yet
        Logger.userPassiveNotImplemented(getContext());
    }
}
