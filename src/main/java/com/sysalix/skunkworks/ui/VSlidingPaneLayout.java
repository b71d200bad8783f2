/*
 * A vertical sliding-panel container that keeps the panel's position as a float offset
 * (mSlideOffset) and maps it to a top coordinate through the measured slide range. onMeasure sizes
 * the first two children and derives mSlideRange. onLayout places both children, and touch
 * handling or settleTo later moves the panel with offsetTopAndBottom, without a new layout pass.
 * Touches are watched in onInterceptTouchEvent and taken over once a vertical drag starts on the
 * drag view. On release, settleAfterDrag picks a target state, and settleTo animates there with a
 * ValueAnimator, notifying the PanelSlideListener on every step and once more when it settles.
 */
package com.sysalix.skunkworks.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.sysalix.vellamo.R;

/**
 * A layout of two children: the main content (first child) and a panel (second child) that slides
 * up over it from the bottom. Collapsed, the panel shows only its bottom-most panelHeight pixels
 * (none by default); expanded, it covers the layout; anchored, it stops at anchorPoint (a fraction
 * of its slide range). Dragging the dragView (the whole panel if none is set) moves it by hand; on
 * release it settles in the flung direction or at the nearest stop.
 *
 * Attributes (R.styleable.VSlidingPaneLayout): panelHeight, shadowHeight (shadow above the panel),
 * paralaxOffset (how far the main content moves up when the panel is expanded), fadeColor (drawn
 * over the main content, stronger as the panel opens), flingVelocity (px/s), dragView, overlay
 * (main content takes the full height, under the collapsed panel), anchorPoint, initialState
 * (expanded, collapsed, anchored, hidden).
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class VSlidingPaneLayout extends ViewGroup {

    /** Listener of the panel's movements and of the state it settles in. */
    public interface PanelSlideListener {
        /** slideOffset: 0 collapsed, 1 expanded. */
        public void onPanelSlide(View panel, float slideOffset);
        /**
         * Called by dispatchStateEvent once the panel reaches the state, either at once or when a
         * settle animation ends uncancelled.
         */
        public void onPanelCollapsed(View panel);
        public void onPanelExpanded(View panel);
        public void onPanelAnchored(View panel);
    }

    /** A PanelSlideListener doing nothing, to override only what is needed. */
    public static class SimplePanelSlideListener implements PanelSlideListener {
        @Override
        public void onPanelSlide(View panel, float slideOffset) {
        }
        @Override
        public void onPanelCollapsed(View panel) {
        }
        @Override
        public void onPanelExpanded(View panel) {
        }
        @Override
        public void onPanelAnchored(View panel) {
        }
    }

    // in the order of the initialState attribute's values
    private enum SlideState { EXPANDED, COLLAPSED, ANCHORED, HIDDEN }

    /**
     * Converted to pixels with the display density, rounded to the nearest pixel.
     */
    private static final int DEFAULT_SHADOW_HEIGHT_DP = 4;
    /**
     * Compared with VelocityTracker speeds computed over 1000 ms, so it is in pixels per second.
     */
    private static final int DEFAULT_FLING_VELOCITY = 400;
    /**
     * Duration in ms of a settle across the whole range; shorter moves scale it down, and 50 ms is
     * added.
     */
    private static final int MAX_SETTLE_DURATION = 400;

    /**
     * Height left visible when collapsed; the main view is shortened by it unless mOverlayContent
     * is set.
     */
    private final int mPanelHeight;
    private final int mShadowHeight;
    private final int mParallaxOffset;
    private final int mFadeColor;
    private final int mMinFlingVelocity;
    /**
     * -1 when the attribute is absent, and then the whole panel acts as the drag handle.
     */
    private final int mDragViewResId;
    private final boolean mOverlayContent;
    /**
     * An anchor is used only below 1, so the default of 1 gives no anchor stop.
     */
    private final float mAnchorPoint;
    private final int mTouchSlop;

    /**
     * A shading edge drawn just above the panel's top, darkest next to the panel and fading
     * upward.
     */
    private final GradientDrawable mShadowDrawable;
    private final Paint mFadePaint = new Paint();

    /**
     * These are re-read in onMeasure as well, so views added in code without inflation are found
     * too.
     */
    private View mMainView;
    private View mSlideableView;
    private View mDragView;
    private PanelSlideListener mPanelSlideListener;

    /**
     * Set by settleTo before any animation starts, so isPanelExpanded reports the target while the
     * panel is still moving.
     */
    private SlideState mSlideState;
    /** 0 collapsed .. 1 expanded; below 0 when hidden. */
    private float mSlideOffset;
    /**
     * Measured panel height minus mPanelHeight; it stays 0 with no visible panel, which disables
     * dragging and animation.
     */
    private int mSlideRange;
    /**
     * Until the first onLayout, setPanelOffset only stores the offset, and settleTo jumps without
     * animating.
     */
    private boolean mFirstLayout = true;

    /**
     * Current settle animation, or null; while it is set, onLayout keeps the animated offset.
     */
    private ValueAnimator mAnimator;
    private VelocityTracker mVelocityTracker;
    /**
     * True only for a gesture that went down on the drag view; only such gestures may start a
     * drag.
     */
    private boolean mIsUnderDragView;
    private boolean mIsDragging;
    private float mInitialX;
    private float mInitialY;
    /**
     * Y of the previous drag event; each move applies only the change since then.
     */
    private float mLastY;

    public VSlidingPaneLayout(Context context) {
        this(context, null);
    }

    public VSlidingPaneLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VSlidingPaneLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final float density = context.getResources().getDisplayMetrics().density;

        // The array must be recycled, which is done once every value is read.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.VSlidingPaneLayout, defStyle, 0);
        mPanelHeight = a.getDimensionPixelSize(R.styleable.VSlidingPaneLayout_panelHeight, 0);
        mShadowHeight = a.getDimensionPixelSize(R.styleable.VSlidingPaneLayout_shadowHeight,
                (int) (DEFAULT_SHADOW_HEIGHT_DP * density + 0.5f));
        mParallaxOffset = a.getDimensionPixelSize(R.styleable.VSlidingPaneLayout_paralaxOffset, 0);
        mFadeColor = a.getColor(R.styleable.VSlidingPaneLayout_fadeColor, 0);
        mMinFlingVelocity = a.getInt(R.styleable.VSlidingPaneLayout_flingVelocity, DEFAULT_FLING_VELOCITY);
        mDragViewResId = a.getResourceId(R.styleable.VSlidingPaneLayout_dragView, -1);
        mOverlayContent = a.getBoolean(R.styleable.VSlidingPaneLayout_overlay, false);
        mAnchorPoint = Math.max(0f, Math.min(1f, a.getFloat(R.styleable.VSlidingPaneLayout_anchorPoint, 1f)));
        final int initialState = a.getInt(R.styleable.VSlidingPaneLayout_initialState, SlideState.COLLAPSED.ordinal());
        a.recycle();

        // An out-of-range attribute value is clamped to the nearest state, e.g. 7 gives HIDDEN and
        // -1 gives EXPANDED.
        mSlideState = SlideState.values()[Math.max(0, Math.min(SlideState.values().length - 1, initialState))];
        // mSlideRange is still 0 here, so HIDDEN starts at 0; onLayout recomputes the offset after
        // measuring.
        mSlideOffset = offsetOf(mSlideState);

        mShadowDrawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[] { 0x40000000, 0x00000000 });
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // ViewGroups skip their own draw by default, and draw() is needed here to paint the
        // shadow.
        setWillNotDraw(false);
    }

    public void setPanelSlideListener(PanelSlideListener listener) {
        mPanelSlideListener = listener;
    }

    public boolean isPanelExpanded() {
        return mSlideState == SlideState.EXPANDED;
    }

    public boolean isPanelAnchored() {
        return mSlideState == SlideState.ANCHORED;
    }

    /** Slides the panel to cover the layout; the state is expanded from this call on. */
    public void expandPanel() {
        settleTo(SlideState.EXPANDED);
    }

    /** Slides the panel back down; the state is collapsed from this call on. */
    public void collapsePanel() {
        settleTo(SlideState.COLLAPSED);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Only the first two children are used; any further ones are never measured or laid out by
        // this class.
        mMainView = getChildCount() > 0 ? getChildAt(0) : null;
        mSlideableView = getChildCount() > 1 ? getChildAt(1) : null;
        if (mDragViewResId != -1)
            mDragView = findViewById(mDragViewResId);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The layout takes the full sizes given by both specs, whatever their mode.
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);

        mMainView = getChildCount() > 0 ? getChildAt(0) : null;
        mSlideableView = getChildCount() > 1 ? getChildAt(1) : null;

        final int innerWidth = width - getPaddingLeft() - getPaddingRight();
        final int innerHeight = height - getPaddingTop() - getPaddingBottom();
        final int childWidthSpec = MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.EXACTLY);

        if (mMainView != null && mMainView.getVisibility() != GONE) {
            // Example: an inner height of 800 with a panelHeight of 60 gives a main view of 740,
            // or 800 with overlay.
            final int mainHeight = mOverlayContent ? innerHeight : innerHeight - mPanelHeight;
            mMainView.measure(childWidthSpec, MeasureSpec.makeMeasureSpec(Math.max(0, mainHeight), MeasureSpec.EXACTLY));
        }
        // Reset first, so a missing or gone panel leaves a range of 0.
        mSlideRange = 0;
        if (mSlideableView != null && mSlideableView.getVisibility() != GONE) {
            final LayoutParams lp = mSlideableView.getLayoutParams();
            final int panelHeightSpec;
            // WRAP_CONTENT may grow up to the inner height, MATCH_PARENT fills it, and a fixed
            // height is used as given.
            if (lp.height == LayoutParams.WRAP_CONTENT)
                panelHeightSpec = MeasureSpec.makeMeasureSpec(innerHeight, MeasureSpec.AT_MOST);
            else if (lp.height == LayoutParams.MATCH_PARENT)
                panelHeightSpec = MeasureSpec.makeMeasureSpec(innerHeight, MeasureSpec.EXACTLY);
            else
                panelHeightSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
            mSlideableView.measure(childWidthSpec, panelHeightSpec);
            // Example: a panel measured at 600 with a panelHeight of 60 slides over 540 pixels.
            mSlideRange = Math.max(0, mSlideableView.getMeasuredHeight() - mPanelHeight);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // During a drag or animation the offset is owned by those, and resetting it would make the
        // panel jump.
        if (mAnimator == null && !mIsDragging) {
            // the offset of a state depends on the slide range, known only after measuring
            mSlideOffset = offsetOf(mSlideState);
        }
        // From here on, setPanelOffset moves the panel directly.
        mFirstLayout = false;
        final int left = getPaddingLeft();
        if (mMainView != null && mMainView.getVisibility() != GONE) {
            final int top = getPaddingTop();
            mMainView.layout(left, top, left + mMainView.getMeasuredWidth(), top + mMainView.getMeasuredHeight());
        }
        if (mSlideableView != null && mSlideableView.getVisibility() != GONE) {
            final int top = computePanelTop(mSlideOffset);
            mSlideableView.layout(left, top, left + mSlideableView.getMeasuredWidth(),
                    top + mSlideableView.getMeasuredHeight());
        }
        // Layout may change the offset, so the main view's translation is reapplied.
        applyParallax();
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        final boolean result = super.drawChild(canvas, child, drawingTime);
        // The top byte is the fade color's alpha; nothing is drawn for a transparent color or a
        // collapsed or hidden panel.
        if (child == mMainView && mSlideableView != null && mSlideOffset > 0 && (mFadeColor >>> 24) != 0) {
            // dim the main content above the panel as the panel opens
            final int alpha = (int) ((mFadeColor >>> 24) * Math.min(1f, mSlideOffset));
            mFadePaint.setColor((alpha << 24) | (mFadeColor & 0xffffff));
            // The rectangle ends at the panel's top, so only content still visible above the panel
            // is dimmed.
            canvas.drawRect(child.getLeft(), child.getTop(), child.getRight(), mSlideableView.getTop(), mFadePaint);
        }
        return result;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // The shadow is drawn after the children, so it sits over them, and only while the panel's
        // top is inside the layout.
        if (mSlideableView != null && mSlideableView.getVisibility() != GONE && mShadowHeight > 0
                && mSlideableView.getTop() < getHeight()) {
            final int top = mSlideableView.getTop();
            mShadowDrawable.setBounds(mSlideableView.getLeft(), top - mShadowHeight, mSlideableView.getRight(), top);
            mShadowDrawable.draw(canvas);
        }
    }

    private void startTracking(MotionEvent ev) {
        mInitialX = ev.getX();
        mInitialY = ev.getY();
        mLastY = mInitialY;
        mIsDragging = false;
        mIsUnderDragView = isUnderDragView(ev.getX(), ev.getY());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true from here sends the rest of the gesture to onTouchEvent and cancels it
        // for the children.
        if (!isEnabled() || mSlideableView == null)
            return false;
        trackVelocity(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTracking(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                checkStartDrag(ev);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                endTracking();
                break;
        }
        return mIsDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled() || mSlideableView == null)
            return super.onTouchEvent(ev);
        trackVelocity(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTracking(ev);
                // keep the gesture only if it may become a drag of the panel
                return mIsUnderDragView;
            case MotionEvent.ACTION_MOVE:
                if (!mIsDragging)
                    checkStartDrag(ev);
                // A zero range would divide by zero, so the panel does not move then.
                if (mIsDragging && mSlideRange > 0) {
                    final float y = ev.getY();
                    // Example: with a range of 540, a finger moving up 54 pixels adds 0.1 to the
                    // offset.
                    final float offset = mSlideOffset + (mLastY - y) / mSlideRange;
                    mLastY = y;
                    // The upper bound is 1; the lower bound is 0, or the current offset if the
                    // panel is already below 0 (hidden).
                    setPanelOffset(Math.max(Math.min(0f, mSlideOffset), Math.min(1f, offset)));
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mIsDragging) {
                    // Pixels per second, matching mMinFlingVelocity; a negative value means an
                    // upward fling.
                    mVelocityTracker.computeCurrentVelocity(1000);
                    settleAfterDrag(mVelocityTracker.getYVelocity());
                }
                endTracking();
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (mIsDragging)
                    settleAfterDrag(0);
                endTracking();
                return true;
        }
        return mIsDragging;
    }

    /**
     * Obtained lazily and recycled in endTracking, so one tracker serves one gesture.
     */
    private void trackVelocity(MotionEvent ev) {
        if (mVelocityTracker == null)
            mVelocityTracker = VelocityTracker.obtain();
        mVelocityTracker.addMovement(ev);
    }

    private void endTracking() {
        mIsDragging = false;
        mIsUnderDragView = false;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    /**
     * A drag starts only when a gesture that began on the drag view has moved more than the touch
     * slop, and more vertically than horizontally.
     */
    private void checkStartDrag(MotionEvent ev) {
        if (mIsDragging || !mIsUnderDragView)
            return;
        final float dy = ev.getY() - mInitialY;
        final float dx = ev.getX() - mInitialX;
        if (Math.abs(dy) > mTouchSlop && Math.abs(dy) > Math.abs(dx)) {
            mIsDragging = true;
            // Restarting from the current Y keeps the slop distance from jumping the panel.
            mLastY = ev.getY();
            // The drag continues from the animated offset; the cancelled animator's listener then
            // skips its final settle.
            if (mAnimator != null)
                mAnimator.cancel();
            final ViewGroup parent = (ViewGroup) getParent();
            // Stops ancestors such as scroll views from taking the gesture once the panel is
            // dragged.
            if (parent != null)
                parent.requestDisallowInterceptTouchEvent(true);
        }
    }

    /**
     * Screen coordinates are compared because the drag view may be nested deeper, while x and y
     * are relative to this layout.
     */
    private boolean isUnderDragView(float x, float y) {
        final View dragView = mDragView != null ? mDragView : mSlideableView;
        if (dragView == null || dragView.getVisibility() != VISIBLE)
            return false;
        final int[] viewLocation = new int[2];
        final int[] ownLocation = new int[2];
        dragView.getLocationOnScreen(viewLocation);
        getLocationOnScreen(ownLocation);
        final float screenX = ownLocation[0] + x;
        final float screenY = ownLocation[1] + y;
        return screenX >= viewLocation[0] && screenX < viewLocation[0] + dragView.getWidth()
                && screenY >= viewLocation[1] && screenY < viewLocation[1] + dragView.getHeight();
    }

    /** After a drag: a fling goes to the next stop in its direction, else to the nearest stop. */
    private void settleAfterDrag(float yVelocity) {
        // An anchor at 1 would be the same stop as expanded.
        final boolean hasAnchor = mAnchorPoint < 1f;
        final SlideState target;
        // Example: with a minimum of 400, a velocity of -800 is an upward fling.
        if (yVelocity < -mMinFlingVelocity) {
            target = hasAnchor && mSlideOffset < mAnchorPoint ? SlideState.ANCHORED : SlideState.EXPANDED;
        } else if (yVelocity > mMinFlingVelocity) {
            target = hasAnchor && mSlideOffset > mAnchorPoint ? SlideState.ANCHORED : SlideState.COLLAPSED;
        } else {
            // Example: anchor 0.6 and offset 0.45 give COLLAPSED first, but 0.15 to the anchor is
            // less than 0.45, so ANCHORED wins.
            SlideState nearest = mSlideOffset < 0.5f ? SlideState.COLLAPSED : SlideState.EXPANDED;
            if (hasAnchor && Math.abs(mSlideOffset - mAnchorPoint) < Math.abs(mSlideOffset - offsetOf(nearest)))
                nearest = SlideState.ANCHORED;
            target = nearest;
        }
        settleTo(target);
    }

    private void settleTo(final SlideState state) {
        if (mAnimator != null)
            mAnimator.cancel();
        mSlideState = state;
        final float target = offsetOf(state);
        // Before the first layout, with no size or range, or when already there, the panel is
        // placed and the state reported without animating.
        if (mSlideableView == null || mFirstLayout || getHeight() == 0 || mSlideRange == 0 || target == mSlideOffset) {
            // nothing to animate: take the place at once
            setPanelOffset(target);
            dispatchStateEvent(state);
            return;
        }
        final ValueAnimator animator = ValueAnimator.ofFloat(mSlideOffset, target);
        // Example: a full move from 0 to 1 lasts 450 ms, and from 0.5 to 1 it lasts 250 ms.
        animator.setDuration((long) (MAX_SETTLE_DURATION * Math.min(1f, Math.abs(target - mSlideOffset))) + 50);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setPanelOffset((Float) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            // One flag per animator, so a cancel affects only that animation's end.
            private boolean mCancelled = false;

            @Override
            public void onAnimationCancel(Animator animation) {
                mCancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // A newer settleTo may already have replaced mAnimator, and that one must not be
                // cleared.
                if (mAnimator == animation)
                    mAnimator = null;
                // Android also calls onAnimationEnd after a cancel, so the flag keeps a cancelled
                // settle from placing the panel or reporting a state.
                if (!mCancelled) {
                    setPanelOffset(target);
                    dispatchStateEvent(state);
                }
            }
        });
        mAnimator = animator;
        animator.start();
    }

    private void setPanelOffset(float offset) {
        mSlideOffset = offset;
        if (mSlideableView != null && !mFirstLayout) {
            // Moves by the difference from the current top, which avoids a new layout pass.
            mSlideableView.offsetTopAndBottom(computePanelTop(offset) - mSlideableView.getTop());
            applyParallax();
            invalidate();
        }
        // The listener hears every offset, even before the first layout.
        if (mPanelSlideListener != null && mSlideableView != null)
            mPanelSlideListener.onPanelSlide(mSlideableView, offset);
    }

    /**
     * HIDDEN reports nothing.
     */
    private void dispatchStateEvent(SlideState state) {
        if (mPanelSlideListener == null || mSlideableView == null)
            return;
        switch (state) {
            case EXPANDED:
                mPanelSlideListener.onPanelExpanded(mSlideableView);
                break;
            case COLLAPSED:
                mPanelSlideListener.onPanelCollapsed(mSlideableView);
                break;
            case ANCHORED:
                mPanelSlideListener.onPanelAnchored(mSlideableView);
                break;
            default:
                break;
        }
    }

    private void applyParallax() {
        if (mMainView != null && mParallaxOffset > 0)
            mMainView.setTranslationY(-mParallaxOffset * Math.max(0f, mSlideOffset));
    }

    private float offsetOf(SlideState state) {
        switch (state) {
            case EXPANDED:
                return 1f;
            case ANCHORED:
                return mAnchorPoint;
            case HIDDEN:
                // the panel's top at the layout's bottom
                return mSlideRange > 0 ? -(float) mPanelHeight / mSlideRange : 0f;
            default:
                return 0f;
        }
    }

    private int computePanelTop(float offset) {
        // Example: a height of 800, a panelHeight of 60 and a range of 540 put the top at 740 when
        // collapsed and at 200 when expanded.
        final int collapsedTop = getMeasuredHeight() - getPaddingBottom() - mPanelHeight;
        return collapsedTop - (int) (offset * mSlideRange);
    }
}
