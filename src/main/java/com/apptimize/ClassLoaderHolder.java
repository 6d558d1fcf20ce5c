package com.apptimize;

/**
 * Hands activity lifecycle listeners to the app's activity observer (the lifecycle tracker that
 * the facade keeps as {@code Apptimize.classLoaderRef}).
 */
class ClassLoaderHolder implements ActivityObserver {
    static int guard;

    private final ActivityObserver observer;

    ClassLoaderHolder(ActivityObserver observer) {
        this.observer = observer;
    }

    @Override
    public void addListener(ActivityLifecycleListener listener) {
        observer.addListener(listener);
    }

    @Override
    public boolean isIdle() {
        return observer.isIdle();
    }
}
