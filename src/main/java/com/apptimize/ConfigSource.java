/*
 * Supplies a list of variants from one of two sources: an experiment set read on demand, or a
 * fixed list. When a set is present it wins, and getItems asks it again on every call, so later
 * changes to the set show through. A list is copied once at construction, so later changes by the
 * caller do not.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

class ConfigSource
{
    private final ExperimentSet source;
    private final List<Variant> items;

    public ConfigSource(ExperimentSet source, List<Variant> items)
    {
        this.source = source;
        // A null list stays null rather than becoming empty, so getItems returns null when neither
        // source was given.
        if (items == null) {
            this.items = null;
        } else {
            this.items = new ArrayList<>(items);
        }
    }

    public static ConfigSource fromSource(ExperimentSet experimentSet)
    {
        return new ConfigSource(experimentSet, null);
    }

    public static ConfigSource fromList(List<Variant> items)
    {
        return new ConfigSource(null, items);
    }

    public ExperimentSet getSource()
    {
        return source;
    }

    public List<Variant> getItems()
    {
        if (source != null) {
            return source.getVariants();
        } else {
            return items;
        }
    }
}
