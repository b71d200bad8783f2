/*
 * Describes a scrolling browser benchmark. IDENTITY gives its strings, asset folder, start page,
 * watchdog limit and score expression, and the constructor passes straight to
 * AbstractHTML5Benchmark.
 */
package com.sysalix.vellamo.benchmarks.html5;

import android.content.Context;

import com.sysalix.vellamo.R;

public class OceanScroller extends AbstractHTML5Benchmark {
	
	public static IdentityHTML5 IDENTITY = new IdentityHTML5() {

		@Override
		public int getLocalizedName() {
			return R.string.b_name_browser_scroller;
		}

		@Override
		public int getDescriptionString() {
			return R.string.bld_name_browser_scroller;
		}

		@Override
		public int getShortDescriptionString() {
			return R.string.bsd_name_browser_scroller;
		}
		
		@Override
		public String getAssetFolder() {
			return "0019";
		}
		
		@Override
		public String getMorphAlgorithm() {
			// The score grows linearly with average frame rate: 78 fps scores 200 and 39 fps
			// scores 100.
			return "200 * (r.average_fps/78)";
		}
		
		@Override
		public String getHTMLFileName() {
			return "/index.html";
		}
		
		@Override
		public int getWatchdogLimit() {
			return 60;
		}
	};

	public OceanScroller(Context context, String userFriendlyTime, String machineFriendlyTime) {
		super(context,userFriendlyTime,machineFriendlyTime);
	}
}
