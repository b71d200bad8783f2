/*
 * Hosts HTML5 benchmarks inside a runner view, with a header (progress bar, label, close control)
 * stacked above the benchmark's own view. The parent is told the runner is plugged only after the
 * header animations finish. After that, loadBenchmarkAsync binds one benchmark and registers this
 * runner as its callbacks, and runBenchmarkAsync creates it and adds its view. The benchmark's end
 * or failure is forwarded to the parent, and unloadAndDeleteBenchmark detaches the view and
 * deletes the benchmark, emptying the slot for the next load.
 */
package com.sysalix.vellamo.benchmarks;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sysalix.skunkworks.ui.AniUtils;
import com.sysalix.skunkworks.ui.UiUtils;
import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.skunkworks.utils.NetworkStatus;
import com.sysalix.vellamo.R;
import com.sysalix.vellamo.benchmarks.html5.AbstractHTML5Benchmark;
import com.sysalix.vellamo.shared.VellamoInfo;

/**
 * The RunnerView for the HTML5 benchmarks.
 */
@SuppressLint("ViewConstructor")
public class RunnerHTML5 extends RunnerView implements
        View.OnClickListener, AbstractBenchmark.Callbacks {

    /**
     * Header heights in dip. onMeasure converts them to pixels and clamps the measured header
     * height into the range 96 to 192 dip.
     */
    private static final int HEADER_HEIGHT_DIP = 96;
    /**
     * Twice the base height, so the header is clamped to at most 192 dip.
     */
    private static final int HEADER_MAX_HEIGHT_DIP = HEADER_HEIGHT_DIP * 2;
    private final View mHeader;
    private final ProgressBar mHeaderProgress;
    private final TextView mHeaderText;
    /**
     * Header height in pixels, set by onMeasure and read by onLayout; it stays 0 until the first
     * measure pass.
     */
    private int mHeaderHeight;
    /**
     * Added by runBenchmarkAsync and removed in unloadAndDeleteBenchmark; null means no benchmark
     * view is on screen.
     */
    private View mBenchmarkView;
    /**
     * Holds at most one benchmark at a time: loadBenchmarkAsync asserts it is null, and
     * unloadAndDeleteBenchmark resets it.
     */
    private AbstractHTML5Benchmark mHtml5Benchmark;

    public RunnerHTML5(Context c, int numberOfRunners, RunnerView.Callbacks cbacks) {
        super(c, numberOfRunners, cbacks);
        UiUtils.removeBackground(this);

        // Header
        mHeader = inflate(c, R.layout.html5_header, null);
        addView(mHeader);
        mHeaderProgress = (ProgressBar) mHeader.findViewById(R.id.html5_header_progress);
        mHeaderText = (TextView) mHeader.findViewById(R.id.html5_header_text);
        mHeaderHeight = 0;

        // Header is clickable
        TextView tv = (TextView) mHeader.findViewById(R.id.html5_header_close);
        // Tapping the close label reaches onClick, which asks the parent to stop.
        tv.setOnClickListener(this);
    }

    @Override
    public boolean supports(AbstractBenchmark benchmark) {
        return (benchmark instanceof AbstractHTML5Benchmark);
    }

    @Override
    public void plugAsync() {
        // Hide Surfer Dude, slide in the Header
        final View surferDude = mHeader.findViewById(R.id.html5_header_surferdude);
        surferDude.setVisibility(View.INVISIBLE);
        // The two animations are chained: the surfer view animates only when the header animation
        // ends. The plugged notice is sent only when the surfer animation ends, so the parent
        // waits for both.
        AniUtils.animateInDip(mHeader, 0.0f, -HEADER_HEIGHT_DIP, 300, 0, true, new AniUtils.AniCallbacks() {
            @Override
            public void onEnd() {
                // Slide in Surfer Dude & notify
                AniUtils.animateInDip(surferDude, HEADER_HEIGHT_DIP, 0.0f, 200, 0, true, new AniUtils.AniCallbacks() {
                    @Override
                    public void onEnd() {
                        RunnerView.Callbacks cbacks = getCallbacks();
                        if (cbacks != null) {
                            cbacks.onRunnerViewPlugged();
                        }
                    }
                });
            }
        });
    }

    @Override
    public void unplugAsync() {
        // Slide out Surfer Dude
        final View surferDude = mHeader.findViewById(R.id.html5_header_surferdude);
        // The surfer view slides out over 400 ms while the whole runner fades over 600 ms. The
        // unplugged notice comes from the fade's end callback, after both have finished.
        AniUtils.animateOutDip(surferDude, HEADER_HEIGHT_DIP, 0.0f, 400, 0, null);

        // Fade out everything
        AniUtils.animateFadeOut(this, 600, mOnExitComplete);
    }

    private final AniUtils.AniCallbacks mOnExitComplete = new AniUtils.AniCallbacks() {
        @Override
        public void onEnd() {
            RunnerView.Callbacks cbacks = getCallbacks();
            if (cbacks != null) {
                cbacks.onRunnerViewUnplugged();
            }
        }
    };

    @Override
    public boolean loadBenchmarkAsync(AbstractBenchmark benchmark, int currentRun) {
        // A previous benchmark must have been unloaded first.
        Logger.apiAssert(mHtml5Benchmark == null);

        boolean ok = true;
        mHtml5Benchmark = (AbstractHTML5Benchmark) benchmark;

        if (!(benchmark instanceof AbstractHTML5Benchmark) || mHtml5Benchmark == null) {
            Logger.apierror("RunnerHTML5.loadBenchmarkAsync: benchmark of the wrong kind!");
            ok = false;
        } else {
            // Registering here is what routes onBenchmarkEnded and onBenchmarkFailed back to this
            // runner.
            mHtml5Benchmark.setCallbacks(this);
            // The run number and the benchmark's name are passed to refreshProgressAndLabel, which
            // updates the header's bar and text.
            mRunnerCurrentStep = currentRun;
            mRunnerLabel = mHtml5Benchmark.ID().getName();
            refreshProgressAndLabel(mHeaderProgress, mHeaderText);

            RunnerView.Callbacks cbacks = getCallbacks();
            if (cbacks != null) {
                cbacks.onBenchmarkLoaded();
            }
        }

        return ok;
    }

    @Override
    public boolean runBenchmarkAsync() {
        boolean ok = true;

        // Running without a prior load returns false. The two other branches both return true, but
        // the no-network branch creates no benchmark view.
        if (mHtml5Benchmark == null) {
            Logger.apierror("RunnerHTML5.runBenchmarkAsync: didn't load any benchmark!");
            ok = false;
        } else if (mHtml5Benchmark.ID().getRequiresNetwork()
                && !NetworkStatus.getIsConnected(getContext())
                && !VellamoInfo.getSettingsBenchmarksOverrideSafeguards(getContext())) {
            // The benchmark requires the network but there is none: fail it without creating it
            mHtml5Benchmark.perform_FailNoNetwork();
        } else {
            // tells the benchmark to start running; this generates its view
            mHtml5Benchmark.performCreate();

            // A leftover view is only logged; the reference is then replaced by the new
            // benchmark's view.
            if (mBenchmarkView != null) {
                Logger.apierror("RunnerHTML5.runBenchmarkAsync: view already set!");
            }

            mBenchmarkView = mHtml5Benchmark.getView();
            if (mBenchmarkView != null) {
                // Added after the header and sized to fill; its real bounds come from onMeasure
                // and onLayout.
                addView(mBenchmarkView, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            }
        }
        return ok;
    }

    @Override
    public void onBenchmarkEnded(BenchmarkResult localData) {
        // Observer
        mHtml5Benchmark.setCallbacks(null);

        // Notify parent
        RunnerView.Callbacks cbacks = getCallbacks();
        // Success and failure send the parent the same notice with the same benchmark. Callbacks
        // are detached first, so the benchmark reports nothing more to this runner.
        if (cbacks != null) {
            cbacks.onBenchmarkExecutionEnded(mHtml5Benchmark);
        }
    }

    @Override
    public void onBenchmarkFailed(int failId, String failDesc) {
        // Observer
        mHtml5Benchmark.setCallbacks(null);

        // Notify parent
        RunnerView.Callbacks cbacks = getCallbacks();
        if (cbacks != null) {
            cbacks.onBenchmarkExecutionEnded(mHtml5Benchmark);
        }
    }

    @Override
    public void aboutToQuitBenchmarking() {
    }

    @Override
    public void unloadAndDeleteBenchmark() {
        // Observer
        mHtml5Benchmark.setCallbacks(null);

        // Remove view
        if (mBenchmarkView != null) {
            // Animation and focus are cleared before removal so the view leaves the hierarchy
            // idle.
            mBenchmarkView.clearAnimation();
            mBenchmarkView.clearFocus();
            removeView(mBenchmarkView);
            mBenchmarkView = null;
            System.gc();
        }

        // Remove benchmark
        mHtml5Benchmark.doDelete();
        // Clearing the field lets the assert in the next loadBenchmarkAsync pass.
        mHtml5Benchmark = null;
    }

    @Override
    public void onClick(View v) {
        // Only the close control is handled; clicks from any other view are ignored.
        if (v.getId() == R.id.html5_header_close) {
            RunnerView.Callbacks cbacks = getCallbacks();
            if (cbacks != null) {
                cbacks.onRunnerViewRequestStop();
            }
            return;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Compute header height
        int hSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        // The header is measured with an unspecified height so its natural content height can be
        // read.
        mHeader.measure(widthMeasureSpec, hSpec);
        mHeaderHeight = mHeader.getMeasuredHeight();

        // Sanity
        final float density = getResources().getDisplayMetrics().density;
        // Example: at density 2.0 the header height is clamped to 192–384 px, so a header
        // measuring 150 px is raised to 192 px.
        final int maxHeightPx = (int) (HEADER_MAX_HEIGHT_DIP * density + 0.5f);
        final int minHeightPx = (int) (HEADER_HEIGHT_DIP * density + 0.5f);
        if ((mHeaderHeight > maxHeightPx)) {
            mHeaderHeight = maxHeightPx;
        } else if (mHeaderHeight < minHeightPx) {
            mHeaderHeight = minHeightPx;
        }

        // Compute benchmark view height
        if (mBenchmarkView != null) {
            hSpec = MeasureSpec.getSize(heightMeasureSpec);
            // Example: with a 1000 px height and a 192 px header, the benchmark view gets at most
            // 808 px. At 400 px or less the spec is 0, which is the UNSPECIFIED mode with size 0.
            if (hSpec > 400) {
                // Leave room for the header only if the overall height is big enough
                hSpec = MeasureSpec.makeMeasureSpec(hSpec - mHeaderHeight, MeasureSpec.AT_MOST);
            } else {
                // For very small view size, leave the height unspecified
                hSpec = 0;
            }

            mBenchmarkView.measure(widthMeasureSpec, hSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int t, int right, int bottom) {
        // Header layout
        mHeader.layout(left, t, right, t + mHeaderHeight);

        // HTML5 layout
        t += mHeaderHeight;
        if (mBenchmarkView != null) {
            // The benchmark view spans from the header's bottom edge to the runner's bottom,
            // whatever height it measured.
            mBenchmarkView.layout(left, t, right, bottom);
        }
    }
}
