/*
 * Maps Android views to ViewWrapper objects and decides which wrapper kind a newly seen view gets.
 * Adapter views, view groups and scroll views each have their own kind, and any other view gets a
 * ViewNode; pager views always get a ViewTarget. A view that already has a wrapper is re-bound to
 * its new parent and index instead of getting a new wrapper. The helpers built in the constructor
 * all receive this registry, and the map is reached only through the synchronized putWrapper and
 * getWrapper.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.Map;
import java.util.WeakHashMap;

public class ViewWrapperRegistry {

    private final static String tag = ViewWrapperRegistry.class.getSimpleName();
    private final ScrollHelper scrollHelper;
    private final AdapterTracker adapterTracker;
    private final LayoutHelper layoutHelper;
    private final ViewStateHelper stateHelper;
    private final ObserverRegistry observerRegistry;
    private final ViewGroupHelper viewGroupHelper;
    private final ClientEnvironment provider;
    private final BindingRegistry bindingFactory;
    private final ActivityTaskRunner taskRunner;
    /**
     * Weak keys let a view be collected without being removed here explicitly; access is
     * synchronized because WeakHashMap is not thread-safe.
     */
    private final Map<View, ViewWrapper> viewWrappers = new WeakHashMap<View, ViewWrapper>();

    public ViewWrapperRegistry(ClassLoader loader, BindingRegistry bindingFactory, ActivityTaskRunner taskRunner, ObserverRegistry observerRegistry, ClientEnvironment provider) {
        // When ApptimizeLog.enabled is set, every construction inverts the static reentrant flag,
        // which createOrReuseWrapper reads.
        boolean reentrant = ViewWrapperRegistry.reentrant;
        this.bindingFactory = bindingFactory;
        this.taskRunner = taskRunner;
        this.observerRegistry = observerRegistry;
        this.adapterTracker = new AdapterTracker(this, provider);
        this.viewGroupHelper = new ViewGroupHelper(provider);
        this.stateHelper = new ViewStateHelper(this);
        this.layoutHelper = new LayoutHelper(this);
        this.scrollHelper = new ScrollHelper(this, loader, provider);
        this.provider = provider;
        if (ApptimizeLog.enabled) {
            ViewWrapperRegistry.reentrant = !reentrant;
        }
    }

    public ScrollHelper getViewHelper() {
        return scrollHelper;
    }

    /**
     * Returns true when the view is not an instance of the class named in slot 1, and also when
     * that class cannot be loaded, after logging a warning. The class is looked up on every call.
     */
    public boolean isUnsupportedView(View view) {
        try {
            Class cls = Class.forName(strings[1]);
            return !cls.isInstance(view);
        } catch (ClassNotFoundException error) {
            ApptimizeLog.logWarning(tag, strings[0], error);
            return true;
        }
    }

    /**
     * scrollHelper.prepare runs on every call, before the lookup, including for views that already
     * have a wrapper. An existing wrapper is re-bound to the new parent and index and returned as
     * is.
     */
    public ViewWrapper createOrReuseWrapper(View view, ViewSource parent, Integer index) {
        boolean reentrant = ViewWrapperRegistry.reentrant;
        scrollHelper.prepare(view);
        ViewWrapper existingWrapper = getWrapper(view);
        if (existingWrapper == null) {
            ViewWrapper ret;
            // Kinds are tested in the order adapter view, view group, scroll view, and the first
            // match wins; a view matching none of them gets a ViewNode.
            if (view instanceof AdapterView) {
                AdapterViewTarget target = new AdapterViewTarget((AdapterView) view, parent, index, this);
                adapterTracker.track((AdapterView) view, target);
                // With reentrant set, each specialised object is still built, and an adapter view
                // is still tracked, but it is not stored. Control then falls through, so the view
                // ends up with a ViewNode.
                if (!reentrant) {
                    ret = target;
                    // The wrapper is stored before reload, so a getWrapper call for this view made
                    // during reload already finds it.
                    putWrapper(view, ret);
                    ret.reload();
                    return ret;
                }
            }
            if (ViewGroupHelper.isViewGroup(view)) {
                ViewCollector collector = new ViewCollector((ViewGroup) view, parent, index, this);
                if (!reentrant) {
                    ret = collector;
                    putWrapper(view, ret);
                    ret.reload();
                    return ret;
                }
            }
            if (ScrollHelper.isScrollView(view)) {
                ScrollViewWrapper wrapper = new ScrollViewWrapper(view, parent, index, this);
                if (!reentrant) {
                    ret = wrapper;
                    putWrapper(view, ret);
                    ret.reload();
                    return ret;
                }
            }
            existingWrapper = new ViewNode(view, parent, index, this);
            putWrapper(view, existingWrapper);
            existingWrapper.reload();
        } else {
            existingWrapper.bind(parent, index);
        }
        return existingWrapper;
    }

    /**
     * Always yields a ViewTarget: a missing wrapper, or one of another kind, is replaced by a new
     * target, and an adapter or group view also sets the logger level to WARNING. A reused target
     * is bound with a null index and then given the new index through setIndex.
     */
    public ViewWrapper createPagerWrapper(View view, ViewSource parent, Integer index) {
        ViewWrapper existingWrapper = getWrapper(view);
        if (existingWrapper == null || !(existingWrapper instanceof ViewTarget)) {
            if (view instanceof AdapterView || ViewGroupHelper.isViewGroup(view)) {
                provider.getLogger().setLevel(ApptimizeOptions.LogLevel.WARNING);
            }
            ViewTarget viewTarget = new ViewTarget(view, parent, index, this);
            putWrapper(view, viewTarget);
            viewTarget.reload();
            return viewTarget;
        }
        existingWrapper.bind(parent, null);
        ((ViewTarget) existingWrapper).setIndex(index);
        return existingWrapper;
    }

    public synchronized void putWrapper(View view, ViewWrapper wrapper) {
        viewWrappers.put(view, wrapper);
    }

    public synchronized ViewWrapper getWrapper(View view) {
        return viewWrappers.get(view);
    }

    public BindingRegistry getBindingFactory() {
        return bindingFactory;
    }

    public ActivityTaskRunner getTaskRunner() {
        return taskRunner;
    }

    public ObserverRegistry getObserverRegistry() {
        return observerRegistry;
    }

    public static boolean reentrant;
    /**
     * Filled by the static initializer; slot 0 is the warning logged for a missing class and slot
     * 1 is the class name checked by isUnsupportedView.
     */
    private final static String[] strings;

    // Decodes the string table used by this class.
    static {
        String[] values = new String[2];
        String[] target = values;
        int index = 0;
        String encoded = "";
        int step = -1;
        // Step -1 fills slot 0 and continues with step 0, which fills slot 1 and publishes the
        // array. Each character is XORed with a key picked by its position modulo 5.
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
                                key = 64;
                                break;
                            case 1:
                                key = 18;
                                break;
                            case 2:
                                key = 3;
                                break;
                            case 3:
                                key = 79;
                                break;
                            default:
                                key = 102;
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
