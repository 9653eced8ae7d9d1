package com.soltator.util.executors;

/**
 * A linked queue that only locks when head and tail may refer to the same item.
 *
 * tail is the most recently added item
 * 
 * head is always what gets polled
 * 
 * if there is only one item in the list head = tail
 * if there are no items in the list both = null
 */
public class ChannelQueue<O> {
    public void add(O o) {
        ChannelQueue<O>.Link t = tail;
        if (t == null) {
            tail = new Link(o);
            head = tail;
        } else {
            t.next = new Link(o);
            tail = t.next;
            if (head == t || head == null) {
                // The previous tail may be (or have just been polled as) the head
                // Synchronise to resolve discrepancies between initial read of tail and final write
                synchronized (this) {
                    tail = t.next;
                    if (head == null) {
                        head = tail;
                    }
                }
            }
        }
    }
    /**
     * Singly linked node. next is set once, when a later item is added behind it.
     */
    class Link {
        O item;
        public Link(O item) {
            super();
            this.item = item;
        }
        ChannelQueue<O>.Link next = null;
    }
    ChannelQueue<O>.Link head = null;
    ChannelQueue<O>.Link tail = null;
    /**
     * Returns null when empty, so a null item cannot be told apart from an empty queue.
     */
    public O poll() {
        ChannelQueue<O>.Link h = head;
        
        if (h == null) {
            // The queue is empty
            return null;
        } else {
            if (head == tail) {
                // There is only one item, and it may have a pointer on to it that could get pointed to a later item...
                synchronized (this) {
                    if (head == tail) {
                        // Still the same case
                        // Remove the only item
                        head = null;
                        tail = null;
                        return h.item;
                    }
                }
                
            } 
            // More than one item, so the head can be advanced without locking
            head = head.next;
            return h.item;
        }
    }
    
    /**
     * Reads head without locking, so the answer may already be stale when returned.
     */
    public boolean isEmpty() {
        return (head == null);
    }
}
