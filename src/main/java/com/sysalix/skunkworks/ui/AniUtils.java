package com.sysalix.skunkworks.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.os.Build;
import android.util.Pair;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.skunkworks.utils.Numbers;

import java.lang.ref.WeakReference;

public class AniUtils {
    /**
     * Scale factor from dp to pixels, read by every dip conversion here; it stays 1.0 until other
     * code assigns the display density.
     */
    public static float DP_TO_PIXEL = 1.0F;

    /** Converts a value in device independent pixels to a value in pixels. */
    public static int dp2px(int dp)
    {
        if(dp == 0)
            return 0; //a little optimization.

        // Adding 0.5 before the truncating cast rounds to nearest for positive values, e.g. 10 dp
        // at 1.5 gives 15.5, stored as 15.
        return (int) (dp * DP_TO_PIXEL + 0.5f); // casting to int truncates, the 0.5 rounds the value
    }

    /**
     * Single hook run when an animation ends, or at once when a helper has no view or may not
     * animate.
     */
    public interface AniCallbacks
    {
        void onEnd();
    }

    /** Resets the visibility of the view to either VISIBLE or GONE,
     * and correctly reverts any additional side-effect due visibility changes introduced
     * by the AniUtils methods.
     * In practice it's like a normal call to View.setVisibility() but it also cancels
     * possible side-effects made by AniUtils.
     * */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void resetVisibility(View v, boolean visible)
    {
        if(v != null)
        {
            v.setVisibility(visible ? View.VISIBLE : View.GONE);
            // API 11 workaround: cancel possible side effect of fade-out animations
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
                // A fade-out on API 11+ leaves alpha at 0 while visibility stays unchanged, so
                // without this reset the view would be VISIBLE but unseen.
                v.setAlpha(1.0f);
            }
        }
    }

    /**
     *  Moves out a view by animating its visibility from VISIBLE to GONE with an animation from
     *  (0, 0) to (finalX, finalY), with a startOffset (delay), and changes the view visibility on animation end.
     * @param view
     * @param finalX final x of the view, in pixels.
     * @param finalY final y of the view, in pixels.
     * @param duration duration in milliseconds of the animation.
     * @param startOffset Value in milliseconds of the start offset (a fixed delay)
     *                    before starting the animation.
     * Supports only integer values (0 is considered 'not set').
     */
    public static void animateOut(final View view, float finalX, float finalY, int duration, int startOffset)
    {
        // The view is only set to GONE when the translation ends; during the offset and the move
        // it stays as it was.
        animateOut(view, finalX, finalY, duration, startOffset, new AniCallbacks() {
            public void onEnd() {
                view.setVisibility(View.GONE);
            }
        });
    }

    /** Same as animateOut, but accepts as parameters values in dip (density independent pixels). */
    public static void animateOutDip(View view, float finalXdip, float finalYdip, int duration, int startOffset, AniCallbacks callbacks)
    {
        // Rounds dip to whole pixels, e.g. 20.3 dip at 2.0 gives 41.1, stored as 41.
        int finalX = (int) (AniUtils.DP_TO_PIXEL * finalXdip + 0.5);
        int finalY = (int) (AniUtils.DP_TO_PIXEL * finalYdip + 0.5);
        animateOut(view, finalX, finalY, duration, startOffset, callbacks);
    }

    /** Same as animateOut, but does not alter the visibility of the view, and accepts a callback to be called on animation end. */
    private static void animateOut(final View view, float finalX, float finalY, int duration, int startOffset, final AniCallbacks callbacks)
    {
        Animation ani = new TranslateAnimation(0, finalX, 0, finalY);
        // Zero or negative offsets leave the default start offset in place.
        if(startOffset > 0)
            ani.setStartOffset(startOffset);
        ani.setDuration(duration);
        ani.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }
            public void onAnimationRepeat(Animation animation) {
            }
            public void onAnimationEnd(Animation animation) {
                if(callbacks != null)
                    callbacks.onEnd();
            }
        });

        // Clearing first stops a running animation on this view before the new one is attached.
        view.clearAnimation();
        view.startAnimation(ani);
    }

    /** Same as animateIn, but accepts as parameters values in dip (density independent pixels). */
    public static void animateInDip(View view, float initialXdip, float initialYdip, int duration, int startOffset, boolean decelerate, AniCallbacks callbacks)
    {
        int initialX = (int) (AniUtils.DP_TO_PIXEL * initialXdip + 0.5);
        int initialY = (int) (AniUtils.DP_TO_PIXEL * initialYdip + 0.5);
        animateIn(view, initialX, initialY, duration, startOffset, decelerate, callbacks);
    }

    /**
     * Animates in the view by animating its visibility from INVISIBLE (even GONE for compatibility) to VISIBLE
     * with an animation from X:(initialX, 0) Y: (initialY, 0), with a startOffset (delay).
     * @param view
     * @param initialX initial x of the view, in pixels.
     * @param initialY initial y of the view, in pixels.
     * @param duration duration in milliseconds of the animation.
     * @param startOffset Value in milliseconds of the start offset (a fixed delay)
     *                    before starting the animation.
     *                    Supports only integer values (0 is considered 'not set').
     * @param decelerate whether to use a decelerate interpolator.
     * @param callbacks a callback to call at animation end.
     */
    public static void animateIn(final View view, float initialX, float initialY, int duration, int startOffset, boolean decelerate, final AniCallbacks callbacks)
    {
        // A null view still fires the callback, so callers that chain on onEnd always go on.
        if(view == null)
        {
            if(callbacks != null)
                callbacks.onEnd();
            return;
        }

        // API 11 workaround: in case fading-out affected some views before
        if((Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) && (view.getVisibility() != View.VISIBLE))
        {
            Logger.info("AniUtils: the View " + view + " can't be faded in because is invisible. Fixing.");
            resetVisibility(view, true);
        }

        // Moves from the given offset back to the view's own position at (0, 0).
        Animation ani = new TranslateAnimation(initialX, 0, initialY, 0);
        if(startOffset > 0)
            ani.setStartOffset(startOffset);
        if(decelerate)
            ani.setInterpolator(new DecelerateInterpolator());
        ani.setDuration(duration);
        ani.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                // Visibility is switched only when the animation starts, after any start offset,
                // so the view stays hidden during the delay.
                view.setVisibility(View.VISIBLE);
            }
            public void onAnimationRepeat(Animation animation) {
            }
            public void onAnimationEnd(Animation animation) {
                if(callbacks != null)
                    callbacks.onEnd();
            }
        });

        view.clearAnimation();
        view.startAnimation(ani);
    }

    /**
     * Animates a View by fading out its alpha to 0.0.
     * Supports API11-compatibility and the fading-out view's visibility is left unchanged.
     * */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void animateFadeOut(final View view, int duration, final AniCallbacks callbacks)
    {
        if(view == null)
        {
            if(callbacks != null)
                callbacks.onEnd();
            return;
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            // Animates from the current alpha down to 0; the view's visibility is left unchanged,
            // so it stays laid out.
            ObjectAnimator animAlpha = ObjectAnimator.ofFloat(view, "alpha", 0.0f);
            animAlpha.setDuration(duration);
            animAlpha.start();
            // The listener is attached after start(); it only receives the end event.
            addAnimatorEndCallbackAPI11(animAlpha, callbacks);
        }
        else
        {
            Animation animAlpha = new AlphaAnimation(1.0f, 0.0f);
            animAlpha.setDuration(duration);
            // Before API 11 the animation does not change the real alpha, so fill-after is needed
            // to keep the view faded once it ends.
            animAlpha.setFillAfter(true);
            addAnimationEndCallback(animAlpha, callbacks);
            view.startAnimation(animAlpha);
        }
    }

    /** Conditional version of animateFadeOut. */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void animateFadeOutCond(final View view, int duration, final AniCallbacks callbacks, boolean canAnimate)
    {
        if(!canAnimate) // in case we can't animate, consider the animation as done.
        {
            if(callbacks != null)
                callbacks.onEnd();
            return;
        }

        animateFadeOut(view, duration, callbacks);
    }

    /**
     * Animates a View by fading in its alpha from 0.0 to 1.0, and correctly sets the View's visibility to VISIBLE.
     * Supports API11-compatibility and the fading-in view's visibility is set to VISIBLE.
     * */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void animateFadeIn(final View view, int duration, final AniCallbacks callbacks)
    {
        if(view == null)
        {
            if(callbacks != null)
                callbacks.onEnd();
            return;
        }

        // Sets VISIBLE and alpha 1 before the animator starts, clearing any alpha a previous
        // fade-out left behind.
        resetVisibility(view, true); // also resets unwanted API11 side-effects
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            // Gives the start value 0 explicitly, because after the reset above the current alpha
            // is 1.
            ObjectAnimator animAlpha = ObjectAnimator.ofFloat(view, "alpha", 0.0f, 1.0f);
            animAlpha.setDuration(duration);
            animAlpha.start();
            addAnimatorEndCallbackAPI11(animAlpha, callbacks);
        }
        else
        {
            Animation animAlpha = new AlphaAnimation(0.0f, 1.0f);
            animAlpha.setDuration(duration);
            animAlpha.setFillAfter(true);
            addAnimationEndCallback(animAlpha, callbacks);
            view.startAnimation(animAlpha);
        }
    }

    /** Conditional version of animateFadeIn. */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void animateFadeInCond(View view, int duration, final AniCallbacks callbacks, boolean canAnimate)
    {
        if(!canAnimate) //in case we can't animate, consider the animation as done.
        {
            // Without animation the view is shown at once, with its alpha reset as in the
            // animated path.
            if(view != null)
                resetVisibility(view, true); // also resets unwanted API11 side-effects
            if(callbacks != null)
                callbacks.onEnd();
            return;
        }

        animateFadeIn(view, duration, callbacks);
    }

    /**
     * Scales the view from (initialX, initialY) to (finalX, finalY), making it VISIBLE when the
     * animation starts; a null view only fires the callback.
     */
    public static void animateScale(final View view, float initialX, float initialY, float finalX, float finalY, int duration, int startOffset, final AniCallbacks callbacks)
    {
        if(view == null)
        {
            if(callbacks != null)
                callbacks.onEnd();
            return;
        }

        // API 11 workaround: in case fading-out affected some views before
        if((Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) && (view.getVisibility() != View.VISIBLE))
        {
            Logger.info("AniUtils: the View "+view+" can't be faded in because is invisible. Fixing.");
            resetVisibility(view, true);
        }

        // These factors scale about the view's top-left corner, the default pivot.
        Animation ani = new ScaleAnimation(initialX, finalX, initialY, finalY);
        if(startOffset > 0)
            ani.setStartOffset(startOffset);
        ani.setDuration(duration);
        ani.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }
            public void onAnimationRepeat(Animation animation) {
            }
            public void onAnimationEnd(Animation animation) {
                if(callbacks != null)
                    callbacks.onEnd();
            }
        });

        view.clearAnimation();
        view.startAnimation(ani);
    }

    // helper methods

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void addAnimatorEndCallbackAPI11(android.animation.Animator animator, final AniCallbacks callbacks)
    {
        if(callbacks != null)
        {
            animator.addListener(new android.animation.Animator.AnimatorListener() {
                public void onAnimationStart(android.animation.Animator animator) {
                }
                public void onAnimationRepeat(android.animation.Animator animator) {
                }
                public void onAnimationEnd(android.animation.Animator animator) {
                    callbacks.onEnd();
                }
                public void onAnimationCancel(android.animation.Animator animator) {
                }
            });
        }
    }

    private static void addAnimationEndCallback(Animation animation, final AniCallbacks callbacks)
    {
        if(callbacks != null)
        {
            // setAnimationListener replaces any listener already set on the animation, so this
            // cannot be combined with changeViewVisibilityOnAnimationEnd.
            animation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }
                public void onAnimationRepeat(Animation animation) {
                }
                public void onAnimationEnd(Animation animation) {
                    callbacks.onEnd();
                }
            });
        }
    }

    /**
     * Holds the view weakly, so a pending animation does not keep a detached view in memory; if
     * the view has gone, nothing happens.
     */
    private static class SetViewVisibilityOnAnimationEnd implements Animation.AnimationListener
    {
        private final WeakReference<View> mViewRef;
        private final int mVisibility;

        public SetViewVisibilityOnAnimationEnd(View viewToAffect, int visibility)
        {
            mViewRef = new WeakReference<View>(viewToAffect);
            mVisibility = visibility;
        }

        public void onAnimationEnd(Animation animation) {
            final View view = mViewRef.get();
            if(view != null)
                view.setVisibility(mVisibility);
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationStart(Animation animation) {
        }
    }

    /**
     * Changes a view visibility at the end of an animation.
     * @param animation an animation.
     * @param view the view to set visibility at animation end.
     * @param visibility the visibility to apply (View.GONE/INVISIBLE/VISIBLE)
     */
    public static void changeViewVisibilityOnAnimationEnd(Animation animation, View view, int visibility)
    {
        // If either argument is null, nothing happens.
        if((animation != null) && (view != null))
            animation.setAnimationListener(new AniUtils.SetViewVisibilityOnAnimationEnd(view, visibility));
    }

    /**
     * Plays an animation that quickly moves a view left/right and up/down by a lot to gain the
     * user's attention.
     * The View must be in a visible state when calling this method.
     * @param when how soon to start the animation, in ms
     * @param longer whether to play a longer sequence of shakes.
     */
    public static void drawALotOfAttention(View view, int when, boolean longer)
    {
        // Fixed 25 dp shake magnitude, truncated to whole pixels.
        drawALotOfAttention(view, when, (int) (25*DP_TO_PIXEL), longer);
    }

    /**
     * One short shake with haptic feedback, posted to the view; the random offset is fixed when it
     * is built, not when it runs.
     */
    private static class DrawAttentionAnimation implements Runnable
    {
        private final WeakReference<View> mViewReference;
        private final Animation mAnimation;

        public DrawAttentionAnimation(View view, int magnitude)
        {
            mViewReference = new WeakReference<View>(view);

            // The vertical range is 10 pixels smaller than the horizontal one, so the shake is
            // mainly sideways.
            mAnimation = new TranslateAnimation((int)(Numbers.triangSample() *magnitude),
                    0, (int) (Numbers.triangSample() * (magnitude - 10)), 0);
            mAnimation.setDuration(70);
        }

        public void run() {
            View view = mViewReference.get();
            if(view != null)
            {
                view.startAnimation(mAnimation);
                view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
            }
        }
    }

    private static void drawALotOfAttention(View view, int when, int magnitudePx, boolean longer)
    {
        // A count from 20 up to just under 32, halved for the short form, e.g. 0.5 gives 26, then
        // 13.
        int count = (int) (Numbers.uniformSample()*12 + 20);
        if(!longer)
            count /= 2;

        for(int i = 0; i < count; i++) {
                view.postDelayed(new DrawAttentionAnimation(view, magnitudePx), when);
            // Each next shake is about 40 ms later plus random jitter of 20 times triangSample().
            when = (int) (when + (40 + 20*Numbers.triangSample()));
        }
    }

    /**
     * Calculates the enveloping width and height of a ViewGroup (actually of all the children of a ViewGroup).
     * @param view the ViewGroup for whom calculate the enveloping bounding box size.
     * @param widthMeasureSpec horizontal space requirements as imposed by the parent (see doc of View.measure)
     * @param heightMeasureSpec vertical space requirements as imposed by the parent (see doc of View.measure)
     * @return a pair of integer with the first and second elements respectively the width and height of the bounding box
     * (in pixels) of the View.
     */
    public static Pair<Integer, Integer> measureChildrenEnvelop(ViewGroup view, int widthMeasureSpec, int heightMeasureSpec)
    {
        int measuredWidth = 0;
        int measuredHeight = 0;
        final int childCount = view.getChildCount();
        for(int i = 0; i < childCount; i++)
        {
            View child = view.getChildAt(i);
            child.measure(widthMeasureSpec, heightMeasureSpec);

            int tempWidth = child.getMeasuredWidth();
            // The measuredWidth == 0 check lets the first child set the size; after that only
            // larger sizes are kept, so the result is the largest child, not the sum.
            if(tempWidth > measuredWidth || (measuredWidth == 0))
                measuredWidth = tempWidth;
            int tempHeight = child.getMeasuredHeight();
            if(tempHeight > measuredHeight || (measuredHeight == 0))
                measuredHeight = tempHeight;
        }

        // Empty group gives (0, 0); it takes no padding or margins into account.
        return new Pair<Integer, Integer>(measuredWidth, measuredHeight);
    }
}
