package com.apptimize;

import java.util.List;

/**
 * Run once the images of a dashboard preview are loaded: shows the preview, unless another change
 * came in the meantime.
 */
class ConfigFetchCallback implements Runnable {
    final ViewBindingManager this$0;
    final Integer generation;
    final List<ExperimentConfig> configs;

    ConfigFetchCallback(ViewBindingManager manager, Integer generation, List<ExperimentConfig> configs) {
        this.this$0 = manager;
        this.generation = generation;
        this.configs = configs;
    }

    @Override
    public void run() {
        if (!this.generation.equals(this.this$0.settings.getGeneration())) {
            ApptimizeLog.logDebug(ViewBindingManager.logTag, "Dropped an outdated preview");
            return;
        }
        this.this$0.settings.setPreview(this.configs);
        this.this$0.lifecycle.runSafely(new ViewRefreshTask(this.this$0, true));
    }
}
