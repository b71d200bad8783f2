/*
 * An invisible 4x4 view that reports the first time it is drawn, as a sign that its spot has come
 * into view. After one onDraw finds a live callback, it sets mNotifiedFirst, turns drawing off and
 * notifies. The callback is held through a WeakReference, so the caller must keep its own strong
 * reference. The XML constructor wraps a null callback, so that view never notifies.
 */
package com.sysalix.skunkworks.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.sysalix.skunkworks.utils.Logger;

import java.lang.ref.WeakReference;

/**
 * An invisible view from which it is easy to get the
 * "onFirstExposition" notifications.
 *
 * Although it's impossible to predict if it's completely
 * off-screen, it should work for the common use cases.
 */
public class ExpositionDetectorView extends View {
    private static final boolean DEBUG_VISIBLE = false;

    public interface Callbacks {
        void onFirstExposition();
    }

    /**
     * Pixel size used both for measuring and for the manual layout.
     */
    private static final int SQUARE_SIZE = 4;

    private WeakReference<Callbacks> mCallbacks;
    /**
     * Guarantees at most one notification per view.
     */
    private boolean mNotifiedFirst;

    public ExpositionDetectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(null);
    }

    /**
     * Adds itself to the parent and places itself at the parent's top-left corner.
     */
    public ExpositionDetectorView(ViewGroup parentView, Callbacks callbacks) {
        super(parentView.getContext());
        Logger.apiAssert(callbacks != null);

        parentView.addView(this);
        layout(0, 0, SQUARE_SIZE, SQUARE_SIZE);
        setVisibility(VISIBLE);

        initialize(callbacks);
    }

    private void initialize(Callbacks callbacks) {
        setCallbacks(callbacks);

        mNotifiedFirst = false;
        UiUtils.removeBackground(this);
        if (!DEBUG_VISIBLE)
            setWillNotDraw(false);
    }

    private void setCallbacks(Callbacks callbacks) {
        mCallbacks = new WeakReference<Callbacks>(callbacks);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false lets touches pass through to whatever lies beneath.
        return false; //don't interact
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!mNotifiedFirst) {
            Callbacks callbacks = mCallbacks.get();
            // If the callback is null or has been collected, the flag stays false and later draws
            // check again.
            if (callbacks != null) {
                mNotifiedFirst = true;
                if (!DEBUG_VISIBLE)
                    setWillNotDraw(true);
                callbacks.onFirstExposition();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's specs and always reports 4x4.
        setMeasuredDimension(SQUARE_SIZE, SQUARE_SIZE);
    }
}
