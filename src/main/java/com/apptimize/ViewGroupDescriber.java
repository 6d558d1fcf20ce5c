/*
 * Returns a JSON object with a view group's child count, layout mode and clipChildren flag; if a
 * put fails, a warning is logged and the object built so far is still returned.
 */
package com.apptimize;

import android.view.ViewGroup;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describes the layout of a view group (API 18 and later).
 */
public class ViewGroupDescriber {
    static final String TAG = ViewGroupDescriber.class.getSimpleName();

    public static Object describe(final ViewGroup group) {
        final JSONObject json = new JSONObject();
        try {
            json.put("childCount", group.getChildCount());
            json.put("layoutMode", group.getLayoutMode());
            json.put("clipChildren", group.getClipChildren());
        } catch (final JSONException e) {
            ApptimizeLog.logWarning(ViewGroupDescriber.TAG, "Could not describe view group", e);
        }
        return json;
    }
}
