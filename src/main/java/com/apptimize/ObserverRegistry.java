package com.apptimize;

/**
 * Receives the payloads that view nodes dispatch when visual changes reach a view, and forwards
 * them to the experiment manager: an experiment id enrolls the user in that experiment, an event
 * name tracks that event.
 */
public class ObserverRegistry {
    static final String TAG = ObserverRegistry.class.getSimpleName();

    private final ViewBindingManager manager;

    public ObserverRegistry(final ViewBindingManager manager) {
        this.manager = manager;
    }

    public void dispatch(final Object payload) {
        if (payload instanceof Number) {
            this.manager.experimentManager.enrollExperiment(((Number)payload).longValue());
        } else if (payload instanceof String) {
            this.manager.experimentManager.trackEvent((String)payload);
        } else if (payload != null) {
            ApptimizeLog.logDebug(ObserverRegistry.TAG, "Ignored payload " + payload);
        }
    }
}
