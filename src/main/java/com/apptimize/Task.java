package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One change of a visual change set. A plain task only carries a payload that is sent to the
 * observers when its view matches (an experiment id to enroll, or a goal name to track);
 * a ValueTask also sets a property value.
 */
class Task {
    static final String KEY_TASKS = "tasks";
    Object payload;

    Task() {
    }

    Task(Object payload) {
        this.payload = payload;
    }

    public Object getPayload() {
        return this.payload;
    }

    /** Appends this task to the tasks array of the parent object. */
    public void writeTo(JSONObject parent) throws JSONException {
        JSONObject json = new JSONObject();
        if (this instanceof ValueTask) {
            json.put("type", ((ValueTask) this).getTypeName());
            json.put("value", ((ValueTask) this).getValue());
        }
        json.put("payload", this.payload);
        parent.append(KEY_TASKS, json);
    }
}
