/*
 * Measures inline HTML5 video playback. The bundled folder is served over a local HTTP server, and
 * index.html is loaded with the API level in its query string. Messages from the page then drive
 * the run: "timeupdate" starts the clock and turns on draw counting in FrameCountingWebView.
 * "done:" turns the draw count into fps, stores the page's comma-separated figures and ends the
 * run. "playWorkaround:" sends a synthetic tap and sets mTouch, which lowers the score. onDelete
 * stops the server.
 */
package com.sysalix.vellamo.benchmarks.html5;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebSettings;

import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.vellamo.R;
import com.sysalix.vellamo.benchmarks.AbstractBenchmark;
import com.sysalix.vellamo.benchmarks.BenchmarksActivity;
import com.sysalix.vellamo.shared.VCategory;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@TargetApi(14)
public class InlineVideo extends AbstractNetworkedBenchmark {
	private static final boolean DEBUG_ON = false;
	private static final String ASSET_FOLDER = "0018";
	
	/**
	 * Read by the inner view: it stays false until the page reports playback, so draws made while
	 * loading are neither counted nor timestamped.
	 */
	private boolean mEnableLogDrawTime = false;
	/**
	 * Gets one wall-clock millisecond stamp per counted draw and keeps growing for the whole
	 * playback.
	 */
	private List<Double> mDrawTime = new ArrayList<Double>();
	
	private long mStartTime;
	private int mCurrentApiVersion;
	
	/**
	 * Stays 0 unless the page asks for the play workaround, then becomes 1; it subtracts 15 from
	 * the score and makes canPlayThrough "no".
	 */
	private int mTouch;
	
	/**
	 * createAutoWebView returns this type, which is what keeps the cast to FrameCountingWebView in
	 * onJSMessage valid.
	 */
	private class FrameCountingWebView extends AutoWebView {
		
		private int mDrawCounter = 0;
		
		public FrameCountingWebView(Context context) {
			super(context);
		}
	    
		public long getDrawCounter() {return mDrawCounter;}
		
		@Override
	    protected void onDraw(Canvas canvas) {
			// Counted before drawing, only once playback has begun, so fps divides playback draws
			// by playback seconds.
			if (mEnableLogDrawTime) mDrawCounter++;
	        super.onDraw(canvas);
	        
	        if (mEnableLogDrawTime) {
		        double timestamp = System.currentTimeMillis();
		        mDrawTime.add(timestamp);
	        }
	    }
	}
	
	public static AbstractBenchmark.Identity IDENTITY = new AbstractBenchmark.Identity() {
		
		@Override
		public String getName() {
			return "Inline Video";
		}
		
		@Override
		public VCategory getVCategory() {
			return VCategory.HTML5_USEREXPERIENCE;
		}
		
		@Override
		public int getDescriptionString() {
			return R.string.bd_inlinevideo;
		}
		
		@Override
		public int getDescriptionImage() {
			return 0;
		}
		
		@Override
		public String getAssetFolder() {
			return ASSET_FOLDER;
		}
		
		@Override
		public boolean getRequiresNetwork() {
			return false;
		}

		@Override
		public String getMorphAlgorithm() {
			// Worked example: runs 1, fps 30, startup 1000, probablys 2, maybes 1, touch 0 gives
			// 1*(45 + 1.5*2000/100) + (3 + 1) = 75 + 4 = 79; a startup of 3000 or more adds
			// nothing.
			return "r.runs * (1.5 * r.fps + 1.5 * Math.max(3000 - r.startup, 0) / 100) + " +
				   "(1.5 * r.probablys + r.maybes) - 15 * r.touch";
		}
	};


	public InlineVideo(BenchmarksActivity benchmarksActivity) {
		super(benchmarksActivity);
		mTouch = 0;
		mCurrentApiVersion = android.os.Build.VERSION.SDK_INT;
	}

	
	/**
	 * Taps near the bottom-left corner of the player box, and only on API 16 or later. Example:
	 * top 100, left 0, height 200, width 400 gives x = 20 and y = 100 + 200 - 10 = 290. Down and
	 * up events share one downTime.
	 */
	private void simulatePressPlay(int top, int left, int height, int width) {
		if (mCurrentApiVersion >= 16) {
			
	        // bottom left corner of the player
			int x = left + width / 20;
	        int y = top + height - height / 20;
	        	 	 
	        long downTime = SystemClock.uptimeMillis();
	        MotionEvent motionEvent;
	        
	        motionEvent = MotionEvent.obtain(downTime, downTime,
	                MotionEvent.ACTION_DOWN, x, y, 1.0f, 1.0f, 0, 1.0f, 1.0f,
	                4098, 0);

	        mWebView.dispatchTouchEvent(motionEvent);
	 			
	        motionEvent = MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_UP,
	                x, y, 1.0f, 1.0f, 0, 1.0f, 1.0f, 4098, 0);
	        
	        mWebView.dispatchTouchEvent(motionEvent);
	        	
	    } else {
	        Logger.error("Video workaround called for wrong version of android");
	    }
				 
	 }
	
	@Override
	protected AutoWebView createAutoWebView(Context context) {
		return new FrameCountingWebView(context);
	}
	
	
	@Override
	protected AutoWebView.ZoomMode getZoomMode() {
		return AutoWebView.ZoomMode.ZOOM_ONE_TO_ONE;
	}
	
	@Override
	protected void onStart() {
		if (failIfEmulator(10) || failIfX86GBEmulator()) {
			return;
		}

	    setWatchdog(14);
	    
	    // Reflection turns on media preload where this WebSettings class has
	    // setMediaPreloadEnabled(boolean). Any exception, such as NoSuchMethodException, is
	    // swallowed, so the run goes on without preload.
	    try {
		    WebSettings webSettings = mWebView.getSettings();
		    Class<? extends WebSettings> settingsClass = webSettings.getClass();
		    Class[] paramList = new Class[1];
		    paramList[0] = Boolean.TYPE;
		    Method setMediaPreload = settingsClass.getMethod("setMediaPreloadEnabled",paramList);
		    Object[] argList = new Object[1];
		    argList[0] = true;
		    setMediaPreload.invoke(webSettings, argList);
	    } catch (Exception e) {}
			    	    
	    // The page is only loaded if the server started; the port comes from getRedirectedPort and
	    // the API level is sent as v.
	    if (startHttpServerOrFail(unpackedAssetLocalFile(ASSET_FOLDER), 0)) {
	    	loadUrl("http://localhost:" + getRedirectedPort() + "/index.html?v=" + mCurrentApiVersion);
	    }
	}
	
	@Override
	protected void onJSMessage(String jsMessage) {
		try {
			if (jsMessage.startsWith("timeupdate")) {
				//playback has started; record the start time and enable draw time logging
				mStartTime = System.currentTimeMillis();
				mEnableLogDrawTime = true;
			} else 	if (jsMessage.startsWith("done:")) {
		    	//record video time
		        double totalTime = (System.currentTimeMillis() - mStartTime)/1000.0; //in seconds

		        mResult.setRawData("time", totalTime);
				
				//get fps
		        double fps = 0;
				// fps is only computed after more than one second of playback, and a value above
				// 120 is zeroed. Example: 600 draws over 20 s gives 30. A result under 0.1 shows a
				// message but is still stored.
				if(totalTime > 1){
					fps = ((FrameCountingWebView)mWebView).getDrawCounter()/totalTime;
					if (fps > 120) fps = 0;
				}
				if (fps < .1) {
					Logger.userMessagePassive("Video failed", mBenchmarksActivity);
				}
		    	mResult.setRawData("fps", fps);
		    	mResult.setRawData("touch", mTouch);
			
				// The payload after "done:" is split on commas: tokens 0 to 4 are runs, probablys,
				// maybes, startup and first_frame, and token 5 onward is stored as extra1, extra2
				// and so on. Too few tokens throws, and the catch below fails the run.
				int pos = "done:".length();
				String[] tokens = jsMessage.substring(pos).split(",");
				
				int runCount = Integer.parseInt(tokens[0],10);
				mResult.setRawData("runs", (double) runCount);
				
				double unknown = Double.parseDouble(tokens[1]);
		        mResult.setRawData("probablys", unknown);
				
				double certain = Double.parseDouble(tokens[2]);
		        mResult.setRawData("maybes", certain);
				
				double estimatedStartupTime = Double.parseDouble(tokens[3]);
				mResult.setRawData("startup", estimatedStartupTime);

				double renderingFirstVideoFrame = Double.parseDouble(tokens[4]);
		    	mResult.setRawData("first_frame", renderingFirstVideoFrame);
		    	for (int i = 5; i < tokens.length; i++) {
					double extra = Double.parseDouble(tokens[i]);
					int extraType = i-4;					
			    	mResult.setRawData("extra"+extraType, extra);
		    	}

		        //set HTML elements to match results scores
				String fpsScript = "window.vellamo.write(document.getElementById('v_fps').innerHTML=(" + fps + ").toFixed(2));";
				executeJS(fpsScript);				
				
				// "yes" only when runCount is non-zero and no workaround tap happened; for example
				// runCount 2 with mTouch 1 gives 0, so "no".
				String canPlayThrough = runCount*(1-mTouch) != 0 ? "yes" : "no";
				String playScript = "window.vellamo.write(document.getElementById('v_play').innerHTML='" + canPlayThrough + "');";
				executeJS(playScript);
	            
				parameters.delayAfterEnding = 1000;
				html5BenchEnded();
				
			} else if (jsMessage.startsWith("playWorkaround:")) {
				mTouch = 1;
				// The payload is top,left,height,width as decimals, each cut to an int. After the
				// tap the watchdog is reset to 10.
				String xywhTime = jsMessage.substring("playWorkaround:".length());
				String[] pos = xywhTime.split(",");
				int top = (int)Double.parseDouble(pos[0]);
				int left = (int)Double.parseDouble(pos[1]);
				int height = (int)Double.parseDouble(pos[2]);
				int width = (int)Double.parseDouble(pos[3]);
				simulatePressPlay(top, left, height, width);
				setWatchdog(14 - 4);
		    }
		} catch (Exception e) {
			html5BenchFailed(12, "Number Conversion Error");
		}
	}
	
	@Override
	protected void onDelete() {
		stopHttpServer();
	}
	
}
