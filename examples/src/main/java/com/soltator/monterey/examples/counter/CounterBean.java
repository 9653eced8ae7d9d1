/*
 * Holds one segment's count in a single int field that starts at zero; since it is the only field,
 * serializing the bean carries the whole counter.
 */
package com.soltator.monterey.examples.counter;

import java.io.Serializable;

/**
 * A segment's counter. It is the segment's state: it moves with the segment on handover, and is
 * checkpointed to backups after each request.
 */
public class CounterBean implements Counter, Serializable {

    private static final long serialVersionUID = 4126839146071846325L;

    private int count;

    @Override
    public int increment() {
        // Pre-increment returns the new value: from 0 the call gives 1.
        return ++count;
    }

    @Override
    public int add(int amount) {
        count += amount;
        return count;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public String toString() {
        return "CounterBean["+count+"]";
    }
}
