/*
 * Settings edit that puts its long under its name into the given editor. Committing or applying
 * the editor is left to the caller.
 */
package com.apptimize;

import android.content.SharedPreferences;

final class PutLongEdit implements SettingsEdit {
    final SettingsStore this$0;
    final String name;
    final long value;

    PutLongEdit(SettingsStore store, String name, long value) {
        this.this$0 = store;
        this.name = name;
        this.value = value;
    }

    @Override
    public void apply(SharedPreferences preferences, SharedPreferences.Editor editor) {
        editor.putLong(name, value);
    }
}
