package com.apptimize;

import java.util.List;

/**
 * ListNode
 * ListNode represents a chain of elements which make up a list. A ListNode value is the list
 * element at the head of the list, and the next is the tail.
 */

public class ListNode<E> {
    private final E value;
    private final ListNode<E> next;

    public ListNode(E value, ListNode<E> next) {
        this.value = value;
        this.next = next;
    }

    private static <E> ListNode<E> buildChain(List<E> list, int entry) {
        if (entry == list.size()) {
            return null;
        }
        return new ListNode<E>(list.get(entry), buildChain(list, entry + 1));
    }

    /**
     * Builds a ListNode chain from a list and returns the new head
     */
    public static <E> ListNode<E> fromList(List<E> list) {
        return buildChain(list, 0);
    }

    public E getValue() {
        return this.value;
    }

    public ListNode<E> getNext() {
        return this.next;
    }

}
