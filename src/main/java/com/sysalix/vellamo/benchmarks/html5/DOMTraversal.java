/*
 * Declares one HTML5 benchmark by filling in the static IDENTITY; every step of the run, including
 * result checking and the watchdog, is inherited from AbstractHTML5Benchmark.
 */
package com.sysalix.vellamo.benchmarks.html5;

import android.content.Context;

import com.sysalix.vellamo.R;

public class DOMTraversal extends AbstractHTML5Benchmark {
  public static IdentityHTML5 IDENTITY = new IdentityHTML5() {
    @Override
    public int getLocalizedName() {
      return R.string.b_name_browser_dom;
    }

    @Override
    public int getDescriptionString() {
      return R.string.bld_name_browser_dom;
    }

    @Override
    public int getShortDescriptionString() {
      return R.string.bsd_name_browser_dom;
    }

    @Override
    public String getAssetFolder() {
      return "0009";
    }

    @Override
    public String getMorphAlgorithm() {
      // A larger r.total lowers the value: 4000 gives 200, 2000 gives 400.
      return "200 * (4000/r.total)";
    }

    @Override
    public String getHTMLFileName() {
      return "/DOMTraversal.html";
    }

    @Override
    public int getWatchdogLimit() {
      // 45 seconds normally, 180 seconds on an emulator or armeabi CPU.
      return 45;
    }

  };

  public DOMTraversal(Context context, String chapterFlavor, String chapterFragrance) {
    super(context, chapterFlavor, chapterFragrance);
  }

}
