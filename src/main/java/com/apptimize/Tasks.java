/*
 * Rebuilds the Task list from the tasks array under a parent object, the reverse of Task.writeTo.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the tasks that Task.writeTo wrote into a parent object.
 */
final class Tasks {
    private Tasks() {
    }

    static List<Task> fromJson(JSONObject parent) throws JSONException {
        List<Task> tasks = new ArrayList<Task>();
        JSONArray array = parent.optJSONArray(Task.KEY_TASKS);
        if (array == null) {
            return tasks;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            // A JSON null payload becomes a Java null rather than JSONObject.NULL.
            Object payload = json.isNull("payload") ? null : json.get("payload");
            Task task;
            // A type key marks a ValueTask, because writeTo writes a type only for those. Its
            // payload is set on the field afterwards.
            if (json.has("type")) {
                task = new ValueTask(json.getString("type"), json.isNull("value") ? null : json.get("value"));
                task.payload = payload;
            } else {
                task = new Task(payload);
            }
            tasks.add(task);
        }
        return tasks;
    }
}
