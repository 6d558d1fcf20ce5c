package com.apptimize;

import java.util.HashSet;
import java.util.Set;

/**
 * Accumulates, during one evaluation pass, the names of the eligible experiments.
 */
public class ApptimizeContext {
    private final Set<String> locales = new HashSet<String>();

    public static ApptimizeContext create() {
        return new ApptimizeContext();
    }

    void add(String name) {
        if (name != null) {
            this.locales.add(name);
        }
    }

    public Set<String> getLocales() {
        return this.locales;
    }
}
