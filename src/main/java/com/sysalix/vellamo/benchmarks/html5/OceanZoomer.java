/*
 * Serves the "pages" asset folder from a local HTTP server with no added delay and hands the page
 * URL to the zoom logic inherited from WebZoomerBase.
 */
package com.sysalix.vellamo.benchmarks.html5;

import com.sysalix.vellamo.R;
import com.sysalix.vellamo.benchmarks.AbstractBenchmark;
import com.sysalix.vellamo.benchmarks.BenchmarksActivity;
import com.sysalix.vellamo.shared.VCategory;

public class OceanZoomer extends WebZoomerBase {

    private static final String ASSET_FOLDER = "pages";
    /**
     * The morph string puts weight 45 on fps relative to 60 and weight 70 on the mean of
     * SmoothScore and SpeedScore relative to 100.
     */
    public static AbstractBenchmark.Identity IDENTITY = new AbstractBenchmark.Identity() {
        @Override
        public String getName() { return "Ocean Zoomer"; }

        @Override
        public VCategory getVCategory() { return VCategory.HTML5_USEREXPERIENCE; }

        @Override
        public int getDescriptionString() { return R.string.bd_ocean_zoomer; }

        @Override
        public int getDescriptionImage() { return 0; }

        @Override
        public String getAssetFolder() { return ASSET_FOLDER; }

        @Override
        public boolean getRequiresNetwork() { return false; }

        @Override
        public String getMorphAlgorithm() {
            return "45 * r.fps / 60 + 70 * (r.SmoothScore + r.SpeedScore) / 200";
        }
    };

    // *************************************************************************
    public OceanZoomer(BenchmarksActivity activity) {
        super(activity);
    }

    @Override
    protected void onStart() {
        // Either emulator check returning true ends onStart; the || evaluates failIfEmulator(16)
        // only when the first check returned false.
        if (failIfEmulator(8) || failIfEmulator(16))
            return;

        setWatchdog(60);

        // start the HttpServer
        if (startHttpServerOrFail(unpackedAssetLocalFile(ASSET_FOLDER), 0))
            startZoom("http://localhost:" + getRedirectedPort() + "/ot.html");
    }

    @Override
    protected void onDelete() {
        // The server is stopped before the base-class teardown in super.onDelete.
        stopHttpServer();
        super.onDelete();
    }
}
