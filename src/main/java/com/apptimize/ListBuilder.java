/*
 * Collects tasks for one source Variant, keyed by an integer revision, and passes distribution and
 * advancement on to the shared RevisionTracker singleton. When distribute has consumed every
 * entry, the tasks are stored locally. A newer revision replaces the stored tasks, while the same
 * or an older revision appends to them.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

class ListBuilder
{
    private Variant source;
    private List<Task> pending;
    private RevisionTracker tracker;
    /**
     * Starts at 0, so the first distribute call with a revision above 0 replaces pending rather
     * than appending to it.
     */
    private int revision;

    public ListBuilder(final Variant source)
    {
        this.source = source;
        pending = new ArrayList<Task>();
        tracker = RevisionTracker.getInstance();
    }

    public static ListBuilder create(final List<Variant> candidates, final List<Task> tasks, final Variant source, final int revision)
    {
        final ListBuilder result = new ListBuilder(source);

        // Starting at index 0 means an empty candidate list reaches the end case right away and
        // stores the tasks.
        result.distribute(candidates, tasks, 0, revision);

        return result;
    }

    private void appendEntries(final List<Task> entries, final int revision)
    {
        // This compares against the old revision, because distribute updates this.revision only
        // after this call. For example, with stored revision 3 and incoming 5, pending becomes a
        // copy of the entries; a second call with 5 then appends to it.
        if (this.revision < revision) {
            pending = new ArrayList<Task>(entries);

            if (!RevisionTracker.flowFlag)
                return;
        }

        pending.addAll(entries);
    }

    public void distribute(final List<Variant> entries, final List<Task> tasks, final int start, final int revision)
    {
        if (start == entries.size()) {
            appendEntries(tasks, revision);

            this.revision = revision;

            if (!RevisionTracker.flowFlag)
                return;
        }

        // Reached only when entries remain, or when RevisionTracker.flowFlag is set.
        tracker.distribute(entries, tasks, start, revision);
    }

    public boolean advance(final int revision)
    {
        // With flowFlag clear, a different revision empties pending, while a matching revision
        // keeps it.
        boolean changed = (revision == this.revision);

        if (changed && RevisionTracker.flowFlag)
            ApptimizeLog.flipped = !ApptimizeLog.flipped;

        if ((!changed || RevisionTracker.flowFlag) && !pending.isEmpty())
            pending = new ArrayList<Task>();

        // tracker.advance is always evaluated first, so the tracker advances even when the
        // revision already matched. The result is true if either the tracker reports a change or
        // the revision matched.
        changed = (tracker.advance(revision) || changed);

        if (changed)
            this.revision = revision;

        return changed;
    }
}
