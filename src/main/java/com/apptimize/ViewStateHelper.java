package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;

/**
 * Hooks the attachment of views to their window, so that the wrapper of a re-attached view
 * recomputes its state (and re-applies its changes).
 */
public class ViewStateHelper {
    private final ViewWrapperRegistry registry;

    public ViewStateHelper(final ViewWrapperRegistry registry) {
        this.registry = registry;
        Hooks.hookNamedMethod(new HookCallback() {
            @Override
            public void onInvoke(final Method method, final Object receiver, final Object[] args,
                    final Object defaultResult) {
                ViewStateHelper.this.onAttached(receiver);
            }
        }, View.class, "onAttachedToWindow");
    }

    final void onAttached(final Object receiver) {
        if (!(receiver instanceof View)) {
            return;
        }
        final ViewWrapper wrapper = this.registry.getWrapper((View)receiver);
        if (wrapper == null) {
            return;
        }
        this.registry.getTaskRunner().runSafely(new Runnable() {
            @Override
            public void run() {
                wrapper.updateState();
            }
        });
    }
}
