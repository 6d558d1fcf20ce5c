package com.apptimize;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * A queue that keeps at most {@code capacity} elements, dropping the oldest when full.
 */
class BoundedQueue<E> {
    private final int capacity;
    private final LinkedList<E> items = new LinkedList<E>();

    BoundedQueue(int capacity) {
        this.capacity = capacity;
    }

    synchronized void add(E item) {
        if (items.size() >= capacity) {
            items.removeFirst();
        }
        items.addLast(item);
    }

    // returns the queued elements in order and empties the queue
    synchronized List<E> drain() {
        List<E> result = new ArrayList<E>(items);
        items.clear();
        return result;
    }
}
