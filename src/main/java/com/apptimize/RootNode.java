/*
 * Holds one persisted config snapshot (app key, ids, fetch timestamp, parsed experiment tree and a
 * set of forced ids) and converts it to and from JSON. fromJson reads missing string fields as
 * null, a missing timestamp as 0 and a missing forcedIds array as an empty set. The forced-id set
 * is copied both when stored and when read, so no caller shares it with the node, and
 * withForcedIds builds a new node instead of changing this one.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The persisted config: the config tree plus who it was fetched for, when, and the forced ids.
 */
public class RootNode {
    private final String appKey;
    private final String apptimizeId;
    private final String userId;
    private final long timestamp;
    private final ExperimentNode request;
    private final Set<Long> forcedIds;

    public RootNode(String appKey, String apptimizeId, String userId, long timestamp,
                    ExperimentNode request, Set<Long> forcedIds) {
        this.appKey = appKey;
        this.apptimizeId = apptimizeId;
        this.userId = userId;
        this.timestamp = timestamp;
        this.request = request;
        // A null set becomes an empty one, so toJson writes a forcedIds array even when no ids
        // were given.
        this.forcedIds = forcedIds == null ? new HashSet<Long>() : new HashSet<Long>(forcedIds);
    }

    public ExperimentNode getRequest() {
        return this.request;
    }

    public String getApptimizeId() {
        return this.apptimizeId;
    }

    public String getUserId() {
        return this.userId;
    }

    public Set<Long> getForcedIds() {
        return new HashSet<Long>(this.forcedIds);
    }

    public RootNode withForcedIds(Set<Long> forcedIds) {
        return new RootNode(this.appKey, this.apptimizeId, this.userId, this.timestamp, this.request, forcedIds);
    }

    /**
     * The fetch timestamp serves as the config version; it is 0 when the JSON carried no
     * timestamp.
     */
    public Long getVersion() {
        return Long.valueOf(this.timestamp);
    }

    public static RootNode fromJson(JSONObject json, ClientEnvironment env) throws JSONException, ConditionException {
        Set<Long> ids = new HashSet<Long>();
        JSONArray array = json.optJSONArray("forcedIds");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                ids.add(Long.valueOf(array.getLong(i)));
            }
        }
        // Unlike the optional fields, request is read with getJSONObject, so a missing request
        // throws JSONException and the whole load fails.
        return new RootNode(json.optString("appKey", null),
                json.optString("apptimizeId", null),
                json.optString("userId", null),
                json.optLong("timestamp", 0L),
                ExperimentNode.fromJson(json.getJSONObject("request"), env),
                ids);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("appKey", this.appKey);
        json.put("apptimizeId", this.apptimizeId);
        json.put("userId", this.userId);
        json.put("timestamp", this.timestamp);
        json.put("request", this.request.toJson());
        JSONArray ids = new JSONArray();
        for (Long id : this.forcedIds) {
            ids.put(id.longValue());
        }
        json.put("forcedIds", ids);
        return json;
    }
}
