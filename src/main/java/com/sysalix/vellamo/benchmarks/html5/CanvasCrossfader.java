/*
 * Loads a local canvas page at one-to-one zoom and waits for the page to send back one text
 * message holding its score. onJSMessage pulls the number out of that message, stores it as xps
 * and ends the benchmark, or fails the benchmark if parsing throws.
 */
package com.sysalix.vellamo.benchmarks.html5;

import com.sysalix.vellamo.R;
import com.sysalix.vellamo.benchmarks.AbstractBenchmark;
import com.sysalix.vellamo.benchmarks.BenchmarksActivity;
import com.sysalix.vellamo.shared.VCategory;

public class CanvasCrossfader extends AbstractHTML5Benchmark {
    public static AbstractBenchmark.Identity IDENTITY = new AbstractBenchmark.Identity() {
        @Override
        public String getName() {
            return "Canvas Crossfader";
        }

        @Override
        public VCategory getVCategory() {
            return VCategory.HTML5_RENDERING;
        }

        @Override
        public int getDescriptionString() {
            return R.string.bd_crossfader;
        }

        @Override
        public int getDescriptionImage() {
            return 0;
        }

        @Override
        public String getAssetFolder() {
            return "0015";
        }

        @Override
        public boolean getRequiresNetwork() {
            return false;
        }

        @Override
        public String getMorphAlgorithm() {
            return "3 * r.xps";
        }
    };

    public CanvasCrossfader(BenchmarksActivity activityContext) {
        super(activityContext);
    }

    @Override
    protected AutoWebView.ZoomMode getZoomMode() {
        return AutoWebView.ZoomMode.ZOOM_ONE_TO_ONE;
    }

    @Override
    protected void onStart() {
        if (failIfEmulator(10) || failIfX86GBEmulator()) {
            return;
        }
        setWatchdog(15);
        loadUrl(unpackedAssetUrl("0015/index.html"));
    }

    @Override
    protected void onJSMessage(String value) {
        try {
            // Takes the text after the first ": " and drops its last 11 characters before parsing.
            // If ": " is missing, indexOf gives -1, so parsing starts at the second character. Any
            // exception, including one from a message too short to trim, fails with a conversion
            // error.
            String subset = value.substring(value.indexOf(": ") + 2);
            String subset2 = subset.substring(0, subset.length() - 11);
            double perfTotal = Double.parseDouble(subset2);
            mResult.setRawData("xps", perfTotal);
            html5BenchEnded();
        } catch (Exception e) {
            html5BenchFailed(12, "Number Conversion Error");
        }
    }
}
