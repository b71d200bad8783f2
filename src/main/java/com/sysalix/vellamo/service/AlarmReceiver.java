/*
 * Turns a watchdog alarm broadcast into a start request for BenchmarkService, tagging the intent
 * with an extra so the service can tell this wake-up apart from other start requests.
 */
package com.sysalix.vellamo.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sysalix.skunkworks.utils.Logger;

public class AlarmReceiver extends BroadcastReceiver {

    public final static int SERVICE_WATCHDOG_DURATION = 5000;
    public final static String SERVICE_WATCHDOG_ALARM_VALUE = "ALARM";
    /**
     * Extra key made of the package name and this class's simple name:
     * "com.sysalix.vellamo/AlarmReceiver".
     */
    public final static String SERVICE_WATCHDOG_ALARM_NAME = "com.sysalix.vellamo" + "/" + AlarmReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debugHere();
        Intent serviceIntent = new Intent(context, BenchmarkService.class);
        serviceIntent.putExtra(SERVICE_WATCHDOG_ALARM_NAME, SERVICE_WATCHDOG_ALARM_VALUE);
        context.startService(serviceIntent);
    }
}
