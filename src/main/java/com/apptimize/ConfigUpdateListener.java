/*
 * Hands a finished config refresh back to ExperimentManager. onResult lets the manager apply the
 * results first, then notifies its state listeners, and after those its processed listeners.
 * onComplete starts another refresh.
 */
package com.apptimize;

import java.util.Collections;

/**
 * ExperimentManager's ConfigCallback: handles a new snapshot and tells the manager's listeners.
 */
class ConfigUpdateListener implements ConfigCallback {
    final ExperimentManager this$0;

    ConfigUpdateListener(ExperimentManager manager) {
        this.this$0 = manager;
    }

    @Override
    public void onResult(boolean error, StateChange results) {
        this.this$0.onExperimentsRefreshed(error, results);
        for (StateListener listener : this.this$0.listeners) {
            listener.onStateChanged();
        }
        for (Apptimize.OnExperimentsProcessedListener listener : this.this$0.processedListeners) {
            listener.onExperimentsProcessed();
        }
    }

    @Override
    public void onComplete() {
        // Both arguments are empty, immutable maps from Collections.
        this.this$0.refreshExperiments(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());
    }
}
