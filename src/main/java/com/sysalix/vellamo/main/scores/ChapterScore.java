/*
 * Holds one chapter's benchmark outcome: its config, target attributes, numeric score,
 * completeness, trouble bits, date, details file path and per-benchmark results. It can be rebuilt
 * from JSON in two shapes: the device-stored shape with a "benchmark_results" array, or the
 * network shape with a "benchmarks" object. The storage JSON and its string form are built once
 * and cached until the submission id or the superseded flag changes. Package code attaches an
 * uploader and later reports the outcome through setSubmissionId or setSubmissionFailed, which
 * notify the submission listeners. toSubmissionJSON builds a smaller payload for the server.
 */
package com.sysalix.vellamo.main.scores;

import com.sysalix.skunkworks.utils.JSONUtils;
import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.skunkworks.utils.Numbers;
import com.sysalix.vellamo.benchmarks.BenchmarkResult;
import com.sysalix.vellamo.shared.VChapter;
import com.sysalix.vellamo.shared.VChapterConfig;
import com.sysalix.vellamo.shared.VTargetAttributes;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChapterScore implements ServerUplink.SubmissionGenerator {
    /**
     * Shared by toStorageObject and the JSON constructor, so the stored and restored keys always
     * agree.
     */
    private static final String BENCHMARK_RESULTS_STORAGE_KEY = "benchmark_results";

    public final VTargetAttributes targetAttributes;
    public final VChapterConfig chapterConfig;
    public final boolean isComplete;
    public final double numericScore;
    /**
     * Stored whole under "trouble", but only the bits kept by the 0xFFF0 mask reach the server as
     * error_code.
     */
    private final long troubleBitMask;
    public final Date date;
    public final String detailsHtmlFilePath;
    public final ArrayList<BenchmarkResult> benchmarkResults;

    /**
     * Null until the server assigns an id; null or empty counts as not yet submitted.
     */
    private String mSubmissionId = null;
    private boolean mVolatileFlagSuperseded = false;
    /**
     * Attached at most once, as setBenchmarkSessionUploader asserts that it is still null.
     */
    private BenchmarkSessionProcessor.UploadInterface mSessionUploader = null;
    private final ArrayList<SubmissionListener> mListeners = new ArrayList<SubmissionListener>();
    private final ArrayList<DeletionListener> mDeletionListeners = new ArrayList<DeletionListener>();
    /**
     * Caches for toStorageObject and toStorageString, cleared together whenever stored state
     * changes.
     */
    private JSONObject mStorageObject;
    private String mStorageString;

    public interface SubmissionListener {
        public void onChapterScoreSubmissionSucceeded(ChapterScore chapterScore, String submission_id);
        public void onChapterScoreSubmissionFailed(ChapterScore chapterScore, int errorCode, String message);
    }
    public interface DeletionListener {
        public void onChapterScoreDeletion(ChapterScore chapterScore);
    }

    public ChapterScore(VTargetAttributes _targetAttributes, VChapterConfig _chapterConfig, boolean _isComplete, double _numericScore, long _troubleBitMask, Date _date, String _detailsHtmlFilePath, ArrayList<BenchmarkResult> _benchmarkResults) {
        targetAttributes = _targetAttributes;
        chapterConfig = _chapterConfig;
        isComplete = _isComplete;
        numericScore = _numericScore;
        troubleBitMask = _troubleBitMask;
        date = _date;
        detailsHtmlFilePath = _detailsHtmlFilePath;
        benchmarkResults = _benchmarkResults;
    }

    /**
     * Requires "target_attributes" and "score"; "complete" defaults to false, "trouble" to 0, and
     * the date and details path fall back to a null input.
     */
    public ChapterScore(JSONObject jChapterScore) throws JSONException {
        targetAttributes = new VTargetAttributes(jChapterScore.getJSONObject("target_attributes"));
        chapterConfig = VChapterConfig.createFromJsonValues(jChapterScore);

        numericScore = jChapterScore.getDouble("score");
        isComplete = JSONUtils.readBoolean(jChapterScore, "complete", false);
        troubleBitMask = JSONUtils.readLong(jChapterScore, "trouble", 0L);
        date = Numbers.stringToLocaleDate(JSONUtils.readString(jChapterScore, "date", null));
        detailsHtmlFilePath = JSONUtils.readString(jChapterScore, "details_html_file", null);
        if (jChapterScore.has("submission_id"))
            mSubmissionId = jChapterScore.getString("submission_id");

        if (jChapterScore.has("benchmark_count")) {
            int benchmarkCount = jChapterScore.getInt("benchmark_count");
            // A count outside 0..1000 is logged and leaves benchmarkResults null instead of
            // failing the whole score.
            if (benchmarkCount >= 0 && benchmarkCount <= 1000) {
                JSONArray jBenchmarkResults = jChapterScore.optJSONArray(BENCHMARK_RESULTS_STORAGE_KEY);
                if (jBenchmarkResults != null) {
                    // A length mismatch throws, so a record whose count and array disagree is
                    // rejected as a whole.
                    if (jBenchmarkResults.length() != benchmarkCount) {
                        // sanity check to check that the schema of the store/restore objects match
                        throw new JSONException("check that the store/restore objects match on "+BENCHMARK_RESULTS_STORAGE_KEY);
                    }
                    // the new device code path
                    benchmarkResults = new ArrayList<BenchmarkResult>(benchmarkCount);
                    for (int i = 0; i < benchmarkCount; ++i) {
                        // Each element must be a JSON object, or the cast throws
                        // ClassCastException rather than JSONException.
                        JSONObject jBResult = (JSONObject)jBenchmarkResults.get(i);
                        BenchmarkResult bResult = new BenchmarkResult(jBResult);
                        benchmarkResults.add(bResult);
                    }
                } else {
                    // the from-the-network code path
                    JSONObject jBenchmarks = jChapterScore.optJSONObject("benchmarks");
                    if (jBenchmarks != null) {
                        // Here benchmark_count only sizes the list; the number of results follows
                        // the keys actually present.
                        benchmarkResults = new ArrayList<BenchmarkResult>(benchmarkCount);
                        // Result order follows the JSON object's key iteration order, not any
                        // stored order.
                        Iterator<?> keyIter = jBenchmarks.keys();
                        while (keyIter.hasNext()) {
                            String bId = (String) keyIter.next();

                            JSONObject jBenchmarkNet = jBenchmarks.optJSONObject(bId);
                            if (jBenchmarkNet != null) {
                                // An entry without "id" is a summary (mean score, repetition
                                // count, standard deviation); one with "id" holds the full
                                // BenchmarkResult form.
                                if (!jBenchmarkNet.has("id")) {
                                    double res = jBenchmarkNet.getDouble("score");
                                    int reps = jBenchmarkNet.getInt("score_count");
                                    double stdev = jBenchmarkNet.getDouble("score_stdev");
                                    benchmarkResults.add(new BenchmarkResult(bId, chapterConfig, res, reps, stdev));
                                } else {
                                    benchmarkResults.add(new BenchmarkResult(jBenchmarkNet));
                                }
                            } else {
                                // A bare value is read as the score, as one repetition with zero
                                // deviation; a non-numeric value becomes 0.0.
                                double res = jBenchmarks.optDouble(bId, 0.0);
                                benchmarkResults.add(new BenchmarkResult(bId, chapterConfig, res, 1, 0.0));
                            }
                        }
                    } else {
                        // benchmark_count is present but neither results shape is, so the record
                        // is rejected.
                        throw new JSONException("missing network benchmark data");
                    }
                }
            } else {
                Logger.apierror("Bad benchmarkCount=" + benchmarkCount);
                benchmarkResults = null;
            }
        } else {
            benchmarkResults = null;
        }
    }

    public VChapter getChapter() {
        return chapterConfig.Chapter;
    }

    public String getFlavor() {
        return chapterConfig.ChapterFlavor;
    }
    
    public String getFragrance() {
        return chapterConfig.ChapterFragrance;
    }

    public String getSubmissionId() {
        return mSubmissionId;
    }

    public void addListener(SubmissionListener listener) {
        // A duplicate is logged and ignored, so each listener is called at most once per event.
        if (mListeners.contains(listener))
            Logger.apierror("already added");
        else
            mListeners.add(listener);
    }

    public void removeListener(SubmissionListener listener) {
        if (!mListeners.contains(listener))
            Logger.apierror("not present");
        else
            mListeners.remove(listener);
    }

    public boolean getShouldSubmitToServer() {
        // True only when no id is known and an uploader is attached; scores restored from JSON
        // have no uploader unless one is set.
        return ((mSubmissionId == null || mSubmissionId.isEmpty()) && (mSessionUploader != null));
    }

    public boolean submitToServer() {
        // Returns false with no uploader; otherwise it returns the uploader's own result.
        return ((mSessionUploader != null) && mSessionUploader.uploadToServer());
    }

    void setBenchmarkSessionUploader(BenchmarkSessionProcessor.UploadInterface blob) {
        Logger.apiAssert(mSessionUploader == null);
        mSessionUploader = blob;
    }

    void setSubmissionId(String submissionId) {
        // submissionId must be non-null, since equals is called on it; the same id again is logged
        // and sends no notification.
        if (!submissionId.equals(mSubmissionId)) {
            mSubmissionId = submissionId;
            // the stored form must carry the new id
            mStorageObject = null;
            mStorageString = null;
            // Iterating a copy lets a listener add or remove listeners during its callback without
            // a ConcurrentModificationException.
            for (SubmissionListener l : new ArrayList<ChapterScore.SubmissionListener>(mListeners))
                l.onChapterScoreSubmissionSucceeded(this, mSubmissionId);
        } else
            Logger.apierror("setting the ID again");
    }

    void setSubmissionFailed(int errorCode, String message) {
        Logger.apiAssert(mSubmissionId == null);
        mSubmissionId = null;
        for (SubmissionListener l : new ArrayList<ChapterScore.SubmissionListener>(mListeners))
            l.onChapterScoreSubmissionFailed(this, errorCode, message);
    }

    public boolean getVolatileFlagSuperseded() {
        return mVolatileFlagSuperseded;
    }

    public void setVolatileFlagSuperseded(boolean isSuperseded) {
        // The caches are dropped only on a real change, so repeated calls with the same value keep
        // them.
        if (mVolatileFlagSuperseded != isSuperseded) {
            mStorageObject = null;
            mStorageString = null;
        }
        mVolatileFlagSuperseded = isSuperseded;
    }

    public void addListener(DeletionListener listener) {
        if (mDeletionListeners.contains(listener))
            Logger.apierror("already added");
        else
            mDeletionListeners.add(listener);
    }

    public void removeListener(DeletionListener listener) {
        if (!mDeletionListeners.contains(listener))
            Logger.apierror("not present");
        else
            mDeletionListeners.remove(listener);
    }

    public void notifyForDeletion() {
        // A copy is iterated for the same reason as in the submission callbacks.
        for (DeletionListener l : new ArrayList<ChapterScore.DeletionListener>(mDeletionListeners))
            l.onChapterScoreDeletion(this);
    }

    /**
     * Builds the storage form once and caches it; on a JSON error it returns null and leaves the
     * cache empty, so the next call tries again.
     */
    public JSONObject toStorageObject() {
        JSONObject jChapterScore = null;
        // The cached object is returned as is, so callers that change it change every later save.
        // The listeners do not clear this cache; a new submission id does.
        if (mStorageObject != null) {
            jChapterScore = mStorageObject;
        } else {
            try {
                jChapterScore = new JSONObject();
                jChapterScore.put("target_attributes", targetAttributes.saveToJsonObject());

                chapterConfig.saveToJsonValues(jChapterScore);

                jChapterScore.put("score", numericScore);
                jChapterScore.put("complete", isComplete);
                jChapterScore.put("trouble", troubleBitMask);
                if (date != null)
                    jChapterScore.put("date", Numbers.dateToLocaleString(date));
                if (detailsHtmlFilePath != null)
                    jChapterScore.put("details_html_file", detailsHtmlFilePath);
                if (mSubmissionId != null)
                    jChapterScore.put("submission_id", mSubmissionId);
                // benchmark_count is written together with the array, so the constructor takes its
                // device-stored path on reload; null results write neither key.
                if (benchmarkResults != null) {
                    int benchmarkCount = benchmarkResults.size();
                    jChapterScore.put("benchmark_count", benchmarkCount);

                    JSONArray jBResults = new JSONArray();
                    for (int i = 0; i < benchmarkCount; i++) {
                        BenchmarkResult bResult = benchmarkResults.get(i);
                        jBResults.put(i, bResult.toStorageObject());
                    }
                    jChapterScore.put(BENCHMARK_RESULTS_STORAGE_KEY, jBResults);
                }

                mStorageObject = jChapterScore;
            } catch (JSONException e) {
                Logger.apiException(e, "json error: " + e.getMessage());
                jChapterScore = null;
            }
        }
        return jChapterScore;
    }

    public String toStorageString() {
        // Builds on the cached object, so both caches describe the same state.
        if (mStorageString == null)
            mStorageString = toStorageObject().toString();
        return mStorageString;
    }

    /* end storage methods */

    @Override
    public JSONObject toSubmissionJSON() {
        // Unlike the storage form, this carries no target attributes, date, id or per-benchmark
        // results, and the score goes under "client_score".
        JSONObject jScore = null;
        try {
            jScore = new JSONObject();

            chapterConfig.saveToJsonValues(jScore);

            // score
            jScore.put("client_score", numericScore);

            // extra
            jScore.put("complete", isComplete);
            // Only the masked bits are sent; for example 0x12345 & 0xFFF0 gives 0x2340.
            jScore.put("error_code", (troubleBitMask & 0x0000FFF0L));
        } catch (JSONException e) {
            Logger.apiException(e, "storage string conversion");
            jScore = null;
        }
        return jScore;
    }
}
