package com.apptimize;

import java.util.Collections;

/**
 * Given to ViewTracker: when the categories change the experiments are evaluated anew.
 */
class CategoryChangeListener {
    final ExperimentManager this$0;

    CategoryChangeListener(ExperimentManager manager) {
        this.this$0 = manager;
    }

    public void onCategoriesChanged() {
        this.this$0.refreshExperiments(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());
    }
}
