/*
 * Runs the test page four times in a row, with the shared integer option set to 0, 1, 2 and 3, and
 * averages the four FPS results. onStart checks the environment and starts phase 0. Each stable
 * reading arrives in onGraphicalTestEnded, which stores it and calls nextTestPhase to start the
 * next phase or finish. The run fails if any phase measured under 1 FPS.
 */
package com.sysalix.vellamo.benchmarks.html5;

import com.sysalix.vellamo.R;
import com.sysalix.vellamo.benchmarks.AbstractBenchmark;
import com.sysalix.vellamo.benchmarks.BenchmarksActivity;
import com.sysalix.vellamo.shared.VCategory;

public class CanvasButterfly extends CanvasDrawingBase {
    public static AbstractBenchmark.Identity IDENTITY = new AbstractBenchmark.Identity() {
        @Override
        public String getName() {
            return "See The Sun Canvas";
        }

        @Override
        public VCategory getVCategory() {
            return VCategory.HTML5_RENDERING;
        }

        @Override
        public int getDescriptionString() {
            return R.string.bd_see_the_sun_canvas;
        }

        @Override
        public int getDescriptionImage() {
            return 0;
        }

        @Override
        public String getAssetFolder() {
            return "0001";
        }

        @Override
        public boolean getRequiresNetwork() {
            return false;
        }

        @Override
        public String getMorphAlgorithm() {
            return "100 * r.fps / 25";
        }
    };
    /**
     * Holds the current phase, 0 to 3; the value 4 means every phase is done.
     */
    private int mState;
    private double mSquaresFps;
    private double mMonoCircleFps;
    private double mColorCircleFps;
    private double mColorCircleAlphaFps;

    public CanvasButterfly(BenchmarksActivity activityContext) {
        super(activityContext);
    }

    @Override
    protected void onStart() {
        if (failIfEmulator(10) || failIfX86GBEmulator()) {
            return;
        }
        // A broken canvas implementation fails the run with a popup before any page is loaded.
        if (isCanvasImplBroken()) {
            mBenchmarksActivity.displayPassivePopup("Canvas Software Implementation is Broken on this device.");
            html5BenchFailed(12, "Broken HTML5 Canvas Implementation");
            return;
        }
        setWatchdog(80);
        disableWebViewHwAccel();
        mState = 0;
        nextTestPhase();
    }

    @Override
    protected void onGraphicalTestEnded(double fps) {
        // Rounds to two decimals, so 23.456 becomes 23.46. This override replaces the base class's
        // single-result ending.
        fps = Math.round(fps * 100.0d) / 100.0d;
        switch (mState) {
            case 0:
                mSquaresFps = fps;
                break;
            case 1:
                mMonoCircleFps = fps;
                break;
            case 2:
                mColorCircleFps = fps;
                break;
            case 3:
                mColorCircleAlphaFps = fps;
                break;
        }
        mState += 1;
        nextTestPhase();
    }

    /**
     * Only phase 0 loads the page. Later phases pass null, so the page is not reloaded; only the
     * option value changes and the FPS counter is re-armed with 30 samples.
     */
    private void nextTestPhase() {
        if (mState < 4) {
            mCanvasOptions.setInt(mState);
            startGraphicalFpsTest(mState == 0 ? unpackedAssetUrl("0001/index.html") : null, 30);
            return;
        }
        mResult.setRawData("fps1", mSquaresFps);
        mResult.setRawData("fps2", mMonoCircleFps);
        mResult.setRawData("fps3", mColorCircleFps);
        mResult.setRawData("fps4", mColorCircleAlphaFps);
        if ((mSquaresFps < 1.0) || (mMonoCircleFps < 1.0) || (mColorCircleFps < 1.0)
                || (mColorCircleAlphaFps < 1.0)) {
            html5BenchFailed(12, "Invalid FPS Measurement");
        } else {
            // Takes the plain mean of the four phases, so 20, 30, 40 and 50 give 35.
            double fps = (mSquaresFps + mMonoCircleFps + mColorCircleFps + mColorCircleAlphaFps) / 4.0;
            mResult.setRawData("fps", fps);
            html5BenchEnded();
        }
    }
}
