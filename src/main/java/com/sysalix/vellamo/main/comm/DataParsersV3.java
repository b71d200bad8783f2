/*
 * Converts between the V3 server API types and JSON: it builds request bodies for resolving
 * points, scoring points, crowd queries and browser info, and parses the matching responses into
 * DataPoint, ScorePoint, BrowserDetails and nested maps. The resolve, score and crowd requests
 * start with a target_conf object describing the device, rebuilt on every call. The browser-info
 * request has no target_conf. The public parsers catch any exception, log it through
 * Logger.apiException and report failure by returning null or setting data.points to null, so
 * callers must null-check. The paired helpers parsePoint and buildJPoint require each point to
 * carry a submission_id or a target_key.
 */
package com.sysalix.vellamo.main.comm;

import com.sysalix.skunkworks.utils.AndroidTargetInfo;
import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.vellamo.main.comm.IServerApiV3.BrowserDetails;
import com.sysalix.vellamo.main.comm.IServerApiV3.ChapterQuery;
import com.sysalix.vellamo.main.comm.IServerApiV3.CrowdQuery;
import com.sysalix.vellamo.main.comm.IServerApiV3.DataPoint;
import com.sysalix.vellamo.main.comm.IServerApiV3.QueryPoints;
import com.sysalix.vellamo.main.comm.IServerApiV3.ResolvedPoints;
import com.sysalix.vellamo.main.comm.IServerApiV3.ScorePoint;
import com.sysalix.vellamo.main.scores.ChapterScore;
import com.sysalix.vellamo.shared.VChapter;
import com.sysalix.vellamo.shared.VChapterConfig;
import com.sysalix.vellamo.shared.VTargetAttributes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataParsersV3 {

    public static final String KEY_POINT_SUBMISSION_ID = "submission_id";
    private static final String KEY_POINT_TARGET_KEY = "target_key";
    public static final String KEY_SCORE_COMPLETE = "complete";
    public static final String KEY_SCORE_NUMERIC = "score";
    private static final String KEY_PACKAGE_NAMES = "pkgs";
    private static final String KEY_PACKAGE_NAME = "pkg";
    private static final String KEY_PRETTYNAME = "description";
    private static final String KEY_INSTALL_URL = "install_url";
    private static final String KEY_BL_VERSIONS = "black_listed_versions";
    private static final String KEY_SUPPORTED = "supported";
    /**
     * A description equal to this value is treated like a missing description, and
     * parseBrowsersDetails stores a null prettyName for it.
     */
    private static final String VALUE_NOT_FOUND = "not found";
    public static final String KEY_TARGET_ATTRIBUTES = "target_attributes";

    private static final String KEY_QUERY_POINTS = "points";
    private static final String KEY_TARGET_CONF = "target_conf";

    private static final String KEY_QUERY = "query";
    private static final String KEY_QUERY_CHAPTERS = "chapters";
    private static final String KEY_HINTS = "hints";
    private static final String KEY_CHAPTER_NAME = "chapter_name";
    private static final String KEY_LIMIT = "limit";
    private static final String KEY_LOCAL = "local";

    // for crowd queries
    private static final String KEY_CLIENT_CODE = "client_code";
    /**
     * Unlike client_code, which is a fixed constant, this value comes from the caller's
     * CrowdQuery.
     */
    private static final String KEY_MIN_CLIENT_CODE = "min_client_code";
    private static final String KEY_TYPES = "types";
    private static final String KEY_AGGREGATIONS = "aggregations";

    /**
     * Fills the caller's object in place instead of returning one. "self_points" is optional, but
     * "points" is required. If parsing fails after self_points was read, data.selfPoints keeps its
     * new value while data.points becomes null. A single point without an id or a valid chapter
     * config fails the whole response.
     */
    public static void parseResolvedObject(String responseContent, ResolvedPoints data) {
        try {
            JSONObject jResolved = objectFromString(responseContent);
            if (jResolved.has("self_points")) {
                data.selfPoints = parsePointsArray(jResolved.getJSONArray("self_points"));
            }
            data.points = parsePointsArray(jResolved.getJSONArray("points"));
        } catch (Exception e) {
            Logger.apiException(e);
            // A null points list is the only failure signal here; selfPoints is not reset.
            data.points = null;
        }

    }

    /**
     * Expects a top-level JSON array. Points whose "complete" is missing or JSON null are dropped,
     * but a point without ids or a valid chapter config makes the whole call return null.
     */
    public static ArrayList<ScorePoint> parseScores(String responseContent) {
        ArrayList<ScorePoint> scores;
        try {
            scores = parseScorePointsArray(arrayFromString(responseContent));
        } catch (Exception e) {
            Logger.apiException(e);
            scores = null;
        }
        return scores;
    }

    /**
     * Produces {target_conf, query: {chapters: [...]}, hints: {size: rows}}, with one chapter
     * entry per config, in list order.
     */
    public static JSONObject buildResolveJsonObject(ArrayList<VChapterConfig> chapterConfigs,
            int rows) throws JSONException {
        JSONObject jRoot = new JSONObject();
        jRoot.put(KEY_TARGET_CONF, buildJTargetConf());
        JSONObject jQueryObject = new JSONObject();
        jQueryObject.put(KEY_QUERY_CHAPTERS, buildJChaptersArray(chapterConfigs));
        jRoot.put(KEY_QUERY, jQueryObject);
        jRoot.put(KEY_HINTS, buildJHintsObject(rows));
        return jRoot;
    }

    /**
     * Produces {target_conf, query: {points: [...]}}. buildJPoint throws for a point with neither
     * id, and that exception propagates to the caller.
     */
    public static JSONObject buildScoreJsonObject(ArrayList<DataPoint> points) throws JSONException {
        JSONObject jRoot = new JSONObject();
        jRoot.put(KEY_TARGET_CONF, buildJTargetConf());
        JSONObject jQueryObject = new JSONObject();
        jQueryObject.put(KEY_QUERY_POINTS, buildJPointsArray(points));
        jRoot.put(KEY_QUERY, jQueryObject);
        return jRoot;
    }

    /**
     * Overload for device queries. Each ChapterQuery becomes {chapter_name, limit}; for example, a
     * limit of 5 gives "limit": 5. The localBrowsers configs are sent under "local", using the
     * same encoding as the resolve request.
     */
    public static JSONObject buildScoreJsonObject(QueryPoints points) throws JSONException {
        JSONObject jRoot = new JSONObject();
        jRoot.put(KEY_TARGET_CONF, buildJTargetConf());
        JSONObject jQueryObject = new JSONObject();

        JSONArray chapterSpecList = new JSONArray();
        for (ChapterQuery chapterQuery : points.chapterQueries) {
            JSONObject jChapterQuery = new JSONObject();
            jChapterQuery.put(KEY_CHAPTER_NAME, chapterQuery.vchapter.toChapterId());
            jChapterQuery.put(KEY_LIMIT, chapterQuery.maxScoresToBeReturned);
            chapterSpecList.put(jChapterQuery);
        }
        jQueryObject.put(KEY_QUERY_CHAPTERS, chapterSpecList);

        jQueryObject.put(KEY_LOCAL, buildJChaptersArray(points.localBrowsers));

        jRoot.put(KEY_QUERY, jQueryObject);
        return jRoot;
    }

    /**
     * Reads device details on each call: model, max frequency, the Android release string, the
     * build ID and the kernel string.
     */
    public static JSONObject buildJTargetConf() throws JSONException {
        JSONObject jTC = new JSONObject();
        jTC.put("model", AndroidTargetInfo.getSafeModelName());
        jTC.put("maxfreq", AndroidTargetInfo.getMaxFreq());
        jTC.put("api_ver", android.os.Build.VERSION.RELEASE);
        jTC.put("api_build", android.os.Build.ID);
        jTC.put("kernel", AndroidTargetInfo.getKernelString());
        return jTC;
    }

    /**
     * Expects an object keyed by type, where each value is an object keyed by aggregation function
     * and each entry is a JSON object. For example, {"t":{"avg":{...}}} is read back as
     * results.get("t").get("avg"). responseContent must be non-null, because the equals check runs
     * outside the try block.
     */
    public static HashMap<String, HashMap<String, JSONObject>> parseCrowdResults(
            String responseContent) {
        Logger.debug(responseContent);

        // hack if stats are empty
        HashMap<String, HashMap<String, JSONObject>> results = new HashMap<String, HashMap<String, JSONObject>>();
        // The literal "[]" short-circuits to an empty map, since the JSONObject constructor would
        // reject an array. Any other array text, such as "[ ]", is parsed and fails, which returns
        // null.
        if (!responseContent.equals("[]")) {
            try {
                JSONObject jResolved = objectFromString(responseContent);

                Iterator<String> keyIter = jResolved.keys();
                while (keyIter.hasNext()) {
                    String key = keyIter.next();
                    Logger.debug("key=" + key);
                    HashMap<String, JSONObject> aggregates = new HashMap<String, JSONObject>();
                    results.put(key, aggregates);

                    JSONObject jAggregate = jResolved.getJSONObject(key);
                    Iterator<String> aggregateIter = jAggregate.keys();
                    while (aggregateIter.hasNext()) {
                        String function = aggregateIter.next();
                        // getJSONObject throws if an aggregate value is not an object, and that
                        // turns the whole result into null.
                        aggregates.put(function, jAggregate.getJSONObject(function));
                        Logger.debug("function=" + function);
                    }
                }

            } catch (Exception e) {
                Logger.apiException(e);
                results = null;
            }
        }

        return results;
    }

    /**
     * client_code is always 3206. types and aggregations are copied in list order and must be
     * non-null; a null list throws NullPointerException, not JSONException.
     */
    public static JSONObject buildCrowdQueryJsonObject(CrowdQuery query) throws JSONException {
        JSONObject jRoot = new JSONObject();
        jRoot.put(KEY_TARGET_CONF, buildJTargetConf());
        jRoot.put(KEY_CLIENT_CODE, 3206);
        jRoot.put(KEY_MIN_CLIENT_CODE, query.minimumClientCode);
        JSONArray jTypes = new JSONArray();
        for (String type : query.types) {
            jTypes.put(type);
        }
        jRoot.put(KEY_TYPES, jTypes);

        JSONArray jAggregations = new JSONArray();
        for (String type : query.aggregations) {
            jAggregations.put(type);
        }
        jRoot.put(KEY_AGGREGATIONS, jAggregations);
        return jRoot;
    }

    /**
     * Sends only {"pkgs": [...]}, with one ChapterFlavor per config in list order.
     */
    public static JSONObject buildBrowsersInfoQueryJsonObject(ArrayList<VChapterConfig> chapterConfigs)
            throws JSONException {
        JSONObject jRoot = new JSONObject();

        JSONArray pkgList = new JSONArray();
        for (VChapterConfig chapterConfig : chapterConfigs) {
            pkgList.put(chapterConfig.ChapterFlavor);
        }
        jRoot.put(KEY_PACKAGE_NAMES, pkgList);
        return jRoot;
    }

    /**
     * Matches each response entry back to a config through its package name. If two configs share
     * a flavor, the later one wins. pkg, supported and black_listed_versions are required;
     * description and install_url are optional. A package that is not among chapterConfigs is
     * stored under a null key, because pkgMap.get returns null for it.
     */
    public static HashMap<VChapterConfig, BrowserDetails> parseBrowsersDetails(
            String responseContent, ArrayList<VChapterConfig> chapterConfigs) {
        Logger.debug(responseContent);

        HashMap<String, VChapterConfig> pkgMap = new HashMap<String, VChapterConfig>();
        for (VChapterConfig chapterConfig : chapterConfigs) {
            pkgMap.put(chapterConfig.ChapterFlavor, chapterConfig);
        }
        HashMap<VChapterConfig, BrowserDetails> results = new HashMap<VChapterConfig, BrowserDetails>();
        try {
            JSONArray jResolved = arrayFromString(responseContent);

            for (int i = 0; i < jResolved.length(); i++) {
                JSONObject jDetails = jResolved.getJSONObject(i);
                BrowserDetails result = new BrowserDetails();
                result.pkg = jDetails.getString(KEY_PACKAGE_NAME);
                String prettyName = jDetails.optString(KEY_PRETTYNAME, null);
                // Absent descriptions and the "not found" sentinel both become null.
                if (prettyName == null || VALUE_NOT_FOUND.equals(prettyName)) {
                    result.prettyName = null;
                } else {
                    result.prettyName = prettyName;
                }
                // Only a value that reads as the string "1" means supported; for example, "0" or
                // "true" gives false.
                result.isSupported = "1".equals(jDetails.getString(KEY_SUPPORTED));
                result.installUrl = jDetails.optString(KEY_INSTALL_URL, null);
                result.black_listed_versions = jDetails.getString(KEY_BL_VERSIONS);
                VChapterConfig chapterConfig = pkgMap.get(result.pkg);
                results.put(chapterConfig, result);
            }
        } catch (Exception e) {
            Logger.apiException(e);
            results = null;
        }
        return results;
    }

    /**
     * Null results from parseScorePoint are skipped, but a JSONException from any element aborts
     * the whole array.
     */
    private static ArrayList<ScorePoint> parseScorePointsArray(JSONArray jScoresArray)
            throws JSONException {
        ArrayList<ScorePoint> spArray = new ArrayList<ScorePoint>();
        for (int i = 0; i < jScoresArray.length(); i++) {
            ScorePoint scorePoint = parseScorePoint(jScoresArray.getJSONObject(i));
            if (scorePoint == null) {
                Logger.info("skipping score point");
            } else {
                spArray.add(scorePoint);
            }
        }
        return spArray;
    }

    /**
     * parsePoint runs first and throws on bad ids or chapters, so it never returns a null point. A
     * "complete" key that is missing or JSON null makes this return null. Otherwise ChapterScore
     * reads its values from the same whole object.
     */
    private static ScorePoint parseScorePoint(JSONObject jScorePoint) throws JSONException {
        ScorePoint sp = new ScorePoint();
        sp.dataPoint = parsePoint(jScorePoint);
        if (sp.dataPoint == null) {
            Logger.info("data point is missing. skipping.");
            sp = null;
        } else if (jScorePoint.isNull(KEY_SCORE_COMPLETE)) {
            Logger.info("complete is 'null'. skipping.");
            sp = null;
        } else {
            sp.chapterScore = new ChapterScore(jScorePoint);
        }
        return sp;
    }

    /**
     * Unlike parseScorePointsArray, this skips nothing, so the first bad point throws for the
     * whole array.
     */
    private static ArrayList<DataPoint> parsePointsArray(JSONArray jPointsArray)
            throws JSONException {
        ArrayList<DataPoint> dpArray = new ArrayList<DataPoint>();
        for (int i = 0; i < jPointsArray.length(); i++) {
            JSONObject jPoint = jPointsArray.getJSONObject(i);
            DataPoint point = parsePoint(jPoint);
            dpArray.add(point);
        }
        return dpArray;
    }

    /**
     * submission_id takes priority, and target_key is read only when submission_id is absent. For
     * example, {"submission_id":"a","target_key":"b"} gives submissionId "a" and targetKey null.
     * The chapter config is read from the point object's own fields.
     */
    private static DataPoint parsePoint(JSONObject jPoint) throws JSONException {
        DataPoint dp = new DataPoint();
        if (jPoint.has(KEY_POINT_SUBMISSION_ID)) {
            dp.submissionId = jPoint.getString(KEY_POINT_SUBMISSION_ID);
        } else {
            if (jPoint.has(KEY_POINT_TARGET_KEY)) {
                dp.targetKey = jPoint.getString(KEY_POINT_TARGET_KEY);
            } else {
                throw new InconsistentDataException("Point: submission_id or target_key are needed");
            }
        }

        dp.vchapterConfig = VChapterConfig.createFromJsonValues(jPoint);
        // Both a null config and the SPECIAL_CHAPTER_NULL chapter are rejected, so a DataPoint
        // built here always has a real chapter.
        if (dp.vchapterConfig == null || dp.vchapterConfig.Chapter == VChapter.SPECIAL_CHAPTER_NULL) {
            throw new InconsistentDataException("Point needs a valid VChapterConfig");
        }

        // target_attributes is optional; when it is absent, the field is explicitly null.
        if (jPoint.has(KEY_TARGET_ATTRIBUTES)) {
            dp.targetAttributes = new VTargetAttributes(jPoint.getJSONObject(KEY_TARGET_ATTRIBUTES));
        } else {
            dp.targetAttributes = null;
        }

        return dp;
    }

    private static JSONObject objectFromString(String json) throws JSONException {
        return new JSONObject(json);
    }

    /**
     * Throws JSONException when the text is not a top-level array, and the calling parser turns
     * that into a null result.
     */
    private static JSONArray arrayFromString(String json) throws JSONException {
        return new JSONArray(json);
    }

    private static Object buildJChaptersArray(ArrayList<VChapterConfig> chapterConfigs) {
        JSONArray jChaptersArray = new JSONArray();
        for (VChapterConfig chapterConfig : chapterConfigs) {
            jChaptersArray.put(buildJChapterConfig(chapterConfig));
        }
        return jChaptersArray;
    }

    /**
     * For example, rows = 20 produces {"size": 20}.
     */
    private static Object buildJHintsObject(int hitsize) throws JSONException {
        JSONObject jH = new JSONObject();
        jH.put("size", hitsize);
        return jH;
    }

    private static JSONArray buildJPointsArray(ArrayList<DataPoint> points)
            throws JSONException {
        JSONArray jPointsArray = new JSONArray();
        for (DataPoint dataPoint : points) {
            jPointsArray.put(buildJPoint(dataPoint));
        }
        return jPointsArray;
    }

    /**
     * METAL and MULTI_3_2 chapters are sent by chapter_name only; every other chapter writes its
     * full config fields. A JSONException here is logged and swallowed, which leaves an empty
     * object in the array.
     */
    private static Object buildJChapterConfig(VChapterConfig chapterConfig) {
        JSONObject jChapterConfig = new JSONObject();
        if ((chapterConfig.Chapter == VChapter.CHAPTER_METAL)
                || (chapterConfig.Chapter == VChapter.CHAPTER_MULTI_3_2)) {
            try {
                jChapterConfig.put(KEY_CHAPTER_NAME, chapterConfig.Chapter.toChapterId());
            } catch (JSONException e) {
                Logger.apiException(e);
            }
        } else {
            chapterConfig.saveToJsonValues(jChapterConfig);
        }
        return jChapterConfig;
    }

    /**
     * Mirrors parsePoint: submissionId is preferred over targetKey. vchapterConfig must be
     * non-null, because its fields are always written.
     */
    private static JSONObject buildJPoint(DataPoint dataPoint) throws JSONException {
        JSONObject jPoint = new JSONObject();
        if (dataPoint.submissionId != null) {
            jPoint.put(KEY_POINT_SUBMISSION_ID, dataPoint.submissionId);
        } else if (dataPoint.targetKey != null) {
            jPoint.put(KEY_POINT_TARGET_KEY, dataPoint.targetKey);
        } else {
            throw new InconsistentDataException(
                    "dataPoint needs either a submissionId or targetKey");
        }
        dataPoint.vchapterConfig.saveToJsonValues(jPoint);
        return jPoint;
    }

    /**
     * Subclasses JSONException so that it passes through the same throws clauses and catch blocks
     * as ordinary JSON errors.
     */
    public static class InconsistentDataException extends JSONException {
        private static final long serialVersionUID = 8275209303988502370L;

        public InconsistentDataException(String detailMessage) {
            super(detailMessage);
        }
    }

}
