/*
 * Draws one solid bar from the left edge whose width is progress divided by max of the view's
 * width. Its color, max and progress can be set from layout XML attributes. The bar's rectangle is
 * recomputed whenever progress, max or the layout changes, and onDraw just fills it.
 */
package com.sysalix.skunkworks.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.sysalix.vellamo.R;

/**
 * Simple miniature progress bar view.
 */
public class PlainProgressBar extends View {
    private static final int DEFAULT_COLOR = 0xff0000ff, // Blue
            DEFAULT_MAX = 100, DEFAULT_PROGRESS = 0;

    private final Rect mRect;
    private final Paint mPaint;
    private int mMax = DEFAULT_MAX, mProgress = DEFAULT_PROGRESS;

    public PlainProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Load defaults from the XML attrs
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PlainProgressBar, 0, 0);
        // android:color, android:max and android:progress are read through the view's own
        // styleable, falling back to blue, 100 and 0.
        int color = a.getColor(R.styleable.PlainProgressBar_android_color, DEFAULT_COLOR);
        int max = a.getInteger(R.styleable.PlainProgressBar_android_max, DEFAULT_MAX);
        int progress = a.getInteger(R.styleable.PlainProgressBar_android_progress, DEFAULT_PROGRESS);
        a.recycle();

        // Construct
        mRect = new Rect();
        mPaint = new Paint();

        // Apply
        mPaint.setColor(color);
        // Before layout the width is 0, so these give an empty bar; onLayout computes the real
        // one.
        setMax(max);
        setProgress(progress);
    }

    public void setProgress(int progress) {
        if (progress != mProgress) {
            mProgress = progress;
            recomputeRects();
            invalidate();
        }
    }

    public void setMax(int max) {
        if (max != mMax) {
            mMax = max;
            recomputeRects();
            invalidate();
        }
    }

    private void recomputeRects() {
        int right = (mMax < 1 || mProgress < 1) ? 0 :
                Math.round((float) getWidth() * mProgress / mMax);
        mRect.set(0, 0, right, getHeight());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Width and height are known only after layout, so the bar is rebuilt here too.
        recomputeRects();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(mRect, mPaint);
    }
}
