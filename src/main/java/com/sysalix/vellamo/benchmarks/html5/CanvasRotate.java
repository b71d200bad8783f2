/*
 * Declares one HTML5 benchmark whose settings live in the static IDENTITY; the base class uses the
 * watchdog limit when it starts, and the rest of the run is inherited.
 */
package com.sysalix.vellamo.benchmarks.html5;

import android.content.Context;

import com.sysalix.vellamo.R;

public class CanvasRotate extends AbstractHTML5Benchmark
{
  public static IdentityHTML5 IDENTITY = new IdentityHTML5()
  {
    @Override
    public int getLocalizedName()
    {
      return R.string.b_name_browser_butterfly;
    }

    @Override
    public int getDescriptionString()
    {
      return R.string.bld_name_browser_butterfly;
    }

    @Override
    public int getShortDescriptionString()
    {
      return R.string.bsd_name_browser_butterfly;
    }

    @Override
    public String getAssetFolder()
    {
      return "0001";
    }

    @Override
    public String getMorphAlgorithm()
    {
      // Four terms; with each rate at half its divisor the sum is 2 and the expression gives 400.
      return "200 * (r.fps0/36 + r.fps1/35 + r.fps2/18 + r.fps3/17)";
    }

    @Override
    public String getHTMLFileName()
    {
      return "/index.html";
    }

    @Override
    public int getWatchdogLimit()
    {
      // 80 seconds, or 320 seconds after the base class's fourfold extension for emulators and
      // armeabi CPUs.
      return 80;
    }
  };

  public CanvasRotate(Context context, String chapterFlavor, String chapterFragrance)
  {
    super(context, chapterFlavor, chapterFragrance);
  }

}
