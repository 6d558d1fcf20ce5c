/*
 * Detects ViewPager instances from either the AndroidX or the older support library by class name,
 * so neither library has to be on the compile classpath. It runs the registered runnables whenever
 * a pager selects a new page. prepare attaches an OnPageChangeListener proxy through reflection,
 * at most once per view, and the weak prepared map lets views still be collected. Listeners sit in
 * a copy-on-write list, so addListener may run while a page change is notifying them.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Recognises the paging scroll views (ViewPager) of the optional support libraries, listens to their
 * page changes through the app's class loader and tells its listeners when the page changed, since
 * the views on screen then change without a layout of the window.
 */
public class ScrollHelper {
    static final String TAG = ScrollHelper.class.getSimpleName();
    private static final String[] PAGER_CLASSES = {
        "androidx.viewpager.widget.ViewPager",
        "android.support.v4.view.ViewPager"
    };

    private final ViewWrapperRegistry registry;
    private final ClassLoader loader;
    private final ClientEnvironment environment;
    private final List<Runnable> listeners = new CopyOnWriteArrayList<Runnable>();
    private final Map<View, Boolean> prepared = new WeakHashMap<View, Boolean>();

    public ScrollHelper(final ViewWrapperRegistry registry, final ClassLoader loader, final ClientEnvironment environment) {
        this.registry = registry;
        this.loader = loader;
        this.environment = environment;
    }

    public static boolean isScrollView(final View view) {
        return ViewGroupHelper.isInstanceOf(view, ScrollHelper.PAGER_CLASSES);
    }

    /**
     * @param listener Run on every page change of a prepared pager
     */
    public void addListener(final Runnable listener) {
        this.listeners.add(listener);
    }

    /**
     * Starts listening to the page changes of the view if it is a pager (once per view).
     */
    public synchronized void prepare(final View view) {
        if (!ScrollHelper.isScrollView(view) || this.prepared.containsKey(view)) {
            return;
        }
        // The view is marked before the listener is attached, so a view whose attach fails is not
        // tried again.
        this.prepared.put(view, Boolean.TRUE);
        // Walks up from the view's class to the listed pager class it extends, since the listener
        // interface and addOnPageChangeListener belong to that base class. This way subclasses of
        // a pager are handled too.
        for (Class<?> cls = view.getClass(); cls != null; cls = cls.getSuperclass()) {
            for (final String name : ScrollHelper.PAGER_CLASSES) {
                if (name.equals(cls.getName())) {
                    this.addPageListener(view, name);
                    return;
                }
            }
        }
    }

    private void addPageListener(final View view, final String pagerClass) {
        try {
            // Loads the nested listener interface through the app's class loader without
            // initialising it; a missing class ends in the logging catch below.
            final Class<?> listenerType = Class.forName(pagerClass + "$OnPageChangeListener", false, this.loader);
            final Object listener = Proxy.newProxyInstance(this.loader, new Class<?>[] {listenerType},
                    new InvocationHandler() {
                        @Override
                        public Object invoke(final Object proxy, final Method method, final Object[] args) {
                            // Object methods are answered here because returning null for equals
                            // or hashCode would fail when the result is unboxed.
                            if (method.getName().equals("equals")) {
                                return proxy == args[0];
                            }
                            if (method.getName().equals("hashCode")) {
                                return System.identityHashCode(proxy);
                            }
                            if (method.getName().equals("toString")) {
                                return ScrollHelper.TAG;
                            }
                            // Only onPageSelected notifies; the scroll callbacks fall through to
                            // null, which fits their void return type.
                            if (method.getName().equals("onPageSelected")) {
                                ScrollHelper.this.notifyListeners();
                            }
                            return null;
                        }
                    });
            view.getClass().getMethod("addOnPageChangeListener", listenerType).invoke(view, listener);
        } catch (final Exception e) {
            ApptimizeLog.logWarning(ScrollHelper.TAG, "Could not listen to the pages of " + view.getClass().getName(), e);
        }
    }

    final void notifyListeners() {
        for (final Runnable listener : this.listeners) {
            listener.run();
        }
    }
}
