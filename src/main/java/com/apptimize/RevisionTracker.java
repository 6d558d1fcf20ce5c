package com.apptimize;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The children of a ListBuilder trie node, keyed by the next path element.
 */
class RevisionTracker {
    static boolean flowFlag;

    private final Map<Variant, ListBuilder> children = new HashMap<Variant, ListBuilder>();

    static RevisionTracker getInstance() {
        return new RevisionTracker();
    }

    void distribute(List<Variant> entries, List<Task> tasks, int start, int revision) {
        Variant key = entries.get(start);
        ListBuilder child = this.children.get(key);
        if (child == null) {
            child = new ListBuilder(key);
            this.children.put(key, child);
        }
        child.distribute(entries, tasks, start + 1, revision);
    }

    /** Drops the children not touched in the revision; true if any child was. */
    boolean advance(int revision) {
        boolean touched = false;
        for (Iterator<ListBuilder> it = this.children.values().iterator(); it.hasNext(); ) {
            if (it.next().advance(revision)) {
                touched = true;
            } else {
                it.remove();
            }
        }
        return touched;
    }
}
