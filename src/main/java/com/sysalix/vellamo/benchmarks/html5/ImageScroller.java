/*
 * Runs an image-scrolling benchmark: it loads index.html from the bundled "0007" asset folder at
 * one-to-one zoom and hands it to WebScrollerBase for a vertical scroll. IDENTITY supplies the
 * name, category, description and the formula that turns the recorded figures into a score.
 */
package com.sysalix.vellamo.benchmarks.html5;

import com.sysalix.vellamo.R;
import com.sysalix.vellamo.benchmarks.AbstractBenchmark;
import com.sysalix.vellamo.benchmarks.BenchmarksActivity;
import com.sysalix.vellamo.shared.VCategory;

public class ImageScroller extends WebScrollerBase {
	private static final int SCROLL_DIRECTION_DURATION = 5000;

	public static AbstractBenchmark.Identity IDENTITY = new AbstractBenchmark.Identity() {
		
		@Override
		public String getName() {
			return "Image Scroller";
		}
		
		@Override
		public VCategory getVCategory() {
			return VCategory.HTML5_USEREXPERIENCE;
		}
		
		@Override
		public int getDescriptionString() {
			return R.string.bd_image_scroller;
		}
		
		@Override
		public int getDescriptionImage() {
			return 0;
		}
		
		@Override
		public String getAssetFolder() {
			return "0007";
		}
		
		@Override
		public boolean getRequiresNetwork() {
			return false;
		}

		@Override
		public String getMorphAlgorithm() {
			// Worked example: frameDrop 0.1, fps 50 and SmoothScore 80 give 0.9*50 + 45*80/100 =
			// 45 + 36 = 81.
			return "(1.0 - r.frameDrop) * r.fps + 45 * r.SmoothScore / 100";
		}
	};
	
	public ImageScroller(BenchmarksActivity benchmarksActivity) {
		super(benchmarksActivity);
	}
	
	@Override
	protected AutoWebView.ZoomMode getZoomMode() {
		return AutoWebView.ZoomMode.ZOOM_ONE_TO_ONE;
	}
	
	@Override
	protected void onStart() {
		setWatchdog(136);
		// The page path sits inside the same "0007" folder that getAssetFolder returns, so the two
		// must change together; SCROLL_DIRECTION_DURATION (5000) is passed as the last argument.
		startVerticalScroll(unpackedAssetUrl("0007/index.html"), 0,SCROLL_DIRECTION_DURATION);
	}
	
}
