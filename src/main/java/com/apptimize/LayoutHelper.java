/*
 * The constructor hooks ViewGroup.onViewAdded and onViewRemoved with one callback. Each hooked
 * call passes its receiver to onChildrenChanged, which looks up that view's wrapper and has the
 * registry's task runner refresh the wrapper's children. Receivers that are not views, and views
 * without a wrapper, are ignored.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Method;

/**
 * Hooks the addition and removal of child views, so that the wrapper of the parent rebuilds its
 * children.
 */
public class LayoutHelper {
    private final ViewWrapperRegistry registry;

    public LayoutHelper(final ViewWrapperRegistry registry) {
        this.registry = registry;
        final HookCallback callback = new HookCallback() {
            @Override
            public void onInvoke(final Method method, final Object receiver, final Object[] args,
                    final Object defaultResult) {
                LayoutHelper.this.onChildrenChanged(receiver);
            }
        };
        Hooks.hookNamedMethod(callback, ViewGroup.class, "onViewAdded", View.class);
        Hooks.hookNamedMethod(callback, ViewGroup.class, "onViewRemoved", View.class);
    }

    final void onChildrenChanged(final Object receiver) {
        if (!(receiver instanceof View)) {
            return;
        }
        final ViewWrapper wrapper = this.registry.getWrapper((View)receiver);
        if (wrapper == null) {
            return;
        }
        // The refresh is handed to runSafely rather than run directly inside the hooked call.
        this.registry.getTaskRunner().runSafely(new Runnable() {
            @Override
            public void run() {
                wrapper.refreshChildren();
            }
        });
    }
}
