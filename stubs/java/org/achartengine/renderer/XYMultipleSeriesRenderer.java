/*
 * Stand-in for AChartEngine (org.achartengine), which no registry reached by this build serves.
 * Written from the app's callers (main.ui.cards.ScoreTimeInStateCard, ScoreCompareMemoryCard,
 * ScoreCompareTemperatureCard), with only the members they use plus what GraphicalView reads.
 * XYMultipleSeriesRenderer: the settings of one chart (axis ranges, labels, titles, margins,
 * colours, text sizes) and one XYSeriesRenderer per series. Sizes are in pixels; an axis bound
 * left unset follows the data.
 */
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.SortedMap;
import java.util.TreeMap;

public class XYMultipleSeriesRenderer {
	/** The chart's orientation: horizontal is x along the width, y up the height. */
	public enum Orientation {
		HORIZONTAL
	}

	private final ArrayList<XYSeriesRenderer> mRenderers = new ArrayList<XYSeriesRenderer>();
	private Orientation mOrientation = Orientation.HORIZONTAL;
	private boolean mShowGrid;
	private boolean mShowLegend = true;
	private boolean mZoomButtonsVisible;
	private boolean mZoomXEnabled = true, mZoomYEnabled = true;
	private boolean mPanXEnabled = true, mPanYEnabled = true;
	private String mXTitle = "", mYTitle = "";
	private float mAxisTitleTextSize = 12f;
	private float mLabelsTextSize = 10f;
	private int mLabelsColor = Color.LTGRAY;
	private int mXLabelsColor = Color.LTGRAY;
	private final int[] mYLabelsColor = { Color.LTGRAY }; // per y scale; the callers use scale 0
	private float mYLabelsPadding;
	private float mYLabelsVerticalPadding;
	private Paint.Align mYLabelsAlign = Paint.Align.CENTER;
	private int mMarginsColor = Color.TRANSPARENT;
	private int[] mMargins = { 20, 30, 10, 20 }; // top, left, bottom, right
	private double mXMin = Double.NaN, mXMax = Double.NaN;
	private final double[] mYMin = { Double.NaN }, mYMax = { Double.NaN };
	private int mXLabels = 5, mYLabels = 5;
	private final TreeMap<Double, String> mXTextLabels = new TreeMap<Double, String>();
	private final TreeMap<Double, String> mYTextLabels = new TreeMap<Double, String>();

	public void addSeriesRenderer(XYSeriesRenderer renderer) { mRenderers.add(renderer); }
	public int getSeriesRendererCount() { return mRenderers.size(); }
	public XYSeriesRenderer getSeriesRendererAt(int index) { return mRenderers.get(index); }

	/** GraphicalView draws horizontal charts only, the one orientation there is here. */
	public void setOrientation(Orientation orientation) { mOrientation = orientation; }

	public void setShowGrid(boolean showGrid) { mShowGrid = showGrid; }
	public boolean isShowGrid() { return mShowGrid; }

	/** GraphicalView draws no legend; the callers turn it off. */
	public void setShowLegend(boolean showLegend) { mShowLegend = showLegend; }

	/** GraphicalView offers no zoom or pan; the callers turn them off. */
	public void setZoomButtonsVisible(boolean visible) { mZoomButtonsVisible = visible; }
	public void setZoomEnabled(boolean x, boolean y) { mZoomXEnabled = x; mZoomYEnabled = y; }
	public void setPanEnabled(boolean x, boolean y) { mPanXEnabled = x; mPanYEnabled = y; }

	public void setXTitle(String title) { mXTitle = title; }
	public String getXTitle() { return mXTitle; }
	public void setYTitle(String title) { mYTitle = title; }
	public String getYTitle() { return mYTitle; }
	public void setAxisTitleTextSize(float textSize) { mAxisTitleTextSize = textSize; }
	public float getAxisTitleTextSize() { return mAxisTitleTextSize; }

	/** The colour of the axes and their titles. */
	public void setLabelsColor(int color) { mLabelsColor = color; }
	public int getLabelsColor() { return mLabelsColor; }
	public void setLabelsTextSize(float textSize) { mLabelsTextSize = textSize; }
	public float getLabelsTextSize() { return mLabelsTextSize; }
	public void setXLabelsColor(int color) { mXLabelsColor = color; }
	public int getXLabelsColor() { return mXLabelsColor; }
	public void setYLabelsColor(int scale, int color) { mYLabelsColor[scale] = color; }
	public int getYLabelsColor(int scale) { return mYLabelsColor[scale]; }

	/** The gap between the y labels and the y axis. */
	public void setYLabelsPadding(float padding) { mYLabelsPadding = padding; }
	public float getYLabelsPadding() { return mYLabelsPadding; }
	/** Raises each y label's baseline above its value by this much (a negative value lowers it). */
	public void setYLabelsVerticalPadding(float padding) { mYLabelsVerticalPadding = padding; }
	public float getYLabelsVerticalPadding() { return mYLabelsVerticalPadding; }
	public void setYLabelsAlign(Paint.Align align) { mYLabelsAlign = align; }
	public Paint.Align getYLabelsAlign() { return mYLabelsAlign; }

	/** Painted around the plot area. */
	public void setMarginsColor(int color) { mMarginsColor = color; }
	public int getMarginsColor() { return mMarginsColor; }
	/** Top, left, bottom, right: the least room kept around the plot area. */
	public void setMargins(int[] margins) { mMargins = margins; }
	public int[] getMargins() { return mMargins; }

	public void setXAxisMin(double min) { mXMin = min; }
	public double getXAxisMin() { return mXMin; }
	public void setXAxisMax(double max) { mXMax = max; }
	public double getXAxisMax() { return mXMax; }
	public void setYAxisMin(double min) { setYAxisMin(min, 0); }
	public void setYAxisMin(double min, int scale) { mYMin[scale] = min; }
	public double getYAxisMin(int scale) { return mYMin[scale]; }
	public void setYAxisMax(double max) { setYAxisMax(max, 0); }
	public void setYAxisMax(double max, int scale) { mYMax[scale] = max; }
	public double getYAxisMax(int scale) { return mYMax[scale]; }

	/** About how many numeric labels the x axis gets at round steps; 0 leaves only text labels. */
	public void setXLabels(int count) { mXLabels = count; }
	public int getXLabels() { return mXLabels; }
	public void setYLabels(int count) { mYLabels = count; }
	public int getYLabels() { return mYLabels; }

	/** A label written under x, besides the numeric ones. */
	public void addXTextLabel(double x, String text) { mXTextLabels.put(x, text); }
	public SortedMap<Double, String> getXTextLabels() { return mXTextLabels; }
	public void addYTextLabel(double y, String text) { mYTextLabels.put(y, text); }
	public SortedMap<Double, String> getYTextLabels() { return mYTextLabels; }
}
