/*
 * Supplies the fixed settings of one HTML5 benchmark through the static IDENTITY; starting the
 * server, loading the page and reading results all come from AbstractHTML5Benchmark.
 */
package com.sysalix.vellamo.benchmarks.html5;

import android.content.Context;

import com.sysalix.vellamo.R;

public class Crossfader extends AbstractHTML5Benchmark {
  public static IdentityHTML5 IDENTITY = new IdentityHTML5() {
    @Override
    public int getLocalizedName() {
      return R.string.b_name_browser_crossfader;
    }

    @Override
    public int getDescriptionString() {
      return R.string.bld_name_browser_crossfader;
    }

    @Override
    public int getShortDescriptionString() {
      return R.string.bsd_name_browser_crossfader;
    }

    @Override
    public String getAssetFolder() {
      return "0015";
    }

    @Override
    public String getMorphAlgorithm() {
      // An r.xps of 22 gives 200 and 44 gives 400.
      return "200 * (r.xps/22)";
    }

    @Override
    public String getHTMLFileName() {
      return "/Crossfader.html";
    }

    @Override
    public int getWatchdogLimit() {
      // If no result arrives within 20 s, the watchdog fails the run with FC_WATCHDOG and a
      // "Timeout" reason.
      return 20;
    }

  };
  public Crossfader(Context context, String chapterFlavor, String chapterFragrance) {
    super(context, chapterFlavor, chapterFragrance);
  }

}
