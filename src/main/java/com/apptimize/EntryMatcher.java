package com.apptimize;

/**
 * A predicate over the variant entries of a VariantStore.
 */
abstract class EntryMatcher {
    public abstract boolean matches(VariantEntry entry);
}
