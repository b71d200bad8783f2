/*
 * Stand-in for AChartEngine (org.achartengine), which no registry reached by this build serves.
 * Written from the app's callers (main.ui.cards.ScoreTimeInStateCard, ScoreCompareMemoryCard,
 * ScoreCompareTemperatureCard), with only the members they use.
 * GraphicalView: the View ChartFactory makes. It draws the dataset as lines (with optional point
 * dots and value texts) or as bubbles, each series in its renderer's colour, inside the axes, with
 * numeric and text labels on both axes, the axis titles, the margins painted in the margins
 * colour, following the renderer's ranges, sizes and colours. It has no zoom, pan or legend.
 */
package org.achartengine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import java.util.ArrayList;
import java.util.Map;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.model.XYValueSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

@SuppressLint("ViewConstructor")
public class GraphicalView extends View {
	private final XYMultipleSeriesDataset mDataset;
	private final XYMultipleSeriesRenderer mRenderer;
	private final boolean mBubbles;
	private final float mDp;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path mPath = new Path();

	// the plot area and the ranges it shows, set at the start of each draw
	private float mLeft, mTop, mRight, mBottom;
	private double mMinX, mMaxX, mMinY, mMaxY;

	GraphicalView(Context context, XYMultipleSeriesDataset dataset,
			XYMultipleSeriesRenderer renderer, boolean bubbles) {
		super(context);
		mDataset = dataset;
		mRenderer = renderer;
		mBubbles = bubbles;
		mDp = context.getResources().getDisplayMetrics().density;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final XYMultipleSeriesRenderer r = mRenderer;
		// ranges: the renderer's bounds, the data's where a bound is unset
		final double[] data = dataBounds();
		mMinX = Double.isNaN(r.getXAxisMin()) ? data[0] : r.getXAxisMin();
		mMaxX = Double.isNaN(r.getXAxisMax()) ? data[1] : r.getXAxisMax();
		// Only y scale 0 is read, though the library allows several y scales per chart.
		mMinY = Double.isNaN(r.getYAxisMin(0)) ? data[2] : r.getYAxisMin(0);
		mMaxY = Double.isNaN(r.getYAxisMax(0)) ? data[3] : r.getYAxisMax(0);
		if (!(mMaxX > mMinX)) {
			mMaxX = mMinX + 1;
		}
		if (!(mMaxY > mMinY)) {
			mMaxY = mMinY + 1;
		}
		final ArrayList<Double> xTicks = ticks(mMinX, mMaxX, r.getXLabels());
		final ArrayList<Double> yTicks = ticks(mMinY, mMaxY, r.getYLabels());

		// the plot area: the margins, widened where the labels and titles need more room
		final float gap = 2 * mDp;
		final float labelSize = r.getLabelsTextSize();
		final float titleSize = r.getAxisTitleTextSize();
		final boolean xTitle = r.getXTitle() != null && r.getXTitle().length() > 0;
		final boolean yTitle = r.getYTitle() != null && r.getYTitle().length() > 0;
		mPaint.setTextSize(titleSize);
		final Paint.FontMetrics title = mPaint.getFontMetrics();
		mPaint.setTextSize(labelSize);
		final Paint.FontMetrics label = mPaint.getFontMetrics();
		float yLabelsWidth = 0;
		for (double v : yTicks) {
			yLabelsWidth = Math.max(yLabelsWidth, mPaint.measureText(format(v)));
		}
		for (Map.Entry<Double, String> e : r.getYTextLabels().entrySet()) {
			if (inRange(e.getKey(), mMinY, mMaxY)) {
				yLabelsWidth = Math.max(yLabelsWidth, mPaint.measureText(e.getValue()));
			}
		}
		final boolean xLabels = !xTicks.isEmpty() || !r.getXTextLabels().isEmpty();
		final int[] m = r.getMargins();
		final int w = getWidth(), h = getHeight();
		final float titleHeight = title.descent - title.ascent;
		mLeft = getPaddingLeft() + Math.max(m[1],
				(yTitle ? titleHeight + gap : 0) + yLabelsWidth + r.getYLabelsPadding() + gap);
		mTop = getPaddingTop() + m[0];
		mRight = w - getPaddingRight() - m[3];
		mBottom = h - getPaddingBottom() - Math.max(m[2], (xLabels ? label.descent - label.ascent
				+ gap : 0) + (xTitle ? titleHeight + gap : 0));
		if (mRight - mLeft < 1 || mBottom - mTop < 1) {
			return;
		}

		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(r.getMarginsColor());
		canvas.drawRect(0, 0, w, mTop, mPaint);
		canvas.drawRect(0, mBottom, w, h, mPaint);
		canvas.drawRect(0, mTop, mLeft, mBottom, mPaint);
		canvas.drawRect(mRight, mTop, w, mBottom, mPaint);

		if (r.isShowGrid()) {
			mPaint.setStrokeWidth(mDp / 2);
			mPaint.setColor((r.getLabelsColor() & 0x00ffffff) | 0x40000000);
			for (double v : xTicks) {
				canvas.drawLine(px(v), mTop, px(v), mBottom, mPaint);
			}
			for (double v : yTicks) {
				canvas.drawLine(mLeft, py(v), mRight, py(v), mPaint);
			}
		}

		canvas.save();
		canvas.clipRect(mLeft, mTop, mRight, mBottom);
		for (int i = 0; i < mDataset.getSeriesCount(); i++) {
			if (mBubbles) {
				drawBubbles(canvas, mDataset.getSeriesAt(i), r.getSeriesRendererAt(i));
			} else {
				drawLine(canvas, mDataset.getSeriesAt(i), r.getSeriesRendererAt(i));
			}
		}
		canvas.restore();

		// axes
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(mDp);
		mPaint.setColor(r.getLabelsColor());
		canvas.drawLine(mLeft, mTop, mLeft, mBottom, mPaint);
		canvas.drawLine(mLeft, mBottom, mRight, mBottom, mPaint);

		// x labels, centred under their value
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setTextSize(labelSize);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setColor(r.getXLabelsColor());
		final float xLabelsBaseline = mBottom + gap - label.ascent;
		for (double v : xTicks) {
			canvas.drawText(format(v), px(v), xLabelsBaseline, mPaint);
		}
		for (Map.Entry<Double, String> e : r.getXTextLabels().entrySet()) {
			if (inRange(e.getKey(), mMinX, mMaxX)) {
				canvas.drawText(e.getValue(), px(e.getKey()), xLabelsBaseline, mPaint);
			}
		}

		// y labels, aligned as asked at the padding left of the axis
		final Paint.Align align = r.getYLabelsAlign();
		mPaint.setTextAlign(align);
		mPaint.setColor(r.getYLabelsColor(0));
		final float yLabelsX = mLeft - r.getYLabelsPadding() - (align == Paint.Align.LEFT
				? yLabelsWidth : align == Paint.Align.CENTER ? yLabelsWidth / 2 : 0);
		final float shift = -r.getYLabelsVerticalPadding();
		for (double v : yTicks) {
			canvas.drawText(format(v), yLabelsX, py(v) + shift, mPaint);
		}
		for (Map.Entry<Double, String> e : r.getYTextLabels().entrySet()) {
			if (inRange(e.getKey(), mMinY, mMaxY)) {
				canvas.drawText(e.getValue(), yLabelsX, py(e.getKey()) + shift, mPaint);
			}
		}

		// titles: x below its labels, y turned up along the left edge
		mPaint.setTextSize(titleSize);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setColor(r.getLabelsColor());
		if (xTitle) {
			canvas.drawText(r.getXTitle(), (mLeft + mRight) / 2, (xLabels ? xLabelsBaseline
					+ label.descent : mBottom) + gap - title.ascent, mPaint);
		}
		if (yTitle) {
			final float x = getPaddingLeft() - title.ascent, y = (mTop + mBottom) / 2;
			canvas.save();
			canvas.rotate(-90, x, y);
			canvas.drawText(r.getYTitle(), x, y, mPaint);
			canvas.restore();
		}

		// the values written over the points, outside the clip so the top ones stay whole
		for (int i = 0; i < mDataset.getSeriesCount(); i++) {
			final XYSeriesRenderer sr = r.getSeriesRendererAt(i);
			if (sr.isDisplayChartValues()) {
				final XYSeries series = mDataset.getSeriesAt(i);
				mPaint.setColor(sr.getColor());
				mPaint.setTextSize(sr.getChartValuesTextSize());
				final float lift = sr.getChartValuesSpacing() + (sr.isFillPoints() ? dotRadius(sr) : 0);
				for (int k = 0; k < series.getItemCount(); k++) {
					final double x = series.getX(k), y = series.getY(k);
					if (inRange(x, mMinX, mMaxX) && inRange(y, mMinY, mMaxY)) {
						canvas.drawText(format(y), px(x), py(y) - lift, mPaint);
					}
				}
			}
		}
	}

	private void drawLine(Canvas canvas, XYSeries series, XYSeriesRenderer sr) {
		final int count = series.getItemCount();
		mPaint.setColor(sr.getColor());
		mPath.reset();
		for (int k = 0; k < count; k++) {
			if (k == 0) {
				mPath.moveTo(px(series.getX(k)), py(series.getY(k)));
			} else {
				mPath.lineTo(px(series.getX(k)), py(series.getY(k)));
			}
		}
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(sr.getLineWidth());
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		canvas.drawPath(mPath, mPaint);
		if (sr.isFillPoints()) {
			mPaint.setStyle(Paint.Style.FILL);
			for (int k = 0; k < count; k++) {
				canvas.drawCircle(px(series.getX(k)), py(series.getY(k)), dotRadius(sr), mPaint);
			}
		}
	}

	/** Bubbles: the largest value of the chart gets a disc a twelfth of the plot's smaller side. */
	private void drawBubbles(Canvas canvas, XYSeries series, XYSeriesRenderer sr) {
		double maxValue = 0;
		for (int i = 0; i < mDataset.getSeriesCount(); i++) {
			if (mDataset.getSeriesAt(i) instanceof XYValueSeries) {
				final XYValueSeries s = (XYValueSeries) mDataset.getSeriesAt(i);
				for (int k = 0; k < s.getItemCount(); k++) {
					maxValue = Math.max(maxValue, s.getValue(k));
				}
			}
		}
		final float maxRadius = Math.min(mRight - mLeft, mBottom - mTop) / 12;
		mPaint.setStyle(Paint.Style.FILL);
		final int color = sr.getColor();
		// a little see-through, so overlapping bubbles stay apart
		mPaint.setColor(Color.argb(Color.alpha(color) * 3 / 4, Color.red(color),
				Color.green(color), Color.blue(color)));
		for (int k = 0; k < series.getItemCount(); k++) {
			final double value = series instanceof XYValueSeries
					? Math.max(0, ((XYValueSeries) series).getValue(k)) : 0;
			final float radius = maxValue > 0 ? (float) (maxRadius * Math.sqrt(value / maxValue)) : 0;
			canvas.drawCircle(px(series.getX(k)), py(series.getY(k)), Math.max(radius, 2 * mDp),
					mPaint);
		}
	}

	private float dotRadius(XYSeriesRenderer sr) {
		return sr.getLineWidth() + mDp;
	}

	private float px(double x) {
		return (float) (mLeft + (x - mMinX) / (mMaxX - mMinX) * (mRight - mLeft));
	}

	private float py(double y) {
		return (float) (mBottom - (y - mMinY) / (mMaxY - mMinY) * (mBottom - mTop));
	}

	/** minX, maxX, minY, maxY of all points; 0 to 1 where there are none. */
	private double[] dataBounds() {
		double[] b = { Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE };
		for (int i = 0; i < mDataset.getSeriesCount(); i++) {
			final XYSeries s = mDataset.getSeriesAt(i);
			for (int k = 0; k < s.getItemCount(); k++) {
				b[0] = Math.min(b[0], s.getX(k));
				b[1] = Math.max(b[1], s.getX(k));
				b[2] = Math.min(b[2], s.getY(k));
				b[3] = Math.max(b[3], s.getY(k));
			}
		}
		if (b[0] > b[1]) {
			b = new double[] { 0, 1, 0, 1 };
		}
		return b;
	}

	private static boolean inRange(double v, double min, double max) {
		final double slack = (max - min) * 1e-6;
		return v >= min - slack && v <= max + slack;
	}

	/** About count values at a round step (1, 2 or 5 times a power of ten) within min..max. */
	private static ArrayList<Double> ticks(double min, double max, int count) {
		final ArrayList<Double> ticks = new ArrayList<Double>();
		if (count <= 0) {
			return ticks;
		}
		final double raw = (max - min) / count;
		final double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
		final double f = raw / magnitude;
		final double step = (f <= 1 ? 1 : f <= 2 ? 2 : f <= 5 ? 5 : 10) * magnitude;
		final double first = Math.ceil(min / step - 1e-9) * step;
		// a round step is at least the raw one, so there are at most count + 1 values
		for (int i = 0; i <= count + 1; i++) {
			final double v = first + i * step;
			if (v > max + step * 1e-9) {
				break;
			}
			ticks.add(v);
		}
		return ticks;
	}

	/** Whole numbers without decimals, others with at most two. */
	private static String format(double v) {
		if (Math.abs(v - Math.rint(v)) < 1e-9 * Math.max(1, Math.abs(v))) {
			return Long.toString(Math.round(v));
		}
		return String.format("%.2f", v).replaceAll("[.,]?0+$", "");
	}
}
