/*
 * Reads typed values from a JSONObject with a fallback. Each reader returns the given default when
 * the key is absent or when its value can't be converted, and logs the second case instead of
 * throwing.
 */
package com.sysalix.skunkworks.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {

    public static String readString(JSONObject jObject, String keyName, String defValue) {
        String result = defValue;
        // The has() check handles a missing key silently, so only a present but unconvertible
        // value is logged.
        if (jObject.has(keyName)) {
            try {
                result = jObject.getString(keyName);
            } catch (JSONException e) {
                Logger.info("key " + keyName + " is not string.");
            }
        }
        return result;
    }

    public static long readLong(JSONObject jObject, String keyName, long defValue) {
        long result = defValue;
        if (jObject.has(keyName)) {
            try {
                result = jObject.getLong(keyName);
            } catch (JSONException e) {
                Logger.info("key " + keyName + " is not long.");
            }
        }
        return result;
    }

    public static boolean readBoolean(JSONObject jObject, String keyName, boolean defValue) {
        boolean result = defValue;
        if (jObject.has(keyName)) {
            try {
                result = jObject.getBoolean(keyName);
            } catch (JSONException ignored) {
                // When getBoolean rejects the value, a value readable as the string "1" or "0"
                // maps to true or false and returns at once, without logging. Anything else keeps
                // defValue and is logged.
                try {
                    String resultAsString = jObject.getString(keyName);
                    if ("1".equals(resultAsString)) {
                        result = true;
                        return result;
                    } else if ("0".equals(resultAsString)) {
                        result = false;
                        return result;
                    }
                } catch (JSONException e) {
                }
                Logger.info("key " + keyName + " is not boolean.");
            }
        }
        return result;
    }
}
