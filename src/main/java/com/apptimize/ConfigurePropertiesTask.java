/*
 * Running it only queues an ApplyPropertiesTask, built from this task with its properties and
 * context, on the executor of Apptimize.environment.
 */
package com.apptimize;

import android.content.Context;

import java.util.Properties;

final class ConfigurePropertiesTask implements Runnable {
    final Properties configurableProperties;
    final Context context;

    ConfigurePropertiesTask(Properties properties, Context context) {
        this.configurableProperties = properties;
        this.context = context;
    }

    @Override
    public void run() {
        Apptimize.environment.getExecutor().execute(new ApplyPropertiesTask(this));
    }
}
