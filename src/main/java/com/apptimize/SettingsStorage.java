package com.apptimize;

import android.content.Context;
import android.net.ConnectivityManager;

/**
 * The app's connectivity and the developer settings file of the SDK.
 */
final class SettingsStorage {
    static final String KEY_CHANNEL_DISABLED = "channelDisabled";

    private final Context context;
    private final String name;
    private final ClientEnvironment environment;

    SettingsStorage(Context context, String name, ClientEnvironment environment) {
        this.context = context.getApplicationContext();
        this.name = name;
        this.environment = environment;
    }

    boolean isOffline() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null && manager.getActiveNetwork() == null;
    }

    // whether the live channel is turned off in the settings file
    boolean isChannelDisabled() {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE).getBoolean(KEY_CHANNEL_DISABLED, false);
    }
}
