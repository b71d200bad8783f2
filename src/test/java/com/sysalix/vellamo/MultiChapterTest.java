/*
 * Runs the Multi chapter end to end, from its launcher card and from the automation intent with
 * the profiler off, and checks each result with assertPlausible. MULTI fixes the expected
 * benchmark ids and their order. PROFILED names the results whose submission JSON must carry
 * "profilerData" when the profiler is on. Driving the run and waiting for results go through
 * MetalChapterTest's helpers.
 */
package com.sysalix.vellamo;

import static com.sysalix.vellamo.MetalChapterTest.firstRunFromCard;
import static com.sysalix.vellamo.MetalChapterTest.ids;
import static com.sysalix.vellamo.MetalChapterTest.results;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sysalix.skunkworks.utils.LocalAssetsUnpacker;
import com.sysalix.vellamo.benchmarks.BenchmarkResult;
import com.sysalix.vellamo.main.MainActivity;
import com.sysalix.vellamo.main.scores.ChapterScore;
import com.sysalix.vellamo.shared.VChapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Multi chapter runs end to end, from its launcher card and from the AUTOMATIC intent. */
@RunWith(RobolectricTestRunner.class)
public class MultiChapterTest {

    /**
     * The order matters: ids(score) is compared with this list by equality.
     */
    static final List<String> MULTI = Arrays.asList("multi.Linpack", "multi.LinpackJava", "multi.Membench",
            "multi.Parsec", "multi.ProcessCommunication", "multi.Stream", "multi.Sysbench", "multi.Threadbench");
    /** the benchmarks whose identity asks for the profiler */
    static final List<String> PROFILED = Arrays.asList("multi.Linpack", "multi.Membench", "multi.Parsec",
            "multi.Stream", "multi.Sysbench", "multi.Threadbench");

    /**
     * Every Multi morph weighs its terms so that its reference device scores 200; raw values off in
     * unit or scale put a score outside two orders of magnitude of that. Status values are 0.
     */
    static void assertPlausible(BenchmarkResult r) {
        assertFalse(r.getBenchmarkId() + " " + r.getFailureExplanation(), r.getHasFailed());
        for (Map.Entry<String, Double> e : r.getRawData().entrySet()) {
            // Every raw value must be finite and non-negative; NaN and the infinities fail
            // Double.isFinite.
            assertTrue(r.getBenchmarkId() + " " + e, Double.isFinite(e.getValue()) && e.getValue() >= 0);
            // Keys that start with "zzz" and end with "ERRNO" are status values and must be
            // exactly 0, with a delta of 0.
            if (e.getKey().startsWith("zzz") && e.getKey().endsWith("ERRNO")) {
                assertEquals(r.getBenchmarkId() + " " + e, 0, e.getValue(), 0);
            }
        }
        // The bounds are 200 divided by 100 and 200 multiplied by 100, both strict, so a score of
        // exactly 2 fails.
        assertTrue(r.getBenchmarkId() + " " + r.getScore(), r.getScore() > 2 && r.getScore() < 20000);
    }

    @Test
    public void runFromItsCardGivesEightProfiledResultsAndAScoreThatIsShownAndStored() throws Exception {
        Host host = StartTest.accepted();
        MainActivity main = firstRunFromCard(host, VChapter.CHAPTER_MULTI_3);

        // This uses the manager's getLatestForChapter rather than MetalChapterTest.latest.
        ChapterScore score = main.getChapterScoresManager().getLatestForChapter(VChapter.CHAPTER_MULTI_3);
        assertEquals(MULTI, ids(score));
        assertTrue(score.isComplete);
        for (BenchmarkResult r : score.benchmarkResults) {
            assertPlausible(r);
            // Requires "profilerData" to be present exactly when the id is in PROFILED; for
            // example, multi.LinpackJava and multi.ProcessCommunication must lack it.
            assertEquals(r.getBenchmarkId(), PROFILED.contains(r.getBenchmarkId()), r.toSubmissionJSON().has("profilerData"));
        }
        // Parsec's input was unpacked where the native reads it
        assertTrue(new File(LocalAssetsUnpacker.mapAssetToLocalPath("parsecinputs/blackscholes.txt", host.app)).isFile());
        MetalChapterTest.assertShownAndStored(host, score);
    }

    @Test
    public void automaticRunWithTheProfilerOffStillGivesResults() throws Exception {
        Host host = new Host();
        // The extra "c" selects the Multi chapter, and "multi_profiler" set to "0" turns the
        // profiler off.
        host.start(new Intent("com.sysalix.vellamo.AUTOMATIC").setClassName(host.app, MainActivity.class.getName())
                .putExtra("c", "Multi").putExtra("multi_profiler", "0"));
        MainActivity main = results(host, VChapter.CHAPTER_MULTI_3);
        ChapterScore score = main.getChapterScoresManager().getLatestForChapter(VChapter.CHAPTER_MULTI_3);
        assertEquals(MULTI, ids(score));
        for (BenchmarkResult r : score.benchmarkResults) {
            assertPlausible(r);
            // With the profiler off, no result carries "profilerData", including those in
            // PROFILED.
            assertFalse(r.getBenchmarkId(), r.toSubmissionJSON().has("profilerData"));
        }
    }
}
