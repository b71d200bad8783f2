/*
 * Holds an immutable challenge record and converts it to and from a JSON object string, so
 * ChallengeActivity can receive it as a single string extra. toJSON writes the name and both
 * scores, and adds each session id only when it is non-null. fromJSON reads these back, using
 * defaults for optional keys that are absent.
 */
package com.sysalix.vellamo;

import com.sysalix.skunkworks.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parameters of a challenge, serialized to JSON so they can travel in the intent
 * that starts ChallengeActivity. */
public class ChallengeParcel {

    public final String DevicePrettyName;
    public final String ChapHtml5Sid;
    public final int ChapHtml5Score;
    public final String ChapMetalSid;
    public final int ChapMetalScore;

    /**
     * The scores come before the session ids here, unlike the field order, so callers must pass
     * them in this argument order.
     */
    public ChallengeParcel(String devicePrettyName,
            int chapHtml5Score, int chapMetalScore,
            String chapHtml5Sid, String chapMetalSid) {

        DevicePrettyName = devicePrettyName;
        ChapHtml5Score = chapHtml5Score;
        ChapMetalScore = chapMetalScore;
        ChapHtml5Sid = chapHtml5Sid;
        ChapMetalSid = chapMetalSid;
    }

    public String toJSON() {
        JSONObject challengeObj = new JSONObject();
        try {
            // org.json drops a key whose value is null, so a null device name leaves prettyName
            // out and fromJSON later fails on it.
            challengeObj.put("prettyName", DevicePrettyName);
            challengeObj.put("chapHtml5Score", ChapHtml5Score);
            challengeObj.put("chapMetalScore", ChapMetalScore);
            
            // An absent id stays absent, so a round trip turns a null id back into null.
            if (ChapHtml5Sid != null)
                challengeObj.put("chapHtml5Sid", ChapHtml5Sid);
            if (ChapMetalSid != null)
                challengeObj.put("chapMetalSid", ChapMetalSid);
        } catch (JSONException e) {
            Logger.apierror("Can't create JSON from ChallengeParcel");
            return null;
        }

        return challengeObj.toString();
    }

    /** Returns the parcel or null on error */
    public static ChallengeParcel fromJSON(String json) {
        
        ChallengeParcel parcel = null;
        try {
            JSONObject challengeObj = new JSONObject(json);
            // prettyName is required. If it is missing, or any present value has the wrong type,
            // the JSONException is caught and null is returned.
            String prettyName = challengeObj.getString("prettyName");
            // A missing score becomes -1, and a missing id becomes null.
            int scoreHtml5 = challengeObj.has("chapHtml5Score") ?
                    challengeObj.getInt("chapHtml5Score") : -1;
            int scoreMetal = challengeObj.has("chapMetalScore") ?
                    challengeObj.getInt("chapMetalScore") : -1;
            String sidHtml5 = challengeObj.has("chapHtml5Sid") ?
                    challengeObj.getString("chapHtml5Sid") : null;
            String sidMetal = challengeObj.has("chapMetalSid") ?
                    challengeObj.getString("chapMetalSid") : null;
            parcel = new ChallengeParcel(prettyName, scoreHtml5, scoreMetal, sidHtml5, sidMetal);
        } catch (JSONException je) {
            Logger.apierror("Can't recreate ChallengeParcel from json string:\n" + json);
        }

        return parcel;
    }
}
