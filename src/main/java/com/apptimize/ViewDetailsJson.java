package com.apptimize;

import android.content.res.Resources;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The details of a view for the visual editor: its id and resource name, tag, content description
 * and the names of its overridden properties.
 */
public class ViewDetailsJson extends JSONObject {
    static final String TAG = ViewDetailsJson.class.getSimpleName();

    public ViewDetailsJson(final ViewNode node, final View view) {
        try {
            final int id = view.getId();
            this.put("id", id);
            if (id != View.NO_ID) {
                try {
                    this.put("resourceName", view.getResources().getResourceEntryName(id));
                } catch (final Resources.NotFoundException e) {
                    // Generated ids have no resource name
                }
            }
            if (view.getTag() != null) {
                this.put("tag", String.valueOf(view.getTag()));
            }
            if (view.getContentDescription() != null) {
                this.put("contentDescription", view.getContentDescription().toString());
            }
            final JSONArray overridden = new JSONArray();
            for (final ViewProperty<?, ?, ?> property : node.overrides.keySet()) {
                overridden.put(property.getName());
            }
            this.put("overridden", overridden);
        } catch (final JSONException e) {
            ApptimizeLog.logWarning(ViewDetailsJson.TAG, "Could not describe view", e);
        }
    }
}
