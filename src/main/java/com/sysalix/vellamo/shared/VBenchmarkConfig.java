/*
 * Pairs a benchmark id with a chapter configuration and moves it between objects, JSON and Android
 * Intent extras. saveToJsonValues writes the id, then has VChapterConfig add its own keys to the
 * same flat JSON object, and createFromJsonValues reads both back from that object. addToIntent
 * stores the JSON text as a string extra. takeFromIntent reads that extra once, removes it, and
 * parses it through createFromString, so a second take on the same intent returns null.
 */
package com.sysalix.vellamo.shared;

import android.content.Intent;

import com.sysalix.skunkworks.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class VBenchmarkConfig {
    private static final String EXTRA_BENCHMARK_CONFIG = "extra-vbenchmarkconfig";

    private static final String JSON_KEY_BENCHMARKID = "benchmark_id";

    public final String BenchmarkId;
    public final VChapterConfig ChapterConfig;


    public VBenchmarkConfig(String benchmarkId, VChapterConfig chapterConfig) {
        BenchmarkId = benchmarkId;
        ChapterConfig = chapterConfig;
    }
    public VBenchmarkConfig(String benchmarkId, VChapter chapter, String flavor, String fragrance) {
        this(benchmarkId, new VChapterConfig(chapter, flavor, fragrance));
    }


    /**
     * Any exception here, such as a missing benchmark_id key, is logged and gives null. A missing
     * chapter name does not fail here, because VChapterConfig.createFromJsonValues falls back to
     * the null chapter.
     */
    public static VBenchmarkConfig createFromJsonValues(JSONObject jObj) {
        try {
            String benchmarkId = jObj.getString(JSON_KEY_BENCHMARKID);
            VChapterConfig chapterConfig = VChapterConfig.createFromJsonValues(jObj);
            return new VBenchmarkConfig(benchmarkId, chapterConfig);
        } catch (Exception e) {
            Logger.apiException(e, "json parse error: " + e.getMessage());
            return null;
        }
    }

    public boolean saveToJsonValues(JSONObject jObj) {
        try {
            jObj.put(JSON_KEY_BENCHMARKID, BenchmarkId);
            ChapterConfig.saveToJsonValues(jObj);
            return true;
        } catch (JSONException e) {
            Logger.apiException(e, "json write error: " + e.getMessage());
            return false;
        }
    }

    public void addToIntent(Intent intent) {
        JSONObject jObj = new JSONObject();
        saveToJsonValues(jObj);
        String stringVBenchmark = jObj.toString();
        intent.putExtra(EXTRA_BENCHMARK_CONFIG, stringVBenchmark);
    }

    public static boolean isInIntent(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_BENCHMARK_CONFIG);
    }

    public static VBenchmarkConfig takeFromIntent(Intent intent) {
        if (!isInIntent(intent)) {
            return null;
        }

        String stringVBenchmark = intent.getStringExtra(EXTRA_BENCHMARK_CONFIG);
        // Removing the extra makes the hand-off one-shot: later isInIntent checks on this intent
        // return false.
        intent.removeExtra(EXTRA_BENCHMARK_CONFIG);

        return createFromString(stringVBenchmark);
    }

    private static VBenchmarkConfig createFromString(String stringVBenchmark) {
        // A missing or empty extra gives null without logging, while malformed JSON is logged and
        // also gives null.
        if (stringVBenchmark == null || stringVBenchmark.isEmpty()) {
            return null;
        }
        try
        {
            JSONObject jObj = new JSONObject(stringVBenchmark);
            return createFromJsonValues(jObj);
        }
        catch(JSONException e) {
            Logger.apiException(e, "unstringify error: " + e.getMessage());
            return null;
        }
    }


    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        if (obj instanceof VBenchmarkConfig) {
            VBenchmarkConfig other = (VBenchmarkConfig) obj;
            return BenchmarkId.equals(other.BenchmarkId) &&
                    ChapterConfig.equals(other.ChapterConfig);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Sums exactly the two fields that equals compares, so equal configs get equal codes.
        return BenchmarkId.hashCode() + ChapterConfig.hashCode();
    }
}
