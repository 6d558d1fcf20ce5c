/*
 * Settings edit that puts its string under its name into the given editor. Under Android's
 * contract, a null value removes the name instead.
 */
package com.apptimize;

import android.content.SharedPreferences;

final class PutStringEdit implements SettingsEdit {
    final SettingsStore this$0;
    final String name;
    final String value;

    PutStringEdit(SettingsStore store, String name, String value) {
        this.this$0 = store;
        this.name = name;
        this.value = value;
    }

    @Override
    public void apply(SharedPreferences preferences, SharedPreferences.Editor editor) {
        editor.putString(name, value);
    }
}
