/*
 * Builds the JSON object for one dynamic variable with its name, the variable's type and its
 * value; a null value is stored as JSON null so the key is still present.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One declared dynamic variable, as sent to the dashboard.
 */
class VariableJson extends JSONObject {
    final CommandChannel this$0;

    VariableJson(CommandChannel channel, ApptimizeVar var, String name, Object value) throws JSONException {
        this.this$0 = channel;
        put("name", name);
        put("type", VariableAccess.getType(var));
        put("value", value == null ? JSONObject.NULL : JSONObject.wrap(value));
    }
}
