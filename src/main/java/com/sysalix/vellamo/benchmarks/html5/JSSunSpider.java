/*
 * Runs the online SunSpider driver at three repetitions and reads the results console. When
 * driver.html loads, the repeat count is set; when a results page loads, the console text is sent
 * back. onJSMessage parses "name: value ms +/- variance" lines into raw data. It ends the run if
 * total is at least 100 and fails it otherwise.
 */
package com.sysalix.vellamo.benchmarks.html5;

import android.webkit.WebView;

import com.sysalix.vellamo.R;
import com.sysalix.vellamo.benchmarks.AbstractBenchmark;
import com.sysalix.vellamo.benchmarks.BenchmarksActivity;
import com.sysalix.vellamo.shared.VCategory;

public class JSSunSpider extends AbstractHTML5Benchmark {

    public static AbstractBenchmark.Identity IDENTITY = new AbstractBenchmark.Identity() {

        public String getName() {

            return "Sun Spider";

        }

        public VCategory getVCategory() {

            return VCategory.HTML5_JAVASCRIPT;

        }

        public int getDescriptionString() {

            return R.string.bd_sunspider;

        }

        public int getDescriptionImage() {

            return 0;

        }

        public String getAssetFolder() {

            return null;

        }

        public boolean getRequiresNetwork() {

            return true;

        }

        public String getMorphAlgorithm() {

            // Worked example: total 1000 gives 125.1234 * 1 = 125.1234, and total 8000 gives
            // 125.1234 * 0.125^(2/3) = 125.1234 * 0.25 ≈ 31.28.
            return "125.1234 * Math.pow(1000/r.total, 2/3)";

        }

    };



    public JSSunSpider(BenchmarksActivity benchmarksActivity) {

        super(benchmarksActivity);

    }



    protected AutoWebView.ZoomMode getZoomMode() {

        return AutoWebView.ZoomMode.ZOOM_NARROWVIEWPORT;

    }



    protected void onStart() {

        if (!failIfEmulator(10)

         && !failIfX86GBEmulator()) {

            setWatchdog(238);

            loadUrl("http://www.webkit.org/perf/sunspider-0.9.1/sunspider-0.9.1/driver.html");

        }

    }



    public void onWebPageFinished(WebView page, String url) {

        if (url.contains("results")) {

            executeJS("window.vellamo.write(document.getElementById('console').innerText);");

        } else if  (url.contains("driver.html")) {

            // Sets three repetitions and resizes the output array to match before the driver runs.
            executeJS("repeatCount=3;output.length=repeatCount;");

        }

    }



    protected void onJSMessage(String jsMessage) {

        try {

            String[] lines = jsMessage.split("\n");

            boolean gotVariance = false;

            for (int i = 0; i < lines.length; i++) {

                String line = lines[i].trim();

                if (line.length() > 0) {

                    int colon = line.indexOf(':');

                    if (colon > 0) {

                        // The key is the text before the colon, lowercased, with hyphens turned
                        // into underscores and '_' added before a leading digit. For example
                        // "3d-cube: 25.0ms +/- 1.2%" gives "_3d_cube" with value 25.0.
                        String result = line.substring(0, colon).toLowerCase().replaceAll("-","_");

                        if (Character.isDigit(result.charAt(0))) {

                            result = '_' + result;

                        }

                        // A line with a colon but no "ms +/- " gives -1 here, the substring
                        // throws, and the run fails. Only the first parsed line sets variance,
                        // with its last character dropped: "Total: 400.0ms +/- 2.1%" gives 2.1.
                        int plus = line.indexOf("ms +/- ");

                        String value = line.substring(colon+1,plus).trim();

                        mResult.setRawData(result,Double.parseDouble(value));

                        if (!gotVariance) {

                            value = line.substring(plus+"ms +/- ".length(),line.length()-1).trim();

                            mResult.setRawData("variance",Double.parseDouble(value));

                            gotVariance = true;

                        }

                    }

                }

            }

            // The run ends only when total is at least 100; otherwise it falls through to the
            // failure below.
            if (mResult.getRawData("total") >= 100){

                html5BenchEnded();

                return;

            }

        } catch (Exception e){}

        html5BenchFailed(12, "Number Conversion Error");

    }

}
