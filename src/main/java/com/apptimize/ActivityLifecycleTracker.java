/*
 * Tracks which activities are started and derives a three-state lifecycle (IDLE, RESUMED,
 * PENDING_IDLE) that is reported to registered listeners. onActivityStarted adds to a weak set of
 * activities, and when that set goes from empty to non-empty, notifyForeground moves the state to
 * RESUMED and may call onForeground. When the last tracked activity stops, scheduleStop moves the
 * state to PENDING_IDLE and pulls the idle timer earlier. notifyIdle turns a pending idle into
 * IDLE and calls onIdle. The state and the set are read and changed only under this object's
 * monitor, while listener callbacks always run outside it.
 */
package com.apptimize;

import android.app.Activity;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ActivityLifecycleTracker implements ActivityObserver {

    private final static String tag = ActivityLifecycleTracker.class.getSimpleName();
    private final ListenerConfig config;
    /**
     * Current lifecycle state; it starts as IDLE and is read and written only while holding this
     * object's monitor.
     */
    private LifecycleState state;
    /**
     * Created once in the constructor from the environment's scheduler, with an IdleCheck bound to
     * this tracker; scheduleStop only moves it earlier.
     */
    private DelayedTask idleTimer;
    /**
     * Copy-on-write, so the notify loops can iterate outside the lock while addListener appends
     * from another thread; each listener is wrapped together with the shared config.
     */
    private List<ListenerEntry> listeners = new CopyOnWriteArrayList<ListenerEntry>();
    /**
     * Weak-keyed set of the activities passed to onActivityStarted and not yet stopped, so an
     * activity that is never reported as stopped is not kept reachable here.
     */
    private Set<Activity> resumedActivities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());

    public ActivityLifecycleTracker(LifecycleSource source, ClientEnvironment environment, ListenerConfig config) {
        this.idleTimer = environment.getScheduler().schedule(new IdleCheck(this));
        // Starting in IDLE means the first tracked activity start takes the IDLE branch of
        // notifyForeground and always notifies listeners.
        this.state = LifecycleState.IDLE;
        this.config = config;
        // With a null source no callbacks are registered, and the tracker then changes only
        // through direct calls such as onActivityStarted.
        if (source != null) {
            source.register(new LifecycleCallback(this, null));
        }
    }

    @Override
    public void addListener(ActivityLifecycleListener listener) {
        listeners.add(new ListenerEntry(config, listener));
    }

    @Override
    public synchronized boolean isIdle() {
        return state == LifecycleState.IDLE;
    }

    /**
     * Completes an idle transition only from PENDING_IDLE. If an activity started again in the
     * meantime, the state is RESUMED and nothing happens, and a repeated call after IDLE is also a
     * no-op. Listeners are called outside the lock, and only when ClassLoaderHolder.guard is zero.
     */
    final void notifyIdle() {
        int guard = ClassLoaderHolder.guard;
        boolean shouldNotify = false;
        synchronized (this) {
            if (state == LifecycleState.PENDING_IDLE) {
                state = LifecycleState.IDLE;
                shouldNotify = guard == 0;
            }
        }
        if (shouldNotify) {
            for (ActivityLifecycleListener listener : listeners) {
                listener.onIdle();
                if (guard != 0) {
                    break;
                }
            }
        }
    }

    /**
     * Moves the state from RESUMED to PENDING_IDLE and calls rescheduleEarlier(600) on the idle
     * timer. A call while the state is already pending or idle logs a remote warning and leaves
     * the timer alone.
     */
    private synchronized void scheduleStop() {
        if (state != LifecycleState.PENDING_IDLE && state != LifecycleState.IDLE) {
            state = LifecycleState.PENDING_IDLE;
            idleTimer.rescheduleEarlier(600L);
        } else {
            ApptimizeLog.logWarningRemote(tag, strings[1]);
        }
    }

    /**
     * Decides under the lock whether the change is reported, then calls listeners outside it. From
     * IDLE, listeners get onForeground. From PENDING_IDLE with guard zero, the state returns to
     * RESUMED silently, so a stop followed by a start before the idle check produces neither
     * onIdle nor onForeground. An already RESUMED state is only logged as a warning. A nonzero
     * guard ends the loop after the first listener.
     */
    private void notifyForeground(Activity activity) {
        int guard = ClassLoaderHolder.guard;
        boolean sendMessage = false;
        synchronized (this) {
            switch (state) {
                case RESUMED:
                    ApptimizeLog.logWarningRemote(tag, strings[0]);
                    if (guard != 0) {
                        state = LifecycleState.RESUMED;
                        sendMessage = true;
                    }
                    break;
                case PENDING_IDLE:
                    state = LifecycleState.RESUMED;
                    if (guard != 0) {
                        sendMessage = true;
                    }
                    break;
                case IDLE:
                    state = LifecycleState.RESUMED;
                    sendMessage = true;
                    break;
            }
        }
        if (sendMessage) {
            for (ActivityLifecycleListener listener : listeners) {
                listener.onForeground(activity);
                if (guard != 0) {
                    break;
                }
            }
        }
    }

    /**
     * Only a start into an empty set reports foreground; for example, starting A and then B
     * notifies once, for A. Adding an activity that is already in the set changes nothing.
     */
    final void onActivityStarted(Activity activity) {
        boolean wasEmpty;
        synchronized (this) {
            wasEmpty = resumedActivities.isEmpty();
            resumedActivities.add(activity);
        }
        if (wasEmpty) {
            notifyForeground(activity);
        }
    }

    /**
     * A stop for an activity not in the set is ignored, so a stop without a matching start, or a
     * repeated stop, has no effect. Removing the last activity schedules the idle transition.
     */
    private void onActivityStopped(Activity activity) {
        boolean resumedEmpty;
        synchronized (this) {
            if (resumedActivities.contains(activity)) {
                resumedActivities.remove(activity);
                resumedEmpty = resumedActivities.isEmpty();
            } else {
                return;
            }
        }
        if (resumedEmpty) {
            scheduleStop();
        }
    }

    // Lets the lifecycle callback reach the private stop handler.
    static void notifyStopped(ActivityLifecycleTracker tracker, Activity activity) {
        tracker.onActivityStopped(activity);
    }

    /**
     * Filled once by the static initializer below; slot 0 is logged for a repeated foreground and
     * slot 1 for a repeated stop.
     */
    private final static String[] strings;

    // Decodes the string table used by this class.
    static {
        String[] values = new String[2];
        String[] target = values;
        int index = 0;
        String encoded = "";
        int step = -1;
        // Each pass of the outer loop produces one table entry: step -1 writes slot 0 and moves on
        // to step 0, which writes slot 1 and publishes the array. Each character is XORed with a
        // key picked by its position modulo 5.
        decode:
        while (true) {
            int current = step;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int end = length;
            char[] buffer = chars;
            int phase;
            if (length == 1) {
                phase = 0;
            } else {
                phase = 1;
            }
            while (true) {
                if (phase == 0) {
                    char[] work = buffer;
                    int at = pos;
                    while (true) {
                        char ch = work[at];
                        int key;
                        switch (pos % 5) {
                            case 0:
                                key = 31;
                                break;
                            case 1:
                                key = 69;
                                break;
                            case 2:
                                key = 47;
                                break;
                            case 3:
                                key = 72;
                                break;
                            default:
                                key = 100;
                                break;
                        }
                        work[at] = (char) (ch ^ key);
                        pos++;
                        if (end != 0) {
                            break;
                        }
                        work = buffer;
                        at = end;
                    }
                    phase = 1;
                    continue;
                }
                if (end <= pos) {
                    String value = new String(buffer).intern();
                    switch (current) {
                        case 0:
                            target[index] = value;
                            strings = values;
                            break decode;
                        default:
                            target[index] = value;
                            target = values;
                            index = 1;
                            encoded = "";
                            step = 0;
                            continue decode;
                    }
                }
                phase = 0;
            }
        }
    }

}
