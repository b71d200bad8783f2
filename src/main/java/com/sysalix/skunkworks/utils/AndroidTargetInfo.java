/*
 * Collects device, OS, screen, CPU, memory, GPU, network, storage, sensor, locale and
 * browser-library details into JSON sections held in static fields, and renders those sections as
 * HTML-like text. setActivity must run before updateSysInfo, because the screen, sensor, network,
 * GPU and storage steps read the activity, display, metrics and sensor manager it stores. The
 * first updateSysInfo call builds every full section and a smaller summary per section; later
 * calls only rebuild the browser list. getInfo and the HTML getters read those sections,
 * refreshing battery values for the device section and adding per-frequency CPU time differences
 * against the baseline taken by setInitialTimeInState. The HTML text is cached per section key, so
 * a section is rendered only once.
 */
package com.sysalix.skunkworks.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.sysalix.vellamo.main.BrowsersSelection;
import com.sysalix.vellamo.shared.IRemember;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so the class keeps one shared set of collected data for the whole
 * process rather than one per instance.
 */
public class AndroidTargetInfo {
    /*
     * Contains utility functions and a set of variables related to the system
     * info
     * 
     */

    private static final int DOUBLE_TO_HTML_ROUNDING = 2;
    /**
     * Scanned by systemLibrarySearch in addition to each browser's own native library folder; a
     * folder that does not exist makes listFiles return null and is skipped.
     */
    private static final String[] SYSTEM_LIB_FOLDERS = { "/system/lib",
            "/system/lib64", "/system/vendor/lib", "/system/vendor/lib64"};
    /**
     * findLibraries keeps only regular files whose name starts with this prefix, and
     * translateLibraryNames strips it from the reported names.
     */
    private static final String LIB_FILE_NAME_PREFIX= "libswe";
    
    /**
     * Exact file names probed in every searched folder whatever their prefix; they do not start
     * with LIB_FILE_NAME_PREFIX, so translateLibraryNames only removes their ".so" suffix.
     */
    private static final String[] LIB_FILE_NAMES = {"libssecv8.so", "libchromium_client.so", "libgiga_client.so"};
    
    /**
     * Stored by setActivity and used as the Context for system services, the remembered GPU text
     * and the browser selection; it stays null until setActivity runs.
     */
    private static Activity sActivity;
    /**
     * Full sections keyed by the INFO_* constants; null until the first updateSysInfo, and that
     * null test is what makes updateSysInfo build everything once. Until then getInfo hits a
     * NullPointerException, logs it and returns null.
     */
    private static JSONObject sSysInfo = null;
    /**
     * Summary sections with a few values per key; there are none for network, sensors, locale or
     * browsers, and a GPU summary exists only when GPU text was remembered.
     */
    private static JSONObject sSysInfoSummary = null;

    /**
     * Rendered text per section key; once a key is present, getDeviceinfoHtml returns it without
     * re-reading the section, so later battery, time-in-state or browser updates do not show in
     * it.
     */
    private static final HashMap<String, String> sSysInfoStrings = new HashMap<String, String>();
    /**
     * Same per-key caching as sSysInfoStrings, applied to the summary sections.
     */
    private static final HashMap<String, String> sSysInfoSummaryStrings = new HashMap<String, String>();
    
    private static String sSafeModelName;
    /**
     * Text of /proc/cpuinfo read once and shared by isImplementorFiftyOne and the "Processor Info"
     * entry of the CPU section.
     */
    private static String sCachedCpuInfo;
    private static String sMaxFreqString;
    private static String sKernelString;

    /**
     * sDisplay, sDisplayMetrics and sSensorManager are all filled by setActivity; the metrics are
     * captured at that moment and not refreshed later.
     */
    private static Display sDisplay;
    private static DisplayMetrics sDisplayMetrics;
    private static SensorManager sSensorManager;

    /**
     * Per-core snapshot of the time_in_state counters, indexed by core number; null means no
     * baseline was taken, and updateCPUTimeInState then returns an empty object.
     */
    private static JSONArray sTimeInStateInitial = null;
    
    /**
     * A Boolean object rather than a primitive so that null can mean the cpuinfo check has not run
     * yet.
     */
    private static Boolean sIsFiftyOne;

    /**
     * Section keys used both inside sSysInfo and sSysInfoSummary and by callers choosing which
     * section getInfo or the HTML getters return.
     */
    public static final String INFO_OS = "os_info";
    public static final String INFO_DEVICE = "device_info";
    public static final String INFO_SCREEN = "screen_info";
    public static final String INFO_CPU = "cpu_info";
    public static final String INFO_STORAGE = "storage_info";
    public static final String INFO_MEMORY = "memory_info";
    public static final String INFO_GPU = "gpu_info";
    public static final String INFO_NETWORK = "network_info";
    public static final String INFO_SENSORS = "sensors_info";
    public static final String INFO_LOCALE = "locale_info";
    public static final String INFO_BROWSER = "browser_info2";

    /**
     * Caches Build.MODEL on first call; a null or empty model is replaced by a fixed name, so
     * callers such as getRunningInEmulator can call equals on the result without a null check.
     */
    public static String getSafeModelName() {
        if (sSafeModelName != null) {
            return sSafeModelName;
        }

        sSafeModelName = Build.MODEL;
        if (sSafeModelName == null || sSafeModelName.isEmpty()) {
            sSafeModelName = "Mystery Device";
        }

        return sSafeModelName;
    }

    /**
     * Computed while the class is initialized, so the sysfs read happens on the first use of the
     * class, before setActivity; every per-core loop below runs over indices 0 to sCoreCount - 1.
     */
    private static final int sCoreCount = internalGetCoreCount();

    public static int getMultiCoreCount() {
        return sCoreCount;
    }

    /**
     * Counts the entries listed in the kernel's present-CPU list, e.g. "0-7" gives 8 and "0-3,6"
     * gives 5 (0, 1, 2, 3 and 6); when nothing can be parsed it falls back to the runtime's
     * available processor count.
     */
    private static int internalGetCoreCount() {
        String cpuPresent = FileUtils
                .readInternalInfo("/sys/devices/system/cpu/present");

        List<Integer> cpus = linux_parseCpuOnline(cpuPresent);

        if (cpus.isEmpty()) {
            return Runtime.getRuntime().availableProcessors();
        } else {
            return cpus.size();
        }
    }

    /**
     * cpufreq reports kHz, so integer division by 1000 gives MHz, e.g. 1958400 becomes 1958; any
     * raw value under 1000 (including 0) divides to 0 and the cached text becomes "unknown".
     */
    public static String getMaxFreq() {
        if (sMaxFreqString == null) {
            int intFreq = FileUtils
                    .readInternalInfoIntIgnoreMissing("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq") / 1000;

            if (intFreq < 1) {
                sMaxFreqString = "unknown";
            } else {
                sMaxFreqString = "" + intFreq;
            }
        }

        return sMaxFreqString;
    }

    /**
     * Reads the os.version system property once and caches it; a null property or any exception
     * leaves a fixed placeholder text in the cache instead.
     */
    public static String getKernelString() {
        if (sKernelString == null) {
            try {
                sKernelString = System.getProperty("os.version");

                if (sKernelString == null) {
                    sKernelString = "unknown";
                }
            } catch (Exception e) {
                Logger.apierror("error parsing sys version");
                sKernelString = "unknwon";
            }
        }

        return sKernelString;
    }

    /**
     * Reads the per-core cpufreq stats file, whose lines each hold a frequency and the accumulated
     * time spent at it, separated by a space.
     */
    private static String getTimeInState(int core) {
        String ret = FileUtils.readInternalInfoIgnoreMissing(
                "/sys/devices/system/cpu/cpu" + core + "/cpufreq/stats/time_in_state",
                true);

        return ret;
    }
    
    /**
     * Renders a JSON object as "key: value" pairs joined by sep, with keys sorted. nameBold wraps
     * each value, not the key, in b tags. Example with sep "<br>" and bold: {"b":1,"a":"x"}
     * becomes "a: <b>x</b><br>b: <b>1</b>". Nested objects are rendered recursively with ", " and
     * no bold, and arrays as numbered entries.
     */
    private static String toHtmlString(String scope, JSONObject jObj, String sep, boolean nameBold) {
        StringBuilder sb = new StringBuilder();
        ArrayList<String> jKeys = new ArrayList<String>();
        final Iterator<?> keys = jObj.keys();
        
        // gather all keys for sorting
        while (keys.hasNext()) {
            final String iKey = (String) keys.next();
            jKeys.add(iKey);
        }
        
        // sort the keys so that the output is always in the same order
        Collections.sort(jKeys);
        
        for (String iKey: jKeys) {
            // Tracked so that the closing tag is still appended when a JSONException interrupts
            // the value, keeping the b tags paired.
            boolean needClosing = false;
            try {
                sb.append(iKey).append(": ");
                
                if (nameBold) {
                    sb.append("<b>");
                    needClosing = true;
                }
                
                final Object value = jObj.get(iKey);
                // Classes are compared exactly, so Long values, such as the counters put by
                // updateCPUTimeInState, and JSONObject.NULL reach the last branch, which logs an
                // error and prints them with String.valueOf.
                final Class<?> valueClass = value.getClass();
                
                if (String.class == valueClass) {
                    sb.append((String) value);
                } else if (Integer.class == valueClass
                        || Boolean.class == valueClass) {
                    sb.append(String.valueOf(value));
                } else if (Double.class == valueClass) {
                    final double dVal = (Double) value;
                    // reduce the precision of double values to keep the
                    // html output short and readable
                    sb.append(Numbers.roundToDecimals(dVal,
                            DOUBLE_TO_HTML_ROUNDING));
                } else if (JSONObject.class == valueClass) {
                    // nested objects are rendered inline
                    sb.append(toHtmlString(iKey, (JSONObject) value, ", ", false));
                } else if (JSONArray.class == valueClass) {
                    final JSONArray jArr = (JSONArray) value;
                    final int len = jArr.length();
                    for (int i=0;i<len;++i) {
                        // Each array element starts a new line with a 1-based number, e.g. a core
                        // entry renders as "#1: Governor: ..., Max freq: ..., Min freq: ...";
                        // elements must be JSON objects, otherwise getJSONObject throws and the
                        // rest of that array is dropped after logging.
                        sb.append("\n#").append(i + 1).append(": ");
                        sb.append(toHtmlString(iKey, jArr.getJSONObject(i), ", ", false));
                        
                        if (i < len - 1) {
                            sb.append(", ");
                        }
                    }
                } else {
                    Logger.error("Unexpected value error in toHtmlString(" + scope + ")@" + iKey + ": " + valueClass.toString());
                    sb.append(String.valueOf(value));
                }
            } catch (JSONException e) {
                Logger.error("JSON error in toHtmlString(" + scope + ")@" + iKey + ": " + e.getMessage());
            }
            
            if (needClosing) {
                sb.append("</b>");
            }
            
            sb.append(sep);
        }
        
        // Removes the separator appended after the last key; the max with 0 keeps an empty object
        // at length 0, since setLength with a negative length would throw.
        sb.setLength(Math.max(sb.length() - sep.length(), 0));
        
        return sb.toString();
    }

    /**
     * When getInfo returns null (unknown key or no data yet) nothing is cached and null is
     * returned, so the next call tries again.
     */
    public static String getDeviceinfoHtml(String scopeKey) {
        String sysInfoString = sSysInfoStrings.get(scopeKey);

        if (sysInfoString == null) {
            final JSONObject jObj = getInfo(scopeKey);

            if (jObj != null) {
                sysInfoString = toHtmlString(scopeKey, jObj, "<br>", true);

                sSysInfoStrings.put(scopeKey, sysInfoString);
            }
        }

        return sysInfoString;
    }

    /**
     * Same cache-or-build logic as getDeviceinfoHtml, but over the summary sections.
     */
    public static String getDeviceinfoSummaryHtml(String scopeKey) {
        String deviceInfoSummaryString = sSysInfoSummaryStrings.get(scopeKey);

        if (deviceInfoSummaryString == null) {
            final JSONObject jObj = getInfoSummary(scopeKey);

            if (jObj != null) {
                deviceInfoSummaryString = toHtmlString(scopeKey, jObj, "<br>", true);

                sSysInfoSummaryStrings.put(scopeKey, deviceInfoSummaryString);
            }
        }

        return deviceInfoSummaryString;
    }

    /**
     * Returns the stored section object itself, so changes a caller makes to it change the shared
     * data. The device section gets fresh battery values and the CPU section a fresh "tisDiff" on
     * every call. Any exception, including a null or unknown key or a call before updateSysInfo,
     * is logged and gives null.
     */
    public static JSONObject getInfo(String scopeKey) {
        JSONObject jSysInfo = null;

        try {
            if (scopeKey.equals(AndroidTargetInfo.INFO_DEVICE)) {
                updateSysInfoBattery();
            }

            if (scopeKey.equals(AndroidTargetInfo.INFO_CPU)) {
                final JSONObject jSysInfoCPU = sSysInfo.getJSONObject(AndroidTargetInfo.INFO_CPU);
                // With no baseline stored this yields an empty object, which replaces any earlier
                // "tisDiff".
                final JSONObject jTimeInState = updateCPUTimeInState(sTimeInStateInitial);
                jSysInfoCPU.put("tisDiff", jTimeInState);
            }

            jSysInfo = (JSONObject) sSysInfo.get(scopeKey);
        } catch (Exception e) {
            Logger.apiException(e, "key=" + scopeKey + ", " + e.getMessage());
        }

        return jSysInfo;
    }

    /**
     * Like getInfo, but reads the summary sections and refreshes only the battery values, which
     * are written into the full device section rather than the summary.
     */
    private static JSONObject getInfoSummary(String scopeKey) {
        JSONObject jSysInfoSummary = null;

        try {
            if (scopeKey.equals(AndroidTargetInfo.INFO_DEVICE)) {
                updateSysInfoBattery();
            }

            jSysInfoSummary = (JSONObject) sSysInfoSummary.get(scopeKey);
        } catch (Exception e) {
            Logger.apiException(e, "key=" + scopeKey + ", " + e.getMessage());
        }

        return jSysInfoSummary;
    }

    /**
     * True only for the exact model names "generic" or "sdk".
     */
    public static boolean getRunningInEmulator() {
        return getSafeModelName().equals("generic")
                || getSafeModelName().equals("sdk");
    }

    /**
     * Expands one block of a kernel CPU list, e.g. "0-3" into [0, 1, 2, 3] or "5" into [5]. A
     * hyphen only counts when the text is at least 3 characters long, so "-1" is parsed as the
     * single number -1. A block with more than one hyphen or non-numeric parts is logged and gives
     * an empty list, and a range whose end is below its start also gives none.
     */
    private static List<Integer> linux_parseCpuRange(String cpuString) {
        final List<Integer> cpus = new ArrayList<Integer>();

        final boolean hyphenFound = cpuString.contains("-")
                && (cpuString.length() >= 3);

        if (hyphenFound) {
            final String[] cpuStringSplit = cpuString.split("-");

            if (cpuStringSplit.length != 2) {
                Logger.error("Invalid Cpu Range (1), skipping it.");
            } else {
                try {
                    final int firstCpu = Integer.parseInt(cpuStringSplit[0].trim());
                    final int lastCpu = Integer.parseInt(cpuStringSplit[1].trim());

                    for (int i = firstCpu; i <= lastCpu; i++) {
                        cpus.add(i);
                    }
                } catch (Exception e) {
                    Logger.error("Invalid Cpu Range (2), skipping it.");
                }
            }
        } else {
            try {
                final int cpu = Integer.parseInt(cpuString.trim());
                cpus.add(cpu);
            } catch (Exception e) {
                Logger.error("Invalid Cpu Range (3), skipping it.");
            }
        }

        return cpus;
    }

    /**
     * Concatenates the expansions of each comma-separated block in order, keeping duplicates, so
     * "0-2,1" yields four entries; an empty string parses to nothing and the caller falls back to
     * the runtime count.
     */
    private static List<Integer> linux_parseCpuOnline(String cpuOnline) {
        List<Integer> cpus = new ArrayList<Integer>();

        final String[] cpuCommentSplit = cpuOnline.split(",");

        for (String cpuBlock : cpuCommentSplit) {
            final List<Integer> cpusToAdd = linux_parseCpuRange(cpuBlock.trim());

            for (Integer integer : cpusToAdd) {
                cpus.add(integer);
            }
        }

        return cpus;
    }

    /**
     * Overwrites the three battery entries of the full device section with the current
     * BatteryStatus values; when no valid data is available it returns early and any earlier
     * values stay. Plug states other than AC, USB or 0 are shown as "N/A", and a temperature of -1
     * is shown as "n/a", otherwise the number plus a degree-sign entity and C.
     */
    private static void updateSysInfoBattery() throws JSONException {
        if (!BatteryStatus.hasValidData()) {
            return;
        }

        final JSONObject jDevice = sSysInfo.getJSONObject(AndroidTargetInfo.INFO_DEVICE);

        jDevice.put("Battery Level", BatteryStatus.getLevel() + " %");

        String plugged;
        switch (BatteryStatus.getPlugged()) {
        case (BatteryManager.BATTERY_PLUGGED_AC):
            plugged = "From AC";
            break;
        case (BatteryManager.BATTERY_PLUGGED_USB):
            plugged = "From USB";
            break;
        case 0:
            plugged = "Not charging";
            break;
        default:
            plugged = "N/A";
            break;
        }

        jDevice.put("Charging", plugged);

        final double temperature = BatteryStatus.getTemperature();
        final String strTemp = (temperature == -1) ? "n/a" : temperature
                + " &#176;C";
        jDevice.put("Temperature", strTemp);
    }

    /*
     * Time-in-state accounting
     */
    public static void setInitialTimeInState() {
        // Call before the period to be measured; getInfo(INFO_CPU) then reports counters relative
        // to this snapshot, and calling it again resets the baseline.
        sTimeInStateInitial = getCPUTimeInState();
    }

    /**
     * Builds one object per core index mapping each frequency string to its time as a long; lines
     * with no space after the first character are skipped. The array position equals the core
     * number, which updateCPUTimeInState relies on when it compares with a baseline.
     */
    public static JSONArray getCPUTimeInState() {
        final JSONArray jTimeInStateInitial = new JSONArray();

        try {
            for (int i = 0; i < sCoreCount; i++) {
                final JSONObject jTimeInStateByFreq = new JSONObject();

                final String[] tsTmp = getTimeInState(i).split("\n");
                for (String afreqString : tsTmp) {
                    final int firstSpace = afreqString.indexOf(' ');
                    if (0 < firstSpace) {
                        final String afreq = afreqString.substring(0, firstSpace);
                        final long timeFreq = Long.parseLong(afreqString.substring(firstSpace + 1));

                        jTimeInStateByFreq.put(afreq, timeFreq);
                    }
                }

                jTimeInStateInitial.put(jTimeInStateByFreq);
            }
        } catch (JSONException e) {
            Logger.apiException(e, e.getMessage());
        }

        return jTimeInStateInitial;
    }

    /**
     * Sums across cores how far each frequency's counter grew since the baseline. Example: core 0
     * has 100 then 150 and core 1 has 40 then 60 at the same frequency; core 0 stores 150 - 100 =
     * 50, core 1 adds 60 to make 110 and stores 110 - 40 = 70, which is 50 + 20. A baseline with
     * fewer cores than sCoreCount makes getJSONObject throw, and the partial result is returned
     * after logging.
     */
    public static JSONObject updateCPUTimeInState(JSONArray timeInStateInitial) {
        final JSONObject jDiff = new JSONObject();

        if (timeInStateInitial == null)
            return jDiff;

        try {
            for (int i = 0; i < sCoreCount; i++) {
                final JSONObject jTimeInStateInitial = timeInStateInitial.getJSONObject(i);

                final String tsString = getTimeInState(i);
                if (tsString == null || tsString.isEmpty())
                    continue;

                final String[] tileTmp = tsString.split("\n");

                for (int j = 0; j < tileTmp.length; j++) {
                    final String afreqString = tileTmp[j];

                    final int firstSpace = afreqString.indexOf(' ');
                    if (0 < firstSpace) {
                        final String afreq = afreqString.substring(0, firstSpace);
                        final long timeFreq = Long.parseLong(afreqString.substring(firstSpace + 1));

                        // A frequency missing from the baseline counts from 0, so its whole
                        // current counter is added; when every core's counter is unchanged the
                        // frequency never appears in the result.
                        final long prev = jTimeInStateInitial.optLong(afreq, 0);
                        if (prev == timeFreq) {
                            continue;
                        }

                        // a counter lower than the initial one was reset, count it from zero
                        final long curr = (prev > timeFreq) ? 0 : prev;
                        // the differences of all cores are summed up per frequency
                        final long total = jDiff.has(afreq) ? jDiff.getLong(afreq) + timeFreq : timeFreq;

                        jDiff.put(afreq, total - curr);
                    } else {
                        Logger.info("AndroidTargetInfo.updateSysInfoCPUTimeInState - stateIndex=" + j
                                + ", timeInStateString=" + afreqString + ", unparsedTimeInStateString:" + tsString);
                    }
                }
            }
        } catch (JSONException e) {
            Logger.apiException(e, e.getMessage());
        }

        return jDiff;
    }

    /**
     * Without a whitelist every parsable line is kept.
     */
    private static JSONObject fromMultipleProcLines(String lines) {
        return fromMultipleProcLines(lines, null);
    }

    /**
     * Parses "key : value" lines as found in /proc/cpuinfo and /proc/meminfo. A line is used only
     * when its colon is past the start and at least two characters follow it, so "a: 5" is kept
     * but "a:5" is not. Values become Integer, else Double, else trimmed String. A repeated key
     * keeps only its last value, e.g. one entry per cpuinfo field even with several processor
     * blocks.
     */
    private static JSONObject fromMultipleProcLines(String lines,
            HashSet<String> keyWhitelist) {
        JSONObject jObj = new JSONObject();

        final String[] tokens = lines.split("\n");
        for (String line : tokens) {
            int colonPos = line.indexOf(':');

            try {
                if (0 < colonPos && colonPos < line.length() - 2) {
                    // extract the key and remove the trailing white space
                    int seachPos = colonPos;
                    // If only whitespace precedes the colon, the walk reaches index 0 and
                    // charAt(-1) throws; the catch below logs the line and moves on.
                    while (Character.isWhitespace(line.charAt(seachPos - 1))) {
                        --seachPos;
                    }
                    String key = line.substring(0, seachPos);

                    // testing for key whitelist
                    if (keyWhitelist == null || keyWhitelist.contains(key)) {
                        String value = line.substring(colonPos + 1).trim();

                        final int commaPos = key.indexOf(',');
                        // Example: "MemTotal:  1843200 kB" fails both number parses because of the
                        // unit and is stored as the string "1843200 kB", which extractIntegers
                        // later turns into a number.
                        if (commaPos < 0) {
                            try {
                                jObj.put(key, Integer.parseInt(value, 10));
                            } catch (NumberFormatException ex) {
                                try {
                                    jObj.put(key, Double.parseDouble(value));
                                } catch (NumberFormatException exx) {
                                    jObj.put(key, value);
                                }
                            }
                        } else {
                            // a key containing a comma becomes a sub-object,
                            // the part after the comma is its first entry
                            final JSONObject jSubobj = new JSONObject();
                            // Example: key "name, x" with value "v" becomes key "name" and text "
                            // x: v", which the loop below turns into the sub-object {"x": "v"};
                            // further comma-separated parts of the value become further entries,
                            // all kept as strings.
                            value = key.substring(commaPos + 1) + ": " + value;

                            // remove the trailing white space of the key
                            seachPos = commaPos;
                            while (Character.isWhitespace(key.charAt(seachPos - 1))) {
                                --seachPos;
                            }
                            key = key.substring(0, seachPos);

                            String[] valTokens = value.split(",");
                            for (String token : valTokens) {
                                colonPos = token.indexOf(':');

                                if (0 < colonPos
                                        && colonPos < token.length() - 2) {
                                    // Starting at index 1 drops the space that follows each comma
                                    // in this format, and starting the value two past the colon
                                    // skips ": ".
                                    String subKey = token.substring(1, colonPos);
                                    String subValue = token.substring(colonPos + 2).trim();

                                    jSubobj.put(subKey, subValue);
                                } else {
                                    // Tokens without a usable colon are logged and dropped while
                                    // the rest of the sub-object is kept.
                                    Logger.wtf("Unexpected string in JSON object for submission: "
                                            + line);
                                }
                            }

                            jObj.put(key, jSubobj);
                        }
                    }
                }
            } catch (Exception e) {
                Logger.wtf("Error building the JSON object for submission "
                        + e.getMessage() + ": " + line);
            }
        }

        return jObj;
    }

    /**
     * Replaces each value in place by the integer before its first space, e.g. "1843200 kB"
     * becomes 1843200; a value without a space makes substring(0, -1) throw, which is logged and
     * leaves that value unchanged. Returns the same object it was given.
     */
    private static JSONObject extractIntegers(JSONObject jObj) {
        final Iterator<?> keys = jObj.keys();
        while (keys.hasNext()) {
            final String key = (String) keys.next();

            try {
                final String value = jObj.getString(key);

                final int intValue = Integer.valueOf(value.substring(0, value.indexOf(' ')));
                jObj.put(key, intValue);
            } catch (Exception e) {
                Logger.wtf("Error extracting integer in the JSON object for submission "
                        + e.getMessage() + ": " + key);
            }
        }

        return jObj;
    }

    /**
     * The first call builds, in order, the OS, device, battery, screen, CPU, memory, GPU, network,
     * storage, sensor, locale and browser sections; later calls only refresh browsers. setActivity
     * must have run first. If MemTotal is missing, getInt throws and the call ends there; since
     * sSysInfo is already set, later calls take the refresh branch and the sections after memory
     * are never built.
     */
    public static void updateSysInfo() throws JSONException {
        if (sSysInfo == null) {
            sSysInfo = new JSONObject();
            sSysInfoSummary = new JSONObject();

            JSONObject jSection = new JSONObject();
            JSONObject jSectionSummary = new JSONObject();

            jSection.put("OS Name", "Android");
            jSection.put("OS Version", android.os.Build.VERSION.RELEASE);
            jSectionSummary.put("OS Version", android.os.Build.VERSION.RELEASE);
            jSection.put("OS Build", android.os.Build.ID);
            jSection.put("API Version", android.os.Build.VERSION.SDK_INT);
            jSection.put("Architecture", android.os.Build.CPU_ABI);
            jSection.put("Java Runtime",
                    System.getProperty("java.vm.version"));
            jSection.put("Vellamo", "3.2.6  (b3fe85a)");
            jSectionSummary.put("Vellamo", "3.2.6  (b3fe85a)");
            // Called for its side effect of filling sKernelString, which is read directly on the
            // next line.
            getKernelString();
            jSection.put("SYS Version", sKernelString);
            sSysInfo.put(INFO_OS, jSection);
            sSysInfoSummary.put(INFO_OS, jSectionSummary);

            JSONObject jSection1 = new JSONObject();
            JSONObject jSectionSummary1 = new JSONObject();

            final String safeModelName = getSafeModelName();
            jSection1.put("Model", safeModelName);
            jSectionSummary1.put("Model", safeModelName);
            // The board name gets a fixed chipset-family prefix when isSnapChipset returns true,
            // and is used as is otherwise.
            jSection1.put(
                    "Board",
                    isSnapChipset() ? "Snapdragon " + android.os.Build.BOARD
                            : android.os.Build.BOARD);

            jSection1.put("Hardware", android.os.Build.HARDWARE);
            jSection1.put("Display", android.os.Build.DISPLAY);
            jSection1.put("Host", android.os.Build.HOST);
            jSection1.put("Serial", android.os.Build.SERIAL);
            jSection1.put("Manufacturer", android.os.Build.MANUFACTURER
                    + "  (brand: " + android.os.Build.BRAND + ")");
            jSection1.put("Device name", android.os.Build.DEVICE);
            jSection1.put("Product name", android.os.Build.PRODUCT);
            jSection1.put("Build version", android.os.Build.FINGERPRINT);
            jSection1.put("CPU ABI", android.os.Build.CPU_ABI);
            jSection1.put("CPU ABI2", android.os.Build.CPU_ABI2);
            final String cpuBits = CpuDetection.getInstance().getIs64Bit() ? "64" : "32";
            jSection1.put("CPU Bits", cpuBits);
            jSectionSummary1.put("CPU Bits", cpuBits);
            // Left out when the detected ID is 0; otherwise written as lowercase hexadecimal, e.g.
            // 255 becomes "ff".
            final long cpuId = CpuDetection.getInstance().getCpuId();
            if (cpuId != 0)
                jSection1.put("CPU ID", Long.toHexString(cpuId));
            jSection1.put("Java Runtime",
                    System.getProperty("java.vm.version"));

            sSysInfo.put(INFO_DEVICE, jSection1);
            sSysInfoSummary.put(INFO_DEVICE, jSectionSummary1);

            // Runs after the device section is stored, because updateSysInfoBattery reads that
            // section back from sSysInfo.
            updateSysInfoBattery();

            sSysInfo.put(INFO_SCREEN, gatherScreenInfo());

            // The screen summary repeats four of the metrics from setActivity instead of copying
            // them from the full screen section.
            jSectionSummary = new JSONObject();

            jSectionSummary.put("Absolute Width", sDisplayMetrics.widthPixels);
            jSectionSummary.put("Absolute Height", sDisplayMetrics.heightPixels);
            jSectionSummary.put("X dpi", sDisplayMetrics.xdpi);
            jSectionSummary.put("Y dpi", sDisplayMetrics.ydpi);

            sSysInfoSummary.put(INFO_SCREEN, jSectionSummary);

            jSection = new JSONObject();
            jSectionSummary = new JSONObject();

            jSection.put("Cores", sCoreCount);
            jSectionSummary.put("Cores", sCoreCount);

            JSONArray jCoreInfoArray = new JSONArray();
            jSection.put("Core Info", jCoreInfoArray);

            // A core that reads 0 reuses the previous core's value, and only a higher value moves
            // the running maximum. Example for max values 1800, 0, 2400, 0 (in MHz after dividing
            // kHz by 1000): cores report 1800, 1800, 2400, 2400; if core 0 itself reads 0, it
            // reports 0 because the previous value starts at 0.
            int cpusMaxFreq = 0;
            int cpusMinFreq = 0;
            int prevMax = 0;
            int prevMin = 0;
            for (int i = 0; i < sCoreCount; i++) {
                int maxFreq = FileUtils.readInternalInfoIntIgnoreMissing("/sys/devices/system/cpu/cpu"
                        + i + "/cpufreq/cpuinfo_max_freq") / 1000;

                // an offline core reports 0, reuse the previous core's value then
                if (maxFreq > cpusMaxFreq) {
                    cpusMaxFreq = maxFreq;
                    prevMax = maxFreq;
                } else if (maxFreq == 0) {
                    maxFreq = prevMax;
                } else {
                    prevMax = maxFreq;
                }

                int minFreq = FileUtils.readInternalInfoIntIgnoreMissing("/sys/devices/system/cpu/cpu"
                        + i + "/cpufreq/cpuinfo_min_freq") / 1000;

                if (minFreq > cpusMinFreq) {
                    cpusMinFreq = minFreq;
                    prevMin = minFreq;
                } else if (minFreq == 0) {
                    minFreq = prevMin;
                } else {
                    prevMin = minFreq;
                }

                String governor = FileUtils.readInternalInfoIgnoreMissing(
                        "/sys/devices/system/cpu/cpu" + i + "/cpufreq/scaling_governor",
                        false);
                // An empty read of the governor file is shown as "unavailable" rather than an
                // empty string.
                if (governor.length() == 0) {
                    governor = "unavailable";
                }

                JSONObject jCoreInfo = new JSONObject();
                jCoreInfo.put("Max freq", String.valueOf(maxFreq));
                jCoreInfo.put("Min freq", String.valueOf(minFreq));
                jCoreInfo.put("Governor", governor);
                jCoreInfoArray.put(jCoreInfo);
            }

            // Uses the cached cpuinfo text; keys repeated per processor block keep only their last
            // value, as fromMultipleProcLines overwrites duplicates.
            jSection.put("Processor Info", fromMultipleProcLines(readProcCpuInfo()));

            sSysInfo.put(INFO_CPU, jSection);
            sSysInfoSummary.put(INFO_CPU, jSectionSummary);

            jSectionSummary = new JSONObject();

            // Only the four whitelisted meminfo keys are kept, and their numeric part is
            // extracted, so e.g. MemTotal becomes the integer before the "kB" unit.
            final String meminfoTmp1 = FileUtils.readInternalInfo("/proc/meminfo", true);

            final HashSet<String> memInfoValues = new HashSet<String>();
            memInfoValues.add("MemTotal");
            memInfoValues.add("MemFree");
            memInfoValues.add("SwapTotal");
            memInfoValues.add("SwapFree");

            jSection = fromMultipleProcLines(meminfoTmp1, memInfoValues);
            jSection = extractIntegers(jSection);

            sSysInfo.put(INFO_MEMORY, jSection);

            jSectionSummary.put("MemTotal", jSection.getInt("MemTotal"));

            sSysInfoSummary.put(INFO_MEMORY, jSectionSummary);

            // GPU
            final String gpuInfo = IRemember.testString(sActivity, "gpu_info_acquired", null);
            // The GPU section exists only when JSON text was remembered earlier under
            // "gpu_info_acquired"; malformed text makes the JSONObject constructor throw a
            // JSONException out of updateSysInfo. A missing "Renderer" becomes an empty string in
            // the summary.
            if (null != gpuInfo) {
                jSection = new JSONObject(gpuInfo);

                sSysInfo.put(INFO_GPU, jSection);

                jSectionSummary = new JSONObject();
                jSectionSummary.put("Renderer",
                        jSection.optString("Renderer"));

                sSysInfoSummary.put(INFO_GPU, jSectionSummary);
            }

            // Network
            jSection = new JSONObject();

            final String nType = NetworkStatus.getConnectionType(sActivity);
            // The network type is added only when one is reported; there is no network summary
            // section.
            if (nType != null) {
                jSection.put("Network Type", nType);
            }

            // Signal strength and link speed are added only while Wi-Fi is connected; any
            // exception here is logged and the rest of the section is still built.
            try {
                final ConnectivityManager connectivityManager = (ConnectivityManager) sActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
                final NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                if (networkInfo != null && networkInfo.isConnected()) {
                    final WifiManager activityWifiManager = (WifiManager) sActivity.getSystemService(Context.WIFI_SERVICE);
                    final WifiInfo wifiInfo = activityWifiManager.getConnectionInfo();

                    jSection.put("wifiRssi", wifiInfo.getRssi());
                    jSection.put("wifiLinkSpeed", wifiInfo.getLinkSpeed());
                }
            } catch (Exception e) {
                Logger.apiException(e);
            }

            try {
                // Operator, SIM and device ID values come from the telephony service; an exception
                // is logged, and entries put before it stay in the section.
                final TelephonyManager telephonyManager = (TelephonyManager) sActivity.getSystemService(Context.TELEPHONY_SERVICE);

                jSection.put("networkOperatorName", telephonyManager.getNetworkOperatorName());
                jSection.put("networkOperator", telephonyManager.getNetworkOperator());
                jSection.put("simOperatorName", telephonyManager.getSimOperatorName());
                jSection.put("simOperator", telephonyManager.getSimOperator());
                jSection.put("telephonyDeviceID", telephonyManager.getDeviceId());
            } catch (Exception e) {
                Logger.apiException(e);
            }

            sSysInfo.put(INFO_NETWORK, jSection);

            // Storage
            jSectionSummary = new JSONObject();
            // The summary uses optString, so a missing Size or Free (e.g. no recognised block
            // device, or an API level below 18) becomes an empty string, and the boolean Encrypted
            // becomes "true" or "false".
            jSection = gatherStorageInfo(sActivity);
            sSysInfo.put(INFO_STORAGE, jSection);

            jSectionSummary.put("Encrypted", jSection.optString("Encrypted"));
            jSectionSummary.put("Size", jSection.optString("Size"));
            jSectionSummary.put("Free", jSection.optString("Free"));

            sSysInfoSummary.put(INFO_STORAGE, jSectionSummary);

            // Sensors
            jSection = new JSONObject();
            // One entry per sensor named "<sensor name> power"; sensors sharing a name overwrite
            // each other's entry.
            final List<Sensor> sSensors = sSensorManager.getSensorList(Sensor.TYPE_ALL);
            for (Sensor sensor : sSensors) {
                jSection.put(sensor.getName() + " power", sensor.getPower());
            }

            sSysInfo.put(INFO_SENSORS, jSection);

            jSection = new JSONObject();
            final Locale locale = Locale.getDefault();

            // Stores the default locale's language name in English and its country code, e.g.
            // "English" and "US".
            jSection.put("lang_en", locale.getDisplayLanguage(Locale.ENGLISH));
            jSection.put("cc", locale.getCountry());

            sSysInfo.put(INFO_LOCALE, jSection);

            jSection = new JSONObject();
            AndroidTargetInfo.getBrowserList(jSection);

            sSysInfo.put(INFO_BROWSER, jSection);
        } else {
            // On later calls only the browser list is rebuilt; battery values and time-in-state
            // differences are refreshed by getInfo instead, and everything else keeps its first
            // values.
            updateSysInfo_variableData();
        }
    }

    /**
     * Reuses the existing browser section object; getBrowserList replaces its "list" and "caf"
     * entries with new arrays. A missing section is logged and nothing changes.
     */
    private static void updateSysInfo_variableData() {
        try {
            final JSONObject jSection = sSysInfo.getJSONObject(INFO_BROWSER);
            AndroidTargetInfo.getBrowserList(jSection);
        } catch (JSONException e) {
            Logger.apiException(e);
        }
    }

    /**
     * Refreshes the browser selection and lists each authorized browser's package and version.
     * Libraries are searched only when a descriptor's nativeLibraries list is empty, so a
     * descriptor returned again reuses its earlier results. Each browser's names are merged into a
     * set, then the system folders are scanned once more into the section-wide "caf" list; system
     * matches are appended to that deduplicated set, so a name found both ways appears twice.
     */
    private static void getBrowserList(JSONObject jSection) throws JSONException {
        final HashSet<String> librariesFoundHashed = new HashSet<String>();

        JSONArray jBrowserList = new JSONArray();
        jSection.put("list", jBrowserList);

        final BrowsersSelection bs = BrowsersSelection.getSingleton(sActivity);
        bs.refreshSelectableBrowsers();

        for (BrowsersSelection.Desc iDesc : bs.getAuthorizedBrowsers()) {
            JSONObject jBrowser = new JSONObject();
            jBrowser.put("pkg", iDesc.uniquePackageName);
            jBrowser.put("ver", iDesc.versionName);

            jBrowserList.put(jBrowser);

            // search for libraries only when they haven't yet been searched
            // for
            
            // first, try the folder where the native libraries are normally located
            if (iDesc.nativeLibraries.size() == 0) {
                final String folderFullPath = iDesc.nativeLibraryDir;
                final File folder = new File(folderFullPath);
                final File[] listOfFiles = folder.listFiles();

                if (listOfFiles != null) {
                    findLibraries(folderFullPath, listOfFiles, iDesc.nativeLibraries);
                } else {
                    Logger.debug("Bad folder name: " + folderFullPath);
                }
                
                // search for browser libraries that are typically located in the system folders
                final ArrayList<String> browsersLibrariesFoundHashed = iDesc.nativeLibraries;
                // Adds the system folder matches to this browser's own list too, so its "caf"
                // entry includes them.
                systemLibrarySearch(browsersLibrariesFoundHashed);
            }

            // collect all the browser libraries (keep the ones duplicated)
            if (iDesc.nativeLibraries.size() > 0) {
                // translateLibraryNames sorts the descriptor's own list in place before converting
                // it.
                final JSONArray jArr = translateLibraryNames(iDesc.nativeLibraries);
                jBrowser.put("caf", jArr);

                // summarize libraries in a hashset
                librariesFoundHashed.addAll(iDesc.nativeLibraries);
            }
        }

        // search for common libraries that are typically located in the system folders
        ArrayList<String> librariesFound = new ArrayList<String>();
        librariesFound.addAll(librariesFoundHashed);
        systemLibrarySearch(librariesFound);

        final JSONArray jArr = translateLibraryNames(librariesFound);
        jSection.put("caf", jArr);
    }

    /**
     * Folders that do not exist or cannot be listed return null from listFiles and are skipped
     * without logging.
     */
    private static void systemLibrarySearch(ArrayList<String> librariesFoundAddedHere) {
        for (String folderFullPath : SYSTEM_LIB_FOLDERS) {
            final File folder = new File(folderFullPath);
            final File[] listOfFiles = folder.listFiles();

            if (listOfFiles != null) {
                findLibraries(folderFullPath, listOfFiles, librariesFoundAddedHere);
            }
        }
    }

    /**
     * Sorts the given list in place, then strips the prefix and the ".so" suffix from each name,
     * e.g. "libsweabc.so" becomes "abc" and "libssecv8.so" becomes "libssecv8".
     */
    private static JSONArray translateLibraryNames(ArrayList<String> librariesFound) {
        Collections.sort(librariesFound);
        final JSONArray jArr = new JSONArray();
        for (String iLibraryName : librariesFound) {
            if (iLibraryName.startsWith(LIB_FILE_NAME_PREFIX)) {
                iLibraryName = iLibraryName.substring(LIB_FILE_NAME_PREFIX.length());
            }
            
            if (iLibraryName.endsWith(".so")) {
                iLibraryName = iLibraryName.substring(0, iLibraryName.length() - ".so".length());
            }
            
            jArr.put(iLibraryName);
        }
        return jArr;
    }

    /**
     * Adds regular files whose names start with the prefix, without descending into
     * subdirectories, then adds each fixed library name that exists in the folder. A list can gain
     * the same name more than once when it is searched repeatedly.
     */
    private static void findLibraries(String folderFullPath, final File[] listOfFiles,
            ArrayList<String> librariesFoundAddedHere) {
        for (File iFile: listOfFiles) {
            if (iFile.isDirectory() == false) {
                final String fileName = iFile.getName();
                if (fileName.startsWith(LIB_FILE_NAME_PREFIX)) {
                    Logger.debug("Match found: " + folderFullPath + "/" + fileName);
                    librariesFoundAddedHere.add(fileName);
                }
            } else {
                Logger.debug("folder within folder: " + iFile.getName());
            }
        }
        
        for (String iLibFileName: LIB_FILE_NAMES) {
            final File iFile = new File(folderFullPath + "/" + iLibFileName);
            if (iFile.exists()) {
                Logger.debug("Match found: " + folderFullPath + "/" + iLibFileName);
                librariesFoundAddedHere.add(iLibFileName);
            }
        }
    }

    /**
     * True when the cpuinfo text contains ": 0x51" anywhere; computed once and cached.
     */
    public static boolean isImplementorFiftyOne() {
        if (sIsFiftyOne == null) {
            sIsFiftyOne = readProcCpuInfo().contains(": 0x51");
        }
        return sIsFiftyOne;
    }

    /**
     * True on the cpuinfo check or when Build.BOARD matches any of the three patterns. matches
     * needs the whole string, so the leading and trailing ".*" make each a substring search; the
     * inner "." matches any character, so "7.27" also matches "7x27".
     */
    public static boolean isSnapChipset() {
        if (isImplementorFiftyOne())
            return true;

        final String[] boardSnapLowMatch = { ".*7.27.*", ".*7.25.*", ".*8.25.*" };

        for (String s : boardSnapLowMatch)
            if (Build.BOARD.matches(s))
                return true;

        return false;
    }

    private static String readProcCpuInfo() {
        if (sCachedCpuInfo == null)
            sCachedCpuInfo = FileUtils.readInternalInfo("/proc/cpuinfo", true);
        return sCachedCpuInfo;
    }

    /**
     * Usable width, height and refresh rate are read from the display now, while the absolute
     * size, dpi and font scaling come from the metrics captured in setActivity.
     */
    private static JSONObject gatherScreenInfo() throws JSONException {
        final JSONObject aSectionScreen = new JSONObject();

        aSectionScreen.put("Usable Width", sDisplay.getWidth());
        aSectionScreen.put("Usable Height", sDisplay.getHeight());
        aSectionScreen.put("Refresh Rate", sDisplay.getRefreshRate());
        aSectionScreen.put("Absolute Width", sDisplayMetrics.widthPixels);
        aSectionScreen.put("Absolute Height", sDisplayMetrics.heightPixels);
        aSectionScreen.put("X dpi", sDisplayMetrics.xdpi);
        aSectionScreen.put("Y dpi", sDisplayMetrics.ydpi);
        aSectionScreen.put("Font Scaling Factor", sDisplayMetrics.scaledDensity);

        return aSectionScreen;
    }

    /**
     * Must be called before updateSysInfo; stores the activity and caches its default display,
     * that display's metrics and the sensor manager. Calling it again replaces them but does not
     * rebuild sections that were already collected.
     */
    public static void setActivity(Activity activity) {
        AndroidTargetInfo.sActivity = activity;
        final WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        AndroidTargetInfo.sDisplay = wm.getDefaultDisplay();
        AndroidTargetInfo.sDisplayMetrics = new DisplayMetrics();
        sDisplay.getMetrics(sDisplayMetrics);
        AndroidTargetInfo.sSensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * "Type" starts as "unknown" and is replaced by the first block device that reports a type.
     * The filesystem comes from the third field of the first /proc/mounts line that mounts /data.
     * Free space is the external storage's available bytes in decimal gigabytes with up to two
     * decimals, e.g. 12,345,678,901 bytes gives "12.35 GB", and is only added on API 18 or later.
     */
    @TargetApi(18)
    private static JSONObject gatherStorageInfo(Context context) throws JSONException {
        final JSONObject sSystemInfo = new JSONObject();
        final DecimalFormat decimalFormat = new DecimalFormat("#.##");
        sSystemInfo.put("Type", "unknown");
        final String mountData = FileUtils.readInternalInfo("/proc/mounts");
        if (null != mountData && mountData.length() > 10) {
            final String[] cpuCommentSplit = mountData.split("\n");
            for (String line : cpuCommentSplit) {
                if (line.contains(" /data ")) {
                    final String[] tokens = line.split(" ");
                    if (tokens.length > 3) {
                        sSystemInfo.put("Filesystem", tokens[2]);
                    }

                    break;
                }
            }
        }

        // add whether storage is encrypted
        sSystemInfo.put("Encrypted", getStorageDeviceEncrypted(context));

        // free space of the external storage directory through the android API
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                final StatFs externalStorageStats = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
                final double freeGigabytes = externalStorageStats.getAvailableBytes() / 1000.0 / 1000.0 / 1000.0;
                sSystemInfo.put("Free", decimalFormat.format(freeGigabytes) + " GB");
            }
        } catch (Exception e) {
            Logger.apierror(e.getMessage());
        }
        
        // added information about the memory device through sysfs
        String type = FileUtils.readInternalInfo("/sys/block/mmcblk0/device/type");

        // Probes mmcblk0, then mtdblock0, then sda, and describes only the first of them that
        // reports a type.
        if (type.length() > 0 && type.equalsIgnoreCase("MMC")) {
            sSystemInfo.put("Name",
                    FileUtils.readInternalInfo("/sys/block/mmcblk0/device/name"));
            sSystemInfo.put("Manufacturer", decodeStorageManufacturer(FileUtils.readInternalInfo("/sys/block/mmcblk0/device/manfid")));
            sSystemInfo.put("Revision",
                    FileUtils.readInternalInfo("/sys/block/mmcblk0/device/hwrev"));
            sSystemInfo.put("Type", type);

            // the size is given in 512-byte sectors
            double size = FileUtils.readInternalInfoIntIgnoreMissing("/sys/block/mmcblk0/size");
            if (size > 0) {
                size = size * 512 / 1000.0 / 1000.0 / 1000.0;
                sSystemInfo.put("Size", decimalFormat.format(size) + " GB");
            }
        } else {
            // For this device only the type is recorded, with no name, manufacturer, revision or
            // size.
            type = FileUtils.readInternalInfo("/sys/block/mtdblock0/device/type");
            if (type.length() > 0) {
                sSystemInfo.put("Type", type);
            } else {
                // This branch reads the model, vendor, revision and size files of the sda device
                // under the same keys used for mmcblk0.
                type = FileUtils.readInternalInfo("/sys/block/sda/device/type");

                if (type.length() > 0) {
                    sSystemInfo.put("Name",
                            FileUtils.readInternalInfo("/sys/block/sda/device/model"));
                    sSystemInfo.put("Manufacturer", decodeStorageManufacturer(FileUtils.readInternalInfo("/sys/block/sda/device/vendor")));
                    sSystemInfo.put("Revision",
                            FileUtils.readInternalInfo("/sys/block/sda/device/rev"));
                    sSystemInfo.put("Type", type);

                    double size = FileUtils.readInternalInfoIntIgnoreMissing("/sys/block/sda/size");
                    if (size > 0) {
                        size = size * 512 / 1000.0 / 1000.0 / 1000.0;
                        sSystemInfo.put("Size", decimalFormat.format(size) + " GB");
                    }
                }
            }
        }

        return sSystemInfo;
    }

    /**
     * True only when the device policy service reports encryption as active; a null context, an
     * API level below 11, a missing service or any other status gives false.
     */
    @TargetApi(11)
    private static boolean getStorageDeviceEncrypted(Context context) {
        boolean systemEncrypted = false;
        if (context != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            final DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (devicePolicyManager != null) {
                final int encryptionStatus = devicePolicyManager.getStorageEncryptionStatus();
                if (encryptionStatus == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE) {
                    systemEncrypted = true;
                }
            }
        }
        return systemEncrypted;
    }

    /**
     * Maps a few manufacturer ID strings, compared ignoring case, to readable names; an unknown ID
     * is returned unchanged and null becomes an empty string.
     */
    private static String decodeStorageManufacturer(String value) {
        if (null == value) {
            value = "";
        } else if (value.equalsIgnoreCase("0x000011")) {
            value = "Toshiba";
        } else if (value.equalsIgnoreCase("0x000015")) {
            value = "Samsung";
        } else if (value.equalsIgnoreCase("0x000045")) {
            value = "SanDisk";
        } else if (value.equalsIgnoreCase("0x000015")) {
            value = "Hynix";
        }

        return value;
    }

}
