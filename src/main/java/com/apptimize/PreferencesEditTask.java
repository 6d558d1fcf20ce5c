/*
 * Runs one SettingsEdit against the cached SharedPreferences for the application context, then
 * writes the editor's changes.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;

class PreferencesEditTask implements Runnable
{
    final SettingsStore preferenceCache;
    final Context appContext;
    final SettingsEdit modifier;

    PreferencesEditTask(SettingsStore preferenceCache,
                        Context appContext,
                        SettingsEdit modifier) {
        this.preferenceCache = preferenceCache;
        this.appContext = appContext;
        this.modifier = modifier;
    }

    @Override
    public void run() {
        final SharedPreferences preferences = preferenceCache.preferences(appContext);
        final SharedPreferences.Editor editor = preferences.edit();

        // The modifier gets the current preferences along with the editor, so it can read existing
        // values before staging changes.
        modifier.apply(preferences, editor);

        // commit writes synchronously and returns a success flag, which is ignored here.
        editor.commit();
    }
}
