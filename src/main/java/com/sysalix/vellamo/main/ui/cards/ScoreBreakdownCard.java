/*
 * Builds the expandable score breakdown of one chapter: a bar chart with one bar per benchmark
 * that has a result, in the chapter's benchmark order and in the chapter's score color. Selecting
 * a bar opens that benchmark's description dialog with its rounded score. mBenchmarkIds is filled
 * as the bars are added, so a bar index and a list index name the same benchmark. A hint line is
 * added under the chart when hints are enabled in the settings.
 */
package com.sysalix.vellamo.main.ui.cards;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sysalix.skunkworks.ui.AniUtils;
import com.sysalix.skunkworks.ui.cards.CardsViewBaseCard;
import com.sysalix.skunkworks.ui.cards.CardsViewDefaultCard;
import com.sysalix.skunkworks.ui.charts.BarChartView;
import com.sysalix.skunkworks.ui.charts.ChartDataSetColumn;
import com.sysalix.skunkworks.ui.charts.ChartViewInterface;
import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.skunkworks.utils.Numbers;
import com.sysalix.vellamo.R;
import com.sysalix.vellamo.benchmarks.AbstractBenchmark;
import com.sysalix.vellamo.benchmarks.BenchmarkResult;
import com.sysalix.vellamo.main.scores.ChapterScore;
import com.sysalix.vellamo.main.ui.UIDialogs;
import com.sysalix.vellamo.shared.VellamoInfo;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("ViewConstructor")
public class ScoreBreakdownCard extends CardsViewDefaultCard
        implements ChartViewInterface.SelectionDelegate {

    private final ChapterScore mChapterScore;
    /**
     * Parallel to the chart's points: entry i is the benchmark id of bar i. It is rebuilt each
     * time the expanded view is injected.
     */
    private ArrayList<String> mBenchmarkIds;

    public ScoreBreakdownCard(Context context, ChapterScore chapterScore,
            CardsViewBaseCard.Elevation elevation) {
        super(context, elevation);

        mChapterScore = chapterScore;

        setCardTopbarTitle(context.getString(R.string.card_explore_breakdown_title));
        setCardContextButtonMode(ContextButtonMode.ExpanderOneLevel, true);
    }

    @Override
    protected void onCardInjectExpandedView(FrameLayout parent, LayoutInflater layoutInflater) {

        Resources r = getResources();
        
        int colorRes = mChapterScore.getChapter().toScoreColor(r);

        /* Access views from root of inflated view */
        View rootView = layoutInflater.inflate(R.layout.card_explore_breakdown_expansion, parent, true);
        BarChartView barChart = (BarChartView) rootView.findViewById(R.id.bar_chart);
        // Single selection with this card as delegate; the same chapter color is used for the
        // selection and for the bars.
        barChart.setupSelection(ChartViewInterface.SelectionBehavior.SelectSingle,
                this, colorRes);

        Context context = getContext();
        ArrayList<String> benchmarkIds = mChapterScore.getChapter().getBenchmarkIds(context);

        HashMap<String, Double> results = new HashMap<String, Double>();
        if (mChapterScore.benchmarkResults == null) {
            // TODO: Don't just use some triangularly distributed random score.
            Logger.notImplemented("Improper storage of benchmark results");
            for (String id : benchmarkIds) {
                results.put(id, (double) Math.round(Numbers.triangSample() * 100 + 100));
            } 
        }
        else {
            // Results are keyed by benchmark id; if an id occurs twice, the later score wins.
            for (BenchmarkResult br : mChapterScore.benchmarkResults) {
                String id = br.getBenchmarkId();
                results.put(id, br.getScore());
            }
        }

        // The counter i advances only when a bar is added, which keeps the bar index and the
        // mBenchmarkIds index aligned. For chapter ids [a, b, c] with results only for a and c,
        // bars 0 and 1 are a and c, and mBenchmarkIds is [a, c].
        mBenchmarkIds = new ArrayList<String>();
        int i = 0;
        ChartDataSetColumn ds = new ChartDataSetColumn();
        for (String id : benchmarkIds) {
            // Ids without a result get no bar and are only logged, so the bar count can be smaller
            // than the chapter's benchmark count.
            if (results.get(id) != null) {
                String name = AbstractBenchmark.getLocalizedName(id, context);
                
                ds.addPoint(name, i++, results.get(id),
                        true, false);
                mBenchmarkIds.add(id);
            }
            else {
                Logger.apierror("results doesn't contain benchmark id " + id +
                        " (probbably Client<->DB naming mismatch)");
            }
        }

        barChart.addDataSet(ds, null, colorRes);
        barChart.setVisibility(View.VISIBLE);

        /*
         * Add a hint underneath, which can be dismissed from the settings.
         */
        if (VellamoInfo.getSettingsShowHints(context)) {
            // The hint goes into the expansion's vertical layout below the chart. It is centered,
            // in the lighter small text style, with 2 dp of top padding.
            LinearLayout vlayoutOfParent = (LinearLayout) 
                    rootView.findViewById(R.id.card_vlayout_expansion);

            TextView tv = new TextView(context);
            tv.setText(R.string.card_explore_breakdown_hint);
            tv.setPadding(0, AniUtils.dp2px(2), 0, 0);
            tv.setTextColor(r.getColor(R.color.TextColorLighter));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    r.getDimension(R.dimen.TextSmallerSize));
            tv.setGravity(Gravity.CENTER);
            vlayoutOfParent.addView(tv,
                    new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT));
            
        }
    }


    /**
     * An out-of-range index is logged and ignored. A valid index picks both the point and the id
     * at the same position in mBenchmarkIds.
     */
    @Override
    public void onChartSelectionChanged(ChartDataSetColumn ds,
            ArrayList<Integer> indices) {

        // In single-point selection mode, pick the first one.
        int idx = indices.get(0);

        if (idx < 0 || idx >= ds.getPointsCount()) {
            Logger.apierror("chart selection indices mismatch: " + idx);
        }
        else {
            ChartDataSetColumn.Point pt = ds.getPoints().get(idx);
            // A missing point is shown with a score of -1 instead of its rounded value.
            long score = pt != null ? pt.roundedY : -1;
            String id = mBenchmarkIds.get(idx);

            // Start benchmark info dialog.
            UIDialogs.showBenchmarkDescriptionDialog(getContext(), id, score);
        }
    }

}
