/*
 * Declares the calls a client makes on one segment's counter: two change the count and return its
 * new value, and one reads it.
 */
package com.soltator.monterey.examples.counter;

/**
 * The service of one segment, as a client calls it: a counter of its own.
 */
public interface Counter {

    /**
     * Adds one to the segment's count.
     * 
     * @return the new count
     */
    public int increment();

    /**
     * Adds the amount to the segment's count.
     * 
     * @return the new count
     */
    public int add(int amount);

    public int getCount();
}
