package com.sysalix.vellamo.benchmarks.html5;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.os.Build;
import android.view.View;
import android.webkit.WebView;

import com.sysalix.skunkworks.utils.FpsCounter;
import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.vellamo.benchmarks.BenchmarksActivity;

import java.util.ArrayList;
import java.util.List;

public abstract class WebScrollerBase extends AbstractNetworkedBenchmark
{
	/** Pause between changing the scrolling direction*/
	private static final int PAUSE_BETWEEN_DIRECTION_CHANGE = 1000;
	/** Pause between checking that the webpage has loaded*/
	private static final int PAUSE_BETWEEN_LAYOUT_CHECKS = 100;
	/** Time in between each flingScroll */
	private static final int TIME_BETWEEN_FLINGS = 400;
	/** Time in between each scrollBy */
	private static final int TIME_BETWEEN_SCROLLS = 1;
	/** Default distance (in pixels) scrolled between scrollBy calls */
	private static final int DEFAULT_SCROLL_OFFSET = 10;
	/** Default initial velocity (in pixels per second) for flingScroll calls */
	private static final int DEFAULT_FLING_SPEED = 1100;
	/** Default number of scroll passes (down, then up) when running the benchmark */
	private static final int DEFAULT_NUM_REPEAT = 2;

	/** Using scrollBy to scroll a webpage */
	protected static final int SCROLL_TYPE_SCROLL = 0;
	/** Using flingScroll to scroll a webpage */
	protected static final int SCROLL_TYPE_FLING = 1;

	/** The scroll type we're currently using */
	private int scrollType = SCROLL_TYPE_SCROLL;
	/** Distance (in pixels) scrolled between scrollBy calls */
	private int scrollOffset = 0;
	/** Initial velocity (in pixels per second) for flingScroll calls */
	private int flingSpeed = 0;
	/** Minimum time the webpage should scroll in a given direction (in ms) */
	private int scrollDuration = 0;

	/** Duration (in seconds) of each scroll pass */
	private List<Double> mScrollTimes = new ArrayList<Double>();
	/** Number of draw cycles (frames) during each scroll pass */
	private List<Double> mScrollFrames = new ArrayList<Double>();
	/** Time (system clock) the WebView's onDraw method was called */
	private List<Double> mDrawTime = new ArrayList<Double>();
	/** MSE over the scrolling cycle */
	private List<Double> mMseList = new ArrayList<Double>();
	/** Object that calculates the score using the MSE */
	private FpsCounter mFpsCounter = new FpsCounter(0);

	/** Whether drawing time should be recorded */
	private boolean mEnableLogDrawTime = false;
	/** Total number of scrolls performed */
	private long mTotalScrolls = 0;
	/** System clock time (in ms) when the scrolling started */
	private long mScrollStartTime = 0;
	/** System clock time (in ms) when the page loading started */
	private long mPageLoadStartTime = 0;

	public WebScrollerBase(BenchmarksActivity activity)
	{
		super(activity);
	}

	@Override
	protected void onDelete()
	{
		// The pending scroll tick is removed so that it cannot run against a deleted benchmark.
		removeRunnableFromQueue(mScrollRunnable);

		super.onDelete();
	}

	/**
	 * Set parameters to run the appropriate Web Scrolling sub-benchmark (fling
	 * vs scroll) using flingScroll() or scrollBy() and tell the WebView to load
	 * the URL
	 *
	 * @param url URL of the webpage to load
	 * @param desiredScrollType either SCROLL_TYPE_SCROLL or SCROLL_TYPE_FLING
	 * @param scrollDirectionDuration time (in ms) the page should scroll in one direction
	 */
	protected void startVerticalScroll(String url, int desiredScrollType, int scrollDirectionDuration)
	{
		// Keep the scrollbar permanently shown as an overlay inside the content
		mWebView.setScrollbarFadingEnabled(false);
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		// API level 14 and above use 1.2 times the default fling speed, which is 1320 px/s.
		if (android.os.Build.VERSION.SDK_INT >= 14) {
			// Increase the fling speed on newer platforms
			flingSpeed = (int)(1.2 * DEFAULT_FLING_SPEED);
		}
		else {
			flingSpeed = DEFAULT_FLING_SPEED;
		}
		scrollOffset = DEFAULT_SCROLL_OFFSET;
		scrollType = desiredScrollType;
		scrollDuration = scrollDirectionDuration;

		// This time is the baseline for both loadTime_dom and loadTime_page.
		mPageLoadStartTime = System.currentTimeMillis();
		loadUrl(url);
	}

	/**
	 * This method is called every time the WebView starts scrolling down (need
	 * to overwrite this to keep track of scrolling).
	 */
	protected void onDownScrollStarted()
	{
		// Going down and going up share these hooks, so each pass starts with a fresh timer, draw
		// count and list of draw times.
		mScrollStartTime = System.currentTimeMillis();
		((FrameCountingWebView)mWebView).resetDrawCounter();
		mDrawTime.clear();
		mEnableLogDrawTime = true;
	}

	/**
	 * This method is called every time the WebView finished scrolling down (need
	 * to overwrite this to keep track of scrolling).
	 */
	protected void onDownScrollEnded()
	{
		long scrollStopTime = System.currentTimeMillis();
		double scrollTime = ((double)scrollStopTime - (double)mScrollStartTime)/1000.0;
		// The start time is set to 0 between passes, which turns off the duration-based end check
		// in the scroll runnable.
		mScrollStartTime = 0;
		mScrollTimes.add(scrollTime);

		double scrollFrames = ((FrameCountingWebView)mWebView).getDrawCounter()/1.0;
                mScrollFrames.add(scrollFrames);

		mEnableLogDrawTime = false;
		// Logging is stopped before the MSE is computed, so no draw time is added while the list
		// is being read.
		double theMse = mFpsCounter.getSmoothMse(mDrawTime);
		mMseList.add(theMse);
	}

	/**
	 * This method is called every time the WebView starts scrolling up (need
	 * to overwrite this to keep track of scrolling).
	 */
	protected void onUpScrollStarted()
	{
		onDownScrollStarted();
	}

	/**
	 * This method is called every time the WebView finished to scroll up (need
	 * to overwrite this to keep track of scrolling).
	 */
	protected void onUpScrollEnded()
	{
		onDownScrollEnded();
	}

	/**
	 * This method is called by the scroll runnable after scrolling logic
	 * is complete (need to overwrite this to compute results).
	 */
	protected void onScrollingFinished()
	{
		// The times and frames lists must be the same length and not empty, and at least 10 ticks
		// must have run. Otherwise the per-pass loop and the averages below would divide by zero
		// or read mismatched entries.
		if (	mScrollTimes.size() != mScrollFrames.size() ||
		    	mScrollTimes.isEmpty() ||
		    	mTotalScrolls < 10) {

			Logger.warn("WebScrollerBase: incongruence: " + mScrollTimes.size() + " vs " + mScrollFrames.size() + ", " + mTotalScrolls);
			html5BenchFailed(12, "Incongruence in FPS measurement");
			return;
		}

		double sumFps = 0.0;
		long sumFrames = 0;
		int i;

		for (i = 0; i < mScrollTimes.size(); i++) {
			double t = mScrollTimes.get(i);
			double f = mScrollFrames.get(i);
			// A pass shorter than 1 ms or with no frames is rejected, because f/t would blow up or
			// be zero.
			if (t <= .001 || f < 1.0) {
				html5BenchFailed(12, "Numbers out of range");
				return;
			}

			sumFrames += f;
			double fps = f/t;
			sumFps += fps;

			mResult.setRawData("time" + i,   t);
			mResult.setRawData("frames" + i, f);
			mResult.setRawData("fps" + i,    fps);
		}
		double avgFps = sumFps/mScrollTimes.size();
		mResult.setRawData("fps", avgFps);
		// Each pass counts one extra tick, the one that detects its end and does not scroll, so
		// one tick per pass is removed to leave only the ticks that issued a scroll or fling.
		mTotalScrolls -= DEFAULT_NUM_REPEAT;
		// Frames dropped is scroll ticks minus draws. For example, 200 ticks and 190 draws give 10
		// dropped and a ratio of 0.05. More draws than ticks gives a negative ratio, which the
		// next check turns into 0.
		double framesDropped = 1.0*(mTotalScrolls - sumFrames);
		double framesDropRatio = framesDropped/mTotalScrolls;
                // Any ratio below 5%, negative values included, is reported as zero dropped
                // frames.
                if (framesDropRatio < 0.05)
                    framesDropRatio = 0.0;
		mResult.setRawData("frameDrop", framesDropRatio);

		double totalMse = 0.0;
		for (i = 0; i < mMseList.size(); i++) {
			totalMse += mMseList.get(i);
			mResult.setRawData("MSE" + i, mMseList.get(i));
		}
		// mMseList gets one entry each time a pass ends, just like mScrollTimes, so it is not
		// empty once the check above has passed.
		double avgMse = totalMse/mMseList.size();

		double smoothFactor = mFpsCounter.getSmoothFactor(avgFps);
		// With avgMse 2 and smoothFactor 3, the score is (10 - 6) / 10 * 100 = 40. A weighted MSE
		// of 10 or more drops the score to 0.
		double smoothScore = (10.0 - avgMse * smoothFactor) / 10.0 * 100.0;
		if (smoothScore < 0.0)
			smoothScore = 0.0;
		mResult.setRawData("SmoothAvgMSE", avgMse);
		mResult.setRawData("SmoothFactor", smoothFactor);
		mResult.setRawData("SmoothScore", smoothScore);

		html5BenchEnded();
	}

	/**
	 * When the webpage has loaded, record the load time and wait for a picture
	 * before starting to scroll.
	 */
	@Override
	public void onWebPageFinished(WebView view, String url)
	{
		long stopTime = System.currentTimeMillis();
		double delta = ((double)stopTime - (double)mPageLoadStartTime)/1000.0;
		mResult.setRawData("loadTime_dom", delta);
		// We need a picture, to start the timed scroll
		mWebView.setPictureListener(new StartAfterGettingThePicture());
	}

	@Override
	protected AutoWebView createAutoWebView(Context context)
	{
		// The frame counting view is required, because the scroll hooks cast mWebView to
		// FrameCountingWebView.
		return new FrameCountingWebView(context);
	}

	//-----------------------------------------------------------------------------------------

	/**
	 * Subclass of AutoWebView that counts the number of times we get a call to
	 * the onDraw method, over the course of a scroll event.
	 */
	private class FrameCountingWebView extends AutoWebView
	{
		private int mDrawCounter = 0;
		public FrameCountingWebView(Context context)
		{
			super(context);
		}
		public void resetDrawCounter()
		{
			mDrawCounter = 0;
		}
		public long getDrawCounter()
		{
			return mDrawCounter;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			mDrawCounter++;
			super.onDraw(canvas);
			// Draw timestamps are logged only while a pass is being timed. They feed the MSE
			// computed when the pass ends.
			if (mEnableLogDrawTime) {
				double drawTime = System.currentTimeMillis();
				mDrawTime.add(drawTime);
			}
		}
	}

	//-----------------------------------------------------------------------------------------

	/**
	 * A scroll script starts once we have a picture of the page to work with.
	 */
	protected class StartAfterGettingThePicture implements WebView.PictureListener
	{
		private boolean mStarted = false;

		@Override
		public void onNewPicture(WebView view, Picture picture)
		{
			// Only the first new picture starts the scroll script. Later repaints would otherwise
			// keep restarting it and reset mTotalScrolls.
			if (!mStarted)
			{
				mStarted = true;

				long stopTime = System.currentTimeMillis();
				double delta = ((double)stopTime - (double)mPageLoadStartTime)/1000.0;
				mResult.setRawData("loadTime_page", delta);

				// Any queued run is removed before scheduling, so that only one chain of scroll
				// ticks is ever active.
				removeRunnableFromQueue(mScrollRunnable);
				executeDelayed(PAUSE_BETWEEN_LAYOUT_CHECKS*2, mScrollRunnable);
				// The tick count starts at zero here, so ticks from an earlier page load do not
				// enter the frame-drop ratio.
				mTotalScrolls = 0;
			}
		}
	}

	//-----------------------------------------------------------------------------------------

	/**
	 * The scrolling event is controlled by this Runnable.
	 */
	private Runnable mScrollRunnable = new Runnable()
	{
		private int mIteration = 0;
		private boolean mStopped = true;

		public void run()
		{
			if (mIteration >= DEFAULT_NUM_REPEAT)
			{
				removeRunnableFromQueue(mScrollRunnable);
				onScrollingFinished();
			}
			else
			{
				// Even passes scroll down and odd passes scroll up. With DEFAULT_NUM_REPEAT at 2,
				// that makes one pass down and then one pass up.
				boolean goingDown = (mIteration % 2) == 0;

				mTotalScrolls++;
				// The content height is scaled to view pixels so that it can be compared with
				// getScrollY plus getBottom.
				int contentHeightInViewCoordinates = Math.round(mWebView.getContentHeight() * mWebView.getScale());
				int scrollPosition = goingDown
					? mWebView.getScrollY() + mWebView.getBottom()
					: mWebView.getScrollY();
				// A content height under 1000 view pixels is treated as a page that is still
				// laying out. The tick retries after a short pause and does not scroll, but it
				// still counts toward mTotalScrolls.
				if (contentHeightInViewCoordinates < 1000) {
					// Hope for page loading to finish here.
					executeDelayed(PAUSE_BETWEEN_LAYOUT_CHECKS, mScrollRunnable);
				} else {
					boolean reachedTheBottom = (goingDown && (scrollPosition >= contentHeightInViewCoordinates));
					boolean reachedTheTop = (!goingDown && (scrollPosition <= 0));

					// A downward pass also ends once it has run longer than scrollDuration. The
					// upper bound of 100 minutes keeps a bad start time from ending the pass.
					if (mScrollStartTime > 0 && goingDown)
					{
						long elapsed = System.currentTimeMillis() - mScrollStartTime;
						if (elapsed > scrollDuration && elapsed < 60*1000*100)
							reachedTheBottom = true;
					}

					if (reachedTheBottom)
					{
						mStopped = true;
						onDownScrollEnded();
						mIteration++;
						executeDelayed(PAUSE_BETWEEN_DIRECTION_CHANGE, mScrollRunnable);
					}
					else if (reachedTheTop)
					{
						mStopped = true;
						onUpScrollEnded();
						mIteration++;
						executeDelayed(PAUSE_BETWEEN_DIRECTION_CHANGE, mScrollRunnable);
					}
					else {
						switch(scrollType) {
							case SCROLL_TYPE_SCROLL:
								int dy = goingDown
									? scrollOffset
									: -scrollOffset;
								mWebView.scrollBy(0, dy);
								break;
							case SCROLL_TYPE_FLING:
								int flingSpeedY = goingDown
									? flingSpeed
									: -flingSpeed;
								mWebView.flingScroll(0, flingSpeedY);
								break;
							default:
								break;
						}
						// The start hooks run only on the first scroll tick after a direction
						// change, so the timer and draw counter are reset once per pass and not on
						// every tick.
						if (mStopped)
						{
							mStopped = false;
							if (goingDown)
								onDownScrollStarted();
							else
								onUpScrollStarted();
						}

						// Fling ticks are spaced further apart so that each fling has time to move
						// the page before the next one is issued.
						executeDelayed(
							(scrollType == SCROLL_TYPE_FLING)
							? TIME_BETWEEN_FLINGS
							: TIME_BETWEEN_SCROLLS, 
							mScrollRunnable);
					}
				}
			}
		}
	};
}
