/*
 * Runs the app's automatic Browser chapter end to end and checks the score that comes back. run
 * builds a Host and launches MainActivity with an AUTOMATIC intent naming either the chapter ("c")
 * or a benchmark list ("b"), plus the browser package ("w"). It then steps the host until
 * MainActivity lists a Browser chapter score. When a report function is given, the web engine
 * stays off, and play acts as the shell for each page that a new BrowserActivity opens: it fetches
 * the config and pages over HTTP and sends the crafted report. The tests cover a clean run, a
 * report with an error code, and bundles whose content was altered.
 */
package com.sysalix.vellamo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sysalix.skunkworks.wvb.BrowserActivity;
import com.sysalix.vellamo.benchmarks.AbstractBenchmark;
import com.sysalix.vellamo.benchmarks.BenchmarkResult;
import com.sysalix.vellamo.main.MainActivity;
import com.sysalix.vellamo.main.scores.ChapterScore;
import com.sysalix.vellamo.shared.VChapter;
import com.sysalix.vellamo.shared.VellamoInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.ResultsServer;

/**
 * Browser chapter: an automatic run in the app's own browser. The bundles are fetched from the
 * download stand-in; the host's web engine (headless Chromium) runs the shell and its pages, or,
 * for the error paths, the test plays the shell: it reads the config the app wrote, loads each page
 * and sends the report it crafts to the running server over HTTP.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserChapterTest {
    /**
     * Sent as the "w" extra; the first test expects it back as the chapter's flavor.
     */
    private static final String WEBVIEW = BrowserActivity.class.getPackage().getName();

    /**
     * Runs the benchmarks (null: the Browser chapter) in the app's browser, with the bundles
     * fetched from downloads (null: the host's), each page reported as report says (null: by
     * itself, in the web engine); returns the Browser chapter score that comes back.
     */
    private static ChapterScore run(String benchmarks, File downloads, Function<String, JSONObject> report)
            throws Exception {
        Host host = new Host();
        // With a report function the test sends each page's report itself, so Host must not also
        // open the pages in the web engine.
        host.webEngine = null == report;
        // The Host constructor has already started the server with stubs/downloads, so this
        // restart with another folder has to come after new Host().
        if (null != downloads) {
            ResultsServer.start(80, downloads);
        }
        host.start(new Intent("com.sysalix.vellamo.AUTOMATIC")
                .setClassName(host.app, MainActivity.class.getName())
                .putExtra(null == benchmarks ? "c" : "b", null == benchmarks ? "Browser" : benchmarks)
                .putExtra("w", WEBVIEW));
        // add returns false for a URL that was already played, so a BrowserActivity that is still
        // on the stack is not reported twice on later steps.
        Set<String> urls = new HashSet<>();
        ChapterScore[] score = new ChapterScore[1];
        assertTrue("no score", host.runUntil(() -> {
            BrowserActivity browser = host.find(BrowserActivity.class);
            if (null != report && null != browser && urls.add(browser.getIntent().getDataString())) {
                play(host, browser.getIntent().getDataString(), report);
            }
            MainActivity main = host.find(MainActivity.class);
            // Each step rescans every chapter score and keeps the last Browser one; before
            // MainActivity exists, the empty list makes this a no-op.
            for (ChapterScore s : null == main ? new ArrayList<ChapterScore>()
                    : main.getChapterScoresManager().getAllChapterScores()) {
                score[0] = s.getChapter() == VChapter.CHAPTER_BROWSER ? s : score[0];
            }
            return null != score[0];
        }, 300000));
        return score[0];
    }

    /** What the shell does with the page the app opened at url. */
    private static void play(Host host, String url, Function<String, JSONObject> report) {
        try {
            // Keeps everything up to and including the slash before index.html; for example,
            // "a/b/index.html" gives "a/b/".
            String base = url.substring(0, url.indexOf("/index.html") + 1);
            assertTrue(get(base + "index.html").contains("shell/js/shell.js"));
            String js = get(base + "shell/js/config.shell.js");
            // The config is a JavaScript assignment, so the JSON is the text between the first "=
            // " and the last ";", as in "x = {...};" giving "{...}".
            JSONObject config = new JSONObject(js.substring(js.indexOf("= ") + 2, js.lastIndexOf(";")));
            JSONArray pages = config.getJSONArray("BenchmarkDescriptions");
            // The end index is exclusive; if the start index is not below it, no page is played.
            for (int i = config.getInt("benchmarkStartIndex"); i < config.getInt("benchmarkEndIndex"); i++) {
                JSONObject page = pages.getJSONObject(i);
                String location = page.getString("location");
                assertTrue(location, get(base + location).contains("vellamo.report"));
                // The report goes out as a GET of base + "report?" followed by the URL-encoded
                // JSON, a comma and the current time in milliseconds.
                JSONObject message = report.apply(page.getString("benchmarkId"));
                get(base + "report?" + URLEncoder.encode(message.toString(), "UTF-8")
                        + "," + System.currentTimeMillis());
                // Gives the app 1500 ms of real time to handle the report before the next page is
                // sent.
                host.idle(1500);
            }
        } catch (Exception e) {
            // play runs inside the runUntil lambda, which cannot throw checked exceptions.
            throw new RuntimeException(e);
        }
    }

    private static String get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Any status other than 200 fails the test, and the message names the URL.
        assertEquals(url, 200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A page's report with value for every key its benchmark's morph formula reads. */
    private static JSONObject results(String benchmarkId, double value) {
        try {
            JSONObject results = new JSONObject();
            String formula = AbstractBenchmark.ID(benchmarkId).getMorphAlgorithm();
            // Each "r.name" in the formula becomes a key set to value; a formula reading r.fps0
            // and r.fps1 gives {"fps0": value, "fps1": value}, and a key that is read twice is
            // simply put again.
            Matcher m = Pattern.compile("r\\.(\\w+)").matcher(formula);
            while (m.find()) {
                results.put(m.group(1), value);
            }
            return new JSONObject().put("benchmarkId", benchmarkId).put("duration", 3.5)
                    .put("results", results);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static BenchmarkResult result(ChapterScore score, String benchmarkId) {
        for (BenchmarkResult r : score.benchmarkResults) {
            if (r.getBenchmarkId().equals(benchmarkId)) {
                return r;
            }
        }
        // Fails the test instead of returning null, so callers can use the result directly.
        throw new AssertionError("no result of " + benchmarkId);
    }

    @Test
    public void browserChapterRunScoresEachPage() throws Exception {
        // Every argument is null: the Browser chapter, the host's downloads, and pages run by the
        // web engine.
        ChapterScore score = run(null, null, null);
        assertEquals(WEBVIEW, score.chapterConfig.ChapterFlavor);
        assertEquals(15, score.benchmarkResults.size());
        for (BenchmarkResult r : score.benchmarkResults) {
            assertFalse(r.getBenchmarkId() + ": " + r.getFailureExplanation(), r.getHasFailed());
        }
        BenchmarkResult rotate = result(score, "html5.CanvasRotate");
        // Recomputes the score from the page's own raw fps values: 200 times the sum of each value
        // over its divisor, within 1e-6.
        assertEquals(200 * (rotate.getRawData("fps0") / 36.0 + rotate.getRawData("fps1") / 35.0
                + rotate.getRawData("fps2") / 18.0 + rotate.getRawData("fps3") / 17.0), rotate.getScore(), 1e-6);
        assertTrue(score.isComplete);
        assertTrue(score.numericScore > 0);
    }

    @Test
    public void reportWithErrorCodeFailsItsBenchmark() throws Exception {
        // The page reports errorCode 3 with a message; the app must record failed code 15 and keep
        // the page's message as the explanation.
        ChapterScore score = run("html5.DOMTraversal", null, id -> {
            try {
                return results(id, 1).put("errorCode", 3).put("errorMessage", "TypeError in page");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        BenchmarkResult r = result(score, "html5.DOMTraversal");
        assertEquals(15, r.getFailedCode());
        assertEquals("TypeError in page", r.getFailureExplanation());
    }

    @Test
    public void bundleWithWrongDigestFailsWithMissingAssets() throws Exception {
        Path copy = Files.createTempDirectory("downloads");
        Path from = Path.of("stubs/downloads");
        // Files.walk yields each directory before its contents, so createDirectories runs before
        // any file inside it is written; the cast lets the stream's iterator serve the for-each.
        for (Path p : (Iterable<Path>) Files.walk(from)::iterator) {
            Path to = copy.resolve(from.relativize(p).toString());
            if (Files.isDirectory(p)) {
                Files.createDirectories(to);
            } else { // one letter changed: same size, other digest
                Files.writeString(to, Files.readString(p).replace("Stand-in", "Stand-In"));
            }
        }
        // Both benchmarks read the altered copy; only SunSpider is expected to fail and be listed
        // with missing assets, while DOMTraversal must still pass.
        ChapterScore score = run("html5.SunSpider,html5.DOMTraversal", copy.toFile(), id -> results(id, 50));
        assertEquals(15, result(score, "html5.SunSpider").getFailedCode());
        assertFalse(result(score, "html5.DOMTraversal").getHasFailed());
        assertTrue(VellamoInfo.getBenchmarksWithMissingAssets(RuntimeEnvironment.getApplication())
                .contains("html5.SunSpider"));
    }
}
