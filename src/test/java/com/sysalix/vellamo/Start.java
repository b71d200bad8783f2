package com.sysalix.vellamo;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts the app in its host, as the README says: `mvn test -Dtest=Start [-Dam="-a ACTION -e KEY VALUE
 * --ez KEY BOOL --ei KEY INT"] [-Dseconds=N]`. It launches MainActivity from its launcher intent (or
 * the given action), lets it run, prints the text on the screen and saves target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        Intent intent = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        // An empty property splits into a single "" and the loop does nothing. A flag missing its
        // values throws ArrayIndexOutOfBoundsException from am[++i]. Unknown tokens are skipped
        // one by one.
        String[] am = System.getProperty("am", "").trim().split("\\s+");
        for (int i = 0; i + 1 < am.length; i++) {
            switch (am[i]) {
                // Drops the launcher category so the given action alone selects the target.
                case "-a": intent.setAction(am[++i]); intent.removeCategory(Intent.CATEGORY_LAUNCHER); break;
                case "-e": case "--es": intent.putExtra(am[++i], am[++i]); break;
                case "--ez": intent.putExtra(am[++i], Boolean.parseBoolean(am[++i])); break;
                case "--ei": intent.putExtra(am[++i], Integer.parseInt(am[++i])); break;
                default: break;
            }
        }
        host.start(intent);
        // Runs 5 s unless seconds is set.
        host.idle(1000L * Long.getLong("seconds", 5));
        System.out.println("=== screen of " + host.top() + " ===\n" + host.screenText());
        host.screenshot(new File("target/screen.png"));
    }
}
