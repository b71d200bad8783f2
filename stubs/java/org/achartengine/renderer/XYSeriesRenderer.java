/*
 * Stand-in for AChartEngine (org.achartengine), which no registry reached by this build serves.
 * Written from the app's callers (main.ui.cards.ScoreTimeInStateCard, ScoreCompareMemoryCard,
 * ScoreCompareTemperatureCard), with only the members they use plus what GraphicalView reads.
 * XYSeriesRenderer: how one series is drawn (colour, line width, filled point markers, value
 * texts at the points). Sizes are in pixels.
 */
package org.achartengine.renderer;

import android.graphics.Color;

public class XYSeriesRenderer {
	private int mColor = Color.BLUE;
	private float mLineWidth = 1f;
	private boolean mFillPoints;
	private boolean mDisplayChartValues;
	private float mChartValuesTextSize = 10f;
	private float mChartValuesSpacing = 5f;

	public void setColor(int color) { mColor = color; }
	public int getColor() { return mColor; }

	public void setLineWidth(float lineWidth) { mLineWidth = lineWidth; }
	public float getLineWidth() { return mLineWidth; }

	/** Marks each point of a line with a filled dot. */
	public void setFillPoints(boolean fill) { mFillPoints = fill; }
	public boolean isFillPoints() { return mFillPoints; }

	/** Writes each point's y value above it. */
	public void setDisplayChartValues(boolean display) { mDisplayChartValues = display; }
	public boolean isDisplayChartValues() { return mDisplayChartValues; }

	public void setChartValuesTextSize(float textSize) { mChartValuesTextSize = textSize; }
	public float getChartValuesTextSize() { return mChartValuesTextSize; }

	/** The gap between a point and its value text. */
	public void setChartValuesSpacing(float spacing) { mChartValuesSpacing = spacing; }
	public float getChartValuesSpacing() { return mChartValuesSpacing; }
}
