/*
 * Supplies one HTML5 benchmark's names, asset folder, score expression, page name and watchdog
 * limit through the static IDENTITY; AbstractHTML5Benchmark carries out the run.
 */
package com.sysalix.vellamo.benchmarks.html5;

import android.content.Context;

import com.sysalix.vellamo.R;

public class JSBandwidth extends AbstractHTML5Benchmark {
  public static IdentityHTML5 IDENTITY = new IdentityHTML5() {
    @Override
    public int getLocalizedName() {
      return R.string.b_name_browser_js_bandwidth;
    }

    @Override
    public int getDescriptionString() {
      return R.string.bld_name_browser_js_bandwidth;
    }

    @Override
    public int getShortDescriptionString() {
      return R.string.bsd_name_browser_js_bandwidth;
    }

    @Override
    public String getAssetFolder() {
      return "0011";
    }

    @Override
    public String getMorphAlgorithm() {
      // Seven rate terms are summed; if every rate equals its divisor the sum is 7 and the
      // expression gives 1400.
      return "200 * (r.imagedata_seq_mrps/2576 + r.imagedata_seq_mwps/3150 + r.jsarray_single_mrps/1344 + r.jsarray_single_mwps/3176 + r.jsarray_sweep_mcps/1975 + r.jsarray_sweep_mrps/2815 + r.jsarray_sweep_mwps/5178)";
    }

    @Override
    public String getHTMLFileName() {
      return "/JSBandwidth.html";
    }

    @Override
    public int getWatchdogLimit() {
      // In seconds; when settings disable the watchdog, the base class never arms the timer, and
      // this value is unused.
      return 45;
    }

  };

  public JSBandwidth(Context context, String chapterFlavor, String chapterFragrance) {
    super(context, chapterFlavor, chapterFragrance);
  }

}
