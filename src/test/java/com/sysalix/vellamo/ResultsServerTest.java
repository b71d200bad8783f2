/*
 * Exercises the app against the results server stub. Each test runs Metal from its card and
 * answers Yes to the summary's submit question. The first test checks the submission id, the
 * stored device id, the stored score, and the server's own scoring of that submission. The second
 * uploads another device's score over HTTP before the run, then reads the plot card's chart data
 * by reflection to find both points. The third makes the stub answer 504 twice and checks that the
 * score stays unsent and a try-later toast appears. Server API callbacks go through Delegate,
 * which turns any error into an assertion failure.
 */
package com.sysalix.vellamo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.sysalix.skunkworks.ui.charts.BarChartView;
import com.sysalix.skunkworks.ui.charts.ChartDataSetColumn;
import com.sysalix.vellamo.main.MainActivity;
import com.sysalix.vellamo.main.comm.IServerApiV3;
import com.sysalix.vellamo.main.scores.ChapterScore;
import com.sysalix.vellamo.main.ui.cards.ChapterScoresPlotCard;
import com.sysalix.vellamo.main.ui.cards.QuestionCard;
import com.sysalix.vellamo.main.ui.cards.ScoreCardH;
import com.sysalix.vellamo.shared.IRemember;
import com.sysalix.vellamo.shared.VChapter;
import com.sysalix.vellamo.shared.VellamoInfo;

import stubs.ResultsServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The results server through the app: upload after a Metal run, the cloud plot, a 504. */
@RunWith(RobolectricTestRunner.class)
public class ResultsServerTest {

    /** A full Metal run from its card, up to the execution summary. */
    private static ChapterScore metalRun(Host host) {
        MainActivity main = MetalChapterTest.firstRunFromCard(host, VChapter.CHAPTER_METAL);
        return main.getChapterScoresManager().getLatestForChapter(VChapter.CHAPTER_METAL);
    }

    /** The user answers the summary's "submit?" with Yes. */
    private static void submit(Host host) {
        // Walks every view and clicks the first one with the button_yes id that is both shown and
        // clickable, so a hidden Yes elsewhere in the tree is skipped.
        for (View v : Host.views(host.top().getWindow().getDecorView(), View.class, new ArrayList<>())) {
            if (v.getId() == R.id.button_yes && v.isShown() && v.hasOnClickListeners()) {
                v.performClick();
                return;
            }
        }
        throw new AssertionError("no Yes to submit");
    }

    /** The user taps the (only) score card on the results page, which opens its details. */
    private static void explore(Host host) {
        // Within the first ScoreCardH, clicks the first clickable view that contains
        // card_topbar_text. findViewById searches the view itself and its descendants, so this
        // matches the top bar or a view around it.
        for (ScoreCardH c : Host.views(host.top().getWindow().getDecorView(), ScoreCardH.class, new ArrayList<>())) {
            for (View topbar : Host.views(c, View.class, new ArrayList<>())) {
                if (topbar.hasOnClickListeners() && null != topbar.findViewById(R.id.card_topbar_text)) {
                    topbar.performClick();
                    host.idle(1500);
                    return;
                }
            }
        }
        throw new AssertionError("no score card to explore");
    }

    @Test
    public void uploadAfterAMetalRunStoresTheSubmissionIdThatTheServerScores() throws Exception {
        Host host = StartTest.accepted();
        ChapterScore score = metalRun(host);
        submit(host);
        // Polls the same in-memory ChapterScore object, so the upload must set the id on that
        // object.
        assertTrue(host.runUntil(() -> null != score.getSubmissionId(), 30000));
        // The device id in VellamoInfo must match the stored "device-id". The non-null check
        // follows because two nulls would also compare equal.
        assertEquals(VellamoInfo.PERSISTENT_DID, IRemember.testString(host.app, "device-id", null));
        assertNotNull(VellamoInfo.PERSISTENT_DID);
        String stored = new String(Files.readAllBytes(new File(host.app.getFilesDir(), "chapterscores.json").toPath()));
        // The stored JSON must hold the id as the exact field "submission_id".
        assertTrue(stored.contains("\"submission_id\":\"" + score.getSubmissionId() + "\""));

        // Builds a single DataPoint for this submission and chapter config and asks the server to
        // score it.
        IServerApiV3.DataPoint point = new IServerApiV3.DataPoint();
        point.submissionId = score.getSubmissionId();
        point.vchapterConfig = score.chapterConfig;
        ArrayList<IServerApiV3.DataPoint> points = new ArrayList<>();
        points.add(point);
        // A one-element array lets the anonymous callback pass its answer out of the method.
        IServerApiV3.ResolvedScores[] answer = new IServerApiV3.ResolvedScores[1];
        ((MainActivity) host.top()).getServerApiInterface().apiScorePoints(new Delegate<IServerApiV3.ResolvedScores>() {
            @Override
            public void onCallEndDone(IServerApiV3.ResolvedScores r) {
                answer[0] = r;
            }
        }, points);
        assertTrue(host.runUntil(() -> null != answer[0], 30000));
        assertEquals(1, answer[0].scores.size());
        // The server's score for the submission must match the client's numericScore within 1e-6.
        assertEquals(score.numericScore, answer[0].scores.get(0).chapterScore.numericScore, 1e-6);
    }

    @Test
    public void plotCardShowsThisDeviceAmongTheServersPoints() throws Exception {
        Host host = StartTest.accepted();
        // The other device's score is uploaded before the run, so the server already holds it when
        // the plot loads.
        other("Other Phone", 1234.5);
        ChapterScore score = metalRun(host);
        submit(host);
        assertTrue(host.runUntil(() -> null != score.getSubmissionId(), 30000));
        host.idle(3000);
        explore(host);

        List<ChartDataSetColumn.Point> points = new ArrayList<>();
        // Each poll clears the list and collects points from every plot card's bar charts again,
        // so counts do not build up across polls. The poll passes at two or more points.
        assertTrue(host.runUntil(() -> {
            points.clear();
            for (ChapterScoresPlotCard card : Host.views(host.top().getWindow().getDecorView(), ChapterScoresPlotCard.class, new ArrayList<>())) {
                for (BarChartView chart : Host.views(card, BarChartView.class, new ArrayList<>())) {
                    ChartDataSetColumn ds = dataSet(chart);
                    // A chart's data set can be null before it has data, and such a chart is
                    // skipped.
                    if (null != ds) {
                        points.addAll(ds.getPoints());
                    }
                }
            }
            return points.size() >= 2;
        }, 30000));
        List<String> models = new ArrayList<>();
        boolean own = false;
        for (ChartDataSetColumn.Point p : points) {
            ChapterScore s = (ChapterScore) p.getTag();
            // Each point's tag is a ChapterScore; the own point is found by identity with the
            // score from this run.
            own |= s == score;
            models.add(s.targetAttributes.getPrettyQualifiedName(host.app));
        }
        assertTrue(own);
        assertTrue(models.toString(), models.toString().contains("Other Phone"));
    }

    @Test
    public void gatewayTimeoutSaysTryLaterAndKeepsTheScoreForALaterUpload() throws Exception {
        Host host = StartTest.accepted();
        ChapterScore score = metalRun(host);
        // The 504 is queued before Yes, so the upload itself fails.
        ResultsServer.failNext(504);
        submit(host);
        host.idle(4000);
        assertNull(score.getSubmissionId());
        // After the failure the score has no id but is still marked for submission.
        assertTrue(score.getShouldSubmitToServer());

        explore(host);
        QuestionCard question = Host.views(host.top().getWindow().getDecorView(), QuestionCard.class, new ArrayList<>()).get(0);
        // A second 504 is queued so the retry from the details page's question card also fails.
        ResultsServer.failNext(504);
        question.findViewById(R.id.button_yes).performClick();
        String tryLater = host.app.getString(R.string.submission_error_try_later);
        // Only the end of the latest toast text is compared, so any prefix before the try-later
        // message is allowed.
        assertTrue(host.runUntil(() -> null != ShadowToast.getTextOfLatestToast()
                && ShadowToast.getTextOfLatestToast().endsWith(tryLater), 30000));
        assertNull(score.getSubmissionId());
        assertTrue(score.getShouldSubmitToServer());
    }

    /** Another device's Metal score, as its own app would have uploaded it. */
    private static void other(String model, double value) throws Exception {
        // The body holds a chapters array with the Metal chapter id, the client score and a
        // complete flag, plus system_info.device_info.Model.
        JSONObject body = new JSONObject()
                .put("chapters", new JSONArray().put(new JSONObject()
                        .put("chapter_name", VChapter.CHAPTER_METAL.toChapterId())
                        .put("client_score", value).put("complete", true)))
                .put("system_info", new JSONObject().put("device_info", new JSONObject().put("Model", model)));
        HttpURLConnection c = (HttpURLConnection) new URL("http://server.example/api/v3/app/result").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
    }

    /** The chart keeps its data set to itself. */
    private static ChartDataSetColumn dataSet(BarChartView chart) {
        try {
            // getDeclaredField finds only fields declared by BarChartView itself, and
            // setAccessible opens the private "mDs" field.
            Field f = BarChartView.class.getDeclaredField("mDs");
            f.setAccessible(true);
            return (ChartDataSetColumn) f.get(chart);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Start, progress and cancel are no-ops. An error becomes an AssertionError carrying the
     * server's error message. Subclasses supply only onCallEndDone.
     */
    private abstract static class Delegate<R> implements IServerApiV3.ApiCallDelegate<R> {
        @Override
        public void onCallStarted() {
        }

        @Override
        public void onCallProgress(int percent) {
        }

        @Override
        public void onCallEndError(IServerApiV3.ResponseBase error) {
            throw new AssertionError(error.errorMessage);
        }

        @Override
        public void onCallCancelled() {
        }
    }
}
