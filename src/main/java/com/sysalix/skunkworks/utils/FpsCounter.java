/*
 * Measures frames per second from a ring buffer of tick timestamps and reports when that rate has
 * settled; it also computes how evenly spaced a list of draw times is. Each tickAndGet stores the
 * current time in the next slot and divides the buffer size by the time elapsed since the value it
 * overwrote, which is the tick from mTicksSize calls earlier. getIsStable consumes the stable flag
 * and restarts the countdown.
 */
package com.sysalix.skunkworks.utils;

import java.util.List;

public class FpsCounter {

    /**
     * Circular buffer of tick times; 0 marks a slot that has not been filled yet.
     */
    private final long[] mTicks;
    private final int mTicksSize;
    private int mTickIndex;
    private double mLastFps;
    private int mStabilityCounter;
    private boolean mIsStable;
    private long mPrevMs;

    /**
     * The number of samples to tick old ones and get the fps from the difference. Has to be > 0
     */
    public FpsCounter(final int samples) {
        mTicksSize = samples;
        mTicks = new long[mTicksSize];
        clear();
    }

    public void clear() {
        for (int i = 0; i < mTicksSize; i++) {
            mTicks[i] = 0;
        }
        // Starts at -1 so that the first tick advances to slot 0.
        mTickIndex = -1;
        mLastFps = 0;
        mStabilityCounter = mTicksSize;
        mIsStable = false;
    }

    /**
     * Example: with 10 samples, a tick at 5000 ms that overwrites 4000 ms gives 1000 * 10 / 1000 =
     * 10 fps. The result is 0 until the buffer has wrapped once, or when the clock went backwards.
     */
    public double tickAndGet() {
        long millis = System.currentTimeMillis();
        mTickIndex++;
        if (mTickIndex >= mTicksSize) {
            mTickIndex = 0;
        }

        mPrevMs = mTicks[mTickIndex];
        mTicks[mTickIndex] = millis;
        if (mPrevMs <= 0 || millis < mPrevMs) {
            mLastFps = 0;
        } else {
            long deltaMs = millis - mPrevMs;
            mLastFps = 1000 * ((double) mTicksSize / deltaMs);
            // The counter becomes stable after mTicksSize valid readings following a clear or
            // reset.
            if (mStabilityCounter > 0) {
                // give it mTicksSize ticks to avoid artifacts due to initialization and startup
                mStabilityCounter--;
                if (mStabilityCounter == 0) {
                    mIsStable = true;
                }
            }
        }

        return mLastFps;
    }

    public double getLast() {
        return mLastFps;
    }

    /**
     * Returns true once per stable period and then resets the countdown, so the next true needs
     * another mTicksSize valid ticks.
     */
    public boolean getIsStable() {
        boolean wasStable = false;
        if (mIsStable) {
            wasStable = true;
            mStabilityCounter = mTicksSize;
            mIsStable = false;
        }
        return wasStable;
    }

    /**
     * Standard deviation of the gaps between consecutive times; for example, times 0, 10, 30 give
     * gaps 10 and 20, an average of 15, a variance of 25 and a result of 5. Fewer than two times
     * give 0.
     */
    public double getSmoothMse(final List<Double> drawTimes) {
        double re;
        final int timeCount = drawTimes.size();
        if (timeCount <= 1) {
            re = 0;
        } else {

            double[] drawGaps = new double[timeCount - 1];
            double time = drawTimes.get(0);
            double prevTime;
            double allTime = 0;
            for (int i = 1; i < timeCount; i++) {
                prevTime = time;
                time = drawTimes.get(i);
                double difference = (time - prevTime);
                drawGaps[i - 1] = difference;
                allTime += difference;
            }

            double avg = allTime / (timeCount - 1);
            double mse = 0;

            final int count = drawGaps.length;
            for (int i = 0; i < count; i++) {
                mse += (drawGaps[i] - avg) * (drawGaps[i] - avg);
            }

            mse = mse / count;
            re = Math.sqrt(mse);

        }
        return re;
    }

    /**
     * Ratio to 60 fps; for example, 30 fps gives 0.5.
     */
    public double getSmoothFactor(double fps) {
        return fps / 60.0;
    }

}
