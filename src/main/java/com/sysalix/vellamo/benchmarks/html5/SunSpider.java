/*
 * Describes a browser benchmark driven by a page nested several folders deep in its asset folder.
 * IDENTITY also returns raw resource ids for a download bundle and a patch. The constructor only
 * forwards to AbstractHTML5Benchmark.
 */
package com.sysalix.vellamo.benchmarks.html5;

import android.content.Context;

import com.sysalix.vellamo.R;

public class SunSpider extends AbstractHTML5Benchmark {
	
	public static IdentityHTML5 IDENTITY = new IdentityHTML5() {

		@Override
		public int getLocalizedName() {
			return R.string.b_name_browser_sunspider;
		}

		@Override
		public int getDescriptionString() {
			return R.string.bld_name_browser_sunspider;
		}

		@Override
		public int getShortDescriptionString() {
			return R.string.bsd_name_browser_sunspider;
		}
		
		@Override
		public String getAssetFolder() {
			return "0002";
		}
		
		@Override
		public String getMorphAlgorithm() {
			// The score is inverse to the total, so lower totals score higher: 750 gives 200 and
			// 1500 gives 100.
			return "200 * (750/r.total)";
		}
		
		@Override
		public String getHTMLFileName() {
			return "/perf/sunspider-1.0.2/sunspider-1.0.2/driver.html";
		}
		
		@Override
		public int getWatchdogLimit() {
			return 240;
		}

		@Override
		public int getDownloadBundleResId() {
			return R.raw.download_0002;
		}

		@Override
		public int getDownloadPatchResId() {
			return R.raw.benchmark_0002;
		}
	};

	public SunSpider(Context context, String userFriendlyTime, String machineFriendlyTime) {
		super(context,userFriendlyTime,machineFriendlyTime);
	}
}
