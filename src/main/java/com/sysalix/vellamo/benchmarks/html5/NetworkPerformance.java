/*
 * Measures how long a local page takes to load in a WebView while a local HTTP server is started
 * with different round-trip-time values, then turns the timings into scores. The State iterator
 * drives a fixed sequence: one load with no delay, then ten loads with the server restarted at
 * WWAN_RTT, then ten at WLAN_RTT. Each of the last two groups is a warmup, three cache-cleared
 * loads and three cached reloads, each reload preceded by a blank page. onStart starts the server
 * and fires mLoadThePageRunnable, which stamps mStartTime and loads a URL; onWebPageFinished
 * measures the elapsed time, files it by phase and scenario, advances State and schedules the next
 * load. When State reaches PHASE_STOPPED, calculateAndStoreStatistics reduces the four sample
 * lists to raw data, while CustomWebView paints a progress overlay driven by State's run count.
 */
package com.sysalix.vellamo.benchmarks.html5;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.webkit.WebView;

import com.sysalix.skunkworks.ui.AniUtils;
import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.skunkworks.utils.Statistics;
import com.sysalix.vellamo.R;
import com.sysalix.vellamo.benchmarks.AbstractBenchmark;
import com.sysalix.vellamo.benchmarks.BenchmarksActivity;
import com.sysalix.vellamo.shared.VCategory;

import java.util.ArrayList;

public class NetworkPerformance extends AbstractNetworkedBenchmark {

    // ********************* User cfg params
    private static final String ASSET_FOLDER = "pages"; // leave as is

    /**
     * Applied before every load except a cached reload that directly follows the blank page;
     * onWebPageFinished makes the choice.
     */
    private static final int INTER_PAGE_DELAY = 3000; // just pause between page refreshes
    /**
     * Used only when the next load is a cached reload, which means the load that just finished was
     * the blank page.
     */
    private static final int AFTER_BLANK_DELAY = 500; // small pause after the blank page

    // ********************* End user cfg params (MAKE SURE YOU KNOW WHAT YOU'RE DOING)

    private static final boolean DEBUG_TOAST = false;

    // GB and lower need special handling, see getRedirectedUrl()
    private static final boolean ON_GB_OR_LOWER = Build.VERSION.SDK_INT < 11;

    /**
     * getRequiresNetwork is false because every URL this benchmark loads points at the local HTTP
     * server on localhost.
     */
    public static AbstractBenchmark.Identity IDENTITY = new AbstractBenchmark.Identity() {
        @Override
        public String getName() { return "Load And Reload"; }

        @Override
        public VCategory getVCategory() { return VCategory.HTML5_NETWORKING; }

        @Override
        public int getDescriptionString() { return R.string.bd_website_load_performance; }

        @Override
        public int getDescriptionImage() { return 0; }

        @Override
        public String getAssetFolder() { return ASSET_FOLDER; }

        @Override
        public boolean getRequiresNetwork() { return false; }

        @Override
        public String getMorphAlgorithm() {
            // Weighted sum of the three result_* raw-data keys written at the end of
            // calculateAndStoreStatistics, each already multiplied by 100 there.
            return "2.40 * r.result_pl_time + 0.18 * r.result_mul_non_cached + 0.42 * r.result_mul_cached";
        }
    };


    // *********** Private members

    private long mStartTime;    // start of the current page load
    /**
     * Created fresh in onStart and shared by the load runnable, onWebPageFinished, storeResult and
     * CustomWebView.onDraw.
     */
    private State mState;
    /**
     * Each of the four lists collects three samples per full run: non-cached loads at iterations 1
     * to 3 of a phase and cached reloads at iterations 5, 7 and 9. Warmup, no-delay and blank-page
     * loads are never stored.
     */
    private ArrayList<Long> mPhaseWWANResultsNonCached = new ArrayList<Long>();
    private ArrayList<Long> mPhaseWWANResultsCached = new ArrayList<Long>();
    private ArrayList<Long> mPhaseWLANResultsNonCached = new ArrayList<Long>();
    private ArrayList<Long> mPhaseWLANResultsCached = new ArrayList<Long>();

    /**
     * Set in createAutoWebView and kept as its own type so State.next() can call setProgress on
     * it.
     */
    private CustomWebView mCustomWebView;

    // GB and lower load a different copy of the page
    private static final String getRedirectedUrl() {
        // On API level 11 and above the measured page is ot.html; below that the
        // ocean_times/index.html copy is loaded. Both go through getRedirectedPort.
        if (!ON_GB_OR_LOWER)
            return "http://localhost:" + getRedirectedPort() + "/ot.html";
        return  "http://localhost:" + getRedirectedPort() + "/ocean_times/index.html";
    }

    private static final String getRedirectedBlankUrl() {
        // The blank page goes through getHostPort, not getRedirectedPort like the measured page.
        return "http://localhost:" + getHostPort() + "/blank.html";
    }

    // *************************************************************************
    public NetworkPerformance(BenchmarksActivity activity) {
        super(activity);
    }

    @Override
    protected AutoWebView.ZoomMode getZoomMode() {
        return AutoWebView.ZoomMode.ZOOM_NARROWVIEWPORT_FAR;
    }

    @Override
    protected void onStart() {
        setWatchdog(120);

        mStartTime = 0;
        // A new State restarts the sequence at PHASE_NO_DELAY, iteration 0, scenario WARMUP.
        mState = new State();

        mWebView.setDefaultBackgroundTransparent(false);

        // The second argument 0 equals State.ZERO_RTT; State.next() later restarts the server with
        // WWAN_RTT and then WLAN_RTT. The first load runs at once, with no delay, and only if the
        // server started.
        if (startHttpServerOrFail(unpackedAssetLocalFile(ASSET_FOLDER), 0))
            mLoadThePageRunnable.run();
    }

    @Override
    protected void onDelete() {
        stopHttpServer();
        // Removing the runnable keeps a load already scheduled by executeDelayed from running
        // after the server has been stopped.
        removeRunnableFromQueue(mLoadThePageRunnable);
    }

    @Override
    protected AutoWebView createAutoWebView(Context context) {
        mCustomWebView = new CustomWebView(context);
        return mCustomWebView;
    }

    @Override
    public void onWebPageFinished(WebView webView, String url) {
        // Elapsed time since the runnable stamped mStartTime just before loadUrl. Blank-page and
        // warmup loads are timed as well, but storeResult drops them.
        long result = System.currentTimeMillis() - mStartTime;

        // GB and lower get a fixed per-phase offset on the measured time
        if (ON_GB_OR_LOWER) {
            // Offsets are added only below API level 11: 30 ms in the WLAN phase, 400 ms in the
            // WWAN phase and none in the no-delay phase.
            if (mState.getPhase() == State.PHASE_WLAN)
                result += 30;
            if (mState.getPhase() == State.PHASE_WWAN)
                result += 400;
        }

        // Must run before mState.next(), because storeResult files the sample by the phase and
        // scenario of the load that just finished. If next() returns false, because the server
        // could not be restarted for the next phase, nothing more is scheduled. Otherwise the
        // pause is 500 ms only when the new state is a cached reload, meaning the blank page just
        // finished; every other case waits 3000 ms.
        storeResult(result);

        // advance to next state
        if (!mState.next())
            Logger.warn("NetworkPerformance: couldn't advance to the next phase from " + mState);
        else if (!mState.isStopped()) {
            // reuse similar runnable as in onStart()
            if (mState.getScenario() == State.SCENARIO_CACHED && !mState.isInCachedBlankPage())
                executeDelayed(AFTER_BLANK_DELAY, mLoadThePageRunnable);
            else
                executeDelayed(INTER_PAGE_DELAY, mLoadThePageRunnable);
        } else {
            // Reached once, after next() moves from the last WLAN iteration to PHASE_STOPPED. A
            // false return, meaning an exception inside the score arithmetic, fails the run with
            // code 12.
            if (!calculateAndStoreStatistics())
                html5BenchFailed(12, "Number Conversion Error");
            else
                html5BenchEnded();
        }

        return;
    }

    @Override
    public void onWebPageError(WebView webView, int errorCode, String description, String failingUrl) {
        // this is catastrophic for this app
        Logger.wtf("ERROR: " + description + ": " + failingUrl);
        // Any load error ends the whole benchmark with failure code 30; no load is retried.
        html5BenchFailed(30, "Web Page Error");
    }

    /**
     * The pages send nothing the benchmark uses, so console output is only logged.
     */
    @Override
    public void onWebConsoleMessage(String message) {
        // No Javascript magic here.
        Logger.wtf("MESSAGE: " + message);
        return;
    }


    // ************************************************************************* ANALYSIS
    private void storeResult(long result) {
        // Only PHASE_WWAN and PHASE_WLAN samples are kept; the single no-delay load matches no
        // case and is discarded.
        switch (mState.getPhase()) {
            case State.PHASE_WWAN:
                // WARMUP matches neither branch, so the first load of each phase is dropped. In
                // the cached scenario the blank-page load is dropped too, leaving only the reload.
                if (mState.getScenario() == State.SCENARIO_NON_CACHED)
                    mPhaseWWANResultsNonCached.add(result);
                else if (mState.getScenario() == State.SCENARIO_CACHED &&
                        !mState.isInCachedBlankPage())
                    mPhaseWWANResultsCached.add(result);
                break;
            case State.PHASE_WLAN:
                if (mState.getScenario() == State.SCENARIO_NON_CACHED)
                    mPhaseWLANResultsNonCached.add(result);
                else if (mState.getScenario() == State.SCENARIO_CACHED &&
                        !mState.isInCachedBlankPage())
                    mPhaseWLANResultsCached.add(result);
                break;
        }
        return;
    }


    // Converts a list of longs to a double[]
    private static double[] arrayListToDoubleArray(ArrayList<Long> list) {
        // Unboxes each Long; an empty list yields an empty array.
        double[] dd = new double[list.size()];
        for (int i = 0; i < list.size(); i++)
            dd[i] = (double) list.get(i);
        return dd;
    }

    /**
     * Reduces each of the four sample lists to mean, standard deviation and median and stores them
     * as raw data. It then derives round-trip multipliers and three clamped scores, and returns
     * false only if the score block throws.
     */
    private boolean calculateAndStoreStatistics() {
        // The lrt_mul_* stats hold the WWAN samples (200 ms RTT) and the wlanLatency_* stats hold
        // the WLAN samples (15 ms RTT).
        Statistics.Stats lrt_mul_unc = Statistics.computeStatistics(arrayListToDoubleArray(mPhaseWWANResultsNonCached));
        mResult.setRawData("wwan_non_cached", lrt_mul_unc.mean);
        mResult.setRawData("wwan_non_cached_sd", lrt_mul_unc.stdDev);
        mResult.setRawData("wwan_non_cached_mdn", lrt_mul_unc.median);

        Statistics.Stats lrt_mul_cached = Statistics.computeStatistics(arrayListToDoubleArray(mPhaseWWANResultsCached));
        mResult.setRawData("wwan_cached", lrt_mul_cached.mean);
        mResult.setRawData("wwan_cached_sd", lrt_mul_cached.stdDev);
        mResult.setRawData("wwan_cached_mdn", lrt_mul_cached.median);

        Statistics.Stats wlanLatency_unc = Statistics.computeStatistics(arrayListToDoubleArray(mPhaseWLANResultsNonCached));
        mResult.setRawData("wlan_non_cached", wlanLatency_unc.mean);
        mResult.setRawData("wlan_non_cached_sd", wlanLatency_unc.stdDev);
        mResult.setRawData("wlan_non_cached_mdn", wlanLatency_unc.median);

        Statistics.Stats wlanLatency_cached = Statistics.computeStatistics(arrayListToDoubleArray(mPhaseWLANResultsCached));
        mResult.setRawData("wlan_cached", wlanLatency_cached.mean);
        mResult.setRawData("wlan_cached_sd", wlanLatency_cached.stdDev);
        mResult.setRawData("wlan_cached_mdn", wlanLatency_cached.median);

        // WWAN minus WLAN time, scaled by the RTT difference (200 - 15)
        double rt_mul_unc = (lrt_mul_unc.mean - wlanLatency_unc.mean) / 185.0;
        double rt_mul_cached = (lrt_mul_cached.mean - wlanLatency_cached.mean) / 185.0;

        // The same multiplier computed from medians, which the scores below use. Example: a WWAN
        // non-cached median of 3740 and a WLAN one of 1150 give (3740 - 1150) / 185 = 14.0.
        double mdn_rt_mul_unc = (lrt_mul_unc.median - wlanLatency_unc.median) / 185.0;
        double mdn_rt_mul_cached = (lrt_mul_cached.median - wlanLatency_cached.median) / 185.0;

        mResult.setRawData("rt_mul_non_cached", rt_mul_unc);
        mResult.setRawData("rt_mul_cached", rt_mul_cached);

        mResult.setRawData("mdn_rt_mul_non_cached", mdn_rt_mul_unc);
        mResult.setRawData("mdn_rt_mul_cached", mdn_rt_mul_cached);

        // Each median under 1000 ms reports its own failure with code 12. The method still
        // continues into the score arithmetic after these checks.
        final double jsTotalTime = 1000.0;
        if (lrt_mul_unc.median < jsTotalTime)
            html5BenchFailed(12, "wwan_no.median < jsTotalTime:" + lrt_mul_unc.median);
        if (lrt_mul_cached.median < jsTotalTime)
            html5BenchFailed(12, "wwan.median < jsTotalTime:" + lrt_mul_cached.median);
        if (wlanLatency_unc.median < jsTotalTime)
            html5BenchFailed(12, "wlan_no.median < jsTotalTime:" + wlanLatency_unc.median);
        if (wlanLatency_cached.median < jsTotalTime)
            html5BenchFailed(12, "wlan.median < jsTotalTime:" + wlanLatency_cached.median);

        double result_Time = 0;
        double result_mul_unc = 0;
        double result_mul_cached = 0;
        try {
            // Each term is numerator / (median - offset) and equals 1 when the median sits exactly
            // numerator ms above its offset. For example, a WLAN cached median of 1147.48 gives
            // 132.48 / 132.48 = 1, and four such medians give 4, stored as 400. Slower medians
            // shrink a term toward 0, and a median below its offset makes the term negative.
            result_Time = 132.48 / (wlanLatency_cached.median - 1015.0)
                    + 166.6368 / (wlanLatency_unc.median - 1150.0)
                    + 152.88440000000003 / (lrt_mul_cached.median - 1200.0)
                    + 615.0619999999999 / (lrt_mul_unc.median - 3000.0);
            // Both scores fall linearly as the median multiplier rises. A non-cached multiplier of
            // 10 gives 1.62 * 15 / 15 = 1.62 (stored as 162) and the score reaches 0 at 25. A
            // cached multiplier of 1 gives 2.66 * 3 / 3 = 2.66 (stored as 266) and the score
            // reaches 0 at 4.
            result_mul_unc = 1.62 * (25.0 - mdn_rt_mul_unc) / 15.0;
            result_mul_cached = 2.66 * (4.0 - mdn_rt_mul_cached) / 3.0;

            // Clamping keeps each score non-negative. For result_Time it applies to the sum, so
            // one negative term can still cancel positive ones.
            result_Time = Math.max(result_Time, 0);
            result_mul_unc = Math.max(result_mul_unc, 0);
            result_mul_cached = Math.max(result_mul_cached, 0);

            // Scaled by 100; these are the keys the morph algorithm string reads.
            mResult.setRawData("result_pl_time", 100 * result_Time);
            mResult.setRawData("result_mul_non_cached", 100 * result_mul_unc);
            mResult.setRawData("result_mul_cached", 100 * result_mul_cached);
        } catch (Exception e) {
            Logger.warn("NetworkPerformance: division by zero or some other bad thing.");
            return false;
        }
        return true;
    }


    // ************************************************************************* LOAD LOGIC

    private final Runnable mLoadThePageRunnable = new Runnable() {
        @Override
        public void run() {
            // Every branch stamps mStartTime right before loadUrl, so the timing in
            // onWebPageFinished covers the page load and not the scheduled pause.
            switch (mState.getPhase()) {
                case State.PHASE_NO_DELAY:
                    // Clearing the cache makes the single no-delay load fetch every resource from
                    // the server.
                    mWebView.clearCache(true);
                    mStartTime = System.currentTimeMillis();
                    loadUrl(getRedirectedUrl());
                    break;
                case State.PHASE_WWAN:
                case State.PHASE_WLAN:
                    // Warmup and non-cached loads clear the WebView cache first. The cached
                    // scenario instead alternates between the blank page and a reload of the
                    // measured page without clearing the cache.
                    if (mState.getScenario() == State.SCENARIO_NON_CACHED ||
                            mState.getScenario() == State.SCENARIO_WARMUP) {
                        mWebView.clearCache(true);
                        mStartTime = System.currentTimeMillis();
                        loadUrl(getRedirectedUrl());
                        break;
                    }
                    // True for the loads at iterations 4, 6 and 8; these are timed but storeResult
                    // does not keep them.
                    if (mState.isInCachedBlankPage()) {
                        mStartTime = System.currentTimeMillis();
                        loadUrl(getRedirectedBlankUrl());
                        break;
                    }

                    // cached scenario: reload the page without clearing the cache
                    mStartTime = System.currentTimeMillis();
                    loadUrl(getRedirectedUrl());
                    break;

                default:
                    // Reached only if the runnable runs in a phase that schedules no load, such as
                    // PHASE_STOPPED.
                    Logger.apierror("NetworkPerformance: shouldn't be here.");
                    break;
            }
        }
    };


    // ************************************************************************* MISC

    // like an iterator pattern
    class State {
        static final int WWAN_ITERS = 10;
        static final int WLAN_ITERS = 10;
        static final int NO_DELAY_ITERS = 1;
        /**
         * next() is called once per finished page: 1 in the no-delay phase plus 10 in each of the
         * other two, giving 21. That is why passing mTotalRuns / ITERS_COUNT takes the progress
         * overlay to exactly 1.0.
         */
        static final int ITERS_COUNT = WWAN_ITERS + WLAN_ITERS + NO_DELAY_ITERS;
        /**
         * Iteration 0 of a phase is warmup, iterations 1 to NON_CACHED_ITERS - 1 (1 to 3) are
         * non-cached, and 4 to 9 alternate between the blank page and a cached reload.
         */
        static final int NON_CACHED_ITERS = 4;

        static final int ZERO_RTT = 0;
        /**
         * Passed to startHttpServerOrFail when a phase starts; their difference of 185 is the
         * divisor of the multipliers in calculateAndStoreStatistics.
         */
        static final int WWAN_RTT = 200;
        static final int WLAN_RTT = 15;

        static final int PHASE_NO_DELAY = 0;
        static final int PHASE_WWAN = 1;
        static final int PHASE_WLAN = 2;
        static final int PHASE_B2BACK = 3;
        static final int PHASE_STOPPED = 4;

        static final int SCENARIO_WARMUP = 0;
        static final int SCENARIO_NON_CACHED = 1;
        static final int SCENARIO_CACHED = 2;

        /**
         * mTotalRuns counts next() calls that returned true and feeds the progress bar, while
         * mIters restarts at 0 on each phase change.
         */
        private int mTotalRuns = 0; // total over all phases
        private int mIters = 0;
        private int mPhase = PHASE_NO_DELAY;
        private int mScenario = SCENARIO_WARMUP;
        /**
         * True when the next load in the cached scenario is the blank page.
         */
        private boolean mBlank = false;

        int getRuns() {
            return mTotalRuns;
        }

        int getmIters() {
            return mIters;
        }

        int getPhase() {
            return mPhase;
        }

        int getScenario() {
            return mScenario;
        }

        boolean isInCachedBlankPage() {
            return mBlank;
        }

        /**
         * Sets the phase, scenario and blank flag for the next load and returns true. It returns
         * false if the HTTP server cannot be restarted with the next phase's RTT, and in that case
         * mTotalRuns is not advanced.
         */
        boolean next() {
            boolean ok = false;

            switch (mPhase) {
                case PHASE_NO_DELAY:
                    // mIters is 0 when this phase starts, so the single no-delay load moves
                    // straight to WWAN with a warmup scenario. The server is stopped and restarted
                    // so later loads get WWAN_RTT.
                    if (mIters == 0) {
                        mPhase = PHASE_WWAN;
                        mIters = 0;
                        mScenario = SCENARIO_WARMUP;

                        stopHttpServer();
                        if (!startHttpServerOrFail(unpackedAssetLocalFile(ASSET_FOLDER), WWAN_RTT))
                            return ok;
                    } else
                        mIters++;
                    break;
                case PHASE_WWAN:
                    // After the load at iteration 9 the phase switches to WLAN with the server
                    // restarted at WLAN_RTT. mBlank is already false, because the call at
                    // iteration 8 cleared it.
                    if (mIters == (WWAN_ITERS - 1)) // last iteration
                    {
                        mPhase = PHASE_WLAN;
                        mIters = 0;
                        mScenario = SCENARIO_WARMUP;

                        stopHttpServer();
                        if (!startHttpServerOrFail(unpackedAssetLocalFile(ASSET_FOLDER), WLAN_RTT))
                            return ok;
                    }
                    // first iteration is warmup
                    else {
                        // else these are the real iterations
                        if (mIters < NON_CACHED_ITERS - 1) {
                            mScenario = SCENARIO_NON_CACHED;
                            mBlank = false;
                        } else {
                            mScenario = SCENARIO_CACHED;
                            // Worked sequence: the call with mIters 3 sets the flag, so iteration
                            // 4 loads the blank page. Calls at 4, 6 and 8 clear it and calls at 5
                            // and 7 set it, giving cached reloads at iterations 5, 7 and 9.
                            if ((mIters + 1) % 2 == 0)
                                // next load is the blank page
                                mBlank = true;
                            else
                                // next load reloads the cached page
                                mBlank = false;
                        }
                        mIters++;
                    }
                    break;
                case PHASE_WLAN:
                    // The last WLAN load moves to PHASE_STOPPED. mScenario stays CACHED, which
                    // onWebPageFinished no longer looks at once isStopped() is true.
                    if (mIters == (WLAN_ITERS - 1)) // last iteration
                    {
                        mPhase = PHASE_STOPPED;
                        mIters = 0;
                        break;
                    }
                    // first iteration is warmup
                    else {
                        // else these are the real iterations
                        if (mIters < NON_CACHED_ITERS - 1) {
                            mScenario = SCENARIO_NON_CACHED;
                            mBlank = false;
                        } else {
                            mScenario = SCENARIO_CACHED;
                            if ((mIters + 1) % 2 == 0)
                                // next load is the blank page
                                mBlank = true;
                            else
                                // next load reloads the cached page
                                mBlank = false;
                        }
                    }
                    // Unlike the WWAN case the increment sits outside the else, but the
                    // last-iteration branch breaks first, so both phases count the same way.
                    mIters++;
                    break;
                default:
                    Logger.apierror("NetworkPerformance: unhandled state switch");
                    break;
            }

            // Also runs after the default case, but not when a server restart returned early.
            mTotalRuns++;
            // Null only if createAutoWebView has not run yet.
            if (mCustomWebView != null)
                mCustomWebView.setProgress(mTotalRuns, ITERS_COUNT);

            return true;
        }

        boolean isStopped() {
            return mPhase == PHASE_STOPPED;
        }

        @Override
        public String toString() {
            String phase = "?";
            switch (mPhase) {
                case PHASE_NO_DELAY:
                    phase = "NO_DELAY";
                    break;
                case PHASE_WWAN:
                    phase = "WWAN";
                    break;
                case PHASE_WLAN:
                    phase = "WLAN";
                    break;
                case PHASE_B2BACK:
                    phase = "B2BACK";
                    break;
                case PHASE_STOPPED:
                    phase = "STOPPED";
                    break;
            }

            String substate = "?";
            switch (mScenario) {
                case SCENARIO_WARMUP:
                    substate = "WARMUP";
                    break;
                case SCENARIO_NON_CACHED:
                    substate = "NON_CACHED";
                    break;
                case SCENARIO_CACHED:
                    substate = "CACHED";
                    break;
            }
            // Used in the warning that onWebPageFinished logs when next() returns false.
            return "Phase:" + phase + " Iter:" + mIters + " Scenario:" + substate + " Run:" + mTotalRuns;
        }
    }

    /**
     * Draws the page, then overlays a background bitmap with a 14-cell progress bar near its
     * top-left corner.
     */
    private class CustomWebView extends AutoWebView {

        private final Bitmap mBmpBack;
        private final Bitmap mBmpProgressBlank;
        private final Bitmap mBmpProgressFill;
        private final int mProgressRef;
        private final int[] mProgressPos;
        private final int mProgressCount;

        private int mLastPhase = State.PHASE_STOPPED;
        /**
         * Starts just above 0 so the first cell is drawn filled before any run completes (0.01 > 0
         * / 14).
         */
        private double mProgress = 0.01;

        private static final int DRAW_BOX_MARGIN = 8;
        private final Paint mBmpPaint;

        public CustomWebView(Context context) {
            super(context);

            Resources res = context.getResources();
            // BitmapFactory.decodeResource returns null when a resource cannot be decoded; onDraw
            // checks for that and stops drawing.
            mBmpBack = BitmapFactory.decodeResource(res, R.drawable.b_netperformance_bg);

            mBmpProgressBlank = BitmapFactory.decodeResource(res, R.drawable.b_netperformance_pblank);
            mBmpProgressFill = BitmapFactory.decodeResource(res, R.drawable.b_netperformance_pfill);

            // assume bitmap coords for a 240dp back bitmap
            mProgressPos = new int[]{5, 20, 35, 50, 65, 80, 95, 135, 150, 165, 180, 195, 210, 225};
            // mProgressPos values are x positions in a 240-wide reference, and onDraw scales them
            // by the real bitmap width divided by this value.
            mProgressRef = 240;
            mProgressCount = mProgressPos.length;

            mBmpPaint = new Paint();
            mBmpPaint.setColor(0xE8062839);
        }

        /**
         * Maps the run count onto 0.01 to 1.0. After 11 of 21 runs: 0.01 + 0.99 * 11 / 21 ≈ 0.529,
         * which fills cells 0 to 7, since 7 / 14 = 0.5 < 0.529 < 8 / 14.
         */
        void setProgress(int totalRuns, int itersCount) {
            if (itersCount > 0)
                mProgress = 0.01 + 0.99 * totalRuns / itersCount;
            else
                mProgress = 0;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The page is drawn first so the overlay paints on top of it.
            super.onDraw(canvas);

            if (mState != null && mState.mPhase != mLastPhase) {
                mLastPhase = mState.mPhase;
            }

            // Draw the background
            int drawTop = (int) (AniUtils.DP_TO_PIXEL * DRAW_BOX_MARGIN + 0.5);
            // An 8 dp margin converted to pixels and rounded by adding 0.5 before truncation.
            int drawLeft = (int) (AniUtils.DP_TO_PIXEL * DRAW_BOX_MARGIN + 0.5);

            if (mBmpBack == null)
                return;

            canvas.drawBitmap(mBmpBack, drawLeft, drawTop, null);

            // custom progress bar
            int offset = 0;
            int backWidth = mBmpBack.getWidth();

            if (mBmpProgressBlank == null || mBmpProgressFill == null)
                return;

            for (int i = 0; i < mProgressCount; i++) {
                // Example: a 480-pixel-wide background puts position 135 at 480 * 135 / 240 = 270
                // pixels, plus the left margin.
                offset = (int) (backWidth * (double) mProgressPos[i] / mProgressRef);
                offset += drawLeft;
                // and hardcode
                int offsetV = (int) (5 * AniUtils.DP_TO_PIXEL);

                // Cell i fills once mProgress passes i / 14, so the last cell (13 / 14 ≈ 0.93)
                // fills at run 20 of 21.
                boolean filled = (mProgress > ((double) i / (double) (mProgressCount)));
                canvas.drawBitmap(filled ? mBmpProgressFill : mBmpProgressBlank, offset,
                        offsetV + drawTop, null);
            }
        }

    }
}
