package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The current variant per experiment plus the variant changes not yet synced.
 */
public class StateChange {
    private final Map<Long, VariantChange> current;
    private final List<VariantChange> changes;
    private final long timestamp;

    public StateChange(Map<Long, VariantChange> current, List<VariantChange> changes, long timestamp) {
        this.current = current == null ? new HashMap<Long, VariantChange>() : current;
        this.changes = changes == null ? new ArrayList<VariantChange>() : changes;
        this.timestamp = timestamp;
    }

    /** The variant per experiment at the time of this state. */
    public Map<Long, VariantChange> getCurrent() {
        return this.current;
    }

    public List<VariantChange> getChanges() {
        return this.changes;
    }

    /** When this state was stored, or -1 if never. */
    public long getTimestamp() {
        return this.timestamp;
    }
}
