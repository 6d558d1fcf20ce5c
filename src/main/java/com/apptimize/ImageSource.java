package com.apptimize;

/**
 * A stage that readies what a config node needs before it is applied, then runs the continuation.
 * loadFor is used for a new config (may download), fetchFor when restoring one.
 */
public interface ImageSource {
    void loadFor(ExperimentNode node, Runnable next);

    void fetchFor(ExperimentNode node, Runnable next);
}
