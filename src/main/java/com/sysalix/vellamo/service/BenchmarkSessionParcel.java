/*
 * Carries the settings and progress of one benchmark session: the ordered benchmark IDs with
 * per-benchmark execution info, the start and end indices, trouble flags, automatic-session data,
 * debug switches, and results not yet displayed. It travels in two forms. As a Parcelable it goes
 * through writeToParcel and the private Parcel constructor. As JSON it goes through
 * toStorageObject and the JSONObject constructor, which BenchmarkSessionState uses to store and
 * recover an unfinished session. Each pair must keep its field order or keys in step. After
 * construction only the undisplayed results and overflow count can change.
 */
package com.sysalix.vellamo.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.sysalix.vellamo.benchmarks.AbstractBenchmark;
import com.sysalix.vellamo.shared.BrowserSelection;
import com.sysalix.vellamo.shared.VChapter;
import com.sysalix.vellamo.shared.VSessionTrouble;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Parcelable class that packages up multiple parameters for a BenchmarkingService.
 *
 * @see com.sysalix.vellamo.service.BenchmarkService
 */
public class BenchmarkSessionParcel implements Parcelable {

    /**
     * Intent extra key for this parcel: "com.sysalix.vellamo/BenchmarkSessionParcel".
     */
    final public static String EXTRA_NAME = "com.sysalix.vellamo" + "/" + BenchmarkSessionParcel.class.getSimpleName();
    final public static String BENCHMARK_RESULTS_OVERFLOW = "com.sysalix.vellamo.RESULTS_OVERFLOW";

    /** Ordered list of benchmark IDs */
    public final ArrayList<String> BenchmarkSequence;
    /** A list of execution infos, each entry corresponds by index with each entry in Benchmark Id */
    public final ArrayList<String> ExecutionInfo;
    /** the index of first benchmark to run */
    public final int BenchmarkStartIndex;
    /** the index of the last benchmark to run */
    public final int BenchmarkEndIndex;

    /** The session trouble */
    public final VSessionTrouble Trouble;

    /** Whether or not this is an indirect (automatic) session */
    public final boolean IsAutomatic;
    /** Id for the automatic session */
    public final String AutomaticId;

    /** force the raw benchmark scoring code to dump its data */
    public final boolean DumpRawScores;
    /** Disable the multi-threaded profiler */
    public final boolean DisableMultiProfiler;


    /** any results that we have not displayed yet */
    public ArrayList<String> mUndisplayedResults;
    /** Number of unretrievable results (estimate) */
    public int mOverflowCount;

    /**
     * The lists are kept by reference, so later changes by the caller show through. A null
     * automaticId becomes an empty string, so toStorageObject writes the key and the JSON
     * constructor can read it back.
     */
    public BenchmarkSessionParcel(
            ArrayList<String> benchmarkIdSequence,
            ArrayList<String> executionInfoSequence,
            int benchmarkStartIndex,
            int benchmarkEndIndex,
            VSessionTrouble trouble,
            boolean isAutomatic,
            String automaticId,
            boolean dumpRawScores,
            boolean disableMultiProfiler) {

        BenchmarkSequence = benchmarkIdSequence;
        ExecutionInfo = executionInfoSequence;
        BenchmarkStartIndex = benchmarkStartIndex;
        BenchmarkEndIndex = benchmarkEndIndex;

        Trouble = trouble;
        IsAutomatic = isAutomatic;
        AutomaticId = (automaticId == null)? "" : automaticId;

        DumpRawScores = dumpRawScores;
        DisableMultiProfiler = disableMultiProfiler;

        // Starts with no pending results; setUndisplayedResults fills them in later.
        mUndisplayedResults = new ArrayList<>();
        mOverflowCount = 0;
    }

    /**
     * Replaces the list reference and the overflow count together.
     */
    public void setUndisplayedResults(ArrayList<String> results, int overflow) {
        mUndisplayedResults = results;
        mOverflowCount = overflow;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcel data carries no names, so this order must match the Parcel constructor exactly.
     * Booleans are written as 1 or 0, and Trouble writes its own part at the point where
     * VSessionTrouble(Parcel) reads it back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(BenchmarkSequence);
        dest.writeStringList(ExecutionInfo);
        dest.writeInt(BenchmarkStartIndex);
        dest.writeInt(BenchmarkEndIndex);
        Trouble.writeToParcel(dest, flags);
        dest.writeInt(IsAutomatic ? 1 : 0);
        dest.writeString(AutomaticId);
        dest.writeInt(DumpRawScores ? 1 : 0);
        dest.writeInt((DisableMultiProfiler)? 1 : 0);
        dest.writeStringList(mUndisplayedResults);
        dest.writeInt(mOverflowCount);
    }

    /**
     * Factory that the framework calls to rebuild instances from a Parcel.
     */
    public static final Creator<BenchmarkSessionParcel> CREATOR = new Creator<BenchmarkSessionParcel>() {
        @Override
        public BenchmarkSessionParcel createFromParcel(Parcel in) {
            return new BenchmarkSessionParcel(in);
        }

        @Override
        public BenchmarkSessionParcel[] newArray(int size) {
            return new BenchmarkSessionParcel[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel wrote them. Each list is created first
     * because readStringList fills an existing list.
     */
    private BenchmarkSessionParcel(Parcel in) {
        BenchmarkSequence = new ArrayList<>();
        in.readStringList(BenchmarkSequence);

        ExecutionInfo = new ArrayList<>();
        in.readStringList(ExecutionInfo);

        BenchmarkStartIndex = in.readInt();
        BenchmarkEndIndex = in.readInt();

        Trouble = new VSessionTrouble(in);

        // Any non-zero int decodes to true, which matches the 1/0 encoding.
        int val = in.readInt();
        IsAutomatic = (val != 0);

        AutomaticId = in.readString();

        val = in.readInt();
        DumpRawScores = (val != 0);

        val = in.readInt();
        DisableMultiProfiler = (val != 0);

        mUndisplayedResults = new ArrayList<>();
        in.readStringList(mUndisplayedResults);
        mOverflowCount = in.readInt();
    }

    /**
     * Returns one entry per benchmark, aligned by index with BenchmarkSequence. Browser-chapter
     * benchmarks are decoded from the matching ExecutionInfo string, and all others give null. For
     * example, a sequence of [browser benchmark, other benchmark] yields [selection, null].
     * ExecutionInfo must have an entry at every browser index, or get throws.
     */
    public ArrayList<BrowserSelection> getBrowserSelectionsFromExecutionInfo() {
        ArrayList<BrowserSelection> list = new ArrayList<>();
        int size = BenchmarkSequence.size();

        for (int i = 0; i < size; i++) {
            BrowserSelection browserSelection = null;
            String id = BenchmarkSequence.get(i);
            AbstractBenchmark.Identity thisBmid = AbstractBenchmark.ID(id);
            if (thisBmid.getChapter() == VChapter.CHAPTER_BROWSER) {
                String encoded = ExecutionInfo.get(i);
                browserSelection = new BrowserSelection(encoded);
            }
            list.add(browserSelection);
        }
        return list;
    }

    /**
     * Rebuilds a session from an object made by toStorageObject; a missing key or wrong type
     * throws JSONException. Trouble is restored from the long that getTrouble stored.
     */
    public BenchmarkSessionParcel (JSONObject json) throws JSONException {
        BenchmarkSequence = readStringList("BenchmarkSequence", json);
        ExecutionInfo = readStringList("ExecutionInfo", json);
        BenchmarkStartIndex = json.getInt("BenchmarkStartIndex");
        BenchmarkEndIndex = json.getInt("BenchmarkEndIndex");
        Trouble = new VSessionTrouble(json.getLong("Trouble"));
        IsAutomatic = json.getBoolean("IsAutomatic");
        AutomaticId = json.getString("AutomaticId");
        DumpRawScores = json.getBoolean("DumpRawScores");
        DisableMultiProfiler = json.getBoolean("DisableMultiProfiler");
        mUndisplayedResults = readStringList("mUndisplayedResults", json);
        mOverflowCount = json.getInt("mOverflowCount");
    }

    /**
     * Copies a JSON string array into a new list in order; a missing key throws.
     */
    private ArrayList<String> readStringList(String key, JSONObject json) throws JSONException {
        ArrayList<String> list = new ArrayList<>();
        JSONArray array = json.getJSONArray(key);
        int length = array.length();
        for (int i = 0; i < length; i++) {
            list.add(array.getString(i));
        }
        return list;
    }

    /**
     * The keys are exactly those the JSON constructor reads, so the two must change together.
     */
    public JSONObject toStorageObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("BenchmarkSequence", toJSONArray(BenchmarkSequence));
        json.put("ExecutionInfo", toJSONArray(ExecutionInfo));
        json.put("BenchmarkStartIndex", BenchmarkStartIndex);
        json.put("BenchmarkEndIndex", BenchmarkEndIndex);
        json.put("Trouble", Trouble.getTrouble());
        json.put("IsAutomatic", IsAutomatic);
        json.put("AutomaticId", AutomaticId);
        json.put("DumpRawScores", DumpRawScores);
        json.put("DisableMultiProfiler", DisableMultiProfiler);
        json.put("mUndisplayedResults", toJSONArray(mUndisplayedResults));
        json.put("mOverflowCount", mOverflowCount);
        return json;
    }

    /**
     * Copies the strings into a JSONArray, keeping their order.
     */
    private JSONArray toJSONArray(ArrayList<String> input) throws JSONException {
        JSONArray result = new JSONArray();
        int length = input.size();
        for (int i = 0; i < length; i++) {
            result.put(input.get(i));
        }
        return result;
    }
}
