/*
 * A settings edit that empties the whole preference set; apply clears the editor and ignores the
 * current preferences.
 */
package com.apptimize;

import android.content.SharedPreferences;

final class ClearSettingsEdit implements SettingsEdit {
    final SettingsStore this$0;

    ClearSettingsEdit(SettingsStore store) {
        this.this$0 = store;
    }

    @Override
    public void apply(SharedPreferences preferences, SharedPreferences.Editor editor) {
        editor.clear();
    }
}
