/*
 * Tests that open Settings, Exclude benchmarks and About through real clicks, then check the
 * effect on the next Metal run. A changed setting only counts after the user leaves Settings with
 * back and MainActivity is on top again with InitialState.sBackFromSettings set. Only then is a
 * Metal run started. The run's benchmark list is read by reflection from BenchmarkService's
 * private mSession field, polled until the service is bound and the session is set. Preference
 * rows are tapped through the ListView adapter position of the preference object.
 */
package com.sysalix.vellamo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.AlertDialog;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import com.sysalix.vellamo.main.AboutActivity;
import com.sysalix.vellamo.main.ExcludeBenchmarksActivity;
import com.sysalix.vellamo.main.InitialState;
import com.sysalix.vellamo.main.MainActivity;
import com.sysalix.vellamo.main.SettingsActivity;
import com.sysalix.vellamo.service.BenchmarkService;
import com.sysalix.vellamo.service.BenchmarkSessionParcel;
import com.sysalix.vellamo.shared.VChapter;
import com.sysalix.vellamo.shared.VChapterConfig;
import com.sysalix.vellamo.shared.VellamoInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Settings, About and Exclude benchmarks, opened as the user does, and their effect on the next run. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAboutExcludeTest {

    /** The user taps the toolbar's wheel, which opens Settings. */
    static SettingsActivity openSettings(Host host) {
        host.top().findViewById(R.id.main_toolbar_wheel).performClick();
        // Waits until Settings is the top activity and its list has an adapter, so its preferences
        // are bound before they are looked up.
        assertTrue(host.runUntil(() -> host.top() instanceof SettingsActivity && shown((PreferenceActivity) host.top()), 5000));
        return (SettingsActivity) host.top();
    }

    static boolean shown(PreferenceActivity a) {
        // A non-null adapter is taken as the sign that the preference list has been built.
        return null != a.getListView().getAdapter();
    }

    /** Leaves Settings with back; MainActivity recreates itself on the result (Android relaunches it). */
    static void leaveSettings(Host host) {
        host.top().onBackPressed();
        // Up to 10 seconds for MainActivity to be on top with the flag that marks the return from
        // Settings. The short idle after it lets the recreated UI settle.
        assertTrue(host.runUntil(() -> host.top() instanceof MainActivity && InitialState.sBackFromSettings, 10000));
        host.idle(500);
    }

    /** The user taps a preference's row. */
    static void tap(PreferenceActivity a, String key) {
        ListView list = a.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Compares by identity against the adapter's items to find the row position. The click
            // passes a null view and uses the position as the id.
            if (list.getAdapter().getItem(i) == a.findPreference(key)) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        // Fails with the key when no row holds that preference.
        fail(key);
    }

    /** Starts a Metal run from its card (going on past a warning, if one is shown) and returns the session BenchmarkService got. */
    static BenchmarkSessionParcel nextMetalSession(Host host, String warning) throws Exception {
        MetalChapterTest.card(host, VChapter.CHAPTER_METAL).findViewById(R.id.card_launcher_run_button).performClick();
        host.idle(500);
        // When a warning is expected, the latest dialog must show its text, and its positive
        // button is pressed to go on with the run.
        if (null != warning) {
            AlertDialog trouble = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(host.screenText().contains(warning));
            trouble.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            host.idle(500);
        }
        MetalChapterTest.okTutorial(host);
        // The session field is private, so reflection is used to read it.
        Field f = BenchmarkService.class.getDeclaredField("mSession");
        f.setAccessible(true);
        // A one-element array lets the lambda hand the session back out of the poll.
        BenchmarkSessionParcel[] session = new BenchmarkSessionParcel[1];
        assertTrue(host.runUntil(() -> {
            BenchmarkService s = host.service(BenchmarkService.class);
            try {
                // While the service is not yet bound, the value stays null and polling continues,
                // for up to 20 seconds.
                session[0] = null == s ? null : (BenchmarkSessionParcel) f.get(s);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
            return null != session[0];
        }, 20000));
        return session[0];
    }

    @Test
    public void loopCountTwoRunsEachMetalBenchmarkTwice() throws Exception {
        Host host = StartTest.accepted();
        SettingsActivity settings = openSettings(host);
        ListPreference loops = (ListPreference) settings.findPreference("settings-repeat-count");
        tap(settings, "settings-repeat-count");
        host.idle(300);
        // Picks the second entry of the loop-count list. The value becomes "2" and the summary "2
        // times".
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        host.idle(300);
        assertEquals("2", loops.getValue());
        assertEquals("2 times", loops.getSummary().toString());
        leaveSettings(host);

        List<String> metal = VChapter.CHAPTER_METAL.getBenchmarkIds(host.app);
        List<String> run = nextMetalSession(host, null).BenchmarkSequence;
        // Each benchmark appears twice: six Metal ids give a 12-entry sequence, and every id has a
        // frequency of 2.
        assertEquals(2 * metal.size(), run.size());
        for (String id : metal) {
            assertEquals(id, 2, Collections.frequency(run, id));
        }
    }

    @Test
    public void excludedMetalStreamIsLeftOutOfTheNextMetalSession() throws Exception {
        Host host = StartTest.accepted();
        tap(openSettings(host), "settings-exclude-benchmarks");
        assertTrue(host.runUntil(() -> host.top() instanceof ExcludeBenchmarksActivity, 5000));
        host.idle(300);
        ExcludeBenchmarksActivity exclude = (ExcludeBenchmarksActivity) host.top();
        // the Metal chapter's icon, then its Stream row
        for (ImageButton b : Host.views(exclude.findViewById(R.id.exclude_chapter_selector_container), ImageButton.class, new ArrayList<>())) {
            if (((VChapterConfig) b.getTag()).Chapter == VChapter.CHAPTER_METAL) {
                b.performClick();
            }
        }
        host.idle(300);
        ListView list = exclude.getListView();
        // The row index comes from the chapter's id order. getChildAt only covers visible rows, so
        // the first visible position is subtracted to get the row's view.
        int row = VChapter.CHAPTER_METAL.getBenchmarkIds(host.app).indexOf("metal.Stream");
        list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, row);
        // The click must have stored the exclusion at once, as the first entry of the excluded
        // list.
        assertEquals("metal.Stream", VellamoInfo.getSettingsExcludedBenchmarks(host.app)[0]);
        exclude.onBackPressed();
        assertTrue(host.runUntil(() -> host.top() instanceof SettingsActivity, 5000));
        leaveSettings(host);

        // Excluded benchmarks make the run show a warning first. That warning's text is checked
        // and then accepted.
        List<String> run = nextMetalSession(host, host.app.getString(R.string.trouble_excluded_benchmarks)).BenchmarkSequence;
        assertFalse(run.contains("metal.Stream"));
        // Exactly one benchmark fewer than the chapter's full list.
        assertEquals(VChapter.CHAPTER_METAL.getBenchmarkIds(host.app).size() - 1, run.size());
    }

    @Test
    public void aboutShowsTheVersionAndTenTapsTurnOnAdvancedMode() throws Exception {
        Host host = StartTest.accepted();
        // Finds the About button by its label and clicks it.
        for (Button b : Host.views(host.top().getWindow().getDecorView(), Button.class, new ArrayList<>())) {
            if (b.getText().toString().equals(host.app.getString(R.string.menu_action_about))) {
                b.performClick();
            }
        }
        assertTrue(host.runUntil(() -> host.top() instanceof AboutActivity && shown((PreferenceActivity) host.top()), 5000));
        Activity about = host.top();
        assertTrue(host.screenText().contains("Vellamo 3.2.6"));
        // Nine taps on the version row leave advanced mode off. The tenth turns it on and shows
        // the activation toast.
        for (int i = 0; i < 9; i++) {
            tap((PreferenceActivity) about, "about-appversion");
        }
        assertFalse(VellamoInfo.getAdvancedMode(host.app));
        tap((PreferenceActivity) about, "about-appversion");
        assertTrue(VellamoInfo.getAdvancedMode(host.app));
        assertEquals(host.app.getString(R.string.menu_advanced_mode_activate), ShadowToast.getTextOfLatestToast());
        assertNotNull(((PreferenceActivity) about).findPreference("about-useragent").getSummary());
        // the acknowledgements come from the shipped LICENSE
        tap((PreferenceActivity) about, "about-opensource");
        host.idle(200);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The dialog opened and no "no license file" toast was shown, so the license text was
        // found.
        assertNotEquals(host.app.getString(R.string.dialog_about_nolicensefile), ShadowToast.getTextOfLatestToast());
    }
}
