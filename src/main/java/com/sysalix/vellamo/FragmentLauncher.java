/*
 * Hosts a two-screen switcher: screen 0 holds the chapter buttons and screen 1 a list of
 * selectable benchmarks. A click on the browser or metal button runs that whole chapter, while a
 * long click, or any click on the extras button, fills the list and switches to screen 1. Starting
 * runs from the list first stores the current date for each chosen id under the key "extra_last_"
 * plus the id, and the extras list reads that date back as a relative-time subtitle. A static
 * reference, held only while resumed, lets the activity's back handling close the list.
 */
package com.sysalix.vellamo;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sysalix.skunkworks.ui.AniUtils;
import com.sysalix.skunkworks.ui.ButtonOrbitRing;
import com.sysalix.skunkworks.ui.SwViewSwitcherLayout;
import com.sysalix.skunkworks.utils.Numbers;
import com.sysalix.vellamo.benchmarks.BenchmarksList;
import com.sysalix.vellamo.benchmarks.extras.TSActivity;
import com.sysalix.vellamo.benchmarks.html5.Octane;
import com.sysalix.vellamo.shared.IRemember;
import com.sysalix.vellamo.shared.VChapter;
import com.sysalix.vellamo.shared.VellamoInfo;

import java.util.ArrayList;
import java.util.Date;

/**
 * Also receives start and back requests from the list screen through LauncherExtras.Callbacks.
 */
public class FragmentLauncher extends Fragment implements LauncherExtras.Callbacks {

    /**
     * Static so the activity can reach the fragment without a reference; set in onResume and
     * cleared in onPause, so only a fragment on screen can consume a back press.
     */
    private static FragmentLauncher sFragMainInstance = null;

    private SwViewSwitcherLayout mSwitcher;
    private LauncherChapters     mChaptersLauncher;
    private LauncherExtras       mExtrasLauncher;

    private View mCornerLogo;
    /**
     * Counts corner logo taps; reset to zero whenever the view is recreated.
     */
    private int  mCornerTapCounter;

    // Mandatory constructor for instantiating the fragment
    public FragmentLauncher() {}

    public static FragmentLauncher newInstance() {
        FragmentLauncher fragMain = new FragmentLauncher();
        return fragMain;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_launcher, container, false);

        mSwitcher =                         (SwViewSwitcherLayout)  root.findViewById(R.id.frag_launcher_switcher);
        mChaptersLauncher =                 (LauncherChapters)      root.findViewById(R.id.frag_launcher_buttons);
        mExtrasLauncher =                   (LauncherExtras)        root.findViewById(R.id.frag_launcher_breakdown);
        mCornerLogo =                                               root.findViewById(R.id.frag_launcher_corner_logo);

        // The listener fields are initialized when the fragment is constructed, so they are
        // already non-null here.
        mChaptersLauncher.getHtml5Button().setClickListener(mHtml5ButtonListener);
        mChaptersLauncher.getMetalButton().setClickListener(mMetalButtonListener);
        mChaptersLauncher.getExtrasButton().setClickListener(mExtrasButtonListener);
        mExtrasLauncher.setCallbacks(this);

        // Only when the chapter buttons still have a deferred animation is the logo handed to them
        // as the chained fade-in view.
        if (mChaptersLauncher.hasDeferredAnimation()) {
            mChaptersLauncher.setChainedFadeInView(mCornerLogo);
        }
        mCornerLogo.setOnClickListener(mLogoButtonListener);
        mCornerTapCounter = 0;

        return root;
    }


    @Override
    public void onResume() {
        super.onResume();
        sFragMainInstance = this;
    }


    @Override
    public void onPause() {
        // Cleared before the pause so back presses arriving now fall through to the caller's
        // default handling.
        sFragMainInstance =  null;
        cancelAllPendingEvents();
        super.onPause();
    }

    @Override
    public void onDetach() {
        cancelAllPendingEvents();
        super.onDetach();
    }

    private void cancelAllPendingEvents() {}

    /**
     * Returns true only when a resumed instance is showing the list, after switching it back to
     * the chapters; false tells the caller to handle back itself.
     */
    public static boolean onBackPressed() {
        boolean handled = false;

        if (sFragMainInstance != null) {
            if (sFragMainInstance.mExtrasLauncher.getVisibility() == View.VISIBLE) {
                sFragMainInstance.toggleExtrasLauncher(false);
                handled = true;
            }
        }

        return handled;
    }


    //
    // Extra launcher callbacks
    //

    @Override
    public void onExtrasRequestStart(ArrayList<String> benchmarkIds) {
        // One Date is shared so every selected id gets the same timestamp, written before the run
        // is started.
        Date now = new Date();
        for (String id : benchmarkIds) {
            setExtraLastRunTime(id, now);
        }

        BenchmarkLauncher.startBenchmarkingCustom(getActivity(), benchmarkIds);
        // Returns to the chapters screen so it is shown when the user comes back from the run.
        if (mSwitcher != null) {
            // switch back to the chapters view without animation
            mSwitcher.switchToView(0, false, 0, false);
        }
    }

    @Override
    public void onExtrasRequestBack() {
        toggleExtrasLauncher(false);
    }



    //
    // Benchmarks launching from buttons
    //

    private final ButtonOrbitRing.ClickListener mHtml5ButtonListener = new ButtonOrbitRing.ClickListener() {
            // A short click runs the whole chapter; a long click only lists its benchmarks.
            @Override public void onClicked() { BenchmarkLauncher.startBenchmarkingChapter(getActivity(), VChapter.CHAPTER_BROWSER); }
            @Override public void onLongClicked() { displayBenchmarksForChapter(VChapter.CHAPTER_BROWSER); }
        };

    private final ButtonOrbitRing.ClickListener mMetalButtonListener = new ButtonOrbitRing.ClickListener() {
            @Override public void onClicked() { BenchmarkLauncher.startBenchmarkingChapter(getActivity(), VChapter.CHAPTER_METAL); }
            @Override public void onLongClicked() { displayBenchmarksForChapter(VChapter.CHAPTER_METAL); }
        };

    private final ButtonOrbitRing.ClickListener mExtrasButtonListener = new ButtonOrbitRing.ClickListener() {
            @Override public void onClicked() { displayExtras(); }
            // A long click behaves the same as a short click.
            @Override public void onLongClicked() { onClicked(); }
        };


    //
    // Chapter's benchmarks list and extra launcher display methods
    //

    private void displayBenchmarksForChapter(VChapter chapter) {
        ArrayList<LauncherExtras.Item> items = new ArrayList<LauncherExtras.Item>();

        // List order is kept, and any benchmark whose exists flag is false is added but disabled.
        ArrayList<BenchmarksList.Description> benchmarks = BenchmarksList.getInstance(getActivity()).getDescriptions(chapter);
        for (BenchmarksList.Description benchmark : benchmarks) {
            LauncherExtras.Item item = new LauncherExtras.Item();
            item.text =         benchmark.prettyName;
            item.id =           benchmark.benchmarkId;
            item.enabled =      benchmark.exists;
            items.add(item);
        }

        // The "$CHAPTER" placeholder in the title template is replaced with the chapter's
        // localized name.
        String titleLabel = getString(R.string.launcher_extras_chapter_title).replace("$CHAPTER", chapter.toLocalizedName(getResources()));
        mExtrasLauncher.setItems(items, true, titleLabel, getString(R.string.launcher_extras_back));

        toggleExtrasLauncher(true);
    }

    private void displayExtras() {
        ArrayList<LauncherExtras.Item> items = new ArrayList<LauncherExtras.Item>();

        LauncherExtras.Item item01 = new LauncherExtras.Item();
        item01.id =           TSActivity.BENCHMARK_ID;
        item01.text =         getString(R.string.launcher_extras_ts_name);
        // The subtitle is computed once here, so it reflects the time at which the list was
        // opened.
        item01.subText =      getExtraSubtitle(item01.id);
        item01.iconResId =    R.drawable.launcher_extras_ts;
        item01.enabled =      true;
        items.add(item01);

        LauncherExtras.Item item02 = new LauncherExtras.Item();
        // The class name is used as the id, and so also as part of the stored last-run key.
        // the older video benchmark (html5.AdvancedVideo) is not built: its entry shows, disabled
        item02.id =           "com.sysalix.vellamo.benchmarks.html5.AdvancedVideo";
        item02.text =         getString(R.string.launcher_extras_simvideo_name);
        item02.subText =      getExtraSubtitle(item02.id);
        item02.iconResId =    R.drawable.launcher_extras_simvideo;
        item02.enabled =      false;
        items.add(item02);

        LauncherExtras.Item item03 = new LauncherExtras.Item();
        // Using the class name as the id makes the stored key "extra_last_" followed by Octane's
        // fully qualified name.
        item03.id =           Octane.class.getName();
        item03.text =         getString(Octane.IDENTITY.getLocalizedName());
        item03.subText =      getExtraSubtitle(item03.id);
        item03.iconResId =    R.drawable.launcher_extras_empty;
        item03.enabled =      true;
        items.add(item03);

        String titleLabel = getString(R.string.launcher_extras_extras_title);
        mExtrasLauncher.setItems(items, false, titleLabel, getString(R.string.launcher_extras_back));

        toggleExtrasLauncher(true);
    }

    private String getExtraSubtitle(String benchmarkId) {
        // Joins the last-run label, a space and the relative time text.
        return getString(R.string.launcher_extras_lastrun) + " " + getExtraLastRunTime(benchmarkId);
    }

    private String getExtraLastRunTime(String benchmarkId) {
        // Must build the same key as setExtraLastRunTime, or stored dates will not be found.
        String key = "extra_last_" + benchmarkId;
        Date lastDate = IRemember.testDate(getActivity(), key, null);

        String ret = null;
        if (lastDate != null) {
            // Integer division truncates each unit; e.g. 7500 s gives 125 min, 2 h, 0 days, so the
            // hours branch reports "2", while 45 s gives 0 min and the seconds branch reports
            // "45".
            long secsDiff = Numbers.dateDifferenceS(lastDate, new Date());
            int timeMins = (int)(secsDiff / 60);
            int timeHours = timeMins / 60;
            int timeDays = timeHours / 24;

            // Bands are: under 30 s just now, up to 119 s in seconds, up to 119 min in minutes, up
            // to 47 h in hours, up to 59 days in days, then long ago.
            if (secsDiff < 30) {
                ret = getString(R.string.fragment_results_time_justnow);
            } else if (timeMins < 2) {
                ret = getString(R.string.fragment_results_time_secondsago).replace("$S", String.valueOf(secsDiff));
            } else if (timeHours < 2) {
                ret = getString(R.string.fragment_results_time_minutesago).replace("$M", String.valueOf(timeMins));
            } else if (timeDays < 2) {
                ret = getString(R.string.fragment_results_time_hoursago).replace("$H", String.valueOf(timeHours));
            } else if (timeDays < 60) {
                ret = getString(R.string.fragment_results_time_daysago).replace("$D", String.valueOf(timeDays));
            } else {
                ret = getString(R.string.fragment_results_time_longago);
            }
        }
        // A missing stored date leaves ret null, so the "never" text is shown.
        if (ret == null) { ret = getString(R.string.launcher_extras_lastrun_never); }

        return ret;
    }

    private void setExtraLastRunTime(String benchmarkId, Date date) {
        String key = "extra_last_" + benchmarkId;
        IRemember.setDate(getActivity(), key, date);
    }

    private void toggleExtrasLauncher(boolean toExtras) {
        if (mSwitcher != null) {
            // Index 1 is the list screen and 0 the chapters; whether to animate follows
            // VellamoInfo.ENABLE_LIGHT_ANIM, and nothing happens if the switcher is null.
            int screenNo = (toExtras) ? 1 : 0;
            mSwitcher.switchToView(screenNo, VellamoInfo.ENABLE_LIGHT_ANIM, 0, false);
        }
    }



    //
    // Corner logo tap handling
    //
    private final View.OnClickListener mLogoButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The counter is never reset while the view exists, so every tap from the twentieth on
            // retriggers the effect below.
            mCornerTapCounter++;
            if (mCornerTapCounter >= 20) {
                // True only on exactly the twentieth tap; later taps pass false.
                boolean letsFinishIt = (mCornerTapCounter == 20);

                // Fades the logo out over 500 ms.
                AniUtils.animateFadeOut(mCornerLogo, 500, null);

                // Each button gets a different random argument, Numbers.random() scaled by 60, 10
                // or 25 and truncated to int, so the three do not move in step.
                AniUtils.drawALotOfAttention(mChaptersLauncher.getHtml5Button(), (int)(Numbers.random() * 60), letsFinishIt);
                AniUtils.drawALotOfAttention(mChaptersLauncher.getMetalButton(), (int)(Numbers.random() * 10), letsFinishIt);
                AniUtils.drawALotOfAttention(mChaptersLauncher.getExtrasButton(), (int)(Numbers.random() * 25), letsFinishIt);
            }
        }
    };
}
