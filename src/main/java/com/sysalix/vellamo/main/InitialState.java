/*
 * Decodes the launch Intent into process-wide static fields that MainActivity reads while it
 * builds itself. initFrom first resets every field to a default, then branches on the Intent
 * action. The automation action parses chapter, benchmark, browser and option extras. The results,
 * crash, interruption and quit actions end or abort the stored benchmark session and record why.
 * Any other action asks the session store to clean up, which may recover an unfinished run. The
 * action is then rewritten to MAIN, so a restart that reuses the same Intent takes the
 * plain-launch path, and launches are counted; a results parcel waits until
 * takePendingBenchmarkSession hands it out.
 */
package com.sysalix.vellamo.main;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.sysalix.skunkworks.utils.FileUtils;
import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.vellamo.R;
import com.sysalix.vellamo.service.BenchmarkSessionParcel;
import com.sysalix.vellamo.service.BenchmarkSessionState;
import com.sysalix.vellamo.shared.IRemember;
import com.sysalix.vellamo.shared.VBenchmarkConfig;
import com.sysalix.vellamo.shared.VChapter;
import com.sysalix.vellamo.shared.VellamoBuildConfig;

import java.util.ArrayList;

public class InitialState {

    // automation actions and params
    private static final String ACTION_AUTOMATIC = "com.sysalix.vellamo.AUTOMATIC";
    private static final String ACTION_DEFAULT_LAUNCH = "android.intent.action.MAIN";
    private static final String EXTRA_BACK_FROM_SETTING = "back-from-settings";

    /**
     * Each list-valued option has a short and a long extra name; the short one is read first and
     * the long one only when the short one is absent.
     */
    private static final String EXTRA_AUTOMATIC_CHAP = "c", EXTRA_AUTOMATIC_CHAP2 = "chapters";
    private static final String EXTRA_AUTOMATIC_BENCH = "b", EXTRA_AUTOMATIC_BENCH2 = "benchmarks";
    private static final String EXTRA_AUTOMATIC_BROWSERS = "w"; // webbrowsers
    private static final String EXTRA_AUTOMATIC_REPEAT = "r";
    private static final String EXTRA_AUTOMATIC_RANDOM = "random";
    private static final String EXTRA_AUTOMATIC_INCLUDE_RAW = "raw";
    private static final String EXTRA_AUTOMATIC_MULTI_PROFILER = "multi_profiler"; // 0=single, other=multi
    private static final String EXTRA_AUTOMATIC_ATOMIC = "id";

    // intent schemes and hosts
    private static final String INTENT_HOST_BACKFROM = "back-from-browser";
    private static final String INTENT_SCHEME_VELLAMO = "vellamo";

    public enum Purpose {
        Normal,
        Automatic
    }

    /**
     * Set on every initFrom call; MainActivity switches on it to choose between building the UI
     * and running benchmarks with no UI.
     */
    public static Purpose sPurpose;


    /**
     * Filled by a results Intent or by a recovered unfinished session, and stays non-null until
     * takePendingBenchmarkSession hands it out.
     */
    private static BenchmarkSessionParcel sPendingBenchmarkSession = null;
    private static boolean sWasBackFromAutomation = false;

    public static boolean sIsRecoveringCrash;
    public static boolean sIsRecoveringUserInterruption;
    public static boolean sExplicitUserInterruption;
    public static VBenchmarkConfig sCrashedBenchmarkConfig;

    /**
     * Null benchmark ids means no chapter with benchmarks and no benchmark was named, so
     * MainActivity runs all chapters; null browsers means no browser restriction.
     */
    public static ArrayList<String> sAutomaticBenchmarkIds;
    public static ArrayList<String> sAutomaticBrowsers;
    public static int sAutomaticRepeatCount;
    public static boolean sAutomaticRandomize;
    public static boolean sAutomaticIncludeRawScores;
    public static boolean sAutomaticNoMultiProfiler;
    public static String sAutomaticId;

    public static boolean sBackFromSettings;
    public static int sLaunchCount;

    /**
     * Must run before anything reads the public fields, because it overwrites all of them; the
     * Intent passed in is changed in place (action replaced, some extras removed).
     */
    public static void initFrom(Context ctx, Intent i) {
        sPurpose = Purpose.Normal;
        sPendingBenchmarkSession = null;
        sWasBackFromAutomation = false;
        sIsRecoveringCrash = false;
        sIsRecoveringUserInterruption = false;
        sExplicitUserInterruption = false;
        sCrashedBenchmarkConfig = null;

        sAutomaticBenchmarkIds = null;
        sAutomaticBrowsers = null;
        sAutomaticRepeatCount = 1;
        sAutomaticRandomize = false;
        sAutomaticIncludeRawScores = false;
        sAutomaticNoMultiProfiler = false;
        sAutomaticId = null;

        sBackFromSettings = false;
        // Placeholder until the stored count is read at the end; a null Intent returns early and
        // leaves 999.
        sLaunchCount = 999;

        String action = null;
        if (i != null) {
            action = i.getAction();
            Logger.debug("action="+action);
        }
        // A null Intent keeps every default, so the app behaves as a normal launch with nothing
        // pending.
        if (null == i) {
            Logger.apierror("No intent, check this.");
            return;
        } else if (ACTION_AUTOMATIC.equals(action)) {
            sPurpose = Purpose.Automatic;

            String chaps = i.getStringExtra(EXTRA_AUTOMATIC_CHAP);
            if (null == chaps) {
                chaps = i.getStringExtra(EXTRA_AUTOMATIC_CHAP2);
            }
            if (null != chaps) {
                // Comma separated chapter ids, each trimmed; "x, y" looks up x then y and appends
                // each chapter's benchmark ids in that order. A chapter with no benchmarks is only
                // warned about, and the list is created lazily so it stays null when nothing was
                // added.
                String[] bits = chaps.split(",");
                for (String b : bits) {
                    VChapter mc = VChapter.fromChapterId(b.trim());
                    ArrayList<String> bmIds = mc.getBenchmarkIds(ctx);
                    if (bmIds.isEmpty()) {
                        Logger.warn("can't explode chapter " + b + ". continuing anyway.");
                    } else {
                        if (null == sAutomaticBenchmarkIds) {
                            sAutomaticBenchmarkIds = new ArrayList<String>();
                        }
                        sAutomaticBenchmarkIds.addAll(bmIds);
                    }
                }
            }

            // Explicit benchmarks are appended after the chapter benchmarks, and duplicates are
            // kept. "a, com.sysalix.vellamo.benchmarks.b" gives ["a", "b"].
            String bks = i.getStringExtra(EXTRA_AUTOMATIC_BENCH);
            if (null == bks) {
                bks = i.getStringExtra(EXTRA_AUTOMATIC_BENCH2);
            }
            if (null != bks) {
                String[] bits = bks.split(",");
                for (String b : bits) {
                    b = b.trim();
                    b = b.replace(VellamoBuildConfig.BENCHMARKS_CLASSNAME_PREFIX, "");
                    if (null == sAutomaticBenchmarkIds) {
                        sAutomaticBenchmarkIds = new ArrayList<String>();
                    }
                    sAutomaticBenchmarkIds.add(b);
                }
            }

            // Browser names are only trimmed here; MainActivity matches them against usable
            // browsers through BrowsersSelection.
            String brs = i.getStringExtra(EXTRA_AUTOMATIC_BROWSERS);
            if (null != brs) {
                String[] bits = brs.split(",");
                for (String b : bits) {
                    b = b.trim();
                    if (null == sAutomaticBrowsers) {
                        sAutomaticBrowsers = new ArrayList<String>();
                    }
                    sAutomaticBrowsers.add(b);
                }
            }

            // Values below 1 clamp to 1, and an unparsable value keeps the default because the
            // assignment never happens: "0" gives 1, "3" gives 3, "x" gives 1.
            if (i.hasExtra(EXTRA_AUTOMATIC_REPEAT)) {
                String rs = i.getStringExtra(EXTRA_AUTOMATIC_REPEAT);
                try {
                    sAutomaticRepeatCount = Integer.parseInt(rs);
                    if (sAutomaticRepeatCount < 1) {
                        sAutomaticRepeatCount = 1;
                    }
                } catch (Exception e) {
                    // continue
                }
            }

            // Presence alone enables it; the value is never read, so random=0 still turns
            // randomizing on.
            if (i.hasExtra(EXTRA_AUTOMATIC_RANDOM)) {
                sAutomaticRandomize = true;
            }

            // Only a value that parses to exactly 1 enables raw scores; "2" or "yes" leave it
            // false.
            if (i.hasExtra(EXTRA_AUTOMATIC_INCLUDE_RAW)) {
                String rs = i.getStringExtra(EXTRA_AUTOMATIC_INCLUDE_RAW);
                try {
                    sAutomaticIncludeRawScores = 1 == Integer.parseInt(rs);
                } catch (Exception e) {
                    // continue
                }
            }

            if (i.hasExtra(EXTRA_AUTOMATIC_MULTI_PROFILER)) {
                String rs = i.getStringExtra(EXTRA_AUTOMATIC_MULTI_PROFILER);
                try {
                    // Inverted sense: true only when the value parses as 0 (single profiler); any
                    // other number means multi, and an unparsable value leaves false.
                    sAutomaticNoMultiProfiler = 0 == Integer.parseInt(rs);
                } catch (Exception e) {
                    // continue
                }
            }


            if (i.hasExtra(EXTRA_AUTOMATIC_ATOMIC)) {
                sAutomaticId = i.getStringExtra(EXTRA_AUTOMATIC_ATOMIC);
            }


        } else if ("com.sysalix.vellamo.B_RESULTS".equals(action) && 0 == (i.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)) {

            BenchmarkSessionState.endSession(ctx);
            sPurpose = Purpose.Normal;
            String extraKey = "com.sysalix.vellamo/BenchmarkSessionParcel";
            sPendingBenchmarkSession = i.getParcelableExtra(extraKey);
            // Removed right after reading, so a restart that reuses this Intent does not deliver
            // the same results twice.
            i.removeExtra(extraKey);
            if (null == sPendingBenchmarkSession) {
                Logger.apierror("Issue retrieving the benchmarking session data");
                Logger.userMessagePassive(R.string.main_warn_reason_retrieve, ctx);
            } else if (sPendingBenchmarkSession.mUndisplayedResults == null || sPendingBenchmarkSession.mUndisplayedResults.isEmpty()) {
                Logger.apierror("Empty benchmark session information received");
                Logger.userMessagePassive(R.string.main_warn_reason_empty, ctx);
                sPendingBenchmarkSession = null;
            } else {
                // Kept apart from the parcel because takePendingBenchmarkSession clears the parcel
                // while isSessionBackFromAutomation must still answer.
                sWasBackFromAutomation = sPendingBenchmarkSession.IsAutomatic;

                checkForResultsTooLarge(ctx);
            }

        } else if ("com.sysalix.vellamo.B_RECOVER_CRASH".equals(action)) {
            // A crash ends the session with endSession, whereas the two interruption actions below
            // abort it; the crashed run's configuration is kept for later use.
            BenchmarkSessionState.endSession(ctx);
            sPurpose = Purpose.Normal;
            sIsRecoveringCrash = true;
            sCrashedBenchmarkConfig = VBenchmarkConfig.takeFromIntent(i);

        } else if ("com.sysalix.vellamo.B_USER_INTERRUPTED".equals(action)) {
            // Interrupted sets only the interruption flag; quit below also sets the explicit flag,
            // which lets readers tell a deliberate quit from any other interruption.
            BenchmarkSessionState.abortSession(ctx);
            sPurpose = Purpose.Normal;
            sIsRecoveringUserInterruption = true;
            sPendingBenchmarkSession = null;

        } else if ("com.sysalix.vellamo.B_USER_QUIT".equals(action)) {
            BenchmarkSessionState.abortSession(ctx);
            sPurpose = Purpose.Normal;
            sIsRecoveringUserInterruption = true;
            sExplicitUserInterruption = true;
            sPendingBenchmarkSession = null;

        } else {
            // A non-null session returned by cleanup means a run was left unfinished, so it is
            // reported as a user interruption with its results pending.
            sPendingBenchmarkSession = BenchmarkSessionState.cleanupSession(ctx);
            if (sPendingBenchmarkSession != null) {
                sIsRecoveringUserInterruption = true;
            }

            sPurpose = Purpose.Normal;
        }


        // Rewriting the action means a restart that reuses this Intent, such as after settings,
        // runs the final branch instead of repeating automation or results handling.
        i.setAction(ACTION_DEFAULT_LAUNCH);


        // The marker is consumed, so only the first restart after settings sees it.
        sBackFromSettings = i.hasExtra(EXTRA_BACK_FROM_SETTING);
        i.removeExtra(EXTRA_BACK_FROM_SETTING);

        // The stored counter, 0 when never saved, is incremented and written back only when the
        // incoming action was MAIN and this is not a return from settings; other launches just
        // read it.
        sLaunchCount = IRemember.testInt(ctx, "launch-count", 0);
        if (!sBackFromSettings && ACTION_DEFAULT_LAUNCH.equals(action)) {
            sLaunchCount++;
            IRemember.setInt(ctx, "launch-count", sLaunchCount);

            bragABit();
        }
    }

    /**
     * Writes a fixed banner to the log under tag V3 on each counted launch.
     */
    private static void bragABit() {
        Log.i("V3", "            _ _                         _____ ");
        Log.i("V3", " /\\   /\\___| | | __ _ _ __ ___   ___   |___ / ");
        Log.i("V3", " \\ \\ / / _ \\ | |/ _` | '_ ` _ \\ / _ \\    |_ \\ ");
        Log.i("V3", "  \\ V /  __/ | | (_| | | | | | | (_) |  ___) |");
        Log.i("V3", "   \\_/ \\___|_|_|\\__,_|_| |_| |_|\\___/  |____/ ");
        Log.i("V3", " ");
        Log.i("V3", "01010110 01100101 01101100 01101100 01100001 01101101 01101111  00110011");
        Log.i("V3", "Proudly brought to you by a l33t team! :)");
        Log.i("V3", " ");
    }

    public static boolean isVAutomaticIntent(Intent intent) {
        if (null == intent || null == intent.getAction()) {
            return false;
        }
        return ACTION_AUTOMATIC.equals(intent.getAction());
    }

    /**
     * Accepts any Intent whose URI scheme is vellamo, whatever its host;
     * isWebBackFromBrowserIntent then checks the host.
     */
    public static boolean isWebLinkIntent(Intent intent) {
        String scheme = intent.getScheme();
        if (null == scheme) {
            return false;
        }
        return INTENT_SCHEME_VELLAMO.equals(scheme);
    }

    /**
     * Meant for Intents already accepted by isWebLinkIntent; a missing URI or any host other than
     * the back-from-browser one is logged and rejected.
     */
    public static boolean isWebBackFromBrowserIntent(Intent i) {
        Uri u = i.getData();
        if (null == u) {
            Logger.apierror("vellamo intent uri not handled: "+i.toString());
            return false;
        }

        String host = u.getHost();
        if (null == host || !INTENT_HOST_BACKFROM.equals(host)) {
            Logger.apierror("vellamo intent host not handled: "+host);
            return false;
        }

        return true;
    }

    /**
     * Marks the Intent that the settings restart will reuse, so the next initFrom sets
     * sBackFromSettings and does not count a launch.
     */
    public static void setBackFromSettings(Intent intent) {
        if (null != intent) {
            intent.putExtra(EXTRA_BACK_FROM_SETTING, true);
        }
    }

    public static boolean hasPendingBenchmarkSession() {
        return null != sPendingBenchmarkSession;
    }

    public static boolean isSessionBackFromAutomation() {
        return sWasBackFromAutomation;
    }

    /**
     * One-shot handoff: a second call returns null and hasPendingBenchmarkSession turns false.
     */
    public static BenchmarkSessionParcel takePendingBenchmarkSession() {
        BenchmarkSessionParcel p = sPendingBenchmarkSession;
        sPendingBenchmarkSession = null;
        return p;
    }

    private static void checkForResultsTooLarge(Context ctx) {
        ArrayList<String> list = sPendingBenchmarkSession.mUndisplayedResults;
        int largeResultCount = list.size();
        int undeliveredOverflowCount = sPendingBenchmarkSession.mOverflowCount;
        if (undeliveredOverflowCount > 0) {
            String js = FileUtils.readAppDataFile(ctx, "com.sysalix.vellamo.RESULTS_OVERFLOW");
            String[] jsList = js.split("\n");
            String firstOverflowJs = list.get(largeResultCount - undeliveredOverflowCount);
            // Either mismatch is only logged, and the list keeps its placeholder entries.
            if (!firstOverflowJs.equals("com.sysalix.vellamo.RESULTS_OVERFLOW")) {
                Logger.apierror("Unable to recover missing results from overflow file, missing sentinel");

            } else if (jsList.length != undeliveredOverflowCount) {
                Logger.apierror("Unable to recover missing results from overflow file, results found ("+jsList.length+") != overflowCount ("+undeliveredOverflowCount+")");
            } else {
                for (int i = largeResultCount - undeliveredOverflowCount, j = 0; i < largeResultCount; ++i, ++j) {
                    list.set(i, jsList[j]);
                }

            }
        }
    }

}
