/*
 * Reads the benchmark catalogue from the raw JSON resource into a lazily created singleton and
 * answers per-chapter lookups from it. The JSON root is an object keyed by chapter id, each key
 * mapping to an array of objects with a "class" field. Each entry becomes a Description named from
 * the benchmark's registered identity, or from the raw id when none is registered. The map is
 * created before parsing starts, so lookups never see null even after a failed parse.
 */
package com.sysalix.vellamo.benchmarks;

import android.content.Context;

import com.sysalix.skunkworks.utils.FileUtils;
import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.vellamo.R;
import com.sysalix.vellamo.shared.VChapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class BenchmarksList {

    /**
     * One catalogue entry, keyed by the JSON "class" value.
     */
    public static class Description {
        public String benchmarkId;
        public String prettyName;
        /**
         * True only when AbstractBenchmark.ID resolved benchmarkId; when false, prettyName holds
         * the raw id.
         */
        public boolean exists;
    }

    /**
     * Not synchronized. The first caller's Context is the one used to read resources, and Context
     * arguments on later calls are ignored.
     */
    public static BenchmarksList getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new BenchmarksList(context);
        }
        return sInstance;
    }

    /**
     * Returns the stored list itself, not a copy, so changes a caller makes show up in later
     * lookups. An unknown chapter logs an error and yields a fresh empty list.
     */
    public ArrayList<Description> getDescriptions(VChapter chapter) {
        String typeId = chapter.toChapterId();

        final ArrayList<Description> result;
        if (!mDescriptions.containsKey(typeId)) {
            Logger.apierror("BenchmarkDescriptor: can't find type " + typeId);
            result = new ArrayList<Description>();
        } else {
            result = mDescriptions.get(typeId);
        }
        return result;
    }

    /**
     * Concatenates chapters in OFFICIAL_CHAPTERS order; a chapter absent from the JSON adds
     * nothing but logs an error.
     */
    public ArrayList<Description> getAllChaptersDescriptions () {
        ArrayList<Description> result = new ArrayList<Description>();
        for (VChapter chapter : com.sysalix.vellamo.shared.VellamoBuildConfig.OFFICIAL_CHAPTERS) {
            ArrayList<Description> lst = getDescriptions(chapter);
            result.addAll(lst);
        }
        return result;
    }

    /**
     * JSON errors are logged and dropped, so the map keeps whatever chapters were stored before
     * the failure.
     */
    private BenchmarksList(Context context) {
        try {
            parseDescriptionsJSON(context);
        } catch (JSONException e) {
            Logger.apiException(e);
        }
    }

    private boolean parseDescriptionsJSON(Context context) throws JSONException {
        mDescriptions = new HashMap<String, ArrayList<Description>>();
        String s = FileUtils.readRawResourceString(R.raw.benchmarks, context);
        // Missing content, or content under 10 characters, leaves the map empty and returns false.
        if (s == null || s.length() < 10) {
            Logger.apierror("Error parsing the JSON test description.");
            return false;
        }

        // The root must be a JSON object, because the cast below depends on it.
        JSONObject metaRoot = (JSONObject) new JSONTokener(s).nextValue();
        for (Iterator iter1 = metaRoot.keys(); iter1.hasNext();) {
            final String typeName = (String) iter1.next();
            final JSONArray benchArr = metaRoot.getJSONArray(typeName);
            ArrayList<Description> benchArrList = new ArrayList<Description>();
            for (int i=0; i < benchArr.length(); i++) {
                final JSONObject benchmark = benchArr.getJSONObject(i);
                final Description d = new Description();
                d.benchmarkId = benchmark.getString("class");
                String name = getNameFromBenchmark(d.benchmarkId, context);
                // For example, an unregistered id gives exists false and prettyName equal to that
                // id.
                d.exists = name != null;
                if (name == null) {
                    name = d.benchmarkId;
                }
                d.prettyName = name;
                benchArrList.add(d);
            }
            mDescriptions.put(typeName, benchArrList);
        }
        return true;
    }

    /**
     * Returns null when AbstractBenchmark.ID knows no identity for the id; otherwise it returns
     * the localized name string.
     */
    private String getNameFromBenchmark(final String benchmarkId, Context context) {
        String result = null;
        AbstractBenchmark.Identity id =  AbstractBenchmark.ID(benchmarkId);
        if (id != null) {
            result = context.getString(id.getLocalizedName());
        }
        return result;
    }

    private HashMap<String, ArrayList<Description>> mDescriptions;
    private static BenchmarksList sInstance = null;
}
