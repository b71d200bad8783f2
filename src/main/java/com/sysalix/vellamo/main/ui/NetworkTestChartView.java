package com.sysalix.vellamo.main.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.vellamo.R;
import com.sysalix.vellamo.main.NetworkEdgeTestActivity;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Chart for Vellamo network test where we need full control over drawing elements.
 */
public class NetworkTestChartView extends View {

    // Indicates no value or not set.
    public static final double NO_VALUE = -1.0;

    // Number of "bins" of values to chart.
    private static final int BIN_COUNT = 20;

    // Static to all instances - only calc once.
    private static int ARROW_SIZE = 0;
    private static String CAPTION;

    // The values to chart, and the min and max values obtained from them.
    private ArrayList<Double> mValues;
    private double mMin;
    private double mMax;

    // Keep around to help avoid creating them repeatedly.
    private String mMinText;
    private String mMaxText;

    // The counts in each bin, and the height of the tallest.
    private int[] mBins;
    private int mChartMax;

    private int mLabelHeight;

    // Scores for this run.
    private double mNewestLocalScore = NO_VALUE;
    private double mBestLocalScore = NO_VALUE;

    private final Paint mBarPaint;
    private final Paint mScorePaint;
    // For drawing labels.
    private Paint mTextPaint;

    public NetworkTestChartView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // ARROW_SIZE and CAPTION are static, so the first constructed instance fills them from its
        // resources and every later instance reuses them.
        if (ARROW_SIZE == 0) {
            // One static calc only
            ARROW_SIZE = context.getResources().getDimensionPixelSize(R.dimen.NetworkTestChartArrowHeight);

            CAPTION =
                getContext().getString(R.string.network_test_graph_caption);
        }

        mBarPaint = new Paint();
        mBarPaint.setColor(context.getResources().getColor(R.color.NetworkTestChartLabelNormal));

        mScorePaint = new Paint();
        mScorePaint.setStrokeWidth(2.0f);
        mScorePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mScorePaint.setAntiAlias(true);
    }

    /**
     * Set up the chart based on the Vellamo history plus the current local score.
     *
     * @param jValues     Json array of double representing historic scores.
     * @param newestScore Most recent score.
     * @param bestScore   Best local score.
     */
    public void init(final JSONArray jValues, final double newestScore, final double bestScore) {
        try {
            mValues = new ArrayList<Double>();
            // Only the first count entries of mValues come from jValues; the local scores appended
            // after them are left out of the bins.
            final int count = jValues.length();
            Double dValue;
            for (int i = 0; i < count; i++) {
                dValue = jValues.getDouble(i);
                mValues.add(dValue);
            }

            // Add this score(s), if present.
            if (newestScore > 0.0) {
                mValues.add(newestScore);
            }
            if (bestScore > 0.0) {
                mValues.add(bestScore);
            }

            // Calc the min and max for the chart.
            mMax = -Double.MAX_VALUE;
            mMin = Double.MAX_VALUE;
            for (final double value : mValues) {
                if (mMax < value) {
                    mMax = value;
                }
                if (mMin > value) {
                    mMin = value;
                }
            }

            // Array index can be off the end if value == mMax, so expand the max range a bit.
            final double fullRange = 1.01 * (mMax - mMin);

            mMaxText = String.format("%.2f ms", mMax);
            mMinText = String.format("%.2f ms", mMin);

            Logger.debug("newestScore=" + newestScore + ", bestScore=" + bestScore + ", mMax=" + mMax + ", mMin=" + mMin + ", mValues=" + mValues);

            mBins = new int[BIN_COUNT];

            // Bin the historic data over the min-max range.
            for (int i = 0; i < count; i++) {
                final double value = mValues.get(i);
                // A value equal to mMin always falls in bin 0. Values below zero are never
                // produced from the min, so the index stays at zero or above.
                final int binNumber = (int) ((value - mMin) / fullRange * BIN_COUNT);
                mBins[binNumber]++;
            }

            // Sizing info
            mChartMax = 0;
            for (int i = 0; i < BIN_COUNT; i++) {
                if (mBins[i] > mChartMax) {
                    mChartMax = mBins[i];
                }
            }

            // The scores are stored only after binning succeeds, so a failed init leaves the
            // previous markers in place.
            mNewestLocalScore = newestScore;
            mBestLocalScore = bestScore;
            invalidate();
        }
        catch (Exception e) {
            Logger.error("init() not successful");
            Logger.apiException(e);
            if (null == mBins) {
                mValues = null;
            }
        }
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        if (isInEditMode()) {
            return;
        }

        if (null == mValues) {
            return; // Nothing to do yet.
        }

        // Init paints on demand, but only if they are actually needed at runtime.
        if (null == mTextPaint) {
            mLabelHeight = getContext().getResources().getDimensionPixelSize(R.dimen.NetworkTestChartLabelHeight);
            mTextPaint = new Paint();
            mTextPaint.setColor(Color.BLACK);
            mTextPaint.setAntiAlias(true);
            mTextPaint.setSubpixelText(true);
            mTextPaint.setTextSize(mLabelHeight);
        }

        final int width = getWidth();
        final int height = getHeight();
        // The bottom mLabelHeight pixels are reserved for the min, max and caption text.
        final int chartHeight = height - mLabelHeight;
        final int binWidth = width / BIN_COUNT;
        // Bars stop ARROW_SIZE above the label strip, which leaves room for the arrowheads of the
        // score markers.
        final int maxDrawHeight = chartHeight - ARROW_SIZE;

        // Draw the chart.
        for (int i = 0; i < BIN_COUNT; i++) {
            final double binValue = mBins[i];
            final int top_x = i * binWidth;
            // The tallest bin fills maxDrawHeight and the others scale against it. With mChartMax
            // 8 and a bin of 2, the bar is a quarter of that height.
            int top_y = (int) (binValue / mChartMax * maxDrawHeight);
            // Empty bins are still drawn one pixel high so the baseline stays visible.
            if ( top_y <= 0 ) {
                top_y = 1; // Keep a minimal bar visible.
            }
            canvas.drawRect(top_x, maxDrawHeight - top_y, top_x + binWidth, maxDrawHeight - top_y + top_y, mBarPaint);
        }

        final double range = (mMax - mMin);
        int x;

        if (mNewestLocalScore > 0.0) {
            // When the newest score is also the best, a single marker in the shared colour is
            // drawn and the best-score branch below is skipped.
            if (mBestLocalScore == mNewestLocalScore) {
                mScorePaint.setColor(NetworkEdgeTestActivity.BOTH_COLOR);
            }
            else {
                mScorePaint.setColor(NetworkEdgeTestActivity.NEWEST_COLOR);
            }
            // The marker is placed by the unexpanded range, so a score equal to mMax lands at the
            // right edge.
            x = (int) (width * (mNewestLocalScore - mMin) / range);
            final Path path = definePath(x, chartHeight);
            canvas.drawPath(path, mScorePaint);
        }
        if (mBestLocalScore > 0.0 && mBestLocalScore != mNewestLocalScore) {
            mScorePaint.setColor(NetworkEdgeTestActivity.BEST_COLOR);
            x = (int) (width * (mBestLocalScore - mMin) / range);
            final Path path = definePath(x, chartHeight);
            canvas.drawPath(path, mScorePaint);
        }

        // Time labels
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(mMinText, 0, mLabelHeight + chartHeight, mTextPaint);
        mTextPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(mMaxText, width, mLabelHeight + chartHeight, mTextPaint);

        // Caption
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(CAPTION, width / 2, mLabelHeight + chartHeight, mTextPaint);
    }

    /**
     * Traces an upward arrowhead at the chart bottom plus a vertical line up to the top. The line
     * is retraced back down so the filled shape stays a thin stem.
     */
    private Path definePath(final int x, final int chartHeight) {
        Path p = new Path();
        // EVEN_ODD fill applies to the closed shape formed by the arrowhead and stem.
        p.setFillType(Path.FillType.EVEN_ODD);
        p.moveTo(x - ARROW_SIZE, chartHeight);
        p.lineTo(x, chartHeight - ARROW_SIZE);
        p.lineTo(x, 0);
        p.lineTo(x, chartHeight - ARROW_SIZE);
        p.lineTo(x + ARROW_SIZE, chartHeight);
        p.close();
        return p;
    }
}
