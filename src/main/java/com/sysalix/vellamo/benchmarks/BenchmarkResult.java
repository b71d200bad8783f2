package com.sysalix.vellamo.benchmarks;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;

import com.sysalix.skunkworks.utils.AndroidTargetInfo;
import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.vellamo.main.scores.ServerUplink;
import com.sysalix.vellamo.shared.BrowserSelection;
import com.sysalix.vellamo.shared.VChapterConfig;
import com.sysalix.vellamo.shared.VellamoBuildConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BenchmarkResult implements ServerUplink.SubmissionGenerator {

    /*
     * Failure Codes
     */
    public static final int FC_OK = 0;
    public static final int FC_USER_INTERRUPT = 10;
    public static final int FC_WATCHDOG = 11;
    public static final int FC_SANITY = 12;
    public static final int FC_MORPHING = 13;
    public static final int FC_RESULT_OUT_OF_RANGE = 14;
    public static final int FC_RESULT_NOT_VALID = 15;
    public static final int FC_CRASHED = 30;
    /**
     * FC_ENV_EMULATOR and FC_ENV_ARCHITECTURE share the value 20, so a stored code can't tell them
     * apart.
     */
    public static final int FC_ENV_EMULATOR = 20;
    public static final int FC_ENV_ARCHITECTURE = 20;
    public static final int FC_ENV_NONETWORK = 21; 
    public static final int FC_ENV_NOMEM = 22;
    public static final int FC_ENV_NOWEBVIEW = 23;

    // raw data values by key; use setRawData() to store
    private final Map<String, Double> mRawDataMap;
    private final VChapterConfig mChapterConfig;
    private final String mBenchmarkId;
    private String mMorphAlgorithm;
    private Double mScore;
    private double mDuration;
    private int mFailedCode;
    private String mExplanation;
    private double mScoreSampleStDev;
    private long mInitialMemory;
    private long mFinalMemory;
    private Bitmap mScreenshot;
    private JSONObject mStorageObject;

    // number of samples the score is based on
    private final int mScoreSampleCount;

    /* battery / temperature info map
     */
    private final HashMap<String, Object> mBatteryInfoMap;

    /* time_in_state
     */
    private JSONArray mTimeInStateInitial; // time in state at the beginning of a benchmark
    private JSONObject mTimeInStateDiff;   // time_in_state difference (after - before)

    static public final String TIS_DIFF = "tisDiff";

    /* multi profiler data
     */
    private String mProfilerData;

    /*
     * Some Constructors for normal Benchmarking
     * The BenchmarkResult will be detached from the Benchmark execution
     * context
     */

    public BenchmarkResult(String benchmarkId, VChapterConfig chapter, String browser) {

        mBenchmarkId = benchmarkId;
        mChapterConfig = chapter;
        mMorphAlgorithm = browser;
        mRawDataMap = new HashMap<String, Double>();
        mFailedCode = FC_OK;
        mExplanation = null;
        mScore = null;
        mScoreSampleCount = 1;
        mScoreSampleStDev = 0;
        mDuration = 0;
        mInitialMemory = 0;
        mFinalMemory = mInitialMemory;
        mScreenshot = null;

        mBatteryInfoMap = new HashMap<String, Object>();

        mTimeInStateInitial = null;
        mTimeInStateDiff = new JSONObject();

        mProfilerData = null;
    }


    /*
     * Constructor WITH attributes
     */

    public BenchmarkResult(String benchmarkId, VChapterConfig chapter, double score, int scoreSamples, double scoreStDev) {

        mBenchmarkId = benchmarkId;
        mChapterConfig = chapter;
        mMorphAlgorithm = null;
        // This form has no raw-data map, so setRawData(), setFailed() with a non-OK code,
        // getRawData() and getRawDataCount() would throw NullPointerException.
        mRawDataMap = null;
        mFailedCode = FC_OK;
        mExplanation = null;
        mScore = score;
        mScoreSampleCount = scoreSamples;
        mScoreSampleStDev = scoreStDev;
        mDuration = 0;
        mInitialMemory = 0;
        mFinalMemory = mInitialMemory;
        mScreenshot = null;

        mBatteryInfoMap = new HashMap<String, Object>();

        mTimeInStateInitial = null;
        // The time-in-state diff is null here, so toStorageObject() stores null under TIS_DIFF.
        mTimeInStateDiff = null;

        mProfilerData = null;
    }

    /*
     * Create BenchmarkResult from a JSON string.
     * Returns null if the string can't be parsed.
     */
    public static BenchmarkResult createFromJSON(String jsonString) {
        try {
            JSONObject jo = new JSONObject(jsonString);
            return new BenchmarkResult(jo);
        } catch (JSONException e) {
            Logger.apiException(e, "parsing BenchmarkResult json");
            return null;
        }
    }

    /*
     * Following routine will build the values to be placed into BenchmarkResult
     */
    public BenchmarkResult(JSONObject jsonObject) throws JSONException {
        
        // Mandatory fields
        mBenchmarkId = jsonObject.getString("id");
        mChapterConfig = VChapterConfig.createFromJsonValues(jsonObject);
        // A missing "morph" gives null rather than an empty string.
        mMorphAlgorithm = jsonObject.optString("morph", null);

        mRawDataMap = new HashMap<String, Double>();
        JSONObject rawMap = jsonObject.optJSONObject("raw");
        if (rawMap != null) {
            for (Iterator<?> i = rawMap.keys(); i.hasNext();) {
                String key = (String) i.next();
                // Every raw value must be numeric; a non-numeric entry throws JSONException and
                // the whole parse fails.
                double val = rawMap.getDouble(key);
                mRawDataMap.put(key, val);
            }
        }
     
        mFailedCode = jsonObject.optInt("failedCode", FC_OK);
        mExplanation = jsonObject.optString("explanation", null);
        
        // optDouble returns NaN when "score" is missing or not a number; NaN is mapped to a null
        // score.
        double tmpScore = jsonObject.optDouble("score");
        mScore = Double.isNaN(tmpScore) ? null : tmpScore;        
        // A missing or zero sample count is raised to 1, so the count is never below 1.
        mScoreSampleCount = Math.max(jsonObject.optInt("score_count"),1);
        mScoreSampleStDev = jsonObject.optDouble("score_stdev", 0.);

        mDuration = jsonObject.optDouble("duration", 0.);
        mProfilerData = jsonObject.optString("profilerData", null);

        mInitialMemory = jsonObject.has("memAInitial") ? jsonObject.getLong("memAInitial") : 0;
        // A missing final memory value defaults to the initial one, matching the constructors
        // where both start equal.
        mFinalMemory = jsonObject.has("memAFinal") ? jsonObject.getLong("memAFinal") : mInitialMemory;

        mBatteryInfoMap = new HashMap<String, Object>();
        JSONObject jsonBatteryMap = jsonObject.optJSONObject("battery");
        if (jsonBatteryMap != null) {
            for (Iterator<?> i = jsonBatteryMap.keys(); i.hasNext();) {
                String key = (String) i.next();
                // Battery values are read back as doubles, even if they were stored with another
                // numeric type.
                double val = jsonBatteryMap.getDouble(key);
                mBatteryInfoMap.put(key, val);
            }
        }

        JSONArray timeInStateInitial = jsonObject.optJSONArray("tisInitial");
        JSONArray timeInStateFinal = jsonObject.optJSONArray("tisFinal");
        mTimeInStateDiff = jsonObject.optJSONObject(TIS_DIFF);

        // here we have to calculate the time in state difference, as it is missing
        if (mTimeInStateDiff == null && timeInStateFinal != null) {
            mTimeInStateDiff = new JSONObject();
            for (int iCore=0; iCore<timeInStateFinal.length(); iCore++) {
                JSONObject myTiSFinal = timeInStateFinal.optJSONObject(iCore);
                if (myTiSFinal != null) {
                    for (final Iterator<String> j = myTiSFinal.keys(); j.hasNext();) {
                        String key = j.next();
                        long val = myTiSFinal.getLong(key);

                        // negative values are corrected with the initial time in state of the same core
                        if (val < 0) {
                            JSONObject myTiSInitial = timeInStateInitial != null ? timeInStateInitial.optJSONObject(iCore) : null;
                            if (myTiSInitial != null) {
                                val += myTiSInitial.optLong(key);
                            }
                            if (val < 0) // e.g. no timeInStateInitial present
                                val = 0;
                        }

                        // Diffs for the same key are summed across all cores; e.g. 700 on core 0
                        // and 200 on core 1 give 900.
                        if (mTimeInStateDiff.has(key)) {
                            val += mTimeInStateDiff.getLong(key);
                        }
                        mTimeInStateDiff.put(key, val);
                    }
                }
            }
        }
    }

    /*
     * Publicly visible utilities
     */
    public String getBenchmarkId() {
        return mBenchmarkId;
    }
   
    public String getLocalizedName(Context c) {
        AbstractBenchmark.Identity id = AbstractBenchmark.ID(mBenchmarkId);
        return AbstractBenchmark.getLocalizedName(id, c);
     }

    public VChapterConfig getChapterConfig() {
        return mChapterConfig;
    }

    public String getScoreMorphAlgorithm() {
        return mMorphAlgorithm;
    }

    public Double getScore() {
        return mScore;
    }

    public int getRawDataCount() {
        return mRawDataMap.size();
    }
    
    
    
    /*
     * Retrieve the key set of the mRawDataMap
     */
    public Set<String> getRawDataKeys() {
        return mRawDataMap.keySet();
    }
    
    public Map<String, Double> getRawData() {
        return mRawDataMap;
    }
    
    public double getRawData(String key) {
        // A missing key gives -1, which can't be told apart from a stored -1.
        if (mRawDataMap.containsKey(key)) {
            return mRawDataMap.get(key);
        } else {
            Logger.apierror("key " + key + " not found. returning -1.");
            return -1.;
        }
    }
   


    public boolean getHasFailed() {
        return mFailedCode != FC_OK;
    }

    public int getFailedCode() {
        return mFailedCode;
    }
    
    public String getFailureExplanation() {
        return mExplanation;
    }
    
    /**
     * Returns the time taken to execute the benchmark.
     * @return Execution time in seconds
     */
    public double getDuration() {
        return mDuration;
    }

    public HashMap<String, Object> getBatteryInfo() {
        return mBatteryInfoMap;
    }

    public JSONArray getTimeInStateInitial() {
        return mTimeInStateInitial;
    }

    public JSONObject getTimeInStateDiff() {
        return mTimeInStateDiff;
    }

    /**
     * Get bitmap with screenshot taken at the end of performance test or null if not taken
     * @return Bitmap
     */
    public Bitmap getScreenshot() {
        return mScreenshot;
    }

    /**
     * Returns available free memory at the beginning of a benchmark
     * @return Free memory in KB  
     */
    public long getInitialMemory() {
        return mInitialMemory;
    }

    /**
     * Returns available free memory at the end of a benchmark
     * @return Free memory in KB  
     */
    public long getFinalMemory() {
        return mFinalMemory;
    }

    /**
     * Returns if there is any battery info
     * @return true if battery info map is not empty
     */
    public boolean isTemperatureValid() {
        return !mBatteryInfoMap.isEmpty();
    }

    /* Give output for submission to the Server
     */

    @Override
    public JSONObject toSubmissionJSON() {
        JSONObject jo;
        try {
            jo = new JSONObject();
            jo.put("id", mBenchmarkId);
            mChapterConfig.saveToJsonValues(jo);
            jo.put("morph", mMorphAlgorithm);


            JSONObject rawMap = new JSONObject();
            if (mRawDataMap != null) {

                for (String key: mRawDataMap.keySet()) {    // list of Strings
                    rawMap.put(key, mRawDataMap.get(key));
                }
            }
            jo.put("raw", rawMap);

            // "failed" is always written, but "failedCode" only on failure; readers default a
            // missing code to FC_OK.
            jo.put("failed", getHasFailed());
            if(getHasFailed()) {
                jo.put("failedCode", mFailedCode);
            }
            if(mExplanation != null) {
                jo.put("explanation", mExplanation);
            }

            // A null score is stored as JSON null, so the key is dropped from the object;
            // createFromJSON then reads it back as null.
            jo.put("score", mScore);
            jo.put("duration", mDuration);

            jo.put("memAInitial", mInitialMemory);
            jo.put("memAFinal", mFinalMemory);

            // !!! if there isn't any battery data, don't add it to the submission result at all
            if (!mBatteryInfoMap.isEmpty()) {
                JSONObject jsonBatteryMap = new JSONObject();
                for (String key : mBatteryInfoMap.keySet()) {
                    jsonBatteryMap.put(key, mBatteryInfoMap.get(key));
                }
                jo.put("battery", jsonBatteryMap);
            }

            // time-in-state values are not sent; see storage object

            // multi profiler data
            if (mProfilerData != null) {
                jo.put("profilerData", mProfilerData);
            }

        } catch (JSONException e) {
            Logger.apiException(e, "json error: " + e.getMessage());
            jo = null;
        }
        return jo;
    }

    /*
     * Row for the e-mail table: localized name and score or failure
     */
    public String[] toEmailTableRow(Context c) {
        String score;
        if(mFailedCode!=FC_OK) {
            // On failure the score is never shown; a null explanation shows as "Failed: null".
            score = "Failed: " + mExplanation;
        } else {
            // A score that was never set shows as the text "null".
            score = String.valueOf(mScore);
            
            if (mExplanation != null) {
                score = score + " " + mExplanation;
            }
        }
        String[] data = new String[] {getLocalizedName(c), score};
        return data;
    }

    /*
     * Storage representation, built once and cached
     */
    public JSONObject toStorageObject() {
        // The cached object is returned on later calls even if setters ran after the first call;
        // later changes won't show up.
        if (mStorageObject != null) {
            return mStorageObject;
        } else {
            JSONObject storageObject = new JSONObject();
            try {
                storageObject.put("id", mBenchmarkId);
                mChapterConfig.saveToJsonValues(storageObject);
                if (mRawDataMap != null) {
                    JSONObject jo = new JSONObject();
                    for (String key : mRawDataMap.keySet()) {
                        // A single bad raw value, for example NaN which JSONObject rejects, is
                        // logged and skipped rather than stopping the whole object.
                        try {
                            jo.put(key, mRawDataMap.get(key));
                        } catch (JSONException e) {
                            Logger.apiException(e);
                        }
                    }
                    storageObject.put("raw", jo);
                }
                storageObject.put("failed", getHasFailed());
                if(getHasFailed()) {
                    storageObject.put("failedCode", mFailedCode);
                }
                if(mExplanation != null) {
                    storageObject.put("explanation", mExplanation);
                }
                storageObject.put("morph", mMorphAlgorithm);
                storageObject.put("score",          mScore);
                storageObject.put("score_count",    mScoreSampleCount);
                storageObject.put("score_stdev",    mScoreSampleStDev);
                storageObject.put("duration",       mDuration);
                storageObject.put("memAInitial",    mInitialMemory);
                storageObject.put("memAFinal",      mFinalMemory);

                // !!! if there isn't any battery data, don't add it at all
                if (!mBatteryInfoMap.isEmpty()) {
                    JSONObject jsonBatteryMap = new JSONObject();
                    for (String key : mBatteryInfoMap.keySet()) {
                        jsonBatteryMap.put(key, mBatteryInfoMap.get(key));
                    }
                    storageObject.put("battery", jsonBatteryMap);
                }

                // The time-in-state diff is kept only in storage, never in the submission.
                storageObject.put(TIS_DIFF, mTimeInStateDiff);

                if (mProfilerData != null)
                    storageObject.put("profilerData", mProfilerData);

            } catch (JSONException e) {
                Logger.apiException(e);
            }
            // Cached even when an exception stopped filling partway, so a partial object is
            // returned from then on.
            mStorageObject = storageObject;
            return storageObject;
        }
    }


    /*
     * Routines to add Raw Data values. This will also maintain RawDataCount!!
     */

    public void setRawData(String key, double val) {

        // in internal builds, report keys that are set more than once
        if (VellamoBuildConfig.QUALCOMM_INTERNAL) { 
            if (mRawDataMap.containsKey(key)) {
                Logger.apierror("key " + key + " already present, replacing");
            }
        }

        // A repeated key replaces the old value; only internal builds log a warning.
        mRawDataMap.put(key, val);
    }   

    /*
     * This interface is used by benchmarks to indicate immediately 
     * when a score is ready. 
     * 
     * Setting a score clears the morph algorithm.
     */
    public void setScore(double score) {
        if (mScore != null) {
            Logger.apierror("multiple sets");
        }
        mScore = score;
        // A direct score makes morphing unnecessary, so the morph algorithm is cleared and written
        // as null.
        mMorphAlgorithm = null;
    }

    public void setFailed(int failedCode, String explanation){
        mFailedCode = failedCode;
        if(mFailedCode != FC_OK) {
            // Every failure also adds a raw "failed" value of 1.0, so the failure shows up in the
            // raw data.
            mRawDataMap.put("failed", 1.);
        }
        mExplanation = explanation;

    }  

    public void setDuration(double duration) {
        // Negative durations are clamped to 0.
        mDuration = Math.max(0,duration);
    }

    public void setInitialAllocableMemory(long m) {
        // Shifting right by 10 turns bytes into KB, e.g. 2097152 bytes gives 2048.
        mInitialMemory = m >> 10;

        // Keeps final memory at least equal to initial until setFinalAllocableMemory() sets the
        // real value.
        if (mFinalMemory < mInitialMemory)
            mFinalMemory = mInitialMemory;
    }

    public void setFinalAllocableMemory(long m) {
        mFinalMemory = m >> 10;
    }

    public void updateBatteryInfo(HashMap <String, Object> batteryUpdate) {
        if (batteryUpdate != null) {
            for (String key : batteryUpdate.keySet())
                mBatteryInfoMap.put(key, batteryUpdate.get(key));
        }
    }

    public void setTimeInStateInitial() {
        mTimeInStateInitial = AndroidTargetInfo.getCPUTimeInState();
    }

    public void setTimeInStateFinal() {
        // This needs setTimeInStateInitial() to have run first; the diff is computed against that
        // initial snapshot.
        mTimeInStateDiff = AndroidTargetInfo.updateCPUTimeInState(mTimeInStateInitial);
    }

    public void setMultiProfilerV2Data(long data[], long events[]) {

        // read core count and find the start time of benchmark
        int num_cores = (int)data[0];
        int curr = 1;
        long start_time = Long.MAX_VALUE;
        for (int i = 0; i < num_cores; i++) {
            int count = (int)data[curr+1];
            // The benchmark start is the earliest timestamp among the cores' first entries.
            start_time = Math.min(start_time, data[curr + 2]);
            curr += count + 2;
        }

        // allocate a buffer to compactly store the profiler data
        // x 4: each int is 4 bytes
        ByteBuffer data_buf = ByteBuffer.allocate((data.length + events.length) * 4);

        // add core count and frequency event data
        data_buf.putInt(num_cores);
        curr = 1;
        for (int i = 0; i < num_cores; i++) {
            data_buf.putInt((int)data[curr]);

            // add frequency transition data for the current core
            // timestamp normalized with start time
            int count = (int)data[curr+1];
            data_buf.putInt(count);
            curr += 2;
            for (int j = 0; j < count; j += 2) {
                // Timestamps are made relative to start and divided by 1000. The cast to int comes
                // after the division.
                data_buf.putInt((int)((data[curr + j] - start_time) / 1000));
                data_buf.putInt((int)data[curr + j + 1]);
            }
            curr += count;
        }

        // add benchmark event data
        for (int i = 0; i < events.length; i += 4) {

            // add timestamp and the three event values
            data_buf.putInt((int)((events[i] - start_time) / 1000));
            data_buf.putInt((int)events[i+1]);
            data_buf.putInt((int)events[i+2]);
            data_buf.putInt((int)events[i+3]);
        }

        // compress the buffer and encode with base64
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();

            GZIPOutputStream gos = new GZIPOutputStream(os) {
                {
                    // set compression level to best
                    def.setLevel(Deflater.BEST_COMPRESSION);
                }
            };

            gos.write(data_buf.array());
            gos.flush();
            // The gzip trailer is written only by finish(); the bytes are read after close(), so
            // the stream is complete.
            gos.finish();
            gos.close();
            byte[] b = os.toByteArray();
            os.close();
            // NO_WRAP gives a single line of Base64 that fits in one JSON string value.
            mProfilerData = Base64.encodeToString(b, Base64.NO_WRAP);

        } catch (IOException e) {
            Logger.apierror(e.getMessage());
        }
    }

    public void setScreenshot(Bitmap s) {
        mScreenshot = s;
    }

    
    /*
     * Read-Only access to browser selection
     */
    public BrowserSelection getBrowserSelection() {
        return null;
    }

}
