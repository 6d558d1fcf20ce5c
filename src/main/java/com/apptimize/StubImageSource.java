package com.apptimize;

/**
 * Config stage that has nothing to prepare: it just runs the continuation.
 */
final class StubImageSource implements ImageSource {
    @Override
    public void loadFor(ExperimentNode node, Runnable next) {
        next.run();
    }

    @Override
    public void fetchFor(ExperimentNode node, Runnable next) {
        next.run();
    }
}
