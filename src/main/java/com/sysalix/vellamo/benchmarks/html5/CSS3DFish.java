/*
 * Supplies one HTML5 benchmark's fixed settings through the static IDENTITY, while the inherited
 * AbstractHTML5Benchmark starts the local web server, loads the page, stores the posted results
 * and runs the watchdog.
 */
package com.sysalix.vellamo.benchmarks.html5;

import android.content.Context;

import com.sysalix.vellamo.R;

public class CSS3DFish extends AbstractHTML5Benchmark {
  public static IdentityHTML5 IDENTITY = new IdentityHTML5() {
    @Override
    public int getLocalizedName() {
      return R.string.b_name_browser_css_3d;
    }

    @Override
    public int getDescriptionString() {
      return R.string.bld_name_browser_css_3d;
    }

    @Override
    public int getShortDescriptionString() {
      return R.string.bsd_name_browser_css_3d;
    }

    @Override
    public String getAssetFolder() {
      return "0020";
    }

    @Override
    public String getMorphAlgorithm() {
      return "200 * (r.fps1/127 + r.fps2/86 + r.fps3/45)";
    }

    @Override
    public String getHTMLFileName() {
      return "/CSS3DFish.html";
    }

    @Override
    public int getWatchdogLimit() {
      // In seconds; the base class multiplies it by 4 on an emulator or armeabi CPU, so 25 becomes
      // 100.
      return 25;
    }

  };

  public CSS3DFish(Context context, String chapterFlavor, String chapterFragrance) {
    super(context, chapterFlavor, chapterFragrance);
  }

}
