/*
 * Holds one load measurement, a minimum and a size, for one connection type and target. It
 * converts the measurement to and from the stored JSON layout shared through NetworkEdgeResult,
 * and only the minimum is used as the measurement.
 */
package com.sysalix.vellamo.main.scores;

import com.sysalix.vellamo.shared.VTargetAttributes;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkEdgeLoadResult extends NetworkEdgeResult {
    public static final String TYPE_THIS = "load";

    public static final String MIN = "min";
    private static final String SIZE = "size";

    private final double mMin;
    private final double mSize;

    /**
     * A fresh measurement: its date is now and it is marked as still needing submission.
     */
    public NetworkEdgeLoadResult(final ConnectionType type,
                                 final VTargetAttributes _targetAttributes,
                                 final double min,
                                 final double size) {
        super(type, _targetAttributes);
        mMin = min;
        mSize = size;
    }

    /**
     * Reads the stored form, where min and size sit under "data" next to the base fields. A
     * missing key throws JSONException.
     */
    public NetworkEdgeLoadResult(final JSONObject jNetworkEdgePingResult) throws JSONException {
        super(jNetworkEdgePingResult);
        JSONObject data = jNetworkEdgePingResult.getJSONObject(NetworkEdgeResult.DATA);
        mMin = data.getDouble(MIN);
        mSize = data.getDouble(SIZE);
    }

    /**
     * Reads min and size from a flat object at its top level. The date and submission state start
     * fresh, as in the first constructor.
     */
    public NetworkEdgeLoadResult(final ConnectionType type,
                                 final VTargetAttributes _targetAttributes,
                                 final JSONObject jLoadValues)
            throws JSONException {
        super(type, _targetAttributes);
        mMin = jLoadValues.getDouble(MIN);
        mSize = jLoadValues.getDouble(SIZE);
    }

    @Override
    public double getMeasurement() {
        // The minimum is the value betterThan compares.
        return mMin;
    }

    @Override
    public String getType() {
        return TYPE_THIS;
    }

    @Override
    public JSONObject toStorageObject() throws JSONException {
        // data is attached to json before min and size are added. org.json keeps the object itself
        // rather than a copy, so the later values still appear in the output.
        JSONObject json = new JSONObject();
        JSONObject data = new JSONObject();
        toStorageObject(json, data);

        data.put(MIN, mMin);
        data.put(SIZE, mSize);
        return json;
    }
}
