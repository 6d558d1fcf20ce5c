/*
 * Keeps attribute maps keyed by AttributeKind in a registry and reports each change through a
 * PrimaryTimer together with a checksum of all stored attributes. The constructor builds a
 * TriggerManager with two schedule listeners, binds the two a methods to the timer by reflection,
 * and starts the manager. Registry updates and their dispatches run inside synchronized methods,
 * so each happens as one step for this object. If the reflective lookup fails the timer stays null
 * and all timer calls are skipped.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

public class DefaultScheduler implements Scheduler {

    /**
     * Indexes 0 and 1 label set and clear dispatches, 2 and 3 are the keys the two methods are
     * registered under, and 4 is the error message.
     */
    private static final String[] strings = {decode(""), decode(""), decode(""), decode(""), decode("")};
    static final String TAG = DefaultScheduler.class.getSimpleName();

    ScheduleRegistry registry = new ScheduleRegistry();

    private PrimaryTimer timer;
    private TriggerManager manager;
    private ClientEnvironment environment;

    // Strings are kept XOR-masked with a repeating five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 86;
                    break;
                case 1:
                    mask = 9;
                    break;
                case 2:
                    mask = 112;
                    break;
                case 3:
                    mask = 77;
                    break;
                default:
                    mask = 52;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

    public DefaultScheduler(PrefsStore connection, ClientEnvironment environment) {
        manager = new TriggerManager(this, connection, environment);
        this.environment = environment;

        manager.addListener(TriggerManager.SCHEDULE_EVENTS, new ScheduleRefreshListener(this));
        manager.addListener(TriggerManager.SCHEDULE_EVENTS, new ScheduleSyncListener(this));

        try {
            timer = new PrimaryTimerBuilder(this)
                .withMethod(strings[3], DefaultScheduler.class.getDeclaredMethod("", AttributeKind.class, Map.class))
                .withMethod(strings[2], DefaultScheduler.class.getDeclaredMethod("", AttributeKind.class))
                .build(environment.getExecutor());
        } catch (NoSuchMethodException ex) {
            ApptimizeLog.logErrorRemote(TAG, strings[4], ex);
        }

        // Starting here means the trigger manager is already running when the constructor returns.
        onStart();
    }

    @Override
    public synchronized void onStart() {
        manager.start();
    }

    @Override
    public void onStop() {
        environment.getExecutor().verifyThread();
        manager.stop();
    }

    @Override
    public synchronized void onResume() {
        environment.getExecutor().verifyThread();
        // Replays the timer with the current checksum; does nothing when the timer could not be
        // built.
        if (timer != null) timer.replay(computeChecksum());
    }

    @Override
    public long computeChecksum() {
        // The checksum covers every kind in the registry, not only the kind being changed.
        return Codec.mapChecksum(registry.getAll());
    }

    // Looked up by name through reflection when the timer is built.
    protected synchronized boolean a(final AttributeKind type, final Map<String, Object> payload) {
        // Stores a copy so later changes to the caller's map alter neither the registry nor the
        // dispatched arguments.
        Map<String, Object> stored = new HashMap<String, Object>(payload);
        boolean wasAdded = registry.put(type, stored);
        // Dispatches only when put reports a change, and sends the copied map.
        if (wasAdded && timer != null) {
            timer.dispatch(strings[0], computeChecksum(), new Object[]{type, stored});
        }
        return wasAdded;
    }

    // Looked up by name through reflection when the timer is built.
    protected synchronized void a(final AttributeKind type) {
        registry.remove(type);
        // Unlike the set path, this dispatches even when nothing was stored for that kind.
        if (timer != null) timer.dispatch(strings[1], computeChecksum(), new Object[]{type});
    }

    /**
     * Public wrappers over the two a methods, so external calls and timer-bound calls share one
     * code path.
     */
    public boolean setAttributes(final AttributeKind kind, final Map<String, Object> map) {
        return a(kind, map);
    }

    public void clearAttributes(final AttributeKind kind) {
        a(kind);
    }

    /**
     * CUSTOM attributes only; getDefaultAttributes and getAttributesOfType cover other kinds.
     */
    protected synchronized Map<String, Object> getAttributes() {
        return registry.get(AttributeKind.CUSTOM);
    }

    protected synchronized Map<String, Object> getDefaultAttributes() {
        return registry.get(AttributeKind.DEFAULT);
    }

    protected synchronized Map<String, Object> getAllAttributes() {
        return registry.getAll();
    }

    protected synchronized Map<String, Object> getAttributesFor(final AttributeScope channel) {
        return registry.getForChannel(channel);
    }

    protected synchronized Map<String, Object> getAttributesOfType(final AttributeKind type) {
        return registry.get(type);
    }

}
