package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;

class PreferencesEditTask implements Runnable
{
    final PreferenceCache preferenceCache;
    final Context appContext;
    final PreferencesModifier modifier;

    PreferencesEditTask(PreferenceCache preferenceCache,
                        Context appContext,
                        PreferencesModifier modifier) {
        this.preferenceCache = preferenceCache;
        this.appContext = appContext;
        this.modifier = modifier;
    }

    @Override
    public void run() {
        final SharedPreferences preferences = preferenceCache.getPreferences(appContext);
        final SharedPreferences.Editor editor = preferences.edit();

        modifier.apply(preferences, editor);

        editor.commit();
    }
}
