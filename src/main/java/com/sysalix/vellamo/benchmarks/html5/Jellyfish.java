/*
 * Holds the fixed settings of one HTML5 benchmark in the static IDENTITY, leaving the web server,
 * page load, result parsing and watchdog to AbstractHTML5Benchmark.
 */
package com.sysalix.vellamo.benchmarks.html5;

import android.content.Context;

import com.sysalix.vellamo.R;

public class Jellyfish extends AbstractHTML5Benchmark
{
  public static IdentityHTML5 IDENTITY = new IdentityHTML5()
  {
    @Override
    public int getLocalizedName()
    {
      return R.string.b_name_browser_jellyfish;
    }

    @Override
    public int getDescriptionString()
    {
      return R.string.bld_name_browser_jellyfish;
    }

    @Override
    public int getShortDescriptionString()
    {
      return R.string.bsd_name_browser_jellyfish;
    }

    @Override
    public String getAssetFolder()
    {
      return "0016";
    }

    @Override
    public String getMorphAlgorithm()
    {
      // Multiplies two results before dividing, so r.fps 30 with r.count 68 makes 2040 and gives
      // 200.
      return "200 * (r.fps*r.count/2040)";
    }

    @Override
    public String getHTMLFileName()
    {
      return "/Jellyfish.html";
    }

    @Override
    public int getWatchdogLimit()
    {
      // 80 seconds, extended to 320 on an emulator or armeabi CPU.
      return 80;
    }
  };

  public Jellyfish(Context context, String chapterFlavor, String chapterFragrance)
  {
    super(context, chapterFlavor, chapterFragrance);
  }
}
