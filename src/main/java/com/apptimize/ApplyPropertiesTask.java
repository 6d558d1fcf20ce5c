package com.apptimize;

import java.util.Properties;

/**
 * Applies a new set of configurable properties on the environment's executor: checks them and
 * copies them into the Properties the running SDK reads (those given to ApptimizeCore at startup).
 */
final class ApplyPropertiesTask implements Runnable {
    private static final String TAG = "ApplyPropertiesTask";
    final ConfigurePropertiesTask this$0;

    ApplyPropertiesTask(ConfigurePropertiesTask task) {
        this.this$0 = task;
    }

    @Override
    public void run() {
        Properties properties = this.this$0.configurableProperties;
        if (properties == null) {
            return;
        }
        try {
            ApptimizeCore.validateProperties(properties);
        } catch (ApptimizeException e) {
            ApptimizeLog.logError(TAG, "Invalid properties: " + e.getMessage());
            return;
        }
        synchronized (Apptimize.lock) {
            ApptimizeCore core = Apptimize.core;
            if (core == null || core.getSettings() == null) {
                ApptimizeLog.logWarning(TAG, "Apptimize is not set up; properties not applied");
                return;
            }
            core.getSettings().putAll(properties);
        }
    }
}
