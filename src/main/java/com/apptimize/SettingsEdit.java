package com.apptimize;

import android.content.SharedPreferences;

/**
 * A change to the SDK's SharedPreferences, applied by SettingsStore under its lock.
 */
interface SettingsEdit {
    void apply(SharedPreferences preferences, SharedPreferences.Editor editor);
}
