/*
 * Draws a horizontal bar chart for one ChartDataSetColumn, with one fixed-height row per point: a
 * right-aligned category label on the left, and a bar with its value text on the right. addDataSet
 * registers the view as the column's observer. Each data change, scaling change or new data set
 * runs regenPlot, which recomputes the value range, fixes the content height at rows times row
 * height and restarts the grow animation. onDraw reads that shared state each frame: the range,
 * the selection list and the animation multiplier. Touches map a y coordinate to a row, highlight
 * the row while it is pressed, and on release update the selection and report it to the delegate.
 */
package com.sysalix.skunkworks.ui.charts;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.sysalix.skunkworks.ui.AniUtils;
import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.vellamo.R;
import com.sysalix.vellamo.shared.VellamoInfo;

import java.util.ArrayList;
import java.util.Observable;

public class BarChartView extends View implements ChartViewInterface {

    /**
     * With this set, the first row starts at y = 0. This matches getIndexFromEventY, which always
     * counts rows from 0, and onMeasure adds padding only below the rows.
     */
    private static final boolean IGNORE_TOP_PADDING = true;
    private static final int EXPANSION_ANIMATION_DURATION_MS = 700;

    /**
     * Bars grow from zero through an ObjectAnimator only on API 11 or later, where that class
     * exists, and only when the app-wide heavy-animation flag is on. Otherwise regenPlot just
     * invalidates, and mBarMultiplier keeps its initial 1.0, so bars draw at full length.
     */
    private static final boolean ENABLE_BAR_ANIMATIONS =
            Build.VERSION.SDK_INT >= 11 && VellamoInfo.ENABLE_HEAVY_ANIM;


    //
    // Default attributes
    private static final int DEFAULT_XLABEL_COLOR = Color.BLACK;
    private static final float DEFAULT_XLABEL_SIZE_DP = 16;
    /**
     * Fraction of the padded width (view width minus padding on both sides) given to the left-hand
     * category labels.
     */
    private static final float DEFAULT_XLABEL_MAXWIDTH = 0.48f; // % of total padded width
    private static final int DEFAULT_ROW_HEIGHT_DP = 48;

    //
    // Configuration:
    private final int mPaddingPx;
    private final int mLabelColor;
    private final float mLabelMaxWidth;     // % of total padded area
    /**
     * Row height in pixels. Each data point gets exactly one row, so the content height is the
     * point count times this value.
     */
    private final int mRowHeight;
    /**
     * Bar thickness as a fraction of row height. Both states use the same value, so selection
     * changes the bar's color, not its size.
     */
    private static final float BAR_HEIGHT_MULTIPLIER_UNSELECTED = 0.8f;
    private static final float BAR_HEIGHT_MULTIPLIER_SELECTED = 0.8f;
    /**
     * Scales the data color's original saturation in onDraw, together with mBarMultiplier, so bars
     * fade in from an unsaturated shade as they grow.
     */
    private static final float DEFAULT_ROW_SATURATION_MULTIPLIER = 1.0f;

    //
    // Paints:
    private final TextPaint mLabelPaint;
    private final Paint mBarPaint;
    private final TextPaint mBarLabelPaint;
    private final Paint mSelectionPaint;
    private final Paint mSelectionIndicatorPaint;
    private final int mSelectionIndicatorPx;

    //
    // Data
    private ChartDataSetColumn mDs;
    /**
     * Value range of the current points, filled by regenPlot. Only mYMin and mYMax feed the bar
     * lengths.
     */
    private double mXMin, mXMax;
    private double mYMin, mYMax;

    private ChartViewInterface.SelectionBehavior mSelectionBehavior = SelectionBehavior.NotSelectable;
    private ChartViewInterface.SelectionDelegate mSelectionDelegate = null;

    /**
     * Indices of selected rows. regenPlot reseeds this list from each point's selectedInitially
     * flag, taps change it, and this same list object is handed to the delegate.
     */
    private final ArrayList<Integer> mSelectionCurrent = new ArrayList<Integer>();
    /**
     * Row currently pressed and highlighted in light gray, or -1 when no press is active.
     */
    private int mSelectionTouchIndex = -1;
    /**
     * Y bounds for bar length, where SCALE_AUTOSCALE means the data's floor or ceiling. The
     * minimum starts at 0, so by default bars are measured from zero rather than from the smallest
     * value.
     */
    private int mScaleYMin = 0;
    private int mScaleYMax = SCALE_AUTOSCALE;

    /**
     * HSV of the data color. onDraw rewrites only the saturation slot on each row, so
     * mDsColorOrigSat keeps the value it scales from.
     */
    private final float[] mDsColorHsv = new float[3];
    private float mDsColorOrigSat = 0;

    /**
     * Height of the glyph bounds of a sample capital string, used to center label baselines
     * vertically within a row.
     */
    private final int mLabelTextHeightPx;
    private int mDsColor;
    /**
     * Content height set by regenPlot. It is 0 when there is no data, and in that case onMeasure
     * passes the parent's height spec through unchanged.
     */
    private int mMinCurrentHeight;
    /**
     * Grow-animation progress from 0 to 1, set through setXm. It scales both bar length and
     * saturation, and value labels appear only once it reaches 0.99.
     */
    private float mBarMultiplier = 1.0f;


    /**
     * Reads padding, text color, label width fraction, text size, font family and row height from
     * the ChartView styleable, using dp-based defaults when an attribute is absent. The paints are
     * built from these values after the TypedArray is recycled.
     */
    public BarChartView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.ChartView, 0, 0);

        //
        // Load up all our attrs: styles get applied in order; the last one wins!
        mPaddingPx = a.getDimensionPixelSize(R.styleable.ChartView_android_padding, 0);
        mLabelColor = a.getColor(R.styleable.ChartView_android_textColor, DEFAULT_XLABEL_COLOR);
        mLabelMaxWidth = a.getFloat(R.styleable.ChartView_labelMaxWidth, DEFAULT_XLABEL_MAXWIDTH);
        final int labelSize = Math.round(
                a.getDimension(R.styleable.ChartView_android_textSize, DEFAULT_XLABEL_SIZE_DP * AniUtils.DP_TO_PIXEL)
        );
        final String fontFamily = a.getString(R.styleable.ChartView_android_fontFamily);
        mRowHeight = Math.round(
                a.getDimension(R.styleable.ChartView_android_rowHeight, DEFAULT_ROW_HEIGHT_DP * AniUtils.DP_TO_PIXEL)
        );
        a.recycle();

        mLabelPaint = new TextPaint();
        mLabelPaint.setColor(mLabelColor);
        mLabelPaint.setAntiAlias(true);

        if (Build.VERSION.SDK_INT >= 16) {
            // set something in the hopes it'll use the preferred text contrast
        }
        if (fontFamily != null) {
            Typeface roboto = Typeface.create(fontFamily, Typeface.NORMAL);
            mLabelPaint.setTypeface(roboto);
        }
        // Right alignment makes the x passed to drawText the label's right edge, so all labels
        // line up against the bar column.
        mLabelPaint.setTextAlign(Paint.Align.RIGHT);
        mLabelPaint.setTextSize(labelSize);

        final Rect tempBounds = new Rect();
        mLabelPaint.getTextBounds("WXYZ", 0, 4, tempBounds);
        // We can't use Paint.ascent() because it isn't quite good enough (includes
        // font leading space for ascenders and some O's and C's too).
        // TODO: check font linespacing instead, or take the better of the two.
        mLabelTextHeightPx = tempBounds.height();

        // Setup bars
        mDsColor = 0xff000000;
        // Bars stay opaque black until addDataSet supplies a color.
        mBarPaint = new Paint();
        mBarPaint.setColor(mDsColor);
        // Value labels copy the category label's font and size, but extend rightward from their x
        // position.
        mBarLabelPaint = new TextPaint(mLabelPaint);
        mBarLabelPaint.setTextAlign(Paint.Align.LEFT);

        // Setup selection
        mSelectionPaint = new Paint();
        mSelectionPaint.setColor(Color.LTGRAY);

        // Setup selection
        mSelectionIndicatorPaint = new Paint();
        // Width of the colored strip drawn at the left edge of each selected row. Its color comes
        // from setupSelection.
        mSelectionIndicatorPx = AniUtils.dp2px(4);
    }

    @Override
    public void clear() {
        // Only unregisters from the column and drops it. Nothing is redrawn or re-measured, so the
        // last computed height stays until regenPlot runs again.
        if (mDs != null) {
            mDs.deleteObserver(this);
            mDs = null;
        }
    }

    @Override
    public void addDataSet(ChartDataSetColumn ds, String dsLabel, int dsColor) {
        // Only one column is kept, so the previous one is detached first and no longer triggers
        // update.
        if (mDs != null) {
            Logger.apierror("BarChartView only supports a single column of data. replacing it.");
            clear();
        }

        mDs = ds;
        if (mDs != null) {
            mDs.addObserver(this);
        }

        //
        // Bar Colors
        mDsColor = dsColor;
        mBarPaint.setColor(mDsColor);
        // The original saturation is saved because onDraw overwrites the HSV array's saturation on
        // every row.
        Color.colorToHSV(mDsColor, mDsColorHsv);
        mDsColorOrigSat = mDsColorHsv[1];

        // regenPlot recomputes the content height, and requestLayout then makes onMeasure apply
        // the new row count.
        regenPlot();
        requestLayout();
    }

    @Override
    public void setupSelection(
            ChartViewInterface.SelectionBehavior behavior, ChartViewInterface.SelectionDelegate delegate, int color) {
        mSelectionBehavior = behavior;
        mSelectionDelegate = delegate;

        mSelectionIndicatorPaint.setColor(color);
    }

    @Override
    public void setScaling(int xmin, int xmax, int ymin, int ymax) {
        // Only the y bounds are stored, and the x arguments are ignored. Pass SCALE_AUTOSCALE for
        // either bound to follow the data.
        mScaleYMin = ymin;
        mScaleYMax = ymax;
        regenPlot();
    }

    @Override
    public void update(Observable observable, Object data) {
        // Any notification from the observed column triggers a full recompute and relayout, which
        // also resets the selection to the points' initial flags.
        if (observable == mDs) {
            regenPlot();
            requestLayout();
        } else {
            Logger.apierror("notified for the wrong data set");
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean consumed = false;
        // Without a selection mode or data, touches get the default View handling.
        if (mSelectionBehavior == ChartViewInterface.SelectionBehavior.NotSelectable || mDs == null || mDs.isEmpty()) {
            consumed = super.onTouchEvent(event);
        } else {
            //
            // Figure out what index this point is
            final int index = getIndexFromEventY(event.getY());

            //
            // Translate into selection behaviors
            if (index == -1) {
                // A touch below the last row or over an unselectable row drops any press highlight
                // and is not consumed.
                if (mSelectionTouchIndex != -1) {
                    mSelectionTouchIndex = -1;
                    invalidate();
                }
            } else {
                // A tap counts only if down and up land on the same row. DOWN marks the row, MOVE
                // onto another row ends the press, and UP on the marked row commits the selection.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mSelectionTouchIndex = index;
                        invalidate();
                        consumed = true;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Leaving the pressed row clears mSelectionTouchIndex without consuming
                        // the event, so a later UP selects nothing.
                        if (index != mSelectionTouchIndex) {
                            // Consider canceling now and just return false
                            mSelectionTouchIndex = -1;
                            invalidate();
                        } else {
                            consumed = true;
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        mSelectionTouchIndex = -1;
                        invalidate();
                        consumed = true;
                        break;
                    case MotionEvent.ACTION_UP:
                        // Ack if it's the same point we down-clicked on.
                        if (index == mSelectionTouchIndex &&
                                mSelectionTouchIndex >= 0 && mSelectionTouchIndex < mDs.getPointsCount()) {
                            if (mSelectionDelegate == null) {
                                Logger.apierror("selection delegate not set");
                                return true;
                            } else {
                                switch (mSelectionBehavior) {
                                    // Single selection replaces the whole list with the tapped
                                    // row.
                                    case SelectSingle:
                                        mSelectionCurrent.clear();
                                        mSelectionCurrent.add(index);
                                        // The delegate receives the view's live list, which later
                                        // taps and regenPlot go on changing.
                                        mSelectionDelegate.onChartSelectionChanged(mDs, mSelectionCurrent);
                                        break;
                                    case SelectMultiple:
                                        // Multiple selection toggles the tapped row, so a second
                                        // tap on a selected row deselects it.
                                        if (mSelectionCurrent.contains(index)) {
                                            // Casting to Integer picks remove(Object), which
                                            // removes by value rather than by position.
                                            mSelectionCurrent.remove((Integer) index);
                                        } else {
                                            if (mSelectionBehavior == ChartViewInterface.SelectionBehavior.SelectSingle) {
                                                mSelectionCurrent.clear();
                                            }
                                            mSelectionCurrent.add(index);
                                        }
                                        mSelectionDelegate.onChartSelectionChanged(mDs, mSelectionCurrent);
                                        break;
                                }
                            }
                        }
                        // Every UP clears the press highlight, whether or not it selected
                        // anything.
                        mSelectionTouchIndex = -1;
                        invalidate();
                        consumed = true;
                        break;
                    default:
                        consumed = super.onTouchEvent(event);
                        break;

                }
            }
        }

        return consumed;
    }

    /**
     * Walks the rows from y = 0 in steps of mRowHeight and returns the row containing y, or -1 for
     * an unselectable row or a y outside all rows. Bounds are inclusive, so a y on a shared edge
     * maps to the upper row. With 48 px rows, y = 100 falls in 96..144 and gives index 2.
     */
    private int getIndexFromEventY(float y) {
        int index = 0;
        int top = 0;
        for (ChartDataSetColumn.Point p : mDs.getPoints()) {
            final int bottom = top + mRowHeight;
            if (y >= top && y <= bottom) {
                // Tapped over this point
                if (!p.selectable) {
                    index = -1;
                }
                break;
            }

            top = bottom;
            index += 1;
        }

        // A loop that finds no matching row leaves index equal to the row count, and this turns it
        // into -1.
        if (index >= mDs.getPointsCount()) {
            index = -1;
        }

        return index;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Once there is data, the height is forced to exactly the rows plus bottom padding,
        // ignoring the parent's spec. For example, 5 rows of 48 px with 16 px padding measure 256
        // px.
        if (mMinCurrentHeight > 0) {
            super.onMeasure(widthMeasureSpec,
                    MeasureSpec.makeMeasureSpec(
                            mMinCurrentHeight + mPaddingPx + (IGNORE_TOP_PADDING ? 0 : mPaddingPx),
                            MeasureSpec.EXACTLY));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
    /**
     * Rebuilds everything derived from the column: resets the selection to points flagged
     * selectedInitially, sets the content height, finds the x and y ranges, then either starts the
     * grow animation or just invalidates. TargetApi covers setAutoCancel, which runs only behind
     * the API 18 check.
     */
    @TargetApi(18)
    private void regenPlot() {
        // Clearing first keeps the selection indices matched to the current point list.
        mSelectionCurrent.clear();

        if (mDs == null || mDs.isEmpty()) {
            mMinCurrentHeight = 0;
            invalidate();
        } else {
            mMinCurrentHeight = mDs.getPointsCount() * mRowHeight;

            // Figure out limits
            boolean isFirstPoint = true;
            mXMin = mXMax = 0;
            mYMin = mYMax = 0;

            ArrayList<ChartDataSetColumn.Point> pts = mDs.getPoints();
            final int numPoints = pts.size();
            for (int i = 0; i < numPoints; i++)
            {
                ChartDataSetColumn.Point p = pts.get(i);
                if (p.selectedInitially) {
                    mSelectionCurrent.add(i);
                }

                if (isFirstPoint) {
                    // Init vals
                    mXMin = mXMax = p.x;
                    mYMin = mYMax = p.y;
                    isFirstPoint = false;
                } else {
                    // Adjust vals
                    if (p.x < mXMin) {
                        mXMin = p.x;
                    }
                    if (p.x > mXMax) {
                        mXMax = p.x;
                    }
                    if (p.y < mYMin) {
                        mYMin = p.y;
                    }
                    if (p.y > mYMax) {
                        mYMax = p.y;
                    }
                }
            }

            // If there's only one point it will blow up rendering
            if (mDs.getPointsCount() == 1) {
                // With one point, the minimum would equal the maximum, and an autoscaled bar would
                // get zero length. Anchoring the minimum at 0 makes, for example, y = 30 span the
                // full bar width.
                mXMin = 0;
                mYMin = 0;
            }

            // Invalidate regions of the canvas. We should do this in a more granular way.
            if (ENABLE_BAR_ANIMATIONS) {
                // ObjectAnimator drives the xm property from 0 to 1 through setXm, and each step
                // invalidates the view.
                ObjectAnimator ani = ObjectAnimator.ofFloat(this, "xm", 0.0f, 1.0f);
                if (Build.VERSION.SDK_INT >= 18) {
                    // Auto-cancel stops an earlier grow animation on this property when a new one
                    // starts, so rapid data changes don't compete over mBarMultiplier.
                    ani.setAutoCancel(true);
                }
                ani.setDuration(EXPANSION_ANIMATION_DURATION_MS);
                ani.start();
            } else {
                invalidate();
            }
        }
    }

    /**
     * Public because ObjectAnimator finds it by reflection from the property name xm.
     */
    public void setXm(float xm) {
        mBarMultiplier = xm;
        invalidate();
    }

    public float getXm() {
        return mBarMultiplier;
    }

    /**
     * Lays out each row from top to bottom: press highlight, bar, selection strip, value text,
     * then the category label, which is one line or split at a newline. Nothing is drawn without
     * data, or when the view is narrower than 100 px or shorter than 10 px.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        final int w = getWidth();
        final int h = getHeight();

        if (mDs == null || mDs.isEmpty()) {
            // No data to show
        } else if (w < 100 || h < 10) {
            // Not enough drawing area available
        } else {
            super.onDraw(canvas);

            final int drawX = mPaddingPx;
            int drawY = IGNORE_TOP_PADDING ? 0 : mPaddingPx;
            final int drawW = w - (2*mPaddingPx);

            final int labelWidth = (int)(mLabelMaxWidth * drawW);
            final int labelRPadding = mPaddingPx;
            // Bars start to the right of the label column plus half the padding. For w = 400 and
            // 16 px padding: drawW = 368, labelWidth = 176, barX = 16 + 176 + 8 = 200, and barW =
            // 168 + 16 = 184, so bars can reach the right padding edge at 384.
            int barX = drawX + labelWidth + labelRPadding / 2;
            final int barW = (drawW - barX) + mPaddingPx;
            final int barH = mRowHeight;

            // Autoscaled bounds are widened to whole numbers. A range of zero or less falls back
            // to a delta of 1, which avoids dividing by zero.
            final double yScaleMin =
                    (mScaleYMin == SCALE_AUTOSCALE) ? (int) Math.floor(mYMin) : mScaleYMin;
            final double yScaleMax =
                    (mScaleYMax == SCALE_AUTOSCALE) ? (int) Math.ceil(mYMax) : mScaleYMax;
            final double yScaleDelta = (yScaleMax > yScaleMin) ? (yScaleMax-yScaleMin) : 1;
            int idx = 0;

            for (ChartDataSetColumn.Point p : mDs.getPoints()) {
                final int rowTopY = drawY;
                final int rowBottomY = rowTopY + mRowHeight;
                if (idx == mSelectionTouchIndex && mSelectionPaint != null) {
                    canvas.drawRect(0, rowTopY, w, rowBottomY, mSelectionPaint);
                }
                final boolean seleced = mSelectionCurrent.contains(idx);
                final boolean initialSelection = p.selectedInitially;

                int actualBarHeight = Math.round(seleced
                        ? (BAR_HEIGHT_MULTIPLIER_SELECTED * barH)
                        : (BAR_HEIGHT_MULTIPLIER_UNSELECTED * barH)
                );

                // Bar length is the value's share of the scale range times the animation progress.
                // With yScaleMin 0, delta 50, y = 25 and barW 184, the fully grown bar is 92 px.
                int thisBarW = (int)(barW * mBarMultiplier * (p.y - yScaleMin) / yScaleDelta);
                int thisBarX = barX + thisBarW;
                // Centers the bar vertically: a 38 px bar in a 48 px row starts (48 - 38) / 2 = 5
                // px below the row top.
                int thisBarY = drawY + (barH - actualBarHeight) / 2;
                int thisBarY2 = thisBarY + actualBarHeight;

                // Saturation rises with the grow animation and reaches the data color's own
                // saturation only at full length.
                mDsColorHsv[1] = DEFAULT_ROW_SATURATION_MULTIPLIER * mDsColorOrigSat * mBarMultiplier;
                mBarPaint.setColor(Color.HSVToColor(mDsColorHsv));

                // Selected rows draw the bar in the indicator color
                Paint labelSolidPaint =  seleced ? mSelectionIndicatorPaint : mBarPaint;
                canvas.drawRect(barX, thisBarY, thisBarX, thisBarY2, labelSolidPaint);
                if (seleced) {
                    // Selected rows also get a strip at the left edge, spanning the full row
                    // height.
                    canvas.drawRect(0, rowTopY, mSelectionIndicatorPx, rowBottomY, mSelectionIndicatorPaint);
                }

                boolean drawY0INSIDE;
                int thisBarYLabel;
                int thisBarYLabelWidth = (int)mBarLabelPaint.measureText(p.yLabel);
                // The value goes inside the bar, right-aligned one padding from its end, only if
                // it fits with padding on both sides. Otherwise it starts one padding after the
                // bar's end.
                if (thisBarYLabelWidth < thisBarW - 2*mPaddingPx) {
                    drawY0INSIDE = true;
                    thisBarYLabel = thisBarX - mPaddingPx - thisBarYLabelWidth;
                } else {
                    drawY0INSIDE = false;
                    thisBarYLabel = thisBarX + mPaddingPx;
                }

                // Value text appears only once the bar is essentially at its final length.
                if (mBarMultiplier >= 0.99f) {
                    // White text inside the bar, and the bar color outside it.
                    mBarLabelPaint.setColor(drawY0INSIDE ? Color.WHITE : mBarPaint.getColor());
                    // The baseline sits half the spare row height above the row bottom, which
                    // centers the glyph box. With a 48 px row and 12 px text, the baseline is at
                    // bottom - 18.
                    canvas.drawText(p.yLabel, 0, p.yLabel.length(),
                            thisBarYLabel,
                            rowBottomY - (mRowHeight - mLabelTextHeightPx) / 2,
                            mBarLabelPaint);

                }

                //
                // Draw the X
                if (p.xLabel == null) {
                    // Nothing more to draw!
                } else {
                    // Check for a manual 2-line label case
                    String lxm = p.xLabel;
                    String lxs = null;
                    int ischar = lxm.indexOf('\n');
                    // Only the first newline splits the label, so later ones stay in the second
                    // line. Only the first line is ellipsized to the label width.
                    if (ischar >= 0) {
                        lxs = lxm.substring(ischar + 1);
                        lxm = lxm.substring(0, ischar);
                    }

                    CharSequence adjLabel = TextUtils.ellipsize(lxm, mLabelPaint, labelWidth, TextUtils.TruncateAt.END);
                    // The label paint is shared across rows, so its color and bold flag are set
                    // again on every row. Selected rows take the bar paint's current color.
                    mLabelPaint.setColor(seleced ? mBarPaint.getColor() : mLabelColor); // selection color
                    mLabelPaint.setFakeBoldText(initialSelection); // bold if initial selection
                    if (lxs == null) {
                        // One line label
                        canvas.drawText(adjLabel, 0, adjLabel.length(), barX  - mPaddingPx,
                                rowBottomY - (mRowHeight - mLabelTextHeightPx) / 2,
                                mLabelPaint);
                    } else {
                        // Two-line label
                        canvas.drawText(adjLabel, 0, adjLabel.length(), barX  - mPaddingPx,
                                rowBottomY - mLabelTextHeightPx - (mRowHeight - 2*mLabelTextHeightPx) / 3 * 2,
                                mLabelPaint);
                        // The spare height (row minus two text heights) is split into thirds. For
                        // 48 px rows and 12 px text, the spare height is 24, so the first baseline
                        // is at bottom - 12 - 16 = bottom - 28 and this one at bottom - 8.
                        canvas.drawText(lxs, 0, lxs.length(), barX - mPaddingPx,
                                rowBottomY - (mRowHeight - 2*mLabelTextHeightPx) / 3,
                                mLabelPaint);
                    }
                }

                // Go to next row
                idx += 1;
                // drawY advances one row per point, matching the row layout that
                // getIndexFromEventY assumes.
                drawY += mRowHeight;
            }
        }
    }
}
