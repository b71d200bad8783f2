/*
 * Gives one HTML5 benchmark its string resources, asset folder, score expression, page name and
 * watchdog limit through the static IDENTITY; AbstractHTML5Benchmark runs it.
 */
package com.sysalix.vellamo.benchmarks.html5;

import android.content.Context;

import com.sysalix.vellamo.R;

public class CanvasRefocus extends AbstractHTML5Benchmark {

  public static IdentityHTML5 IDENTITY = new IdentityHTML5() {
    @Override
    public int getLocalizedName() {
      return R.string.b_name_browser_refocus;
    }

    @Override
    public int getDescriptionString() {
      return R.string.bld_name_browser_refocus;
    }

    @Override
    public int getShortDescriptionString() {
      return R.string.bsd_name_browser_refocus;
    }

    @Override
    public String getAssetFolder() {
      return "0025";
    }

    @Override
    public String getMorphAlgorithm() {
      // The result divides the constant, so a larger r.total lowers the value: 3364 gives 200,
      // 6728 gives 100.
      return "200 * (3364/r.total)";
    }

    @Override
    public String getHTMLFileName() {
      return "/index.html";
    }

    @Override
    public int getWatchdogLimit() {
      // Arms a 60 s timer, or 240 s on an emulator or armeabi CPU, unless settings disable the
      // watchdog.
      return 60;
    }
  };

  public CanvasRefocus(Context context, String chapterFlavor, String chapterFragrance) {
    super(context, chapterFlavor, chapterFragrance);
  }

}
