/*
 * Describes a browser benchmark scored from a single r.score value. IDENTITY supplies strings,
 * asset folder, start page, a watchdog limit that depends on the platform level, and raw resource
 * ids for a download bundle and a patch. The constructor only forwards to AbstractHTML5Benchmark.
 */
package com.sysalix.vellamo.benchmarks.html5;

import android.content.Context;
import android.os.Build;

import com.sysalix.vellamo.R;

public class Octane extends AbstractHTML5Benchmark {
	
	public static IdentityHTML5 IDENTITY = new IdentityHTML5() {

		@Override
		public int getLocalizedName() {
			return R.string.b_name_browser_octane;
		}

		@Override
		public int getDescriptionString() {
			return R.string.bld_name_browser_octane;
		}

		@Override
		public int getShortDescriptionString() {
			return R.string.bsd_name_browser_octane;
		}
		
		@Override
		public String getAssetFolder() {
			return "0003";
		}
		
		@Override
		public String getMorphAlgorithm() {
			// An r.score of 6000 gives 200; the mapping is proportional, so 3000 gives 100.
			return "200 * (r.score/6000)";
		}
		
		@Override
		public String getHTMLFileName() {
			return "/index.html";
		}

		@Override
		public int getWatchdogLimit() {
			// Doubles a base chosen by platform level: SDK_INT 7 or lower gives 320 * 2 = 640, and
			// anything newer gives 80 * 2 = 160.
			return (Build.VERSION.SDK_INT <= 7 ? 320 : 80) * 2;
		}

		@Override
		public int getDownloadBundleResId() {
			return R.raw.download_0003;
		}

		@Override
		public int getDownloadPatchResId() {
			return R.raw.benchmark_0003;
		}
	};

	public Octane(Context context, String userFriendlyTime, String machineFriendlyTime) {
		super(context,userFriendlyTime,machineFriendlyTime);
	}
}
