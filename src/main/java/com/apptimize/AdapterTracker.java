/*
 * track records the adapter it last saw for each view and registers one data observer per new
 * adapter. Each change notification posts a refresh to the view, and the refresh asks the
 * registry's task runner to call refreshChildren on the target.
 */
package com.apptimize;

import android.database.DataSetObserver;
import android.widget.Adapter;
import android.widget.AdapterView;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Watches the data of the adapters of wrapped AdapterViews. When the data change, the target
 * rebuilds its children after the next layout pass.
 */
public class AdapterTracker {
    private final ViewWrapperRegistry registry;
    private final ClientEnvironment environment;
    /**
     * Weak keys let a discarded AdapterView drop out of the map; the value is the last adapter
     * registered for that view and is used to skip repeat calls.
     */
    private final Map<AdapterView<?>, Adapter> tracked = new WeakHashMap<AdapterView<?>, Adapter>();

    public AdapterTracker(final ViewWrapperRegistry registry, final ClientEnvironment environment) {
        this.registry = registry;
        this.environment = environment;
    }

    @SuppressWarnings("rawtypes")
    public synchronized void track(final AdapterView view, final AdapterViewTarget target) {
        final Adapter adapter = view.getAdapter();
        // A view with no adapter, or with the same adapter instance already registered, is
        // skipped, so repeated track calls do not stack observers; a new adapter on the same view
        // gets its own observer.
        if (adapter == null || this.tracked.get(view) == adapter) {
            return;
        }
        this.tracked.put(view, adapter);
        // One refresh Runnable serves both notifications and goes through the registry's task
        // runner instead of calling refreshChildren directly.
        final Runnable refresh = new Runnable() {
            @Override
            public void run() {
                AdapterTracker.this.registry.getTaskRunner().runSafely(new Runnable() {
                    @Override
                    public void run() {
                        target.refreshChildren();
                    }
                });
            }
        };
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                // Posting instead of running in place means refreshChildren runs on a later turn
                // of the view's UI thread, after the notifying code has returned.
                view.post(refresh);
            }

            @Override
            public void onInvalidated() {
                view.post(refresh);
            }
        });
    }
}
