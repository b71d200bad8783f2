/*
 * Holds the fixed settings of one HTML5 benchmark in the static IDENTITY; the whole run, from
 * server start to result parsing, is inherited from AbstractHTML5Benchmark.
 */
package com.sysalix.vellamo.benchmarks.html5;

import android.content.Context;

import com.sysalix.vellamo.R;

public class CanvasAquarium extends AbstractHTML5Benchmark {
  public static IdentityHTML5 IDENTITY = new IdentityHTML5() {
    @Override
    public int getLocalizedName() {
      return R.string.b_name_browser_aquarium;
    }

    @Override
    public int getDescriptionString() {
      return R.string.bld_name_browser_aquarium;
    }

    @Override
    public int getShortDescriptionString() {
      return R.string.bsd_name_browser_aquarium;
    }

    @Override
    public String getAssetFolder() {
      return "0006";
    }

    @Override
    public String getMorphAlgorithm() {
      // Returned only as text; an r.avg_sps of 15400 would make the expression 200 * 2 = 400.
      return "200 * (r.avg_sps/7700)";
    }

    @Override
    public String getHTMLFileName() {
      return "/index.html";
    }

    @Override
    public int getWatchdogLimit() {
      return 80;
    }
  };

  /**
   * Building the object does not start a run; startUp posts the start runnable 200 ms later, which
   * then calls onStart.
   */
  public CanvasAquarium(Context context, String chapterFlavor, String chapterFragrance) {
    super(context, chapterFlavor, chapterFragrance);
  }

}
