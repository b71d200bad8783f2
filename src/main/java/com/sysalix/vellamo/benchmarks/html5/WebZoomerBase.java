/*
 * Drives a WebView through a fixed series of zooms (double taps and two-finger pinches built from
 * synthetic MotionEvents) and scores how fast and how smoothly it redraws. startZoom loads the
 * page and, after a pause, posts mZoomRunnable, which waits for layout, then starts one gesture
 * per iteration and polls until drawing has been quiet for QUIET_TIME_NO_RENDERING.
 * FrameCountingWebView counts frames and, while logging is on, timestamps each draw into
 * mDrawTime; onZoomStarted clears that state and onZoomEnded reads it to record one duration and
 * frame count per zoom. After the last iteration onZoomingFinished turns these samples into raw
 * results plus a smoothness score and a speed score. The gesture runnables repost themselves
 * through executeDelayed and share finger positions through fields.
 */
package com.sysalix.vellamo.benchmarks.html5;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.sysalix.skunkworks.utils.FpsCounter;
import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.vellamo.benchmarks.BenchmarksActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Concrete benchmarks call startZoom with a URL; everything after that is driven by the runnables
 * below.
 */
@TargetApi(14)
public abstract class WebZoomerBase extends AbstractNetworkedBenchmark {

    // The quiet time - during which no drawing takes place - that indicates
    // that the zoom has settled to its final level.
    static final int QUIET_TIME_NO_RENDERING = 1500;

    // Number of times to zoom into the web page.
    static final int DEFAULT_NUM_REPEAT = 8;

    // The pause before scrolling/zooming starts after the backing content has
    // been set into the web page.
    static final int PAUSE_BEFORE_ZOOMING = 2000;

    // The minimum speed required to zoom this distance into the page.
    static final double MIN_SPEED_REQUIRED = 1.85;

    // Ceiling for the frame rate and the base of the smoothness score.
    static final int SCORE_MSE_CEILING = 60;

    // During a pinch zoom or drag, wait this time between events.
    static final int ZOOM_EVENT_DELAY = 25;
    /**
     * Delay between successive pinch move steps, and before the first double-tap event is posted.
     */
    static final int ZOOM_MOVE_DELAY = 5;

    // Amount to move between touch events when doing drag.
    static final int ZOOM_MOVE_STEP = 5;

    // Frequency with which to check if everything is done.
    static final int PAUSE_BETWEEN_LAYOUT_CHECKS = 100;
    /**
     * Interval at which mZoomRunnable polls once the page is tall enough, both to start a gesture
     * and to wait for drawing to go quiet.
     */
    static final int PAUSE_BETWEEN_QUIET_CHECK = 500;

    // Pinch direction and current finger positions of the simulated pinch.
    private boolean mZoomIn = true;
    /**
     * Pointer 0 and pointer 1 positions for the next move event; set by the pinch setup methods
     * and stepped by mZoomMoveRunnable, which changes only the Y values.
     */
    private int mMoveX0;
    private int mMoveX1;
    private int mMoveY0;
    private int mMoveY1;

    // Timing information.
    private List<Double> mZoomTimes = new ArrayList<Double>();
    /**
     * onZoomEnded appends to this and mZoomTimes together, so both lists keep the same length;
     * onZoomingFinished checks that.
     */
    private List<Double> mZoomFrames  = new ArrayList<Double>();

    // Detect when the draw occurs.
    private List<Double> mDrawTime = new ArrayList<Double>();
    /**
     * One smoothness value per completed zoom, taken from mFpsCounter over that zoom's draw
     * timestamps.
     */
    private List<Double> mMseList = new ArrayList<Double>();

    /**
     * Wall-clock milliseconds from Date, on the same scale as the System.currentTimeMillis values
     * stored in mDrawTime.
     */
    private double mZoomStartTime = 0.0;
    /**
     * Set by onZoomStarted and cleared by onZoomEnded; onDraw appends timestamps only while it is
     * true.
     */
    private boolean mEnableLogDrawTime = false;
    
    // Zoom started or ended, needed to track when all of the drawing has happened.
    private boolean mZoomStarted = false;

    // Smaller of the screen width and height.
    private int mMinHeightWidth = 0;

    /**
     * Supplies the per-zoom smoothness value and the smoothing factor used in the final score.
     */
    private FpsCounter mFpsCounter = new FpsCounter(0);

    public WebZoomerBase(BenchmarksActivity activity) {
        super(activity);
        // Keeps the smaller screen dimension so gesture coordinates do not depend on orientation;
        // a 1080 by 1920 display gives 1080 either way up.
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        if (dm.widthPixels < dm.heightPixels) {
            mMinHeightWidth = dm.widthPixels;
        } else {
            mMinHeightWidth = dm.heightPixels;
        }
    }

    @Override
    protected AutoWebView.ZoomMode getZoomMode() {
        return AutoWebView.ZoomMode.ZOOM_EXTENDEDVIEWPORT_FAR;
    }

    /**
     * Removes all three self-reposting runnables from the queue before the parent's cleanup.
     */
    @Override
    protected void onDelete() {
        removeRunnableFromQueue(mZoomRunnable);
        removeRunnableFromQueue(mZoomMoveRunnable);
        removeRunnableFromQueue(mZoomDoubleTapRunnable);
        super.onDelete();
    }

    /**
     * Posts mZoomRunnable after PAUSE_BEFORE_ZOOMING; that runnable also waits for the content to
     * reach its height threshold before any gesture starts.
     */
    protected void startZoom(String url) {
        loadUrl(url);
        executeDelayed(PAUSE_BEFORE_ZOOMING, mZoomRunnable);
    }

    /**
     * Starts timing a gesture: records the start time, zeroes the frame counter, drops earlier
     * draw timestamps and turns on timestamp logging in onDraw.
     */
    protected void onZoomStarted() {
        mZoomStartTime = (new Date()).getTime();
        ((FrameCountingWebView)mWebView).resetDrawCounter();
        mDrawTime.clear();
        mEnableLogDrawTime = true;
    }

    protected void onZoomEnded() {
        // With no logged draw there is no end time, so nothing is recorded and logging stays on.
        if (0 == mDrawTime.size()) {
            return;
        }
        // The last logged draw marks the end, so the duration runs to the final frame rather than
        // to when the quiet period was noticed; start at 10000 ms and last draw at 10800 ms give
        // 0.8 seconds.
        double zoomStopTime = mDrawTime.get(mDrawTime.size() - 1);
        double zoomTime = (zoomStopTime - mZoomStartTime) / 1000.0;
        mZoomTimes.add(zoomTime);
        // Frames counted by onDraw since onZoomStarted reset the counter.
        double zoomFrames = (double)((FrameCountingWebView)mWebView).getDrawCounter() / 1.0;
        mZoomFrames.add(zoomFrames);
        mEnableLogDrawTime = false;
    }

    /**
     * Turns the per-zoom samples into raw results and two scores, then reports completion; empty
     * or mismatched lists, or an out-of-range sample, fail the benchmark with code 12 instead.
     */
    protected void onZoomingFinished() {
        if (mZoomTimes.size() != mZoomFrames.size() || mZoomTimes.isEmpty()) {
            html5BenchFailed(12, "Incongruence in FPS Measurement");
            return;
        }

        // Give last zoom time a chance to sync.
        try {
            // Blocks the calling thread for 100 ms; an interrupt only ends the wait early.
            Thread.sleep(100);
        } catch (InterruptedException e) {
        }

        double fps = 0.0;
        for (int i = 0; i < mZoomTimes.size(); ++i) {
            double delta = mZoomTimes.get(i);
            double frames = mZoomFrames.get(i);
            // Rejects zooms shorter than about a millisecond or with no frame, which would give a
            // huge or zero rate.
            if (delta <= 0.001 || frames < 1) {
                // Something is wrong - probably a timing error.
                html5BenchFailed(12, "Numbers out of range");
                return;
            }
            // Per-zoom frame rate: 40 frames over 0.8 seconds gives 50, which is added to the
            // running sum.
            double time = frames / delta;
            fps += time;
            mResult.setRawData("time" + i, delta);
            mResult.setRawData("frames" + i, frames);
            mResult.setRawData("fps" + i, time);
        }

        double averageFPS = fps / mZoomTimes.size();
        // Caps the mean at SCORE_MSE_CEILING: per-zoom rates of 50 and 80 average to 65, which is
        // stored as 60.
        if (averageFPS > SCORE_MSE_CEILING) {
            averageFPS = SCORE_MSE_CEILING;
        }
        mResult.setRawData("fps", averageFPS);

        double mseSum = 0.0;
        for (int i = 0; i < mMseList.size(); ++i) {
            mseSum += mMseList.get(i);
            mResult.setRawData("MSE" + i, mMseList.get(i));
        }

        // Mean of the smoothness values, one per completed zoom.
        double averageMse = mseSum / mMseList.size();
        double smoothFactor = mFpsCounter.getSmoothFactor(averageFPS);
        // Percentage of the ceiling left after the weighted smoothness value: average 10 with
        // factor 1.5 gives (60 - 15) / 60 * 100 = 75; a product above 60 would go negative and is
        // clamped to 0.
        double smoothScore = ((SCORE_MSE_CEILING - averageMse * smoothFactor) / SCORE_MSE_CEILING) * 100;
        if (smoothScore < 0) {
            smoothScore = 0;
        }

        // Adds the durations of the first and last zoom; with DEFAULT_NUM_REPEAT at 8 these are
        // iterations 0 and 7, both double taps, since 0 % 4 is 0 and 7 % 4 is 3.
        double totalTime = mZoomTimes.get(mZoomTimes.size() - 1) + mZoomTimes.get(0);
        // A total of 0.5 seconds gives (1.85 - 0.5) / 1.85 * 110, about 80.3; totals of 1.85 or
        // more score 0, and totals under about 0.17 exceed 100 and are clamped.
        double speedScore = ((MIN_SPEED_REQUIRED - totalTime) / MIN_SPEED_REQUIRED) * 110;
        if (speedScore > 100) {
            speedScore = 100;
        } else if (speedScore < 0) {
            speedScore = 0;
        }

        mResult.setRawData("SmoothAvgMSE", averageMse);
        mResult.setRawData("SmoothFactor", smoothFactor);
        mResult.setRawData("SmoothScore", smoothScore);
        mResult.setRawData("Speed", totalTime);
        mResult.setRawData("SpeedScore", speedScore);

        // Each failure path above returns before this, so a run ends either in html5BenchFailed or
        // here.
        html5BenchEnded();
    }

    @Override
    public void onWebPageFinished(WebView view, String url) {
        // Installs a new picture listener each time a page finishes loading.
        mWebView.setPictureListener(new StartAfterGettingThePicture());
    }

    @Override
    protected AutoWebView createAutoWebView(Context context) {
        // The casts to FrameCountingWebView in onZoomStarted and onZoomEnded require mWebView to
        // be this type of view.
        return new FrameCountingWebView(context);
    }

    /**
     * Counts every onDraw call and, while logging is on, timestamps it into the outer mDrawTime;
     * these are the timing code's only rendering inputs.
     */
    private class FrameCountingWebView extends AutoWebView {
        private int mDrawCounter = 0;

        public FrameCountingWebView(Context context) {
            super(context);
        }

        public void resetDrawCounter() {
            mDrawCounter = 0;
        }

        public long getDrawCounter() {
            return mDrawCounter;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            ++mDrawCounter;
            super.onDraw(canvas);
            // The timestamp is taken after super.onDraw returns, so it marks the end of drawing
            // the frame.
            if (mEnableLogDrawTime) {
                double drawTime = (double)System.currentTimeMillis();
                mDrawTime.add(drawTime);
            }
        }
    }

    /**
     * Sets mStarted on the first new picture; later pictures leave it unchanged.
     */
    private class StartAfterGettingThePicture implements WebView.PictureListener {
        private boolean mStarted = false;

        @Override
        public void onNewPicture(WebView view, Picture picture) {
            if (!mStarted) {
                mStarted = true;
            }
        }
    }

    /**
     * True once more than freezeTimeMs has passed since the last logged draw, e.g. last draw at
     * 5000 ms, now 6600 ms, threshold 1500. False while nothing has been drawn, so a gesture that
     * has not yet drawn a frame keeps mZoomRunnable waiting.
     */
    private boolean isFrameDrawFreeze(int freezeTimeMs) {
        if (0 == mDrawTime.size()) {
            return false;
        }
        double currentTime = (new Date()).getTime();
        double lastDrawtime = mDrawTime.get(mDrawTime.size() - 1);
        return (currentTime - lastDrawtime) > freezeTimeMs;
    }

    /**
     * Runs one pinch step each time: sends a two-pointer move at the current positions, steps the
     * Y values by ZOOM_MOVE_STEP, then either lifts the fingers or reposts itself after
     * ZOOM_MOVE_DELAY.
     */
    @SuppressWarnings("deprecation")
    private Runnable mZoomMoveRunnable = new Runnable() {
        @Override
        public void run() {
            if (null == mWebView) {
                Logger.apierror("WebZoomerBase: runnable called with no webview");
                return;
            }

            MotionEvent.PointerCoords[] mPointerCoord = new MotionEvent.PointerCoords[2];
            mPointerCoord[0] = new MotionEvent.PointerCoords();
            mPointerCoord[0].pressure = 1.0f;
            mPointerCoord[0].size = 1.0f;
            mPointerCoord[0].x = mMoveX0;
            mPointerCoord[0].y = mMoveY0;
            mPointerCoord[1] = new MotionEvent.PointerCoords();
            mPointerCoord[1].pressure = 1.0f;
            mPointerCoord[1].size = 1.0f;
            mPointerCoord[1].x = mMoveX1;
            mPointerCoord[1].y = mMoveY1;

            long upTime = SystemClock.uptimeMillis();

            final int mCurrentApiVersion = android.os.Build.VERSION.SDK_INT;
            // API 14 and up use the PointerProperties overload, API 9 to 13 the pointer-id
            // overload; below 9 no move is sent.
            if (mCurrentApiVersion >= 14) {
                MotionEvent.PointerProperties[] mPointerProperty = new MotionEvent.PointerProperties[2];
                mPointerProperty[0] = new MotionEvent.PointerProperties();
                mPointerProperty[0].id = 0;
                mPointerProperty[1] = new MotionEvent.PointerProperties();
                mPointerProperty[1].id = 1;
                MotionEvent event = MotionEvent.obtain(upTime, upTime,
                        MotionEvent.ACTION_MOVE,
                                2, mPointerProperty, mPointerCoord, 0, 0,
                                1.0f, 1.0f, 4098, 0, 0, 0);
                mWebView.dispatchTouchEvent(event);
            } else if (mCurrentApiVersion >= 9) {
                int[] pointId = { 0, 1 };
                MotionEvent event = MotionEvent.obtain(upTime, upTime,
                        MotionEvent.ACTION_MOVE,
                                2, pointId, mPointerCoord, 0, 1.0f,
                                1.0f, 4098, 0, 0, 0);
                mWebView.dispatchTouchEvent(event);
            }

            // Zooming in moves pointer 0 up and pointer 1 down, spreading them; zooming out brings
            // them together.
            if (mZoomIn) {
                mMoveY0 -= ZOOM_MOVE_STEP;
                mMoveY1 += ZOOM_MOVE_STEP;
            } else {
                mMoveY0 += ZOOM_MOVE_STEP;
                mMoveY1 -= ZOOM_MOVE_STEP;
            }
            // With 1080 pixels the bound is 67: a pinch in starts moves at y 468 and stops after
            // 81 runs at 63; a pinch out starts with a gap of 936 shrinking by 10 per run and
            // stops after 87 runs.
            if ((mZoomIn && mMoveY0 <= mMinHeightWidth / 16)
                || (!mZoomIn && mMoveY1 - mMoveY0 <= mMinHeightWidth / 16)) {
                // Finish Move Finger.
                if (mCurrentApiVersion >= 14) {
                    MotionEvent.PointerProperties[] mPointerProperty = new MotionEvent.PointerProperties[2];
                    mPointerProperty[0] = new MotionEvent.PointerProperties();
                    mPointerProperty[0].id = 0;
                    mPointerProperty[1] = new MotionEvent.PointerProperties();
                    mPointerProperty[1].id = 1;
                    MotionEvent up = MotionEvent.obtain(upTime, upTime,
                            MotionEvent.ACTION_POINTER_UP,
                                 2, mPointerProperty, mPointerCoord, 0, 0,
                                 1.0f, 1.0f, 4098, 0, 0, 0);
                    mWebView.dispatchTouchEvent(up);
                } else if (mCurrentApiVersion >= 9) {
                    int[] pointId = { 0, 1 };
                    MotionEvent up = MotionEvent.obtain(upTime, upTime,
                            MotionEvent.ACTION_POINTER_UP,
                                2, pointId, mPointerCoord, 0, 1.0f,
                                1.0f, 4098, 0, 0, 0);
                    mWebView.dispatchTouchEvent(up);
                }
                // The final ACTION_UP at pointer 1's last position ends the touch sequence begun
                // by ACTION_DOWN in the pinch setup method.
                MotionEvent event0 = MotionEvent.obtain(upTime, upTime,
                        MotionEvent.ACTION_UP, mPointerCoord[1].x, mPointerCoord[1].y,
                        1.0f, 1.0f, 0, 1.0f, 1.0f, 4098, 0);
                mWebView.dispatchTouchEvent(event0);
                // Also drops any queued copy; this branch does not repost, so the pinch ends here.
                removeRunnableFromQueue(mZoomMoveRunnable);
            } else {
                executeDelayed(ZOOM_MOVE_DELAY, mZoomMoveRunnable);
            }
        }
    };

    /**
     * Sends a double tap over four runs ZOOM_EVENT_DELAY apart, all at the same point; the fifth
     * run resets and stops the chain.
     */
    private Runnable mZoomDoubleTapRunnable = new Runnable() {
        // X and Y are recomputed from mMinHeightWidth at the start of each double tap.
        private int X = mMinHeightWidth / 2;
        private int Y = X;
        private int mIteration = 0;
        private MotionEvent event;

        @Override
        public void run() {
            if (null == mWebView) {
                Logger.apierror("WebZoomerBase: runnable called with no webview");
                return;
            }
            // Restarting the zoom timing here means the measured zoom begins after the taps are
            // delivered, not when mZoomRunnable first called onZoomStarted.
            if (mIteration >= 4) {
                mIteration = 0;
                removeRunnableFromQueue(mZoomDoubleTapRunnable);
                onZoomStarted();
                return;
            }

            if (mIteration == 0) {
                // With mMinHeightWidth at 1080 the taps land at (540, 540).
                X = mMinHeightWidth / 2;
                Y = X;
            }
            long upTime = SystemClock.uptimeMillis();
            // Runs 0 and 2 press, runs 1 and 3 release.
            int mEventID = (mIteration == 0 || mIteration == 2) ?
                            MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP;
            event = MotionEvent.obtain(upTime, upTime, mEventID, X, Y,
                    1.0f, 1.0f, 0, 1.0f, 1.0f, 4098, 0);
            mWebView.dispatchTouchEvent(event);
            mIteration++;
            executeDelayed(ZOOM_EVENT_DELAY, mZoomDoubleTapRunnable);
        }
    };

    /**
     * Main polling loop that sequences the zooms; it reposts itself until DEFAULT_NUM_REPEAT zooms
     * have completed.
     */
    private Runnable mZoomRunnable = new Runnable() {
        private int mIteration = 0;
        // API level read once, when the runnable is created.
        int mCurrentApiVersion = android.os.Build.VERSION.SDK_INT;

        @Override
        public void run() {
            if (null == mWebView) {
                Logger.apierror("WebZoomerBase: runnable called with no webview");
                return;
            }

            if (mIteration >= DEFAULT_NUM_REPEAT) {
                onZoomingFinished();
                removeRunnableFromQueue(mZoomRunnable);
                return;
            }

            // Content height scaled to the current zoom; under 1000 the page counts as not laid
            // out and is rechecked every PAUSE_BETWEEN_LAYOUT_CHECKS. For example, 800 at scale
            // 1.5 gives 1200 and passes.
            int contentHeight = Math.round(mWebView.getContentHeight() * mWebView.getScale());
            if (contentHeight < 1000) {
                executeDelayed(PAUSE_BETWEEN_LAYOUT_CHECKS, mZoomRunnable);
                return;
            }

            // mZoomStarted lets only one gesture start per iteration; later polls just wait for it
            // to go quiet.
            if (!mZoomStarted) {
                onZoomStarted();
                // mIteration % 4 picks the gesture: 0 and 3 double tap, 1 pinches in, 2 pinches
                // out, with double taps below API 9. Eight iterations run that cycle twice.
                if (mIteration % 4 == 0) {
                    removeRunnableFromQueue(mZoomDoubleTapRunnable);
                    executeDelayed(ZOOM_MOVE_DELAY, mZoomDoubleTapRunnable);
                } else if (mIteration % 4 == 1) {
                    if (mCurrentApiVersion >= 9) {
                        simulateEventPinchZoomIn();
                    } else {
                        removeRunnableFromQueue(mZoomDoubleTapRunnable);
                        executeDelayed(ZOOM_MOVE_DELAY, mZoomDoubleTapRunnable);
                    }
                } else if (mIteration % 4 == 2) {
                    if (mCurrentApiVersion >= 9) {
                        simulateEventPinchZoomOut();
                    } else {
                        removeRunnableFromQueue(mZoomDoubleTapRunnable);
                        executeDelayed(ZOOM_MOVE_DELAY, mZoomDoubleTapRunnable);
                    }
                } else {
                    removeRunnableFromQueue(mZoomDoubleTapRunnable);
                    executeDelayed(ZOOM_MOVE_DELAY, mZoomDoubleTapRunnable);
                }
                mZoomStarted = true;
            }

            // The smoothness value must be taken before mDrawTime is cleared; incrementing
            // mIteration with mZoomStarted false lets the next poll start the next gesture.
            if (isFrameDrawFreeze(QUIET_TIME_NO_RENDERING)) {
                onZoomEnded();
                mZoomStarted = false;
                double theMse = mFpsCounter.getSmoothMse(mDrawTime);
                mMseList.add(theMse);
                mDrawTime.clear();
                ++mIteration;
            }

            executeDelayed(PAUSE_BETWEEN_QUIET_CHECK, mZoomRunnable);
        }
    };

    /**
     * Puts two fingers down close together near the middle and hands off to mZoomMoveRunnable to
     * spread them. With 1080 pixels both are at x 67, at y 473 and 607, and moves begin at 468 and
     * 612.
     */
    @SuppressWarnings("deprecation")
    private void simulateEventPinchZoomIn() {
        int moveEdgeWidthUp = mMinHeightWidth / 16;
        int moveEdgeWidthDown = (mMinHeightWidth / 2)  + mMinHeightWidth / 16;
        int startHeight = (mMinHeightWidth / 2) - mMinHeightWidth / 16;
        MotionEvent.PointerCoords[] mPointerCoord = new MotionEvent.PointerCoords[2];
        mPointerCoord[0] = new MotionEvent.PointerCoords();
        mPointerCoord[0].pressure = 1.0f;
        mPointerCoord[0].size = 1.0f;
        mPointerCoord[0].x = moveEdgeWidthUp;
        mPointerCoord[0].y = startHeight;
        mPointerCoord[1] = new MotionEvent.PointerCoords();
        mPointerCoord[1].pressure = 1.0f;
        mPointerCoord[1].size = 1.0f;
        mPointerCoord[1].x = moveEdgeWidthUp;
        mPointerCoord[1].y = moveEdgeWidthDown;

        long upTime = SystemClock.uptimeMillis();
        final int mCurrentApiVersion = android.os.Build.VERSION.SDK_INT;
        // One finger goes down alone, then the second joins with ACTION_POINTER_DOWN for pointer
        // index 1.
        MotionEvent event0 = MotionEvent.obtain(upTime, upTime, MotionEvent.ACTION_DOWN,
                moveEdgeWidthUp, startHeight, 1.0f, 1.0f, 0, 1.0f, 1.0f, 4098, 0);
        mWebView.dispatchTouchEvent(event0);
        if (mCurrentApiVersion >= 14) {
            MotionEvent.PointerProperties[] mPointerProperty = new MotionEvent.PointerProperties[2];
            mPointerProperty[0] = new MotionEvent.PointerProperties();
            mPointerProperty[0].id = 0;
            mPointerProperty[1] = new MotionEvent.PointerProperties();
            mPointerProperty[1].id = 1;
            MotionEvent event = MotionEvent.obtain(upTime, upTime,
                 MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                               2, mPointerProperty, mPointerCoord, 0, 0,
                               1.0f, 1.0f, 4098, 0, 0, 0);
            mWebView.dispatchTouchEvent(event);
        } else if (mCurrentApiVersion >= 9) {
            int[] pointId = { 0, 1 };
            MotionEvent event1 = MotionEvent.obtain(upTime, upTime,
                    MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                                  2, pointId, mPointerCoord, 0, 1.0f,
                                  1.0f, 4098, 0, 0, 0);
            mWebView.dispatchTouchEvent(event1);
        }

        mZoomIn = true;
        mMoveX0 = moveEdgeWidthUp;
        mMoveX1 = moveEdgeWidthUp;
        // The first move is one step past the start, since the down events already used the start
        // positions.
        mMoveY0 = startHeight - ZOOM_MOVE_STEP;
        mMoveY1 = moveEdgeWidthDown + ZOOM_MOVE_STEP;
        removeRunnableFromQueue(mZoomMoveRunnable);
        executeDelayed(ZOOM_MOVE_DELAY, mZoomMoveRunnable);
    }

    /**
     * Fingers start far apart and mZoomMoveRunnable brings them together. With 1080 pixels both
     * are at x 540, at y 67 and 1013, and moves begin at 72 and 1008.
     */
    @SuppressWarnings("deprecation")
    private void simulateEventPinchZoomOut() {
        int moveEdgeWidthUp = mMinHeightWidth / 2;
        int moveEdgeWidthDown = mMinHeightWidth - mMinHeightWidth / 16;
        int startHeight = mMinHeightWidth / 16;
        MotionEvent.PointerCoords[] mPointerCoord = new MotionEvent.PointerCoords[2];
        mPointerCoord[0] = new MotionEvent.PointerCoords();
        mPointerCoord[0].pressure = 1.0f;
        mPointerCoord[0].size = 1.0f;
        mPointerCoord[0].x = moveEdgeWidthUp;
        mPointerCoord[0].y = startHeight;
        mPointerCoord[1] = new MotionEvent.PointerCoords();
        mPointerCoord[1].pressure = 1.0f;
        mPointerCoord[1].size = 1.0f;
        mPointerCoord[1].x = moveEdgeWidthUp;
        mPointerCoord[1].y = moveEdgeWidthDown;

        long upTime = SystemClock.uptimeMillis();

        final int mCurrentApiVersion = android.os.Build.VERSION.SDK_INT;
        MotionEvent event0 = MotionEvent.obtain(upTime, upTime, MotionEvent.ACTION_DOWN,
                moveEdgeWidthUp, startHeight, 1.0f, 1.0f, 0, 1.0f, 1.0f, 4098, 0);
        mWebView.dispatchTouchEvent(event0);
        if (mCurrentApiVersion >= 14) {
            MotionEvent.PointerProperties[] mPointerProperty = new MotionEvent.PointerProperties[2];
            mPointerProperty[0] = new MotionEvent.PointerProperties();
            mPointerProperty[0].id = 0;
            mPointerProperty[1] = new MotionEvent.PointerProperties();
            mPointerProperty[1].id = 1;
            MotionEvent event = MotionEvent.obtain(upTime, upTime,
                 MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                               2, mPointerProperty, mPointerCoord, 0, 0,
                               1.0f, 1.0f, 4098, 0, 0, 0);
            mWebView.dispatchTouchEvent(event);
        } else if (mCurrentApiVersion >= 9) {
            int[] pointId = { 0, 1 };
            MotionEvent event1 = MotionEvent.obtain(upTime, upTime,
                    MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                                  2, pointId, mPointerCoord, 0, 1.0f,
                                  1.0f, 4098, 0, 0, 0);
            mWebView.dispatchTouchEvent(event1);
        }

        mZoomIn = false;
        mMoveX0 = moveEdgeWidthUp;
        mMoveX1 = moveEdgeWidthUp;
        mMoveY0 = startHeight + ZOOM_MOVE_STEP;
        mMoveY1 = moveEdgeWidthDown - ZOOM_MOVE_STEP;
        removeRunnableFromQueue(mZoomMoveRunnable);
        executeDelayed(ZOOM_MOVE_DELAY, mZoomMoveRunnable);
    }

}
