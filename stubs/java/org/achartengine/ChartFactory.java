/*
 * Stand-in for AChartEngine (org.achartengine), which no registry reached by this build serves.
 * Written from the app's callers (main.ui.cards.ScoreTimeInStateCard, ScoreCompareMemoryCard,
 * ScoreCompareTemperatureCard), with only the members they use.
 * ChartFactory: makes the chart views, checking that every series has its renderer.
 */
package org.achartengine;

import android.content.Context;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory {
	private ChartFactory() {
	}

	/** Each series drawn as a line through its points, in the order they were added. */
	public static GraphicalView getLineChartView(Context context,
			XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
		check(dataset, renderer);
		return new GraphicalView(context, dataset, renderer, false);
	}

	/** Each point of each XYValueSeries drawn as a disc whose area follows the point's value. */
	public static GraphicalView getBubbleChartView(Context context,
			XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
		check(dataset, renderer);
		return new GraphicalView(context, dataset, renderer, true);
	}

	private static void check(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
		if (dataset == null || renderer == null
				|| dataset.getSeriesCount() != renderer.getSeriesRendererCount()) {
			throw new IllegalArgumentException(
					"the dataset and the renderer need the same number of series");
		}
	}
}
