/*
 * Runs one session of native benchmarks that arrives as a parcel in the launching intent, driven
 * by a small state machine in setNextState. It first connects to a benchmark service, then handles
 * benchmarks one index at a time: it creates each benchmark, picks or reuses a runner view, and
 * plugs, loads and runs it through asynchronous RunnerView callbacks. Each result, finished or
 * skipped, is reported to the service and advances mSessionResultCount, which produces the next
 * index. Back presses use a two-step confirmation, and leaving fades the view out, tells the
 * service to quit and finishes; onStop then kills the process.
 */
package com.sysalix.vellamo.benchmarks;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.AndroidRuntimeException;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.sysalix.skunkworks.ui.AniUtils;
import com.sysalix.skunkworks.utils.AndroidTargetInfo;
import com.sysalix.skunkworks.utils.BatteryStatus;
import com.sysalix.skunkworks.utils.CpuDetection;
import com.sysalix.skunkworks.utils.DevelopmentUtils;
import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.skunkworks.utils.PlatformUtils;
import com.sysalix.vellamo.R;
import com.sysalix.vellamo.benchmarks.metal.AbstractMetalBenchmark;
import com.sysalix.vellamo.benchmarks.multi.AbstractMultiBenchmark;
import com.sysalix.vellamo.main.MainActivityLauncher;
import com.sysalix.vellamo.service.BenchmarkSessionParcel;
import com.sysalix.vellamo.service.BenchmarkSessionState;
import com.sysalix.vellamo.shared.VChapterConfig;
import com.sysalix.vellamo.shared.VellamoBuildConfig;
import com.sysalix.vellamo.shared.VellamoInfo;

import java.util.ArrayList;

/**
 * This activity will be launched when needing to make a session of native benchmarks
 */
@SuppressLint("Registered")
public class NativeBenchmarksActivity extends Activity
		implements BenchmarkServiceConnector.Callbacks, RunnerView.Callbacks {

	/**
	 * Length of the fade passed to AniUtils.animateFadeOut in leaveSequence0_Fadeout.
	 */
	private static final int WINDOW_FADE_OUT_DURATION = 300;

	/**
	 * Entering a state runs its entry actions in setNextState; S_Undefined is only the initial
	 * value.
	 */
	private enum State {
		S_Undefined, S_ConnectToService, S_Benchmarking, S_BenchmarkingInterruped, S_Leaving
	}

	private BenchmarkServiceConnector mBenchmarkServiceConnector;
	private BenchmarkSessionParcel mSession;
	/**
	 * Results reported so far, counting finished and skipped benchmarks alike; with
	 * BenchmarkStartIndex 3 and two results, the next index is 5.
	 */
	private int mSessionResultCount;

	/**
	 * Single runner view hosted in mDisplayContainer, kept for the next benchmark when it supports
	 * it.
	 */
	private RunnerView mDisplayedRunnerView;
	private FrameLayout mDisplayContainer;
	/**
	 * Set by the factory and cleared by dispose, skip or interruption; it is asserted null before
	 * the next benchmark is created.
	 */
	private AbstractBenchmark mCurrentBenchmark = null;

	private State mState = State.S_Undefined;
	/**
	 * Set by the first back press and cleared by stateHandlePendingBack, which acts on it at the
	 * next benchmark boundary or at session end.
	 */
	private boolean mStateBackPending = false; // if back was pressed but can't quit NOW
	/**
	 * Set only on interruption and picks quit code 2 in leaveSequence1_endActivity.
	 */
	private boolean mSessionInterrupted = false;
	/**
	 * Set on an emergency restart so that a late onBenchmarkServiceConnected does not start
	 * benchmarking.
	 */
	private boolean mShutdown = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.debugHere();
		super.onCreate(savedInstanceState);

		if (VellamoBuildConfig.QUALCOMM_INTERNAL && VellamoInfo.getSettings_INT_StrictMode(this)) {
			DevelopmentUtils.setStrictModeEnforced();
		}

		VellamoInfo.initFrom(this);

		mSessionResultCount = 0; // none so far
	}

	public boolean getSessionMultiProfilerDisabled() {
		// Returns false while no session has been read from the intent.
		return null != mSession && mSession.DisableMultiProfiler;
	}

	@Override
	protected void onStart() {
		super.onStart();
		Logger.debugHere();

		// note that we don't do null checks on the connectors.
		// If it doesn't work right, thus the Activity fail here and be relaunched.

		Intent startIntent = getIntent();
		// A missing intent or parcel sends the user back to the main activity with an error, sets
		// mShutdown and finishes.
		if (null == startIntent) {
			directlyStartMainActivityWithErrorAndFinish("BenchmarkActivity created with no intent.");
		} else {
			mSession = startIntent.getParcelableExtra("com.sysalix.vellamo/BenchmarkSessionParcel");
			if (null == mSession) {
				directlyStartMainActivityWithErrorAndFinish(
						"BenchmarkActivity intent contains no Session.");
			} else {
				VellamoInfo.applyOrientationSettingToActivity(this, true);

				BatteryStatus.wireToContext(this, null);

				// The activity serves as both the context and the callback target, so service
				// events arrive in the on* methods below.
				mBenchmarkServiceConnector = new BenchmarkServiceConnector(this, this);

				Window window = getWindow();
				// Fullscreen and keep-screen-on stay in force for the whole session so the display
				// does not sleep mid-run.
				window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
				window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				window.setBackgroundDrawable(new ColorDrawable(Color.BLACK));

				// A bare FrameLayout holds at most one runner view at a time;
				// switchDisplayToRunnerView swaps it.
				mDisplayContainer = new FrameLayout(this);
				setContentView(mDisplayContainer);
				mDisplayedRunnerView = null;

				// Coming from S_Undefined, this starts the service connection, which continues in
				// onBenchmarkServiceConnected.
				setNextState(State.S_ConnectToService);
			}
		}
	}

	private int getNextBenchmarkIndex() {
		return mSessionResultCount + mSession.BenchmarkStartIndex;
	}

	private int getEndBenchmarkIndex() {
		// Exclusive end: loading stops once the next index is greater than or equal to this value.
		return mSession.BenchmarkEndIndex;
	}

	/**
	 * Entry actions depend on the old state, and some re-enter this method; interruption moves on
	 * to S_Leaving, for example.
	 */
	private void setNextState(State nstate) {

		Logger.debug("state=" + nstate.name());

		State oldstate = mState;

		// Returning here keeps the entry actions from running twice for the same state.
		if (oldstate == nstate) {
			Logger.apierror("already in " + nstate);
			return;
		}

		// Only logs; the transition still goes ahead.
		if (mStateBackPending) {
			Logger.apierror(
					"back pending when switching to " + nstate + ". Should've been handled.");
			// TODO: just do it for now
		}

		mState = nstate;

		// actions when *entering* the state. We should be changing the state right here.
		// Note some of the methods might set the state again.
		switch (nstate) {
			case S_ConnectToService:
				if (oldstate == State.S_Undefined) {
					startSequence0_ConnectService();
				} else {
					Logger.notImplemented("start from a different state: " + oldstate);
				}
			break;

			case S_Benchmarking:
				if (oldstate == State.S_ConnectToService) {
					// The first benchmark is started before the initial time-in-state is recorded.
					startNextBenchmark0_StartSequence();
					AndroidTargetInfo.setInitialTimeInState();
				} else if (oldstate == State.S_BenchmarkingInterruped) {
					Logger.notImplemented("resuming from an interruption");
				} else {
					Logger.notImplemented("start from a different state: " + oldstate);
				}
			break;

			case S_BenchmarkingInterruped:
				interruptBenchmarks0_InterruptBenchmarking();
			break;

			case S_Leaving:
				leaveSequence0_Fadeout();
			break;

			default:
				break;
		}

	}

	@Override
	protected void onPause() {
		Logger.debugHere();
		super.onPause();

		// While finishing, only the battery receiver is unwired; otherwise a running session is
		// interrupted, which aborts it and leaves, so returning does not resume it.
		if (isFinishing()) {
			// wrap up as if exiting.

			if (BatteryStatus.isWired()) {
				BatteryStatus.unwireFromContext(this);
			}

		} else {
			// Careful with what you do, as the user might actually come back.

			switch (mState) {
				case S_Benchmarking:
					setNextState(State.S_BenchmarkingInterruped);
				break;

				default:
					break;
			}
		}
	}

	@Override
	protected void onResume() {
		Logger.debug("mState=" + mState);
		super.onResume();

		// No state has resume handling; a session paused while benchmarking has already been
		// interrupted in onPause.
		switch (mState) {
			default:
			break;
		}
	}

	@Override
	protected void onStop() {
		Logger.debugHere();

		// Unwiring happens here too because stopping always ends by killing this process after
		// super.onStop.
		if (BatteryStatus.isWired()) {
			BatteryStatus.unwireFromContext(this);
		}

		super.onStop();

		// This will work as long as there's no reliance on final statics, or
		// system-wide flags.
		PlatformUtils.killProcess(android.os.Process.myPid());
	}

	@Override
	public void onBackPressed() {
		Logger.debug("mState=" + mState.name());

		// Back presses are ignored once finishing has begun.
		if (isFinishing()) {
			return;
		}

		// While connecting, a first press warns and a second restarts the main activity with an
		// error. While benchmarking, a first press warns and notifies the runner view, and a
		// second interrupts. An interrupted session leaves immediately.
		switch (mState) {
			case S_ConnectToService:
				if (!mStateBackPending) {
					mStateBackPending = true;
					Logger.userMessagePassive(R.string.ba_state_startup_back, this);
				} else {
					directlyStartMainActivityWithErrorAndFinish("Back pressed more than once");
				}
			break;

			case S_Benchmarking:
				if (!mStateBackPending) {
					mStateBackPending = true;
					Logger.userMessagePassive(R.string.ba_state_benchmarking_back, this);
					if (mDisplayedRunnerView != null) {
						mDisplayedRunnerView.aboutToQuitBenchmarking();
					}
				} else {
					Logger.userMessagePassive(R.string.ba_state_benchmarking_back2, this);
					stateHandlePendingBack();
				}
			break;

			case S_BenchmarkingInterruped:
				Logger.userMessagePassive(R.string.ba_state_interrupted_back, this);
				setNextState(State.S_Leaving);
			break;

			default:
				break;
		}
	}

	@Override
	public void onRunnerViewRequestStop() {
		Logger.debugHere();
		// A stop request from the runner counts as a back press, so it takes two requests to
		// interrupt.
		onBackPressed();
	}

	/**
	 * Returns true only when a back press was pending and the state was connecting or
	 * benchmarking; the flag is cleared whenever it was set.
	 */
	private boolean stateHandlePendingBack() {
		boolean handled = false;
		if (mStateBackPending) {
			handled = true;
			mStateBackPending = false;
			switch (mState) {
				case S_ConnectToService:
					setNextState(State.S_Leaving);
				break;

				case S_Benchmarking:
					// careful
					setNextState(State.S_BenchmarkingInterruped);
				break;

				default:
					// In other states the flag is dropped, but false lets the caller carry on.
					handled = false;
			}
		}
		return handled;
	}

	private void startSequence0_ConnectService() {
		Logger.debugHere();
		// Continues asynchronously in onBenchmarkServiceConnected or one of the error callbacks.
		mBenchmarkServiceConnector.connectToBenchmarkService();
	}

	@Override
	public void onBenchmarkServiceConnected() {
		Logger.debugHere();
		if (!mShutdown) {
			startSequence4_FirstBenchmark();
		}
	}

	@Override
	public void onBenchmarkServiceConnectionBroken() {
		Logger.debugHere();
		// A broken connection counts as an error only while the session state reports it as
		// running.
		if (BenchmarkSessionState.sessionRunning(this)) {
			directlyStartMainActivityWithErrorAndFinish("BenchmarkService connection broken");
		}
	}

	@Override
	public void onBenchmarkServiceException(Exception e) {
		Logger.debugHere();
		if (BenchmarkSessionState.sessionRunning(this)) {
			directlyStartMainActivityWithErrorAndFinish("BenchmarkService communication exception");
		}
	}

	/**
	 * display the first benchmark tile
	 */
	private void startSequence4_FirstBenchmark() {
		Logger.debugHere();
		setNextState(State.S_Benchmarking);
	}

	private void startNextBenchmark0_StartSequence() {
		Logger.debugHere();

		// The service is told the session started before the first benchmark is loaded.
		mBenchmarkServiceConnector.saySessionStarted();

		startNextBenchmark1_LoadNextBenchmark();
	}

	private void startNextBenchmark1_LoadNextBenchmark() {
		Logger.debugHere();

		// A pending back press takes effect here, between benchmarks, before a new one is created.
		if (stateHandlePendingBack()) {
			return;
		}

		Logger.apiAssert(null == mCurrentBenchmark);

		int benchmarkNextIndex = getNextBenchmarkIndex();
		// Guards against a session whose start index is already at or past its end index.
		if (benchmarkNextIndex >= getEndBenchmarkIndex()) {
			// shouldn't get to this point, but it's absolutely safe:
			Logger.apierror("shouldn't be here with no benchmarks");
			onBenchmarkSequenceEnded();
		} else {
			// BenchmarkSequence is indexed by absolute index, not by the count of results.
			String nextBenchmarkID = mSession.BenchmarkSequence.get(benchmarkNextIndex);

			mBenchmarkServiceConnector.sayBenchmarkStarted(nextBenchmarkID);

			String cpuChapterFlavor = CpuDetection.getInstance().toNativeChapterFlavor();
			String fragranceId = null;
			// fragranceId is always null on this path.
			mCurrentBenchmark = AbstractBenchmark.factorBenchmark(nextBenchmarkID, this,
					cpuChapterFlavor, fragranceId);

			if (VellamoBuildConfig.QUALCOMM_INTERNAL) {
				Logger.info("starting benchmark '" + nextBenchmarkID + "'");
			}

			if (null == mCurrentBenchmark) {
				Logger.apierror("cannot create benchmark of type " + nextBenchmarkID + ". Skipping.");
				// Skipping reports a failed result, advances mSessionResultCount and recurses
				// straight into the next index.
				AbstractBenchmark.Identity id = AbstractBenchmark.ID(nextBenchmarkID);
				skipBenchmark(new BenchmarkResult(nextBenchmarkID, new VChapterConfig(id.getChapter(),
						cpuChapterFlavor, fragranceId), id.getMorphAlgorithm()));
				startNextBenchmark1_LoadNextBenchmark();
			} else if (mDisplayedRunnerView != null) {
				// then it's either plugged in already or in the process...

				if (mDisplayedRunnerView.supports(mCurrentBenchmark)) {
					startNextBenchmarkX_LoadNextBenchmark();
				} else {
					startNextBenchmarkX_UnplugPreviousRunnerView();
				}
			} else {
				startNextBenchmarkX_PlugNextRunnerView();
			}
		}
	}

	private void startNextBenchmarkX_UnplugPreviousRunnerView() {
		// continues in onRunnerViewUnplugged()
		mDisplayedRunnerView.unplugAsync();
	}

	@Override
	public void onRunnerViewUnplugged() {
		startNextBenchmarkX_PlugNextRunnerView();
	}

	private void startNextBenchmarkX_PlugNextRunnerView() {
		Logger.debugHere();

		// The result may be the current view itself; switchDisplayToRunnerView then leaves it in
		// place, but plugAsync is still called on it.
		RunnerView nextRunnerView = getRunnerViewForBenchmark(mDisplayedRunnerView,
				mCurrentBenchmark, mSession.BenchmarkSequence, this, this);
		// Null when the benchmark is neither a metal nor a multi type.
		if (nextRunnerView == null) {
			Logger.apierror("cannot create runnerview for benchmark "
					+ mCurrentBenchmark.getBenchmarkId() + ". Skipping.");

			// for some reason that benchmark can't run, or some other problem
			skipBenchmark(mCurrentBenchmark.getResult());
			startNextBenchmark1_LoadNextBenchmark();
		} else {
			switchDisplayToRunnerView(nextRunnerView);

			nextRunnerView.plugAsync();
		}
	}

	@Override
	public void onRunnerViewPlugged() {
		Logger.debugHere();
		startNextBenchmarkX_LoadNextBenchmark();
	}

	private void startNextBenchmarkX_LoadNextBenchmark() {
		Logger.debugHere();
		// The absolute index of this benchmark in the session sequence goes to the runner.
		boolean loadStarted = mDisplayedRunnerView.loadBenchmarkAsync(mCurrentBenchmark,
				getNextBenchmarkIndex());
		if (!loadStarted) {
			Logger.apierror("cannot load benchmark into the runnerview "
					+ (mCurrentBenchmark != null ? mCurrentBenchmark.getBenchmarkId() : "")
					+ ". Skipping.");
			// for some reason that benchmark can't run, or some other problem
			skipBenchmark(mCurrentBenchmark.getResult());
			startNextBenchmark1_LoadNextBenchmark();
		}
	}

	@Override
	public void onBenchmarkLoaded() {
		Logger.debugHere();
		// If the run cannot start, no further callback drives the sequence, so it is skipped here.
		boolean runStarted = mDisplayedRunnerView.runBenchmarkAsync();
		if (!runStarted) {
			Logger.info("can't run the benchmark. continuing.");
			// The failed result goes through the normal end path, so it is reported, counted and
			// disposed like a finished run.
			mCurrentBenchmark.getResult().setFailed(BenchmarkResult.FC_RESULT_NOT_VALID, "Can't run, skipped");
			onBenchmarkExecutionEnded(mCurrentBenchmark);
		}
	}

	/** A benchmark that can't run still hands the service a failed result, so both stay in step. */
	private void skipBenchmark(BenchmarkResult result) {
		result.setFailed(BenchmarkResult.FC_RESULT_NOT_VALID, "Can't run, skipped");
		// Serialized the same way as a finished run, so the service gets exactly one result per
		// index.
		mBenchmarkServiceConnector.sayBenchmarkEnded(result.getBenchmarkId(), result.toStorageObject().toString());
		mCurrentBenchmark = null;
		mSessionResultCount++;
	}

	@Override
	public void onBenchmarkExecutionEnded(AbstractBenchmark benchmark) {
		Logger.debugHere();
		// Only the null check uses mCurrentBenchmark; the result comes from the benchmark
		// parameter.
		if (null == mCurrentBenchmark) {
			Logger.apierror("no benchmark");
		} else {

			BenchmarkResult result = benchmark.getResult();
			String serializedResult = result.toStorageObject().toString();
			mBenchmarkServiceConnector.sayBenchmarkEnded(benchmark.getBenchmarkId(),
					serializedResult);

			// Counted after reporting and before dispose computes the next index.
			mSessionResultCount++;
			startNextBenchmark3_DisposeBenchmark();
		}
	}

	private void startNextBenchmark3_DisposeBenchmark() {
		Logger.debugHere();

		// The runner unloads the benchmark before the reference is cleared.
		mDisplayedRunnerView.unloadAndDeleteBenchmark();
		synchronized (this) {
			mCurrentBenchmark = null;
		}
		System.gc();

		int nextIndex = getNextBenchmarkIndex();
		// With start index 0 and end index 3, the third result makes the count 3, so index 3 >= 3
		// ends the sequence.
		if (nextIndex >= getEndBenchmarkIndex()) {
			onBenchmarkSequenceEnded();
		} else {
			startNextBenchmark1_LoadNextBenchmark();
		}
	}

	private void onBenchmarkSequenceEnded() {
		Logger.debugHere();

		mBenchmarkServiceConnector.saySessionEnded();

		// If a back press is still pending while benchmarking, this ends through interruption, so
		// quit code 2 is sent even though every benchmark ran.
		if (!stateHandlePendingBack()) {
			setNextState(State.S_Leaving);
		}
	}

	/**
	 * Entered from S_BenchmarkingInterruped, this aborts the session, restarts the main activity
	 * and disposes any loaded benchmark before moving on to S_Leaving.
	 */
	private void interruptBenchmarks0_InterruptBenchmarking() {
		Logger.debugHere();
		Logger.notImplemented("Implement correct interruption of the benchmark-ing at any state.");

		mSessionInterrupted = true;
		BenchmarkSessionState.abortSession(this);
		directlyStartMainActivityByUserInterruption();

		if (mDisplayedRunnerView != null && mCurrentBenchmark != null) {
			mDisplayedRunnerView.unloadAndDeleteBenchmark(); // hope it'll be ok.
			mCurrentBenchmark = null;
		}

		setNextState(State.S_Leaving);
	}

	private void leaveSequence0_Fadeout() {
		Logger.debugHere();

		// The fade runs only with light animations enabled and a view to fade; otherwise the
		// activity ends at once.
		if (VellamoInfo.ENABLE_LIGHT_ANIM && mDisplayedRunnerView != null) {
			try {
				AniUtils.animateFadeOut(mDisplayedRunnerView, WINDOW_FADE_OUT_DURATION,
						new AniUtils.AniCallbacks() {
							@Override
							public void onEnd() {
								leaveSequence1_endActivity();
							}
						});
			} catch (AndroidRuntimeException e) {
				Logger.apiException(e);
			}
		} else {
			leaveSequence1_endActivity();
		}
	}

	private void leaveSequence1_endActivity() {
		Logger.debugHere();

		// quit code: 2 when interrupted, 0 when completed
		mBenchmarkServiceConnector.sayQuit(mSessionInterrupted ? 2 : 0);

		// The quit code is sent before disconnecting, while the connection is still open.
		mBenchmarkServiceConnector.disconnectFromBenchmarkService();
		Logger.notImplemented(
				"time this out a bit so that this activity stays on screen while the next one is chainloaded");

		finish();

		// Zero for both animations means no window transition plays on finish.
		overridePendingTransition(0, 0);
	}

	// internal utility methods

	private static RunnerView getRunnerViewForBenchmark(
			RunnerView currentlyUsedRunnerViewOrNull, AbstractBenchmark benchmarkFor,
			ArrayList<String> sessionBenchmarks, Context context, RunnerView.Callbacks callbacks) {
		// Metal and multi benchmarks need different runner classes; a current runner of the right
		// class is reused, otherwise a new one is built with the whole session list.
		if (benchmarkFor instanceof AbstractMetalBenchmark) {
			// can't be meshed with multi

			if (currentlyUsedRunnerViewOrNull instanceof RunnerMetal) {
				return currentlyUsedRunnerViewOrNull;
			} else {
				return new RunnerMetal(context, sessionBenchmarks, callbacks);
			}
		} else if (benchmarkFor instanceof AbstractMultiBenchmark) {
			if (currentlyUsedRunnerViewOrNull instanceof RunnerMulti) {
				return currentlyUsedRunnerViewOrNull;
			} else {
				return new RunnerMulti(context, sessionBenchmarks, callbacks);
			}
		} else {
			Logger.apierror("asking for an invalid type of runner.");
			return null;
		}
	}

	private void switchDisplayToRunnerView(RunnerView runnerView) {
		Logger.debug(
				"mDisplayedRunnerView=" + mDisplayedRunnerView + ", runnerView=" + runnerView);

		// remove the previously displayed view, unless it's the same one
		if (mDisplayedRunnerView != null) {
			// The same view is kept as it is, with nothing removed or re-added.
			if (mDisplayedRunnerView == runnerView) {
				return;
			}
			// Any running animation, such as a fade, is cleared before the view is detached.
			mDisplayedRunnerView.clearAnimation();
			mDisplayContainer.removeView(mDisplayedRunnerView);
			mDisplayedRunnerView = null;
			System.gc();
		}

		mDisplayedRunnerView = runnerView;

		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		mDisplayContainer.addView(mDisplayedRunnerView, params);
	}

	private void directlyStartMainActivityByUserInterruption() {
		// Used on interruption, with "back-press" as the reason.
		MainActivityLauncher.doRestartMainActivityForUserInterruption(this, "back-press");
	}

	private void directlyStartMainActivityWithErrorAndFinish(String error) {
		Logger.apierror("emergency restart of Vellamo due to: " + error);
		MainActivityLauncher.doRestartMainActivityForError(this, error);

		// mShutdown stops onBenchmarkServiceConnected from starting benchmarks after this point.
		mShutdown = true;

		finish();
	}

}
