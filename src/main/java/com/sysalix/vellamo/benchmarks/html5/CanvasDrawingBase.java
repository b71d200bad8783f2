/*
 * Provides a shared base for canvas FPS benchmarks. A subclass calls startGraphicalFpsTest, the
 * web view's FPS counter reports back through onFpsIsStable, and that value is forwarded to
 * onGraphicalTestEnded, which by default records one fps value. CanvasOptions holds an integer
 * that subclasses set before each test and that is exposed to the page's JavaScript.
 */
package com.sysalix.vellamo.benchmarks.html5;

import com.sysalix.vellamo.benchmarks.BenchmarksActivity;

public abstract class CanvasDrawingBase extends AbstractHTML5Benchmark implements AutoWebView.FpsCounterCallback {
    protected class CanvasOptions implements AutoJavascriptCallback {
        private int mIntParam = 0;

        public void setInt(int value) {
            mIntParam = value;
        }

        public int getInt() {
            return mIntParam;
        }
    }

    protected CanvasOptions mCanvasOptions = new CanvasOptions();
    private boolean mCanvasOptionsAdded = false;

    public CanvasDrawingBase(BenchmarksActivity activityContext) {
        super(activityContext);
    }

    @Override
    protected AutoWebView.ZoomMode getZoomMode() {
        return AutoWebView.ZoomMode.ZOOM_ONE_TO_ONE;
    }

    /**
     * In the default ending, a reading below 1 FPS counts as a failure; subclasses may override
     * this to chain several measurements.
     */
    protected void onGraphicalTestEnded(double fps) {
        if (fps < 1.0) {
            html5BenchFailed(12, "Can not measure FPS");
        } else {
            mResult.setRawData("fps", fps);
            html5BenchEnded();
        }
    }

    /**
     * A null url keeps the current page, so a measurement can be rerun on an already loaded page.
     * maxSamples is passed to the counter before it is enabled.
     */
    protected void startGraphicalFpsTest(String url, int maxSamples) {
        if (!mCanvasOptionsAdded) {
            // Just in time add the options interface to javascript, then it is available in all
            // contexts, since the callback is only registered once.
            addObjectToJsWindow(mCanvasOptions, "vellamoCanvas");
            mCanvasOptionsAdded = true;
        }
        if (url != null) {
            loadUrl(url);
        }
        mWebView.setFpsDefaultSamples(maxSamples);
        mWebView.setFpsCounterEnabled(true);
        mWebView.setFpsCounterCallback(this);
    }

    @Override
    public void onFpsIsStable(double fpsValue) {
        onGraphicalTestEnded(fpsValue);
    }
}
