package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The position of a view node among the active visual changes: the changes whose view path is
 * matched so far (with the index of the next path element each one expects), and the tasks and
 * events of the changes whose path ends at this node.
 */
public class ViewState {
    static final String TAG = ViewState.class.getSimpleName();

    private static final ViewState EMPTY = new ViewState(Collections.<ExperimentConfig>emptyList(),
            Collections.<Integer>emptyList(), Collections.<Task>emptyList(), Collections.<StateEvent>emptyList());

    private final List<ExperimentConfig> configs;
    private final List<Integer> positions;
    private final List<Task> tasks;
    private final List<StateEvent> events;
    private final Integer id;

    private ViewState(final List<ExperimentConfig> configs, final List<Integer> positions, final List<Task> tasks,
            final List<StateEvent> events) {
        this.configs = configs;
        this.positions = positions;
        this.tasks = tasks;
        this.events = events;
        this.id = this.computeId();
    }

    /**
     * @return The state of a node that no change refers to
     */
    public static ViewState empty() {
        return ViewState.EMPTY;
    }

    /**
     * The state above the root of a view tree: every change still has its whole path to match.
     * @param configs The active visual changes
     * @return The root state
     */
    public static ViewState of(final List<ExperimentConfig> configs) {
        if (configs == null || configs.isEmpty()) {
            return ViewState.EMPTY;
        }
        final List<ExperimentConfig> pending = new ArrayList<ExperimentConfig>();
        final List<Integer> positions = new ArrayList<Integer>();
        for (final ExperimentConfig config : configs) {
            if (config.variants.isEmpty()) {
                continue;
            }
            pending.add(config);
            positions.add(0);
        }
        return new ViewState(pending, positions, new ArrayList<Task>(), new ArrayList<StateEvent>());
    }

    /**
     * Derives the state of a child node.
     * @param element The path element of the child
     * @param resolver Applies the property changes that end at the child (null for a node without view)
     * @return The child's state
     */
    public ViewState derive(final Variant element, final ViewPropertyResolver resolver) {
        if (this.configs.isEmpty()) {
            return ViewState.EMPTY;
        }
        final List<ExperimentConfig> pending = new ArrayList<ExperimentConfig>();
        final List<Integer> positions = new ArrayList<Integer>();
        final List<Task> matched = new ArrayList<Task>();
        final List<StateEvent> events = new ArrayList<StateEvent>();
        for (int i = 0; i < this.configs.size(); i++) {
            final ExperimentConfig config = this.configs.get(i);
            final int position = this.positions.get(i);
            final Variant expected = config.variants.get(position);
            if (element == null || expected.compare(element, new ComparisonOptions()) < 0) {
                continue;
            }
            if (position + 1 < config.variants.size()) {
                pending.add(config);
                positions.add(position + 1);
                continue;
            }
            // The whole path matched: the changes apply to this node
            for (final Task task : config.triggers) {
                if (task instanceof ValueTask) {
                    if (resolver != null) {
                        this.applyValue(resolver, (ValueTask)task);
                    }
                    matched.add(task);
                } else {
                    events.add(new StateEvent(StateEvent.START, task.getPayload()));
                }
            }
        }
        if (pending.isEmpty() && matched.isEmpty() && events.isEmpty()) {
            return ViewState.EMPTY;
        }
        return new ViewState(pending, positions, matched, events);
    }

    private void applyValue(final ViewPropertyResolver resolver, final ValueTask task) {
        try {
            resolver.apply(task.getTypeName(), task.getValue());
        } catch (final Exception e) {
            ApptimizeLog.logWarning(ViewState.TAG, "Could not apply the value of " + task.getTypeName(), e);
        }
    }

    /**
     * @return True if no change refers to this node or its descendants
     */
    public boolean isEmpty() {
        return this.configs.isEmpty() && this.tasks.isEmpty() && this.events.isEmpty();
    }

    /**
     * @return The changes that apply to this node
     */
    public Iterable<Task> getTasks() {
        return this.tasks;
    }

    /**
     * @return The events to dispatch when this node's view enters or leaves its window
     */
    public List<StateEvent> getEvents() {
        return this.events;
    }

    /**
     * @return An id that is equal for states made of the same changes, null for the empty state
     */
    public Integer getId() {
        return this.id;
    }

    private Integer computeId() {
        if (this.isEmpty()) {
            return null;
        }
        int hash = 1;
        for (int i = 0; i < this.configs.size(); i++) {
            hash = 31 * hash + System.identityHashCode(this.configs.get(i));
            hash = 31 * hash + this.positions.get(i);
        }
        for (final Task task : this.tasks) {
            hash = 31 * hash + System.identityHashCode(task);
        }
        for (final StateEvent event : this.events) {
            hash = 31 * hash + System.identityHashCode(event.getPayload());
        }
        return hash;
    }
}
