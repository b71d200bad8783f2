/*
 * Renders a local text page at one-to-one zoom and records the single number the page posts back
 * as the input to its score. It loads the page as a local asset URL, with no HTTP server.
 */
package com.sysalix.vellamo.benchmarks.html5;

import com.sysalix.vellamo.R;
import com.sysalix.vellamo.benchmarks.AbstractBenchmark;
import com.sysalix.vellamo.benchmarks.BenchmarksActivity;
import com.sysalix.vellamo.shared.VCategory;

public class TextReflo extends AbstractHTML5Benchmark {

    /**
     * The morph multiplies the raw "total" by 8.5; for example, a total of 12.5 gives 106.25.
     */
    public static AbstractBenchmark.Identity IDENTITY = new AbstractBenchmark.Identity() {
        @Override
        public String getName() { return "Reflo"; }

        @Override
        public VCategory getVCategory() { return VCategory.HTML5_RENDERING; }

        @Override
        public int getDescriptionString() { return R.string.bd_text_reflo; }

        @Override
        public int getDescriptionImage() { return 0; }

        @Override
        public String getAssetFolder() { return "0014"; }

        @Override
        public boolean getRequiresNetwork() { return false; }

        @Override
        public String getMorphAlgorithm() {
            return "8.5*r.total";
        }
    };

    // *************************************************************************
    public TextReflo(BenchmarksActivity activity) {
        super(activity);
    }

    @Override
    protected AutoWebView.ZoomMode getZoomMode() {
        return AutoWebView.ZoomMode.ZOOM_ONE_TO_ONE;
    }

    @Override
    protected void onStart() {
        // Either check returning true stops the start, and the watchdog is set only after both
        // checks pass.
        if (failIfEmulator(10) || failIfX86GBEmulator())
            return;

        setWatchdog(60);

        // the page reports its total back through onJSMessage()
        loadUrl(unpackedAssetUrl("0014/index.html"));
    }

    @Override
    protected void onJSMessage(String data) {
        try {
            // The whole message must parse as a double. A non-numeric or null message throws, and
            // the run fails with code 12.
            double total = Double.parseDouble(data);

            // The run ends as soon as the first valid number arrives.
            mResult.setRawData("total", total);
            html5BenchEnded();
        } catch (Exception e) {
            html5BenchFailed(12, "Number Conversion Error");
        }
    }
}
