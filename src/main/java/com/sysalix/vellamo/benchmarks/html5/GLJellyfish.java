/*
 * Runs a WebGL page served from the unpacked asset folder through a local HTTP server and reads
 * back its frame rate and count. onStart tries to enable WebGL, starts the server and loads the
 * page. The page answers through onJSMessage, either with "!WebGL" for no support or with
 * "fps,count". The unsupported path and a page alert both end the run with fixed values; once the
 * unsupported path begins, mClosing makes later messages and alerts be ignored. onDelete cancels
 * any pending quit and stops the server.
 */
package com.sysalix.vellamo.benchmarks.html5;

import android.webkit.WebSettings;
import android.webkit.WebView;

import com.sysalix.vellamo.R;
import com.sysalix.vellamo.benchmarks.AbstractBenchmark;
import com.sysalix.vellamo.benchmarks.BenchmarksActivity;
import com.sysalix.vellamo.shared.VCategory;

import java.lang.reflect.Method;

public class GLJellyfish extends AbstractNetworkedBenchmark {
    private static final String ASSET_FOLDER = "0016";
    public static AbstractBenchmark.Identity IDENTITY = new AbstractBenchmark.Identity() {
        @Override
        public String getName() {
            return "WebGL Jellyfish";
        }

        @Override
        public VCategory getVCategory() {
            return VCategory.HTML5_RENDERING;
        }

        @Override
        public int getDescriptionString() {
            return R.string.bd_webgl_jellyfish;
        }

        @Override
        public int getDescriptionImage() {
            return 0;
        }

        @Override
        public String getAssetFolder() {
            return ASSET_FOLDER;
        }

        @Override
        public boolean getRequiresNetwork() {
            return false;
        }

        @Override
        public String getMorphAlgorithm() {
            return "2 * Math.pow(r.fps * r.count, 2/3)";
        }
    };
    private boolean mClosing;

    public GLJellyfish(BenchmarksActivity activityContext) {
        super(activityContext);
    }

    @Override
    protected AutoWebView.ZoomMode getZoomMode() {
        return AutoWebView.ZoomMode.ZOOM_NARROWVIEWPORT;
    }

    @Override
    protected void onStart() {
        if (failIfEmulator(10) || failIfX86GBEmulator()) {
            return;
        }
        setWatchdog(30);
        mClosing = false;
        // Looks up setWebGLEnabled by reflection on the runtime settings class and calls it with
        // true. Any failure, such as the method not existing, is ignored and the run continues.
        try {
            WebSettings websettings = mWebView.getSettings();
            Class<? extends WebSettings> c = websettings.getClass();
            Class[] clsparam = new Class[1];
            clsparam[0] = Boolean.TYPE;
            Method m = c.getMethod("setWebGLEnabled", clsparam);
            Object[] objarglist = new Object[1];
            objarglist[0] = true;
            m.invoke(websettings, objarglist);
        } catch (Exception e) {}
        // The page is loaded only when starting the server returns true, at the port
        // getRedirectedPort reports.
        if (startHttpServerOrFail(unpackedAssetLocalFile(ASSET_FOLDER), 0)) {
            loadUrl("http://localhost:" + getRedirectedPort() + "/jellyfish.html");
        }
    }

    @Override
    protected void onDelete() {
        // Cancels a pending delayed quit so it cannot end the run after deletion.
        removeRunnableFromQueue(mDelayedUnsupportedQuit);
        stopHttpServer();
    }

    @Override
    protected void onJSMessage(String value) {
        if (mClosing) return;
        try {
            if ("!WebGL".equals(value)) {
                showUnsupportedAndQuit();
                return;
            }
            // Expects "fps,count", so "24.5,40" gives fps 24.5 and count 40. A missing second
            // value or non-numeric text throws and fails the run. A NaN fps is recorded as 0, and
            // a negative product of fps and count fails.
            String[] values = value.split(",");
            double fps = Double.parseDouble(values[0]);
            double count = Double.parseDouble(values[1]);
            if (Double.isNaN(fps)) {
                fps = 0.0d;
            }
            if (fps * count < 0.0) {
                html5BenchFailed(12, "Result Value Error");
                return;
            }
            mResult.setRawData("fps", fps);
            mResult.setRawData("count", count);
            html5BenchEnded();
        } catch (Exception e) {
            html5BenchFailed(12, "Result Conversion Error");
        }
    }

    /**
     * Sets mClosing first so that further messages and alerts are ignored while the popup shows.
     * It then schedules the zero-result ending with a delay of 1000.
     */
    private void showUnsupportedAndQuit() {
        mClosing = true;
        mBenchmarksActivity.displayPassivePopup(R.string.b_webgl_unsupported);

        executeDelayed(1000, mDelayedUnsupportedQuit);
    }

    private final Runnable mDelayedUnsupportedQuit = new Runnable() {
        @Override
        public void run() {
            mResult.setRawData("fps", 0.0);
            mResult.setRawData("count", 0.0);
            html5BenchEnded();
        }
    };

    /**
     * An alert from the page ends the run with got_alert set and fps and count both 1, unless the
     * unsupported path has already begun.
     */
    @Override
    public void onWebPageAlert(WebView view, String url, String message) {
        if (mClosing) return;
        mResult.setRawData("got_alert", 1.0);
        mResult.setRawData("fps", 1.0);
        mResult.setRawData("count", 1.0);
        html5BenchEnded();
    }

}
