/*
 * Runs the online V8 benchmark page and reads its scores. After load, the page's contents block is
 * removed and the obsolete notice is hidden. The status and results HTML, joined by "<br>", are
 * then polled, first after 2 s and then every second until the status starts with "Score:". Each
 * "<br>" piece is parsed as a name and its integer score, and the run ends.
 */
package com.sysalix.vellamo.benchmarks.html5;

import android.os.Build;
import android.webkit.WebView;

import com.sysalix.vellamo.R;
import com.sysalix.vellamo.benchmarks.AbstractBenchmark;
import com.sysalix.vellamo.benchmarks.BenchmarksActivity;
import com.sysalix.vellamo.shared.VCategory;

public class JSVEight extends AbstractHTML5Benchmark {
	
	public static AbstractBenchmark.Identity IDENTITY = new AbstractBenchmark.Identity() {
		
		@Override
		public String getName() {
			return "V8 Benchmark";
		}
		
		@Override
		public VCategory getVCategory() {
			return VCategory.HTML5_JAVASCRIPT;
		}
		
		@Override
		public int getDescriptionString() {
			return R.string.bd_v_eight;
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
			// Worked example: Score 1000 gives 0.67 * 1000^(2/3) = 0.67 * 100 = 67.
			return "0.67 * Math.pow(r.Score, 2/3)";
		}
	};

	private Runnable mCheckResultRunnable = new Runnable() {
		@Override
		public void run() {
			executeJS("window.vellamo.write(document.getElementById('status').innerHTML+'<br>'+document.getElementById('results').innerHTML);");
		}
	};
	
	public JSVEight(BenchmarksActivity benchmarksActivity) {
		super(benchmarksActivity);
	}
	
	@Override
	protected AutoWebView.ZoomMode getZoomMode() {
		return AutoWebView.ZoomMode.ZOOM_NARROWVIEWPORT;
	}
	
	@Override
	protected void onStart() {
		if (!failIfEmulator(8) 
		 && !failIfEmulator(10) 
		 && !failIfEmulator(13)
		 && !failIfX86GBEmulator()){
			
			setWatchdog((Build.VERSION.SDK_INT <= 7 ? 320: 80) * 2);
			loadUrl("http://v8.googlecode.com/svn/data/benchmarks/v7/run.html");
		}
	}
	
	@Override
	protected void onDelete() {
		removeRunnableFromQueue(mCheckResultRunnable);
	}
	
	@Override
	public void onWebPageFinished(WebView view, String url) {
		// Strips the first 'contents' element and hides 'obsolete' before the first poll at 2 s.
		executeJS("var a = document.getElementsByClassName('contents')[0]; a.parentElement.removeChild(a);document.getElementById('obsolete').style.display='none';");
		executeDelayed(2000, mCheckResultRunnable);
	}
	
	@Override
	protected void onJSMessage(String jsMessage) {
		if (jsMessage.startsWith("Score:"))
		{
			String[] tokens = jsMessage.split("<br>");
			for (int i=0;i<tokens.length; i++){
				String token = tokens[i];
				// The name is the run of letters ending at the colon, and the score is the run of
				// digits starting two characters after it. For example "Richards: 1234" gives
				// "Richards" and 1234, while "12.5" would stop at "12". No digits makes the parse
				// fail, which fails the run.
				int pos = token.indexOf(':');
				int posName = pos-1;
				while (posName > 0 && Character.isLetter(token.charAt(posName-1)))
					posName--;
				int posScore = pos+2;
				while (posScore < token.length() && Character.isDigit(token.charAt(posScore)))
					posScore++;
				
				String name = token.substring(posName,pos);
				String stringScore = token.substring(pos+2,posScore);
				try
				{
					double score = Double.parseDouble(stringScore);
					mResult.setRawData(name, score);
				} 
				catch (Exception e) 
				{
					html5BenchFailed(12, "Number Conversion Error");
					return;
				}
			}
			// Ended once, after every token's score is stored.
			html5BenchEnded();
		} else {
			// While no score has appeared, the status and results are polled again 1 s later.
			executeDelayed(1000,mCheckResultRunnable);
		}
	}
}
