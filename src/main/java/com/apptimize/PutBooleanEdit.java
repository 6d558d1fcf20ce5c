/*
 * Settings edit that puts its boolean under its name into the given editor. Committing or applying
 * the editor is left to the caller.
 */
package com.apptimize;

import android.content.SharedPreferences;

final class PutBooleanEdit implements SettingsEdit {
    final SettingsStore this$0;
    final String name;
    final boolean value;

    PutBooleanEdit(SettingsStore store, String name, boolean value) {
        this.this$0 = store;
        this.name = name;
        this.value = value;
    }

    @Override
    public void apply(SharedPreferences preferences, SharedPreferences.Editor editor) {
        editor.putBoolean(name, value);
    }
}
