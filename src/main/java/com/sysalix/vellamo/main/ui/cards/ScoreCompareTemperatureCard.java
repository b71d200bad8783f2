/*
 * Draws a line chart of battery temperature across a run of benchmarks, one line per chapter
 * score, with description text beneath it. onCardInjectExpandedView builds the dataset and the
 * renderer together in one loop. For each chapter it plots the starting temperature of the first
 * result at x = 0 and each result's final temperature at x = k + 1, while tracking a y range. Each
 * chapter adds exactly one series and one series renderer even when it has no data, so colors stay
 * matched to chapters in list order. A second explanatory line is shown only when the hints
 * setting is enabled.
 */
package com.sysalix.vellamo.main.ui.cards;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.sysalix.vellamo.shared.VellamoInfo;

import java.util.ArrayList;
import java.util.HashMap;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

@SuppressLint("ViewConstructor")
public class ScoreCompareTemperatureCard extends CardsViewDefaultCard implements
		ChartViewInterface.SelectionDelegate {

	/**
	 * Multi-chapter form: keeps the caller's list and takes one color per chapter from the
	 * provider in list order; the card starts expanded.
	 */
	public ScoreCompareTemperatureCard(Context context,
			ArrayList<ChapterScore> chapterScores,
			ColorProvider colorProvider, CardsViewBaseCard.Elevation elevation) {
		super(context, elevation);
		mChapterScores = chapterScores;
		mColorProvider = colorProvider;

		setCardTopbarTitle(context
				.getString(R.string.card_explore_temperature_title));
		setCardContextButtonMode(ContextButtonMode.ExpanderOneLevel, true);
		setCardExpanded(true);
	}

	/**
	 * Single-chapter form: builds a one-element list and uses the chapter's score color; the card
	 * is left collapsed.
	 */
	public ScoreCompareTemperatureCard(Context context,
			ChapterScore chapterScore, CardsViewBaseCard.Elevation elevation) {
		super(context, elevation);
		mChapterScores = new ArrayList<ChapterScore>();
		mChapterScores.add(chapterScore);
		int color = chapterScore.getChapter().toScoreColor(getResources());
		mColorProvider = ColorProvider.fromSingleColor(color);

		setCardTopbarTitle(context
				.getString(R.string.card_explore_temperature_title));
		setCardContextButtonMode(ContextButtonMode.ExpanderOneLevel, true);
	}

	/**
	 * Needs at least one chapter whose first result exists, and every chapter must hold at least
	 * as many results as the first, because results are indexed up to the first chapter's count.
	 * The values stored under "temperature" and "final_temperature" are cast to Double.
	 */
	@Override
	protected void onCardInjectExpandedView(FrameLayout parent,
			LayoutInflater layoutInflater) {
		Context context = getContext();
		Resources res = getResources();
		View rootView = layoutInflater.inflate(
				R.layout.card_vlayout_expansion, parent, true);
		LinearLayout container = (LinearLayout) rootView.findViewById(R.id.card_vlayout_expansion);

		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
		int benchmarksSize = mChapterScores.get(0).benchmarkResults.size();

		// The y axis range starts at the initial temperature of the first result
		HashMap<String, Object> temperatureInfo = mChapterScores.get(0).benchmarkResults.get(0)
				.getBatteryInfo();
		// The range is seeded from the first chapter's starting temperature and afterwards widened
		// only by final temperatures; when no seed exists, the first final temperature found sets
		// both bounds.
		Double min = temperatureInfo != null ? (Double) temperatureInfo.get("temperature") : null;

		Double max = min;

		int textSizePx = res.getDimensionPixelSize(R.dimen.TextSmallerSize);
		int axisTextSize = res.getDimensionPixelSize(R.dimen.TextSmallSize);

		for (int chapterIndex = 0; chapterIndex < mChapterScores.size(); chapterIndex++) {
			ArrayList<BenchmarkResult> chapterResults = mChapterScores.get(chapterIndex).benchmarkResults;

			TimeSeries series = new TimeSeries("");

			// GET ABSOLUTE TEMPERATURE BEFORE/AFTER THE TEST
			temperatureInfo = chapterResults.get(0).getBatteryInfo();
			// A chapter without a starting temperature gets an empty series, but it still adds its
			// renderer below, which keeps series and renderers aligned.
			if (temperatureInfo != null && temperatureInfo.get("temperature") != null){
				series.add(0, (Double) temperatureInfo.get("temperature"));
				for (int k = 0; k < benchmarksSize; k++) {
					// A result with no battery info is skipped like one without a final temperature.
					temperatureInfo = chapterResults.get(k).getBatteryInfo();
					Double finalTemp = temperatureInfo != null
							? (Double) temperatureInfo.get("final_temperature") : null;
					if (finalTemp != null) {
						// The final temperature of result k sits at x = k + 1, to the right of the
						// starting point at 0; a missing final temperature adds no point for that
						// x.
						series.add(k + 1, finalTemp);
						if (min == null || finalTemp < min)
							min = finalTemp;
						if (max == null || finalTemp > max)
							max = finalTemp;
					}
				}
			}
			dataset.addSeries(series);
			XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();
			seriesRenderer.setColor(mColorProvider.next());
			// Prints each temperature value beside its point on the chart.
			seriesRenderer.setDisplayChartValues(true);
			seriesRenderer.setChartValuesTextSize(textSizePx);
			seriesRenderer.setChartValuesSpacing(AniUtils.dp2px(4));
			seriesRenderer.setLineWidth(AniUtils.dp2px(3));
			seriesRenderer.setFillPoints(true);
			renderer.addSeriesRenderer(seriesRenderer);
		}
		renderer.setXTitle(context.getString(R.string.card_benchmark_number));
		renderer.setYTitle(context.getString(R.string.card_temperature_celsius));


		renderer.setYLabelsPadding(AniUtils.dp2px(4));
		renderer.setYLabelsAlign(Paint.Align.RIGHT);
		renderer.setYLabelsVerticalPadding(-textSizePx / 3);
		renderer.setAxisTitleTextSize(axisTextSize);
		renderer.setLabelsColor(res.getColor(R.color.CardPlotChartLabels));
		renderer.setShowLegend(false);
		renderer.setZoomButtonsVisible(false);
		renderer.setZoomEnabled(false, false);
		renderer.setPanEnabled(false, false);
		renderer.setMarginsColor(Color.WHITE);

		renderer.setMargins(new int[] { AniUtils.dp2px(8), AniUtils.dp2px(40), AniUtils.dp2px(4), AniUtils.dp2px(0)});

		// Example: with 3 benchmarks the x range is -0.3 to 3.3, leaving a small margin around the
		// points at 0 to 3.
		renderer.setXAxisMin(-0.3);
		renderer.setXAxisMax(benchmarksSize + 1 - 0.7);
		// Without any temperature reading the y range is not set and the chart library picks it.
		// Otherwise 0.25 degrees of padding is added on each side, so readings from 30.0 to 34.5
		// give an axis from 29.75 to 34.75.
		if (min != null && max != null) {
			renderer.setYAxisMin(min - 0.25);
			renderer.setYAxisMax(max + 0.25);
		}

		int axesColor = res.getColor(R.color.CardPlotChartAxisValues);
		renderer.setXLabelsColor(axesColor);
		renderer.setYLabelsColor(0, axesColor);
		renderer.setLabelsTextSize(textSizePx);
		// Zero automatic labels, so only the text labels added below appear: 0 for the starting
		// temperature and 1..n for the benchmarks.
		renderer.setXLabels(0);
		for (int xLabel = 0; xLabel <= benchmarksSize; xLabel++) {
			renderer.addXTextLabel(xLabel, Integer.toString(xLabel));
		}

		/*
		 * Chart code
		 */
		GraphicalView chart = ChartFactory.getLineChartView(context, dataset,
				renderer);

		// Add chart to container
		int chartHeightPx = res
				.getDimensionPixelSize(R.dimen.CardChartHeight);
		container.addView(chart, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, chartHeightPx));

//		Add description text
		TextView descView = new TextView(context);
		descView.setText(R.string.card_temperature_description);
		descView.setPadding(0, AniUtils.dp2px(6), 0, 0);
		descView.setTextColor(res.getColor(R.color.TextColorLighter));
		container.addView(descView, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		if (VellamoInfo.getSettingsShowHints(context)) {
			TextView explanationView = new TextView(context);
			explanationView.setText(R.string.card_temperature_description_more);
			explanationView.setPadding(0, AniUtils.dp2px(2), 0, 0);
			explanationView.setTextColor(res.getColor(R.color.TextColorLighter));
			// The pixel unit is used because getDimension already returns pixels, so this text
			// matches the TextSmallerSize dimension used for the chart labels.
			explanationView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res
					.getDimension(R.dimen.TextSmallerSize));
			container.addView(explanationView, new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		}
	}

	@Override
	public void onChartSelectionChanged(ChartDataSetColumn ds,
			ArrayList<Integer> rowIndices) {
		Logger.userPassiveNotImplemented(getContext());
	}

	// Member variables
	private final ArrayList<ChapterScore> mChapterScores;
	private final ColorProvider mColorProvider;

}
