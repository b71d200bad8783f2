/*
 * Lists the benchmark chapters and maps each one to a stable text id, display and launcher
 * resources, tutorial arrays, asset folders, and the benchmark ids that belong to it.
 * fromChapterId and toChapterId are the inverse pair used wherever a chapter is stored as text,
 * such as in VChapterConfig's JSON. The benchmark lists come from a raw JSON resource that is
 * parsed into a static map on the first getBenchmarkIds call. getChapterConfigs caches its own
 * list in a field of each enum constant.
 */
package com.sysalix.vellamo.shared;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import com.sysalix.skunkworks.utils.FileUtils;
import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.vellamo.R;
import com.sysalix.vellamo.benchmarks.AbstractBenchmark;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public enum VChapter {
    SPECIAL_CHAPTER_NULL,
    CHAPTER_BROWSER,
    CHAPTER_METAL,
    CHAPTER_MULTI_3,
    CHAPTER_NETWORK_EDGE,
    SPECIAL_CHAPTER_OTHER,
    CHAPTER_MULTI_3_2,
    ;

    /**
     * Filled lazily by getChapterConfigs; because enum constants are singletons, every user of a
     * chapter shares this one list.
     */
    private ArrayList<VChapterConfig> mCachedConfigs;


    /**
     * These ids are written to JSON and CSV and matched against the top-level keys of the chapters
     * description resource, so changing one stops stored configs and resource entries from mapping
     * back to the chapter.
     */
    private static final String ID_NULL           = "Undefined";
    private static final String ID_BROWSER        = "Browser";
    private static final String ID_METAL          = "Metal";
    private static final String ID_MULTI_3        = "Multi";
    private static final String ID_NETWORK_EDGE   = "NetworkEdge";
    private static final String ID_OTHER          = "Other";
    private static final String ID_MULTI_3_2        = "MC2";

    /**
     * Null or unknown ids log an API error and map to SPECIAL_CHAPTER_NULL, so the result is never
     * null. For example, "Multi" gives CHAPTER_MULTI_3 and "MC2" gives CHAPTER_MULTI_3_2.
     */
    public static VChapter fromChapterId(String chapterId) {
        if (ID_NULL.equals(chapterId)) {
            return SPECIAL_CHAPTER_NULL;
        } else if (ID_BROWSER.equals(chapterId)) {
            return CHAPTER_BROWSER;
        } else if (ID_METAL.equals(chapterId)) {
            return CHAPTER_METAL;
        } else if (ID_MULTI_3.equals(chapterId)) {
            return CHAPTER_MULTI_3;
        } else if (ID_MULTI_3_2.equals(chapterId)) {
            return CHAPTER_MULTI_3_2;
        } else if (ID_NETWORK_EDGE.equals(chapterId)) {
            return CHAPTER_NETWORK_EDGE;
        } else if (ID_OTHER.equals(chapterId)) {
            return SPECIAL_CHAPTER_OTHER;
        } else {
            Logger.apierror("mapping undefined for " + chapterId);
            return SPECIAL_CHAPTER_NULL;
        }
    }
    /**
     * Every current constant has a case, so the default branch is reached only by a constant added
     * without one.
     */
    public String toChapterId() {
        switch (this) {
            case SPECIAL_CHAPTER_NULL: return ID_NULL;
            case CHAPTER_BROWSER: return ID_BROWSER;
            case CHAPTER_METAL: return ID_METAL;
            case CHAPTER_MULTI_3: return ID_MULTI_3;
            case CHAPTER_MULTI_3_2: return ID_MULTI_3_2;
            case CHAPTER_NETWORK_EDGE: return ID_NETWORK_EDGE;
            case SPECIAL_CHAPTER_OTHER: return ID_OTHER;
            default:
                Logger.apierror("mapping undefined");
                return null;
        }
    }

    /**
     * Both multi chapters share one display name, and the null chapter returns the literal "null"
     * instead of a resource.
     */
    public String toLocalizedName(Resources r) {
        switch (this) {
            case SPECIAL_CHAPTER_NULL: return "null";
            case CHAPTER_BROWSER: return r.getString(R.string.chapter_name_browser);
            case CHAPTER_METAL: return r.getString(R.string.chapter_name_metal);
            case CHAPTER_MULTI_3: return r.getString(R.string.chapter_name_multi);
            case CHAPTER_MULTI_3_2: return r.getString(R.string.chapter_name_multi);
            case CHAPTER_NETWORK_EDGE: return r.getString(R.string.chapter_name_network_edge);
            case SPECIAL_CHAPTER_OTHER: return r.getString(R.string.chapter_name_special_extra);
            default:
                Logger.apierror("mapping undefined");
                return null;
        }
    }

    /**
     * Chapters without a color of their own, including both special chapters, fall back to the
     * general text color.
     */
    public int toScoreColor(Resources r) {
        switch (this) {
            case CHAPTER_BROWSER: return r.getColor(R.color.ChapterBrowserColor);
            case CHAPTER_METAL: return r.getColor(R.color.ChapterMetalColor);
            case CHAPTER_MULTI_3:
            case CHAPTER_MULTI_3_2:
                return r.getColor(R.color.ChapterMultiColor);
            case CHAPTER_NETWORK_EDGE: return r.getColor(R.color.ChapterNetworkColor);
            default:
                return r.getColor(R.color.TextColor);
        }
    }

    /**
     * Network edge reuses its normal color instead of a light one. Other unlisted chapters return
     * 0, which setBackgroundColor treats as fully transparent ARGB.
     */
    public int toScoreColorBackground(Resources r) {
        switch (this) {
            case CHAPTER_BROWSER: return r.getColor(R.color.ChapterBrowserLightColor);
            case CHAPTER_METAL: return r.getColor(R.color.ChapterMetalLightColor);
            case CHAPTER_MULTI_3:
            case CHAPTER_MULTI_3_2:
                return r.getColor(R.color.ChapterMultiLightColor);
            case CHAPTER_NETWORK_EDGE: return r.getColor(R.color.ChapterNetworkColor);
            default:
                return 0;
        }
    }

    /**
     * Returns 0 for chapters without a dedicated top bar, including CHAPTER_NETWORK_EDGE and the
     * special chapters.
     */
    public int getLauncherCardTopbarLayout() {
        switch (this) {
            case CHAPTER_BROWSER: return R.layout.card_launcher_topbar_browser;
            case CHAPTER_METAL: return R.layout.card_launcher_topbar_metal;
            case CHAPTER_MULTI_3:
            case CHAPTER_MULTI_3_2:
                return R.layout.card_launcher_topbar_multi;
            default:
                return 0;
        }
    }
    /**
     * Only CHAPTER_MULTI_3 has a tag image; 0 means none.
     */
    public int getLauncherCardTagImage() {
        switch (this) {
            case CHAPTER_MULTI_3: return R.drawable.tb_img_beta;
            default:
                return 0;
        }
    }
    /**
     * CHAPTER_MULTI_3_2 has no case here, so like the special chapters it returns 0.
     */
    public int getLauncherDescriptionString() {
        switch (this) {
            case CHAPTER_BROWSER: return R.string.card_launcher_browser_description;
            case CHAPTER_METAL: return R.string.card_launcher_metal_description;
            case CHAPTER_MULTI_3: return R.string.card_launcher_multi_description;
            default:
                return 0;
        }
    }

    /** colors the view's background with the chapter's light color and, for text views, uses the inverted text color */
    public void toInvertedColors(View v, Resources r) {
        int bgColor = toScoreColorBackground(r);
        v.setBackgroundColor(bgColor);
        if (v instanceof TextView) {
            ((TextView)v).setTextColor(r.getColor(R.color.TextColorInverted));
        }
    }

    public int getIconDrawable48dp() {
        switch (this) {
            case CHAPTER_BROWSER: return R.drawable.tb_img_chapter_browser;
            case CHAPTER_METAL: return R.drawable.tb_img_chapter_metal;
            case CHAPTER_MULTI_3:
            case CHAPTER_MULTI_3_2:
                return R.drawable.tb_img_chapter_multi;
            default:
                return R.drawable.tb_img_chapter_mixed;
        }
    }

    /**
     * Builds a new list on each call. Only the browser chapter has asset folders; every other
     * chapter gets an empty list.
     */
    public ArrayList<String> getAssetFolders() {
        ArrayList<String> folders = new ArrayList<String>();

        switch (this) {
            case CHAPTER_BROWSER:
                folders.add("common");
                folders.add("shell");
                return folders;
            default:
                return folders;
        }
    }

    /**
     * Maps each chapter to its benchmark ids, built once from R.raw.chapters_description. It stays
     * null until the first getBenchmarkIds call starts parsing.
     */
    private static HashMap<VChapter, ArrayList<String>> sChapterToBenchmarks = null;
    public ArrayList<String> getBenchmarkIds(Context context) {
        // If parsing fails partway, the map stays non-null but incomplete and is not parsed again
        // on later calls.
        if (sChapterToBenchmarks == null) {
            parseChaptersDescriptions(context, R.raw.chapters_description);
        }
        if (sChapterToBenchmarks.containsKey(this)) {
            // Returns the cached list itself, so changes made by the caller are seen by later
            // calls.
            return sChapterToBenchmarks.get(this);
        } else {
            Logger.apierror("can't find chapter " + this.toChapterId());
            return new ArrayList<String>();
        }
    }

    /**
     * CHAPTER_BROWSER and chapters without a case get an empty cached list. CHAPTER_METAL and
     * CHAPTER_MULTI_3_2 get one config with no flavor and no fragrance.
     */
    public ArrayList<VChapterConfig> getChapterConfigs() {
        if (mCachedConfigs != null) {
            return mCachedConfigs;
        }

        mCachedConfigs = new ArrayList<VChapterConfig>();
        switch (this) {
            case CHAPTER_BROWSER: {
                Logger.notImplemented("future code");
            } break;
            case CHAPTER_METAL:
            case CHAPTER_MULTI_3_2: {
                mCachedConfigs.add(new VChapterConfig(this, null, null));
            } break;
        }
        return mCachedConfigs;
    }

    /**
     * Follows the same case grouping as toTutorialContents. Special chapters log an error and
     * return 0.
     */
    public int toTutorialTitle() {
        switch (this) {
            case CHAPTER_BROWSER: return R.array.tutorial_titles_browser;
            case CHAPTER_METAL: return R.array.tutorial_titles_metal;
            case CHAPTER_MULTI_3:
            case CHAPTER_MULTI_3_2:
                return R.array.tutorial_titles_multi;
            case CHAPTER_NETWORK_EDGE: return R.array.tutorial_titles_network_edge;
            default:
                Logger.apierror("mapping undefined");
                return 0;
        }
    }
    public int toTutorialContents() {
        switch (this) {
            case CHAPTER_BROWSER: return R.array.tutorial_contents_browser;
            case CHAPTER_METAL: return R.array.tutorial_contents_metal;
            case CHAPTER_MULTI_3:
            case CHAPTER_MULTI_3_2:
                return R.array.tutorial_contents_multi;
            case CHAPTER_NETWORK_EDGE: return R.array.tutorial_contents_network_edge;
            default:
                Logger.apierror("mapping undefined");
                return 0;
        }
    }

    /**
     * Chapters are turned into text through toChapterId. Calling this logs an API error and fires
     * an assertion, then still returns the constant name.
     */
    @Override
    public String toString() {
        Logger.apierror("VChapter casted to string. Fix this!");
        Logger.apiAssert(false);
        return super.toString();
    }




    /**
     * Expects a JSON object whose keys are chapter ids and whose values are arrays of objects with
     * a benchmarkId field. For example, {"Metal":[{"benchmarkId":"metal.X"}]} maps CHAPTER_METAL
     * to ["metal.X"].
     */
    private static void parseChaptersDescriptions(Context context, int rawResId) {
        // The map is assigned before parsing, so a failure leaves it empty or partial rather than
        // null; getBenchmarkIds calls containsKey on it right after this returns.
        sChapterToBenchmarks = new HashMap<VChapter, ArrayList<String>>();

        JSONArray jBenchArrays;
        JSONObject jBenchmark;
        String jChapterName;
        String benchmarkId;

        try
        {
            String TestFile = FileUtils.readRawResourceString(rawResId, context);
            // Text shorter than 10 characters is treated as missing: it throws a JSONException,
            // which is caught below and leaves the map empty.
            if (TestFile != null && TestFile.length() >= 10) {
                JSONObject mJsonData = (JSONObject) new JSONTokener(TestFile).nextValue();
                for (Iterator<String> iter = mJsonData.keys(); iter.hasNext(); )
                {   // One chapter
                    jChapterName = iter.next();
                    jBenchArrays = mJsonData.getJSONArray(jChapterName);
                    ArrayList<String> identities = new ArrayList<String>();
                    for (int i = 0; i < jBenchArrays.length(); i++)
                    {   // One benchmarkId
                        jBenchmark = jBenchArrays.getJSONObject(i);
                        benchmarkId = jBenchmark.getString("benchmarkId");
                        // Ids that AbstractBenchmark.ID cannot resolve are logged and left out of
                        // the chapter's list.
                        if (AbstractBenchmark.ID(benchmarkId) != null) {
                            identities.add(benchmarkId);
                        } else {
                            Logger.wtf("class for benchmark \'" + benchmarkId + "\' is not present. skipping.");
                        }
                    }
                    // Every unknown key maps to SPECIAL_CHAPTER_NULL, so several unknown keys
                    // overwrite each other's lists under that one entry.
                    sChapterToBenchmarks.put(fromChapterId(jChapterName), identities);
                }
                // When the internal build flag and the matching setting are both on, crash
                // benchmark ids are appended without the AbstractBenchmark.ID check. The three
                // chapters must already have entries from the resource, because get returns null
                // otherwise and the add then throws, which the JSONException catch does not
                // handle.
                if (VellamoBuildConfig.QUALCOMM_INTERNAL && VellamoInfo.getSettings_INT_AddCrashBenchmark(context)) {
                    sChapterToBenchmarks.get(fromChapterId(ID_BROWSER)).add("html5.CrashHTML5");
                    sChapterToBenchmarks.get(fromChapterId(ID_METAL)).add("metal.CrashMetal");
                    sChapterToBenchmarks.get(fromChapterId(ID_MULTI_3_2)).add("multi.CrashMulti");
                }
            } else {
                Logger.apierror("Error parsing the JSON test description.");
                throw new JSONException("JSON error");
            }
        }
        catch(JSONException e) {
            // Only JSONException is caught; it is logged, and the map keeps whatever had been put
            // into it.
            Logger.apiException(e, "parsing chapters json");
        }
    }
}
