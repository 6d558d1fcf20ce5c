package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The visual changes currently shown: those of the running experiments, or a preview sent by the
 * dashboard. The generation counts the changes, so that a late image load can tell whether its
 * preview is still the current one.
 */
public class ViewSettings {
    private static final ViewSettings instance = new ViewSettings();

    private List<ExperimentConfig> configs = Collections.emptyList();
    private List<ExperimentConfig> preview = null;
    private int generation = 0;

    public static ViewSettings getInstance() {
        return instance;
    }

    public synchronized Integer getGeneration() {
        return this.generation;
    }

    /**
     * @return The changes to show: the preview if there is one, otherwise the running experiments'
     */
    public synchronized List<ExperimentConfig> getConfigs() {
        return this.preview != null ? this.preview : this.configs;
    }

    /**
     * @param configs The changes of the running experiments
     */
    public synchronized void setConfigs(List<ExperimentConfig> configs) {
        List<ExperimentConfig> copy = configs == null
                ? Collections.<ExperimentConfig>emptyList() : new ArrayList<ExperimentConfig>(configs);
        if (!copy.equals(this.configs)) {
            this.configs = copy;
            this.generation++;
        }
    }

    /**
     * @param configs The changes the dashboard asked to preview; null or empty ends the preview
     */
    public synchronized void setPreview(List<ExperimentConfig> configs) {
        this.preview = configs == null || configs.isEmpty() ? null : new ArrayList<ExperimentConfig>(configs);
        this.generation++;
    }
}
