package com.sysalix.vellamo;

import android.app.Activity;
import android.content.Intent;

import com.sysalix.skunkworks.utils.BatteryStatus;
import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.skunkworks.utils.MemoryStatus;
import com.sysalix.skunkworks.utils.NetworkStatus;
import com.sysalix.vellamo.benchmarks.BenchmarksList;
import com.sysalix.vellamo.benchmarks.extras.TSActivity;
import com.sysalix.vellamo.main.IMainActivity;
import com.sysalix.vellamo.service.BenchmarkService;
import com.sysalix.vellamo.service.BenchmarkSessionParcel;
import com.sysalix.vellamo.shared.VChapter;
import com.sysalix.vellamo.shared.VSessionTrouble;
import com.sysalix.vellamo.shared.VellamoInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/** 
 * Helper class for launching benchmarks.
 */
public class BenchmarkLauncher {
    /**
     * When true, the offline-benchmark trouble flag is always raised, to exercise the trouble
     * dialog.
     */
    private static final boolean DEBUG_SESSION_TROUBLE = false;

    /** Run a specific chapter or ALL chapters! */
    public static boolean startBenchmarkingChapter(
            Activity activity,
            VChapter chapter) {
        
        BenchmarksList bl = BenchmarksList.getInstance(activity);
        ArrayList<BenchmarksList.Description> descriptions;
        // A null chapter means every chapter is run, in list order.
        if (chapter == null) {
            descriptions = bl.getAllChaptersDescriptions();
        } else {
            descriptions = bl.getDescriptions(chapter);
        }
        // An empty list is treated like an unknown chapter: nothing starts and false is returned.
        if (descriptions == null || descriptions.isEmpty()) {
            if (chapter == null)
                Logger.apierror("BenchmarkLauncher.startBenchmarkingChapter: no chapters at all?");
            else
                Logger.apierror("BenchmarkLauncher.startBenchmarkingChapter: we don't know chapter "
                        + chapter.toChapterId());
            return false;
        }
        // Ok do stuff.
        ArrayList<String> sequence = new ArrayList<String>();
        for (int nb = 0; nb < descriptions.size(); nb++) {
            sequence.add(descriptions.get(nb).benchmarkId);
        }
        return validateAndStartBenchmarkSequence(activity, sequence);
    }

    /** Run ALL chapters (the main menu action) */
    public static boolean startBenchmarkingAllChapters(Activity activity) {
        return startBenchmarkingChapter(activity, null);
    }

    public static boolean startBenchmarkingCustom(Activity activity,
            ArrayList<String> benchmarkIds) {
        // Run a custom sequence.
        // First let's try to find out if the TS sequence is in here -- we handle it specially
        ArrayList<String> sequence = new ArrayList<String>();
        for (String id : benchmarkIds) {
            // Value comparison: matches any string equal to TSActivity.BENCHMARK_ID.
            if (TSActivity.BENCHMARK_ID.equals(id)) {
                // This is a TS activity, so launch it on its own and ignore the rest.
                activity.startActivity(new Intent(activity, TSActivity.class));
                // The TS activity replaces the whole custom sequence; returning false signals the
                // service was not started.
                return false; // we didn't start the benchmark service, that's why.
            } else {
                sequence.add(id);
            }
        }
        // So far so good. Add the custom sequence.
        return validateAndStartBenchmarkSequence(activity, sequence);
    }

    private static boolean validateAndStartBenchmarkSequence(Activity activity,
            ArrayList<String> sequence) {
        // Guards callers such as startBenchmarkingCustom with an empty id list.
        if (sequence.isEmpty()) {
            Logger.apierror("BenchmarkLauncher.validateAndStartBenchmarkSequence with no benchmarks?");
            return false;
        }

        // Shuffle the sequence only if we're running in Automatic mode.
        // In that case we read sAutomaticRandomize from the session
        boolean automatic = (VellamoSession.sPurpose == VellamoSession.Purpose.Automatic);
        // Shuffling happens before repetition, so each repeat keeps the same shuffled order.
        if (automatic && VellamoSession.sAutomaticRandomize)
        {
            Collections.shuffle(sequence);
        }

        // Trouble generation
        boolean debug = DEBUG_SESSION_TROUBLE;
        boolean hasExcludedBenchmarks = false;
        String[] excluded = VellamoInfo.getSettingsExcludedBenchmarks(activity);
        // Excluded benchmarks are ignored in automatic mode so automated runs keep their full
        // sequence.
        if (excluded != null && !automatic) {
            for (String exc : excluded) {
                if (sequence.contains(exc)) {
                    hasExcludedBenchmarks = true;
                    // Removes every occurrence, since remove(Object) drops only the first match
                    // per call.
                    while (sequence.remove(exc))
                        ;
                }
            }
        }

        // The low-memory check asks whether 60000000 bytes (about 60 MB) can be allocated.
        final VSessionTrouble trouble = new VSessionTrouble(
                /* emptySequence */sequence.isEmpty(),
                /* excludedBenchmarks */hasExcludedBenchmarks,
                /* connection */!NetworkStatus.getIsConnected(activity),
                /* batteryLow */!BatteryStatus.hasEnoughBattery(),
                /* lowMemory */!MemoryStatus.canAllocate(60000000L, activity),
                /* natOrientation */!VellamoInfo.ORIENTATION_NATURAL,
                /* highTemperature */false,
                /* overclocked */false,
                /* running "offline" benchmark */debug,
                new ArrayList<VChapter>(Arrays.asList(VChapter.values())));

        // Now, in case we do have trouble (impacting the validity of the overall session)
        // let's inform the player if they want to continue
        if (trouble.hasVisibleSequenceTrouble() && !automatic) {
            // Generate the current trouble string
            String s = trouble.getSequenceTroubleHtmlString(activity);
            // The sequence may now be empty after exclusions; the dialog is told so it can reflect
            // that.
            Dialogs.showTroubleDialog(activity, s, sequence.isEmpty(),
                    new Runnable() {
                        @Override
                        public void run() {
                            // This is called if they want to carry on
                            startBenchmarkSequence(activity, sequence, trouble);
                        }
                    });
        } else {
            // Otherwise the sequence is good to go.
            startBenchmarkSequence(activity, sequence, trouble);
        }

        // True means the run was started or is awaiting the user's choice in the trouble dialog.
        return true;
    }

    // Starts a sequence once approved
    // (Repeat x amount of times if enabled, start the service)
    private static boolean startBenchmarkSequence(Activity activity,
            ArrayList<String> sequence,
            VSessionTrouble trouble) {
        // Read the repeat count
        int repeatCount = VellamoInfo.getSettingsBenchmarkRepeatCount(activity);
        boolean automatic = (VellamoSession.sPurpose == VellamoSession.Purpose.Automatic);
        // Automatic sessions may override the repeat count
        if (automatic && VellamoSession.sAutomaticRepeat > 1)
        {
            // Automatic override applies only when above 1; otherwise the user setting stands.
            repeatCount = VellamoSession.sAutomaticRepeat;
        }
        if (repeatCount > 1) {
            ArrayList<String> newSequence = new ArrayList<String>();
            // Example: sequence [A, B] with repeatCount 3 becomes [A, B, A, B, A, B].
            for (int owner = 0; owner < repeatCount; owner++) {
                newSequence.addAll(sequence);
            }
            sequence = newSequence;
        }

        // At this point the sequence is finalized: pack it into the session parcel
        // and launch the service with this info.
        BenchmarkSessionParcel initData;
        initData = new BenchmarkSessionParcel(sequence, new ArrayList<String>(Collections.nCopies(sequence.size(), "")),
                0, sequence.size(), trouble, automatic, VellamoSession.sAutomaticId, false, false);

        Intent iService = new Intent(activity, BenchmarkService.class); 
        iService.putExtra("com.sysalix.vellamo/BenchmarkSessionParcel", initData);
        activity.startService(iService);

        // Unchecked cast: callers must pass a VellamoActivity or this throws ClassCastException.
        IMainActivity vellamo = (IMainActivity)activity;
        vellamo.onBenchmarkingAboutToLaunch();

        return true;
    }
}
