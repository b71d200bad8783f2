/*
 * Abstract runner view that holds the total step count, the current step, a label and a weakly
 * held listener. Subclasses implement the lifecycle of plugging, loading, running and unloading,
 * and call refreshProgressAndLabel to update a header progress bar and text from that state.
 */
package com.sysalix.vellamo.benchmarks;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sysalix.skunkworks.utils.Logger;

import java.lang.ref.WeakReference;

@SuppressLint("ViewConstructor")
public abstract class RunnerView extends ViewGroup {
	private final int mRunnerTotalSteps;
	/**
	 * Held weakly; once the listener is collected, getCallbacks returns null.
	 */
	private final WeakReference<Callbacks> mCallbacksRef;

	protected String mRunnerLabel;
	protected int mRunnerCurrentStep;

	public RunnerView(Context context, int runnerTotalSteps, Callbacks callbacks) {
		super(context);

		mRunnerTotalSteps = runnerTotalSteps;
		// -1 means no step has been loaded yet.
		mRunnerCurrentStep = -1;
		mRunnerLabel = null;

		mCallbacksRef = new WeakReference<>(callbacks);
	}

	/**
	 * Listener that each runner notifies as its asynchronous steps complete.
	 */
	public interface Callbacks {
		void onRunnerViewPlugged();

		void onRunnerViewUnplugged();

		void onRunnerViewRequestStop();

		void onBenchmarkLoaded();

		void onBenchmarkExecutionEnded(AbstractBenchmark benchmark);
	}

	protected Callbacks getCallbacks() {
		Callbacks ret = null;

		// The reference is always set by the constructor; a null get() means the listener was
		// collected and is logged through apiAssert.
		if (mCallbacksRef != null) {
			ret = mCallbacksRef.get();

			Logger.apiAssert(ret != null);
		}

		return ret;
	}

	protected void refreshProgressAndLabel(ProgressBar mHeaderProgress, TextView mHeaderText) {
		if (mHeaderProgress != null) {
			int progress = 0; // default: zero

			if (mRunnerCurrentStep >= 0 && mRunnerTotalSteps >= 1 && mRunnerCurrentStep <= mRunnerTotalSteps) {
				// Reports the midpoint of the current step: with 4 steps, steps 0 to 3 give 12,
				// 37, 62 and 87.
				progress = (int) (100.0 * (0.5 + mRunnerCurrentStep) / (float) mRunnerTotalSteps);
			}

			mHeaderProgress.setProgress(progress);
		}

		if (mHeaderText != null) {
			if (mRunnerLabel == null) {
				mHeaderText.setText("test://" + (mRunnerCurrentStep + 1));
			} else if (mRunnerCurrentStep <= mRunnerTotalSteps) {
				mHeaderText.setText(mRunnerLabel);
			} else {
				// A step beyond the total shows "[done]".
				mHeaderText.setText("[done]");
			}
		}
	}

	public abstract void plugAsync();

	public abstract void unplugAsync();

	public abstract boolean loadBenchmarkAsync(AbstractBenchmark nextBenchmark, int currentStep);

	public abstract boolean runBenchmarkAsync();

	public abstract boolean supports(AbstractBenchmark b);

	public abstract void aboutToQuitBenchmarking();

	public abstract void unloadAndDeleteBenchmark();
}
