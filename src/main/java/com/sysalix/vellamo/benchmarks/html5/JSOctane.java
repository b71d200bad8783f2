/*
 * Runs the online Octane suite in the web view and reads its scores from the page. When the page
 * finishes loading, Run() is called after 1 s and the result poller first fires after 15 s. The
 * poller sends the banner text and each test's result back through window.vellamo.write.
 * onJSMessage polls again every second until the banner starts with "Octane Score", then stores
 * the total, the per-test scores and a count of tests without a number, and ends the run. onDelete
 * removes the poller from the queue.
 */
package com.sysalix.vellamo.benchmarks.html5;

import android.os.Build;
import android.webkit.WebView;

import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.vellamo.R;
import com.sysalix.vellamo.benchmarks.AbstractBenchmark;
import com.sysalix.vellamo.benchmarks.BenchmarksActivity;
import com.sysalix.vellamo.shared.VCategory;

public class JSOctane extends AbstractHTML5Benchmark {
	
	public static AbstractBenchmark.Identity IDENTITY = new AbstractBenchmark.Identity() {
		
		@Override
		public String getName() {
			return "Octane Benchmark";
		}
		
		@Override
		public VCategory getVCategory() {
			return VCategory.EXTRAS;
		}
		
		@Override
		public int getDescriptionString() {
			return R.string.bd_octane;
		}
		
		@Override
		public int getDescriptionImage() {
			return 0;
		}
		
		@Override
		public String getAssetFolder() {
			return null;
		}
		
		@Override
		public boolean getRequiresNetwork() {
			return true;
		}

		@Override
		public String getMorphAlgorithm() {
			return "r.score";
		}
	};

	/**
	 * Builds one comma-separated string: the banner text first, then "Name:value" for each of 13
	 * tests. The RayTrace element is stored under the key "Raytrace".
	 */
	private Runnable mCheckResultRunnable = new Runnable() {
		@Override
		public void run() {
			String jscript = "window.vellamo.write("
					+"document.getElementById('main-banner').innerText+','"
		            +"+'Richards:'+document.getElementById('Result-Richards').innerText+','"
					+"+'DeltaBlue:'+document.getElementById('Result-DeltaBlue').innerText+','"
		            +"+'Crypto:'+document.getElementById('Result-Crypto').innerText+','"
		            +"+'Raytrace:'+document.getElementById('Result-RayTrace').innerText+','"
		            +"+'EarleyBoyer:'+document.getElementById('Result-EarleyBoyer').innerText+','"
		            +"+'RegExp:'+document.getElementById('Result-RegExp').innerText+','"
		            +"+'Splay:'+document.getElementById('Result-Splay').innerText+','"
		            +"+'NavierStokes:'+document.getElementById('Result-NavierStokes').innerText+','"
		            +"+'PdfJS:'+document.getElementById('Result-PdfJS').innerText+','"
		            +"+'Mandreel:'+document.getElementById('Result-Mandreel').innerText+','"
		            +"+'Gameboy:'+document.getElementById('Result-Gameboy').innerText+','"
		            +"+'CodeLoad:'+document.getElementById('Result-CodeLoad').innerText+','"
		            +"+'Box2D:'+document.getElementById('Result-Box2D').innerText);";
			executeJS(jscript);
		}
	};
	
	// This runnable is for starting the test 1 sec later after page is loaded
	private Runnable mStartRunnable = new Runnable() {
		@Override
		public void run() {
			String jscript = "Run();";
			executeJS(jscript);
		}
	};
	

	public JSOctane(BenchmarksActivity benchmarksActivity) {
		super(benchmarksActivity);
	}
	
	@Override
	protected AutoWebView.ZoomMode getZoomMode() {
		return AutoWebView.ZoomMode.ZOOM_NARROWVIEWPORT;
	}
	
	@Override
	protected void onStart() {
		// The checks short-circuit, so once one fails the later ones are skipped and nothing is
		// loaded.
		if (!failIfEmulator(8) 
		 && !failIfEmulator(10) 
		 && !failIfEmulator(13)
		 && !failIfX86GBEmulator()) { 

			// The watchdog is 640 on SDK 7 or lower and 160 otherwise.
			setWatchdog( (Build.VERSION.SDK_INT <= 7 ? 320: 80) * 2);
			loadUrl("http://octane-benchmark.googlecode.com/svn/latest/index.html");
		}
	}
	
	@Override
	protected void onDelete() {
		removeRunnableFromQueue(mCheckResultRunnable);
	}
	
	@Override
	public void onWebPageFinished(WebView view, String url) {
		executeDelayed(1000,mStartRunnable);
		executeDelayed(15000, mCheckResultRunnable);
	}
	
	@Override
	protected void onJSMessage(String report) {
		if (report.startsWith("Octane Score")){
			String[] categoryAndScoreToken = report.split(",");
			String token = categoryAndScoreToken[0];
			int pos = token.indexOf(':');
			// pos+2 skips the colon and the following space; for example "Octane Score: 1234"
			// yields "1234". If this does not parse, the whole run fails.
			String stringScore = token.substring(pos+2);
			int count=0;
			try
			{
				double score = Double.parseDouble(stringScore);
				mResult.setRawData("score", score);
			} 
			catch (Exception e) 
			{
				html5BenchFailed(12, "Number Conversion Error");
				Logger.error("onJSMessage,score:"+stringScore+",partial:"+token);
				return;
			}
			// Each test token is split at its first colon with no space skipped. "Unsupported",
			// "Error" or an empty value is stored as 0 and counted as incomplete; for example
			// "Crypto:Error" gives Crypto 0 and count 1. Any other value that does not parse fails
			// the run.
			for (int i=1;i<categoryAndScoreToken.length; i++){
				token = categoryAndScoreToken[i];
				pos = token.indexOf(':');
				String category = token.substring(0,pos);
				stringScore = token.substring(pos+1);
				
				double categoryScore = 0;
				if (!"Unsupported".equals(stringScore) && !"Error".equals(stringScore) && !"".equals(stringScore)) {
					try
					{
						categoryScore = Double.parseDouble(stringScore);
					}
					catch (Exception e)
					{
						html5BenchFailed(12, "Number Conversion Error");
						Logger.error("onJSMessage,name:"+category+",score:"+stringScore);
						return;
					}
				}
				else count++;
				mResult.setRawData(category, categoryScore);
			}				
			
			mResult.setRawData("incomplete",count);
			
			html5BenchEnded();
		} else {
			// A report without "Octane Score", meaning the banner still shows progress,
			// reschedules the poll 1 s later.
			executeDelayed(1000, mCheckResultRunnable);
		}
	}
	
}
