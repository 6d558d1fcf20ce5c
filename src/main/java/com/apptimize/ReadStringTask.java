/*
 * Runnable that reads one string setting from the store's preferences for the given context. It
 * publishes the value through the shared AtomicReference, where the thread that waits for the task
 * can read it. A name with no stored value yields defaultValue, which may be null.
 */
package com.apptimize;

import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

final class ReadStringTask implements Runnable {
    final SettingsStore this$0;
    final AtomicReference reference;
    final Context context;
    final String name;
    final String defaultValue;

    ReadStringTask(SettingsStore store, AtomicReference reference, Context context, String name, String defaultValue) {
        this.this$0 = store;
        this.reference = reference;
        this.context = context;
        this.name = name;
        this.defaultValue = defaultValue;
    }

    @Override
    public void run() {
        // a value of another type under the name reads as the default
        try {
            reference.set(this$0.preferences(context).getString(name, defaultValue));
        } catch (ClassCastException e) {
            reference.set(defaultValue);
        }
    }
}
