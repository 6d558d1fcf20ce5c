package com.apptimize;

import android.view.View;

import org.json.JSONException;

/**
 * A readable and overridable property of a family of views.
 *
 * @param <V> The view type
 * @param <T> The value type
 * @param <S> The JSON form of the value, which is what getValue returns and setValue takes
 */
public abstract class ViewProperty<V extends View, T, S> {
    private final String name;
    private final Class<V> viewType;

    protected ViewProperty(final String name, final Class<V> viewType) {
        this.name = name;
        this.viewType = viewType;
    }

    /**
     * @return The property name, as used in the changes of the dashboard
     */
    public String getName() {
        return this.name;
    }

    /**
     * @return The class of the views that have this property
     */
    public Class<V> getViewType() {
        return this.viewType;
    }

    /**
     * Reads the property of the given view.
     * @return The value in its JSON form
     */
    public abstract S getValue(View view) throws ApptimizeException, JSONException;

    /**
     * Sets the property of the given view.
     * @param value The value in its JSON form
     */
    public abstract void setValue(View view, Object value);
}
