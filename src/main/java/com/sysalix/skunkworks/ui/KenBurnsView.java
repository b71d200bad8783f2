package com.sysalix.skunkworks.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.vellamo.R;

/**
 * Provides a view that loads a drawable and stretches it in a random
 * animation, a la Ken Burns.
 * This uses the Android animation framework; therefore there is no
 * separate thread - the CPU work is all taken care of in the animation
 * system.
 */
@TargetApi(14)  // Required for AnimatorSet support  
public class KenBurnsView extends ViewGroup {
    private static final int DEFAULT_DURATION_MS = 2000;
    private static final boolean DEFAULT_AUTOSTART = false;

    private static final float MIN_ZOOM = 1.0f;
    private static final float MAX_ZOOM = 2.2f;  // See equation below to see how this plays

    /**
     * Animations need API 14. Below that, every public entry point returns early and the image
     * view is never created.
     */
    private static final boolean HAVE_ANIMATIONS = Build.VERSION.SDK_INT >= 14;

    private final ImageView mImageView;
    private final int mDurationMs;
    private final int mImageWidth;
    private final int mImageHeight;

    private boolean mStarted;
    private boolean mAutostartOnNextLayout;
    private boolean mResetImagePropertiesOnNextStart;

    private final Rect mRectView;
    private final Rect mRectPicture;

    private AnimatorSet mAnimator;

    /**
     * The listener is only created when animations exist, so it is null below API 14.
     */
    private final Animator.AnimatorListener mAnimationListener = HAVE_ANIMATIONS ? new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {}
        @Override
        public void onAnimationRepeat(Animator animation) {}
        @Override
        public void onAnimationEnd(Animator animation) {
            // When the cycle ends on its own, the next random cycle is chained. Cancelling clears
            // mStarted first, so a cancel does not chain another cycle.
            if(mStarted && (mAnimator != null)) {
                performOneAction();
            }
        }
        @Override
        public void onAnimationCancel(Animator animation) {
            // no-op
        }
    } : null;

    // Measurements will be 0 if the drawable isn't specified.
    public KenBurnsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        { // Attributes
            final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.KenBurnsView, 0, 0);
            final Drawable dr = a.getDrawable(R.styleable.KenBurnsView_android_src);
            // Styleable indices as used here: 0 is the drawable, 1 is autostart, 2 is the duration
            // in milliseconds.
            mDurationMs = a.getInteger(R.styleable.KenBurnsView_kenBurnsDuration, DEFAULT_DURATION_MS);
            mAutostartOnNextLayout = a.getBoolean(R.styleable.KenBurnsView_android_autoStart, DEFAULT_AUTOSTART);
            a.recycle();

            // With no drawable, or no animation support, the sizes stay 0. Every later step then
            // treats the view as having no image and skips it.
            if((dr == null) || !HAVE_ANIMATIONS) {
                mImageWidth = 0;
                mImageHeight = 0;
                mImageView = null;
            } else {
                mImageWidth = dr.getIntrinsicWidth();
                mImageHeight = dr.getIntrinsicHeight();
                mImageView = new ImageView(context);
                mImageView.setImageDrawable(dr);
                addView(mImageView);
            }
        }
        mRectView = new Rect();
        mRectPicture = new Rect();
        mResetImagePropertiesOnNextStart = true;
    }

    /**
     * Starts or restarts the animation
     */
    public void restart() {
        if(!HAVE_ANIMATIONS) {
            return;
        }
        // A start is already pending for the next layout, so this call leaves it to onLayout.
        if(!mStarted && mAutostartOnNextLayout) {
            return;
        }

        performOneAction();
    }

    public void justStop(final int fadeOutTimeMs) {
        if(!HAVE_ANIMATIONS) {
            return;
        }
        mStarted = false;
        if(mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
        if(fadeOutTimeMs > 0) {
            AniUtils.animateFadeOut(mImageView, fadeOutTimeMs, null);
        }
        mResetImagePropertiesOnNextStart = true;
    }

    private void performOneAction() {
        // Here is where we apply the visual voodoo

        if((mImageWidth < 10) || (mImageHeight < 10) || (mImageView == null)) {
            Logger.apierror("can't start the sequence since the image is not set or small"); //$NON-NLS-1$
            return;
        }

        // Before the first layout the rectangles are empty. The start is deferred by setting the
        // flag, so onLayout starts it.
        if(mRectView.isEmpty() || mRectPicture.isEmpty()) {
            mAutostartOnNextLayout = true;
            return;
        }

        // The zoom stays within [MIN_ZOOM, MAX_ZOOM], so the image never appears
        // smaller than the available window

        // Select the zoom
        final float nextZoom = 1.0f + (MAX_ZOOM - MIN_ZOOM) * inverseTri(2);

        // Pick the horizontal pan
        final float nextTranslationX;
        {
            final float nextHorizontalOffset = pick5remapped();
            // The pan is a fixed fraction of half the picture width. For a 1000 px picture and
            // offset 0.80, the translation is -400 px.
            nextTranslationX = -nextHorizontalOffset * (float)mRectPicture.width() / 2.0f;
        }

        // Pick the vertical pan
        final float nextTranslationY;
        {
            // This is the view height as seen at this zoom. The rest of the picture height is the
            // room left for panning. For example, a view height of 800 at zoom 2 gives 400. With a
            // picture height of 1200, that leaves 800 px, so the skew of ±0.5 moves the image by
            // up to ±400 px.
            final float nextVerticalOffsetScaled = mRectView.height() / nextZoom;
            final float nextVerticalAvailable = mRectPicture.height() - nextVerticalOffsetScaled;
            final float nextVerticalSkew = 0.5f - inverseTri(4);  // remap [0-1] to [-0.5, +0.5]
            nextTranslationY = nextVerticalSkew * nextVerticalAvailable;
        }

        // Stop the animation
        // ==================

        if(mAnimator != null) {
            // mStarted is cleared before cancel, so the cancelled set's onAnimationEnd does not
            // start a cycle of its own.
            mStarted = false;
            mAnimator.cancel();
        }

        // Create a new animator
        // =====================

        mAnimator = new AnimatorSet();
        mAnimator.addListener(mAnimationListener);
        mStarted = true;
        // After a stop, or on the first start, the image begins untransformed. Otherwise it jumps
        // to a fresh random pose built the same way as the target.
        if(mResetImagePropertiesOnNextStart) {
            mResetImagePropertiesOnNextStart = false;

            // Start from the untransformed image
            mImageView.setTranslationX(0);
            mImageView.setTranslationY(0);
            mImageView.setScaleX(1);
            mImageView.setScaleY(1);
        } else {
            // Start from a random pan and zoom
            final float previousNextZoom = 1.0f + (MAX_ZOOM - MIN_ZOOM) * inverseTri(2);
            final float previousNextVerticalOffsetScaled = mRectView.height() / previousNextZoom;
            final float animTranslationX = -pick5remapped() * (float)mRectPicture.width() / 2.0f;
            final float animTranslationY = (0.5f - inverseTri(4)) * (mRectPicture.height() - previousNextVerticalOffsetScaled);
            mImageView.setTranslationX(animTranslationX);
            mImageView.setTranslationY(animTranslationY);
            mImageView.setScaleX(previousNextZoom);
            mImageView.setScaleY(previousNextZoom);
        }
        // The targets are multiplied by the zoom because translation is applied in unscaled view
        // pixels. Alpha fades in, holds, then fades out within each cycle, which hides the jump to
        // the next pose.
        mAnimator.playTogether(
                ObjectAnimator.ofFloat(mImageView, View.TRANSLATION_X, mImageView.getTranslationX(), nextTranslationX * nextZoom),
                ObjectAnimator.ofFloat(mImageView, View.TRANSLATION_Y, mImageView.getTranslationY(), nextTranslationY * nextZoom),
                ObjectAnimator.ofFloat(mImageView, View.SCALE_X, mImageView.getScaleX(), nextZoom),
                ObjectAnimator.ofFloat(mImageView, View.SCALE_Y, mImageView.getScaleY(), nextZoom),
                ObjectAnimator.ofFloat(mImageView, View.ALPHA, 0, 1, 1, 0)
                );
        mAnimator.setDuration(mDurationMs);
        mAnimator.start();
    }

    /**
     * Averages <tt> n </tt> uniform samples between 0 and 1 (which cluster
     * around 0.5) and folds the result so that values near the average end up
     * near the ends of the range.
     * @param n Number of random elements
     * @return resulting random value, range [0, 1.0]
     */
    private float inverseTri(int n) {
        float accum = 0;
        for(int i = 0; i < n; ++i) {
            accum += Math.random();
        }
        // The average is folded away from the middle. For example, 0.4 becomes 0.9 and 0.6 becomes
        // 0.1, so results cluster near 0 and 1.
        accum /= n;
        return (accum > 0.5f) ? (accum - 0.5f) : (0.5f + accum);
    }

    /**
     * Returns one of five fixed offsets, each picked with equal likelihood.
     * @return One of 0.80, 0.42, 0.04, -0.35 or -0.75.
     */
    private float pick5remapped() {
        final float d0 = (float)Math.random();
        // Each 0.2-wide band of the uniform sample maps to one offset.
        if(d0 > 0.8f) {
            return 0.80f;
        } else
            if(d0 > 0.6f) {
                return 0.42f;
            } else
                if(d0 > 0.4f) {
                    return 0.04f;
                } else
                    if(d0 > 0.2f) {
                        return -0.35f;
                    } else {
                        return -0.75f;
                    }
    }


    @Override
    protected void onMeasure (final int widthMeasureSpec, final int heightMeasureSpec) {
        final int cc = getChildCount();
        for(int i = 0; i < cc; ++i) {
            final View v = getChildAt(i);
            v.measure(widthMeasureSpec, heightMeasureSpec);  // Children get the same measure specs as this view
        }
        // The children take the parent's specs. The superclass then sets this view's own size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(final boolean changed, int l, int t, int r, int b) {
        final int rw = r - l;
        final int rh = b - t;
        if((rw < 10) || (rh < 10) || (mImageWidth < 10) || (mImageHeight < 10) || (mImageView == null) || !HAVE_ANIMATIONS) {
            return;
        }

        // Get the magnification factor to fill the screen
        final float horizontalRatio = rw / (float)mImageWidth;
        final float verticalRatio   = rh / (float)mImageHeight;
        final float mag = Math.max(horizontalRatio, verticalRatio);
        final int iw = Math.round(mImageWidth * mag);
        final int ih = Math.round(mImageHeight * mag);
        final int il = (rw - iw) / 2;
        final int it = (rh - ih) / 2;
        mImageView.layout(il, it, il + iw, it + ih);

        // Save the dimensions
        mRectView.set(0, 0, rw, rh);
        mRectPicture.set(il, it, il + iw, it + ih);

        // Check if we must autostart the Ken Burns animation sequence
        if(!mStarted && mAutostartOnNextLayout) {
            mAutostartOnNextLayout = false;
            restart();
        } else {
            if(mStarted) {
            }
        }
    }
}
