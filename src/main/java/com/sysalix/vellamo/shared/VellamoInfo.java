/*
 * Keeps app-wide state in static fields and reads and writes user and internal settings through
 * IRemember's preference accessors. initFrom must run with an activity before the display fields
 * are read; it records rotation, orientation, screen size class, display size and the stored
 * device id. Each settings method maps one preference key to a typed value, with its default given
 * inline. List settings are stored as strings, either as JSON arrays of benchmark configs or as
 * comma-joined ids, and the add and clear helpers read, change and rewrite the whole set.
 * loadOlderState copies stored scores, dates, submissions and details into the static fields at
 * the end.
 */
package com.sysalix.vellamo.shared;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.view.Display;

import com.sysalix.skunkworks.ui.AniUtils;
import com.sysalix.skunkworks.utils.AndroidTargetInfo;
import com.sysalix.skunkworks.utils.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VellamoInfo {

	/**
	 * Stays null until initFrom loads it from the "device-id" preference or setServerSideDeviceId
	 * stores a new one.
	 */
	public static String PERSISTENT_DID = null;
	public static boolean ADVANCED_MODE;
	public static boolean ENABLE_LIGHT_ANIM;
	public static boolean ENABLE_HEAVY_ANIM;
	public static boolean IS_TABLET;
	
	public static boolean ORIENTATION_LAND;
	public static boolean ORIENTATION_NATURAL;

	private static int DISPLAY_WIDTH;
	private static int DISPLAY_HEIGHT;
	private static int ORIENTATION;
	private static int ROTATION;
	private static boolean ALREADY_INSTANCED;

	private static boolean DALVIK_FIRST_INSTANCE = true;
	
	//
	//
	//
	
	public static void initFrom(Activity activity) 
	{		
		AndroidTargetInfo.setActivity(activity);
		
		// DALVIK_FIRST_INSTANCE is true only before the first initFrom in this process. On every
		// later call ALREADY_INSTANCED becomes true, for example when an activity is recreated
		// while the static fields survive.
		ALREADY_INSTANCED = !DALVIK_FIRST_INSTANCE;
		DALVIK_FIRST_INSTANCE = false;
		
		ADVANCED_MODE = getAdvancedMode(activity);
		
		Display defDisplay = activity.getWindowManager().getDefaultDisplay();
		ROTATION = defDisplay.getRotation(); // 0 = natural
		Configuration config = activity.getResources().getConfiguration();
		ORIENTATION = config.orientation; // 1 - port, 2 = land
		// Compares against 2, the landscape value of Configuration.orientation; portrait and
		// undefined both give false.
		ORIENTATION_LAND = ORIENTATION == 2;
		ORIENTATION_NATURAL = ROTATION == 0;
		
		// The size bits are masked out first because screenLayout also carries other flags. Normal
		// and small screens leave IS_TABLET false.
		boolean large = (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == 
		        Configuration.SCREENLAYOUT_SIZE_LARGE;
		boolean xlarge = (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == 
		        Configuration.SCREENLAYOUT_SIZE_XLARGE;
		IS_TABLET = large || xlarge; 
		DISPLAY_WIDTH = defDisplay.getWidth();
		DISPLAY_HEIGHT = defDisplay.getHeight();
		// Heavy animations are enabled only on API level 14 or higher.
		ENABLE_HEAVY_ANIM = Build.VERSION.SDK_INT < 14 ? false : true;
		
		// device id
		PERSISTENT_DID = IRemember.testString(activity, "device-id", null);

		// Density is the dp-to-pixel factor; for example, it is 2.0 where one dp spans two pixels.
		AniUtils.DP_TO_PIXEL = activity.getResources().getDisplayMetrics().density;
	}


	public static boolean getAdvancedMode(Context c) {
		return IRemember.test(c, "advanced-mode-31", false);
	}


	public static void setServerSideDeviceId(Context c, String did) {
		// A different id replacing an existing one is logged but still stored and kept. Passing
		// the same id again logs nothing.
		if (PERSISTENT_DID != null && !PERSISTENT_DID.equals(did))
			Logger.apierror("we already have a Device Id.. redefining it to '" + did + "'");
		IRemember.setString(c, "device-id", did);
		PERSISTENT_DID = did;
	}

	public static boolean getSettingsShowHints(Context c) {
		// Hints default to on, unlike most boolean settings here, which default to off.
		return IRemember.test(c, "show_hints", true);
	}
	public static boolean getSettingsHideOlderScores(Context c) {
		return IRemember.test(c, "hide-prev-scores", false);
	}

	public static String getSettingsEmailRecipient(Context c) {
		String recip = IRemember.testString(c, "email-full-recipient", "").trim();
		// Blank or whitespace-only input yields null rather than an empty string.
		return recip.length() <= 0 ? null : recip;
	}
	
	public static boolean getSettingsDisableWatchdog(Context c) {
		return IRemember.test(c, "disable-benchmark-watchdog", false);
	}
	
	public static ArrayList<VBenchmarkConfig> getSettingsExcludedBenchmarkConfigs(Context c)
	{
		ArrayList<VBenchmarkConfig> excludedList = new ArrayList<VBenchmarkConfig>();
		String jExcludeBenchmarks = IRemember.testString(c, "exclude-benchmarks", "");
		if (jExcludeBenchmarks != null && !jExcludeBenchmarks.isEmpty()) {
			// Parsing stops at the first JSON error, which is logged. Configs decoded before the
			// error are still returned, and a missing key gives an empty list.
			try {
				final JSONArray jExclusions = new JSONArray(jExcludeBenchmarks);
				for (int i=0; i<jExclusions.length(); i++) {
					JSONObject jBenchmarkConfig = jExclusions.getJSONObject(i);
					VBenchmarkConfig benchmarkConfig = VBenchmarkConfig.createFromJsonValues(jBenchmarkConfig);
					excludedList.add(benchmarkConfig);
				} 
			}
			catch (JSONException e) {
				Logger.apiException(e, "json decode error: " + e.getMessage());
			}
		}
		return excludedList;
	}
	
	/**
	 * 
	 * @return always true.
	 */
	public static boolean setSettingsExcludedBenchmarkConfigs(Context context, 
															  Collection<VBenchmarkConfig> finalList)
	{
		// Removing the key rather than writing an empty array makes the getter see its
		// empty-string default and return an empty list.
		if (finalList == null || finalList.isEmpty()) {
			// deselect all!
			IRemember.remove(context, "exclude-benchmarks");
			return true;
		}
		{
			final JSONArray j = new JSONArray();
			for (VBenchmarkConfig benchmarkConfig : finalList)
			{
				JSONObject jBenchmarkConfig = new JSONObject();
				benchmarkConfig.saveToJsonValues(jBenchmarkConfig);
				j.put(jBenchmarkConfig);
			}
			IRemember.setString(context, "exclude-benchmarks", j.toString());
		}
		return true;
	}
	
	//
	// missing asset settings per tier1 benchmark (benchmark id)
	//

	public static HashSet<String> getBenchmarksWithMissingAssets(Context c) {
		HashSet<String> real = new HashSet<String>();
		String barebone = IRemember.testString(c, "missing-assets", "");
		if (barebone != null && !barebone.isEmpty()) {
			// Ids are split on commas, so an id containing a comma would come back as two ids.
			// Duplicates collapse in the set.
			String[] split = barebone.split(",");
			Collections.addAll(real, split);
		}
		return real;
	}

	public static void setBenchmarksWithMissingAssets(Context c, Collection<String> ids) {
		StringBuilder sb = new StringBuilder();
		for (String id : ids) { sb.append(id).append(','); }
		// drop the trailing comma
		if (sb.length() > 0) sb.setLength(sb.length() - 1);
		IRemember.setString(c, "missing-assets", sb.toString());
	}

	public static void addToBenchmarksWithMissingAssets(Context c, String benchmarkId) {
		HashSet<String> missing = getBenchmarksWithMissingAssets(c);
		// Adding an id that is already present leaves the stored set unchanged.
		missing.add(benchmarkId);
		setBenchmarksWithMissingAssets(c, missing);
	}
	
	public static void clearBenchmarksWithMissingAssets(Context c, Collection<String> ids) {
		HashSet<String> missing = getBenchmarksWithMissingAssets(c);
		// Ids that are not in the set are ignored.
		for (String id : ids) { missing.remove(id); }
		setBenchmarksWithMissingAssets(c, missing);
	}


	//
	// tabs
	//

	public static int getCurrentNavigation(Context c, int defaultId) {
		return IRemember.testInt(c, "current-navigation", defaultId);
	}

	public static void setCurrentNavigation(Context c, int id) {
		IRemember.setInt(c, "current-navigation", id);
	}

	//
	//
	//
	
	/** the only kind of but-not-this-but-was-a-while-ago score */
	public static boolean getShowBrowserScoresInLauncher(Context c) {
		return IRemember.test(c, "show-browser-scores-in-launcher", false);
	}

	public static void setShowBrowserScoresInLauncher(Context c, boolean yep) {
		IRemember.set(c, "show-browser-scores-in-launcher", yep);
	}
	
	
	//
	// internal settings begin here...
	//
	
	public static int getSettingsBenchmarkRepeatCount(Context c) {
		// Stored values below 1, such as 0 or -3, are clamped to 1, so the count is never below 1.
		return Math.max(1, IRemember.testInt(c, "repeat-count-int", 1));
	}

	public static boolean getSettingsBenchmarksOverrideSafeguards(Context c) {
		return IRemember.test(c, "override-safeguards", false);
	}

	public static boolean getSettings_SortComparisonByDifference(Context c) {
		// internal setting: order by diff betwen finished and best last sessions
		return IRemember.test(c, "sort-by-difference", false);
	}
	
	//
	//
	//
	
	public static boolean getChapterTutorialChecked(Context c, VChapter chapter) {
		String tutorialsCacheNames = IRemember.testString(c, "unchecked-tutorials", "");
		// Tests whether the chapter id occurs anywhere in the comma-joined string that
		// setChapterTutorialChecked appends to.
		return tutorialsCacheNames.contains(chapter.toChapterId());
	}
	public static void setChapterTutorialChecked(Context c, VChapter chapter) {
		String tutorialsCacheNames = IRemember.testString(c, "unchecked-tutorials", "");
		String id = chapter.toChapterId();
		if (!tutorialsCacheNames.contains(id)) {
			// A comma is added only when the list already has entries; for example, "" becomes
			// "x", and then "x,y".
			if (tutorialsCacheNames.length() > 0) tutorialsCacheNames += "," + id;
			else tutorialsCacheNames = id;
			IRemember.setString(c, "unchecked-tutorials", tutorialsCacheNames);
		}
	}

	//
	// internal settings begin here...
	//

	public static String getSettings_INT_Server(Context c) {
		String[] serverNames = {
				VellamoBuildConfig._SERVER_HOST,
				VellamoBuildConfig._SERVER_HOST_TST,
				VellamoBuildConfig._SERVER_HOST_DEV,
				VellamoBuildConfig._SERVER_HOST_LIVE
		};
		// The default index is 0 (the main host) because the internal flag is false. The stored
		// index selects among the four hosts in this array's order.
		int defaultServer = VellamoBuildConfig.QUALCOMM_INTERNAL ? 1 : 0;
		return serverNames[IRemember.testInt(c, "int-server-selection", defaultServer)];
	}

	public static boolean getSettings_INT_AllSubmissionsOk(Context c) {
		return IRemember.test(c, "int-server-submit", false);
	}

	public static int getSettings_INT_ForceOrientation(Context c) {
		return IRemember.testInt(c, "debug-orientation", 0);
	}

	public static boolean getSettings_INT_MultiProfilerDump(Context c) {
		return IRemember.test(c, "int-multiprofiler-dump", false);
	}

	public static boolean getSettings_INT_StrictMode(Context c) {
		return IRemember.test(c, "int-strictmode", false);
	}
	
	public static boolean getSettings_INT_FakeBenchmarking(Context c) {
		return IRemember.test(c, "int-fakebenchmarking", false);
	}
	
	public static boolean getSettings_INT_AddCrashBenchmark(Context c) {
		return IRemember.test(c, "int-add-crash-benchmark", false);
	}

	public static void applyOrientationSettingToActivity(Activity a, boolean forceRelease) {

		int getOrientation = getSettings_INT_ForceOrientation(a);
		// Values 1 to 3 apply a forced orientation; for example, 2 maps to
		// SCREEN_ORIENTATION_LANDSCAPE. With forceRelease set and the default of 0,
		// SCREEN_ORIENTATION_NOSENSOR is requested.
		if ((getOrientation > 0 && getOrientation < 4) || forceRelease) {
			final int[] remap = { ActivityInfo.SCREEN_ORIENTATION_NOSENSOR, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_SENSOR };
			int applyOrientation = remap[getOrientation];
			a.setRequestedOrientation(applyOrientation);
		}
	}

	//
	// the older version's screens read these: the last score, submission and details page of each
	// chapter (-1 and null when there is none), the last submission and the app's version
	//

	public static String VERSION_STRING = "";
	public static String DEVICE_PRETTYNAME;
	public static String LAST_SID;
	public static int CHAPTER_HTML5_SCORE = -1, CHAPTER_METAL_SCORE = -1, CHAPTER_CUSTM_SCORE = -1;
	public static String CHAPTER_HTML5_SID, CHAPTER_METAL_SID;
	public static Date CHAPTER_HTML5_DATE, CHAPTER_METAL_DATE, CHAPTER_CUSTM_DATE;
	public static String CHAPTER_HTML5_DETAILS, CHAPTER_METAL_DETAILS, CHAPTER_CUSTM_DETAILS;

	public static void loadOlderState(Context c) {
		try {
			// If the package lookup fails, the error is logged and VERSION_STRING keeps its
			// previous value, which starts out empty.
			VERSION_STRING = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Logger.apiException(e);
		}
		DEVICE_PRETTYNAME = AndroidTargetInfo.getSafeModelName();
		LAST_SID = IRemember.testString(c, "submission-last", null);
		CHAPTER_HTML5_SID = IRemember.testString(c, "submission-html5", null);
		CHAPTER_METAL_SID = IRemember.testString(c, "submission-metal", null);
		// Keys are a prefix plus the chapter id. The custom slots use the special "other"
		// chapter's id.
		CHAPTER_HTML5_SCORE = IRemember.testInt(c, "score-" + VChapter.CHAPTER_BROWSER.toChapterId(), -1);
		CHAPTER_METAL_SCORE = IRemember.testInt(c, "score-" + VChapter.CHAPTER_METAL.toChapterId(), -1);
		CHAPTER_CUSTM_SCORE = IRemember.testInt(c, "score-" + VChapter.SPECIAL_CHAPTER_OTHER.toChapterId(), -1);
		CHAPTER_HTML5_DATE = IRemember.testDate(c, "date-" + VChapter.CHAPTER_BROWSER.toChapterId(), null);
		CHAPTER_METAL_DATE = IRemember.testDate(c, "date-" + VChapter.CHAPTER_METAL.toChapterId(), null);
		CHAPTER_CUSTM_DATE = IRemember.testDate(c, "date-" + VChapter.SPECIAL_CHAPTER_OTHER.toChapterId(), null);
		CHAPTER_HTML5_DETAILS = IRemember.testString(c, "details-" + VChapter.CHAPTER_BROWSER.toChapterId(), null);
		CHAPTER_METAL_DETAILS = IRemember.testString(c, "details-" + VChapter.CHAPTER_METAL.toChapterId(), null);
		CHAPTER_CUSTM_DETAILS = IRemember.testString(c, "details-" + VChapter.SPECIAL_CHAPTER_OTHER.toChapterId(), null);
	}

	public static boolean getSettingsEnableSensors(Context c) {
		return IRemember.test(c, "enable-sensors", true);
	}

	public static boolean getSettingsEmailResults(Context c) {
		return IRemember.test(c, "email-results", false);
	}

	/** the ids of the excluded benchmarks, from the current exclusion list */
	public static String[] getSettingsExcludedBenchmarks(Context c) {
		// Reuses the config parser, so after a JSON error only the ids parsed before it are
		// returned.
		ArrayList<String> ids = new ArrayList<String>();
		for (VBenchmarkConfig config : getSettingsExcludedBenchmarkConfigs(c))
			ids.add(config.BenchmarkId);
		return ids.toArray(new String[ids.size()]);
	}

}
