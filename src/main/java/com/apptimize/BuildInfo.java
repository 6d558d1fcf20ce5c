package com.apptimize;

import java.util.HashSet;
import java.util.Set;

/**
 * The app build as the configuration sees it: its build name, the scope of its evaluations,
 * the locales the latest configuration used and the result of the latest batch.
 */
final class BuildInfo {
    final ClientEnvironment environment;
    final String buildName;
    private final Set<String> locales = new HashSet<String>();
    private Object lastResult;

    BuildInfo(ClientEnvironment environment, String buildName) {
        this.environment = environment;
        this.buildName = buildName;
    }

    EvalScope getScope() {
        return EvalScope.SDK;
    }

    synchronized void track(Set<String> usedLocales) {
        locales.clear();
        if (usedLocales != null) {
            locales.addAll(usedLocales);
        }
    }

    synchronized void record(Object result) {
        lastResult = result;
    }
}
