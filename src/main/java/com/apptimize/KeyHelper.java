package com.apptimize;

import android.content.Context;

/**
 * Fills a KeyRecord with the pairing token kept in the SDK's settings.
 */
final class KeyHelper {
    static final String KEY_EXCHANGE_TOKEN = "exchangeToken";

    private KeyHelper() {
    }

    static KeyRecord populate(Context context, KeyRecord record) {
        SettingsStore store = SettingsStore.getInstance();
        if (store != null) {
            record.exchangeToken = store.getString(context, KEY_EXCHANGE_TOKEN, record.exchangeToken);
        }
        return record;
    }
}
