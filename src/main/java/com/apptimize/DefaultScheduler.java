package com.apptimize;

import java.util.HashMap;
import java.util.Map;

public class DefaultScheduler implements Scheduler {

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

    public DefaultScheduler(ServerConnection connection, ClientEnvironment environment) {
        manager = new TriggerManager(this, connection, environment);
        this.environment = environment;

        manager.addListener(TriggerManager.SCHEDULE_EVENTS, new ScheduleRefreshListener(this));
        manager.addListener(TriggerManager.SCHEDULE_EVENTS, new ScheduleSyncListener(this));

        try {
            timer = new PrimaryTimerBuilder(this)
                .withMethod(strings[3], DefaultScheduler.class.getDeclaredMethod("", ScheduleType.class, Map.class))
                .withMethod(strings[2], DefaultScheduler.class.getDeclaredMethod("", ScheduleType.class))
                .build(environment.getExecutor());
        } catch (NoSuchMethodException ex) {
            Logger.logErrorRemoteThrowable(TAG, strings[4], ex);
        }

        refresh();
    }

    @Override
    public synchronized void refresh() {
        manager.start();
    }

    @Override
    public void stop() {
        environment.getExecutor().verifyThread();
        manager.stop();
    }

    @Override
    public synchronized void resume() {
        environment.getExecutor().verifyThread();
        timer.replay(checksum());
    }

    @Override
    public long checksum() {
        return Codec.mapChecksum(registry.getAll());
    }

    // Looked up by name through reflection when the timer is built.
    protected synchronized boolean a(final ScheduleType type, final Map<String, Object> payload) {
        Map<String, Object> stored = new HashMap<String, Object>(payload);
        boolean wasAdded = registry.put(type, stored);
        if (wasAdded) {
            timer.append(strings[0], checksum(), new Object[]{type, stored});
        }
        return wasAdded;
    }

    // Looked up by name through reflection when the timer is built.
    protected synchronized void a(final ScheduleType type) {
        registry.remove(type);
        timer.append(strings[1], checksum(), new Object[]{type});
    }

    protected synchronized Map<String, Object> getHeld() {
        return registry.get(ScheduleType.HELD);
    }

    protected synchronized Map<String, Object> getCached() {
        return registry.get(ScheduleType.CACHED);
    }

    protected synchronized Map<String, Object> getAll() {
        return registry.getAll();
    }

    protected synchronized Map<String, Object> getForChannel(final ChannelType channel) {
        return registry.getForChannel(channel);
    }

    protected synchronized Map<String, Object> getForType(final ScheduleType type) {
        return registry.get(type);
    }

}
