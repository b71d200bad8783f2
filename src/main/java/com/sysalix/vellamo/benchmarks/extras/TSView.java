package com.sysalix.vellamo.benchmarks.extras;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.skunkworks.utils.Statistics;
import com.sysalix.skunkworks.utils.Statistics.Stats;
import com.sysalix.vellamo.R;

import java.util.ArrayList;

/**
 * 
 * This class draws a custom view that allows to draw a dense set of points on the screen. Touch
 * events are recorded with their timestamps, so timing statistics can be computed and passed
 * to the client.
 * 
 */

public class TSView extends View {
    private static final int DEFAULT_TIMEOUT_NS = 1000000000;
    private static final int DEFAULT_SAMPLE_HEADDROP = 5; // Ignore the first samples due to anomalies
    private TouchResponseViewClient mClient; // Monitor activity who expects results
    // Test parameters
    private static final int DEFAULT_SAMPLE_SIZE = 100;
    private static final double SIGMAS_TO_ZERO = 2.0; // Distance from Zero in sigma units for...
    // ...normal distribution assumption to be considered valid
    private static final int DEFAULT_AUTOACCEPT_RUNS = 4;
    private Rect mRect = new Rect();
    private Paint mGridPaint = new Paint();
    private Paint mPointPaint;
    private Paint mPointPaintPress;
    private Paint mPointPaintMove;
    private Paint mPointPaintRelease;
    private Paint mHistoricalPaint;
    private Bitmap mStarBitmap;
    private Bitmap mCursorBitmap;
    private ArrayList<Record> mRecordList, mRecordListTotal;
    private ArrayList<Record> mPreviousRecordsList, mPreviousRecordsListTotal;
    private boolean mWarnSingleOn;
    private int mTouchEventsCount;
    private int mTotalEventsCount; // Similar to mTouchEventsCount except the first one isn't counted.
    private long mTouchSecondSampleLatency;
    private int mTouchUniqueCount; // Touch events accounted per lap
    private int mTouchDuplicateEventsCount; // Touch events accounted per lap, hit after decimation
    private int mTouchSkippedCount; // Touch events dropped out due to event decimation
    private float mLastX;
    private float mLastY;
    private int mLastType;
    private long mLastTime;
    private int mForceAcceptanceCounter;
    private boolean mFreeDrawModeOn;
    private boolean mDemoModeOn;
    private int mDemoIndex;
    // Initial State
    private int mStateSamples;
    private boolean mStateAutoValidate;
    private boolean mStateInducePaint;
    private boolean mStateHeavyPaint;
    private boolean mStateInvertedLineDisplay;
    private static final boolean DEBUG_TSVIEW = false;
    
    public void setClient(TouchResponseViewClient client) {
        mClient = client;
    }
    
    public TSView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Drawing items to visualize touch points in this extra benchmark
        mGridPaint.setColor(0xff20e040);
        mGridPaint.setStyle(Paint.Style.STROKE);        
        mPointPaint = new Paint();
        mPointPaint.setColor(0xffffffff);
        mPointPaintPress = new Paint();
        mPointPaintPress.setColor(0xffffff00);
        mPointPaintMove = new Paint();
        mPointPaintMove.setColor(0xff00ff00);
        mPointPaintRelease = new Paint();
        mPointPaintRelease.setColor(0xffff0000);
        mHistoricalPaint = new Paint();
        mHistoricalPaint.setColor(0xff00ff00);
        mStarBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.extras_ts_star);
        mCursorBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.extras_ts_hand);
        mRecordList = new ArrayList<Record>();
        mRecordListTotal = new ArrayList<Record>();
        mPreviousRecordsList = new ArrayList<Record>();
        mPreviousRecordsListTotal = new ArrayList<Record>();
        mWarnSingleOn = true;
        mFreeDrawModeOn = false;
        mDemoModeOn = false;
        mDemoIndex = 0;
        // Initial State
        mStateSamples = DEFAULT_SAMPLE_SIZE;
        mStateAutoValidate = true;
        mStateInducePaint = true;
        mStateHeavyPaint = false;
        mStateInvertedLineDisplay = false;
        // Initial reset
        clearTouchSession(true);
    }
    
    /**
     * This applies the new test parameters and always starts a fresh lap. clearHistory decides
     * whether earlier accepted points are kept for display and replay.
     */
    public void setTestState(int samples, boolean checkValidity, boolean inducePaint,
            boolean heavyPaint, boolean clearHistory, boolean invertedLineDisplay) {
        mStateSamples = samples;
        mStateAutoValidate = checkValidity;
        mStateInducePaint = inducePaint;
        mStateHeavyPaint = heavyPaint;
        mStateInvertedLineDisplay = invertedLineDisplay;
        clearTouchSession(clearHistory);
        this.invalidate();
    }
    
    public void setDemoMode() {
        mFreeDrawModeOn = false;
        mDemoModeOn = true;
        mDemoIndex = 0;
        // Only the lap is cleared, so the history collected by earlier runs remains available for
        // replay.
        clearTouchLap();
        this.invalidate();
    }
    
    public void setFreeDrawMode() {
        mDemoModeOn = false;
        mFreeDrawModeOn = true;
        mStateInvertedLineDisplay = false;
        clearTouchSession(true);
        this.invalidate();
    }
    
    private void clearTouchSession(boolean clearHistory) {
        clearTouchLap();
        if (clearHistory) {
            mPreviousRecordsList.clear();
            mPreviousRecordsListTotal.clear();
        }
        mForceAcceptanceCounter = DEFAULT_AUTOACCEPT_RUNS;
    }
    
    private void clearTouchLap() {
        mTouchEventsCount = 0;
        mTotalEventsCount = 0;
        mTouchDuplicateEventsCount = 0;
        mTouchUniqueCount = 0;
        mTouchSkippedCount = 0;
        mLastType = -1;
        mLastX = -1;
        mLastY = -1;
        mLastTime = -1;
        mTouchSecondSampleLatency = 0;
        mRecordList.clear();
        mRecordListTotal.clear();
    }
    
    private void moveCurrentRecordsToHistorical(boolean merge){
        // Move data selection to historical display, optionally keeping the previous history.
        if (!merge) { 
            mPreviousRecordsList.clear();
            mPreviousRecordsListTotal.clear();
        }
        mPreviousRecordsList.addAll(mRecordList);
        mRecordList.clear();
        mPreviousRecordsListTotal.addAll(mRecordListTotal);
        mRecordListTotal.clear();
    }

    /**
     * Records touch events, including the historical points of move events, and once enough
     * samples are collected computes the statistics and passes them to the client.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final long NS_PER_MS_FACTOR = 1000000L;
        long absTimeCrNs = System.nanoTime();
        @SuppressWarnings("unused") // Just here for reference
        long uptime = SystemClock.uptimeMillis();
        // If in Demo mode, ignore addition of new data (as it is already done).
        // If a test is not set, also do not count it.
        if (mDemoModeOn || (mClient == null && !mFreeDrawModeOn)) {
            // Ignore touches at this point.
            return false;
        }
        boolean result = true;
        mTouchEventsCount++;
        int a = event.getActionMasked();
        int index = event.getActionIndex();
        int num = event.getPointerCount();
        float x = event.getX();
        float y = event.getY();
        int historySize = event.getHistorySize();
        if (num != 1 && mWarnSingleOn) {
            // Say loud that multiple touch points interfere with general statistics.
            Logger.userMessagePassive("Note: please use just one touch point.",
                    getContext());
            mWarnSingleOn = false;
        }
        // Skip events that repeat the previous event's type and position.
        if (mLastType != a || mLastX != x ||
                mLastY != y) {
            mLastType = a;
            mLastX = x;
            mLastY = y;
        } else {
            mTouchDuplicateEventsCount++;
            return false;
        }
        // This is read before this event's record is added, so touchStarted fires only on a down
        // that opens an empty lap.
        boolean firstRecordInTest = mRecordList.isEmpty(); // Catch up for the upcoming addition
        // Otherwise add it to proper list, including its time offset in the struct.
        long touchEventTime = event.getEventTime(); // In ms
        mTouchUniqueCount++;
        Record currentRecord = new Record();
        currentRecord.x = x;
        currentRecord.y = y;
        // Redraw only when painting is induced or in free-draw mode.
        boolean previewMovement = mStateInducePaint || mFreeDrawModeOn;
        switch (a) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_POINTER_DOWN:
            if (firstRecordInTest && mClient != null) {
                mClient.touchStarted();
            }
            // mTotalEventsCount acts as a small state flag. It is 0 before any down, 1 after the
            // first down, and 2 once the second sample's latency has been captured. This ensures
            // mTouchSecondSampleLatency is set once per lap.
            if (mTotalEventsCount == 0) {
                mTotalEventsCount = 1;
            }
            break;
        case MotionEvent.ACTION_POINTER_UP:
        case MotionEvent.ACTION_UP:
            // If just lifting finger, the lap is cleared without a redraw
            if (mFreeDrawModeOn) {
                previewMovement = false;
                // In free-draw mode, lifting the finger drops the current stroke right away, so
                // each stroke starts from empty.
                clearTouchLap();
            }
            break;
        case MotionEvent.ACTION_MOVE:
            // Historical points accumulated in the move event are recorded in the total list.
            if (historySize > 0) {
                long timeInHistoricalItem = -1; // To be set in loop.
                // 1) Fill up time stamps just for historical points
                for (int i = 0; i < historySize; i++) {
                    Record auxRecord = new Record();
                    auxRecord.x = event.getHistoricalX(i);
                    auxRecord.y = event.getHistoricalY(i);
                    // getHistoricalEventTime is in milliseconds on the uptime base. Scaling it to
                    // nanoseconds keeps mRecordListTotal on one unit, though not on the nanoTime
                    // base used in mRecordList. So the two lists are never compared against each
                    // other.
                    auxRecord.absTimeNs = event.getHistoricalEventTime(i) * NS_PER_MS_FACTOR;
                    timeInHistoricalItem = event.getHistoricalEventTime(i);
                    // Check time, was the second user sample (discrete, non-artificial) in test?
                    if (mTotalEventsCount == 1) {
                        // This computes the difference with respect to the previous touch event.
                        // Note: this is the DELTA between two samples.
                        mTouchSecondSampleLatency = timeInHistoricalItem - mLastTime;
                        mTotalEventsCount++;
                    }
                    mLastTime = timeInHistoricalItem;
                    // Add only time for non-resampled calculation
                    mRecordListTotal.add(auxRecord);
                }
                // Add info for the embedded item as well
                Record auxRecord = new Record();
                auxRecord.x = event.getX();
                auxRecord.y = event.getY();
                auxRecord.absTimeNs = event.getEventTime() * NS_PER_MS_FACTOR;
                mRecordListTotal.add(auxRecord);
                // Latest entry of the main list uses the system time of this call
                Record latestRecord = new Record();
                latestRecord.x = auxRecord.x;
                latestRecord.y = auxRecord.y;
                latestRecord.absTimeNs = absTimeCrNs;
                mRecordList.add(latestRecord);
            } else {
                // Simple version, taken from the ACTION_MOVE event
                Record auxRecord = new Record();
                auxRecord.x = event.getX();
                auxRecord.y = event.getY();
                touchEventTime = event.getEventTime();
                auxRecord.absTimeNs = touchEventTime * NS_PER_MS_FACTOR;
                mRecordListTotal.add(auxRecord);
                Record latestRecord = new Record();
                latestRecord.x = auxRecord.x;
                latestRecord.y = auxRecord.y;
                latestRecord.absTimeNs = absTimeCrNs;
                mRecordList.add(latestRecord);
                // Check time, was the second user sample (discrete, non-artificial) in test?
                if (mTotalEventsCount == 1) {
                    // This computes the difference with respect to the previous touch event.
                    // Note: this is the DELTA between two samples.
                    mTouchSecondSampleLatency = touchEventTime - mLastTime;
                    mTotalEventsCount++;
                }
                mLastTime = touchEventTime;
            }
            // Points batched into a move event count as skipped because only the newest one
            // reaches mRecordList. For example, three historical points add 3.
            mTouchSkippedCount += historySize;
            break;
        }
        // Move events already handled their times above
        if (a != MotionEvent.ACTION_MOVE) {
            mLastTime = touchEventTime;
            Record totalRecord = new Record();
            totalRecord.x = currentRecord.x;
            totalRecord.y = currentRecord.y;
            totalRecord.absTimeNs = touchEventTime * NS_PER_MS_FACTOR;
            mRecordListTotal.add(totalRecord);
            currentRecord.absTimeNs = absTimeCrNs;
            mRecordList.add(currentRecord);
        }
        if (previewMovement) {
            invalidate();
        }
        // Free-draw mode only collects points for display. It never times out, validates or
        // reports.
        if (mFreeDrawModeOn) {
            // Well, take this activity out of control logic.
            return result;
        }
        // If there has been too long of a hiccup, clear all particulars and start anew (after purge).
        int currentCount = mRecordList.size();
        // The lap is processed only once it holds mStateSamples records beyond the
        // DEFAULT_SAMPLE_HEADDROP dropped ones. With the default of 100, that is at the 105th
        // record. An ACTION_UP below that count throws the partial lap away.
        if (currentCount < mStateSamples + DEFAULT_SAMPLE_HEADDROP) {
            boolean restartSessionRequired = false;
            if (a == MotionEvent.ACTION_UP) {
                restartSessionRequired = true;
            } else {
                // Just check for timeouts for now
                if (currentCount > 2) {
                    // The timeout uses mRecordList times, which come from System.nanoTime() when
                    // the event is handled, not from event timestamps. A gap of more than one
                    // second (DEFAULT_TIMEOUT_NS) between handled events restarts the lap. The
                    // check needs at least three records, so the first delta after a restart is
                    // never tested.
                    long lastDeltaTime =  absTimeCrNs -
                            mRecordList.get(currentCount - 2).absTimeNs;
                    if (lastDeltaTime > DEFAULT_TIMEOUT_NS) {
                        restartSessionRequired = true;
                    }
                }
            }
            if (restartSessionRequired) {
                clearTouchLap();
            }
        } else {
            // Enough samples, go for processing now.
            processStatisticsOnRecordsAndCounters();
        }
        return result;
    }
    
    private void processStatisticsOnRecordsAndCounters() {
        int size = mRecordList.size();
        int sizeTotal = mRecordListTotal.size();
        // Allocate array to compute time differences
        double[] tdiffs = new double[size - DEFAULT_SAMPLE_HEADDROP];
        double[] xyDiffs = new double[size - DEFAULT_SAMPLE_HEADDROP];
        double[] tdiffs_total = new double[sizeTotal - DEFAULT_SAMPLE_HEADDROP];
        int i = 0;
        // The last dropped sample is the reference for the first deltas.
        Record oldRecord = mRecordList.get(DEFAULT_SAMPLE_HEADDROP - 1);
        Record oldRecord_all = mRecordListTotal.get(DEFAULT_SAMPLE_HEADDROP - 1);
        for (i = DEFAULT_SAMPLE_HEADDROP; i < size; i++) {
            Record currRecord = mRecordList.get(i);
            double tDiffMs = (currRecord.absTimeNs - oldRecord.absTimeNs) / 1e6;
            double xyDiff = Math.sqrt(Math.pow(currRecord.x - oldRecord.x, 2)
                    + Math.pow(currRecord.y - oldRecord.y, 2));
            oldRecord = currRecord;
            tdiffs[i - DEFAULT_SAMPLE_HEADDROP] = tDiffMs;
            xyDiffs[i - DEFAULT_SAMPLE_HEADDROP] = xyDiff;
        }
        for (i = DEFAULT_SAMPLE_HEADDROP; i < sizeTotal; i++) {
            Record currRecord = mRecordListTotal.get(i);
            double tDiffMs = (currRecord.absTimeNs - oldRecord_all.absTimeNs) / 1e6;
            oldRecord_all = currRecord;
            tdiffs_total[i - DEFAULT_SAMPLE_HEADDROP] = tDiffMs;
        }
        // Compute and finish by returning results
        Stats tdiffStats = Statistics.computeStatistics(tdiffs);
        Stats xyDiffStats = Statistics.computeStatistics(xyDiffs);
        Stats tdiffStatsWithRepetitions = Statistics.computeStatistics(tdiffs_total);
        // Check validation of data coming from the averages
        boolean recordIsValid = !mStateAutoValidate;
        // The check is skipped when any mean or deviation is at or below 1e-3, which avoids
        // dividing by a near-zero stdDev. Such a run then stays invalid unless auto-validation is
        // off.
        if (!recordIsValid && tdiffStats.stdDev > 1e-3 && tdiffStats.mean > 1e-3
                && xyDiffStats.stdDev > 1e-3 && xyDiffStats.mean > 1e-3) {
            // Relevant measures
            double tMeanSigma = tdiffStats.mean / tdiffStats.stdDev;
            if (tMeanSigma >= SIGMAS_TO_ZERO) {
                recordIsValid = true;
            }
        }
        if (!recordIsValid) {
            // Accept anyway after too many invalid runs.
            mForceAcceptanceCounter--;
            if (mForceAcceptanceCounter <= 0) {
               recordIsValid = true; 
            }
        }
        if (!recordIsValid) {
            // mClient is dereferenced here and below. This is reached only outside free-draw mode,
            // and onTouchEvent already returns early there when mClient is null.
            mClient.touchDataInvalidAndLooping();
        } else {
            // Pass control to the client
            double skippedRecords = mTouchSkippedCount;
            double totalRepeatedRecords = mTouchDuplicateEventsCount;
            double totalRecords = mTouchUniqueCount;
            long latencyMsOfSecondSample = mTouchSecondSampleLatency; 
            moveCurrentRecordsToHistorical(false);
            mClient.touchDataAvailable(tdiffStats, tdiffStatsWithRepetitions, xyDiffStats, 
                    skippedRecords, totalRepeatedRecords, 
                    totalRecords, latencyMsOfSecondSample);
        }
        clearTouchLap();
    }
    
    /**
     * Draws the grid, the historical and current touch points, the event type marker and,
     * outside free-draw mode, the optional artificial load and the demo replay.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        long timeStampMs = SystemClock.uptimeMillis();
        getDrawingRect(mRect);
        // Leave off the border pixels.
        mRect.right --;
        mRect.bottom --;
        int centerX = (mRect.left + mRect.right) / 2;
        int centerY = (mRect.top + mRect.bottom) / 2;
        mGridPaint.setColor(0xff052030);
        canvas.drawRect(mRect, mGridPaint);
        mGridPaint.setColor(0xff20e040);
        canvas.drawRect(mRect.left + 1, mRect.top + 1,
                mRect.right - 1, mRect.bottom - 1, mGridPaint);
        // Divisions
        mGridPaint.setColor(0xff209030);
        canvas.drawLine(mRect.left + 2, centerY, mRect.right - 1,
                centerY, mGridPaint);
        canvas.drawLine(centerX, mRect.top + 2, centerX, mRect.bottom - 1, mGridPaint);
        if (mFreeDrawModeOn) {
            // Draw a guide circle
            canvas.drawCircle(centerX, centerY, Math.min(2*centerX/3, 2*centerY/3), mGridPaint);
        }
        if (mStateInvertedLineDisplay) {
            canvas.drawLine(centerX + centerX / 2, centerY - 2 * centerY / 3, 
                    centerX + centerX / 2, centerY + 2 * centerY / 3, mGridPaint);
        }
        // Also provide for the historical list onto the view.
        for (Record record : mPreviousRecordsList) {
            canvas.drawPoint(record.x, record.y, mHistoricalPaint);
        }
        for (Record record : mRecordList) {
            // Mirror horizontally around the center when the inverted line display is on.
            int x = (int)(mStateInvertedLineDisplay ? (2 * centerX - record.x) : record.x);
            int y = (int)record.y;
            canvas.drawPoint(x, y, mPointPaint);
            canvas.drawPoint(x + 1, y, mPointPaint);
            canvas.drawPoint(x - 1, y, mPointPaint);
            canvas.drawPoint(x, y + 1, mPointPaint);
            canvas.drawPoint(x, y - 1, mPointPaint);
        }
        if (mLastType != -1) {
            final int DIVISOR = 10;
            int bracketWidth = mRect.width() - DIVISOR;
            // Use a modulo estimate, doesn't need to be granular. Once that is taken, draw bracket.
            int dim = DIVISOR * mTouchEventsCount;
            int modX = mRect.left + dim % bracketWidth;
            canvas.drawRect(modX, mRect.top + 1, 
                    modX + DIVISOR, mRect.top + DIVISOR + 1, 
                    (mLastType == MotionEvent.ACTION_MOVE) ? mPointPaintMove : 
                        (mLastType == MotionEvent.ACTION_DOWN) ? mPointPaintPress : mPointPaintRelease);
        }
        // Dumb workload section after main processing: artificial time load on the screen
        if (!mFreeDrawModeOn) {
            if (mStateHeavyPaint) {
                // Keep drawing stars at random positions for 10 to 14 ms.
                long finalMs = timeStampMs + Math.round(10 + 4 * (Math.random() + Math.random()) / 2);
                while (SystemClock.uptimeMillis() < finalMs) {
                    canvas.drawBitmap(mStarBitmap,
                            (int) (Math.random() * (this.getWidth() - mStarBitmap.getWidth())),
                            (int) (Math.random() * (this.getHeight() - mStarBitmap.getHeight())), 
                            null);
                }
            }
            if (mDemoModeOn) {
                if (mPreviousRecordsList.isEmpty()) {
                    Logger.warn("TouchResponseView: Replay with empty history.");
                } else {
                    // The index wraps to restart the replay, and it also covers history shrinking
                    // between frames.
                    if (mDemoIndex >= mPreviousRecordsList.size()) {
                        mDemoIndex = 0;
                    }
                    Record r = mPreviousRecordsList.get(mDemoIndex++);
                    canvas.drawBitmap(mCursorBitmap, r.x - 9f, r.y - 9f, null);
                    canvas.drawPoint(r.x, r.y, mPointPaint);
                    // Invalidating from onDraw keeps the replay advancing one recorded point per
                    // frame for as long as demo mode is on.
                    invalidate();
                }
            }
        }
    }
    
    /**
     * Internal class to handle lists of records 
     */
    private class Record {
        public float x, y;
        public long absTimeNs;
    }
    
    public interface TouchResponseViewClient {
        public void touchDataAvailable(Stats statsTimes, Stats statsTimesTotal, Stats statsPositions,
                double skippedRecords, double totalRepeatedRecords,
                double totalRecords, long latencyMsOfTheSecondSample); 
        public void touchStarted();
        public void touchDataInvalidAndLooping();
    }
}
