/*
 * Covers three scenarios. A chapter tutorial appears before the first Metal run only. When the
 * benchmark process dies mid-session, the app recovers and names the crashed benchmark, which can
 * be excluded. An NFC challenge built from stored scores decodes back to the same scores. The NFC
 * test seeds two scores, turns on the NFC feature, and gets the message from the app's registered
 * push callback. It feeds that message back as an NDEF_DISCOVERED intent, and also passes it to
 * NfcManager.filterIntent through reflection with a proxy main activity that captures the decoded
 * challenge.
 */
package com.sysalix.vellamo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.text.Html;
import android.widget.TextView;

import com.proxy.forward.NBA;
import com.sysalix.skunkworks.utils.CpuDetection;
import com.sysalix.vellamo.benchmarks.AbstractBenchmark;
import com.sysalix.vellamo.benchmarks.BenchmarkResult;
import com.sysalix.vellamo.main.ExcludeBenchmarksActivity;
import com.sysalix.vellamo.main.IMainActivity;
import com.sysalix.vellamo.main.InitialState;
import com.sysalix.vellamo.main.MainActivity;
import com.sysalix.vellamo.main.MsgChallengeV3;
import com.sysalix.vellamo.main.scores.ChapterScore;
import com.sysalix.vellamo.service.BenchmarkService;
import com.sysalix.vellamo.shared.VChapter;
import com.sysalix.vellamo.shared.VChapterConfig;
import com.sysalix.vellamo.shared.VTargetAttributes;
import com.sysalix.vellamo.shared.VellamoInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

/** Chapter tutorial before a first run, recovery after the benchmark process dies, NFC challenge. */
@RunWith(RobolectricTestRunner.class)
public class TutorialRecoveryNfcTest {

    @Test
    public void firstMetalRunShowsTheMetalTutorialAndTheSecondDoesNot() throws Exception {
        Host host = StartTest.accepted();
        // The first tutorial page is stored as HTML. fromHtml turns it into the plain text that
        // appears on screen.
        String page = Html.fromHtml(host.app.getResources().getStringArray(R.array.tutorial_contents_metal)[0]).toString();
        MetalChapterTest.card(host, VChapter.CHAPTER_METAL).findViewById(R.id.card_launcher_run_button).performClick();
        assertTrue(host.runUntil(() -> host.screenText().contains(page), 10000));
        MetalChapterTest.okTutorial(host);
        MetalChapterTest.results(host, VChapter.CHAPTER_METAL);

        MetalChapterTest.card(host, VChapter.CHAPTER_METAL).findViewById(R.id.card_launcher_run_button).performClick();
        boolean[] shown = {false};
        // shown[0] |= keeps any sighting of the tutorial page. Polling stops once the NBA activity
        // is on top, and the page must never have been seen.
        assertTrue(host.runUntil(() -> (shown[0] |= host.screenText().contains(page)) || host.top() instanceof NBA, 30000));
        assertFalse(shown[0]);
        MetalChapterTest.results(host, VChapter.CHAPTER_METAL);
    }

    @Test
    public void benchmarkProcessDyingMidSessionComesBackAsACrashWhoseBenchmarkCanBeExcluded() throws Exception {
        Host host = MetalChapterTest.automatic("b", "metal.Linpack,metal.Stream");
        String stream = AbstractBenchmark.getLocalizedName("metal.Stream", host.app);
        String running = host.app.getString(R.string.ba_runnerview_busy_text).replace("$BENCHMARK", stream);
        // Waits up to 120 seconds for the running screen to name Stream, which means Linpack has
        // finished.
        assertTrue(host.runUntil(() -> host.top() instanceof NBA && host.screenText().contains(running), 120000));
        host.step();
        // the benchmark process dies while Stream runs (Linpack done); the service sees its binding go
        host.killProcessOf(host.top(), BenchmarkService.class);
        assertTrue(host.runUntil(() -> host.top() instanceof MainActivity, 5000));
        assertTrue(InitialState.sIsRecoveringCrash);
        // The recovery state names the benchmark that was running when the process died.
        assertEquals("metal.Stream", InitialState.sCrashedBenchmarkConfig.BenchmarkId);

        // this app's first UI start (the run was automatic) asks the EULA first
        assertTrue(host.runUntil(() -> null != ShadowAlertDialog.getLatestAlertDialog(), 5000));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After the EULA, a dialog with the resume layout must appear within 10 seconds.
        assertTrue(host.runUntil(() -> null != ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dia_resume_benchmark_name), 10000));
        AlertDialog crash = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(stream, ((TextView) crash.findViewById(R.id.dia_resume_benchmark_name)).getText().toString());
        // Excluding from the crash dialog opens Exclude benchmarks and stores Stream as the only
        // exclusion.
        crash.findViewById(R.id.dia_resume_button_exclude).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof ExcludeBenchmarksActivity, 5000));
        assertArrayEquals(new String[] {"metal.Stream"}, VellamoInfo.getSettingsExcludedBenchmarks(host.app));
    }

    @Test
    public void challengeBeamedFromTwoStoredScoresDecodesToTheSameScores() throws Exception {
        StringBuilder stored = new StringBuilder();
        String cpu = CpuDetection.getInstance().toNativeChapterFlavor();
        for (VChapter chapter : new VChapter[] {VChapter.CHAPTER_METAL, VChapter.CHAPTER_MULTI_3}) {
            // One score for each of two chapters, using this CPU's native flavor. Totals of 1000
            // plus the chapter ordinal keep them distinct, and the results lists are empty.
            stored.append(stored.length() == 0 ? "[" : ",").append(new ChapterScore(VTargetAttributes.THIS_DEVICE,
                    new VChapterConfig(chapter, cpu, null), true, 1000 + chapter.ordinal(), 0, new Date(), "",
                    new ArrayList<BenchmarkResult>()).toStorageString());
        }
        // Mode 0 is private mode, which replaces any existing store with this JSON array.
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("chapterscores.json", 0)) {
            out.write((stored + "]").getBytes());
        }
        // a device with NFC
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        Host host = StartTest.accepted();
        MainActivity main = (MainActivity) host.top();

        // once the UI is up, the app registers its push callback; Android calls it when a beam starts
        ShadowNfcAdapter nfcAdapter = shadowOf(NfcAdapter.getDefaultAdapter(main));
        // The callback is only registered once the UI is up, so it is polled for up to 10 seconds.
        assertTrue(host.runUntil(() -> null != nfcAdapter.getNdefPushMessageCallback(), 10000));
        // Asks the app's own callback for the beam payload, as Android would when a beam starts.
        NdefMessage beamed = nfcAdapter.getNdefPushMessageCallback().createNdefMessage(null);
        Intent discovered = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType("application/com.sysalix.vellamo")
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {beamed});
        // The discovered intent must be delivered to the same MainActivity instance, not to a new
        // one.
        assertEquals(main, host.start(discovered));

        // the same intent through main.NfcManager.filterIntent, with a main activity that keeps the challenge
        MsgChallengeV3[] received = new MsgChallengeV3[1];
        // Keeps the challenge passed to onRemoteChallengeReceived and forwards every other call to
        // the real main activity.
        IMainActivity keeper = (IMainActivity) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IMainActivity.class},
                (proxy, method, args) -> method.getName().equals("onRemoteChallengeReceived")
                        ? received[0] = (MsgChallengeV3) args[0] : method.invoke(main, args));
        // NfcManager's constructor and filterIntent are reached through reflection.
        Class<?> nfc = Class.forName("com.sysalix.vellamo.main.NfcManager");
        Constructor<?> make = nfc.getDeclaredConstructor(IMainActivity.class);
        make.setAccessible(true);
        Method filter = nfc.getDeclaredMethod("filterIntent", Intent.class, main.getChapterScoresManager().getClass());
        filter.setAccessible(true);
        // filterIntent returns true when it accepted the intent. By then the proxy holds the
        // decoded challenge.
        assertTrue((Boolean) filter.invoke(make.newInstance(keeper), discovered, main.getChapterScoresManager()));

        // The decoded scores are compared as a set of JSON strings, so their order does not
        // matter.
        JSONArray scores = new JSONObject(received[0].toJSON()).getJSONArray("s");
        HashSet<String> decoded = new HashSet<>();
        for (int i = 0; i < scores.length(); i++) {
            decoded.add(scores.getJSONObject(i).toString());
        }
        HashSet<String> sent = new HashSet<>();
        for (ChapterScore s : main.getChapterScoresManager().getAllChapterScores()) {
            sent.add(s.toStorageObject().toString());
        }
        // Both seeded scores must be stored, and the beam must carry exactly those two.
        assertEquals(2, sent.size());
        assertEquals(sent, decoded);
    }
}
