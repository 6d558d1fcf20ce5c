/*
 * Config node that carries a fixed result. fromJson reads the name and the raw result value,
 * toJson writes them back under type batch, and setCompletion passes the stored result straight to
 * the given completion.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A config node whose application waits for an asynchronous result (the batch result it carries).
 */
public class EventBatch extends ExperimentNode {
    static final String TYPE = "batch";
    private final String name;
    private final Object result;

    public EventBatch(String name, Object result) {
        this.name = name;
        this.result = result;
    }

    /** Hands the batch's result to the completion. */
    public void setCompletion(CallbackAdapter completion) {
        // Runs the completion synchronously on the caller's thread, and again on each call, so the
        // same result can be delivered more than once.
        completion.onComplete(this.result);
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public List<ExperimentConfig> getUriSources() {
        // Returns a fresh empty list, so a batch adds nothing when a group gathers its children's
        // sources.
        return new ArrayList<ExperimentConfig>();
    }

    static EventBatch fromJson(JSONObject json) throws JSONException {
        // A missing name gives null; the result is whatever JSON value is stored, or null when the
        // key is absent.
        EventBatch batch = new EventBatch(json.optString("name", null), json.opt("result"));
        batch.readCommon(json);
        return batch;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", TYPE);
        writeCommon(json);
        json.put("name", this.name);
        json.put("result", this.result);
        return json;
    }
}
