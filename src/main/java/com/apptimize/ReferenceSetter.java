package com.apptimize;

import android.content.SharedPreferences;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Reads the stored device id, or creates and stores a new one, and hands it to the reference.
 */
final class ReferenceSetter implements SettingsEdit {
    final AtomicReference<String> reference;

    ReferenceSetter(AtomicReference<String> reference) {
        this.reference = reference;
    }

    @Override
    public void apply(SharedPreferences preferences, SharedPreferences.Editor editor) {
        String key = FeatureFlags.access$000();
        String id = preferences.getString(key, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            editor.putString(key, id);
        }
        reference.set(id);
    }
}
