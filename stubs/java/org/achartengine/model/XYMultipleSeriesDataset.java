/*
 * Stand-in for AChartEngine (org.achartengine), which no registry reached by this build serves.
 * Written from the app's callers (main.ui.cards.ScoreTimeInStateCard, ScoreCompareMemoryCard,
 * ScoreCompareTemperatureCard), with only the members they use plus what GraphicalView reads.
 * XYMultipleSeriesDataset: the series of one chart, drawn with the series renderer of the same
 * index.
 */
package org.achartengine.model;

import java.util.ArrayList;

public class XYMultipleSeriesDataset {
	private final ArrayList<XYSeries> mSeries = new ArrayList<XYSeries>();

	public void addSeries(XYSeries series) {
		mSeries.add(series);
	}

	public int getSeriesCount() {
		return mSeries.size();
	}

	public XYSeries getSeriesAt(int index) {
		return mSeries.get(index);
	}
}
