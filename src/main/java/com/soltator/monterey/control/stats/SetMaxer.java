package com.soltator.monterey.control.stats;

/**
 * A convenience for collecting values to take max of (e.g. of which node is slowest by its comms queue length?).
 * <p>
 * This is careful to allow items to be added and removed so it is up-to-date for the set it represents.
 * In particular when items are removed the value is recomputed so reflects properly the max of remaining items. 
 * <p>
 * If you write a subclass, you only need to override {@link #recompute()}.
 */
public abstract class SetMaxer {

	/**
	 * Double.MIN_VALUE is the smallest positive double, so an empty set reports that, and zero or
	 * negative values never raise the max.
	 */
	protected double max = Double.MIN_VALUE;
	boolean valid = false;

	/** The overall max, ignoring zero (ie if no items this will return {@link Double#MIN_VALUE}. 
	 * Will recompute if any items have been removed. */
	public synchronized double getMax() {
            revalidate();
            return max;
	}
	
	public synchronized void invalidate() {
		valid = false;
	}
	
	synchronized void revalidate() {
		if (!valid) {
			valid = true;
			max = Double.MIN_VALUE;
			recompute();
		}
	}
	
    /** override point to recompute the max (typically calls add(...) for known values? */
    protected abstract void recompute();

	/** @return {@code true} if added (if only because set is invalid, in which case
	 * will be reset before tabulation occurs again, so can be ignored) */
	public synchronized boolean add(double val) {
		// This ignores valid. Values added while invalid are discarded, because revalidate resets
		// max before recompute.
		if (val <= max)
			return false;
		
		max = val;
		return true;
	}

	/** @return {@code true} if removed (if only because set is invalid, in which case
	 * will be reset before tabulation occurs again, so can be ignored) */
	public synchronized boolean remove(double val) {
		// Anything within 0.001 below the max may be the max, so the max is recomputed from
		// scratch. Example: with max 5.0, removing 4.9995 invalidates but removing 4.9 does not.
		if (val + 0.001 < max)
			return false;
		
		//need to recompute the max to remove this value.
		valid = false;
		return true;
	}

	/** @return {@code true} if removed (if only because set is invalid, in which case
	 * will be reset before tabulation occurs again, so can be ignored) */
	public synchronized boolean replace(double oldVal, double newVal) {
		// A new value above the max becomes the max with no recompute. Otherwise the old value may
		// have been the max, so removal rules apply.
		if (newVal > max) {
			max = newVal;
			return true;
		} else {
			// possibly removing the max; need to recalculate the max to remove this value.
			return remove(oldVal);
		}
	}
}
