/*
 * Robolectric tests that drive the score pane the way a user does: exploring a Metal score that
 * was just run or stored, comparing two stored scores, and exporting scores as CSV by email or
 * share. Stored scores are seeded before launch. ChapterScore storage strings are written as one
 * JSON array into chapterscores.json, then the app is started with the EULA accepted, and the
 * helpers wait until the ViewPagerHeader is shown. Navigation helpers find views by their shown
 * text or by type. They climb to the nearest view with a click listener and click it, and bar
 * charts get a synthetic down/up touch pair. Each tap is followed by idling the host so the next
 * lookup sees the settled UI.
 */
package com.sysalix.vellamo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sysalix.skunkworks.ui.ViewPagerHeader;
import com.sysalix.skunkworks.ui.charts.BarChartView;
import com.sysalix.vellamo.benchmarks.AbstractBenchmark;
import com.sysalix.vellamo.benchmarks.BenchmarkResult;
import com.sysalix.vellamo.main.MainActivity;
import com.sysalix.vellamo.main.scores.ChapterScore;
import com.sysalix.vellamo.main.ui.cards.ChapterScoresPlotCard;
import com.sysalix.vellamo.main.ui.cards.ScoreBreakdownCard;
import com.sysalix.vellamo.main.ui.cards.ScoreCardH;
import com.sysalix.vellamo.shared.IRemember;
import com.sysalix.vellamo.shared.VChapter;
import com.sysalix.vellamo.shared.VChapterConfig;
import com.sysalix.vellamo.shared.VTargetAttributes;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** Exploring, comparing, emailing and sharing chapter scores from the score pane. */
@RunWith(RobolectricTestRunner.class)
public class ScoresTest {

    /** A Metal score of this device, with one result per given benchmark score (in chapter order). */
    static ChapterScore metal(double total, double... each) {
        // Both extra config arguments are null. Every score made through this overload shares one
        // config, unlike the "other" config used in the hiding test.
        return metal(new VChapterConfig(VChapter.CHAPTER_METAL, null, null), total, each);
    }

    static ChapterScore metal(VChapterConfig config, double total, double... each) {
        // Ids come in chapter order, and each[i] is paired with ids.get(i). More values than
        // benchmark ids would make get throw, so the tests pass six.
        List<String> ids = VChapter.CHAPTER_METAL.getBenchmarkIds(RuntimeEnvironment.getApplication());
        ArrayList<BenchmarkResult> results = new ArrayList<>();
        for (int i = 0; i < each.length; i++) {
            // One result per given value. The last two constructor arguments are the same for
            // every result.
            results.add(new BenchmarkResult(ids.get(i), config, each[i], 1, 0.0));
        }
        // The total is passed in, not summed from the results. For example, metal(1111, 10, 20,
        // 30, 40, 50, 60) stores 1111 although the values add to 210, so cards can be found by a
        // total chosen freely.
        return new ChapterScore(VTargetAttributes.THIS_DEVICE, config, true, total, 0, new Date(), null, results);
    }

    /** Starts the app over a store holding these scores, as ChapterScoresManager writes it, and accepts the EULA. */
    static Host withScores(ChapterScore... scores) throws Exception {
        // The buffer starts as "[", so a length above 1 means a score was already appended and a
        // comma is needed. Three scores give "[a,b,c]". No scores give "[]".
        StringBuilder json = new StringBuilder("[");
        for (ChapterScore s : scores) {
            json.append(json.length() > 1 ? "," : "").append(s.toStorageString());
        }
        // Written into the app's files directory before anything launches, so the app reads these
        // scores when it first starts.
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "chapterscores.json").toPath(),
                json.append(']').toString().getBytes());
        // Launches the app and accepts the EULA, then waits for the workspace.
        return shown(StartTest.accepted());
    }

    /** Waits until the app shows its workspace. */
    static Host shown(Host host) {
        // Polls for up to 20 seconds. The assertion fails if the header never becomes shown, and
        // view itself asserts that a header exists at all.
        assertTrue(host.runUntil(() -> view(host.top().getWindow().getDecorView(), ViewPagerHeader.class).isShown(), 20000));
        return host;
    }

    /** The first view at or under v that reacts to a tap. */
    static View tappable(View v) {
        // Depth-first and pre-order, so a clickable parent wins over its children. Hidden views
        // are skipped even when they have listeners, and null comes back when nothing under v
        // qualifies.
        if (v.hasOnClickListeners() && v.isShown()) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View t = tappable(((ViewGroup) v).getChildAt(i));
                if (null != t) {
                    return t;
                }
            }
        }
        return null;
    }

    /** Taps the shown text under root (or what holds it). */
    static void tap(Host host, View root, String text) {
        click(root, text);
        host.idle(500);
    }

    /** Taps the shown text under root, leaving what it asks of the system for the test to see. */
    static void click(View root, String text) {
        // contentEquals compares the CharSequence's characters, so styled text still matches a
        // plain String. Only an exact, whole-text match counts.
        for (TextView t : Host.views(root, TextView.class, new ArrayList<>())) {
            if (t.isShown() && text.contentEquals(t.getText())) {
                View v = t;
                // A label is usually not clickable itself. This climbs to the nearest ancestor
                // that has a click listener, which is the row or card the user would hit.
                while (!v.hasOnClickListeners()) {
                    v = (View) v.getParent();
                }
                v.performClick();
                return;
            }
        }
        // Fails the test when no shown TextView under root carries exactly this text.
        throw new AssertionError("no shown text " + text);
    }

    /** Taps row `row` of a bar chart. */
    static void tapBar(Host host, BarChartView chart, int row, int rows) {
        // Aims at the vertical center of the row. For a 600 px chart with rows = 6 and row = 2:
        // 600 × 2.5 / 6 = 250. The x position is fixed at 10 px, near the left edge.
        float y = chart.getHeight() * (row + 0.5f) / rows;
        long t = SystemClock.uptimeMillis();
        // DOWN and then UP at the same point 50 ms later form a tap for the chart's touch
        // handling. Idling afterwards lets the dialog or selection it opens appear.
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, y, 0));
        host.idle(300);
    }

    /**
     * The details pane where explored and compared scores are shown. The later assertions read
     * their text from here.
     */
    static View pane(Host host) {
        return host.top().findViewById(R.id.main_score_details_pane);
    }

    static String text(View v) {
        StringBuilder sb = new StringBuilder();
        // Joins the text of every shown TextView in tree order, one per line, so contains checks
        // see only what is visible.
        for (TextView t : Host.views(v, TextView.class, new ArrayList<>())) {
            if (t.isShown()) {
                sb.append(t.getText()).append('\n');
            }
        }
        return sb.toString();
    }

    static <T extends View> T view(View root, Class<T> cls) {
        List<T> found = Host.views(root, cls, new ArrayList<>());
        // The failure message is the class's simple name, which says which kind of view was
        // missing.
        assertFalse(cls.getSimpleName(), found.isEmpty());
        return found.get(0);
    }

    /** Opens the Scores page and explores the stored score showing this total. */
    static void explore(Host host, long total) {
        // Opens the Scores page by tapping the header label that carries the browser section's
        // menu string.
        tap(host, view(host.top().getWindow().getDecorView(), ViewPagerHeader.class), host.app.getString(R.string.menu_section_browser));
        for (ScoreCardH card : Host.views(host.top().getWindow().getDecorView(), ScoreCardH.class, new ArrayList<>())) {
            // Matches on the digits anywhere in the card's shown text. The first card whose text
            // contains, for example, "2222" is explored.
            if (text(card).contains(String.valueOf(total))) {
                // The card itself may not be clickable, so its first shown clickable descendant
                // gets the click.
                tappable(card).performClick();
                host.idle(500);
                return;
            }
        }
        throw new AssertionError("no score card " + total);
    }

    /** From the explored score, selects the other stored score in "your scores" and compares. */
    static void compareWithOther(Host host) {
        ChapterScoresPlotCard mine = null;
        // The loop does not break, so if several plot cards carry the label, the last one is used.
        for (ChapterScoresPlotCard c : Host.views(pane(host), ChapterScoresPlotCard.class, new ArrayList<>())) {
            if (text(c).contains("Your 1 scores")) {
                mine = c;
            }
        }
        // Tapping the "Your 1 scores" label opens that card's chart. Bar 0 of 1 selects the one
        // other score, and "Compare 2 scores" then compares it with the explored score.
        tap(host, mine, "Your 1 scores");
        tapBar(host, view(mine, BarChartView.class), 0, 1);
        tap(host, mine, "Compare 2 scores");
    }

    @Test
    public void exploreAfterAMetalRunShowsOneBreakdownBarPerBenchmark() throws Exception {
        Host host = shown(StartTest.accepted());
        MetalChapterTest.card(host, VChapter.CHAPTER_METAL).findViewById(R.id.card_launcher_run_button).performClick();
        // Starting a first run shows the tutorial space. okTutorial dismisses it, and results
        // waits for the finished run to come back to MainActivity.
        assertTrue(host.runUntil(() -> host.top().findViewById(R.id.space_tutorial).isShown(), 20000));
        MetalChapterTest.okTutorial(host);
        MainActivity main = MetalChapterTest.results(host, VChapter.CHAPTER_METAL);
        ChapterScore score = main.getChapterScoresManager().getLatestForChapter(VChapter.CHAPTER_METAL);

        // the summary's skip opens the new score in the pane
        main.findViewById(R.id.button_no).performClick();
        host.idle(1000);
        // The breakdown is expanded by tapping its title before its chart can be tapped.
        ScoreBreakdownCard breakdown = view(pane(host), ScoreBreakdownCard.class);
        tap(host, breakdown, host.app.getString(R.string.card_explore_breakdown_title));
        BarChartView chart = view(breakdown, BarChartView.class);
        // One bar per benchmark result, in result order. Bar i is tapped as row i of n, and each
        // dialog must name that benchmark and show its rounded score.
        int n = score.benchmarkResults.size();
        for (int i = 0; i < n; i++) {
            BenchmarkResult r = score.benchmarkResults.get(i);
            tapBar(host, chart, i, n);
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            String shown = text(d.getWindow().getDecorView());
            assertTrue(shown, shown.contains(AbstractBenchmark.getLocalizedName(r.getBenchmarkId(), host.app)));
            // Math.round turns a score such as 20.4 into 20, which is the form the dialog is
            // expected to show.
            assertTrue(shown, shown.contains(String.valueOf(Math.round(r.getScore()))));
            d.dismiss();
        }
    }

    @Test
    public void comparingTwoStoredScoresShowsBoth() throws Exception {
        // Two scores with the same config. The newer total 2222 is explored and compared with
        // 1111, and both totals must appear on the compare pane.
        Host host = withScores(metal(1111, 10, 20, 30, 40, 50, 60), metal(2222, 11, 21, 31, 41, 51, 61));
        explore(host, 2222);
        compareWithOther(host);

        String shown = text(pane(host));
        assertTrue(shown, shown.contains(host.app.getString(R.string.main_compare_score_title)));
        assertTrue(shown, shown.contains("1111"));
        assertTrue(shown, shown.contains("2222"));
    }

    @Test
    public void hidingOlderScoresComparesWithTheNewestOfAnotherConfig() throws Exception {
        // The remembered flag is set before launch, so the app starts with older scores hidden.
        IRemember.set(RuntimeEnvironment.getApplication(), "hide-prev-scores", true);
        VChapterConfig other = new VChapterConfig(VChapter.CHAPTER_METAL, "other", null);
        // Two scores use the "other" config and one uses the default config. Only 3333, the later
        // of the two "other" scores in the store, is expected on the compare pane.
        Host host = withScores(metal(other, 1111, 10, 20, 30, 40, 50, 60), metal(other, 3333, 12, 22, 32, 42, 52, 62),
                metal(2222, 11, 21, 31, 41, 51, 61));
        explore(host, 2222);
        compareWithOther(host);

        String shown = text(pane(host));
        assertTrue(shown, shown.contains("3333"));
        assertFalse(shown, shown.contains("1111"));
    }

    @Test
    public void emailWritesOneCsvPerChapterAndStartsTheMailIntent() throws Exception {
        // The values 20.4 and 30.6 check rounding in the CSV: they must come out as 20 and 31.
        Host host = withScores(metal(1234, 10, 20.4, 30.6, 40, 50, 60));
        explore(host, 1234);
        Activity main = host.top();
        click(pane(host), host.app.getString(R.string.action_email));

        // The email action writes one CSV per chapter under the external storage's attach
        // directory.
        File csv = new File(Environment.getExternalStorageDirectory(), "attach/Metal.csv");
        List<String> lines = Files.readAllLines(csv.toPath());
        List<String> ids = VChapter.CHAPTER_METAL.getBenchmarkIds(host.app);
        // A header line, one line per benchmark, and a Total line. With six Metal ids that makes 8
        // lines.
        assertEquals(ids.size() + 2, lines.size());
        assertTrue(lines.get(0), lines.get(0).startsWith("Benchmark,"));
        assertEquals(ids.get(1) + ",20", lines.get(2));
        assertEquals(ids.get(2) + ",31", lines.get(3));
        assertEquals("Total,1234", lines.get(lines.size() - 1));

        ShadowActivity.IntentForResult sent = shadowOf(main).getNextStartedActivityForResult();
        assertNotNull(sent);
        assertEquals(Intent.ACTION_SENDTO, sent.intent.getAction());
        // The mail app is started for a result with request code 1024, so its return reaches the
        // activity's result handling.
        assertEquals(1024, sent.requestCode);
        // back from the mail app: the attachment goes
        shadowOf(main).receiveResult(sent.intent, Activity.RESULT_OK, null);
        host.idle(300);
        // After RESULT_OK, the attachment file must be gone.
        assertFalse(csv.exists());
    }

    @Test
    public void aScoreWithoutBenchmarkResultsDoesNotBreakTheShare() throws Exception {
        ChapterScore mine = metal(2222, 11, 21, 31, 41, 51, 61);
        Host host = withScores(mine);
        MainActivity main = (MainActivity) host.top();
        // a score as the server sends it, with no per-benchmark part: the cloud plot's pick
        JSONObject theirs = new JSONObject(mine.toStorageString());
        theirs.remove("benchmark_count");
        theirs.put("score", 1111);
        // The first stored score is paired with the one built from JSON. The two labels are passed
        // in the same order.
        ArrayList<ChapterScore> picked = new ArrayList<>(Arrays.asList(main.getChapterScoresManager().getAllChapterScores().get(0),
                new ChapterScore(theirs)));
        main.doCompareScores(picked, new ArrayList<>(Arrays.asList("mine", "theirs")));
        host.idle(500);
        click(pane(host), host.app.getString(R.string.action_share));

        List<String> lines = Files.readAllLines(new File(Environment.getExternalStorageDirectory(), "attach/Metal.csv").toPath());
        List<String> ids = VChapter.CHAPTER_METAL.getBenchmarkIds(host.app);
        // The first benchmark's row has mine's 11 and an empty cell for theirs, which has no
        // results: "id,11,".
        assertTrue(lines.toString(), lines.contains(ids.get(0) + ",11,"));
        // The totals row lists both scores in the order they were picked.
        assertEquals("Total,2222,1111", lines.get(lines.size() - 1));
        ShadowActivity.IntentForResult sent = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.intent.getAction());
        // A single chapter gives a single CSV, so exactly one stream is attached to the share.
        assertEquals(1, sent.intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }

    @Test
    public void exploringAScoreWithoutBenchmarkResultsShowsIt() throws Exception {
        ChapterScore mine = metal(2222, 11, 21, 31, 41, 51, 61);
        Host host = withScores(mine);
        JSONObject theirs = new JSONObject(mine.toStorageString());
        theirs.remove("benchmark_count");
        theirs.put("score", 1111);
        ((MainActivity) host.top()).doExploreScore(new ChapterScore(theirs));
        host.idle(500);
        assertTrue(text(pane(host)).contains("1111"));
    }
}
