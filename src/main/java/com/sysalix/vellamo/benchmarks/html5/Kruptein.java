/*
 * Describes one HTML5 browser benchmark. IDENTITY supplies its string resources, asset folder,
 * start page, watchdog limit and a score expression over the result object r. The constructor only
 * hands its arguments to AbstractHTML5Benchmark.
 */
package com.sysalix.vellamo.benchmarks.html5;

import android.content.Context;

import com.sysalix.vellamo.R;

public class Kruptein extends AbstractHTML5Benchmark {
	
	public static IdentityHTML5 IDENTITY = new IdentityHTML5() {

		@Override
		public int getLocalizedName() {
			return R.string.b_name_browser_kruptein;
		}

		@Override
		public int getDescriptionString() {
			return R.string.bld_name_browser_kruptein;
		}

		@Override
		public int getShortDescriptionString() {
			return R.string.bsd_name_browser_kruptein;
		}
		
		@Override
		public String getAssetFolder() {
			return "0022";
		}
		
		@Override
		public String getMorphAlgorithm() {
			// Each term divides a reference time by the measured time, so matching all three
			// references scores 200 * 3 = 600, and halving every time doubles that.
			return "200 * (862/r.cryptoJSAESEncryptTime + 798/r.cryptoJSAESDecryptTime + 796/r.cryptoJSSHA2HashTime)";
		}
		
		@Override
		public String getHTMLFileName() {
			return "/index.html";
		}
		
		@Override
		public int getWatchdogLimit() {
			return 90;
		}
	};

	public Kruptein(Context context, String userFriendlyTime, String machineFriendlyTime) {
		super(context,userFriendlyTime,machineFriendlyTime);
	}
}
