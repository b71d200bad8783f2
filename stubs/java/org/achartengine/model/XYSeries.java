/*
 * Stand-in for AChartEngine (org.achartengine), which no registry reached by this build serves.
 * Written from the app's callers (main.ui.cards.ScoreTimeInStateCard, ScoreCompareMemoryCard,
 * ScoreCompareTemperatureCard), with only the members they use plus what GraphicalView reads.
 * XYSeries: the (x, y) points of one series, kept in the order they were added (the line chart
 * joins them in that order, so two points at one x draw a vertical step).
 */
package org.achartengine.model;

import java.util.ArrayList;

public class XYSeries {
	private final String mTitle; // kept for a legend, which the callers turn off
	private final ArrayList<double[]> mPoints = new ArrayList<double[]>();

	public XYSeries(String title) {
		mTitle = title;
	}

	public void add(double x, double y) {
		mPoints.add(new double[] { x, y });
	}

	public int getItemCount() {
		return mPoints.size();
	}

	public double getX(int index) {
		return mPoints.get(index)[0];
	}

	public double getY(int index) {
		return mPoints.get(index)[1];
	}
}
