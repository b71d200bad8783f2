/*
 * Drives the Metal chapter through the app under Robolectric, the way a user or an automation
 * script would. The helpers find a launcher card by the chapter's localized name, press Run, press
 * OK on the tutorial, and then wait. They wait for a MainActivity created after that point that
 * holds a score for the chapter. The other test classes reuse these static helpers. The tests
 * check three things: a complete six-result score, that Back during a run leaves no score and
 * shows the stopped dialog, and that an intent extra limits which benchmarks run.
 */
package com.sysalix.vellamo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.sysalix.vellamo.benchmarks.BenchmarkResult;
import com.sysalix.vellamo.benchmarks.NativeBenchmarksActivity;
import com.sysalix.vellamo.main.MainActivity;
import com.sysalix.vellamo.main.scores.ChapterScore;
import com.sysalix.vellamo.main.ui.cards.LauncherCard;
import com.sysalix.vellamo.shared.VChapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/** Metal chapter runs end to end, from its launcher card and from the AUTOMATIC intent. */
@RunWith(RobolectricTestRunner.class)
public class MetalChapterTest {

    /**
     * Returns the first LauncherCard in the top activity's view tree that holds a TextView whose
     * text equals the chapter's localized name. Returns null when no card matches, so a caller
     * that chains findViewById on the result throws a NullPointerException.
     */
    static LauncherCard card(Host host, VChapter chapter) {
        String name = chapter.toLocalizedName(host.app.getResources());
        for (LauncherCard c : Host.views(host.top().getWindow().getDecorView(), LauncherCard.class, new ArrayList<>())) {
            for (TextView t : Host.views(c, TextView.class, new ArrayList<>())) {
                // contentEquals compares with the CharSequence that getText returns, which need
                // not be a String.
                if (name.contentEquals(t.getText())) {
                    return c;
                }
            }
        }
        return null;
    }

    /** The user taps the toolbar's OK, which completes the chapter tutorial shown before a first run. */
    static void okTutorial(Host host) {
        // Presses the toolbar button only once the tutorial space is shown, so the click acts as
        // the tutorial's OK.
        host.runUntil(() -> host.top().findViewById(R.id.space_tutorial).isShown(), 60000);
        host.top().findViewById(R.id.main_toolbar_operation_button).performClick();
        host.idle(500);
    }

    /** The user's first run of a chapter: Run on its card, OK on its tutorial, then its results. */
    static MainActivity firstRunFromCard(Host host, VChapter chapter) {
        card(host, chapter).findViewById(R.id.card_launcher_run_button).performClick();
        okTutorial(host);
        return results(host, chapter);
    }

    /** Runs until the service brings MainActivity back and it has the session's results. */
    static MainActivity results(Host host, VChapter chapter) {
        // Counts the activities that exist before waiting, so only activities created after this
        // point can match. Without it, a MainActivity that already holds a score for the chapter
        // would match at once.
        int first = host.created.size();
        // The wait is asserted, so a run that never brings back a MainActivity with a score for
        // this chapter fails here instead of returning null.
        assertTrue(host.runUntil(() -> null != newMain(host, first, chapter), 300000));
        host.idle(1000);
        // The lookup is repeated after idling and returns the first match from the same starting
        // index.
        return newMain(host, first, chapter);
    }

    /**
     * Scans only the activities at index from and after it. Returns the first MainActivity that
     * has any score for the chapter, or null.
     */
    private static MainActivity newMain(Host host, int from, VChapter chapter) {
        for (Activity a : host.created.subList(from, host.created.size())) {
            if (a instanceof MainActivity && null != latest((MainActivity) a, chapter)) {
                return (MainActivity) a;
            }
        }
        return null;
    }

    /** The newest score of the chapter, complete or not. */
    static ChapterScore latest(MainActivity main, VChapter chapter) {
        // The last match in list order wins; the result stays null when the chapter has no score.
        ChapterScore latest = null;
        for (ChapterScore s : main.getChapterScoresManager().getAllChapterScores()) {
            if (s.getChapter() == chapter) {
                latest = s;
            }
        }
        return latest;
    }

    /** Starts MainActivity with the automation intent, as `am start` does. */
    static Host automatic(String key, String value) throws Exception {
        Host host = new Host();
        // The intent is addressed explicitly to MainActivity with one extra, for example "b" with
        // a comma-separated list of benchmark ids, or "c" with a chapter name.
        host.start(new Intent("com.sysalix.vellamo.AUTOMATIC").setClassName(host.app, MainActivity.class.getName())
                .putExtra(key, value));
        return host;
    }

    /** The score is on the screen, and chapterscores.json keeps it once MainActivity leaves. */
    static void assertShownAndStored(Host host, ChapterScore score) throws Exception {
        // Looks for the rounded score anywhere in the screen text; for example, 1234.6 must appear
        // as "1235".
        assertTrue(host.screenText().contains(String.valueOf(Math.round(score.numericScore))));
        // The top activity is finished and idled before the file is read, because storage is
        // checked once MainActivity has left.
        host.top().finish();
        host.idle(500);
        String stored = new String(Files.readAllBytes(new File(host.app.getFilesDir(), "chapterscores.json").toPath()));
        assertTrue(stored.contains(score.toStorageString()));
    }

    /**
     * Lists the benchmark ids in the order the score holds its results, so they can be compared
     * with an expected list by equality.
     */
    static ArrayList<String> ids(ChapterScore score) {
        ArrayList<String> ids = new ArrayList<>();
        for (BenchmarkResult r : score.benchmarkResults) {
            ids.add(r.getBenchmarkId());
        }
        return ids;
    }

    @Test
    public void runFromItsCardGivesAScoreThatIsShownAndStored() throws Exception {
        Host host = StartTest.accepted();
        MainActivity main = firstRunFromCard(host, VChapter.CHAPTER_METAL);

        ChapterScore score = latest(main, VChapter.CHAPTER_METAL);
        assertTrue(score.isComplete);
        assertEquals(6, score.benchmarkResults.size());
        for (BenchmarkResult r : score.benchmarkResults) {
            // The failure message joins the id, failed code, explanation and raw data, so the
            // report shows why a benchmark failed.
            assertFalse(r.getBenchmarkId() + " " + r.getFailedCode() + " " + r.getFailureExplanation() + " " + r.getRawData(), r.getHasFailed());
            assertTrue(r.getBenchmarkId(), r.getScore() > 0);
        }
        assertShownAndStored(host, score);
    }

    @Test
    public void backDuringARunEndsOnTheStoppedDialogAndKeepsNoScore() throws Exception {
        Host host = StartTest.accepted();
        card(host, VChapter.CHAPTER_METAL).findViewById(R.id.card_launcher_run_button).performClick();
        okTutorial(host);
        // Back is sent only once the native benchmarks activity is on top, so it interrupts the
        // run itself.
        assertTrue(host.runUntil(() -> host.top() instanceof NativeBenchmarksActivity, 60000));
        host.idle(1000);
        host.top().onBackPressed();
        assertTrue(host.runUntil(() -> host.top() instanceof MainActivity, 60000));
        host.idle(3000);
        // The stopped-run dialog is recognized by its title string appearing in the screen text.
        assertTrue(host.screenText().contains(host.app.getString(R.string.dialog_resume_terminated_title)));
        // The interrupted run must leave no score at all for the chapter, not even an incomplete
        // one.
        assertNull(latest((MainActivity) host.top(), VChapter.CHAPTER_METAL));
    }

    @Test
    public void automaticIntentWithBenchmarkIdsRunsJustThose() throws Exception {
        // The "b" extra names two ids; the score must hold exactly those two, in this order.
        Host host = automatic("b", "metal.Linpack,metal.Stream");
        MainActivity main = results(host, VChapter.CHAPTER_METAL);
        ChapterScore score = latest(main, VChapter.CHAPTER_METAL);
        assertEquals(Arrays.asList("metal.Linpack", "metal.Stream"), ids(score));
    }
}
