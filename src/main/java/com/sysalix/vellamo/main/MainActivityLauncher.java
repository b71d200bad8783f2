package com.sysalix.vellamo.main;

import android.content.Context;
import android.content.Intent;

import com.sysalix.vellamo.service.BenchmarkSessionParcel;
import com.sysalix.vellamo.shared.VBenchmarkConfig;

/**
 * A set of static functions to start up main activity with various reasons.
 *
 * MainActivity can be started with an "Intent" to force main activity to show a
 * certain screen (for instance, a certain score report). The below function are
 * collecting these behaviors.
 */

public class MainActivityLauncher {

	public static final String ACTION_BENCHMARKS_RESULTS = "com.sysalix.vellamo.B_RESULTS";
	public static final String ACTION_BENCHMARKS_RECOVER_CRASH = "com.sysalix.vellamo.B_RECOVER_CRASH";
	public static final String ACTION_BENCHMARKS_USER_INTERRUPTED = "com.sysalix.vellamo.B_USER_INTERRUPTED";
	public static final String ACTION_BENCHMARKS_USER_QUIT = "com.sysalix.vellamo.B_USER_QUIT";

	private final static String EXTRA_BENCHMARK_ERROR_STRING = "benchmark-error";

	public static void doRestartMainActivityForResults(Context context, BenchmarkSessionParcel session) {
		Intent resultsIntent = getMainIntentFromOutside(context, ACTION_BENCHMARKS_RESULTS);
		// MainActivity must read the session back under this exact key. Renaming it on one side
		// only loses the results.
		resultsIntent.putExtra("com.sysalix.vellamo/BenchmarkSessionParcel", session);
		context.startActivity(resultsIntent);
	}

	/**
	 * This uses the same action as the error path and differs only in carrying the benchmark
	 * config extras, so the receiver must check for those extras.
	 */
	public static void doRestartMainActivityForBenchmarkIssue(Context context, VBenchmarkConfig benchmarkConfig) {
		Intent recoverIntent = getMainIntentFromOutside(context, ACTION_BENCHMARKS_RECOVER_CRASH);
		benchmarkConfig.addToIntent(recoverIntent);
		context.startActivity(recoverIntent);
	}

	public static void doRestartMainActivityForError(Context context, String error) {
		// the error text, if any, travels along so the main activity can show it
		Intent infoIntent = getMainIntentFromOutside(context, ACTION_BENCHMARKS_RECOVER_CRASH);
		// Null or empty text adds no extra, so the receiver has to treat a missing extra as "no
		// message".
		if (error != null && !error.isEmpty())
			infoIntent.putExtra(EXTRA_BENCHMARK_ERROR_STRING, error);

		context.startActivity(infoIntent);
	}

	/**
	 * tempReason is accepted but not attached to the intent yet.
	 */
	public static void doRestartMainActivityForUserInterruption(Context context, String tempReason) {
		Intent interruptionIntent = getUserInterruptionIntent(context, tempReason);
		context.startActivity(interruptionIntent);
	}

	private static Intent getUserInterruptionIntent(Context context, String tempReason) {
		Intent interruptionIntent = getMainIntentFromOutside(context, ACTION_BENCHMARKS_USER_INTERRUPTED);
		// if needed, pass on the reason for exit using interruptionIntent.putExtra
		return interruptionIntent;
	}

	public static void doRestartMainActivityForUserQuit(Context context, String tempReason) {
		Intent interruptionIntent = getUserQuitIntent(context, tempReason);
		context.startActivity(interruptionIntent);
	}

	/**
	 * This is public, unlike the interruption variant, so callers can get the quit intent without
	 * starting it.
	 */
	public static Intent getUserQuitIntent(Context context, String tempReason) {
		Intent interruptionIntent = getMainIntentFromOutside(context, ACTION_BENCHMARKS_USER_QUIT);
		// if needed, pass on the reason for exit using interruptionIntent.putExtra
		return interruptionIntent;
	}

	/** Builds an Intent to start the Main activity from an outside app. */
	private static Intent getMainIntentFromOutside(Context context, String action) {
		// Every launcher goes through here, so MainActivity can tell the reason only by the action
		// string set below.
		Intent intent = new Intent(context, MainActivity.class);
		intent.setAction(action);
		// FLAG_ACTIVITY_NEW_TASK is needed because callers may pass a non-Activity Context, such
		// as a service, and Android rejects startActivity from those without it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

}
