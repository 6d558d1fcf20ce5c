package com.apptimize;

import java.util.Map;

/**
 * Told when an experiment is entered and when an event is tracked.
 */
public interface TrackingListener {
    void onExperimentEntered(long experimentId);

    void onEvent(String name, EventType type, Map<String, Object> params);
}
