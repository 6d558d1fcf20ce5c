/*
 * Matches entries by variant id and stores the matching entry in a shared AtomicReference that the
 * caller reads afterwards.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

class VariantIdMatcher extends EntryMatcher
{
    final VariantStore owner;
    final long variantId;
    final AtomicReference<VariantEntry> found;

    VariantIdMatcher(VariantStore owner,
                     long variantId,
                     AtomicReference<VariantEntry> found) {
        this.owner = owner;
        this.variantId = variantId;
        this.found = found;
    }

    @Override
    public boolean matches(VariantEntry entry) {
        if (entry.getVariantId() == variantId) {
            // The entry is stored before true is returned, so a caller that keeps scanning after a
            // match will have it overwritten by any later entry with the same id.
            found.set(entry);
            return true;
        }

        return false;
    }
}
