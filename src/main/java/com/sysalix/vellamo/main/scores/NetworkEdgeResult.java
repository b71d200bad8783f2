/*
 * Base for network edge measurements. It tracks the connection type, target attributes, date and
 * whether the result still has to be submitted, and reads and writes the shared parts of the
 * stored JSON. Subclasses supply a type name, a measurement and their own values. Their JSON
 * constructors call the matching constructor here first, and their toStorageObject calls the
 * package-private toStorageObject(json, data) to add the key and the common data fields.
 */
package com.sysalix.vellamo.main.scores;

import com.sysalix.skunkworks.utils.JSONUtils;
import com.sysalix.skunkworks.utils.Numbers;
import com.sysalix.vellamo.main.comm.DataParsersV3;
import com.sysalix.vellamo.shared.VTargetAttributes;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class NetworkEdgeResult {
    public static final String KEY = "key";

    public static final String DATA = "data";
    private static final String DATA_DATE = "date";
    private static final String DATA_TARGET_ATTR = "target_attr";

    private static final String KEY_CODE = "client_code";
    private static final String KEY_TYPE = "type";
    private static final String KEY_CONF = "target_conf";

    public static final String FUNC_MIN = "min";
    public static final String FUNC_ALL = "aggr_all";

    public enum ConnectionType {
        NONE,
        NETWORK,
        WIFI
    }

    protected abstract String getType();
    public abstract double getMeasurement();

    private final ConnectionType mConnectionType;
    private final VTargetAttributes mTargetAttributes;
    private final Date mDate;

    // True until sent successfully to the network edge
    private boolean mNeedsSubmission;

    /**
     * A new result takes the current date and starts as needing submission.
     */
    NetworkEdgeResult(final ConnectionType type,
                      final VTargetAttributes _targetAttributes) {
        mConnectionType = type;
        mTargetAttributes = _targetAttributes;
        mDate = new Date();
        mNeedsSubmission = true;
    }

    private static final String SENT = "sent";

    NetworkEdgeResult(final JSONObject jNetworkEdgeResult) throws JSONException {
        JSONObject key = jNetworkEdgeResult.getJSONObject(KEY);
        JSONObject data = jNetworkEdgeResult.getJSONObject(DATA);

        String typeWithConnection = key.getString(KEY_TYPE);
        // For "ping_WIFI", indexOf('_') is 4, leaving "WIFI", which gives WIFI. Without an
        // underscore, indexOf returns -1 and the whole string is used. A name that is not in the
        // enum throws IllegalArgumentException.
        String connType = typeWithConnection.substring(typeWithConnection.indexOf('_') + 1);
        mConnectionType = NetworkEdgeResult.ConnectionType.valueOf(connType);

        mDate = Numbers.stringToLocaleDate(JSONUtils.readString(data, DATA_DATE, null));

        mTargetAttributes = new VTargetAttributes(data.getJSONObject(DATA_TARGET_ATTR));

        // "sent" is stored only when true, so an object without it reads as still pending.
        mNeedsSubmission = !jNetworkEdgeResult.optBoolean(SENT, false);
    }

    public boolean getNeedsSubmission() {
        return mNeedsSubmission;
    }

    /**
     * The argument is stored as is: true marks the result as still needing submission.
     */
    public void setNeedsSubmission(boolean sent) {
        this.mNeedsSubmission = sent;
    }

    /**
     * A lower measurement wins, and a null result always loses. With this result at 20 and the
     * other at 35 it returns true; with equal values it returns false.
     */
    public boolean betterThan(NetworkEdgeResult result) {
        return (result == null) || (result.getMeasurement() > getMeasurement());
    }

    public abstract JSONObject toStorageObject() throws JSONException;

    /**
     * Fills the shared key and data fields of a storage object
     */
    void toStorageObject(final JSONObject json, final JSONObject data) throws JSONException {

        // Pending results leave out "sent" entirely.
        if (!mNeedsSubmission) {
            json.put(SENT, true);
        }
        json.put(DATA, data);

        JSONObject key = new JSONObject();
        json.put(KEY, key);
        // Written as the type, an underscore and the enum name, the format the JSON constructor
        // splits at the first underscore.
        key.put(KEY_TYPE, getType() + '_' + mConnectionType.toString());
        key.put(KEY_CONF, DataParsersV3.buildJTargetConf());
        key.put(KEY_CODE, 3206);

        data.put(DATA_DATE, Numbers.dateToLocaleString(mDate));
        data.put(DATA_TARGET_ATTR, mTargetAttributes.saveToJsonObject());
    }
}
