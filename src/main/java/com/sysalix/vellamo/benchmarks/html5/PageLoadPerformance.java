/*
 * Describes a page load and reload benchmark that opens LoadReload.html with an added per-load
 * delay. It scores the total time after removing a fixed minimum per load.
 */
package com.sysalix.vellamo.benchmarks.html5;

import android.content.Context;

import com.sysalix.vellamo.R;

public class PageLoadPerformance extends AbstractHTML5Benchmark {
	
	public static IdentityHTML5 IDENTITY = new IdentityHTML5() {

		@Override
		public int getLocalizedName() {
			return R.string.b_name_browser_load_and_reload;
		}

		@Override
		public int getDescriptionString() {
			return R.string.bld_name_browser_load_and_reload;
		}

		@Override
		public int getShortDescriptionString() {
			return R.string.bsd_name_browser_load_and_reload;
		}
		
		@Override
		public String getAssetFolder() {
			return "0019";
		}
		
		@Override
		public String getMorphAlgorithm() {
			// MIN_THEORETICAL_DELAY is a compile-time constant, so the text reads r.loads*0.15.
			// For example, a totalTime of 4000 ms over 10 loads gives 4.0 - 1.5 = 2.5, and 200 *
			// 7.5 / 2.5 = 600. Math.max keeps the divisor at least 1, which caps the score at
			// 1500.
			return "200 * 7.5 / Math.max(1, r.totalTime/1000.0 - r.loads*"+MIN_THEORETICAL_DELAY+")";
		}
		
		@Override
		public String getHTMLFileName() {
			return "/LoadReload.html";
		}
		
		@Override
		public int getWatchdogLimit() {
			return 60;
		}
		
		@Override
		public int getRTTMsDelay() {
			return RTT_DELAYED;
		}
	};
	
	/** Added latency for a single page load, in milliseconds */
	private static final int RTT_DELAYED = 50;

	/** Theoretical minimum delay per page load, in seconds */
	private static final float MIN_THEORETICAL_DELAY = 0.15f;

	public PageLoadPerformance(Context context, String userFriendlyTime, String machineFriendlyTime) {
		super(context,userFriendlyTime,machineFriendlyTime);
	}
}
