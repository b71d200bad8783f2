/*
 * Drives the network edge test screen. open sets net.dns1 through Robolectric's system-property
 * shadow, taps the card's mobile button and the tutorial OK, waits for NetworkEdgeTestActivity,
 * and then sends the connectivity broadcast. The ping and load tests then tap a button and poll
 * on-screen fields until a result appears. They check the results stored under "NETWORK" in
 * networkedgeresults.json, and for ping they compare with the crowd aggregates the results server
 * returns. Two tests make a run fail, one with a 504 on the next request and one with an empty
 * ping target, and check that nothing is recorded and the button is enabled again.
 */
package com.sysalix.vellamo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import com.sysalix.skunkworks.utils.FileUtils;
import com.sysalix.vellamo.main.MainActivity;
import com.sysalix.vellamo.main.NetworkEdgeTestActivity;
import com.sysalix.vellamo.main.ui.cards.NetworkTestCard;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import stubs.ResultsServer;

/** Network edge test: from the card's mobile button through BenchmarkService to the test screen. */
@RunWith(RobolectricTestRunner.class)
public class NetworkEdgeTest {

    /** Opens the test as the user does on a device whose mobile network is up; dns is its net.dns1. */
    static Host open(String dns) throws Exception {
        Host host = StartTest.accepted();
        // net.dns1 becomes the ping target that the screen shows as its location; an empty value
        // leaves no target.
        ShadowSystemProperties.override("net.dns1", dns);
        // get(0) takes the first NetworkTestCard in the tree and throws if there is none.
        NetworkTestCard card = Host.views(host.top().getWindow().getDecorView(), NetworkTestCard.class, new ArrayList<>()).get(0);
        tap(card.findViewById(R.id.network_test_mobile_radio_button));
        host.idle(500);
        // a first run shows the chapter tutorial; its OK starts the test
        tap(host.top().findViewById(R.id.main_toolbar_operation_button));
        assertTrue(host.runUntil(() -> host.top() instanceof NetworkEdgeTestActivity, 10000));
        host.idle(500);
        // The broadcast is sent after the test screen is up and idle, so a receiver it registered
        // on start receives it, as a sticky broadcast would on a device.
        connectivityBroadcast(host);
        host.idle(500);
        return host;
    }

    /**
     * Android's part: the sticky connectivity broadcast reaches each newly registered receiver
     * after its registration, naming the active network.
     */
    static void connectivityBroadcast(Host host) {
        // Takes the active network from ConnectivityManager; a null active network would throw in
        // getType below.
        NetworkInfo active = ((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        intent.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, active);
        intent.putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, active.getType());
        host.app.sendBroadcast(intent);
    }

    static void tap(View v) {
        // performClick would run the listener even on a disabled view, so this assert catches taps
        // a user could not make.
        assertTrue(v.isEnabled());
        v.performClick();
    }

    static String text(Host host, int id) {
        return ((TextView) host.top().findViewById(id)).getText().toString();
    }

    static JSONObject stored(Host host) throws Exception {
        // Throws JSONException if the file has no "NETWORK" object.
        return new JSONObject(FileUtils.readAppDataFile(host.app, "networkedgeresults.json")).getJSONObject("NETWORK");
    }

    /** What the results server holds for a crowd type, asked as the app asks it. */
    static JSONObject crowd(String type) throws Exception {
        // Posts a JSON body naming one type and the "aggr_all" aggregation, sent as UTF-8 plain
        // text, and parses the reply as a JSON object.
        HttpURLConnection c = (HttpURLConnection) new URL("http://server.example/api/v3/app/crowd-aggregate").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("{\"types\":[\"" + type + "\"],\"aggregations\":[\"aggr_all\"]}").getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    public void pingAgainstLoopbackIsShownStoredAndShared() throws Exception {
        Host host = open(InetAddress.getLoopbackAddress().getHostAddress());
        assertEquals(InetAddress.getLoopbackAddress().getHostAddress(), text(host, R.id.network_test_location));
        tap(host.top().findViewById(R.id.network_test_submit_mode_button));
        tap(host.top().findViewById(R.id.network_test_button));
        // The best-known ping field is polled as the end of the run; it stays empty until a ping
        // is recorded.
        assertTrue(host.runUntil(() -> !text(host, R.id.network_test_best_known_ping).isEmpty(), 30000));

        JSONObject data = stored(host).getJSONObject("newestPing").getJSONObject("data");
        double min = data.getDouble("min");
        // Checks the ordering 0 < min ≤ avg ≤ max.
        assertTrue(min > 0 && min <= data.getDouble("avg") && data.getDouble("avg") <= data.getDouble("max"));
        assertTrue(data.getDouble("mdev") >= 0);
        assertEquals(4, data.getInt("count"));
        // Both fields show the stored min formatted as "%.2f ms"; for example, 0.0423 shows as
        // "0.04 ms".
        assertEquals(String.format("%.2f ms", min), text(host, R.id.network_test_newest_local_ping));
        assertEquals(String.format("%.2f ms", min), text(host, R.id.network_test_best_known_ping));
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.network_test_ping_chart).getVisibility());
        // Reads "aggr_all" under the key the server returns for this type. Each of the four
        // statistics must equal the first element of its array exactly.
        JSONObject sent = crowd("ping_NETWORK").getJSONObject("ping_NETWORK_3206").getJSONObject("aggr_all");
        for (String k : new String[] {"min", "avg", "max", "mdev"}) {
            assertEquals(data.getDouble(k), sent.getJSONArray(k).getDouble(0), 0);
        }
    }

    @Test
    public void loadCompletesItsHundredFetchesAndBackReturnsToMain() throws Exception {
        Host host = open(InetAddress.getLoopbackAddress().getHostAddress());
        tap(host.top().findViewById(R.id.network_test_load_button));
        assertTrue(host.runUntil(() -> !text(host, R.id.network_test_newest_local_load).isEmpty(), 30000));

        JSONObject data = stored(host).getJSONObject("newestLoad").getJSONObject("data");
        assertEquals(40000.0, data.getDouble("size"), 0);
        assertEquals(String.format("%.2f ms", data.getDouble("min")), text(host, R.id.network_test_newest_local_load));
        // The trailing comma keeps a count such as 1000 from matching 100.
        assertTrue(text(host, R.id.network_test_log_listView).contains("mRequestCount=100,"));

        host.top().findViewById(R.id.network_edge_topbar_button).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof MainActivity, 5000));
    }

    @Test
    public void aFailedLoadFetchEndsTheRunWithNothingRecorded() throws Exception {
        Host host = open(InetAddress.getLoopbackAddress().getHostAddress());
        View load = host.top().findViewById(R.id.network_test_load_button);
        // The results server stub answers the next request with 504, so the load's fetch fails.
        ResultsServer.failNext(504);
        tap(load);
        // The button is disabled while the run is in progress; its being enabled again marks the
        // end of the run.
        assertFalse(load.isEnabled());
        assertTrue(host.runUntil(load::isEnabled, 30000));
        assertEquals("", text(host, R.id.network_test_newest_local_load));
        // The stored file must not mention "Load" at all, so the failed run left no partial
        // record.
        assertFalse(FileUtils.readAppDataFile(host.app, "networkedgeresults.json").contains("Load"));
    }

    @Test
    public void withNoPingTargetNothingIsRecordedAndTheButtonsComeBack() throws Exception {
        // An empty net.dns1 means the ping has no target.
        Host host = open("");
        assertEquals("", text(host, R.id.network_test_location));
        View ping = host.top().findViewById(R.id.network_test_button);
        tap(ping);
        assertFalse(ping.isEnabled());
        assertTrue(host.runUntil(ping::isEnabled, 15000));
        assertEquals("", text(host, R.id.network_test_newest_local_ping));
        assertFalse(FileUtils.readAppDataFile(host.app, "networkedgeresults.json").contains("Ping"));
    }
}
