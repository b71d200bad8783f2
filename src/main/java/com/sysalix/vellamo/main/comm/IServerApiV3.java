package com.sysalix.vellamo.main.comm;

import com.sysalix.vellamo.main.scores.ChapterScore;
import com.sysalix.vellamo.shared.VChapter;
import com.sysalix.vellamo.shared.VChapterConfig;
import com.sysalix.vellamo.shared.VTargetAttributes;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public interface IServerApiV3 {

    /**
     * A data point is uniquely identified by a targetKey or an 'opaque'
     * submission id
     */
    static class DataPoint {
        public String submissionId;
        public String targetKey;
        public VChapterConfig vchapterConfig;
        public VTargetAttributes targetAttributes;
    }
    /**
     * A score is built from a data point and then its score
     */
    static class ScorePoint {
        public DataPoint dataPoint;
        public ChapterScore chapterScore;
    }

    /**
     * selfPoints stays null when the reply has no "self_points"; points null means the parse
     * failed.
     */
    static class ResolvedPoints extends ResponseBase {
        public ArrayList<DataPoint> selfPoints;
        public ArrayList<DataPoint> points;
        public ArrayList<VChapterConfig> chapterConfigs;
    }

    static class ResolvedScores extends ResponseBase {
        public ArrayList<ScorePoint> scores;
    }

    static class ResolvedBrowsersInfo extends ResponseBase {
        public HashMap<VChapterConfig, BrowserDetails> browsersDetails;
    }
    /**
     * prettyName is null when the server reports none; isSupported is true only for "1".
     */
    static class BrowserDetails {
        public String pkg;
        public String prettyName;
        public boolean isSupported;
        public String installUrl;
        /**
         * Kept as the raw string from the server, unparsed.
         */
        public String black_listed_versions;
    }

    static class ChapterQuery {
        public VChapter vchapter;
        /**
         * Sent to the server as the "limit" for this chapter.
         */
        public int maxScoresToBeReturned;
    }

    static class QueryPoints {
        public ArrayList<ChapterQuery> chapterQueries;
        public ArrayList<VChapterConfig> localBrowsers;
        public VTargetAttributes targetAttributes;
    }

    static class SubmissionResponse extends ResponseBase {
        public String submissionIdV3;
        public String deviceIdV3;
    }

    static class CrowdResults extends ResponseBase {
        /**
         * A nested dictionary which returns the aggregated data for a given
         * type and aggregation function
         */
        public HashMap<String, HashMap<String, JSONObject>> resultsByTypeByAggregation;
    }

    static class CrowdQuery {
        /** filters by minimum Client code */
        public int minimumClientCode;
        /** filters by types */
        public ArrayList<String> types;
        /** filters by aggregation. */
        public ArrayList<String> aggregations;
        /** filters by target attributes (TODO) */
        public VTargetAttributes targetAttributes;
    }

    /**
     * hasError and errorCode change only through setError, which records the response code with
     * the message.
     */
    static class ResponseBase {
        public boolean hasError = false;
        public int errorCode = 0;
        public String errorMessage;
        void setError(int responseCode, String errorMessage) {
            this.hasError = true;
            this.errorCode = responseCode;
            this.errorMessage = errorMessage;
        }
    }

    /**
     * Asynchronous results for a api call.
     *
     * @param <R> the class for the results that should be returned
     */
    static interface ApiFutureCall<R> {
        boolean isCancelled();

        void cancel();

        /**
         * May block until the call ends; what it returns after cancel depends on the
         * implementation.
         */
        R getResultAndWaitAsMuchAsNecessary();
    }

    /**
     * Delegate for async api calls
     */
    static interface ApiCallDelegate<R> {
        /**
         * Called when the api call has started.
         */
        void onCallStarted();

        /**
         * Called to notify the progress or status of the api call.
         */
        void onCallProgress(int progress);

        /**
         * Called when the api call has ended without exceptions, i.e.
         * completely successful
         *
         * @param results the object with the results of the call
         */
        void onCallEndDone(R results);

        /**
         * Called when the api call has ended with a detectable
         * (not logical) error. Implementers can use {@link ResponseBase#errorMessage}
         * for diagnostics.
         *
         * @param errors the object with the results of the call containing the
         *               error information
         */
        void onCallEndError(ResponseBase errors);

        /**
         * Called when the api call has ended with a asynchronous
         * cancellation. Only cancelled calls will end up on this callback.
         */
        void onCallCancelled();
    }

    /**
     * rows is passed as the size hint of the resolve request.
     */
    ApiFutureCall<ResolvedPoints> apiResolvePoints(
            ApiCallDelegate<ResolvedPoints> delegate,
            ArrayList<VChapterConfig> chapterConfigs, int rows);

    ApiFutureCall<ResolvedScores> apiScorePoints(
            ApiCallDelegate<ResolvedScores> delegate,
            ArrayList<DataPoint> dataPoints);

    ApiFutureCall<SubmissionResponse> apiSubmitScore(
            ApiCallDelegate<SubmissionResponse> delegate, JSONObject submission);

    ApiFutureCall<CrowdResults> apiCrowdResults(
            ApiCallDelegate<CrowdResults> delegate, CrowdQuery query);

    ApiFutureCall<SubmissionResponse> apiSubmitCrowd(
            ApiCallDelegate<SubmissionResponse> delegate, JSONObject submission);

    ApiFutureCall<ResolvedBrowsersInfo> apiBrowsersInfo(
            ApiCallDelegate<ResolvedBrowsersInfo> delegate,
            ArrayList<VChapterConfig> chapterConfigs);


    /**
     * Reuses ResolvedScores, so device points are parsed like scored points.
     */
    ApiFutureCall<ResolvedScores> apiDevicePoints(
            ApiCallDelegate<ResolvedScores> delegate, QueryPoints queryPoints);

}
