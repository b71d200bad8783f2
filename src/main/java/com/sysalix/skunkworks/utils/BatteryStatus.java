/*
 * Keeps the latest battery readings from ACTION_BATTERY_CHANGED broadcasts in one lazily created
 * instance and exposes them through static getters. wireToContext registers that instance and sets
 * the level callback; onReceive overwrites every reading from each broadcast, then calls the level
 * and plug callbacks. Until a broadcast with a positive scale arrives, hasValidData is false,
 * getLevel returns 0 and getBatteryInfo returns null. unwireFromContext drops the level callback,
 * while the plug callback set by reportPlugStatus stays.
 */
package com.sysalix.skunkworks.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import java.util.HashMap;

public class BatteryStatus extends BroadcastReceiver {


    /**
     * Set by wireToContext and cleared by unwireFromContext, which checks it before unregistering.
     */
    private boolean mRegistered;

    /**
     * Every reading starts at -1, meaning no broadcast yet; mScale > 0 is the test for valid data.
     */
    private int mScale;
    private int mLevel;
    private int mVoltage;
    private int mTemperature;
    private int mPlugged;
    private int mHealth;

    public interface LevelStatusCallback {
        public void onBatteryStatusUpdated(double newLevel, boolean lowBatteryLevelDetected);
    }

    public interface PluggedStatusCallback {
        public void onPluggedStatusUpdated(boolean newStatus);
    }

    private LevelStatusCallback mLevelStatusCallback;
    private PluggedStatusCallback mPluggedStatusCallback;

    private static BatteryStatus sInstance = null;

    /*
     * Battery level (percent) below which the battery is considered low.
     */
    private static final double BatteryLowLevelThreshold = 20.0;

    public BatteryStatus() {
        mRegistered = false;
        mScale = -1;
        mLevel = -1;
        mVoltage = -1;
        mTemperature = -1;
        mPlugged = -1;
        mHealth = -1;

        mLevelStatusCallback = null;
        mPluggedStatusCallback = null;
    }

    /**
     * Registers the shared instance for the battery broadcast; a second call logs an error but
     * still registers again and replaces the callback.
     */
    public static void wireToContext(Context context,
                                     LevelStatusCallback callbacks) {
        BatteryStatus instance = getInstance();
        if (instance.mRegistered) {
            Logger.apierror("This BatteryStatus was already registered! Check your code.");
        }

        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // A null result means no battery broadcast is available yet; the instance is still marked
        // registered.
        Intent batteryStatus = context.registerReceiver(instance, intentFilter);
        if (batteryStatus == null) {
            Logger.wtf("Error trying to listen to battery changes.");
        }
        instance.mRegistered = true;
        instance.mLevelStatusCallback = callbacks;
    }

    public static void unwireFromContext(Context context) {
        BatteryStatus instance = getInstance();
        if (!instance.mRegistered) {
            Logger.apierror("This BatteryStatus was not registered. Please fix your code.");
        } else {
            try {
                context.unregisterReceiver(instance);
            } catch (IllegalArgumentException iAE) {
                Logger.apierror("This BatteryStatus was not registered correctly. Please fix your code.");
            }
            instance.mRegistered = false;
            instance.mLevelStatusCallback = null;
        }
    }

    public static boolean isWired() {
        return (sInstance != null) && sInstance.mRegistered;
    }

    public static void reportPlugStatus(PluggedStatusCallback callback) {
        BatteryStatus instance = BatteryStatus.getInstance();

        instance.mPluggedStatusCallback = callback;
    }

    /**
     * Returns null until valid data exists; otherwise five keys under the optional prefix, e.g.
     * prefix "b_" gives "b_level", with plugged and health stored as doubles like the other
     * values.
     */
    public static HashMap<String, Object> getBatteryInfo(String _prefix) {
        HashMap<String, Object> ret = null;

        if (!BatteryStatus.hasValidData()) {
            BatteryStatus instance = BatteryStatus.getInstance();
            if (!instance.mRegistered) {
                Logger.apierror("can't read battery info from a non-registered object");
            }
        } else {
            final String prefix = (null == _prefix) ? "" : _prefix;

            ret = new HashMap<String, Object>();

            ret.put(prefix + "level", getLevel());
            ret.put(prefix + "voltage", getVoltage());
            ret.put(prefix + "temperature", getTemperature());
            ret.put(prefix + "plugged", (double) getPlugged());
            ret.put(prefix + "health", (double) getHealth());
        }

        return ret;

    }

    private static int getHealth() {
        BatteryStatus instance = BatteryStatus.getInstance();
        return instance.mHealth;
    }

    // return value range: [0 .. 100]
    public static double getLevel() {
        double ret = 0.0;

        BatteryStatus instance = BatteryStatus.getInstance();
        if (instance.mScale > 0) {
            ret = 100.0 * instance.mLevel / instance.mScale;
        }

        return ret;
    }

    // return value unit: Volt
    private static double getVoltage() {
        // The broadcast voltage is in millivolts, so 4200 gives 4.2.
        BatteryStatus instance = BatteryStatus.getInstance();
        return (double) instance.mVoltage / 1000.0;
    }

    // return value unit: °C
    public static double getTemperature() {
        // The broadcast temperature is in tenths of a degree, so 315 gives 31.5.
        BatteryStatus instance = BatteryStatus.getInstance();
        return (double) instance.mTemperature / 10.0;
    }

    // return value - 0 unplugged
    public static int getPlugged() {
        // Returns -1 before any broadcast, which hasEnoughBattery treats as plugged in.
        BatteryStatus instance = BatteryStatus.getInstance();
        return instance.mPlugged;
    }

    public static boolean hasValidData() {
        BatteryStatus instance = BatteryStatus.getInstance();
        return (instance.mScale > 0);
    }

    /**
     * For example, 18 % unplugged gives false, while 18 % with any nonzero plugged value gives
     * true.
     */
    public static boolean hasEnoughBattery() {
        return (getLevel() >= BatteryLowLevelThreshold || // If we have enough
                // battery
                getPlugged() != 0 || // or we're plugged in
                !hasValidData() // or something went wrong
                );
    }

    /**
     * Created on first use and kept for the process, so readings survive between wirings.
     */
    private static BatteryStatus getInstance() {
        if (null == sInstance) {
            sInstance = new BatteryStatus();
        }
        return sInstance;
    }

    @Override
    public void onReceive(Context arg0, Intent intent) {
        // A missing extra reads as -1, so a broadcast without a scale leaves hasValidData false.
        mLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        mScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        mTemperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
        mVoltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
        mPlugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        mHealth = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);

        if (mLevelStatusCallback != null && mScale > 0) {
            double newLevel = 100.0 * mLevel / mScale;
            // Low means below 20 % and unplugged; e.g. level 9 of 50 gives 18.0, which is low only
            // when plugged is 0.
            boolean lowBatteryLevelDetected = newLevel < BatteryLowLevelThreshold &&
                    getPlugged() == 0;
            // A non-positive level is never reported as low
            if (newLevel <= 0.0) {
                lowBatteryLevelDetected = false;
            }

            mLevelStatusCallback.onBatteryStatusUpdated(newLevel, lowBatteryLevelDetected);
        }

        // Any nonzero plugged value, including -1 when the extra is missing, is reported as
        // plugged.
        if (mPluggedStatusCallback != null) {
            boolean newStatus = mPlugged != 0;
            mPluggedStatusCallback.onPluggedStatusUpdated(newStatus);
        }
    }
}
