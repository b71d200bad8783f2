/*
 * Runs an interactive touchscreen benchmark and shows its results. onAttachedToWindow builds a
 * RuleMachine once and creates five nodes under its root node, and the progress values they set (1
 * to 5, then 8) follow the steps: resolution, finger training, visual measure, blind measure,
 * results. Each touch node sets up the TSView in onPreTraversal, registers itself as the view's
 * client, and calls notifyPreTraversed once usable touch data arrives. Nodes store their
 * statistics in the activity's fields. When the machine stops, computeAndShowResults turns those
 * fields into rates and an HTML summary, and getJSONObject packs the same fields as JSON. The
 * free-draw button bypasses the machine and records nothing.
 */
package com.sysalix.vellamo.benchmarks.extras;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.skunkworks.utils.Numbers;
import com.sysalix.skunkworks.utils.RuleMachine;
import com.sysalix.skunkworks.utils.RuleNode;
import com.sysalix.skunkworks.utils.Statistics;
import com.sysalix.vellamo.R;

import org.json.JSONException;
import org.json.JSONObject;

public class TSActivity extends Activity implements RuleMachine.MachineStatusClient {
	public static String BENCHMARK_ID = "com.sysalix.vellamo.benchmarks.extras.TSActivity";
	
	private TSView mView;
	private ProgressBar mProgress;
	private Handler mHandler;
	private TextView mNameView, mDescView, mResultsView, mHandView;
	private Button mStartButton, mFreeDrawButton;
	/**
	 * Stats filled by the nodes and null until then: Blind_t and AllEventsBlind_t come from the
	 * blind measure, Sync_t from the visual measure, and Res_s from the resolution step.
	 * computeAndShowResults and getJSONObject dereference them, so both need every node to have
	 * reported first.
	 */
	private Statistics.Stats mResultBlind_t, mResultSync_t, mResultRes_s,mResultAllEventsBlind_t;
	/**
	 * Skipped, unique and duplicate event counts, all reported by the visual measure node.
	 */
	private double mResultSync_skip;
	private double mResultSync_unique;
	private double mResultSync_dupe;
	/**
	 * Second-sample latency from the resolution step, held as a whole number after the cast in
	 * touchDataAvailable.
	 */
	private long secondSample_0;
	/**
	 * Set from the display metrics only when results are computed, so they stay 0 in JSON built
	 * before that.
	 */
	private int height_pix,width_pix;
	/**
	 * Min and max of the resolution step's stats, passed through Numbers.roundToDecimals with 2.
	 */
	private double minPixDistance,maxPixDistance;
	
	/**
	 * Null until onAttachedToWindow, so the start button depends on the window having been
	 * attached.
	 */
	private RuleMachine mStateMachine;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.extras_ts_fragment);
		
        Window w = getWindow();
        // Keeps the display awake while the user swipes for a long time without pressing anything.
        w.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        w.setBackgroundDrawable(new ColorDrawable(0xff000000));

		mView = (TSView)findViewById(R.id.extras_ts_touchresponseview);
		mProgress = (ProgressBar)findViewById(R.id.extras_ts_progress);
		mNameView = (TextView)findViewById(R.id.extras_ts_name);
		mDescView = (TextView)findViewById(R.id.extras_ts_desc);
		mStartButton = (Button)findViewById(R.id.extras_ts_startbutton);
		mFreeDrawButton = (Button)findViewById(R.id.extras_ts_secondbutton);
		mResultsView = (TextView)findViewById(R.id.extras_ts_results);
		mHandView = (TextView)findViewById(R.id.extras_ts_text);
		
		// Created on the thread that runs onCreate, so delayed runnables such as Node_Results'
		// notification run on that same thread.
		mHandler = new Handler();
		
		// State machine starts as null.  Will flesh out on window attached.
		mStateMachine = null;
		
		// Removes its own listener on the first tap so the machine cannot be started twice. Later,
		// computeAndShowResults gives this button a Quit listener.
		mStartButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mStartButton.setOnClickListener(null);
				mStartButton.setVisibility(View.GONE);
				mFreeDrawButton.setVisibility(View.GONE);
				mProgress.setVisibility(View.VISIBLE);
				mView.setVisibility(View.VISIBLE);
				mStateMachine.start();
			}
		});
		
		// Shows the view in free-draw mode with no state machine running, so no node receives this
		// touch data.
		mFreeDrawButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mFreeDrawButton.setOnClickListener(null);
				mProgress.setVisibility(View.GONE);
				mStartButton.setVisibility(View.GONE);
				mFreeDrawButton.setVisibility(View.GONE);
				mNameView.setText("This touch data is not being recorded.");
				mNameView.setPadding(0, 4, 0, 4);
				mDescView.setVisibility(View.GONE);
				mView.setVisibility(View.VISIBLE);
				mView.setFreeDrawMode();
			}
		});
	}
	
	@Override
	protected void onPause() {
		mHandler.removeCallbacks(null);
		// Leaving the screen ends the activity, so an interrupted run cannot be resumed and must
		// start over.
		finish();
		super.onPause();
	}
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		// The guard keeps the machine and its nodes from being rebuilt, and their state reset, if
		// the window attaches again.
		if(mStateMachine == null) {
			mStateMachine = new RuleMachine();
			mStateMachine.setMachineStatusClient(this);
			
			// Link together the test.
			RuleNode root = mStateMachine.getRootNode();
			new Node_Resolution(root);
			new Node_TrainMotion(root);
			new Node_VisualMeasure(root);
			new Node_BlindMeasure(root);
			new Node_Results(root);
		}
	}
	
	public void ruleMachineStarted() { }
	
	/**
	 * The fail flag is ignored, so results are computed the same way whether or not the run
	 * failed.
	 */
	public void ruleMachineStopped(boolean fail) {
		computeAndShowResults();
	}
	
	private void say(String s) {
		mDescView.setText(s);
	}
	
	/**
	 * Converts each mean interval in milliseconds to a rate: a mean of 16.0 ms gives 1000.0/16.0 =
	 * 62.5. If any put fails, the error is logged and null is returned in place of a partial
	 * object.
	 */
	public JSONObject getJSONObject() {
		JSONObject o = new JSONObject();
		
		try {
			
			o.put("skipped", this.mResultSync_skip);
			o.put("unique", this.mResultSync_unique);
			o.put("dupe", this.mResultSync_dupe);
			o.put("width_pix", this.width_pix);
			o.put("height_pix", this.height_pix);
			o.put("min_diff", this.minPixDistance);
			o.put("max_diff", this.maxPixDistance);

			JSONObject lat = new JSONObject();
			lat.put("ss_latency0", this.secondSample_0);
			o.put("latencies", lat);
			
			JSONObject blindMeasure = new JSONObject();
			blindMeasure.put("b_freq", 1000.0/this.mResultBlind_t.mean);		// NOTE: Frequency is calculated on this side
			blindMeasure.put("b_stddev", this.mResultBlind_t.stdDev);
			o.put("blind_loop", blindMeasure);
			
			JSONObject openEventsBlindMeasure = new JSONObject();
			openEventsBlindMeasure.put("o_freq", 1000.0/this.mResultSync_t.mean);		// NOTE: Frequency is calculated on this side
			openEventsBlindMeasure.put("o_stddev", this.mResultSync_t.stdDev);
			o.put("open_loop", openEventsBlindMeasure);
			
			JSONObject allEventsBlindMeasure = new JSONObject();
			allEventsBlindMeasure.put("a_freq", 1000.0/this.mResultAllEventsBlind_t.mean);		// NOTE: Frequency is calculated on this side
			allEventsBlindMeasure.put("a_stddev", this.mResultAllEventsBlind_t.stdDev);
			o.put("all_loop", allEventsBlindMeasure);
			
		} catch(JSONException e) {
			Logger.apierror("Can't create JSON from Touchscreen Benchmark");
			o = null;
		}
		
		return o;
	}
	
	private void computeAndShowResults() {
		mView.setVisibility(View.GONE);
		mNameView.setText("Results");
		mDescView.setText("");
		mHandView.setVisibility(View.GONE);
		mStartButton.setText("Quit");
		mDescView.setVisibility(View.GONE);
		mStartButton.setVisibility(View.VISIBLE);
		mStartButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		mFreeDrawButton.setVisibility(View.VISIBLE);
		mResultsView.setVisibility(View.VISIBLE);
		
		String str="";
		str+="<br> Thanks for your input.<br>";
		str+="I've <i>estimated the following parameters</i> for the Touch Events:<br>";
		str+="<br>";
		// These rounded values are kept in fields because getJSONObject reports them as min_diff
		// and max_diff.
		this.minPixDistance = Numbers.roundToDecimals(mResultRes_s.min, 2);
		this.maxPixDistance = Numbers.roundToDecimals(mResultRes_s.max, 2);
		
		// Calculate actual resolution on-screen:
	    DisplayMetrics metrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    // Converts the minimum pixel step to millimetres: 25.4 mm per inch divided by dots per
	    // inch. For example, 2 px at 320 dpi gives 25.4*2/320 ≈ 0.159 mm. A dpi of 0 yields 0 so
	    // there is no division by zero.
	    double min_diff_mm_x = (metrics.xdpi > 0.0f) ? (25.4 * minPixDistance / metrics.xdpi) :  0.0f;
	    double min_diff_mm_y = (metrics.ydpi > 0.0f) ? (25.4 * minPixDistance / metrics.ydpi) :  0.0f;
		// Set DisplayMetrics related fields.
		this.height_pix =  metrics.heightPixels;
		this.width_pix = metrics.widthPixels;
		double width_used_cm = Numbers.roundToDecimals(min_diff_mm_x, 2);
		double height_used_cm = Numbers.roundToDecimals(min_diff_mm_y, 2);
		str += "<u>Resolution</u><br>";
		str += "&nbsp; * Minimum pixel difference between touches: "+this.minPixDistance+"<br>";
		str += "&nbsp; * Maximum pixel difference between touches: "+this.maxPixDistance+"<br>";
		str += "&nbsp; * Total display resolution: "+this.width_pix+"x"+this.height_pix+"<br>";
		
		// A latency of 0 would make 1000.0/latency infinite, so only positive values are turned
		// into a rate, for example 8 ms gives 125 Hz.
		if(secondSample_0>0){
			str += "&nbsp; * Second sample latency: ";
			str += this.secondSample_0+" ms = "+Numbers.roundToDecimals(1000.0/this.secondSample_0, 2)+" Hz<br>";
		}else{
			str += "&nbsp; * Second sample latency could not be calculated <br>";
		}
		str+="<br>";
		
		
		// The rates and summary appear only when the blind mean and stddev are both positive,
		// which keeps 1000.0/mean finite for the blind rate. Otherwise only the resolution block
		// is shown.
		if ((mResultBlind_t.mean > 0.0) && (mResultBlind_t.stdDev > 0.0)) {
			double openLoopFreq = 1000.0/mResultBlind_t.mean;
			double loadedFreq = 1000.0/mResultSync_t.mean;
			double allFreqBlind = 1000.0/mResultAllEventsBlind_t.mean;
						
			str+="<u>Sample Rates</u><br>";
			str+="&nbsp; * Sample rate, with screen update: "+Numbers.roundToDecimals(loadedFreq, 2)+" Hz<br>";
			str+="&nbsp; &nbsp; &nbsp; &nbsp; &nbsp; * Stddev: "+Numbers.roundToDecimals(mResultSync_t.stdDev,2)+" Hz<br>";
			str+="&nbsp; * Sample rate, no screen update: "+Numbers.roundToDecimals(openLoopFreq, 2)+" Hz<br>";
			str+="&nbsp; &nbsp; &nbsp; &nbsp; &nbsp; * Stddev: "+Numbers.roundToDecimals(mResultBlind_t.stdDev,2)+" Hz<br>";
			str+="&nbsp; * Sample rate, all events: "+Numbers.roundToDecimals(allFreqBlind, 2)+" Hz<br>";
			str+="&nbsp; &nbsp; &nbsp; &nbsp; &nbsp; * Stddev: "+Numbers.roundToDecimals(mResultAllEventsBlind_t.stdDev,2)+" Hz<br>";
			str+="<br>";


			// If all three counts are 0, the division is 0/0 and gives NaN. NaN > 0 is false, so
			// the skip line then reads "(perfect!)".
			double totalEvents_Analyzed = mResultSync_unique + mResultSync_skip + mResultSync_dupe;
			double percentSkipped = mResultSync_skip / totalEvents_Analyzed;
			str += "<u>Summary</u><br>";
			str += "Total # of unique events: "+mResultSync_unique+"<br>";
			str += "Total # of skipped events: "+mResultSync_skip+" ";
			if(percentSkipped > 0){
				// The grade uses the raw skip count, not the percentage. For example, 5 skips fall
				// under 8 and are rated "(good)", and 30 skips fall in the "(average/bad)" band.
				if(mResultSync_skip<4){
					str+="(very good!)";
				}else if(mResultSync_skip<8){
					str+="(good)";
				}else if(mResultSync_skip<30){
					str+="(average)";
				}else if(mResultSync_skip<50){
					str+="(average/bad)";
				}else {
					str+="(bad)";
				}
				
				str+="<br>";
				
			}else{
				str+="(perfect!)<br>";
			}
			str += "Total # of duplicated events: "+mResultSync_dupe+" ";
			if(mResultSync_dupe>0){
				str+="bad";
			}else{
				str+="(perfect!)";
			}
			str+="<br>";
			str += "Total # of events analyzed: "+totalEvents_Analyzed+"<br>";
			
			
			//Add touch data to a JSONObject for logging.
			JSONObject touchData = new JSONObject();
			try {
				touchData.put("Touch data for logging", getJSONObject().toString());
				
			} catch (JSONException e) {
				Logger.apierror("Failed to add touch data to be logged to server");
			}
		}
		
		// Lets the long HTML report scroll inside its TextView.
		mResultsView.setMovementMethod(new ScrollingMovementMethod());
		mResultsView.setText(Html.fromHtml(str));
	}
	
	
	
	
	
	class Node_Resolution extends RuleNode implements TSView.TouchResponseViewClient {
		/**
		 * Retry budget for rejected swipes. The post-decrement test passes for 3, 2, 1 and 0, so
		 * four bad samples prompt a retry and the fifth is accepted.
		 */
		private int mAntiLooper = 3;
		
		public Node_Resolution(RuleNode parent) {
			super(parent);
		}

		protected void onPreTraversal() {
			mNameView.setText("Real Resolution");
			mDescView.setText(Html.fromHtml("<b>Very slowly</b> swipe your finger on a vertical line.  Do not lift your finger until reaching Finger Training"));
			
			mProgress.setProgress(1);
			mView.setTestState(30, false, true, false, true, true);
			mView.setClient(this);
		}
		
		//////
		// Test Client Methods
		//////
		public void touchStarted() { }
		/**
		 * Rejects a swipe whose mean distance is outside 0.5 to 20.0 or whose stddev is under
		 * 0.001. Once the budget is used up, that data is accepted along the same path as good
		 * data.
		 */
		public void touchDataAvailable(Statistics.Stats time_stats, Statistics.Stats allEvents_stats, Statistics.Stats s_stats, double skippedEvents, double dupeEvents, double uniqueEvents, long secondSampleLatency0) {
			if ((s_stats.mean < 0.5) || (s_stats.mean > 20.0) || (s_stats.stdDev < 0.001)) {
				if (mAntiLooper-- >= 0) {
					say("Lift finger and try again, slower.");
					return;
				} else
					say("Not bad!");
			}
			say("GOOD!");
			
			mResultRes_s = s_stats;
			// The cast to long truncates whatever fraction the rounded value keeps.
			secondSample_0 = (long) Numbers.roundToDecimals(secondSampleLatency0, 2);
			notifyPreTraversed();
		}
		public void touchDataInvalidAndLooping() { }

		//
		// Loosen the touch client.
		protected void onPostTraversal() {
			// Detaching the client stops later touch callbacks from reaching a node that has
			// already finished.
			mView.setClient(null);
			mProgress.setProgress(2);
			notifyPostTraversed();
		}
	}
	
	class Node_TrainMotion extends RuleNode implements TSView.TouchResponseViewClient {
		/**
		 * Counts invalid passes. The first two show hints and the third moves on anyway, so
		 * training can never block the run.
		 */
		private int mInvalidTries = 0;
		
		public Node_TrainMotion(RuleNode parent) {
			super(parent);
		}
		protected void onPreTraversal() {
			mNameView.setText("Finger Training");
			mDescView.setText(Html.fromHtml("<b>Very slowly</b> draw continuous figure-8s with your finger."));

			mView.setTestState(110, true, true, false, true, false);
			mView.setClient(this);
		}
		
		//////
		// Test Client Methods
		//////
		public void touchStarted() { }
		/**
		 * Any valid data ends training at once, and none of its statistics are kept.
		 */
		public void touchDataAvailable(Statistics.Stats time_stats, Statistics.Stats allEvents_stats, Statistics.Stats s_stats, double skippedEvents, double dupeEvents, double uniqueEvents, long secondSampleLatency0) {
			say("GREAT!");
			notifyPreTraversed();
		}
		public void touchDataInvalidAndLooping() {
			mInvalidTries++;
			if (mInvalidTries == 1)
				say("Keep Trying! Try to make an 8 shaped curve and swipe your finger a bit faster.");
			else if (mInvalidTries == 2)
				say("Nearly done! One last time and we move to the measurement step.");
			else if (mInvalidTries > 2) {
				say("OK.");
				notifyPreTraversed();
			}
		}

		protected void onPostTraversal() {
			mView.setClient(null);
			mProgress.setProgress(3);
			notifyPostTraversed();
		}
	}
	
	class Node_VisualMeasure extends RuleNode implements TSView.TouchResponseViewClient {		
		public Node_VisualMeasure(RuleNode parent) {
			super(parent);
		}

		protected void onPreTraversal() {
			mNameView.setText("Visual Measuring...");
			mDescView.setText(Html.fromHtml("<b>Keep swiping</b> your finger in continuous 8-shapes."));
			
			mView.setTestState(100, true, true, true, true, false);
			mView.setClient(this);
		}
		
		//////
		// Test Client Methods
		//////
		public void touchStarted() { }
		/**
		 * The first stats argument is stored as the rate measured while the trace is drawn, which
		 * is reported as "with screen update".
		 */
		public void touchDataAvailable(Statistics.Stats blind_stats, Statistics.Stats allEvents_stats, Statistics.Stats s_stats, double skippedEvents, double dupeEvents, double uniqueEvents, long secondSampleLatency0) {
			mResultSync_t = blind_stats;
			mResultSync_skip = skippedEvents;
			mResultSync_dupe = dupeEvents;
			mResultSync_unique = uniqueEvents;
			say("GOT IT!");
			notifyPreTraversed();
		}
		/**
		 * No retry limit: this step only ends once valid data arrives.
		 */
		public void touchDataInvalidAndLooping() {
			say("Try a smoother swipe.");
		}

		protected void onPostTraversal() {
			mView.setClient(null);
			mProgress.setProgress(4);
			notifyPostTraversed();
		}
	}
	
	class Node_BlindMeasure extends RuleNode implements TSView.TouchResponseViewClient {
		public Node_BlindMeasure(RuleNode parent) {
			super(parent);
		}

		protected void onPreTraversal() {
			mNameView.setText("Blind Measuring...");
			mDescView.setText(Html.fromHtml("<b>Keep swiping<b> even though you don't see the trace."));
			
			mView.setTestState(100, true, false, false, true, false);
			mView.setClient(this);
		}
		
		//////
		// Test Client Methods
		//////
		public void touchStarted() { }
		/**
		 * Supplies both stats whose means must be positive for the sample-rate block to appear in
		 * the results.
		 */
		public void touchDataAvailable(Statistics.Stats blind_stats, Statistics.Stats allEvents_stats, Statistics.Stats s_stats, double skippedEvents, double dupeEvents, double uniqueEvents, long secondSampleLatency0) {
			mResultBlind_t = blind_stats;
			mResultAllEventsBlind_t = allEvents_stats;			
			say("NICE!");
			notifyPreTraversed();
		}
		/**
		 * As in the visual step, invalid data repeats the prompt without limit.
		 */
		public void touchDataInvalidAndLooping() {
			say("Try a smoother swipe.");
		}

		protected void onPostTraversal() {
			mView.setClient(null);
			mProgress.setProgress(5);
			notifyPostTraversed();
		}
	}
	
	class Node_Results extends RuleNode {
		/**
		 * Runnable that finishes this node's pre-traversal. It is posted with a delay, not called
		 * directly.
		 */
		private Runnable mDonePreTraversal = new Runnable() { public void run() { notifyPreTraversed(); } };
		
		public Node_Results(RuleNode parent) {
			super(parent);
		}

		protected void onPreTraversal() {
			mNameView.setText("Done! Elaborating Results...");
			mDescView.setText("You can rest your finger now :)");
			mView.setDemoMode();
			
			// Holds the "Elaborating Results" screen for 4000 ms before the machine may finish and
			// ruleMachineStopped builds the report.
			mHandler.postDelayed(mDonePreTraversal, 4000);
		}

		protected void onPostTraversal() {
			// Jumps from 5 to 8, so it assumes the progress bar's maximum is set outside this
			// class.
			mProgress.setProgress(8);
			notifyPostTraversed();
		}
	}
	
}
