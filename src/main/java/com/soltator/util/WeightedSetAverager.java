/*
 * Keeps a weighted mean over values stored per key. Each key adds val*weighting to a running
 * numerator and weighting to a running denominator. put and remove change those two totals by the
 * difference from the key's previous entry instead of summing everything again. recompute rebuilds
 * both totals from the map, and forceRecomputeAverage runs it before reading the average. The
 * mutating and reading methods share the totals under the instance lock.
 */
package com.soltator.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WeightedSetAverager {

    private static final Logger LOG = Loggers.getLogger(WeightedSetAverager.class);
    
    /**
     * Holds one key's value and weight; the running totals depend on an entry never changing after
     * it is stored.
     */
    private static class WeightedValue {
        private final double val;
        private final double weighting;
        
        public WeightedValue(double val, double weighting) {
            this.val = val;
            this.weighting = weighting;
        }
    }

    private final String name;
    /**
     * Insertion-ordered, so recompute sums the entries in the order their keys were first added.
     */
    private final Map<Object,WeightedValue> knownKeys = new LinkedHashMap<Object,WeightedValue>();
    private double weightedTotal = 0;
    private double totalWeighting = 0;
    private volatile boolean valid;
    
    public WeightedSetAverager(String name) {
        this.name = name;
    }

    public String toString() {
        return getClass().getSimpleName()+"["+name+";"+(!valid ? "invalid" : weightedTotal+"/"+totalWeighting)+"]";
    }
    
    public synchronized double forceRecomputeAverage() {
        recompute();
        return getAverage();
    }
    
    public synchronized double getAverage() {
        // Returns 0 instead of dividing when the total weight is zero or negative, for example
        // when there are no entries.
        return (totalWeighting > 0) ? weightedTotal / totalWeighting : 0;
    }

    /**
     * Records (or replaces) the value and weighting for the key, adjusting the running totals
     * by the difference to any previously known entry.
     */
    public synchronized void put(Object key, double val, double weighting) {
        WeightedValue old = knownKeys.put(key, new WeightedValue(val, weighting));
        // Example: a key stored at 10 with weight 1 and then replaced by 10 with weight 2 adds
        // 20-10=10 to weightedTotal and 1 to totalWeighting.
        double weightedTotalDiff = val * weighting - ((old!=null) ? old.val*old.weighting : 0);
        double totalWeightingDiff = weighting - ((old!=null) ? old.weighting : 0); 
        weightedTotal += weightedTotalDiff;
        totalWeighting += totalWeightingDiff;
        
        if (LOG.isLoggable(Level.FINE)) LOG.fine("adding in average "+this+" "+key+" "+val+" ; weightedTotal="+weightedTotal+"; totalWeighting="+totalWeighting+"; valid="+valid);
    }

    public synchronized void remove(Object key) {
        WeightedValue old = knownKeys.remove(key);
        // Removing a key that is not present leaves both totals unchanged.
        double weightedTotalDiff = (old != null) ? -1*old.val*old.weighting : 0;
        double totalWeightingDiff = (old != null) ? -1*old.weighting : 0; 
        weightedTotal += weightedTotalDiff;
        totalWeighting += totalWeightingDiff;
        
        if (LOG.isLoggable(Level.FINE)) LOG.fine("removing in average "+this+" "+key+"; weightedTotal="+weightedTotal+"; totalWeighting="+totalWeighting+"; valid="+valid);
    }

    private synchronized double recompute() {
        // Summing again from scratch discards the rounding drift that the incremental updates in
        // put and remove build up.
        weightedTotal = 0;
        totalWeighting = 0;
        for (WeightedValue weightedValue : knownKeys.values()) {
            weightedTotal += weightedValue.val*weightedValue.weighting;
            totalWeighting += weightedValue.weighting;
        }
        return (totalWeighting > 0) ? ((weightedTotal / totalWeighting)) : 0;
    }
    
    public boolean contains(Object key) {
        return knownKeys.containsKey(key);
    }
}
