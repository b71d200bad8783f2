/*
 * Stand-in for AChartEngine (org.achartengine), which no registry reached by this build serves.
 * Written from the app's callers (main.ui.cards.ScoreTimeInStateCard, ScoreCompareMemoryCard,
 * ScoreCompareTemperatureCard), with only the members they use plus what GraphicalView reads.
 * XYValueSeries: an XYSeries whose points also carry a value (a bubble chart draws it as the
 * bubble's size).
 */
package org.achartengine.model;

import java.util.ArrayList;

public class XYValueSeries extends XYSeries {
	private final ArrayList<Double> mValues = new ArrayList<Double>();

	public XYValueSeries(String title) {
		super(title);
	}

	/**
	 * Unlike AChartEngine, inherited add(x, y) stores no value here.
	 */
	public void add(double x, double y, double value) {
		super.add(x, y);
		mValues.add(value);
	}

	/** The value of point index (the callers add every point with one). */
	public double getValue(int index) {
		return mValues.get(index);
	}
}
