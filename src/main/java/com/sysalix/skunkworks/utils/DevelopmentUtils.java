/*
 * Turns on Android StrictMode for the current thread and the whole VM, so that development builds
 * log violations and fail hard on them.
 */
package com.sysalix.skunkworks.utils;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.StrictMode;

public class DevelopmentUtils {

    /**
     * The annotation lets the Honeycomb-only penalties compile, while the runtime SDK checks keep
     * them off older devices.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void setStrictModeEnforced() {
        // Below Gingerbread the method does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            Logger.info("Enabling Strict Mode Checking");

            StrictMode.ThreadPolicy.Builder tpb = new StrictMode.ThreadPolicy.Builder();

            tpb.detectAll();
            tpb.penaltyLog();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                tpb.penaltyFlashScreen();
                tpb.penaltyDeathOnNetwork();
            }

            StrictMode.setThreadPolicy(tpb.build());

            StrictMode.VmPolicy.Builder vpb = new StrictMode.VmPolicy.Builder();
            vpb.detectAll();
            vpb.penaltyLog();
            // A VM policy violation kills the process, not just logs it.
            vpb.penaltyDeath();
            StrictMode.setVmPolicy(vpb.build());

        }
    }

}
