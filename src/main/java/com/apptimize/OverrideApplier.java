package com.apptimize;

import android.view.View;

import org.json.JSONException;

/**
 * Runs after app code set an overridden property of a view: the value the app set becomes the value
 * to restore later. The node then re-imposes its override when it updates its state.
 */
public class OverrideApplier implements Runnable {
    private final ViewNode node;
    private final ViewProperty<?, ?, ?> property;
    private final View view;

    public OverrideApplier(final ViewNode node, final ViewProperty<?, ?, ?> property, final View view) {
        this.node = node;
        this.property = property;
        this.view = view;
    }

    @Override
    public void run() {
        try {
            this.node.overrides.put(this.property, this.property.getValue(this.view));
        } catch (final ApptimizeException e) {
            ApptimizeLog.logWarning(ViewNode.TAG, "Could not read property " + this.property.getName(), e);
        } catch (final JSONException e) {
            ApptimizeLog.logWarning(ViewNode.TAG, "Could not read property " + this.property.getName(), e);
        }
    }
}
