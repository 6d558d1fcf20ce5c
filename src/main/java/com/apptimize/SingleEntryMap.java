/*
 * HashMap that starts out holding one entry, the given object under the given name, and also keeps
 * the manager, the name and the object as fields of its own.
 */
package com.apptimize;

import java.util.HashMap;

class SingleEntryMap extends HashMap<String, Object> {
    final Object obj;
    final String name;
    final ExperimentManager manager;

    SingleEntryMap(ExperimentManager manager, String name, Object obj) {
        super();

        this.manager = manager;
        this.name = name;
        this.obj = obj;

        this.put(name, obj);
    }
}
