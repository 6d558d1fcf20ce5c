/*
 * Abstract base for nodes of the config tree, holding the revision and endpoint list that every
 * kind shares. Subclasses call readCommon and writeCommon to load and store these two fields
 * alongside their own JSON. fromJson picks the subclass from the "type" key: EventBatch when it
 * equals EventBatch.TYPE, and EventRequest otherwise.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the config tree: a root group (EventRequest), a batch (EventBatch) or a child experiment.
 */
public abstract class ExperimentNode implements NamedItem {
    protected int revision;
    protected List<String> endpoints = new ArrayList<String>();

    public int getRevision() {
        return this.revision;
    }

    public List getEndpoints() {
        return this.endpoints;
    }

    @Override
    public abstract String getName();

    /** The visual changes this node carries (their image values are prefetched). */
    public abstract List<ExperimentConfig> getUriSources();

    public abstract JSONObject toJson() throws JSONException;

    void readCommon(JSONObject json) throws JSONException {
        // A missing revision reads as 0. The endpoints are replaced by a new list, so reading
        // twice does not accumulate entries.
        this.revision = json.optInt("revision", 0);
        this.endpoints = new ArrayList<String>();
        JSONArray array = json.optJSONArray("endpoints");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                this.endpoints.add(array.getString(i));
            }
        }
    }

    void writeCommon(JSONObject json) throws JSONException {
        json.put("revision", this.revision);
        json.put("endpoints", new JSONArray(this.endpoints));
    }

    static ExperimentNode fromJson(JSONObject json, ClientEnvironment env) throws JSONException {
        // A missing or different type falls through to EventRequest, so only an exact match
        // selects a batch.
        if (EventBatch.TYPE.equals(json.optString("type", null))) {
            return EventBatch.fromJson(json);
        }
        return EventRequest.fromJson(json, env);
    }
}
