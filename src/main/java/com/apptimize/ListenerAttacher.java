package com.apptimize;

import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Posted to a view: attaches a listener that dispatches the node's start events when the view is
 * attached to its window and its end events when it is detached. It replaces the listener attached
 * before for the same view.
 */
public class ListenerAttacher implements Runnable, View.OnAttachStateChangeListener {
    private static final Map<View, ListenerAttacher> attached = new WeakHashMap<View, ListenerAttacher>();

    private final ViewNode node;
    private final View view;

    public ListenerAttacher(final ViewNode node, final View view) {
        this.node = node;
        this.view = view;
    }

    @Override
    public void run() {
        final ListenerAttacher previous;
        synchronized (ListenerAttacher.attached) {
            previous = ListenerAttacher.attached.put(this.view, this);
        }
        if (previous != null) {
            this.view.removeOnAttachStateChangeListener(previous);
        }
        this.view.addOnAttachStateChangeListener(this);
        if (this.view.isAttachedToWindow()) {
            this.node.applyStartEvents();
        }
    }

    @Override
    public void onViewAttachedToWindow(final View v) {
        this.node.applyStartEvents();
    }

    @Override
    public void onViewDetachedFromWindow(final View v) {
        this.node.applyEndEvents();
    }
}
