/*
 * Switches between panel views that share one parent so that only one is shown at a time,
 * animating the outgoing panel away and the incoming one in. A SimpleSwitchablePanel registers its
 * view with a switcher, which starts it hidden. Its activateAndAppear runs the start and resume
 * hooks, makes the switcher's current panel disappear and pause, then raises and animates in the
 * new one. While the appear animation runs, a full-size click-eating view above everything
 * swallows touches, and the appear's end callback hides it again. Concrete switchers supply only
 * the two animations, as the zoom and fade variants here do.
 */
package com.sysalix.skunkworks.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

/** All panels derive their animations from a concrete panel switcher, which
 * governs the appear/disappear style when swapping between my SwitchablePanel
 * instances. */
public abstract class PanelSwitcher {
    private static final boolean DEBUG_SWITCH_CLICKEATER = false;

    public static class SimpleZoomerSwitcher extends PanelSwitcher {
        private final int mZoomInMs;
        private final TimeInterpolator mInterpolator;

        /**
         * Zooms the incoming panel in over zoomInMs and hides the outgoing one at once.
         */
        public SimpleZoomerSwitcher(int zoomInMs, ViewGroup switcherRoot) {
            super(switcherRoot, 0);
            mZoomInMs = zoomInMs;
            mInterpolator = new DecelerateInterpolator(1f);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        protected void animateAppear(View container, AniUtils.AniCallbacks callback) {
            container.setVisibility(View.VISIBLE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                // Alpha and translation are reset first so values left by earlier animations on
                // this view do not offset or fade the zoom.
                container.setAlpha(1f);
                container.setTranslationX(0f);
                container.setTranslationY(0f);

                AnimatorSet ani = new AnimatorSet();
                // The panel grows from 90% to full size while fading in from 20% opacity, all over
                // mZoomInMs with a decelerating curve.
                ani.playTogether(
                        ObjectAnimator.ofFloat(container, View.SCALE_X, 0.9f, 1f),
                        ObjectAnimator.ofFloat(container, View.SCALE_Y, 0.9f, 1f),
                        ObjectAnimator.ofFloat(container, View.ALPHA, 0.2f, 1f)
                );
                // Hooked up before start, so the callback fires when the set ends and lifts click
                // protection.
                AniUtils.addAnimatorEndCallbackAPI11(ani, callback);

                ani.setInterpolator(mInterpolator);
                ani.setDuration(mZoomInMs);
                ani.start();
            } else {
                // Below API 14 there is no animation, but the callback still runs so click
                // protection is dropped at once.
                callback.onEnd();
            }
        }

        @Override
        protected void animateDisappear(View container, AniUtils.AniCallbacks callback) {
            // No disappear animation, just hide.
            container.setVisibility(View.INVISIBLE);
            // The end callback runs right away, which turns this INVISIBLE into GONE.
            callback.onEnd();
        }
    }

    public static class SimpleFadingSwitcher extends PanelSwitcher {
        private final int mFadeInMs;
        private final int mFadeOutMs;
        /**
         * When true, the outgoing panel also slides up while it fades.
         */
        private final boolean mTranslateOut;

        public SimpleFadingSwitcher(int fadeInMs, int fadeOutMs, boolean translateOut, ViewGroup switcherRoot) {
            super(switcherRoot, 0);
            mFadeInMs = fadeInMs;
            mFadeOutMs = fadeOutMs;
            mTranslateOut = translateOut;
        }

        @Override
        protected void animateAppear(View container, AniUtils.AniCallbacks callback) {
            AniUtils.animateFadeIn(container, mFadeInMs, callback);
        }

        @Override
        protected void animateDisappear(View container, AniUtils.AniCallbacks callback) {
            if (mTranslateOut) {
                // Moves the panel up by half its height over the fade-out time, for example -150
                // pixels for a 300-pixel panel; the panel becomes GONE when the fade's callback
                // runs.
                AniUtils.animateOut(container, 0, -(container.getHeight() / 2), mFadeOutMs, 0);
            }

            AniUtils.animateFadeOut(container, mFadeOutMs, callback);
        }
    }

    // --------------------------- Callbacks that implementations must create:

    protected abstract void animateAppear(View container, AniUtils.AniCallbacks finiteAni);

    /**
     * Implementations must call onEnd once their animation is over, or at once if there is none.
     * For appear this lifts the click protection, and for disappear it sets the panel to GONE.
     */
    protected abstract void animateDisappear(View container, AniUtils.AniCallbacks finiteAni);

    // -------------------------- Private classes and fields:

    // Wraps a panel view and drives its appear/disappear through the switcher.
    private class PanelWrapperImpl implements SwitchablePanel {
        /**
         * Runs when the appear animation ends, letting clicks through again.
         */
        private final AniUtils.AniCallbacks mPanelAppeared = new AniUtils.AniCallbacks() {
            public void onEnd() {
                setClickProtectionActive(false);
            }
        };
        /**
         * Runs when the disappear animation ends; GONE takes the panel out of layout as well as
         * out of view.
         */
        private final AniUtils.AniCallbacks mPanelDisappeared = new AniUtils.AniCallbacks() {
            public void onEnd() {
                mPanel.setVisibility(View.GONE);
            }
        };

        private final View mPanel;
        /**
         * The SimpleSwitchablePanel that owns this wrapper, told to pause when its panel is
         * switched away; null if none was set.
         */
        private SimpleSwitchablePanel mProxiedSSP;

        public PanelWrapperImpl(View panel) {
            mPanel = panel;
        }

        public void setSimpleSwitchablePanel(SimpleSwitchablePanel ssp) {
            mProxiedSSP = ssp;
        }

        public void startHidden() {
            mPanel.setVisibility(View.GONE);
        }

        public void activateAndAppear() {
            // Activating the current panel again does nothing; otherwise the shown panel is sent
            // away first, so each switcher has one current panel at a time.
            if (mCurrentContent != null) {
                if (mCurrentContent == this)
                    return;

                mCurrentContent.deactivateAndDisappear();
            }

            mCurrentContent = this;
            raiseViewAmongstPeers(mPanel);
            // Turned on after raising the panel so the click eater lies above it until the appear
            // animation ends, and before it starts, so an appear that ends at once releases it.
            setClickProtectionActive(true);
            animateAppear(mPanel, mPanelAppeared);
        }

        /**
         * The owner's onPanelPause runs right after the disappear animation is started, not when
         * it ends.
         */
        private void deactivateAndDisappear() {
            animateDisappear(mPanel, mPanelDisappeared);
            if (mProxiedSSP != null)
                mProxiedSSP.onPanelPause();
        }
    }

    /**
     * Base for panel controllers: subclass it and override the three hooks. Constructing one hides
     * the view and ties it to the given switcher for good.
     */
    public static class SimpleSwitchablePanel implements SwitchablePanel {
        private final PanelWrapperImpl mRealPanelImpl;
        private boolean mAlreadyInitialized;

        public SimpleSwitchablePanel(PanelSwitcher switcher, View panel) {
            mRealPanelImpl = switcher.createHiddenSwitchablePanel(panel);
            mRealPanelImpl.setSimpleSwitchablePanel(this);
            mAlreadyInitialized = false;
        }

        public final void activateAndAppear() {
            if (!mAlreadyInitialized) { // First time through:
                mAlreadyInitialized = true;
                onPanelStart();
            }
            // And after every appear, even the first:
            onPanelResume();
            // The hooks run before the switch, and onPanelResume runs even when this panel is
            // already current, because the wrapper's early return comes after it.
            mRealPanelImpl.activateAndAppear();
        }

        protected void onPanelStart() {}

        protected void onPanelResume() {}

        protected void onPanelPause() {}
    }

    // ---------------------- Interfaces:

    private interface SwitchablePanel {
        void activateAndAppear();
    }

    // ---------------------- PanelSwitcher interface:

    private final View mClickEater;
    /**
     * Setting a click listener makes the eater clickable, so while visible it consumes touches
     * that would otherwise reach the panels beneath it.
     */
    private final View.OnClickListener mShamelessClickEater = new View.OnClickListener() {
        @Override
        public void onClick(View v) {} // A swallow of it, by George!
    };

    /**
     * The panel this switcher shows now, shared by all of its wrappers; null until the first
     * activation.
     */
    private PanelWrapperImpl mCurrentContent = null;

    // -------- Privates:

    private PanelWrapperImpl createHiddenSwitchablePanel(View container) {
        PanelWrapperImpl switchablePanel = new PanelWrapperImpl(container);
        switchablePanel.startHidden();
        return switchablePanel;
    }

    /**
     * Private, so only the switchers nested here can extend this class. Both pass 0, which creates
     * a new full-size, hidden click eater as the root's last child; a non-zero id would look up an
     * existing view in the root instead.
     */
    private PanelSwitcher(ViewGroup switcherRoot, int clickEaterId) {
        if (clickEaterId != 0) {
            mClickEater = switcherRoot.findViewById(clickEaterId);
        } else {
            mClickEater = new View(switcherRoot.getContext());
            mClickEater.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            mClickEater.setVisibility(View.GONE);
            switcherRoot.addView(mClickEater);
        }

        // The click eater swallows clicks while it is visible.
        if (mClickEater != null)
            mClickEater.setOnClickListener(mShamelessClickEater);
    }

    private void setClickProtectionActive(boolean active) {
        mClickEater.setVisibility(active ? View.VISIBLE : View.GONE);
        if (active) {
            raiseViewAmongstPeers(mClickEater);
        }
    }

    private static void raiseViewAmongstPeers(View view) {
        // bringToFront moves the view to the end of its parent's child list, so it draws last and
        // gets touches first; requestLayout asks for a new pass so the new order is applied.
        view.bringToFront();
        view.requestLayout();
    }
}
