/*
 * A ViewPager that draws a centered row of dots near its bottom, marks the current page and slides
 * a smaller dot during swipes. setupSession sets the adapter and options. The page count is read
 * when the adapter is set. Each onPageScrolled updates the dot state, fades the overlay view once
 * the second page is reached, and on reaching the last page optionally fades the pager out. When
 * dismiss-at-end is set, the delegate is then notified once.
 */
package com.sysalix.skunkworks.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.view.View;

/**
 * Handles horizontal scrolling view with page indicator dots
 */
public class HorizontalPager extends android.support.v4.view.ViewPager {

    public interface Delegate {
        void onHorizontalPagerDismissed();
    }

    private enum IndicatorType { Indicator_None, Indicator_Dots }
    private final IndicatorType mIndicatorType = IndicatorType.Indicator_Dots;

    private final static int FIRST_VIEW_FADEOUT_MS = 800; //quite long

    private final static int AUTO_FADEOUT_DURATION = 200;
    private final static int MEASURE_DOT_DIAMETER_DIP = 10;
    private final static int MEASURE_DOT_PADDING_DIP = 18; //min distance
    private final static int MEASURE_BOTTOM_PADDING_DIP = 20;

    private final static int DOT_COLOR_SELECTED = 0xFFF0F0F0;
    private final static int DOT_COLOR_UNSELECTED = 0xFF99D0CA;

    private int mAdapterPageCount = 0, mPageSelected = 0;
    /**
     * Distance between the exact scroll position and the rounded page, from -0.5 to 0.5.
     */
    private float mPageShadowOffset = 0;

    private boolean mAutoDismissOnEnd = false;
    private boolean mAutoFadeOnDismiss = false;
    private Delegate mDelegate = null;
    private View mFadeAfterFirstSwipe = null;

    /**
     * Runs after the fade-out, or directly when no fade is wanted.
     */
    private final AniUtils.AniCallbacks mDismissCallbacks = new AniUtils.AniCallbacks() {
        @Override
        public void onEnd() {
            if (mDelegate != null)
                mDelegate.onHorizontalPagerDismissed();
        }
    };

    private final Paint mDotSelectedPaint = new Paint(), mDotUnselectedPaint;

    public HorizontalPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDotSelectedPaint.setColor(DOT_COLOR_SELECTED);
        mDotSelectedPaint.setAntiAlias(true);
        mDotUnselectedPaint = new Paint();
        mDotUnselectedPaint.setColor(DOT_COLOR_UNSELECTED);
        // setAlpha comes after setColor, so it replaces the 0xFF alpha of the color with 128.
        mDotUnselectedPaint.setAlpha(128);
        // A ViewGroup skips onDraw by default, and the dots need it.
        setWillNotDraw(false); //enable onDraw of this ViewGroup
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    /**
     * Resets the visibility of both the pager and the overlay, since an earlier session may have
     * faded them out.
     */
    public void setupSession(PagerAdapter adapter, View autoFadeView, boolean dismissAtEnd, boolean autoFadeOnDismiss) {
        mAutoDismissOnEnd = dismissAtEnd;
        mAutoFadeOnDismiss = autoFadeOnDismiss;
        setAdapter(adapter);
        setFadeViewAfterFirstSwipe(autoFadeView);
        AniUtils.resetVisibility(this, true); //make sure everything is visible
    }

    private void setFadeViewAfterFirstSwipe(View view) {
        AniUtils.resetVisibility(view, true);
        mFadeAfterFirstSwipe = view;
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        mAdapterPageCount = adapter != null ? adapter.getCount() : 0;
        super.setAdapter(adapter);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mIndicatorType != IndicatorType.Indicator_None && mAdapterPageCount >= 1) {
            int n = mPageSelected;

            int dotSize = AniUtils.dp2px(MEASURE_DOT_DIAMETER_DIP), dotPadding = AniUtils.dp2px(MEASURE_DOT_PADDING_DIP);
            float dotRadius = dotSize / 2.0f;
            // For example, 3 pages with 10 px dots and 18 px padding give 3 * 28 - 18 = 66 px.
            int indicatorWidth = mAdapterPageCount * (dotSize + dotPadding) - dotPadding;
            int dotsY = getHeight() - AniUtils.dp2px(MEASURE_BOTTOM_PADDING_DIP) - dotSize;
            int dotsX = (getWidth() - indicatorWidth) / 2;

            // keep the indicator in place while the content scrolls
            dotsX += getScrollX();
            dotsY += getScrollY();

            // shadow for current dot
            canvas.drawCircle(dotsX + (mPageSelected + mPageShadowOffset) * (dotSize + dotPadding) + dotRadius, dotsY + dotRadius, dotRadius * 0.67f, mDotSelectedPaint);

            for (int i = 0; i < mAdapterPageCount; ++i)
                canvas.drawCircle((dotSize + dotPadding) * i + dotsX + dotRadius, dotsY + dotRadius, dotRadius, i == n ? mDotSelectedPaint : mDotUnselectedPaint);
        }
    }

    @Override
    protected void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // For example, position 1 with offset 0.6 gives selected page 2 and a shadow offset of
        // -0.4.
        mPageSelected = Math.round(position + positionOffset);
        mPageShadowOffset = (position + positionOffset) - mPageSelected;
        super.onPageScrolled(position, positionOffset, positionOffsetPixels);

        // handle the transparent fadeAfterFirstSwipe
        if (position == 1 && mFadeAfterFirstSwipe != null) {
            AniUtils.animateFadeOut(mFadeAfterFirstSwipe, FIRST_VIEW_FADEOUT_MS, null);
            mFadeAfterFirstSwipe = null;
        }

        // Also true on the first scroll event when there is only one page; clearing the flag makes
        // this fire once per session.
        if (mAutoDismissOnEnd && position == mAdapterPageCount - 1) {
            mAutoDismissOnEnd = false;
            dismiss();
        }
    }

    private void dismiss() {
        if (mAutoFadeOnDismiss)
            AniUtils.animateFadeOut(this, AUTO_FADEOUT_DURATION, mDismissCallbacks);
        else
            mDismissCallbacks.onEnd();
    }
}
