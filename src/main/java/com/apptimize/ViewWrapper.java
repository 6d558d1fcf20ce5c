package com.apptimize;

import java.lang.reflect.Method;
import java.util.Set;

/**
 * A wrapper around one View of the tracked view tree.
 */
public interface ViewWrapper extends ViewSource {
    /**
     * Recomputes the state and rebuilds the children.
     */
    void reload();

    /**
     * Moves this wrapper under the given parent at the given index.
     */
    void bind(ViewSource source, Integer index);

    /**
     * Keeps this wrapper at its current place in the tree.
     */
    void freeze();

    /**
     * Recomputes the state of this wrapper and its children.
     */
    void updateState();

    /**
     * Rebuilds the children and restores the overrides of the subtrees that left the tree.
     */
    void refreshChildren();

    /**
     * Adds every node below this wrapper to the given set.
     */
    void collectNodes(Set<ViewSource> nodes);

    /**
     * Called when app code invoked a setter of an overridden property.
     * @param property The property that was set
     * @param method The setter that was called
     */
    void recordOverride(ViewProperty<?, ?, ?> property, Method method);

    /**
     * Dispatches the payloads of the start events of the current state.
     */
    void applyStartEvents();

    /**
     * Dispatches the payloads of the end events of the current state.
     */
    void applyEndEvents();
}
