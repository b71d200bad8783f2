/*
 * Describes a text reflow browser benchmark. IDENTITY supplies strings, asset folder, start page,
 * watchdog limit and score expression, and the constructor forwards to AbstractHTML5Benchmark.
 */
package com.sysalix.vellamo.benchmarks.html5;

import android.content.Context;

import com.sysalix.vellamo.R;

public class TextReflow extends AbstractHTML5Benchmark {
	
	public static IdentityHTML5 IDENTITY = new IdentityHTML5() {

		@Override
		public int getLocalizedName() {
			return R.string.b_name_browser_textlayout;
		}

		@Override
		public int getDescriptionString() {
			return R.string.bld_name_browser_textlayout;
		}

		@Override
		public int getShortDescriptionString() {
			return R.string.bsd_name_browser_textlayout;
		}
		
		@Override
		public String getAssetFolder() {
			return "0014";
		}
		
		@Override
		public String getMorphAlgorithm() {
			// An r.score of 5700 gives 200, scaling linearly.
			return "200 * (r.score/5700)";
		}
		
		@Override
		public String getHTMLFileName() {
			return "/TextReflow.html";
		}
		
		@Override
		public int getWatchdogLimit() {
			return 60;
		}
	};

	public TextReflow(Context context, String userFriendlyTime, String machineFriendlyTime) {
		super(context,userFriendlyTime,machineFriendlyTime);
	}
}
