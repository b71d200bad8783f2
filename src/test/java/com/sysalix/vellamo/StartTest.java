/*
 * Launch helpers that other test classes build on, plus tests of first start. launch starts
 * MainActivity from the package's launcher intent and idles briefly, so the EULA dialog exists.
 * accepted then presses the dialog's positive button and waits for launcher cards to appear. The
 * tests check the launcher cards, the device details on the Tools page, and that refusing the EULA
 * ends the app.
 */
package com.sysalix.vellamo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Build;

import com.sysalix.skunkworks.ui.cards.CardsViewDefaultCard;
import com.sysalix.vellamo.main.IMainActivity;

import com.sysalix.vellamo.main.ui.cards.LauncherCard;
import com.sysalix.vellamo.shared.VellamoBuildConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** Start: MainActivity opens, the EULA is asked, the main workspace shows. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    static Host launch() throws Exception {
        Host host = new Host();
        host.start(host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName()));
        // The idle gives MainActivity time to show the EULA dialog that accepted then reads as the
        // latest dialog.
        host.idle(300);
        return host;
    }

    /** A new user is asked the EULA; accepting shows the workspace. */
    static Host accepted() throws Exception {
        Host host = launch();
        AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
        eula.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The result of runUntil is not asserted here, and it waits up to 60 seconds. The later
        // idle lets the workspace settle.
        host.runUntil(() -> !Host.views(host.top().getWindow().getDecorView(), LauncherCard.class, new ArrayList<>()).isEmpty(), 60000);
        host.idle(500);
        return host;
    }

    @Test
    public void acceptingShowsOneLauncherCardPerOfficialChapter() throws Exception {
        Host host = accepted();
        List<LauncherCard> cards = Host.views(host.top().getWindow().getDecorView(), LauncherCard.class, new ArrayList<>());
        // One launcher card per official chapter.
        assertEquals(VellamoBuildConfig.OFFICIAL_CHAPTERS.length, cards.size());
    }

    @Test
    public void toolsPageShowsThisDevicesModelCpuAndMemory() throws Exception {
        Host host = accepted();
        ((IMainActivity) host.top()).doNavigationToTools();
        host.idle(500);
        for (CardsViewDefaultCard card : Host.views(host.top().getWindow().getDecorView(), CardsViewDefaultCard.class, new ArrayList<>())) {
            // The card is matched by its class's simple name and expanded, so its details become
            // shown text.
            if (card.getClass().getSimpleName().equals("DeviceDetailsCard")) {
                card.setCardExpanded(true);
            }
        }
        host.idle(500);
        String text = host.screenText();
        // Takes the digits after MemTotal from /proc/meminfo on the machine running the tests.
        // (?s) lets .* cross newlines, so the whole file is replaced by that one number.
        String memTotal = new String(Files.readAllBytes(Paths.get("/proc/meminfo"))).replaceAll("(?s)^MemTotal:\\s*(\\d+).*", "$1");
        assertTrue(text.contains(Build.MODEL));
        assertTrue(text.contains("Cores: " + Runtime.getRuntime().availableProcessors()));
        assertTrue(text.contains(memTotal));
    }

    @Test
    public void refusingFinishesTheApp() throws Exception {
        Host host = launch();
        Activity main = host.top();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.idle(300);
        // Either state is accepted, because the refusal may still be finishing when this check
        // runs.
        assertTrue(main.isFinishing() || main.isDestroyed());
    }
}
