/*
 * Describes a pixel-blending browser benchmark. IDENTITY supplies strings, asset folder, start
 * page, watchdog limit and score expression, and the constructor forwards to
 * AbstractHTML5Benchmark.
 */
package com.sysalix.vellamo.benchmarks.html5;

import android.content.Context;

import com.sysalix.vellamo.R;

public class PixelBlender extends AbstractHTML5Benchmark {
	
	public static IdentityHTML5 IDENTITY = new IdentityHTML5() {

		@Override
		public int getLocalizedName() {
			return R.string.b_name_browser_pixelblender;
		}

		@Override
		public int getDescriptionString() {
			return R.string.bld_name_browser_pixelblender;
		}

		@Override
		public int getShortDescriptionString() {
			return R.string.bsd_name_browser_pixelblender;
		}
		
		@Override
		public String getAssetFolder() {
			return "0013";
		}
		
		@Override
		public String getMorphAlgorithm() {
			// Three throughput terms are each divided by their own reference. Meeting all three
			// references gives 600, and the score rises linearly with each mbps value.
			return "200 * (r.mbps0/4404 + r.mbps1/4349 + r.mbps2/4315)";
		}
		
		@Override
		public String getHTMLFileName() {
			return "/PixelBlender.html";
		}
		
		@Override
		public int getWatchdogLimit() {
			return 20;
		}
	};

	public PixelBlender(Context context, String userFriendlyTime, String machineFriendlyTime) {
		super(context,userFriendlyTime,machineFriendlyTime);
	}
}
