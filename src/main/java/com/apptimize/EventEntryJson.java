package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The evaluation of one event definition, as sent back to the dashboard.
 */
class EventEntryJson extends JSONObject {
    final CommandChannel this$0;

    EventEntryJson(CommandChannel channel, Long id, EventEntry entry, EvalContext context) throws JSONException {
        this.this$0 = channel;
        put("id", id);
        put("name", entry.getName());
        put("matches", entry.matches(context));
    }
}
