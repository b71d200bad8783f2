/*
 * Keeps every ChapterScore in one in-memory list in insertion order, and treats later entries as
 * newer. The constructor loads the list from an app data file, then moves any scores still held in
 * the older preference entry into the list and rewrites the file. processLastSession appends the
 * scores produced by a BenchmarkSessionProcessor and saves them, and the query methods walk the
 * list to pick the latest or comparable scores. Adding or removing a score rewrites the whole file
 * as a JSON array made from each score's cached storage string.
 */
package com.sysalix.vellamo.main.scores;

import android.content.Context;

import com.sysalix.skunkworks.utils.FileUtils;
import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.vellamo.R;
import com.sysalix.vellamo.main.IMainActivity;
import com.sysalix.vellamo.service.BenchmarkSessionParcel;
import com.sysalix.vellamo.shared.IRemember;
import com.sysalix.vellamo.shared.VChapter;
import com.sysalix.vellamo.shared.VChapterConfig;
import com.sysalix.vellamo.shared.VellamoBuildConfig;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChapterScoresManager {
    private final IMainActivity mIMain;
    private final Context mContext;

    /**
     * "Latest" in the queries below means last in this list, not the newest date.
     */
    private final ArrayList<ChapterScore> mChapterScores;
    /**
     * Null until processLastSession gets a valid parcel; it is replaced even if that session
     * yields no scores.
     */
    private BenchmarkSessionProcessor mLastSessionProcessor;

    public ChapterScoresManager(IMainActivity main) {
        mIMain = main;
        mContext = mIMain.getContext();
        mChapterScores = new ArrayList<ChapterScore>();
        mLastSessionProcessor = null;

        // from conventional file
        String prevDataString = FileUtils.readAppDataFile(mContext, SCORES_FILENAME);
        // Very short contents, such as an empty "[]" array, are not parsed.
        if (prevDataString != null && prevDataString.length() > 2)
            if (!loadJsonScoresArray(prevDataString))
                Logger.userMessagePassive(R.string.main_warn_reason_loading, mContext);

        // migrate scores kept in the older preference storage
        String v3001DataString = IRemember.testString(mContext, "chapter-scores", null);
        // The old entry is removed before parsing, so a bad entry is not retried on later starts,
        // and the file is written so the migrated scores persist.
        if (v3001DataString != null) {
            IRemember.remove(mContext, "chapter-scores");
            if (!loadJsonScoresArray(v3001DataString))
                    Logger.userMessagePassive(R.string.main_warn_reason_loading, mContext);
            doStoreToDisk();
        }
    }

    public boolean processLastSession(BenchmarkSessionParcel sessionParcel) {
        boolean processed = false;
        // A null parcel or one without undisplayed results returns false and leaves the last
        // processor unchanged.
        if (sessionParcel != null && sessionParcel.mUndisplayedResults != null && !sessionParcel.mUndisplayedResults.isEmpty()) {
            mLastSessionProcessor = new BenchmarkSessionProcessor(mIMain, sessionParcel);

            ArrayList<ChapterScore> processed_scores = mLastSessionProcessor.getChapterScores();
            if (!processed_scores.isEmpty()) {
                mChapterScores.addAll(processed_scores);

                doStoreToDisk();

                // The list was just made non-empty, so in practice this checks only the
                // preference, which limits the first-score notice to one time.
                boolean isFirstScore = (!isEmpty() && !IRemember.test(mContext, "got-firstscore", false));
                if (isFirstScore) {
                    Logger.userMessagePassive(R.string.notif_first_submission, mContext);
                    IRemember.set(mContext, "got-firstscore", true);
                }

                // An automatic session either uploads all new scores at once or writes its
                // automatic output, depending on a build-config flag.
                if (sessionParcel.IsAutomatic) {
                    boolean uploadNow = VellamoBuildConfig.QUALCOMM_INTERNAL;
                    if (uploadNow) {
                        mLastSessionProcessor.submitAllNewChapterScores(null);
                    } else {
                        mLastSessionProcessor.outputVAutomatic();
                    }
                }
                processed = true;
            } else {
                Logger.apierror("no score to process");
                Logger.userMessagePassive(R.string.summary_noscore_message, mContext);
            }
        } else {
            Logger.apierror("invalid BenchmarkSessionParcel");
        }
        return processed;
    }

    public boolean isEmpty() {
        return mChapterScores.isEmpty();
    }

    public BenchmarkSessionProcessor getLastSessionProcessor() {
        return mLastSessionProcessor;
    }

    /**
     * Returns the last complete score whose config equals the given one, or null; partial scores
     * never count.
     */
    public ChapterScore getLatestForExactConfig(VChapterConfig chapterConfig) {
        ChapterScore latest = null;
        for (ChapterScore score : mChapterScores) {
            if (score.chapterConfig.equals(chapterConfig)) {
                if (score.isComplete)
                    latest = score;
            }
        }
        return latest;
    }

    /**
     * Matches chapter and flavor only, so scores that differ only in fragrance also count.
     */
    public ChapterScore getLatestForSameFlavor(VChapterConfig chapterConfig) {
        ChapterScore latest = null;
        for (ChapterScore score : mChapterScores) {
            VChapterConfig scoreConfig = score.chapterConfig;
            if (scoreConfig.Chapter == chapterConfig.Chapter && scoreConfig.ChapterFlavor.equals(chapterConfig.ChapterFlavor)) {
                if (score.isComplete)
                    latest = score;
            }
        }
        return latest;
    }

    public ChapterScore getLatestForChapter(VChapter chapter) {
        ChapterScore latest = null;
        for (ChapterScore score : mChapterScores) {
            if (score.getChapter() == chapter) {
                if (score.isComplete)
                    latest = score;
            }
        }
        return latest;
    }

    /**
     * Keeps same-chapter scores other than the given instance (compared by reference), dropping
     * partial ones when excludePartial is set.
     */
    public ArrayList<ChapterScore> getComparableChapterScores(ChapterScore chapterScore, boolean excludePartial, boolean mostRecent) {
        ArrayList<ChapterScore> comparables = new ArrayList<ChapterScore>();
        for (ChapterScore score : mChapterScores) {
            if (score.getChapter() == chapterScore.getChapter() && score != chapterScore && !(excludePartial && !score.isComplete))
                comparables.add(score);
        }

        // Keeps the last score seen for each other config, which is the newest by insertion order.
        // Scores with the same exact config as the given score are always
        // removed.
        if (mostRecent) {
            ArrayList<VChapterConfig> selectedConfigs = new ArrayList<VChapterConfig>();
            // Example: comparables [A1, B1, A2, C1] with the given score in config C leaves [B1,
            // A2]: C1 shares C, A2 is the newest A, B1 the only B, and A1 an older A.
            for (int i=comparables.size()-1; i>=0; i--) {

                ChapterScore s = comparables.get(i);
                VChapterConfig scoreConfig = s.chapterConfig;

                boolean removeScore;
                if (!s.chapterConfig.equals(chapterScore.chapterConfig)) {
                    if (!selectedConfigs.contains(scoreConfig)) {
                        selectedConfigs.add(scoreConfig);
                        removeScore = false;
                    } else {
                        removeScore = true;
                    }
                } else {
                    removeScore = true;
                }

                if (removeScore)
                    comparables.remove(i); // walking backwards, earlier indices are unaffected
            }
        }

        return comparables;
    }

    public ArrayList<ChapterScore> getLastOfficialChapterScores() {
        // Collects the distinct configs in order of first appearance; a config with only partial
        // scores adds nothing below.
        ArrayList<VChapterConfig> chapterConfigs = new ArrayList<VChapterConfig>();
        for (ChapterScore chapterScore : mChapterScores) {
            VChapterConfig scoreConfig = chapterScore.chapterConfig;
            if (!chapterConfigs.contains(scoreConfig))
                chapterConfigs.add(scoreConfig);
        }
        ArrayList<ChapterScore> chapterScores = new ArrayList<ChapterScore>();
        for (VChapterConfig c : chapterConfigs) {
            ChapterScore latest = getLatestForExactConfig(c);
            if (latest != null) {
                chapterScores.add(latest);
            }
        }

        return chapterScores;
    }

    public ArrayList<ChapterScore> getAllChapterScores() {
        // Returns the live list, so a caller's changes alter the manager and the next save.
        return mChapterScores;
    }

    public boolean removeScore(ChapterScore chapterScore) {
        // The details file is deleted before the list is checked, so it goes even when the score
        // is not in this manager.
        String chapterFile = chapterScore.detailsHtmlFilePath;
        if (chapterFile != null && !FileUtils.deleteAbsFile(chapterFile))
            Logger.warn("Score details file for deleted score not deleted");
        boolean result = mChapterScores.remove(chapterScore);
        if (result)
            doStoreToDisk();
        return result;
    }

    /**
     * Round-trips through the storage form to make a separate instance with the same data and
     * submission id but no uploader or listeners; any failure is logged and leaves the list
     * unchanged.
     */
    public void copyToLocal_INT(ChapterScore chapterScore) {
        try {
            JSONObject chapterScoreObject = chapterScore.toStorageObject();
            ChapterScore score2 = new ChapterScore(chapterScoreObject);
            mChapterScores.add(score2);
            doStoreToDisk();
            Logger.wtf("Score added, now reload the list to see it");
        } catch (Exception e) {
            Logger.apiException(e);
        }
    }

    public void doTeardown() {
        doStoreToDisk();
    }

    public void doStoreToDisk() {
        // scores are saved to storage via this method
        String scoresJson = getJsonScoresString();
        if (!FileUtils.writePackageFile(mContext, SCORES_FILENAME, scoresJson))
            Logger.warn("Issues saving the scores locally.");
    }

    public static void resetScoresAndSubmissions(Context context) {
        Logger.notImplemented();
    }

    /* storage methods */

    private final static String SCORES_FILENAME = "chapterscores.json";

    /////////////////////////////////////////////////////////////////////
    //
    // loadJsonScoresArray
    //
    // Load a json array containing ChapterScores, as stored on the 
    // device.  Loading stops at the first error; scores read before
    // it are kept.
    // Parameters 
    //     storedJson -- String containing the json array
    // Returns:
    //     true if all scores were loaded, false otherwise
    //
    private boolean loadJsonScoresArray(String storedJson) {
        boolean loads = true;

        try {
            JSONArray s_array = new JSONArray(storedJson);
            // we need to iterate over array objects
            for (int si=0; si < s_array.length(); ++si) {
                JSONObject jscore = s_array.getJSONObject(si);
                // Appends after any scores already loaded, so at construction the file's scores
                // come before the migrated ones.
                ChapterScore cs = new ChapterScore(jscore);
                mChapterScores.add(cs);
            }
        } catch (Exception e2) {
            Logger.apiException(e2, "error recreating scores from json data: "+storedJson);
            loads = false;
        }

        return loads;
    }

    /////////////////////////////////////////////////////////////////////
    //
    // getJsonScoresString
    //
    // Return the object as a json array.
    // Parameters:
    //    none
    // Returns:
    //    json string corresponding to the score array.
    //
    private String getJsonScoresString() {

        // convert to json (size 1000 intial)
        StringBuilder jsonStringBuilder = new StringBuilder(1000);
        // Joins each score's cached string instead of building a JSONArray, so scores whose stored
        // state is unchanged are not serialized again.
        jsonStringBuilder.append("[");
        for (ChapterScore score : mChapterScores) {
            String score_json = score.toStorageString();
            jsonStringBuilder.append(score_json).append(',');
        }
        // replace the last comma with a closing brace
        jsonStringBuilder.setCharAt(jsonStringBuilder.length()-1, ']');

        return jsonStringBuilder.toString();
    }
}
