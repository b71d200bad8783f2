/*
 * Holds a device display name plus one ChapterScore per chapter, and turns it into or out of a
 * compact JSON string whose key "n" carries the name and whose key "s" carries an array of score
 * storage objects. Instances are built from the latest official scores of a ChapterScoresManager,
 * from a plain list, or from JSON text. toJSON and the private JSON constructor are the two ends
 * of that round trip. Scores are keyed by chapter, so a later score for the same chapter replaces
 * an earlier one.
 */
package com.sysalix.vellamo.main;

import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.vellamo.main.scores.ChapterScore;
import com.sysalix.vellamo.main.scores.ChapterScoresManager;
import com.sysalix.vellamo.shared.VChapter;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Storage class for the information to be beamed or transmitted over the air to
 * the other device.
 *
 */
public class MsgChallengeV3 {

	/**
	 * A missing "n" or "s" key throws JSONException up to createFromJSON, but a single malformed
	 * score entry is only logged and skipped, so the other scores still load.
	 */
	private MsgChallengeV3(String json) throws JSONException {
		JSONObject root = new JSONObject(json);
		DevicePrettyName = root.getString("n");

		ChapterScores = new HashMap<>();
		JSONArray jSubArray = root.getJSONArray("s");
		for (int i = 0; i < jSubArray.length(); i++) {
			JSONObject jSub = jSubArray.getJSONObject(i);
			try {
				ChapterScore chapterSCore = new ChapterScore(jSub);
				ChapterScores.put(chapterSCore.getChapter(), chapterSCore);
			} catch (Exception e) {
				Logger.apiException(e, "error parsing a single submission from JSON");
			}
		}
	}

	private final String DevicePrettyName;
	private final HashMap<VChapter, ChapterScore> ChapterScores;

	/**
	 * Returns null when the name is null or the manager has no official scores, so callers must
	 * check the result before serializing it.
	 */
	public static MsgChallengeV3 createFromLatestChapterScores(String devicePrettyName, ChapterScoresManager submissionsManager) {
		MsgChallengeV3 v = null;
		if (devicePrettyName != null) {
			ArrayList<ChapterScore> submissions = submissionsManager.getLastOfficialChapterScores();
			if (!submissions.isEmpty())
				v = new MsgChallengeV3(devicePrettyName, submissions);
		}

		return v;
	}

	public MsgChallengeV3(String prettyName, ArrayList<ChapterScore> chapterScores) {
		DevicePrettyName = prettyName;
		ChapterScores = new HashMap<>();
		for (ChapterScore chapterScore : chapterScores) {
			ChapterScores.put(chapterScore.getChapter(), chapterScore);
		}
	}

	/**
	 * Null input or text that isn't valid JSON gives null instead of an exception.
	 */
	public static MsgChallengeV3 createFromJSON(String jsonString) {
		if (jsonString != null) {
			try {
				return new MsgChallengeV3(jsonString);
			} catch (JSONException e) {
				Logger.apierror("can't create MsgChallengeV3 from JSON");
			}
		}

		return null;
	}

	/**
	 * Entries in "s" follow HashMap iteration order, not the order the scores were added. Null is
	 * returned if building the JSON fails.
	 */
	public String toJSON() {
		JSONObject root = new JSONObject();

		try {
			root.put("n", DevicePrettyName);
			JSONArray jSubArray = new JSONArray();
			for (ChapterScore submission : ChapterScores.values()) {
				jSubArray.put(submission.toStorageObject());
			}
			root.put("s", jSubArray);
		} catch (JSONException e) {
			Logger.apierror("can't create JSON from MsgChallengeV3");
			return null;
		}

		return root.toString();
	}

}
