/*
 * Declares an HTML5 benchmark whose identity uses one test string for its name and both
 * descriptions. It gives no asset folder or HTML file name and sets a watchdog limit of 5. The
 * constructor only forwards its arguments to the base class.
 */
package com.sysalix.vellamo.benchmarks.html5;

import android.content.Context;

import com.sysalix.vellamo.R;

public class CrashHTML5 extends AbstractHTML5Benchmark {
    public static AbstractHTML5Benchmark.IdentityHTML5 IDENTITY = new AbstractHTML5Benchmark.IdentityHTML5() {

        @Override
        public int getLocalizedName() {
            return R.string.b_test_string;
        }

        @Override
        public int getDescriptionString() {
            return R.string.b_test_string;
        }

        @Override
        public int getShortDescriptionString() {
            return R.string.b_test_string;
        }

        @Override
        public String getAssetFolder() {
            // This method and getHTMLFileName both return null, so this identity names no asset
            // folder or page file.
            return null;
        }

        @Override
        public String getMorphAlgorithm() {
            return "&^*%";
        }

        @Override
        public String getHTMLFileName() {
            return null;
        }

        @Override
        public int getWatchdogLimit() {
            return 5;
        }
    };

    /**
     * Context and both chapter strings pass unchanged to AbstractHTML5Benchmark.
     */
    public CrashHTML5(Context context, String chapterFlavor, String chapterFragrance) {
        super(context, chapterFlavor, chapterFragrance);
    }
}
