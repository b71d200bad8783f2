/*
 * Tracks whether a benchmark session is running by writing a state word (started, stopped or
 * aborted) to a package file, and keeps a JSON copy of an unfinished session in a second file.
 * startSession marks the start and saveIncompleteSession stores progress. endSession or
 * abortSession closes the session and deletes the saved copy. cleanupSession recovers after an
 * unclean end: if the state still reads started, it returns the saved session and aborts;
 * otherwise it only discards any leftover copy.
 */
package com.sysalix.vellamo.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.sysalix.skunkworks.utils.FileUtils;
import com.sysalix.skunkworks.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class BenchmarkSessionState {

    public final static String SESSION_STATE_FILENAME = "com.sysalix.vellamo.BENCHMARKING_SESSION_STATUS";
    public final static String SESSION_INCOMPLETE_FILENAME = "com.sysalix.vellamo.BENCHMARKING_SESSION_INCOMPLETE";

    private static final String STATE_ABORTED = "aborted";
    private static final String STATE_STARTED = "started";
    private static final String STATE_STOPPED = "stopped";

    public static void startSession(Context context) {
        Logger.debugHere();
        FileUtils.writePackageFile(context, SESSION_STATE_FILENAME, STATE_STARTED);
    }

    /**
     * @return the incomplete session (or null)
     */
    public static BenchmarkSessionParcel cleanupSession(Context context) {
        Logger.debugHere();
        BenchmarkSessionParcel session = null;
        String state = FileUtils.readAppDataFile(context, SESSION_STATE_FILENAME);
        // A leftover "started" state means the previous session never reached endSession or
        // abortSession.
        if (STATE_STARTED.equals(state)) {
            String jsonString = FileUtils.readAppDataFile(context, SESSION_INCOMPLETE_FILENAME);
            // Any exception while reading or parsing is logged and leaves the result null; the
            // session is still aborted below.
            try {
                Logger.debug("incomplete.length=" + jsonString.length());
                JSONObject json = new JSONObject(jsonString);
                Logger.debug("json created from incomplete");
                session = new BenchmarkSessionParcel(json);
                Logger.debug("parcel created from json");
            } catch (Exception ex) {
                Logger.apiException(ex);
            }
            abortSession(context);
        } else {
            FileUtils.deleteAppDataFile(context, SESSION_INCOMPLETE_FILENAME);
        }
        return session;
    }

    /**
     * Marks the session aborted, deletes the saved copy, and asks the system to stop
     * BenchmarkService. The logged result is false when the service was not running.
     */
    public static void abortSession(Context context) {
        Logger.debugHere();
        FileUtils.writePackageFile(context, SESSION_STATE_FILENAME, STATE_ABORTED);
        FileUtils.deleteAppDataFile(context, SESSION_INCOMPLETE_FILENAME);

        Intent benchmarkServiceIntent = new Intent();
        benchmarkServiceIntent.setComponent(new ComponentName(context, BenchmarkService.class));
        final boolean result = context.stopService(benchmarkServiceIntent);
        Logger.info("BenchmarkService stop result=" + result);
    }

    public static void endSession(Context context) {
        Logger.debugHere();
        FileUtils.writePackageFile(context, SESSION_STATE_FILENAME, STATE_STOPPED);
        FileUtils.deleteAppDataFile(context, SESSION_INCOMPLETE_FILENAME);
    }

    /**
     * @return true if there is a session running, false otherwise
     */
    static public boolean sessionRunning(Context context) {
        Logger.debugHere();
        // The state file is read on every call rather than cached.
        String state = FileUtils.readAppDataFile(context, SESSION_STATE_FILENAME);
        return STATE_STARTED.equals(state);
    }

    public static void saveIncompleteSession(Context c, BenchmarkSessionParcel session) {
        Logger.debugHere();
        // If serialisation fails, the error is logged and the saved file is left as it was.
        try {
            FileUtils.writePackageFile(c, SESSION_INCOMPLETE_FILENAME, session.toStorageObject().toString());
        } catch (JSONException e) {
            Logger.apiException(e);
        }
    }
}
