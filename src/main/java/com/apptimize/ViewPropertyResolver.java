package com.apptimize;

import android.view.View;

import java.util.Map;

import org.json.JSONException;

/**
 * Applies property changes to one view. The first time a property is changed, its original value
 * is recorded so that it can be restored later.
 */
public class ViewPropertyResolver {
    static final String TAG = ViewPropertyResolver.class.getSimpleName();

    private final BindingRegistry registry;
    private final View view;
    private final Map<ViewProperty<?, ?, ?>, Object> originals;

    /**
     * @param registry The catalogue of view properties
     * @param view The view to change
     * @param originals The original values of the properties already overridden on this view
     */
    public ViewPropertyResolver(final BindingRegistry registry, final View view,
            final Map<ViewProperty<?, ?, ?>, Object> originals) {
        this.registry = registry;
        this.view = view;
        this.originals = originals;
    }

    /**
     * Sets the named property of our view.
     * @param name The property name
     * @param value The value in its JSON form
     */
    public void apply(final String name, final Object value) {
        final ViewProperty<?, ?, ?> property = this.registry.getBinding(this.view, name);
        if (property == null) {
            ApptimizeLog.logWarning(ViewPropertyResolver.TAG,
                    "No property " + name + " on " + this.view.getClass().getName());
            return;
        }
        final Object current;
        try {
            current = property.getValue(this.view);
        } catch (final ApptimizeException e) {
            ApptimizeLog.logWarning(ViewPropertyResolver.TAG, "Could not read property " + name, e);
            return;
        } catch (final JSONException e) {
            ApptimizeLog.logWarning(ViewPropertyResolver.TAG, "Could not read property " + name, e);
            return;
        }
        if (!this.originals.containsKey(property)) {
            this.originals.put(property, current);
        }
        if (!ValueUtils.areEqual(current, value)) {
            property.setValue(this.view, value);
        }
    }
}
