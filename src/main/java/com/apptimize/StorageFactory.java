/*
 * Builds the device and app attribute map that targeting lookups read. create wraps the
 * application context, and each hasKey or getValue call rebuilds the whole map from Build, Locale
 * and the feature helpers, so a value such as locale reflects the moment of the call.
 */
package com.apptimize;

import android.content.Context;
import android.os.Build;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The device and app values that targeting conditions can read (create() builds the Lookup).
 */
final class StorageFactory implements Lookup {
    private final Context context;
    private final ClientEnvironment environment;

    private StorageFactory(Context context, ClientEnvironment environment) {
        this.context = context;
        this.environment = environment;
    }

    static Lookup create(Context context, ClientEnvironment environment) {
        // Only the application context is kept, so the lookup does not hold on to a shorter-lived
        // context such as an activity.
        return new StorageFactory(context.getApplicationContext(), environment);
    }

    @Override
    public boolean hasKey(String key) {
        return getAttributes().containsKey(key);
    }

    @Override
    public Object getValue(String key) {
        return getAttributes().get(key);
    }

    @Override
    public Map<String, Object> getAttributes() {
        // A fresh map is built on each call, and callers get an unmodifiable view of it, so they
        // cannot change it.
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("manufacturer", Build.MANUFACTURER);
        values.put("model", Build.MODEL);
        values.put("deviceModel", FeatureFlags.getDeviceModel());
        values.put("osVersion", Build.VERSION.RELEASE);
        values.put("sdkLevel", Build.VERSION.SDK_INT);
        values.put("appVersion", FeatureFlags.getVersionName(context));
        values.put("packageName", context.getPackageName());
        values.put("locale", Locale.getDefault().toString());
        values.put("language", Locale.getDefault().getLanguage());
        values.put("sdkVersion", ErrorFormatter.getKey());
        return Collections.unmodifiableMap(values);
    }
}
