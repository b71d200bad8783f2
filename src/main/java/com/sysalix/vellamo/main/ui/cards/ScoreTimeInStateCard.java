/*
 * Draws a bubble chart, when the card is expanded, of how long each benchmark in a chapter spent
 * at each CPU speed. The data comes from each result's time-in-state difference JSON.
 * onCardInjectExpandedView first calls init, which fills two shared lists: mSpeeds with every
 * distinct speed seen, and mBenchmarkChapter with one speed-to-time map per result, in result
 * order. The drawing code then uses the list position as X, the speed divided by 1000 as Y, and
 * the time as bubble size. If no speed was found, a missing-data text replaces the chart.
 */
package com.sysalix.vellamo.main.ui.cards;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sysalix.skunkworks.ui.AniUtils;
import com.sysalix.skunkworks.ui.cards.CardsViewBaseCard;
import com.sysalix.skunkworks.ui.cards.CardsViewDefaultCard;
import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.vellamo.R;
import com.sysalix.vellamo.benchmarks.BenchmarkResult;
import com.sysalix.vellamo.main.scores.ChapterScore;
import com.sysalix.vellamo.shared.VellamoInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYValueSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ViewConstructor")
public class ScoreTimeInStateCard extends CardsViewDefaultCard{

    /**
     * Distinct speeds parsed from the JSON keys of all results, in the order first seen; they are
     * sorted ascending before drawing, so the last entry is the maximum used for the Y range.
     */
    private final ArrayList<Long> mSpeeds;
    /**
     * One entry per benchmark result, in the order of benchmarkResults; each maps speed to a map
     * of summed time to the number of entries summed, kept ordered by speed because init builds a
     * TreeMap.
     */
    private final ArrayList<Map<Long, HashMap<Integer, Integer>>> mBenchmarkChapter;
	private final ChapterScore mChapterScore;

	public ScoreTimeInStateCard(Context context, ChapterScore chapterScore, CardsViewBaseCard.Elevation elevation) {
		super(context, elevation);
		mChapterScore= chapterScore;

        setCardTopbarTitle(context.getString(R.string.card_explore_time_in_state_title));
		setCardContextButtonMode(ContextButtonMode.ExpanderOneLevel, true);
		
        mSpeeds = new ArrayList<Long>();
	    mBenchmarkChapter = new ArrayList<Map<Long,HashMap<Integer,Integer>>>();
	}

	@Override
	protected void onCardInjectExpandedView(FrameLayout basecontentview,
			LayoutInflater layoutInflater) {
		//init
        init(mChapterScore.benchmarkResults);

      // Empty when no result carried any time-in-state key, or when init stopped on a
      // JSONException before reading the first key.
      if(mSpeeds.isEmpty()){
        View parentLayout = layoutInflater.inflate(R.layout.card_label_text, basecontentview, true);
        TextView textView = (TextView) parentLayout.findViewById(R.id.card_label_text);
        textView.setText(R.string.card_timestate_missing_data);
            }
      else {

    //init
    Context context = getContext();
    Resources res = getResources();
    
    final int labelSize = res.getDimensionPixelSize(R.dimen.TextSmallerSize);
    final int axisSize = res.getDimensionPixelSize(R.dimen.TextSmallSize);
    
    View parent = layoutInflater.inflate(R.layout.card_vlayout_expansion, basecontentview, true);
    LinearLayout child = (LinearLayout)parent.findViewById(R.id.card_vlayout_expansion);
   
    // Ascending order puts the highest speed last, which the Y-axis maximum reads further down.
    Collections.sort(mSpeeds);
    final int seriesColor = mChapterScore.getChapter().toScoreColor(res);
    // Data separated for each series
    XYMultipleSeriesDataset dataSet = new XYMultipleSeriesDataset();
    // Org renderer, bubbles
    XYMultipleSeriesRenderer multiRenderer = new XYMultipleSeriesRenderer();

    
    // number of series
    final int benchmarkSize = mBenchmarkChapter.size();
    
    // preparing the value series
    for(int benchmark=0; benchmark < benchmarkSize; benchmark++){
      // One series per benchmark result; the empty title is never shown because the legend is
      // turned off below.
      XYValueSeries benchmarkSerial = new XYValueSeries("");
     
      Map<Long, HashMap<Integer, Integer>> finalbenchmarkResult = mBenchmarkChapter.get(benchmark);
      // Benchmarks are placed at X = 1..n, leaving 0 and n+1 as blank padding on the X range set
      // below.
      double xBenchmarkValue = (double) (benchmark+1);
            
      for(Long key: finalbenchmarkResult.keySet()){
    	//add the data to serial
    	double yBenchmarkValue = ((double)key)/1000;
        HashMap<Integer,Integer> benchmarkKey = finalbenchmarkResult.get(key);
       	for(Integer keyValue: benchmarkKey.keySet()){
       	   // Bubble size is the summed time divided by its count using integer division before the
       	   // cast, so a single entry of 250 gives 250 and a sum of 251 over 2 gives 125.
       	   double benchmarkColor = keyValue.intValue() / benchmarkKey.get(keyValue).intValue();
       	   benchmarkSerial.add(xBenchmarkValue, yBenchmarkValue, (benchmarkColor));
        }
        
      }
      // Series and renderers are added in the same order, so the n-th renderer colours the n-th
      // series; all of them use the chapter's score colour.
      dataSet.addSeries(benchmarkSerial);
      
      //Set some attributes of the renderer
      XYSeriesRenderer XYrendererBenchmark = new XYSeriesRenderer();
      XYrendererBenchmark.setColor(seriesColor);
      
      multiRenderer.addSeriesRenderer(XYrendererBenchmark);
    }
    
    
    // ORG render settings -- begin
		multiRenderer.setOrientation(XYMultipleSeriesRenderer.Orientation.HORIZONTAL);
		multiRenderer.setShowGrid(false);
		multiRenderer.setXTitle(context.getString(R.string.card_benchmark_number));
		multiRenderer.setYTitle(context.getString(R.string.card_timestate_cpu_speed));
		multiRenderer.setYLabelsPadding(AniUtils.dp2px(4));
		multiRenderer.setYLabelsAlign(Paint.Align.RIGHT);
		multiRenderer.setYLabelsVerticalPadding(-labelSize/3);
		multiRenderer.setAxisTitleTextSize(axisSize);
		multiRenderer.setLabelsColor(res.getColor(R.color.CardPlotChartLabels));
		multiRenderer.setShowLegend(false);
		multiRenderer.setZoomButtonsVisible(false);
		multiRenderer.setZoomEnabled(false, false);
		multiRenderer.setPanEnabled(false, false);
		
		multiRenderer.setMarginsColor(Color.WHITE);
		// Margins are top, left, bottom, right; the 40dp left margin leaves room for the
		// right-aligned speed labels.
		multiRenderer.setMargins(new int[] { AniUtils.dp2px(8),
				AniUtils.dp2px(40), AniUtils.dp2px(4),
				AniUtils.dp2px(0) });

		final int labelColor = res.getColor(R.color.CardPlotChartAxisValues);
		multiRenderer.setXLabelsColor(labelColor);
		multiRenderer.setYLabelsColor(0, labelColor);
		multiRenderer.setLabelsTextSize(labelSize);
		
    // ORG render settings -- end
		
		//and ranges 
		multiRenderer.setYAxisMin(0, 0);
	    // The Y maximum is at least 2300 plus 200 of headroom: a top speed of 1958400 gives 1958,
	    // so the max is 2500, while 2649600 gives 2649 + 200 = 2849.
	    multiRenderer.setYAxisMax(Math.max(2300, mSpeeds.get(mSpeeds.size()-1)/1000)+200, 0);
	    multiRenderer.setXAxisMin(0.0);
	    multiRenderer.setXAxisMax(benchmarkSize+1);

	    //X labels
	    multiRenderer.setXLabels(0);
        for(int benchmark=1; benchmark<=benchmarkSize; benchmark++){
        	multiRenderer.addXTextLabel(benchmark, Integer.toString(benchmark));
        }
        
        //Y labels
        multiRenderer.setYLabels(0);
        for(long speed: mSpeeds){
        	// Long division truncates: 1497600 puts label 1497 at Y 1497, while its bubbles sit at
        	// 1497.6 because the series divides as a double.
        	Long speedbox = (speed/1000);
        	multiRenderer.addYTextLabel(speedbox, String.valueOf(speedbox));
        }
             
         // Zoom and pan were disabled above, so the chart stays fixed inside the card at the fixed
         // height set next.
         GraphicalView graphicalView = ChartFactory.getBubbleChartView(context, dataSet, multiRenderer);

        final int chartHeight = context.getResources()
                .getDimensionPixelSize(R.dimen.CardBigChartHeight);
        child.addView(graphicalView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, chartHeight));

        // The explanation under the chart is added only when the hints setting is on.
        if (VellamoInfo.getSettingsShowHints(context)) {
            TextView explanationText = new TextView(context);
            explanationText
                    .setText(R.string.card_plot_tis_bubble_chart_explanation);
            explanationText.setPadding(0, AniUtils.dp2px(2), 0, 0);
            explanationText.setTextColor(res.getColor(R.color.TextColorLighter));
            explanationText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    res.getDimension(R.dimen.TextSmallerSize));
            explanationText.setGravity(Gravity.CENTER);
            child.addView(explanationText, new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
      	}
  }
    
	/**
	 * Builds one speed map per result and collects speeds. Each key is parsed as a long speed, and
	 * its integer value is stored as a one-entry map of time to 1. If the parsed speed is already
	 * present, for example from "800" and "0800", every stored time is added to the new one and
	 * its count raised by one. A JSONException ends the loop for all later results and keeps what
	 * was added so far.
	 */
	@SuppressLint("UseSparseArrays")
	private void init(ArrayList<BenchmarkResult> benchmarkResults){
		
		try {
			for(BenchmarkResult benchmarkResult: benchmarkResults){
			  // CPUSpeed containing selected speeds' values
			  // from the time-in-state difference
			  Map<Long, HashMap<Integer,Integer>> CPUSpeed = new TreeMap<Long, HashMap<Integer, Integer>>();
			  
			  // Cycling through the time-in-state difference values,
			  // grouping them by CPU speed
			  JSONObject tisDiff = benchmarkResult.getTimeInStateDiff();
			  Iterator<?> cpuKeys = tisDiff.keys();
			  
			  while( cpuKeys.hasNext() ){
		         String stateName = (String)cpuKeys.next();
		         // A non-numeric key throws NumberFormatException, which leaves init because only
		         // JSONException is caught.
		         Long cpuSpeedKey = Long.parseLong(stateName);
		         
		         HashMap<Integer,Integer> timeValue = new HashMap<Integer,Integer>() ;
		         int timeValueKey = tisDiff.getInt(stateName);		         
		         
		         // A fresh speed gets a single time with count 1; for example, key "1497600" with
		         // value 320 stores 1497600 -> {320: 1}.
		         if(!CPUSpeed.containsKey(cpuSpeedKey)){
		        	 timeValue.put(timeValueKey, 1);
		         }
		         //add in the value+
		         else {
		        	 HashMap<Integer, Integer> map = CPUSpeed.get(cpuSpeedKey);
		        	 // Merging example: a stored {320: 1} plus a new value 80 gives {400: 2},
		        	 // which replaces the old map at the put below.
		        	 for(Integer timeValueKeys: map.keySet()){
		        		 Integer keyValue = timeValueKeys + timeValueKey; 
		        		 Integer objectValue = map.get(timeValueKeys) + 1;
		        		 timeValue.put(keyValue, objectValue);
		        	 }
		         }
		         CPUSpeed.put(cpuSpeedKey,timeValue);
		          
		         // contains scans the list, keeping mSpeeds free of duplicates across all results.
		         if(!mSpeeds.contains(cpuSpeedKey))
		         {mSpeeds.add(cpuSpeedKey);}
			  }
			  
			  mBenchmarkChapter.add(CPUSpeed);
			  
			  
			  
			}
} catch (JSONException e) {
        // Only logged; the maps and speeds added before the failure stay in the lists and are
        // drawn.
        Logger.apiException(e);
      } 
	}
}
