/*
 * Keeps a process-wide map from variable name to every ApptimizeVar declared under it; registering
 * the same name again appends to its list rather than replacing it.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The dynamic variables declared in this process, grouped by name.
 */
class VariableRegistry {
    private static final Map<String, List<ApptimizeVar>> variables = new HashMap<String, List<ApptimizeVar>>();

    static synchronized void register(String name, ApptimizeVar var) {
        List<ApptimizeVar> list = variables.get(name);
        if (list == null) {
            list = new ArrayList<ApptimizeVar>();
            variables.put(name, list);
        }
        list.add(var);
    }

    /**
     * Both the map and each list are copied under the lock, so callers can iterate the result
     * while other threads keep registering.
     */
    static synchronized Map<String, List<ApptimizeVar>> getAll() {
        Map<String, List<ApptimizeVar>> copy = new HashMap<String, List<ApptimizeVar>>();
        for (Map.Entry<String, List<ApptimizeVar>> entry : variables.entrySet()) {
            copy.put(entry.getKey(), new ArrayList<ApptimizeVar>(entry.getValue()));
        }
        return copy;
    }
}
