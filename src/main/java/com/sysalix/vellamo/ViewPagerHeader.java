/*
 * Renders the pager's title strip: three labels show the previous, current and next page names,
 * and gradient overlays shade both edges. ViewPagerMain feeds it titles through headerInit and
 * scroll positions through headerOnTransition. Each transition works out which page sits at the
 * center, refills the label texts when that page changes, and slides the labels with the finger. A
 * bottom progress bar marks the current position among the pages. Each transition brightens the
 * bar, and a self-reposting runnable fades it back toward a minimum alpha.
 */
package com.sysalix.vellamo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sysalix.skunkworks.ui.FontUtils;
import com.sysalix.skunkworks.ui.GradientView;
import com.sysalix.vellamo.shared.VellamoInfo;

import java.util.ArrayList;
import java.util.List;

public class ViewPagerHeader extends ViewGroup implements ViewPagerMain.HeaderListener {
    
    /**
     * Header height in pixels, derived from the design dp value; onMeasure forces it and labels
     * are capped to it.
     */
    private final int mFixedHeight;
    
    private List<String> mNames = new ArrayList<String>();
    private int mCount = 0;

    private static final int LABEL_LAYOUT_SPACING = 40;
    /**
     * Index 0 is the left neighbour, 1 the centered page, 2 the right neighbour.
     */
    private Label[] mLabels = new Label[3];
    private GradientView mLeftHider;
    private GradientView mRightHider;

    /**
     * Used until the first layout replaces it with the real view width.
     */
    private int mPageWidth = 480; // default
    /**
     * Starts at -1 so the first transition always refills the label texts.
     */
    private int mPreviousPage = -1;
    private int mCurrentPage = 0;
    /**
     * mCurrentPx is the horizontal shift of the centered page from rest; mCurrentNx is the
     * fractional page position used by the progress bar.
     */
    private int mCurrentPx = 0;
    private float mCurrentNx = 0;
    
    private static final boolean ENABLE_PROGRESS = true;
    private Paint mProgressPaint;
    private Paint mProgressBackPaint;
    private int mProgressAlpha = 255;

    public ViewPagerHeader(Context context, AttributeSet atts) {
        super(context, atts);
        
        final float density = getResources().getDisplayMetrics().density;
        // dp to px with rounding, e.g. 48 dp at density 1.5 gives 72.5, truncated to 72.
        mFixedHeight = (int)(Design.PAGER_HEADER_HEIGHT_DP * density + 0.5f);
        setBackgroundColor(Design.PAGER_HEADER_COLOR_WINDOW);
        
        for (int i = 0; i < 3; i++) {
            mLabels[i] = new Label(context);
            FontUtils.applyLocalFontIfAvailable("fonts/Roboto-Light.ttf", mLabels[i], context.getAssets());
            addView(mLabels[i]);
        }
        
        reassignLabelsText();
        
        mLeftHider = new GradientView(context, 0xB0020202, 0x00323232, 0f, 0f, 1f, 0f);
        mRightHider = new GradientView(context, 0x00323232, 0xB0020202, 0f, 0f, 1f, 0f);
        addView(mLeftHider);
        addView(mRightHider);
        
        if (ENABLE_PROGRESS) {
            mProgressPaint = new Paint();
            mProgressPaint.setColor(Design.PAGER_HEADER_COLOR_PROGRESS);
            mProgressBackPaint = new Paint();
            mProgressBackPaint.setColor(Design.PAGER_HEADER_COLOR_PROGRESS_BG);
            // A ViewGroup skips onDraw unless this flag is cleared, and the progress bar is drawn
            // in onDraw.
            setWillNotDraw(false);
        }
    }
    
    @Override
    public void headerInit(List<String> names) {
        mNames = names;
        mCount = names.size();
        reassignLabelsText();
    }

    @Override
    public void headerClear() {
        mNames.clear();
        mCount = 0;
    }

    @Override
    public void headerOnTransition(int page, float nx, int px) {
        // Example with a 480 px page: page 2 and px 300 is past 240, so page 3 becomes centered
        // with mCurrentPx 180 and mCurrentNx 2.625; px 100 keeps page 2 with mCurrentPx -100.
        if (px > (mPageWidth / 2)) {
            // Past half the page, the next page takes the center
            mCurrentPage = page + 1;
            mCurrentPx = mPageWidth - px;
            mCurrentNx = page + nx;
        } else {
            // The current page keeps the center
            mCurrentPage = page;
            mCurrentPx = - px;
            mCurrentNx = page + nx;
        }
        if (mPreviousPage != mCurrentPage) {
            reassignLabelsText();
            mPreviousPage = mCurrentPage;
        }
        
        updateLabelsPosition();
        
        if (ENABLE_PROGRESS) {
            // Any movement restores full bar opacity and restarts the fade one second after the
            // last transition.
            mProgressAlpha = 255;
            removeCallbacks(mProgressAlphaFader);
            postDelayed(mProgressAlphaFader, 1000);
        }
    }

    @Override
    public void headerOnSelection(int page) {
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is always the fixed header height
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(mFixedHeight, MeasureSpec.EXACTLY));
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Work runs only when the bounds change; the edge gradients are 100 px wide and stop 4 px
        // above the bottom.
        if (changed) {
            mPageWidth = getWidth();
            updateLabelsPosition();
            mLeftHider.setGeometry(0, 0, 100, getHeight() - 4);
            mRightHider.setGeometry(getWidth() - 100, 0, getWidth(), getHeight() - 4);
        }
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        if (ENABLE_PROGRESS && mCount >= 1) {
            final int headerWidth = getWidth();
            // The bar spans one page's share of the width at the fractional position, e.g. width
            // 480, three pages, mCurrentNx 1.5 gives 240 to 400.
            final int barLeft = (int)(mCurrentNx * headerWidth / mCount);
            final int barRight = (int)((mCurrentNx+1) * headerWidth / mCount);
            final int barBottom = getHeight();
            final int barTop = barBottom - Design.PAGER_HEADER_PROGRESS_HEIGHT;
            // Progress rectangle
            mProgressPaint.setAlpha(mProgressAlpha);
            // Optional back rectangles
            if (barLeft > 0) {
                canvas.drawRect(0, barTop, barLeft, barBottom, mProgressBackPaint);
            }
            canvas.drawRect(barLeft, barTop, barRight, barBottom, mProgressPaint);
            if (barRight < headerWidth) {
                canvas.drawRect(barRight, barTop, headerWidth, barBottom, mProgressBackPaint);
            }
        }
    }
    
    // ---
    
    private class Label extends TextView {
        
        public int mW = 0;
        public int mH = 0;
        private int mMeasureSpecH;
        
        public Label(Context context) {
            super(context);
            // Height is capped at the header height; width is left unconstrained when measuring in
            // updateText.
            mMeasureSpecH = MeasureSpec.makeMeasureSpec(mFixedHeight, MeasureSpec.AT_MOST);
        }
        
        public void updateText(String text, boolean emphasize) {
            setText(text);
            if (emphasize) {
                setTextColor(Design.PAGER_HEADER_COLOR_TEXT_ACTIVE);
            } else {
                setTextColor(Design.PAGER_HEADER_COLOR_TEXT);
            }
            int slack = 0;
            if (VellamoInfo.ENABLE_HEAVY_ANIM) {
                setShadowLayer(2, 2, 4, 0xFF000000);
                slack = 2;
            }

            // A width spec of 0 means UNSPECIFIED, so the label measures its natural text width
            // right after the text changes, before any layout pass.
            this.onMeasure(0, mMeasureSpecH);
            // Two extra pixels leave room for the shadow offset when heavy animation is on.
            mW = this.getMeasuredWidth() + slack;
            mH = this.getMeasuredHeight();
        }
        
        public void setLeftCenter(int left, int cy) {
            // Centers the label vertically on cy, rounding half the height up so odd heights are
            // not cut.
            final int tophh = (mH + 1) / 2;
            layout(left, cy - tophh, left + mW, cy + tophh);
        }
        
    }
    
    private void reassignLabelsText() {
        // The left label shows the page before the current one
        final int leftmost = mCurrentPage - 1;
        for (int i = 0; i < 3; i++) {
            final int li = i + leftmost;
            final String text;
            if (li >= 0 && li < mCount) {
                text = mNames.get(li);
            } else {
                text = "";
            }
            // Only the center label is drawn in the active color.
            mLabels[i].updateText(text, i == 1);
        }
    }

    private void updateLabelsPosition() {
        final int ty = getHeight() / 2;
        
        final Label center = mLabels[1];
        // The center label is centered on its page's middle plus the scroll shift, then clamped so
        // it never leaves entirely through either edge.
        int lx = mCurrentPx + mPageWidth / 2 - center.mW / 2;
        if (lx < - mPageWidth / 2) {
            lx = - mPageWidth / 2;
        } else if (lx + center.mW / 2 > mPageWidth) {
            lx = mPageWidth - center.mW / 2;
        }
        center.setLeftCenter(lx, ty);
        
        int rx = lx + center.mW;
        // lx and rx become exclusion bounds, the center label's edges widened by the spacing,
        // which the side labels must not cross.
        lx -= LABEL_LAYOUT_SPACING;
        rx += LABEL_LAYOUT_SPACING;
        
        final Label left = mLabels[0];
        // The left label centers on the previous page's middle, half a page left of the screen; it
        // is then clamped so at least half of it shows, and pushed further left if it would reach
        // into the center label's spacing.
        int cx = mCurrentPx - mPageWidth / 2 - left.mW / 2;
        if (cx < - left.mW / 2) {
            cx = - left.mW / 2;
        }
        if (cx + left.mW >= lx) {
            cx = lx - left.mW - 1;
        }
        left.setLeftCenter(cx, ty);
        
        final Label right = mLabels[2];
        // Mirror of the left case: centered on the next page's middle, clamped so at least half
        // shows, and pushed right of the center label's spacing.
        cx = mCurrentPx + mPageWidth * 3 / 2 - right.mW / 2;
        if (cx + right.mW / 2 > mPageWidth) {
            cx = mPageWidth - right.mW / 2;
        }
        if (cx <= rx) {
            cx = rx + 1;
        }
        right.setLeftCenter(cx, ty);
    }
    
    /**
     * Each step cuts the distance to the minimum alpha by ten percent every 50 ms, e.g. with a
     * minimum of 80, alpha 255 becomes 237; it stops reposting once a step no longer changes the
     * value.
     */
    private final Runnable mProgressAlphaFader = new Runnable() {
        @Override
        public void run() {
            final int wishAlpha = Design.PAGER_HEADER_PROGRESS_ALPHAMIN;
            final int delta = mProgressAlpha - wishAlpha;
            final int newAlpha = (int) ((double)wishAlpha + (double)delta * 0.9);
            if (newAlpha != mProgressAlpha && newAlpha >= wishAlpha) {
                mProgressAlpha = newAlpha;
                postDelayed(mProgressAlphaFader, 50);
                final int lower = getHeight();
                final int top = lower - Design.PAGER_HEADER_PROGRESS_HEIGHT;
                final int scrWidth = getWidth();
                // Only the bar strip at the bottom is invalidated, not the whole header.
                postInvalidate(0, top, scrWidth, lower);
            }
        }
    };
    
}
