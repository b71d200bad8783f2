/*
 * Draws short-lived bitmap sprites over its area in response to touches and to scripted bursts.
 * Touch handling tracks each pointer's position and velocity in a map keyed by pointer id. It
 * emits a sprite on finger down, and again whenever a finger has moved more than the threshold
 * from its last emission point, flung along the finger's velocity. performFeedback instead
 * schedules one of two self-reposting runnables that emit a bounded series of sprites every 80 ms.
 * Each sprite is a child view that grows, shrinks and drifts, then hides itself and is handed to
 * UiUtils for removal. Nothing appears until setDrawableId gives a nonzero resource.
 */
package com.sysalix.skunkworks.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.skunkworks.utils.Numbers;

import java.util.HashMap;

public class MotionFeedbackView extends ViewGroup {
    /**
     * Emission cap for runnables built with the no-argument constructor, which is the upwards
     * starter.
     */
    private static final int DEFAULT_NUMBER_ITERATIONS = 10;
    /**
     * Pixel distance a finger must travel on either axis from its last emission point before
     * another sprite is emitted; also scales the random offsets and speeds of the bursts.
     */
    private static final float MOVE_THRESHOLD = 100.0f;
    public static final int MODE_UPWARDS = 1;
    /**
     * The public performFeedback accepts any int, so passing 2 still selects this mode.
     */
    private static final int MODE_RANDOM = 2;

    private int mDrawableId = 0;
    private View mReplicateTouchView = null;

    /**
     * When set, every touch event this view receives is first passed to that view's onTouchEvent.
     */
    public void setTouchReplicator(View f) {
        mReplicateTouchView = f;
    }

    /**
     * Zero makes createAnimatedView return without adding anything. BitmapView keeps one static
     * bitmap, so once a bitmap has been decoded, changing the id no longer changes the image
     * drawn.
     */
    public void setDrawableId(int newDrawableId) {
        mDrawableId = newDrawableId;
    }

    // Hides and removes the animated view once its animation ends
    private static class ViewKiller implements Animation.AnimationListener {
        private final View mView;
        public ViewKiller(final View v) {
            mView = v;
        }
        @Override
        public void onAnimationStart(final Animation animation) {
        }
        @Override
        public void onAnimationEnd(final Animation animation) {
            // Hiding first keeps the finished sprite invisible until removeViewFromParentLater
            // detaches it.
            mView.setVisibility(View.GONE);
            UiUtils.removeViewFromParentLater(mView);
        }
        @Override
        public void onAnimationRepeat(final Animation animation) {
        }
    }

    public void performFeedback(final int mode) {
        performFeedback(mode, null);
    }
    /**
     * Each mode has a single runnable, so a second call before a burst ends overwrites its
     * location and posts another copy that shares the same iteration counter. Any mode other than
     * MODE_RANDOM falls through to the upwards case, because default sits above MODE_UPWARDS. The
     * public overload always passes null, so computed positions are used.
     */
    private void performFeedback(final int mode, final PointF p) {
        switch(mode) {
        case MODE_RANDOM:
            mRandomStarter.setLocation(p);
            // The first sprite appears 100 ms after the call; run then reposts every 80 ms.
            postDelayed(mRandomStarter, 100);
            break;
        default:
        case MODE_UPWARDS:
            mUpwardsStarter.setLocation(p);
            postDelayed(mUpwardsStarter, 100);
            break;
        }
    }

    /**
     * Holds the per-burst emission count and an optional fixed location that overrides the
     * computed position.
     */
    private abstract static class FeedbackRunnable implements Runnable {
        private final int mMaxIterations;
        private int mIterationCounter = 0;
        PointF mLocation = null;
        public FeedbackRunnable(final int maxRuns) {
            mMaxIterations = maxRuns;
        }
        public FeedbackRunnable() {
            mMaxIterations = DEFAULT_NUMBER_ITERATIONS;  // avoid calls forever (default: 10)
        }
        public void setLocation(final PointF loc) {
            mLocation = loc;
        }
        boolean nextIteration() {
            // Returns false and resets the counter once the maximum is reached
            boolean result;
            // With a cap of 20, calls 1 to 20 return true; the 21st returns false and resets to
            // zero, so the next burst gets its full count.
            if(mIterationCounter >= mMaxIterations) {
                mIterationCounter = 0;
                result = false;
            } else {
                ++mIterationCounter;
                result = true;
            }
            return result;
        }
        @Override
        abstract public void run();
    }

    /**
     * Emits up to 20 sprites, each run reposting itself 80 ms later until nextIteration returns
     * false.
     */
    final private FeedbackRunnable mRandomStarter = new FeedbackRunnable(20) {
        @Override
        public void run() {
            // Get a random location, add the delta time, and emit another random motion starter
            if(nextIteration()) {
                // Adding 1 and halving maps a sample in [-1, 1] to a fraction of the size; a
                // sample of 0 gives width / 2, the centre.
                float x_pos = mRect.width() * (float)(Numbers.triangSample() + 1.0) / 2;
                float y_pos = mRect.height() * (float)(Numbers.triangSample() + 1.0) / 2;
                if(mLocation != null) {
                    x_pos = mLocation.x;
                    y_pos = mLocation.y;
                }
                // createAnimatedView drifts the sprite by one eighth of these speeds, so at most
                // about 12 px per axis for samples within [-1, 1].
                createAnimatedView(x_pos, y_pos, (float)Numbers.uniformSample() * MOVE_THRESHOLD, (float)Numbers.triangSample() * MOVE_THRESHOLD, false);
                postDelayed(mRandomStarter, 80);
            }
        }
    };

    final private FeedbackRunnable mUpwardsStarter = new FeedbackRunnable() {
        @Override
        public void run() {
            // Get a random location, add the delta time, and emit another random motion starter
            if(nextIteration()) {
                // A sample s places the sprite at (width + 100s) / 2 and height + 100s; s = 0
                // gives the bottom centre.
                float x_pos = (mRect.width() + (float)Numbers.triangSample() * MOVE_THRESHOLD) / 2;
                float y_pos = mRect.height() + (float)Numbers.triangSample() * MOVE_THRESHOLD;
                if(mLocation != null) {
                    x_pos = mLocation.x;
                    y_pos = mLocation.y;
                }
                // (s - 1) is negative for any s below 1, so the sprite drifts upwards. With s = 0
                // and a height of 800 the vertical speed is -4800 and the drift is -600 px.
                createAnimatedView(x_pos, y_pos, (float)Numbers.triangSample() * mRect.width() * 4, (float)(Numbers.triangSample() - 1.0) * mRect.height() * 6, false);
                postDelayed(mUpwardsStarter, 80);
            }
        }
    };

    public MotionFeedbackView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint("ViewConstructor")
    static class BitmapView extends View {
        private static Bitmap sharedBitmap;  // Shared by all instances; decoded from the first resource id only
        public final int mWidth;
        public final int mHeight;
        public BitmapView(final Context context, final int bitmapResourceId) {
            super(context);
            if(sharedBitmap == null) {
                sharedBitmap = BitmapFactory.decodeResource(getResources(), bitmapResourceId);
                // On a failed decode the field stays null, this view is 0 by 0 and draws nothing,
                // and the next BitmapView tries to decode again.
                if(sharedBitmap == null) {
                    mWidth = 0;
                    mHeight = 0;
                    return;
                }
            }
            // We get the width and height explicitly here
            mWidth = sharedBitmap.getWidth();
            mHeight = sharedBitmap.getHeight();
        }
        @Override
        protected void onDraw(final Canvas canvas) {
            if(sharedBitmap != null) {
                canvas.drawBitmap(sharedBitmap, 0, 0, null);
            }
        }
    }


    /**
     * Per-pointer state: position, last velocity in pixels per second, the two latest event times,
     * and the point where a sprite was last emitted for that pointer.
     */
    private class FingerData {
        long lastEventMs;
        long prevEventMs;
        long deltaMs;
        float x;
        float y;
        float vx;
        float vy;
        float lastEmittedX;
        float lastEmittedY;
    }

    /**
     * Filled in onLayout; only its width and height are read, by the burst runnables.
     */
    private final Rect mRect = new Rect();
    private boolean mEmitRotation = false;

    @SuppressLint("UseSparseArrays")
    private final HashMap<Integer, FingerData> mFingers = new HashMap<Integer, FingerData>();

    public void setEmitRotation(final boolean b) {
        mEmitRotation = b;
    }

    /**
     * Children are not laid out here; createAnimatedView places each sprite itself.
     */
    @Override
    protected void onLayout(final boolean b, final int l, final int t, final int r, final int bm) {
        mRect.set(l, t, r, bm);  // Pick up the required rectangle
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        if(mReplicateTouchView != null) {
            mReplicateTouchView.onTouchEvent(event);  // Forward the MotionEvent
        }
        int i;
        final int touchPointCount = event.getPointerCount();
        boolean result;
        switch(event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_POINTER_DOWN:
            {
                final int actionIndex = event.getActionIndex();
                final float x = event.getX(actionIndex);
                final float y = event.getY(actionIndex);
                final FingerData finger_data = addFinger(event.getPointerId(actionIndex), x, y, event.getEventTime());
                // With rotation on, no sprite is emitted on down and the emission point stays at
                // (0, 0), so the first move more than 100 px from the origin on either axis emits
                // one.
                if(!mEmitRotation) {
                    createAnimatedView(x, y, 0, 0, false);
                    finger_data.lastEmittedX = x;
                    finger_data.lastEmittedY = y;
                }
                result = true;
            }
            break;
        case MotionEvent.ACTION_MOVE:
            // Historical samples are replayed oldest first, before the current sample, so each
            // velocity comes from consecutive time steps.
            for(int h = 0; h < event.getHistorySize(); ++h) {
                for(i = 0; i < touchPointCount; ++i) {
                    final int pid = event.getPointerId(i);
                    final float x = event.getHistoricalX(i, h);
                    final float y = event.getHistoricalY(i, h);
                    moveFinger(pid, x, y, event.getHistoricalEventTime(h));
                }
            }
            for(i = 0; i < touchPointCount; ++i) {
                final float x = event.getX(i);
                final float y = event.getY(i);
                moveFinger(event.getPointerId(i), x, y, event.getEventTime());
            }
            // Do the final fingers
            for(i = 0; i < touchPointCount; ++i) {
                final FingerData finger_data = mFingers.get(event.getPointerId(i));
                // Each axis is checked separately. A move from (0, 0) to (120, 30) exceeds 100 on
                // x and emits, while (80, 80) emits nothing even though its straight-line distance
                // is about 113.
                if((Math.abs(finger_data.x - finger_data.lastEmittedX) > MOVE_THRESHOLD) || (Math.abs(finger_data.y - finger_data.lastEmittedY) > MOVE_THRESHOLD)) {
                    createAnimatedView(finger_data.x, finger_data.y, finger_data.vx, finger_data.vy, mEmitRotation);
                    finger_data.lastEmittedX = finger_data.x;
                    finger_data.lastEmittedY = finger_data.y;
                }
            }
            result = true;
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_POINTER_UP:
            // Only the lifted pointer is removed; the other pointers keep their state.
            removeFinger(event.getPointerId(event.getActionIndex()));
            result = true;
            break;
        default:
            result = false;
            break;
        }
        return result;
    }

    /**
     * Each call adds a new child sized to the shared bitmap, centred on (x, y), and animates it;
     * the ViewKiller listener hides it when the set ends.
     */
    private void createAnimatedView(final float x, final float y, final float vx, final float vy, final boolean allowRotation) {
        if(mDrawableId == 0) {
            return;
        }
        // Create a BitmapView
        final BitmapView bitmapView = new BitmapView(getContext(), mDrawableId);
        final int W = bitmapView.mWidth;  // Important not to hardcode stuff here as that means we need to adjust the bitmapView size
        final int H = bitmapView.mHeight;
        addView(bitmapView);
        // Centring uses truncated coordinates: for x = 105.7 and W = 40 the sprite spans 85 to
        // 125.
        bitmapView.layout((int)x - W / 2, (int)y - H / 2, ((int)x - W / 2) + W, ((int)y - H / 2) + H);

        // Animation setting up
        // --------------------

        // Rotation
        RotateAnimation ra1 = null;
        if(allowRotation) {
            // Rotation needs a speed above 10 on at least one axis. The angle is the heading in
            // degrees minus 90: straight down (vx 0, vy positive) gives 0, and straight right
            // gives -90.
            if((Math.abs(vx) > 10) || (Math.abs(vy) > 10)) {
                ra1 = new RotateAnimation(0, (float)(Math.atan2(vy, vx) * 180.0 / Math.PI - 90), W / 2, H / 2);
                ra1.setDuration(100);
                ra1.setFillAfter(true);
            }
        }

        // Scaling up
        final ScaleAnimation sa1 = new ScaleAnimation(0.01f, 1, 0.01f, 1, W / 2, H / 2);
        // Scaling pivots on the sprite's centre. The sprite grows from 1% over 0.5 s, then shrinks
        // back to 1% from 500 ms to 900 ms, while the drift runs on to 1000 ms.
        sa1.setDuration(500);
        // Scaling down
        final ScaleAnimation sa2 = new ScaleAnimation(1, 0.01f, 1, 0.01f, W / 2, H / 2);
        sa2.setStartOffset(500);
        sa2.setDuration(400);
        // Translation (after rotation we move it!)
        final TranslateAnimation ta1 = new TranslateAnimation(0f, vx / 8, 0f, vy / 8);
        ta1.setDuration(1000);

        // true makes every child animation use the set's decelerate interpolator.
        final AnimationSet set = new AnimationSet(true);
        set.setInterpolator(new DecelerateInterpolator());
        if(ra1 != null) {
            set.addAnimation(ra1);
        }
        set.addAnimation(sa1);
        set.addAnimation(sa2);
        set.addAnimation(ta1);
        set.setZAdjustment(Animation.ZORDER_TOP);
        set.setAnimationListener(new ViewKiller(bitmapView));

        bitmapView.startAnimation(set);
    }

    /**
     * Starts the pointer at rest with both event times equal; a repeated id is logged and its old
     * entry overwritten.
     */
    private FingerData addFinger(final int pointer_id, final float x, final float y, final long eventTime) {
        final FingerData f = new FingerData();
        f.lastEventMs = eventTime;
        f.prevEventMs = f.lastEventMs;
        f.deltaMs = 0;
        f.x = x;
        f.y = y;
        f.vx = 0;
        f.vy = 0;
        if(mFingers.containsKey(pointer_id)) {
            Logger.debug("Warning: replacing key " + pointer_id); //$NON-NLS-1$
        }
        mFingers.put(pointer_id, f);
        return f;
    }

    /**
     * Only logs when the id is unknown, for example an up whose down was never received.
     */
    private void removeFinger(final int pointerId) {
        if(mFingers.containsKey(pointerId)) {
            mFingers.remove(pointerId);
        } else {
            Logger.debug("Can't remove key " + pointerId); //$NON-NLS-1$
        }
    }

    private void moveFinger(final int pointerId, final float x, final float y, final long eventTime) {
        // Look up the finger by its pointer ID
        final FingerData f = mFingers.get(pointerId);
        // Velocity is displacement over elapsed time in pixels per second: 20 px in 16 ms gives 20
        // * 1000 / 16 = 1250. If two samples share a timestamp, deltaMs is 0 and the old velocity
        // is kept while the position still updates.
        f.prevEventMs = f.lastEventMs;
        f.lastEventMs = eventTime;
        f.deltaMs = f.lastEventMs - f.prevEventMs;
        if(f.deltaMs > 0) {
            f.vx = (x - f.x) * 1000 / f.deltaMs;
            f.vy = (y - f.y) * 1000 / f.deltaMs;
        }
        f.x = x;
        f.y = y;
    }
}
