/*
 * Drives one benchmark at a time through a NativeContentsView. Subclasses inflate a layout and
 * then call setup, which wires the views together. The lifecycle runs as plug, load, run, ended or
 * failed, then unload. Each asynchronous step reports back to RunnerView.Callbacks from an
 * animation callback or a benchmark callback, so the methods return before the listener hears
 * about the result. mBenchmark holds the single loaded benchmark between load and unload.
 */
package com.sysalix.vellamo.benchmarks;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sysalix.skunkworks.ui.AniUtils;
import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.vellamo.R;
import com.sysalix.vellamo.shared.VellamoBuildConfig;
import com.sysalix.vellamo.shared.VellamoInfo;

import java.util.ArrayList;

// TODO MOVE THE LOCALIZED-NAME STUFF TO BASE CLASS?

@SuppressLint("ViewConstructor")
public abstract class RunnerNative extends RunnerView implements AbstractBenchmark.Callbacks {
	/**
	 * View references filled in by setup; they stay null until setup has run.
	 */
	private NativeContentsView mContents = null;
	private TextView mContentsShader = null;
	private TextView mContentsDescription = null;
	/**
	 * The loaded benchmark, from loadBenchmarkAsync until unloadAndDeleteBenchmark.
	 */
	private AbstractBenchmark mBenchmark = null;
	private ProgressBar mHeaderProgress = null;
	private TextView mHeaderText = null;

	RunnerNative(Context context, int totalSteps, RunnerView.Callbacks callbacks) {
		super(context, totalSteps, callbacks);
	}

	// ---------------------------------------------------------------------------------------------
	// API
	// ---------------------------------------------------------------------------------------------

	void setup(ArrayList<String> sequence, String extractionSubstring) {
		// Must run after the subclass inflates its layout; a missing contents id leaves mContents
		// null, which fails on the next line.
		mContentsShader = (TextView) findViewById(R.id.runnerview_shader);
		mContentsDescription = (TextView) findViewById(R.id.runnerview_description);
		mContents = (NativeContentsView) findViewById(R.id.runnerview_contents);
		mContents.setShaderView(mContentsShader);
		mContents.populateItemsFromBenchmarkIds(sequence, extractionSubstring);
		mHeaderProgress = (ProgressBar) findViewById(R.id.runnerview_header_progress);
		mHeaderText = (TextView) findViewById(R.id.runnerview_header_text);
	}

	@Override
	public void plugAsync() {
		// The 200 ms fade is not tracked; onRunnerViewPlugged comes from the last element's
		// entrance.
		AniUtils.animateFadeIn(this, 200, null);
		mContents.animateEntrance(mOnEntranceComplete, false);
	}

	@Override
	public void unplugAsync() {
		// Exit animations run without a callback; completion is reported by the 600 ms fade of the
		// whole runner.
		mContents.animateEntrance(null, true);
		AniUtils.animateFadeOut(this, 600, mOnExitComplete);
	}

	@Override
	public boolean loadBenchmarkAsync(AbstractBenchmark benchmark, int currentStep) {
		// Only one benchmark may be loaded at a time, so unloadAndDeleteBenchmark must run before
		// the next load.
		Logger.apiAssert(mBenchmark == null);
		boolean imported = false;

		// supports runs first; RunnerMetal and RunnerMulti use instanceof, which is false for
		// null, so null is rejected there.
		if (!supports(benchmark) || benchmark == null) {
			Logger.apierror("benchmark of the wrong kind!");
		} else {
			mBenchmark = benchmark;
			mBenchmark.setCallbacks(this);

			// Step and label feed the header progress bar and text.
			mRunnerCurrentStep = currentStep;
			mRunnerLabel = mBenchmark.getLocalizedName(getContext());

			refreshProgressAndLabel(mHeaderProgress, mHeaderText);

			// XXX-TODO another approach for language changes would be to release
			// all extracted loaded benchmarks
			// (fully executed or unloaded) and re-apply it here:

			mContents.animateSelectElement(mBenchmark.getBenchmarkId(), mOnSelectedComplete);

			// 0 means there is no description, and the old text is kept.
			int descriptionId = mBenchmark.ID().getDescriptionString();
			if (mContentsDescription != null && descriptionId != 0) {
				mContentsDescription.setText(descriptionId);
			}

			String localizedName = mBenchmark.getLocalizedName(getContext());
			if (localizedName != null && mContentsShader != null) {
				// $BENCHMARK in the busy text is replaced with the localized name.
				String s = getContext().getString(R.string.ba_runnerview_busy_text);
				s = s.replace("$BENCHMARK", localizedName);
				mContentsShader.setText(s);
			}

			imported = true;
		}

		return imported;
	}

	@Override
	public boolean runBenchmarkAsync() {
		boolean executing = false;

		// Returns false when nothing is loaded.
		if (mBenchmark == null) {
			Logger.apierror("didn't load any benchmark!");
		} else {
			// Fake execution runs only when both the build flag and the setting are on.
			if (VellamoBuildConfig.QUALCOMM_INTERNAL && VellamoInfo.getSettings_INT_FakeBenchmarking(getContext())) {
				mBenchmark.perform_FakeExecution();
			} else {
				mBenchmark.performStart();
			}

			executing = true;
		}

		return executing;

	}

	@Override
	public void onBenchmarkEnded(BenchmarkResult results) {
		// Detaches callbacks before notifying, but the benchmark stays loaded until
		// unloadAndDeleteBenchmark.
		mBenchmark.setCallbacks(null);
		RunnerView.Callbacks callbacks = getCallbacks();
		if (callbacks != null) {
			callbacks.onBenchmarkExecutionEnded(mBenchmark);
		}
	}

	@Override
	public void onBenchmarkFailed(int failCode, String failReason) {
		// A failure is reported through the same ended callback; failCode and failReason are
		// dropped.
		mBenchmark.setCallbacks(null); // XXX-TODO extract specific
										// failCode/failReason, using a
										// specific callback

		RunnerView.Callbacks callbacks = getCallbacks();
		if (callbacks != null) {
			callbacks.onBenchmarkExecutionEnded(mBenchmark);
		}
	}

	@Override
	public void aboutToQuitBenchmarking() {
		// Replaces the busy text with the stopping text.
		if (mContentsShader != null) {
			Context c = getContext();
			if (c != null) {
				mContentsShader.setText(c.getString(R.string.ba_runnerview_stopping_text));
			}
		}
	}

	@Override
	public void unloadAndDeleteBenchmark() {
		// No-op when nothing is loaded; clearing mBenchmark lets the next load pass its assertion.
		if (mBenchmark != null) {
			mBenchmark.setCallbacks(null);
			mBenchmark.performDelete();
			mBenchmark = null;
		}
	}

	// ---------------------------------------------------------------------------------------------
	// layout / measurement
	// ---------------------------------------------------------------------------------------------

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Each child is measured with this view's own specs, to match onLayout filling it.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).layout(0, 0, r - l, b - t);
		}
	}

	// ---------------------------------------------------------------------------------------------
	// animation callbacks
	// ---------------------------------------------------------------------------------------------

	private final AniUtils.AniCallbacks mOnEntranceComplete = new AniUtils.AniCallbacks() {
		// Reports plugging once the contents' entrance animation ends.
		@Override
		public void onEnd() {
			RunnerView.Callbacks callbacks = RunnerNative.this.getCallbacks();

			if (callbacks != null) {
				callbacks.onRunnerViewPlugged();
			}
		}
	};

	/**
	 * Reports unplugging once the runner's fade-out ends.
	 */
	private final AniUtils.AniCallbacks mOnExitComplete = new AniUtils.AniCallbacks() {
		@Override
		public void onEnd() {
			RunnerView.Callbacks c = RunnerNative.this.getCallbacks();

			if (c != null) {
				c.onRunnerViewUnplugged();
			}
		}
	};

	/**
	 * Reports the benchmark as loaded once the selection chain ends.
	 */
	private final AniUtils.AniCallbacks mOnSelectedComplete = new AniUtils.AniCallbacks() {
		@Override
		public void onEnd() {
			RunnerView.Callbacks c = RunnerNative.this.getCallbacks();

			if (c != null) {
				c.onBenchmarkLoaded();
			}
		}
	};
}
