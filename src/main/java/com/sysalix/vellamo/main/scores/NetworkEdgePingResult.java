/*
 * Holds ping statistics for one connection type and target: minimum, average, maximum, mdev and
 * count. An object is built fresh, from a stored object or from a flat values object, and saved
 * back in the stored layout that NetworkEdgeResult defines. Only the minimum feeds getMeasurement,
 * and so betterThan.
 */
package com.sysalix.vellamo.main.scores;

import com.sysalix.vellamo.shared.VTargetAttributes;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkEdgePingResult extends NetworkEdgeResult {
    public static final String TYPE_THIS = "ping";

    public static final String MIN = "min";
    private static final String AVG = "avg";
    private static final String MAX = "max";
    private static final String MDEV = "mdev";
    /**
     * The count is read and written as an int; the other four values are doubles.
     */
    private static final String COUNT = "count";

    private final double mMin;
    private final double mAvg;
    private final double mMax;
    private final double mMdev;
    private final int mCount;

    /**
     * A fresh measurement: its date is now and it is marked as still needing submission.
     */
    public NetworkEdgePingResult(final ConnectionType type,
                                 final VTargetAttributes _targetAttributes,
                                 final double min,
                                 final double avg,
                                 final double max,
                                 final double mdev,
                                 final int count) {
        super(type, _targetAttributes);

        mMin = min;
        mAvg = avg;
        mMax = max;
        mMdev = mdev;
        mCount = count;
    }

    /**
     * Stored form: the five values sit under "data" next to the base fields. Any missing key
     * throws JSONException.
     */
    public NetworkEdgePingResult(final JSONObject jNetworkEdgePingResult) throws JSONException {
        super(jNetworkEdgePingResult);
        JSONObject data = jNetworkEdgePingResult.getJSONObject(NetworkEdgeResult.DATA);
        mMin = data.getDouble(MIN);
        mAvg = data.getDouble(AVG);
        mMax = data.getDouble(MAX);
        mMdev = data.getDouble(MDEV);
        mCount = data.getInt(COUNT);
    }

    /**
     * Reads the five values from the top level of a flat object. The date and submission state
     * start fresh.
     */
    public NetworkEdgePingResult(final ConnectionType type,
                                 final VTargetAttributes _targetAttributes,
                                 final JSONObject jPingValues)
            throws JSONException {
        super(type, _targetAttributes);

        mMin = jPingValues.getDouble(MIN);
        mAvg = jPingValues.getDouble(AVG);
        mMax = jPingValues.getDouble(MAX);
        mMdev = jPingValues.getDouble(MDEV);
        mCount = jPingValues.getInt(COUNT);
    }

    @Override
    public double getMeasurement() {
        return mMin;
    }

    @Override
    public String getType() {
        // "ping" becomes the prefix of the stored key type, for example "ping_WIFI".
        return TYPE_THIS;
    }

    @Override
     public JSONObject toStorageObject() throws JSONException {
         // data is attached before the values are put into it. org.json keeps the same object, so
         // the values still appear in the output.
         JSONObject json = new JSONObject();
         JSONObject data = new JSONObject();
         toStorageObject(json, data);

         data.put(MIN, mMin);
         data.put(AVG, mAvg);
         data.put(MAX, mMax);
         data.put(MDEV, mMdev);
         data.put(COUNT, mCount);
         return json;
     }
}
