/*
 * An ImageView that reports a tap made while it is disabled. A down press on the disabled view is
 * consumed and remembered, and a later up press fires the registered listener instead of the
 * normal handling. Register the listener through setOnClickWhenEnabledListener; without one, the
 * up press falls through and clears the remembered press.
 */
package com.sysalix.vellamo.main.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * An ImageView with mods to allow us to detect clicks on a disabled button.
 */
public class NetworkTestImageView extends ImageView {

    private OnClickWhenDisabledListener mListener;
    /**
     * Set by a down press while disabled, kept through moves, and cleared by any other action or
     * after the listener fires.
     */
    private boolean possibleClick = false;

    public NetworkTestImageView(final Context context) {
        super(context);
    }

    public NetworkTestImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public NetworkTestImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnClickWhenEnabledListener(final OnClickWhenDisabledListener l) {
        mListener = l;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            // Start of a click when disabled?
            if (!isEnabled()) {
                possibleClick = true;
                // Consuming the down press is what makes the view receive the rest of the gesture,
                // including the up press.
                return true;
            }
        }
        else if (action == MotionEvent.ACTION_UP && possibleClick && mListener != null) {
            // A click while disabled!
            mListener.onClickWhenDisabled();
            possibleClick = false;
            return true;
        }
        else if (action != MotionEvent.ACTION_MOVE) {
            // Cancel and other non-move actions end the pending click so a later up press does not
            // fire the listener.
            possibleClick = false;
        }
        return super.onTouchEvent(event);
    }

    public interface OnClickWhenDisabledListener {
        public void onClickWhenDisabled();
    }

}
