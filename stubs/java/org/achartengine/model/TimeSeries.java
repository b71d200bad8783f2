/*
 * Stand-in for AChartEngine (org.achartengine), which no registry reached by this build serves.
 * Written from the app's callers (main.ui.cards.ScoreTimeInStateCard, ScoreCompareMemoryCard,
 * ScoreCompareTemperatureCard), with only the members they use plus what GraphicalView reads.
 * TimeSeries: an XYSeries whose x is a time or step; the callers add plain (x, y) points.
 */
package org.achartengine.model;

public class TimeSeries extends XYSeries {
	public TimeSeries(String title) {
		super(title);
	}
}
