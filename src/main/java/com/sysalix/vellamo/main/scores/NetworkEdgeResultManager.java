/*
 * Keeps the newest and best ping, load and startup network results for each connection type in one
 * JSON tree. The tree is loaded from the app data file at construction and rewritten in full to
 * disk after every stored result. Each newLocal*Result call records the newest entry, replaces the
 * local best when betterThan wins, then either queues the result for upload or clears its
 * submission flag, depending on the shared setting. Uploads run one at a time through the inner
 * UploadWrapper, whose success callback pulls the next queued result. The connection type must be
 * set before any get or set call, because every lookup keys on its string form.
 */
package com.sysalix.vellamo.main.scores;

import android.content.Context;

import com.sysalix.skunkworks.utils.FileUtils;
import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.vellamo.R;
import com.sysalix.vellamo.main.IServerApiInterface;
import com.sysalix.vellamo.main.comm.IServerApiV3;
import com.sysalix.vellamo.shared.VellamoBuildConfig;
import com.sysalix.vellamo.shared.VellamoInfo;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages saving and loading Network Edge related results, grouped by the current
 * {@link NetworkEdgeResult.ConnectionType}, which needs to be set before reading or writing results.
 * <p/>
 * It saves data to the package file "networkedgeresults.json" upon being passed new
 * ping/load/start up results
 */
@SuppressWarnings({"unused"})
public class NetworkEdgeResultManager {

    // Keys inside each connection type's sub-object. Every category keeps a newest entry, a
    // best-local entry chosen by betterThan, and a best-known entry that is set only from outside
    // through the setBestKnown* methods.
    private static final String NEWEST_PING = "newestPing";
    private static final String BEST_LOCAL_PING = "bestLocalPing";
    private static final String BEST_KNOWN_PING = "bestKnownPing";

    private static final String NEWEST_LOAD = "newestLoad";
    private static final String BEST_LOCAL_LOAD = "bestLocalLoad";
    private static final String BEST_KNOWN_LOAD = "bestKnownLoad";

    private static final String NEWEST_STARTUP = "newestStartup";
    private static final String BEST_LOCAL_STARTUP = "bestLocalStartup";
    private static final String BEST_KNOWN_STARTUP = "bestKnownStartup";

    // Upload queue: results are appended at the end and removed from index 0, and a failed upload
    // appends its result again.
    private final ArrayList<NetworkEdgeResult> mSubmissionQueue;

    // Maps each ConnectionType's toString() value to an object of result keys and storage objects;
    // it is never null once construction finishes.
    private JSONObject mAllResults;

    private final IServerApiInterface mIMain;
    private final Context mContext;

    private final UploadWrapper mUploadWrapper;

    private NetworkEdgeResult.ConnectionType mConnectionType;

    private boolean mResultsShared;

    public NetworkEdgeResultManager(IServerApiInterface iMain, Context context) {
        mIMain = iMain;
        mContext = context;
        mSubmissionQueue = new ArrayList<>();
        mUploadWrapper = new UploadWrapper();


        String prevDataString = FileUtils.readAppDataFile(mContext, VellamoBuildConfig.APP_NETWORK_EDGE_RESULTS_FILENAME);

        if (prevDataString.length() > 2) { // length 2 means its all empty: "{}"
            // When parsing fails, loadJson leaves mAllResults null, so the check below starts an
            // empty tree after the user sees a passive warning.
            if (!loadJson(prevDataString)) {
                Logger.userMessagePassive(R.string.main_warn_reason_loading, mContext);
            }
        }
        if (mAllResults == null) {
            mAllResults = new JSONObject();
        }
    }

    public NetworkEdgeResult.ConnectionType getConnectionType() {
        return mConnectionType;
    }

    public void setConnectionType(NetworkEdgeResult.ConnectionType connectionType) {
        mConnectionType = connectionType;
    }

    public void setResultsShared(boolean resultsShared) {
        mResultsShared = resultsShared;
    }

    public NetworkEdgePingResult getNewestLocalPingResult() {
        return getPingResult(NEWEST_PING);
    }

    public NetworkEdgePingResult getBestLocalPingResult() {
        return getPingResult(BEST_LOCAL_PING);
    }

    // The newest entry is written first and the best is then read back, so betterThan receives the
    // stored best, or null when this connection type has none yet. Each setResult rewrites the
    // whole file, so one result can cause two disk writes.
    public void newLocalPingResult(NetworkEdgePingResult newResult) {
        setResult(NEWEST_PING, newResult);
        if (newResult.betterThan(getBestLocalPingResult())) {
            setResult(BEST_LOCAL_PING, newResult);
        }

        handleSubmissionStatus(newResult);
    }

    public NetworkEdgePingResult getBestKnownPingResult() {
        return getPingResult(BEST_KNOWN_PING);
    }

    public void setBestKnownPingResult(NetworkEdgePingResult newBest) {
        setResult(BEST_KNOWN_PING, newBest);
    }

    public NetworkEdgeLoadResult getNewestLocalLoadResult() {
        return getLoadResult(NEWEST_LOAD);
    }

    public NetworkEdgeLoadResult getBestLocalLoadResult() {
        return getLoadResult(BEST_LOCAL_LOAD);
    }

    public void newLocalLoadResult(NetworkEdgeLoadResult newResult) {
        setResult(NEWEST_LOAD, newResult);
        if (newResult.betterThan(getBestLocalLoadResult())) {
            setResult(BEST_LOCAL_LOAD, newResult);
        }
        handleSubmissionStatus(newResult);
    }

    public NetworkEdgeLoadResult getBestKnownLoadResult() {
        return getLoadResult(BEST_KNOWN_LOAD);
    }

    public void setBestKnownLoadResult(NetworkEdgeLoadResult newBest) {
        setResult(BEST_KNOWN_LOAD, newBest);
    }

    public NetworkEdgeStartupResult getNewestLocalStartupResult() {
        return getStartupResult(NEWEST_STARTUP);
    }

    public NetworkEdgeStartupResult getBestLocalStartupResult() {
        return getStartupResult(BEST_LOCAL_STARTUP);
    }

    public void newLocalStartupResult(NetworkEdgeStartupResult newResult) {
        setResult(NEWEST_STARTUP, newResult);
        if (newResult.betterThan(getBestLocalStartupResult())) {
            setResult(BEST_LOCAL_STARTUP, newResult);
        }
        handleSubmissionStatus(newResult);
    }

    public NetworkEdgeStartupResult getBestKnownStartupResult() {
        return getStartupResult(BEST_KNOWN_STARTUP);
    }

    public void setBestKnownStartupResult(NetworkEdgeStartupResult newBest) {
        setResult(BEST_KNOWN_STARTUP, newBest);
    }

    // With sharing on, the result joins the queue and is sent at once if no upload is running.
    // With sharing off, its needsSubmission flag is cleared, so sendSubmission drops it if it is
    // ever queued.
    private void handleSubmissionStatus(NetworkEdgeResult newResult) {
        Logger.debug("mResultsShared="+mResultsShared);
        if (mResultsShared) {
            mSubmissionQueue.add(newResult);
            sendSubmission();
        } else {
            newResult.setNeedsSubmission(false);
        }
    }

    // Returns null when the connection type has no sub-object, when the key is missing, or when
    // the result constructor throws JSONException, and callers read null as no stored result. A
    // null mConnectionType throws NullPointerException here instead.
    private NetworkEdgePingResult getPingResult(String resultName) {
        NetworkEdgePingResult result = null;

        try {
            JSONObject connectionResults = mAllResults.getJSONObject(mConnectionType.toString());
            result = new NetworkEdgePingResult(connectionResults.getJSONObject(resultName));
        } catch (JSONException ignored) {
        }
        return result;
    }

    private NetworkEdgeLoadResult getLoadResult(String resultName) {
        NetworkEdgeLoadResult result = null;

        try {
            JSONObject connectionResults = mAllResults.getJSONObject(mConnectionType.toString());
            result = new NetworkEdgeLoadResult(connectionResults.getJSONObject(resultName));
        } catch (JSONException ignored) {
        }
        return result;
    }

    private NetworkEdgeStartupResult getStartupResult(String resultName) {
        NetworkEdgeStartupResult result = null;

        try {
            JSONObject connectionResults = mAllResults.getJSONObject(mConnectionType.toString());
            result = new NetworkEdgeStartupResult(connectionResults.getJSONObject(resultName));
        } catch (JSONException ignored) {
        }
        return result;
    }

    // Creates the connection type's sub-object on first use and replaces any earlier entry under
    // resultName. On a JSONException nothing is written to disk.
    private void setResult(String resultName, NetworkEdgeResult newBest) {
        Logger.debugHere();
        try {
            JSONObject connectionResults = mAllResults.optJSONObject(mConnectionType.toString());
            if (connectionResults == null) {
                connectionResults = new JSONObject();
                mAllResults.put(mConnectionType.toString(), connectionResults);
            }
            connectionResults.put(resultName, newBest.toStorageObject());
        } catch (JSONException e) {
            Logger.apiException(e);
            return; // just don't write if something is weird
        }

        doStoreToDisk();
    }

    // Serializes the whole tree, not just the changed entry, and overwrites the package file; if
    // serialization fails, the file keeps its old content.
    public void doStoreToDisk() {
        Logger.debugHere();
        String jsonAllResults = getJsonResultsString();
        if (jsonAllResults != null) {
            FileUtils.writePackageFile(mContext, VellamoBuildConfig.APP_NETWORK_EDGE_RESULTS_FILENAME, jsonAllResults);
        } else {
            Logger.warn("Issues saving the results locally.");
        }
    }

    // The emptied tree is saved before queued uploads are dropped. An upload already in flight is
    // not cancelled, and its callbacks still run.
    public void clearLocalData() {
        mAllResults = new JSONObject();
        doStoreToDisk();
        mSubmissionQueue.clear();
    }

    // Takes at most one result per call, and only while no upload is in flight. A popped result
    // whose needsSubmission flag is false is dropped without moving on to the next item. Later
    // items are sent when onCallEndDone calls back into this method.
    public void sendSubmission() {
        if (!mSubmissionQueue.isEmpty() && !mUploadWrapper.mUploading) {
            NetworkEdgeResult newResult = mSubmissionQueue.remove(0);
            if (newResult.getNeedsSubmission()) {
                mUploadWrapper.uploadToServer(newResult);
            }
        }
    }

    public void resendSubmission(NetworkEdgeResult submission) {
        mSubmissionQueue.add(submission);
        sendSubmission();
    }

    private String getJsonResultsString() {
        String jsonString = null;

        try {
            jsonString = mAllResults.toString();
        } catch (Exception e) {
            Logger.apiException(e, "error creating json string");
        }
        return jsonString;
    }

    // Returns false and leaves mAllResults unchanged when the string is not a valid JSON object;
    // the logged error includes the raw string.
    private boolean loadJson(String savedJsonString) {
        boolean result = true;

        try {
            mAllResults = new JSONObject(savedJsonString);
        } catch (Exception e) {
            Logger.apiException(e, "error recreating scores from json data: " + savedJsonString);
            result = false;
        }

        return result;
    }

    // Tracks the single upload in flight: mUploading blocks a second upload, and mResult keeps the
    // result so the callbacks can clear its flag or queue it again.
    private class UploadWrapper implements IServerApiV3.ApiCallDelegate<IServerApiV3.SubmissionResponse> {
        private boolean mUploading = false;
        private NetworkEdgeResult mResult = null;

        /**
         * Returns false only when the submission object cannot be built; the result is then not
         * re-queued and mUploading stays false. A call made while an upload is running only logs
         * an error and still returns true.
         */
        @SuppressWarnings("ConstantConditions")
        public boolean uploadToServer(NetworkEdgeResult result) {
            JSONObject submissionObject;
            boolean ready_to_upload = true;

            if (mUploading) {
                Logger.apierror("upload called more than once");
            } else {
                submissionObject = ServerUplink.buildSubmissionObject(result, false);
                if (submissionObject == null) {
                    Logger.apierror("null submission object");
                    ready_to_upload = false;
                } else {
                    mUploading = true;
                    mResult = result;
                    mIMain.getServerApiInterface().apiSubmitCrowd(this, submissionObject);
                }
            }

            return ready_to_upload;
        }

        @Override
        public void onCallStarted() {
        }

        @Override
        public void onCallProgress(int progress) {
        }

        /**
         * Cancellation goes through the error path with error code 1, so the result returns to the
         * queue.
         */
        @Override
        public void onCallCancelled() {
            IServerApiV3.ResponseBase error_object = new IServerApiV3.ResponseBase();
            error_object.errorCode = 1;
            error_object.errorMessage = "canceled";
            onCallEndError(error_object);
        }

        /**
         * Clears the result's submission flag and frees the wrapper. A non-empty server-assigned
         * device id is adopted only when no persistent one exists yet. The next queued upload then
         * starts.
         */
        @Override
        public void onCallEndDone(IServerApiV3.SubmissionResponse response_object) {

            mResult.setNeedsSubmission(false);
            mUploading = false;

            if (VellamoInfo.PERSISTENT_DID == null) {
                // adopt the device id assigned by the server
                if (response_object.deviceIdV3 != null && ! response_object.deviceIdV3.isEmpty()) {
                    VellamoInfo.setServerSideDeviceId(mContext, response_object.deviceIdV3);
                }
            }

            sendSubmission();
        }

        /**
         * The user notice is posted to the activity's UI thread. The result is appended to the
         * queue again, but no upload starts here; it waits until a later new result or
         * resendSubmission calls sendSubmission.
         */
        @Override
        public void onCallEndError(IServerApiV3.ResponseBase error) {
            Logger.info("couldn't upload the submission (" + error.errorCode + ") because: " + error.errorMessage);

            NetworkEdgeResultManager.this.mIMain.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Logger.userMessagePassive(R.string.summary_submit_result_failed, mContext);
                }
            });

            mUploading = false;

            mSubmissionQueue.add(mResult);
        }
    }



}
