package com.soltator.monterey.control.stats;

import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.Loggers;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A convenience for collecting values to take average of (e.g. of which nodes were busy?).
 * <p>
 * This is careful to allow items to be added and removed so it is up-to-date for the set it represents.
 * When invalidated, the values are recomputed at the time the value is requested.
 * <p>
 * If you write a subclass, you only need to override {@link #recompute()}.
 * <p>
 * Note, this is thread-safe only where all the calls use it. 
 */
public abstract class SetAverager {

	private static final Logger LOG = Loggers.getLogger(SetAverager.class);

	String name;
	
    public SetAverager(String name) {
        this(name, false);
    }
    
    public SetAverager(String name, boolean initiallyValid) {
	this.name = name;
	valid = initiallyValid;
    }
    
    @Override
	public String toString() {
	return getClass().getSimpleName()+"["+name+";"+(!valid ? "invalid" : total+"/"+count)+"]";
    }

	/** May be called if the underlying items may have changed en masse. */
	public void invalidate() {
		valid = false;
	}


    private double total = 0;
    private int count = 0;
    /**
     * Volatile so that invalidate, which takes no lock, is seen by the next synchronized
     * revalidate.
     */
    volatile boolean valid;
    
    /** override point to recompute the average (typically calls add(...) for known values? 
     * There's no requirement that add, remove, etc be used, may just set {@link #total}
     * and {@link #count} directly -- if so, make sure to set {@link #knownKeys} with item
     * items, just in case they're checked!
     */
    protected abstract void recompute();
    
    synchronized void revalidate() {
    		// valid is set true before recompute so the add calls made during recompute are
    		// counted, since add ignores calls while invalid. An invalidate during recompute sets
    		// it false again and forces another pass.
    		while (!valid) { //loops in case the set is invalidated again during recompute
	        total = 0;
	        count = 0;
	        if (LOG.isLoggable(Level.FINE)) {
	        		LOG.fine("clearing average " + this);
	        }
	        valid = true;
	        // Keys are cleared together with total and count so that recompute can re-add each key
	        // without tripping the duplicate-key assertion.
	        knownKeys.clear();
	        recompute();
    		}
    }
    
    /** The number of entries in the average */
    public synchronized int getCount() {
        revalidate();
        return count;
    }
    
    /** The total of all entries */
    public synchronized double getTotal() {
        revalidate();
        return total;
    }
    
    /** The overall average, un-extrapolated to whole system. */
    public synchronized double getAverage() {
        revalidate();
        // An empty set averages to 0 rather than NaN.
        if (count == 0) {
            return 0;
        }
        return total/count;
    }
    
    /**
     * Remembered value per key, kept in insertion order. Entries added with a null key are counted
     * but never stored here.
     */
    Map<Object,Double> knownKeys = new LinkedHashMap<Object,Double>();
    
    /** Adds an entry into the set being averaged.
     * If the key already had a value, the old value should have been removed or an assertion error will occur. 
     * If {@link #valid} is false, does nothing. 
     **/
    public synchronized void add(Object key, double val) {
        if (!valid) return; // don't bother
        
        // A null key still adds to total and count, so it can only be taken out again by remove
        // with a null key and the same value.
        if (key!=null) {
            Double oldVal = knownKeys.put(key, val);
            assert oldVal==null;
        }
        
        total += val;
        count++;
        if (LOG.isLoggable(Level.FINE)) {
        		LOG.fine("adding in average " + this + " "+ key + " "+ val + " ; total now " + total + " with count "+count);
        }
    }

    /** Replaces an entry in the set being averaged.
     * The key must already have a value or an assertion error will occur. 
     * If {@link #valid} is false, does nothing. 
     **/
    public synchronized void replaceNotAdd(Object key, double val) {
        if (!valid) return; // don't bother
        
        assert key!=null;
        Double oldVal = knownKeys.put(key, val);
        assert oldVal!=null;
        // Example: the key held 3 and the new value is 5, so total rises by 2 and count is
        // unchanged.
        total += val - oldVal;
        if (LOG.isLoggable(Level.FINE)) {
    			LOG.fine("adding in average " + this + " "+ key + " "+ val + " ; total now " + total + " with count "+count);
        }
    }
    
    /** Adds or replaces an entry in the set.
     * If {@link #valid} is false, does nothing. 
     **/
    public synchronized void replaceOrAdd(Object key, double val) {
        if (!valid) return; // don't bother
        
        assert key!=null;
        Double oldVal = knownKeys.put(key, val);
        if (oldVal==null) {
        		//add
        		count++;
            total += val;
        } else {
            total += val - oldVal;
        }
        if (LOG.isLoggable(Level.FINE)) {
    			LOG.fine("adding in average " + this + " "+ key + " "+ val + " ; total now " + total + " with count "+count);
        }
    }

    /** Remove the value, complaining if it is not as was previously added. 
     * If {@link #valid} is false, does nothing. 
     **/
    public synchronized void remove(Object key, double val) {
        if (!valid) return; // don't bother
        
        if (key!=null) {
            Double oldVal = knownKeys.remove(key);
            // On a mismatch the remembered value is subtracted, so total stays consistent with
            // knownKeys. An unknown key leaves total and count untouched.
            if (oldVal ==null || !oldVal.equals(val)) {
            		LOG.warning("SetAverager told to remove value for "+key+" (value "+val+") but old value was actually "+oldVal);
                if (oldVal==null) return;
                val = oldVal;
            }
        }
        // With a null key the given val is subtracted without any check.
        total -= val;
        count--;
        if (LOG.isLoggable(Level.FINE)) {
    			LOG.fine("removing in average " + this + " "+ key + " "+ val + " ; total now " + total + " with count "+count);
        }
    }
    
    /** See {@link #remove(Object, double)}: this version will do nothing if not present. 
     * If {@link #valid} is false, does nothing. 
     **/
    public synchronized void removeIfPresent(Object key) {
        if (!valid) return; // don't bother
        
        if (key!=null) {
            Double val = knownKeys.remove(key);
            if (val==null) {
                // nothing to do
            } else {
                total -= val;
                count--;
                if (LOG.isLoggable(Level.FINE)) {
        			LOG.fine("removing remembered value " + this + " "+ key + " "+ val + " ; total now " + total + " with count "+count);
                }
            }
        }
    }
    
    /** If an item is changed, this method may be used to replace things. 
     * Asserts that the remembered value for the key was the given old value.
     */
    public synchronized void replaceAsserting(Object key, double oldVal, double newVal) {
        // Unlike the other mutators this runs even while invalid. total moves by the caller's
        // oldVal, not by the remembered one.
        if (key!=null) {
            Double ourOldVal = knownKeys.put(key, newVal);
            assert ourOldVal!=null && ourOldVal.equals(oldVal);
        }
        
        total += newVal - oldVal;
    }

    /** returns true if the key is on the list (it checks the known items, taking care to revalidate) */
    public synchronized boolean contains(NodeId nr) {
        // Revalidating first means the keys checked reflect a completed recompute.
        revalidate();
        return knownKeys.containsKey(nr);
    }
    
}
