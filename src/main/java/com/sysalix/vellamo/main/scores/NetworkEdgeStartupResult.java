/*
 * Holds one connection-startup measurement as three doubles (connecting time, connected time and a
 * change value) and converts it to and from the JSON storage form the result manager uses.
 * getMeasurement reports the change value.
 */
package com.sysalix.vellamo.main.scores;

import com.sysalix.vellamo.shared.VTargetAttributes;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkEdgeStartupResult extends NetworkEdgeResult {
    private final double mConnectingTime;
    private final double mConnectedTime;
    private final double mChanged;

    public final static String TYPE_THIS = "start";
    public static final String CHANGED = "chg";
    private static final String CONNECTING = "ing";
    private static final String CONNECTED = "ed";

    public NetworkEdgeStartupResult(ConnectionType type, VTargetAttributes targetAttributes,
                                    double connectingTime, double connectedTime, double changed) {
        super(type, targetAttributes);
        mConnectingTime = connectingTime;
        mConnectedTime = connectedTime;
        mChanged = changed;
    }

    /**
     * Rebuilds a stored result: the base class reads its own part from the same object, and the
     * three values come from the nested "data" object under the short keys. A missing key throws
     * JSONException, which the manager's getters turn into null.
     */
    public NetworkEdgeStartupResult(JSONObject jNetworkEdgePingResult) throws JSONException {
        super(jNetworkEdgePingResult);
        JSONObject data = jNetworkEdgePingResult.getJSONObject("data");

        mConnectingTime = data.getDouble(CONNECTING);
        mConnectedTime = data.getDouble(CONNECTED);
        mChanged = data.getDouble(CHANGED);
    }


    /**
     * Reads the three values from a flat object rather than a nested "data" member, with the
     * connection type and target attributes passed in separately.
     */
    public NetworkEdgeStartupResult(ConnectionType type, VTargetAttributes targetAttributes,
                                    JSONObject jStartupValues) throws JSONException {
        super(type, targetAttributes);

        mConnectingTime = jStartupValues.getDouble(CONNECTING);
        mConnectedTime = jStartupValues.getDouble(CONNECTED);
        mChanged = jStartupValues.getDouble(CHANGED);
    }

    @Override
    public double getMeasurement() {
        return mChanged;
    }

    @Override
    public String getType() {
        return TYPE_THIS;
    }

    /**
     * The base class receives both objects before the values are added. The three values go into
     * the data object under the same keys the JSON constructor reads.
     */
    @Override
    public JSONObject toStorageObject() throws JSONException {
        JSONObject json = new JSONObject();
        JSONObject data = new JSONObject();
        super.toStorageObject(json, data);

        data.put(CONNECTING, mConnectingTime);
        data.put(CONNECTED, mConnectedTime);
        data.put(CHANGED, mChanged);

        return json;
    }
}
