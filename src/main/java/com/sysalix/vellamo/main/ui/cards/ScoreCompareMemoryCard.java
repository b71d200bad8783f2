/*
 * Draws a line chart of memory usage across a run of benchmarks, with one line per chapter score.
 * When the card expands, onCardInjectExpandedView reads each result's initial and final memory and
 * tracks the overall minimum and maximum in mYMin/mYMax through addDataValue. It then passes the
 * values to buildDataset and the per-chapter colors to buildRenderer, and setChartSettings fixes
 * the titles and axis ranges. Series and series renderers are added in the same chapter order, so
 * the i-th color belongs to the i-th chapter. The static size check lets callers confirm that the
 * chapters can be plotted side by side.
 */
package com.sysalix.vellamo.main.ui.cards;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.sysalix.skunkworks.ui.AniUtils;
import com.sysalix.skunkworks.ui.cards.CardsViewBaseCard;
import com.sysalix.skunkworks.ui.cards.CardsViewDefaultCard;
import com.sysalix.skunkworks.ui.charts.ChartDataSetColumn;
import com.sysalix.skunkworks.ui.charts.ChartViewInterface;
import com.sysalix.skunkworks.ui.charts.ColorProvider;
import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.vellamo.R;
import com.sysalix.vellamo.benchmarks.BenchmarkResult;
import com.sysalix.vellamo.main.scores.ChapterScore;

import java.util.ArrayList;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

@SuppressLint("ViewConstructor")
public class ScoreCompareMemoryCard extends CardsViewDefaultCard implements
		ChartViewInterface.SelectionDelegate {

	/**
	 * Multi-chapter form: the caller's list is kept by reference, and the color provider supplies
	 * one color per chapter in list order; the card starts expanded.
	 */
	public ScoreCompareMemoryCard(Context context,
			ArrayList<ChapterScore> chapterScores,
			ColorProvider colorProvider, CardsViewBaseCard.Elevation elevation) {
		super(context, elevation);
		mChapterScores = chapterScores;
		mColorProvider = colorProvider;

		setCardTopbarTitle(context
				.getString(R.string.card_explore_memory_usage_title));
		setCardContextButtonMode(ContextButtonMode.ExpanderOneLevel, true);
		setCardExpanded(true);
	}

	/**
	 * Single-chapter form: wraps the chapter in a new one-element list and draws it in the
	 * chapter's own score color; unlike the list form, it does not expand the card.
	 */
	public ScoreCompareMemoryCard(Context context,
			ChapterScore chapterScore, CardsViewBaseCard.Elevation elevation) {
		super(context, elevation);
		mChapterScores = new ArrayList<ChapterScore>();
		mChapterScores.add(chapterScore);
		int color = chapterScore.getChapter().toScoreColor(getResources());
		mColorProvider = ColorProvider.fromSingleColor(color);

		setCardTopbarTitle(context
				.getString(R.string.card_explore_memory_usage_title));
		setCardContextButtonMode(ContextButtonMode.ExpanderOneLevel, true);
	}

	// True when every chapter has as many benchmark results as the first one
	public static boolean areBenchmarkResultsUniformInSize(ArrayList<ChapterScore> chapterScores) {
		// Null or empty input gives false; a single chapter gives true because the loop then
		// compares nothing.
		if (chapterScores != null && chapterScores.size() >= 1) {
			int size = chapterScores.get(0).benchmarkResults.size();
			for (int i = 1; i < chapterScores.size(); i++) {
				ArrayList<BenchmarkResult> br = chapterScores.get(i).benchmarkResults;
				// A later chapter with a null list counts as a mismatch rather than throwing.
				if (br == null || br.size() != size)
					return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Requires at least one chapter, and every chapter needs at least as many results as the first
	 * one, because results are indexed by the first chapter's count; the first chapter also needs
	 * at least one result, since buildDataset reads index 0.
	 */
	@Override
	protected void onCardInjectExpandedView(FrameLayout parent,
			LayoutInflater layoutInflater) {
		Context context = getContext();
		View rootView = layoutInflater.inflate(
				R.layout.card_vlayout_expansion, parent, true);
		LinearLayout container = (LinearLayout) rootView.findViewById(R.id.card_vlayout_expansion);

		// y_values_start/stop stores the memory at the begin/end of each
		// benchmark
		int chapterScoresSize = mChapterScores.size();
		ArrayList<Integer> colors = new ArrayList<Integer>(chapterScoresSize);
		List<ArrayList<Long>> y_values_start = new ArrayList<ArrayList<Long>>();
		List<ArrayList<Long>> y_values_stop = new ArrayList<ArrayList<Long>>();
		// Reset before collecting, so a second expansion recomputes the range from scratch instead
		// of keeping a stale extreme.
		mYMax = Long.MIN_VALUE;
		mYMin = Long.MAX_VALUE;
		int benchmarksSize = mChapterScores.get(0).benchmarkResults.size();

		for (int chapterIndex = 0; chapterIndex < chapterScoresSize; chapterIndex++) {
			ArrayList<BenchmarkResult> chapterResults = mChapterScores.get(chapterIndex).benchmarkResults;

			// Add series for memory before test and memory after test
			ArrayList<Long> y_startX = new ArrayList<Long>();
			ArrayList<Long> y_stopX = new ArrayList<Long>();
			for (int step = 0; step < benchmarksSize; step++) {
				BenchmarkResult br = chapterResults.get(step);
				addDataValue(y_startX, br.getInitialMemory());
				addDataValue(y_stopX, br.getFinalMemory());
			}

			// Keep the start and stop values of this chapter
			y_values_start.add(y_startX);
			y_values_stop.add(y_stopX);

			// Setup colors
			colors.add(mColorProvider.next());
		}

		// Setup renderers and charts
		XYMultipleSeriesRenderer renderer = buildRenderer(colors);
		// Example: with 3 benchmarks the x range is 0.25 to 3.75, which leaves room to the right
		// of the last data point at x = 3.
		double xMax = benchmarksSize + 0.75;
		setChartSettings(renderer, context
				.getString(R.string.card_benchmark_number), context
				.getString(R.string.card_memory_usage), 0.25, xMax, mYMin, mYMax, getResources().getColor(R.color.CardPlotChartAxisValues));
		renderer.setXLabels(benchmarksSize);
		renderer.setYLabels(10);

		// Position 0 gets an empty label, so only the benchmark numbers 1..n are printed, each
		// under the point where that benchmark ends.
		renderer.addXTextLabel(0.0, "");
		for (int label = 1; label <= benchmarksSize; label++) {
			renderer.addXTextLabel(label, Integer.toString(label));
		}

		GraphicalView chart = ChartFactory.getLineChartView(context, buildDataset(y_values_start, y_values_stop),
						renderer);

		int chartHeightPx = context.getResources().getDimensionPixelSize(R.dimen.CardChartHeight);
		container.addView(chart, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, chartHeightPx));
	}

	/**
	 * Appends one reading and widens the running mYMin/mYMax range that the y axis later uses.
	 */
	private void addDataValue(ArrayList<Long> y, long mem) {
		y.add(mem);
		if (mem > mYMax)
			mYMax = mem;
		if (mem < mYMin)
			mYMin = mem;
	}

	private XYMultipleSeriesRenderer buildRenderer(ArrayList<Integer> colors) {
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
		Resources res = getResources();
		int textSizePx = res.getDimensionPixelSize(R.dimen.TextSmallerSize);

		renderer.setAxisTitleTextSize(res.getDimensionPixelSize(R.dimen.TextSmallSize));
		renderer.setLabelsColor(res.getColor(R.color.CardPlotChartLabels));
		renderer.setLabelsTextSize(textSizePx);
		renderer.setShowLegend(false);
		renderer.setYLabelsPadding(AniUtils.dp2px(4));
		renderer.setYLabelsAlign(Paint.Align.RIGHT);
		// Example: with 12 px label text, the labels get a vertical padding of -4 px.
		renderer.setYLabelsVerticalPadding(-textSizePx / 3);

		renderer.setZoomButtonsVisible(false);
		renderer.setZoomEnabled(false, false);
		renderer.setPanEnabled(false, false);
		renderer.setMarginsColor(Color.WHITE);

		// achartengine orders margins top, left, bottom, right; the 40 dp left margin holds the
		// right-aligned y labels.
		renderer.setMargins(new int[] { AniUtils.dp2px(8), AniUtils.dp2px(40), AniUtils.dp2px(4), AniUtils.dp2px(0)});
		renderer.setOrientation(XYMultipleSeriesRenderer.Orientation.HORIZONTAL);

		int length = colors.size();
		// One renderer per chapter color, added in the same order that buildDataset adds series,
		// so renderer i styles series i.
		for (int i = 0; i < length; i++) {
			XYSeriesRenderer r = new XYSeriesRenderer();
			r.setLineWidth(5.5f);
			r.setColor(colors.get(i));
			renderer.addSeriesRenderer(r);
		}
		return renderer;
	}

	private void setChartSettings(XYMultipleSeriesRenderer renderer,
			String xTitle, String yTitle, double xMin, double xMax, double yMin,
			double yMax, int axesColor) {
		renderer.setXTitle(xTitle);
		renderer.setYTitle(yTitle);
		renderer.setXAxisMin(xMin);
		renderer.setXAxisMax(xMax);
		renderer.setYAxisMin(yMin);
		// The top of the y axis gets 5% headroom above the largest reading: a maximum of 2000
		// becomes 2100.
		renderer.setYAxisMax(yMax/20 + yMax);
		renderer.setXLabelsColor(axesColor);
		renderer.setYLabelsColor(0, axesColor);
	}

	/**
	 * Each chapter becomes one stepped line. Benchmark k runs from x = k to x = k + 1, going from
	 * its initial memory to its final memory. At each inner integer x, the line jumps vertically
	 * from the previous benchmark's final memory to the next benchmark's initial memory. Example
	 * with two benchmarks: (0, start0), (1, stop0), (1, start1), (2, stop1).
	 */
	private XYMultipleSeriesDataset buildDataset(List<ArrayList<Long>> y_values_start, List<ArrayList<Long>> y_values_stop) {
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		XYSeries series;
		ArrayList<Long> startValues, stopValues;

		int benchmarkRows = y_values_start.size();
		for (int row = 0; row < benchmarkRows; row++) {
			series = new XYSeries("");

			startValues = y_values_start.get(row);
			stopValues = y_values_stop.get(row);
			int len = startValues.size();
			// Initial memory add
			series.add(0, startValues.get(0));

			// Delta for each test
			for (int k = 1; k < len; k++){
				series.add(k, stopValues.get(k-1));
				series.add(k, startValues.get(k));
			}
			// Final memory add
			series.add(len, stopValues.get(len-1));
			dataset.addSeries(series);
		}
		return dataset;
	}


	@Override
	public void onChartSelectionChanged(ChartDataSetColumn ds,
			ArrayList<Integer> rowIndices) {
		Logger.userPassiveNotImplemented(getContext());
	}

	// Member variables
	private final ArrayList<ChapterScore> mChapterScores;
	private final ColorProvider mColorProvider;
	/**
	 * Running extremes across all chapters; they are written only through addDataValue and hold
	 * meaningful values only after onCardInjectExpandedView has filled them.
	 */
	private long mYMax;
	private long mYMin;
}
