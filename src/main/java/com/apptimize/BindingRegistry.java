package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The catalogue of the readable and overridable properties of each view class. The setters of a
 * registered property are hooked, so that a wrapped view re-applies its override when app code
 * sets the property.
 */
public class BindingRegistry {
    static final String TAG = BindingRegistry.class.getSimpleName();
    /** The JSON key of an attribute's name */
    static final String KEY_NAME = "name";
    /** The JSON key of an attribute's value */
    static final String KEY_VALUE = "value";

    private final Map<Class<?>, Map<String, ViewProperty<?, ?, ?>>> bindings =
            new HashMap<Class<?>, Map<String, ViewProperty<?, ?, ?>>>();
    private ViewWrapperRegistry viewScanner;

    public BindingRegistry() {
    }

    public void setViewScanner(final ViewWrapperRegistry viewScanner) {
        this.viewScanner = viewScanner;
    }

    /**
     * Registers a property for the views of its view type and their subclasses.
     * @param property The property
     * @param setters The methods through which app code sets the property
     */
    public synchronized void register(final ViewProperty<?, ?, ?> property, final Method... setters) {
        Map<String, ViewProperty<?, ?, ?>> forClass = this.bindings.get(property.getViewType());
        if (forClass == null) {
            forClass = new LinkedHashMap<String, ViewProperty<?, ?, ?>>();
            this.bindings.put(property.getViewType(), forClass);
        }
        forClass.put(property.getName(), property);
        for (final Method setter : setters) {
            Hooks.hookMethodWithParams(setter, new HookCallback() {
                @Override
                public void onInvoke(final Method method, final Object receiver, final Object[] args,
                        final Object defaultResult) {
                    BindingRegistry.this.onSetterCalled(property, method, receiver);
                }
            });
        }
    }

    final void onSetterCalled(final ViewProperty<?, ?, ?> property, final Method method, final Object receiver) {
        if (this.viewScanner == null || !(receiver instanceof View)) {
            return;
        }
        final ViewWrapper wrapper = this.viewScanner.getWrapper((View)receiver);
        if (wrapper != null) {
            wrapper.recordOverride(property, method);
        }
    }

    /**
     * @return The property of that name for the given view, or null
     */
    public synchronized ViewProperty<?, ?, ?> getBinding(final View view, final String name) {
        for (Class<?> cls = view.getClass(); cls != null; cls = cls.getSuperclass()) {
            final Map<String, ViewProperty<?, ?, ?>> forClass = this.bindings.get(cls);
            if (forClass != null && forClass.containsKey(name)) {
                return forClass.get(name);
            }
        }
        return null;
    }

    /**
     * @return One object per property of the view, with its name and current value
     */
    public synchronized JSONArray getAttributes(final View view) {
        final JSONArray result = new JSONArray();
        final Set<String> seen = new HashSet<String>();
        for (Class<?> cls = view.getClass(); cls != null; cls = cls.getSuperclass()) {
            final Map<String, ViewProperty<?, ?, ?>> forClass = this.bindings.get(cls);
            if (forClass == null) {
                continue;
            }
            for (final ViewProperty<?, ?, ?> property : forClass.values()) {
                if (!seen.add(property.getName())) {
                    continue;
                }
                try {
                    final Object value = property.getValue(view);
                    final JSONObject attribute = new JSONObject();
                    attribute.put(BindingRegistry.KEY_NAME, property.getName());
                    attribute.put(BindingRegistry.KEY_VALUE, value == null ? JSONObject.NULL : value);
                    result.put(attribute);
                } catch (final ApptimizeException e) {
                    ApptimizeLog.logWarning(BindingRegistry.TAG, "Could not read property " + property.getName(), e);
                } catch (final JSONException e) {
                    ApptimizeLog.logWarning(BindingRegistry.TAG, "Could not read property " + property.getName(), e);
                }
            }
        }
        return result;
    }
}
