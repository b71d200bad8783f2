/*
 * Draws a horizontal grouped bar chart, with one row per point index and one bar per registered
 * column data set inside each row. Row names are ellipsized and right-aligned to the left of the
 * bars, and value labels sit at the bar ends. addDataSet subscribes the view as an Observer of
 * each data set. Any addition, scaling change or data notification runs regenPlot, which
 * recomputes the row height, the required view height and the data extents. It then animates the
 * "xm" bar multiplier from 0 to 1, or simply invalidates. onMeasure forces the height that
 * regenPlot computed, and onDraw takes the row count from the first data set.
 */
package com.sysalix.skunkworks.ui.charts;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.sysalix.skunkworks.ui.AniUtils;
import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.vellamo.R;
import com.sysalix.vellamo.shared.VellamoInfo;

import java.util.ArrayList;
import java.util.Observable;

public class MultiBarChartView extends View implements ChartViewInterface {

    /**
     * ObjectAnimator exists only from Honeycomb on, so animation also needs that API level as well
     * as the shared flag.
     */
    private static final boolean ENABLE_BAR_ANIMATIONS =
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            && VellamoInfo.ENABLE_HEAVY_ANIM;
    /**
     * Fraction of the padded width reserved for row-name labels to the left of the bar column.
     */
    private static final double DEFAULT_XLABEL_MAXWIDTH = 0.33;
    private static final float DEFAULT_XLABEL_SIZE_DP = 16f;
    private static final int DEFAULT_XLABEL_COLOR = 0xFF000000;
    private static final int COLOR_ROW_ALT_BACKGROUND = 0xFFF0F0F0;
    private static final int COLOR_ROW_SELECTION_BACKGROUND = 0xFFCCCCCC;
    private static final int COLOR_COLUMN_SEPARATOR = 0xFF000000;
    private static final int EXPANSION_ANIMATION_DURATION_MS = 700;
    private static final int DEFAULT_ROWHEIGHT_DP = 48;
    private final int mSelectionCurrentIndex = -1;

    /**
     * Kept parallel with mBarPaint: the paint at index i colors data set i. Both lists are
     * appended in addDataSet and cleared together in clear.
     */
    private final ArrayList<ChartDataSetColumn> mDs;
    private final ArrayList<Paint> mBarPaint;
    private final TextPaint mLabelPaint;
    /**
     * Pixel height of uppercase sample text at the label size, used to vertically center text in
     * rows and bars.
     */
    private final int mLabelTextHeightPx;
    private final TextPaint mBarLabelPaint;
    private final int mPaddingPx;
    private final int mMinRowHeight;
    private final int mLabelColor;
    private final Paint mAltRowsBgPaint;
    private final Paint mSelectionPaint;
    private final Paint mBarSeparatorPaint;
    private double mXMin;
    private double mYMin;
    private double mXMax;
    private double mYMax;
    /**
     * The default of 0 makes bars grow from zero. A value of -1 uses the floor of the data minimum
     * instead.
     */
    private int mScaleYMin = 0;
    private int mScaleYMax = -1; //-1 to autoselect
    /**
     * Set by regenPlot and used as the pitch between rows in onDraw.
     */
    private int mRowHeight;
    /**
     * Animated from 0 to 1 through setXm. It scales bar lengths and the alpha of bars that are not
     * selected, and value labels appear only once it reaches 0.99.
     */
    private float mBarMultiplier = 1.0f;
    /**
     * Total content height (rows times row height). It is 0 when there is no data, so onMeasure
     * falls back to the parent's spec.
     */
    private int mMinCurrentHeight;

    public MultiBarChartView (Context context, AttributeSet attrs) {
        super(context, attrs);

        // Initialize internal state.
        mDs = new ArrayList<ChartDataSetColumn>();
        mBarPaint = new ArrayList<Paint>();

        // Load styled attributes.
        final TypedArray styledAttrs = context.obtainStyledAttributes(
                attrs, R.styleable.ChartView, 0, 0);

        mPaddingPx = styledAttrs.getDimensionPixelSize(R.styleable.ChartView_android_padding, 0);
        mLabelColor = styledAttrs.getColor(R.styleable.ChartView_android_textColor, DEFAULT_XLABEL_COLOR);
        // Falls back to 16dp converted to pixels when no textSize attribute is given.
        int labelFontSize = Math.round(styledAttrs.getDimension(
                R.styleable.ChartView_android_textSize,
                DEFAULT_XLABEL_SIZE_DP * AniUtils.DP_TO_PIXEL));

        String fontFamily = styledAttrs.getString(R.styleable.ChartView_android_fontFamily);
        mMinRowHeight = Math.round(styledAttrs.getDimension(R.styleable.ChartView_android_rowHeight,
                        DEFAULT_ROWHEIGHT_DP * AniUtils.DP_TO_PIXEL));

        // All attribute reads are done before this, because the TypedArray must not be used after
        // recycling.
        styledAttrs.recycle();

        //Setup row naming labels
        mLabelPaint = new TextPaint();
        mLabelPaint.setColor(mLabelColor);
        mLabelPaint.setAntiAlias(true);
        if (fontFamily != null) {
            Typeface font = Typeface.create(fontFamily, Typeface.NORMAL);
            mLabelPaint.setTypeface(font);
        }
        mLabelPaint.setTextAlign(Paint.Align.RIGHT);
        mLabelPaint.setTextSize(labelFontSize);

        //Determine maximum text label height.
        Rect bounds = new Rect();
        mLabelPaint.getTextBounds("WXYZ", 0, 4, bounds);
        mLabelTextHeightPx = bounds.height();

        //Setup bar group separators
        mBarSeparatorPaint = new Paint();
        mBarSeparatorPaint.setStrokeWidth(AniUtils.dp2px(1));
        mBarSeparatorPaint.setColor(COLOR_COLUMN_SEPARATOR);
        // Alpha is set after setColor because setColor also overwrites the alpha channel.
        mBarSeparatorPaint.setAlpha(0x80);

        //Create a similar paint to the label, but left justified for writing the values at the end of the bars
        mBarLabelPaint = new TextPaint(mLabelPaint);
        mBarLabelPaint.setTextAlign(Paint.Align.LEFT);

        //Setup other paints
        mSelectionPaint = new Paint();
        mSelectionPaint.setColor(COLOR_ROW_SELECTION_BACKGROUND);

        mAltRowsBgPaint = new Paint();
        mAltRowsBgPaint.setColor(COLOR_ROW_ALT_BACKGROUND);
    }

    @Override
    public void clear() {
        // Observers are removed before the list is cleared so that dropped data sets stop calling
        // update.
        for (ChartDataSetColumn dataSet : mDs) {
            dataSet.deleteObserver(this);
        }
        mDs.clear();
        mBarPaint.clear();
    }

    @Override
    public void addDataSet(ChartDataSetColumn dataSet, String label, int color) {
        mDs.add(dataSet);
        // Observable ignores a second registration of the same observer, so adding one data set
        // twice draws it twice but notifies only once.
        dataSet.addObserver(this);

        Paint p = new Paint();
        p.setColor(color);
        mBarPaint.add(p);

        // Runs before requestLayout so that onMeasure sees the new mMinCurrentHeight.
        regenPlot();
        requestLayout();
    }

    @Override
    public void setupSelection(SelectionBehavior behavior,
            SelectionDelegate delegate, int indicatorColor) {
        // Selection is not supported by this view.
    }

    /**
     * Only the y bounds are stored; xMin and xMax have no effect on this view.
     */
    @Override
    public void setScaling(int xMin, int xMax, int yMin, int yMax) {
        mScaleYMin = yMin;
        mScaleYMax = yMax;
        regenPlot();
    }

    @Override
    public void update(Observable observable, Object data) {
        // A notification from a data set that is not currently registered only logs an error and
        // triggers no redraw.
        if (mDs.contains(observable)) {
            regenPlot();
            requestLayout();
        } else {
            Logger.apierror("notified for the wrong data set");
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is forced with EXACTLY, ignoring the parent's height constraint, so every row
        // gets its full height.
        if (mMinCurrentHeight > 0) {
            int height = mMinCurrentHeight + 0;
            final int hspec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            super.onMeasure(widthMeasureSpec, hspec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void regenPlot() {
        if (mDs.isEmpty()) {
            mMinCurrentHeight = 0;
            invalidate();
        } else {
            //Grow the row height with the square root of the number of data sets
            mRowHeight = (int) (mMinRowHeight * Math.sqrt(mDs.size()));

            //Find mins and maxes in the data sets
            int numPoints = mDs.get(0).getPointsCount();
            // Only the first data set's point count sizes the view, e.g. 5 points at 83px gives a
            // height of 415.
            mMinCurrentHeight = mRowHeight * numPoints;

            mXMin = mXMax = mYMin = mYMax = 0;
            // The first point found in any data set seeds all four extents. If every data set is
            // empty, they stay at 0.
            boolean firstRun = true;
            for (ChartDataSetColumn ds : mDs) {
                for (ChartDataSetColumn.Point point : ds.getPoints()) {
                    if (firstRun) {
                        firstRun = false;
                        mXMax = mXMin = point.x;
                        mYMax = mYMin = point.y;
                    } else {
                        if (point.x < mXMin) {
                            mXMin = point.x;
                        }
                        if (point.x > mXMax) {
                            mXMax = point.x;
                        }
                        if (point.y < mYMin) {
                            mYMin = point.y;
                        }
                        if (point.y > mYMax) {
                            mYMax = point.y;
                        }
                    }
                }
            }

            // With a single point, the minimum becomes 0 so that the bar is measured from zero
            // instead of spanning an empty range.
            if (numPoints == 1) {
                mXMin = mYMin = 0;
            }

            if (ENABLE_BAR_ANIMATIONS) {
                //Animate the expansion of the bars
                ObjectAnimator ani = ObjectAnimator.ofFloat(this, "xm", 0.0f, 1.0f);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    // With auto-cancel, a new run cancels any running animator for the same target
                    // and property, so rapid updates restart the expansion.
                    ani.setAutoCancel(true);
                }
                ani.setDuration(EXPANSION_ANIMATION_DURATION_MS);
                ani.start();
            } else {
                // If animation is disabled, schedule a redraw for the in-place position.
                invalidate();
            }
        }
    }

    @SuppressWarnings("unused")
    //Do not delete, used in animation
    public void setXm(float xm) {
        mBarMultiplier = xm;
        invalidate();
    }

    @SuppressWarnings("unused")
    //Do not delete, used in animation
    public float getXm() {
        return mBarMultiplier;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int W = getWidth();
        final int H = getHeight();

        // Too small a view, or no data, only logs an error and draws nothing.
        if ((mDs == null) || mDs.isEmpty() || (W < 100) || (H < 10)) {
            Logger.apierror("MultiBarChart not setup correctly");
        } else {
            super.onDraw(canvas);

            int dw = W - (2 * mPaddingPx);

            int startY = 0;
            int rowTop = startY;
            final int nSer = mDs.size();
            final int nBars = mDs.get(0).getPointsCount();
            // Even rows (0, 2, 4, ...) get the alternate background, and odd rows are left
            // transparent.
            for (int n = 0; n < nBars; n++) {
                final int rowBottom = rowTop + mRowHeight;

                if ((n == mSelectionCurrentIndex) && (mSelectionPaint != null)) {
                    canvas.drawRect(0, rowTop, W, rowBottom, mSelectionPaint);
                } else if ((n % 2) == 0) {
                    canvas.drawRect(0, rowTop, W, rowBottom, mAltRowsBgPaint);
                }

                rowTop = rowBottom;
            }

            //Setup rendering data
            int labelMaxWidth = (int) (dw * DEFAULT_XLABEL_MAXWIDTH);
            int barStart = mPaddingPx;
            int barBound = barStart + labelMaxWidth + (mPaddingPx / 2);
            int barEnd = dw - barBound + mPaddingPx;
            // Bars fill 90% of the row, e.g. a 83px row with 3 series gives round(24.9)=25px bars,
            // 75px together, and a top offset of 4px.
            int barThickness = Math.round(mRowHeight * 0.9f / nSer);
            int cBarHeight = barThickness * nSer;
            int barOffset = (mRowHeight - cBarHeight) / 2;

            double jRange;

            //Scale setup section
            double yMin, yMax;
            if (mScaleYMin == -1) {
                yMin = (int) Math.floor(mYMin);
            } else {
                yMin = mScaleYMin;
            }
            if (mScaleYMax == -1) {
                // Automatic maximum rounds up, e.g. a data maximum of 7.2 scales to 8.
                yMax = (int) Math.ceil(mYMax);
            } else {
                yMax = mScaleYMax;
            }
            // A range of 1 is used when the bounds collapse, avoiding a division by zero.
            jRange = (yMax > yMin) ? (yMax - yMin) : 1;

            int nBarWidth;
            ChartDataSetColumn ds;
            for (int ser = 0; ser < nSer; ser++) {
                ds = mDs.get(ser);

                rowTop = startY;

                for (ChartDataSetColumn.Point point : ds.getPoints()) {
                    //Compute current row extents
                    final int rowBottom = rowTop + mRowHeight;

                    final double dy = (point.y - yMin);

                    // For example, y=4 with yMin 0, range 8, barEnd 366 and multiplier 1 gives a
                    // 183px bar.
                    nBarWidth = (int) (barEnd * mBarMultiplier * dy / jRange);
                    final int barTop = rowTop + barOffset + (ser * barThickness);
                    final int barBottom = barTop + barThickness;

                    //Draw the rectangle
                    Paint paint = mBarPaint.get(ser);
                    final int barRight = barBound + nBarWidth;
                    //Selected bars stay fully opaque, others fade in with the animation
                    paint.setAlpha(point.selectedInitially ? 0xFF : (int) (0x0FF * mBarMultiplier));
                    canvas.drawRect(barBound, barTop, barRight, barBottom, paint);

                    //Draw a label on the bar.
                    int labelRight = barBound + nBarWidth;
                    final int textWidth = (int) mBarLabelPaint.measureText(point.yLabel);
                    // Check if the text will fit.
                    final boolean fitsInside = (textWidth < (nBarWidth - mPaddingPx * 2));
                    if (fitsInside) {
                        labelRight -= textWidth + mPaddingPx;
                    } else {
                        labelRight += mPaddingPx;
                    }
                    if (mBarMultiplier >= 0.99f) {
                        mBarLabelPaint.setColor(fitsInside ? 0xFFFFFFFF : paint.getColor());
                        canvas.drawText(point.yLabel, 0, point.yLabel.length(),
                                labelRight, barBottom - (barThickness - mLabelTextHeightPx) / 2,
                                mBarLabelPaint);
                    }

                    //Only write the row name label on the first data set
                    if ((ser == 0) && (point.xLabel != null)) {
                        // The row name is cut with an ellipsis to the reserved label width. It is
                        // right-aligned, ending one padding left of the bar column, and uses the
                        // bar color when its point is selected initially.
                        CharSequence label = TextUtils.ellipsize(point.xLabel, mLabelPaint,
                                labelMaxWidth, TextUtils.TruncateAt.END);
                        mLabelPaint.setColor(
                                point.selectedInitially ? paint.getColor() : mLabelColor);
                        canvas.drawText(label, 0, label.length(),
                                barBound - mPaddingPx, rowBottom - (mRowHeight - mLabelTextHeightPx) / 2,
                                mLabelPaint);
                    }

                    rowTop = rowBottom;
                }
            }

            //Draw a column separator at the left edge of the bars.
            canvas.drawLine(barBound, startY, barBound, rowTop, mBarSeparatorPaint);
        }
    } //onDraw

} //MultiBarChartView
