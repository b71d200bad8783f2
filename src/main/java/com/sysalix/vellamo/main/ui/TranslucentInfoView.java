/*
 * Shows a translucent overlay only when IRemember.testAndSet returns false for the given key and a
 * container is supplied. createIfNeeded adds the overlay over the whole container and fades it in.
 * A touch fades it out and then removes it from its parent. The two touch modes differ only in
 * whether the overlay consumes the press. addSymbol can place an arrow image inside it.
 */
package com.sysalix.vellamo.main.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.sysalix.skunkworks.ui.AniUtils;
import com.sysalix.skunkworks.ui.UiUtils;
import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.vellamo.R;
import com.sysalix.vellamo.shared.IRemember;

/**
 * Translucent overlay shown once per preference key, faded out and removed when touched.
 */
public class TranslucentInfoView extends RelativeLayout implements View.OnTouchListener
{
    private static final int FADE_IN_DURATION_MS = 800;
    private static final int FADE_OUT_DURATION_MS = 600;
    /**
     * ARGB black with alpha 0x80, so the content beneath shows through at about half strength.
     */
    private static final int DEFAULT_BACKGROUND_COLOR = 0x80000000;

    static public enum Symbol { PullFromTop, PullFromRight };

    public static TranslucentInfoView createIfNeeded(final Context context, final  String tagName, final ViewGroup container,
                                                     final  boolean dismissWhenTouched) {
        if (null != container && !IRemember.testAndSet(context, tagName, true, false)) {
            TranslucentInfoView tiv = new TranslucentInfoView(context, null);
            // Swaps the constructor's touch-down dismissal for a click listener on a clickable
            // view. The overlay then consumes the touch and fades out on the click.
            if (dismissWhenTouched) {
                tiv.setOnTouchListener(null);
                tiv.setClickable(true);
                tiv.setOnClickListener(tiv.mOnClickListener);
            }
            // Full size in both directions so the scrim covers the whole container.
            container.addView(tiv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            tiv.fadeIn();
            return tiv;
        }
        // No need, no container, already showed
        return null;
    }

    /**
     * Attached only in the dismissWhenTouched mode of createIfNeeded.
     */
    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            fadeOut();
        }
    };

    private TranslucentInfoView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        setScrimColor(DEFAULT_BACKGROUND_COLOR);
        setFadeAndRemoveOnTouch(true);
    }

    private void setScrimColor(final int color) {
        setBackgroundColor(color);
    }

    private void setFadeAndRemoveOnTouch(final boolean val) {
        // Kept non-clickable so that, with onTouch returning false, the overlay does not itself
        // consume the touch.
        setClickable(false);
        setOnTouchListener(val ? this : null);
    }

    private void fadeIn() {
        AniUtils.animateFadeIn(this, FADE_IN_DURATION_MS, null);
    }

    private void fadeOut() {
        AniUtils.animateFadeOut(this, FADE_OUT_DURATION_MS, new AniUtils.AniCallbacks() {
            @Override
            public void onEnd() {
                // Removal is tied to the end of the fade-out, so the view stays attached while it
                // animates.
                UiUtils.removeViewFromParentLater(TranslucentInfoView.this);
            }
        });
    }

    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                fadeOut();
                break;

            default:
                break;
        }
        // Returning false leaves the event to the view's own handling. Because the overlay is not
        // clickable in this mode, the press is not consumed.
        return false;
    }

    /**
     * Adds an arrow image to the overlay. distPx is the margin from the top edge, centred
     * horizontally, for PullFromTop, or from the right edge, centred vertically, for
     * PullFromRight.
     */
    public void addSymbol(final Symbol symb, final int distPx) {
        ImageView iv = new ImageView(getContext());

        RelativeLayout.LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        switch (symb) {
            case PullFromTop:
                iv.setImageResource(R.drawable.deco_pull_down);
                lp.topMargin = distPx;
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                break;

            case PullFromRight:
                iv.setImageResource(R.drawable.deco_pull_left);
                lp.rightMargin = distPx;
                lp.addRule(RelativeLayout.CENTER_VERTICAL);
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                break;

            default:
                // Any other symbol is still added, with no image and default placement.
                Logger.notImplemented("add symbol");
                break;
        }

        addView(iv, lp);
    }
}
