/*
 * Posts JSON requests to a configured server to submit results, submit crowd data, resolve chart
 * points, fetch scores, fetch crowd aggregates and fetch browser details. Each public api method
 * builds a URL from getServer plus a fixed path, wraps the request in an AsyncTask subclass,
 * starts it and returns it to the caller as an ApiFutureCall. On the background thread, each call
 * builds its JSON body, sends it through executePOST with a set number of tries, screens the reply
 * with checkForError and parses it with DataParsersV3, recording any failure as an error code on
 * the response object. ApiCallImpl then hands the outcome to the delegate on the main thread, at
 * most once per call.
 */
package com.sysalix.vellamo.main.comm;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Build;

import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.vellamo.R;
import com.sysalix.vellamo.shared.VChapterConfig;
import com.sysalix.vellamo.shared.VellamoBuildConfig;
import com.sysalix.vellamo.shared.VellamoInfo;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.zip.CRC32;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Applies to the executeOnExecutor and THREAD_POOL_EXECUTOR uses below, which need API 11; at
 * runtime they are guarded by ENABLE_THREAD_POOL_EXECUTOR.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ServerLink implements IServerApiV3 {

    /**
     * Submissions get two tries and the other queries one; apiSubmitCrowd overrides this with its
     * own count of 10.
     */
    private static final int DEFAULT_SUBMISSION_TRIES = 2;
    private static final int DEFAULT_COMM_TRIES = 1;
    private static final boolean DEFAULT_ENABLE_COMPRESSION = false;
    /**
     * Logging of every POST body follows the internal build flag, so it is on only in those
     * builds.
     */
    private static final boolean DUMP_POST_TO_LOG = VellamoBuildConfig.QUALCOMM_INTERNAL;
    private static final boolean DUMP_POST_TO_SDCARD = false;
    private static final String DUMP_POST_FILENAME = "vellamo-last-post.json";
    /**
     * Milliseconds; shrinkTimeouts applies both to each new HTTP client, giving 8 s to connect and
     * 10 s of socket inactivity while reading.
     */
    private static final int CONNECTION_TIMEOUT_CONNECT = 8 * 1000;
    private static final int CONNECTION_TIMEOUT_RECEIVE = 10 * 1000;
    /**
     * Stored on the response through setError: 1 cancelled, 2 request body could not be built, 3
     * no usable HTTP response after all tries, 4 empty or too-short body, 5 body did not parse
     * into the expected shape.
     */
    private static final int DATA_ERRORCODE_CANCEL = 1;
    private static final int DATA_ERRORCODE_QUERY = 2;
    private static final int DATA_ERRORCODE_COMM = 3;
    private static final int DATA_ERRORCODE_BADRESPONSE = 4;
    private static final int DATA_ERRORCODE_PARSING = 5;
    /**
     * Paths are appended to the server base, so a score submission goes to base +
     * "/api/v3/app/result".
     */
    private static final String SERVER_VERSIONED = "/api/v3";
    private static final String SERVER_U_API = SERVER_VERSIONED + "/app";
    private static final String SERVER_U_API_SUBMIT = SERVER_U_API + "/result";
    private static final String SERVER_U_API_CROWD = SERVER_U_API + "/crowd";
    private static final String SERVER_U_API_BROWSER = SERVER_U_API + "/browser";
    private static final String SERVER_U_API_PT_RESOLVE = SERVER_U_API + "/resolve";
    private static final String SERVER_U_API_PT_SCORE = SERVER_U_API + "/score";
    private static final String SERVER_U_IPT_DEVICE_SCORES = SERVER_U_API + "/top-scores-for-target";
    private static final String SERVER_U_IPT_CROWD_SCORES = SERVER_U_API + "/crowd-aggregate";

    private static final String SERVER_U_PRIVACY = SERVER_VERSIONED + "/transparency/privacy.html";

    private static final boolean DEBUG_SERVER_RESPONSE = false;

    /**
     * From SDK 11, AsyncTask.execute runs tasks one after another on a serial executor, so the
     * thread pool is used to let several calls run at the same time; below 11 plain execute is
     * used.
     */
    private static final boolean ENABLE_THREAD_POOL_EXECUTOR = Build.VERSION.SDK_INT >= 11;

    /**
     * Used for the server setting, the content resolver needed for gzip, and the localized error
     * messages.
     */
    private final Context mContext;

    /**
     * Unlike getServer, this always reads the server setting, including in builds where the
     * internal flag is off.
     */
    public static String getUrlPrivacy(Context context) {
        return VellamoInfo.getSettings_INT_Server(context) + SERVER_U_PRIVACY;
    }

    public ServerLink(Context context) {
        mContext = context;
    }

    @Override
    public ApiFutureCall<SubmissionResponse> apiSubmitScore(ApiCallDelegate<SubmissionResponse> delegate, JSONObject submissionObject) {
        return apiSubmitData(SERVER_U_API_SUBMIT, delegate, submissionObject);
    }

    /**
     * Called by apiSubmitScore; the three-argument constructor keeps DEFAULT_SUBMISSION_TRIES.
     */
    private ApiFutureCall<SubmissionResponse> apiSubmitData(String apiURL, ApiCallDelegate<SubmissionResponse> delegate, JSONObject submissionObject) {
        String server = getServer();
        // In internal builds, unless the setting allows all submissions, either of two fixed
        // server addresses is replaced by a third fixed address before the URL is built.
        if (VellamoBuildConfig.QUALCOMM_INTERNAL) {
            if (!VellamoInfo.getSettings_INT_AllSubmissionsOk(mContext)) {
                if (server.equals("http://server.example") || server.equals("http://server-live.example")) {
                    server = "http://server-test.example";
                }
            }
        }
        String url = server + apiURL;
        // The constructor serializes and prefixes the submission right away, on the calling
        // thread, before the task starts.
        ApiSubmitDataCall apiCall = new ApiSubmitDataCall(url, submissionObject, delegate);
        // The started task is also the returned future, so the caller can cancel it or block on
        // its result.
        if (ENABLE_THREAD_POOL_EXECUTOR) {
            apiCall.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); // SDK 11 and above
        } else {
            apiCall.execute(); // other SDK versions
        }
        return apiCall;
    }

    @Override
    public ApiFutureCall<SubmissionResponse> apiSubmitCrowd(ApiCallDelegate<SubmissionResponse> delegate, JSONObject submissionObject) {
        String server = getServer();
        String url = server + SERVER_U_API_CROWD;
        // Crowd submissions allow up to 10 tries instead of the default 2.
        ApiSubmitDataCall apiCall = new ApiSubmitDataCall(url, submissionObject, delegate, 10);
        if (ENABLE_THREAD_POOL_EXECUTOR) {
            apiCall.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); // SDK 11 and above
        } else {
            apiCall.execute(); // other SDK versions
        }
        return apiCall;
    }

    @Override
    public ApiFutureCall<ResolvedPoints> apiResolvePoints(ApiCallDelegate<ResolvedPoints> delegate, ArrayList<VChapterConfig> vchapterConfigs, int rows) {
        String server = getServer();
        String url = server + SERVER_U_API_PT_RESOLVE;
        // rows is passed unchanged to the request builder.
        ApiResolvePointsCall apiCall = new ApiResolvePointsCall(url, vchapterConfigs, rows, delegate);
        if (ENABLE_THREAD_POOL_EXECUTOR) {
            apiCall.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); // SDK 11 and above
        } else {
            apiCall.execute(); // other SDK versions
        }
        return apiCall;
    }

    @Override
    public ApiFutureCall<ResolvedScores> apiScorePoints(ApiCallDelegate<ResolvedScores> delegate, ArrayList<DataPoint> points) {
        String server = getServer();
        String url = server + SERVER_U_API_PT_SCORE;
        ApiScorePointsCall apiCall = new ApiScorePointsCall(url, points, delegate);
        if (ENABLE_THREAD_POOL_EXECUTOR) {
            apiCall.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); // SDK 11 and above
        } else {
            apiCall.execute(); // other SDK versions
        }
        return apiCall;
    }

    @Override
    public ApiFutureCall<ResolvedScores> apiDevicePoints(ApiCallDelegate<ResolvedScores> delegate, QueryPoints points) {
        String server = getServer();
        String url = server + SERVER_U_IPT_DEVICE_SCORES;
        ApiDevicePointsCall apiCall = new ApiDevicePointsCall(url, points, delegate);
        if (ENABLE_THREAD_POOL_EXECUTOR) {
            apiCall.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); // SDK 11 and above
        } else {
            apiCall.execute(); // other SDK versions
        }
        return apiCall;
    }

    @Override
    public ApiFutureCall<ResolvedBrowsersInfo> apiBrowsersInfo(ApiCallDelegate<ResolvedBrowsersInfo> delegate, ArrayList<VChapterConfig> chapterConfigs) {
        String server = getServer();
        String url = server + SERVER_U_API_BROWSER;
        ApiBrowsersInfoCall apiCall = new ApiBrowsersInfoCall(url, chapterConfigs, delegate);
        if (ENABLE_THREAD_POOL_EXECUTOR) {
            apiCall.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); // SDK 11 and above
        } else {
            apiCall.execute(); // other SDK versions
        }
        return apiCall;
    }

    @Override
    public ApiFutureCall<CrowdResults> apiCrowdResults(ApiCallDelegate<CrowdResults> delegate, CrowdQuery query) {
        String server = getServer();
        String url = server + SERVER_U_IPT_CROWD_SCORES;
        ApiCrowdResultsCall apiCall = new ApiCrowdResultsCall(url, query, delegate);
        if (ENABLE_THREAD_POOL_EXECUTOR) {
            apiCall.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); // SDK 11 and above
        } else {
            apiCall.execute(); // other SDK versions
        }
        return apiCall;
    }

    private String getServer() {
        // Internal builds read the configured server setting; every other build uses one fixed
        // address.
        String server = VellamoBuildConfig.QUALCOMM_INTERNAL ? VellamoInfo.getSettings_INT_Server(mContext) : "http://server.example";
        return server;
    }

    /**
     * Bridges AsyncTask callbacks to ApiCallDelegate. mDelegate is cleared after the first final
     * callback, so the delegate hears at most one of cancelled, error or done.
     */
    public abstract class ApiCallImpl<R> extends AsyncTask<Void, Integer, R> implements ApiFutureCall<R> {

        private ApiCallDelegate<R> mDelegate;

        public ApiCallImpl(ApiCallDelegate<R> delegate) {
            // A null delegate is reported through apiAssert; the null checks in the callbacks
            // still guard against it.
            Logger.apiAssert(delegate != null, "we need the delegate");
            mDelegate = delegate;
        }

        @Override
        public R getResultAndWaitAsMuchAsNecessary() {
            R results = null;
            try {
                results = super.get();
            } catch (InterruptedException _e) {
                Logger.apierror("ApiCall was already interrupted");
            } catch (ExecutionException _e) {
                Logger.apiException(_e, _e.getMessage());
            } catch (CancellationException _e) {
                Logger.apierror("ApiCall was cancelled");
            }
            return results;
        }

        @Override
        public void cancel() {
            // Called directly so the delegate hears of the cancellation at once; when AsyncTask
            // later invokes onCancelled itself, mDelegate is already null and no second notice is
            // sent. cancel(false) does not interrupt a running request, and the retry loop only
            // stops at its next isCancelled check.
            onCancelled();
            super.cancel(false);
        }

        @Override
        protected final void onPreExecute() {
            // A call cancelled before it starts running never reports having started.
            if (mDelegate != null && !isCancelled()) {
                mDelegate.onCallStarted();
            }
        }

        @Override
        protected final void onCancelled() {
            if (mDelegate != null) {
                mDelegate.onCallCancelled();
                mDelegate = null;
            }
        }

        @Override
        protected final void onPostExecute(R results) {
            // The isCancelled check keeps the result of a cancelled task from reaching the
            // delegate, even if the background work finished.
            if (mDelegate != null && !isCancelled()) {
                // A null result becomes a synthetic error with code -1 so the delegate still gets
                // a final callback.
                if (results == null) {
                    Logger.apierror("shouldn't return null from a subclass of ApiCallImpl.doInBackground");
                    ResponseBase errorReturn = new ResponseBase();
                    errorReturn.errorCode = -1;
                    errorReturn.errorMessage = "unknown";
                    mDelegate.onCallEndError(errorReturn);
                } else if (results instanceof ResponseBase && ((ResponseBase) results).hasError) {
                    mDelegate.onCallEndError((ResponseBase) results);
                } else {
                    mDelegate.onCallEndDone(results);
                }
                mDelegate = null;
            }
        }
    };

    public class ApiSubmitDataCall extends ApiCommImplBase<SubmissionResponse> {

        /**
         * Stays at 2 unless the four-argument constructor overrides it.
         */
        private int mTries = DEFAULT_SUBMISSION_TRIES;

        private final String mPostUrl;
        private final String mPostContent;

        public ApiSubmitDataCall(String postUrl, JSONObject submissionObject, ApiCallDelegate<SubmissionResponse> delegate) {
            super(delegate);
            mPostUrl = postUrl;
            // The serialized submission is checksummed with CRC32 and six of its hex digits become
            // a "git-id" field. The hex value is padded with seven zeros and the substring ends
            // one character before the last. For a value of 0x1a2b3c4d the padded string
            // "00000001a2b3c4d" has length 15, so substring(8, 14) gives "a2b3c4".
            String content = submissionObject.toString();
            CRC32 crc32 = new CRC32();
            crc32.update(content.getBytes());
            String crc32Str = "0000000" + Long.toHexString(crc32.getValue());
            final int crc32StrLen = crc32Str.length();
            // content.substring(1) drops the opening brace of the serialized object, so the new
            // field becomes its first member.
            mPostContent = "{\"git-id\":\"" + //
                    crc32Str.substring(crc32StrLen - 7, crc32StrLen - 1) + //
                    "\"," + content.substring(1);
            Logger.debug(mPostContent);
        }

        public ApiSubmitDataCall(String postUrl, JSONObject submissionObject, ApiCallDelegate<SubmissionResponse> delegate, int tries) {
            this(postUrl, submissionObject, delegate);
            mTries = tries;
        }

        @Override
        protected SubmissionResponse doInBackground(Void... _ignored) {
            SubmissionResponse commReturn = new SubmissionResponse();

            // Compression is always off for submissions, whatever DEFAULT_ENABLE_COMPRESSION says.
            CommData commData = executePOST(mPostUrl, mPostContent, mTries, false);
            if (!checkForError(commData, commReturn)) {
                boolean error = false;
                try {
                    // nextValue accepts any JSON value, so a reply that is not an object is
                    // flagged as an error below instead of failing a cast.
                    JSONTokener jsTokener = new JSONTokener(commData.responseContent);
                    Object _jsonObj = jsTokener.nextValue();
                    if (_jsonObj != null && _jsonObj instanceof JSONObject) {
                        JSONObject rootObject = (JSONObject) _jsonObj;
                        // The device id is optional, is accepted under either spelling, and is
                        // left empty when neither key is present.
                        commReturn.deviceIdV3 = "";
                        if (rootObject.has("device_id")) {
                            commReturn.deviceIdV3 = rootObject.getString("device_id");
                        } else if (rootObject.has("device-id")) {
                            commReturn.deviceIdV3 = rootObject.getString("device-id");
                        }
                        // The submission id is required: if neither key exists, getString throws
                        // JSONException, which is caught below as a parsing error.
                        commReturn.submissionIdV3 = rootObject.getString(rootObject.has("submission_id") ? "submission_id" : "submission-id");

                        if (commReturn.deviceIdV3 == null || commReturn.submissionIdV3 == null) {
                            error = true;
                        }
                    } else {
                        error = true;
                    }
                } catch (JSONException e) {
                    error = true;
                    Logger.apiException(e, "error parsing response. assuming unsubmitted.");
                }

                // Only a reply that passed checkForError reaches here, so code 5 never overwrites
                // a communication error that was already recorded.
                if (error) {
                    Logger.apierror("error parsing the JSON response (" + commData.responseContent + ")");
                    commReturn.setError(DATA_ERRORCODE_PARSING, "Invalid Server Communication");
                }
            }

            return commReturn;
        }
    }

    private class ApiResolvePointsCall extends ApiCommImplBase<ResolvedPoints> {

        private final ArrayList<VChapterConfig> mVchapterConfigs;
        private final String mPostUrl;
        private final int mRows;

        public ApiResolvePointsCall(String postUrl, ArrayList<VChapterConfig> vchapterConfigs, int rows, ApiCallDelegate<ResolvedPoints> delegate) {
            super(delegate);
            mPostUrl = postUrl;
            mVchapterConfigs = vchapterConfigs;
            mRows = rows;
        }

        @Override
        protected ResolvedPoints doInBackground(Void... _ignored) {
            ResolvedPoints commReturn = new ResolvedPoints();
            // The requested configs are attached before the request, so the delegate gets them
            // back even when the call ends in an error.
            commReturn.chapterConfigs = mVchapterConfigs;

            String postContent = null;
            try {
                // If the request body cannot be built, the call ends with code 2 and no network
                // traffic.
                postContent = DataParsersV3.buildResolveJsonObject(mVchapterConfigs, mRows).toString();
            } catch (JSONException e) {
                commReturn.setError(DATA_ERRORCODE_QUERY, "Issue asking for scores");
                return commReturn;
            }

            CommData commData = executePOST(mPostUrl, postContent, DEFAULT_COMM_TRIES, DEFAULT_ENABLE_COMPRESSION);
            if (!checkForError(commData, commReturn)) {
                DataParsersV3.parseResolvedObject(commData.responseContent, commReturn);
                // The parser fills commReturn in place; if it left points null, the reply counts
                // as a parsing failure.
                if (commReturn.points == null) {
                    commReturn.setError(DATA_ERRORCODE_PARSING, "Invalid Server Communication");
                }
            }
            return commReturn;
        }
    }

    private class ApiScorePointsCall extends ApiCommImplBase<ResolvedScores> {

        private final ArrayList<DataPoint> mPoints;
        private final String mPostUrl;

        public ApiScorePointsCall(String postUrl, ArrayList<DataPoint> points, ApiCallDelegate<ResolvedScores> delegate) {
            super(delegate);
            mPostUrl = postUrl;
            mPoints = points;
        }

        @Override
        protected ResolvedScores doInBackground(Void... _ignored) {
            ResolvedScores commReturn = new ResolvedScores();

            String postContent = null;
            try {
                postContent = DataParsersV3.buildScoreJsonObject(mPoints).toString();
            } catch (JSONException e) {
                commReturn.setError(DATA_ERRORCODE_QUERY, "Issue asking for scores");
                return commReturn;
            }

            CommData commData = executePOST(mPostUrl, postContent, DEFAULT_COMM_TRIES, DEFAULT_ENABLE_COMPRESSION);
            if (!checkForError(commData, commReturn)) {
                // A null from parseScores means the reply could not be parsed into scores, which
                // is reported as code 5.
                commReturn.scores = DataParsersV3.parseScores(commData.responseContent);
                if (commReturn.scores == null) {
                    commReturn.setError(DATA_ERRORCODE_PARSING, "Invalid Server Communication");
                }
            }
            return commReturn;
        }
    }

    private class ApiDevicePointsCall extends ApiCommImplBase<ResolvedScores> {

        private final QueryPoints mPoints;
        private final String mPostUrl;

        public ApiDevicePointsCall(String postUrl, QueryPoints points, ApiCallDelegate<ResolvedScores> delegate) {
            super(delegate);
            mPostUrl = postUrl;
            mPoints = points;
        }

        @Override
        protected ResolvedScores doInBackground(Void... _ignored) {
            ResolvedScores commReturn = new ResolvedScores();

            String postContent = null;
            try {
                // buildScoreJsonObject is called here with a QueryPoints, and the reply is parsed
                // and checked the same way as in ApiScorePointsCall.
                postContent = DataParsersV3.buildScoreJsonObject(mPoints).toString();
            } catch (JSONException e) {
                commReturn.setError(DATA_ERRORCODE_QUERY, "Issue asking for scores");
                return commReturn;
            }

            CommData commData = executePOST(mPostUrl, postContent, DEFAULT_COMM_TRIES, DEFAULT_ENABLE_COMPRESSION);
            if (!checkForError(commData, commReturn)) {
                commReturn.scores = DataParsersV3.parseScores(commData.responseContent);
                if (commReturn.scores == null) {
                    commReturn.setError(DATA_ERRORCODE_PARSING, "Invalid Server Communication");
                }
            }
            return commReturn;
        }
    }

    private class ApiCrowdResultsCall extends ApiCommImplBase<CrowdResults> {

        private final CrowdQuery mQuery;
        private final String mPostUrl;

        public ApiCrowdResultsCall(String postUrl, CrowdQuery query, ApiCallDelegate<CrowdResults> delegate) {
            super(delegate);
            mPostUrl = postUrl;
            mQuery = query;
        }

        @Override
        protected CrowdResults doInBackground(Void... _ignored) {
            CrowdResults commReturn = new CrowdResults();

            String postContent = null;
            try {
                postContent = DataParsersV3.buildCrowdQueryJsonObject(mQuery).toString();
            } catch (JSONException e) {
                commReturn.setError(DATA_ERRORCODE_QUERY, "Issue asking for scores");
                return commReturn;
            }

            CommData commData = executePOST(mPostUrl, postContent, DEFAULT_COMM_TRIES, DEFAULT_ENABLE_COMPRESSION);
            if (!checkForError(commData, commReturn)) {
                // A null map from the parser is reported as a parsing failure with code 5.
                commReturn.resultsByTypeByAggregation = DataParsersV3.parseCrowdResults(commData.responseContent);
                if (commReturn.resultsByTypeByAggregation == null) {
                    commReturn.setError(DATA_ERRORCODE_PARSING, "Invalid Server Communication");
                }
            }
            return commReturn;
        }
    }

    private class ApiBrowsersInfoCall extends ApiCommImplBase<ResolvedBrowsersInfo> {

        private final ArrayList<VChapterConfig> mChapterConfigs;
        private final String mPostUrl;

        public ApiBrowsersInfoCall(String postUrl, ArrayList<VChapterConfig> chapterConfigs, ApiCallDelegate<ResolvedBrowsersInfo> delegate) {
            super(delegate);
            mPostUrl = postUrl;
            mChapterConfigs = chapterConfigs;
        }

        @Override
        protected ResolvedBrowsersInfo doInBackground(Void... _ignored) {
            ResolvedBrowsersInfo commReturn = new ResolvedBrowsersInfo();

            String postContent = null;
            try {
                postContent = DataParsersV3.buildBrowsersInfoQueryJsonObject(mChapterConfigs).toString();
            } catch (JSONException e) {
                commReturn.setError(DATA_ERRORCODE_QUERY, "Issue asking for scores");
                return commReturn;
            }

            CommData commData = executePOST(mPostUrl, postContent, DEFAULT_COMM_TRIES, DEFAULT_ENABLE_COMPRESSION);
            if (!checkForError(commData, commReturn)) {
                // The parser gets the requested configs to key its map; browsersDetails is only
                // set when parsing succeeds.
                HashMap<VChapterConfig, BrowserDetails> res = DataParsersV3.parseBrowsersDetails(commData.responseContent, mChapterConfigs);
                if (res == null) {
                    commReturn.setError(DATA_ERRORCODE_PARSING, "Invalid Server Communication");
                } else {
                    commReturn.browsersDetails = res;
                }
            }
            return commReturn;
        }
    }

    /**
     * Adds the HTTP POST with retries and the error mapping. Subclasses call executePOST and then
     * checkForError from doInBackground, on the background thread.
     */
    private abstract class ApiCommImplBase<R> extends ApiCallImpl<R> {

        /**
         * Both 200 and 202 count as success; 504 ends the retry loop early.
         */
        private static final int HTTP_CODE_ACCEPTED = 202;
        private static final int HTTP_CODE_OK = 200;
        private static final int HTTP_CODE_GATEWAY_TIMEOUT = 504;

        public ApiCommImplBase(ApiCallDelegate<R> delegate) {
            super(delegate);
        }

        /**
         * The values from publishProgress are the tries left; they are not shown anywhere.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            // nothing to do for now
        }

        /**
         * Attaches the body to a POST request, gzip-compressed if asked and possible, otherwise as
         * a plain string. It then runs the retry loop; if no body can be attached, it returns a
         * code 2 CommData without connecting.
         */
        CommData executePOST(String postUrl, String postContent, int tries, boolean enableCompression) {
            boolean loaded = false;

            if (DUMP_POST_TO_LOG) {
                Logger.info("Posting to '" + postUrl + "' the following:\n" + postContent);
            }

            Logger.debug("postUrl=" + postUrl);
            HttpPost request = new HttpPost(postUrl);

            // getCompressedEntity only compresses when the content is at least getMinGzipSize
            // bytes, so the gzip header is set under the same condition. An IOException leaves
            // loaded false and falls through to the plain entity.
            if (enableCompression) {
                byte[] contentArr = null;
                try {
                    contentArr = postContent.getBytes("UTF-8");
                } catch (UnsupportedEncodingException _e) {
                    Logger.wtf("can't set entity from string.");
                    return new CommData(DATA_ERRORCODE_QUERY, "Issues creating the query");
                }
                try {
                    ContentResolver cr = mContext.getContentResolver();
                    HttpEntity compressed = AndroidHttpClient.getCompressedEntity(contentArr, cr);
                    request.setEntity(compressed);
                    if (contentArr.length >= AndroidHttpClient.getMinGzipSize(cr)) {
                        request.setHeader("Content-Encoding", "gzip");
                    }
                    loaded = true;
                } catch (IOException _e) {
                    Logger.apierror("error in gzip compression. falling back to plain.");
                }
            }

            // The plain string entity is used when compression is off or has failed.
            if (!loaded) {
                try {
                    request.setEntity(new StringEntity(postContent));
                    loaded = true;
                } catch (UnsupportedEncodingException _e) {
                    loaded = false;
                }
            }

            if (loaded) {
                return performConnectionAndReadServerResponse(tries, request);
            } else {
                Logger.wtf("can't set entity from string.");
                return new CommData(DATA_ERRORCODE_QUERY, "Issues creating the query");
            }
        }

        /**
         * Returns true when an error was copied into commReturn, either the transport error from
         * commData or code 4 for a missing body. A body of fewer than 2 characters is rejected,
         * since "{}" is the shortest JSON object.
         */
        boolean checkForError(CommData commData, ResponseBase commReturn) {
            boolean hasError = true;
            if (commData.hasError) {
                commReturn.setError(commData.errorCode, commData.errorMessage);
            } else if (commData.responseContent == null || commData.responseContent.length() < 2) {
                commReturn.setError(DATA_ERRORCODE_BADRESPONSE, "Invalid Server Response");
            } else {
                hasError = false;
            }
            return hasError;
        }

        private CommData performConnectionAndReadServerResponse(int tries, HttpUriRequest httpUriRequest) {

            // After the loop, these counters are compared with tries to choose the error message.
            int hostResolutionsIssues = 0, connectionTimeoutIssues = 0;
            CommData retValue = null;

            // A new client is created for every call and closed on both the success path and the
            // fall-through path below.
            AndroidHttpClient httpClient = AndroidHttpClient.newInstance("Android");
            shrinkTimeouts(httpClient);

            // The host is only used in the failure log message.
            final String host = httpUriRequest.getURI().getHost();

            // The same request object is reused for every try, and cancellation is checked before
            // each one.
            for (int i = 0; i < tries && !isCancelled(); i++) {

                HttpResponse response = null;
                try {
                    response = httpClient.execute(httpUriRequest);
                } catch (ConnectTimeoutException _e) {
                    connectionTimeoutIssues++;
                    continue;
                } catch (SocketTimeoutException _e) {
                    Logger.apiException(_e);
                    continue;
                } catch (UnknownHostException _e) {
                    // A failed host lookup waits 2 s before the next try when more than one try is
                    // allowed.
                    hostResolutionsIssues++;
                    if (tries > 1) {
                        try {
                            Thread.sleep(2000);
                        } catch (Exception _e2) {
                            // ignore
                        }
                    }
                    continue;
                } catch (Exception _e) {
                    Logger.apiException(_e);
                    continue;
                }

                // The body is read before the status is checked, so it can be logged when the
                // status is an error.
                StatusLine status = response.getStatusLine();
                String content = null;
                try {
                    content = EntityUtils.toString(response.getEntity());
                } catch (Exception _e) {
                    Logger.warn("can't read the response from the server: " + _e.getMessage());
                    continue;
                }

                // consume content of the entity
                try {
                    // Releases the entity's stream so the connection can be reused; a failure here
                    // is only logged.
                    response.getEntity().consumeContent();
                } catch (IOException _ioe) {
                    Logger.debug("Failed: response.getEntity().consumeContent()");
                }

                int statusCode = status.getStatusCode();
                // A response is accepted only with status 200 or 202 and a readable body; anything
                // else uses up this try.
                if ((statusCode != HTTP_CODE_ACCEPTED && statusCode != HTTP_CODE_OK) || content == null) {
                    Logger.info("server responded with an error: " + status.getReasonPhrase() + " (" + statusCode + ")");

                    // a gateway timeout stops the retries
                    if (statusCode == HTTP_CODE_GATEWAY_TIMEOUT) {
                        Logger.apierror("gateway timeout");
                        break;
                    } else {
                        Logger.apierror("the content of the response was: " + content);

                        // report the number of tries left
                        publishProgress(tries - i - 1);
                    }
                    continue;
                }

                // On success the client is closed here, because this return skips the close after
                // the loop.
                retValue = new CommData(content);

                httpClient.close();
                httpClient = null;

                return retValue;
            }

            // we fall through in case of errors or if we tried it for the max
            // number of times
            httpClient.close();
            // Cancellation takes precedence over the failure counters, giving code 1 instead of
            // code 3.
            if (isCancelled()) {
                retValue = new CommData(DATA_ERRORCODE_CANCEL, "canceled");
            } else {
                String errMsg = null;
                // A specific message is chosen only when every try failed the same way. With tries
                // = 2, one host failure and one connect timeout match neither counter, so the
                // general communication message is used. The try-later text is appended in every
                // case.
                if (hostResolutionsIssues == tries) {
                    errMsg = mContext.getString(com.sysalix.vellamo.R.string.submission_error_host);
                } else if (connectionTimeoutIssues == tries) {
                    errMsg = mContext.getString(com.sysalix.vellamo.R.string.submission_error_connection);
                } else {
                    errMsg = mContext.getString(com.sysalix.vellamo.R.string.submission_error_communication);
                }
                errMsg += mContext.getString(com.sysalix.vellamo.R.string.submission_error_try_later);
                Logger.info("Tried for " + tries + " times but the connection was unsuccessful (" + host + ", {" + hostResolutionsIssues + ", " + connectionTimeoutIssues + "}/" + tries + "): " + errMsg);
                retValue = new CommData(DATA_ERRORCODE_COMM, errMsg);
            }

            return retValue;
        }

        /**
         * Applied to each new client before its first request.
         */
        private void shrinkTimeouts(AndroidHttpClient httpClient) {
            HttpParams params = httpClient.getParams();
            HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT_CONNECT);
            HttpConnectionParams.setSoTimeout(params, CONNECTION_TIMEOUT_RECEIVE);
        }
    }

    /**
     * Carries the outcome of executePOST from the network code to checkForError. The first
     * constructor sets only responseContent, and the second sets only the error fields with
     * responseContent null.
     */
    private static class CommData {
        public final boolean hasError;
        public final int errorCode;
        public String errorMessage;
        public final String responseContent;

        public CommData(String _responseContent) {
            hasError = false;
            errorCode = 0;
            errorMessage = null;
            responseContent = _responseContent;
        }

        public CommData(int _errorCode, String _errorMessage) {
            hasError = true;
            errorCode = _errorCode;
            errorMessage = _errorMessage;
            responseContent = null;
        }
    }
}
