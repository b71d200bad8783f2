/*
 * Builds the JSON bodies sent to the server: a shared header of device system information and
 * client identifiers, plus either chapter and benchmark submissions or one network edge result.
 * Both builders return null instead of throwing when a JSON step fails, so callers must check for
 * null before uploading.
 */
package com.sysalix.vellamo.main.scores;

import com.sysalix.skunkworks.utils.AndroidTargetInfo;
import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.vellamo.benchmarks.BenchmarkResult;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerUplink {

    public interface SubmissionGenerator {
        JSONObject toSubmissionJSON();
    }

    /**
     * Refreshes system information first so each section reflects the current state, then copies
     * eleven sections into system_info. The automatic flag is added inside os_info, so os_info
     * must come back as a JSON object; otherwise a JSONException reaches the caller.
     */
    private static void buildSubmissionGeneralInfo(JSONObject rootObject, boolean isAutomatic) throws JSONException{

        AndroidTargetInfo.updateSysInfo();
        JSONObject system_info = new JSONObject();

        system_info.put("os_info", AndroidTargetInfo.getInfo("os_info"));
        if (isAutomatic) {
            system_info.getJSONObject("os_info").put("Automatic", true);
        }

        system_info.put("cpu_info", AndroidTargetInfo.getInfo("cpu_info"));
        system_info.put("memory_info", AndroidTargetInfo.getInfo("memory_info"));
        system_info.put("device_info", AndroidTargetInfo.getInfo("device_info"));
        system_info.put("screen_info", AndroidTargetInfo.getInfo("screen_info"));
        system_info.put("network_info", AndroidTargetInfo.getInfo("network_info"));
        system_info.put("storage_info", AndroidTargetInfo.getInfo("storage_info"));
        system_info.put("sensors_info", AndroidTargetInfo.getInfo("sensors_info"));
        system_info.put("locale_info", AndroidTargetInfo.getInfo("locale_info"));
        system_info.put("gpu_info", AndroidTargetInfo.getInfo("gpu_info"));
        system_info.put("browser_info2", AndroidTargetInfo.getInfo("browser_info2"));

        rootObject.put("system_info", system_info);
        rootObject.put("client_version_code", 3206);
        rootObject.put("client_version", "3.2.6");
        rootObject.put("client_sha1", "b3fe85a");
    }

    /**
     * Chapters and benchmarks are serialized in list order into the "chapters" and "benchmarks"
     * arrays; an empty list yields an empty array.
     */
    static JSONObject buildSubmissionObject(List<ChapterScore> chapterScores,
                                            List<BenchmarkResult> theBenchmarkResults,
                                            boolean isAutomatic)
    {
        JSONObject rootObject = new JSONObject();

        try {

            ServerUplink.buildSubmissionGeneralInfo(rootObject, isAutomatic);

            JSONArray chaptersArray = new JSONArray();
            for (ChapterScore cs: chapterScores) {
                JSONObject chapterObject = cs.toSubmissionJSON();
                chaptersArray.put(chapterObject);
            }
            rootObject.put("chapters", chaptersArray);

            JSONArray resultsArray = new JSONArray();
            for (BenchmarkResult br: theBenchmarkResults) {
                JSONObject resultObject = br.toSubmissionJSON();
                resultsArray.put(resultObject);
            }

            rootObject.put("benchmarks", resultsArray);

        } catch (JSONException e) {
            Logger.apiException(e, "Error building the JSON object for submission " + e.getMessage());
            rootObject = null;
        }
        return rootObject;
    }

    /**
     * Reuses the result's storage form: its "key" and "data" members are copied to the top level
     * next to system_info. A storage object lacking either member makes this method return null.
     */
    static JSONObject buildSubmissionObject(NetworkEdgeResult networkEdgeResult, boolean isAutomatic) {
        JSONObject rootObject = new JSONObject();

        try {
            ServerUplink.buildSubmissionGeneralInfo(rootObject, isAutomatic);
            JSONObject json = networkEdgeResult.toStorageObject();
            rootObject.put("key", json.getJSONObject("key"));

            // TODO: this maybe should happen in buildSubmissionGeneralInfo
            // and only the specials of the result with go here
            rootObject.put("data", json.getJSONObject("data"));
        } catch (JSONException e) {
            Logger.apiException(e, "Error building the JSON object for submission " + e.getMessage());
            rootObject = null;
        }

        return rootObject;
    }

}
