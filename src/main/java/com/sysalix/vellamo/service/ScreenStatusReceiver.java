/*
 * Reacts to the screen turning off by starting BenchmarkService with an extra that marks the
 * cause; any other broadcast action is only logged.
 */
package com.sysalix.vellamo.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sysalix.skunkworks.utils.Logger;

public class ScreenStatusReceiver extends BroadcastReceiver {

    public final static String SCREEN_STATUS = "com.sysalix.vellamo" + "/" + ScreenStatusReceiver.class.getSimpleName();
    public final static String SCREEN_OFF = "Off";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Logger.debug("action=" + action);
        // The literal matches Intent.ACTION_SCREEN_OFF, and calling equals on the constant also
        // handles a null action.
        if ("android.intent.action.SCREEN_OFF".equals(action)) {
            Intent serviceIntent = new Intent(context, BenchmarkService.class);
            serviceIntent.putExtra(SCREEN_STATUS, SCREEN_OFF);
            context.startService(serviceIntent);
        }

    }
}
