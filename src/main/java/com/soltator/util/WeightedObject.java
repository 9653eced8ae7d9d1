/*
 * Pairs an object with a double weight so a collection can be sorted or kept in a priority queue
 * by weight.
 */
package com.soltator.util;

/**
 * An object with a weight; instances sort in ascending order of weight.
 */
public class WeightedObject<T> implements Comparable<WeightedObject<T>> {

    private final T object;
    private final double weight;

    public WeightedObject(T object, double weight) {
        this.object = object;
        this.weight = weight;
    }

    public T getObject() {
        return object;
    }

    public double getWeight() {
        return weight;
    }

    @Override
    public int compareTo(WeightedObject<T> o) {
        // Double.compare orders -0.0 before 0.0 and puts NaN after every other weight.
        return Double.compare(weight, o.weight);
    }
}
