/*
 * Turns the intent that launched the main activity into static session state, and builds the
 * intents that relaunch it. initFrom must run first on each launch: it resets every field to a
 * default, then sets the purpose and mode fields from the intent's action and extras, and counts
 * plain launches in stored preferences. The two restart methods send the browse-results or
 * crash-recovery actions that initFrom later decodes, and setBackFromSettings tags an intent so
 * that launch is not counted.
 */
package com.sysalix.vellamo;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.vellamo.main.MainActivity;
import com.sysalix.vellamo.shared.IRemember;
import com.sysalix.vellamo.shared.VChapter;
import com.sysalix.vellamo.shared.VellamoBuildConfig;
import com.sysalix.vellamo.shared.VellamoInfo;

import java.util.ArrayList;

public class VellamoSession {
	/**
	 * Only launches whose action is DEFAULT_LAUNCH_ACTION add to the stored launch count.
	 */
	private static final String ACTION_BROWSE_RESULTS  = "com.sysalix.vellamo.RESULTS",
								ACTION_AUTOMATIC       = "com.sysalix.vellamo.AUTOMATIC",
								ACTION_RECOVER_CRASH   = "com.sysalix.vellamo.RECOVERCRASH",
								DEFAULT_LAUNCH_ACTION = Intent.ACTION_MAIN;

	private final static String EXTRA_RESULTS_SUBMITTED  = "resultsSubmitted";

	/**
	 * Chapters and benchmarks each accept a short and a long extra name; the short one wins when
	 * both are present.
	 */
	private final static String EXTRA_AUTOMATIC_ATOMIC  = "id";
	private final static String EXTRA_AUTOMATIC_BENCH   = "b";
	private final static String EXTRA_AUTOMATIC_BENCH2  = "benchmarks";
	private final static String EXTRA_AUTOMATIC_CHAP    = "c";
	private final static String EXTRA_AUTOMATIC_CHAP2   = "chapters";
	private final static String EXTRA_AUTOMATIC_REPEAT  = "r";
	private final static String EXTRA_AUTOMATIC_RANDOM  = "random";
	
	private final static String EXTRA_BACK_FROM_SETTING   = "back-from-settings";

	private final static String EXTRA_CRASH_BENCHMARKID  = "crashed-benchmarkid";


	/**
	 * Shared static state, meaningful only after initFrom has run.
	 */
	public static boolean
			sIsRecoveringCrash,
			sIsBrowseSubmitted,
			sAutomaticRandomize;

	public static String
			sCrashedBenchmarkId,
			sAutomaticId;

	public static ArrayList<String> sAutomaticBenchmarkIds;

	public static int sAutomaticRepeat;

	
	public static boolean sBackFromSettings;

	public static int sLaunchCount;

	/** Our context when we run. */
	public static Purpose sPurpose;

	public enum Purpose { Normal, BrowseResults, Automatic };

	/**
	 * Grab and store data from our launched intent.
	 *
	 * @param activity the activity whose launch intent is read
	 */
	public static void initFrom(FragmentActivity activity) {
		VellamoInfo.loadOlderState(activity);
		sPurpose = Purpose.Normal;
		
		sIsBrowseSubmitted = false;
		
		sIsRecoveringCrash = false;
		
		sCrashedBenchmarkId = null;
		
		sAutomaticBenchmarkIds = null;
		sAutomaticRepeat = 1;
		sAutomaticRandomize = false;
		sAutomaticId = null;
		
		sBackFromSettings = false;

		// Kept only when the activity has no intent; otherwise replaced by the stored count.
		sLaunchCount = 999;
		
		Intent in = activity.getIntent();
		if (in!=null) {
			String action = in.getAction();
			// The automatic action sets the automatic fields from its extras; the short extra
			// name is read first, the long one only when the short one is absent.
			if (!ACTION_AUTOMATIC.equals(action)) {
				if (ACTION_RECOVER_CRASH.equals(action)) {
					sPurpose = Purpose.Normal;
					sIsRecoveringCrash = true;
					sCrashedBenchmarkId = in.getStringExtra(EXTRA_CRASH_BENCHMARKID);

					// The action variable was read earlier, so this launch is not counted;
					// rewriting the intent means a later initFrom on the same intent sees a plain
					// launch and does not recover again.
					in.setAction(DEFAULT_LAUNCH_ACTION);
					in.removeExtra(EXTRA_CRASH_BENCHMARKID);
				} else if (ACTION_BROWSE_RESULTS.equals(action)) {
					sPurpose = Purpose.BrowseResults;
					sIsBrowseSubmitted = in.getBooleanExtra(EXTRA_RESULTS_SUBMITTED, false);
				} else {
					sPurpose = Purpose.Normal;
				}
			} else {
				sPurpose = Purpose.Automatic;
				// Each extra is a comma-separated list, e.g. chapters "a, b" becomes ids "a" and
				// "b" after trimming.
				String chaps = in.hasExtra(EXTRA_AUTOMATIC_CHAP) ? in.getStringExtra(EXTRA_AUTOMATIC_CHAP) : in.getStringExtra(EXTRA_AUTOMATIC_CHAP2);
				String bks = in.hasExtra(EXTRA_AUTOMATIC_BENCH) ? in.getStringExtra(EXTRA_AUTOMATIC_BENCH) : in.getStringExtra(EXTRA_AUTOMATIC_BENCH2);
				// The list stays null when neither extra is given.
				if (chaps != null || bks != null)
					sAutomaticBenchmarkIds = new ArrayList<String>();
				// Chapters are expanded into their benchmark ids, then the listed benchmarks follow.
				if (chaps != null)
					for (String c : chaps.split(","))
						sAutomaticBenchmarkIds.addAll(VChapter.fromChapterId(c.trim()).getBenchmarkIds(activity));
				if (bks != null)
					for (String b : bks.split(","))
						sAutomaticBenchmarkIds.add(b.trim().replace(VellamoBuildConfig.BENCHMARKS_CLASSNAME_PREFIX, ""));
				try {
					// "3" gives 3; "0" or "-2" is clamped to 1; an absent or non-numeric extra
					// throws before assignment, so the default of 1 remains.
					sAutomaticRepeat = Math.max(1, Integer.parseInt(in.getStringExtra(EXTRA_AUTOMATIC_REPEAT)));
				} catch (Exception e) {
					// absent or not a number: stays 1
				}
				// Only the presence of the extra matters; its value is ignored.
				sAutomaticRandomize = in.hasExtra(EXTRA_AUTOMATIC_RANDOM);
				sAutomaticId = in.getStringExtra(EXTRA_AUTOMATIC_ATOMIC);
			}

			sBackFromSettings = in.hasExtra(EXTRA_BACK_FROM_SETTING);
			// Removed so that a later initFrom on the same intent does not read it again.
			in.removeExtra(EXTRA_BACK_FROM_SETTING);


			// Stored count defaults to 0; e.g. a stored 4 becomes 5 and is saved for a plain
			// launch that did not come back from settings.
			sLaunchCount = IRemember.testInt(activity, "launch-count", 0);
			if (!sBackFromSettings) {
				if (DEFAULT_LAUNCH_ACTION.equals(action)) {
					sLaunchCount++;
					IRemember.setInt(activity, "launch-count", sLaunchCount);
				}
			}
		} else {
			Logger.apierror("No intent, check this.");
		}
	}

	/**
	 * False for a null intent or action, so only an explicit automatic action returns true.
	 */
	public static boolean checkIntentForAutomatic(Intent in) {
		return (in!=null && in.getAction()!=null) 
				? ACTION_AUTOMATIC.equals(in.getAction()) 
				: false;
	}

	public static void setBackFromSettings(Intent in) {
		if (in!=null) {
			in.putExtra(EXTRA_BACK_FROM_SETTING, true);
		}
	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK lets a non-activity context start the activity; the flag is read back
	 * by initFrom as sIsBrowseSubmitted.
	 */
	public static void doRestartVellamoActivityForResult(Context ctx, boolean resultsSubmitted) {
		Logger.wtf("doRestartVellamoActivityForResult: " + resultsSubmitted);
		Intent intent = new Intent(ctx, MainActivity.class);
		intent.setAction(ACTION_BROWSE_RESULTS);
		intent.putExtra(EXTRA_RESULTS_SUBMITTED, resultsSubmitted);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);
	}
	
	/**
	 * With a null id no extra is put, and initFrom then sets sCrashedBenchmarkId to null.
	 */
	public static void doRestartVellamoActivityForProblem(Context ctx, String problemBenchmarkId) {
		Logger.wtf("doRestartVellamoActivityForProblem: " + problemBenchmarkId);
		Intent intent = new Intent(ctx, MainActivity.class);
		intent.setAction(ACTION_RECOVER_CRASH);
		if (problemBenchmarkId!=null) {
			intent.putExtra(EXTRA_CRASH_BENCHMARKID, problemBenchmarkId);
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);
	}

	
}
