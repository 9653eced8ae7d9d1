/*
 * Keeps a simulated clock that runs at an adjustable rate relative to wall time. It stores one
 * anchor pair, a wall-clock time and the simulated time at that moment, and derives the current
 * simulated time by scaling the wall time elapsed since the anchor. A rate change first re-anchors
 * at the current simulated time, so the time does not jump. Serialization writes only the
 * simulated time and the rate, and the reader re-anchors on its own wall clock.
 */
package com.soltator.monterey.control.basic;

import com.soltator.monterey.control.api.DemoClock;
import com.soltator.util.TimeUtils;
import com.soltator.util.proc.ThreadStack;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Date;

public class CdmClock implements DemoClock, Externalizable {
    
    interface ClockListener {
        void onMajorUpdate(DemoClock clock);
    }
    
	/**
	 * Transient because the wall-clock anchor only makes sense on the machine that set it;
	 * readExternal resets it to the reader's current time.
	 */
	private transient long lastSynchTimeReal = System.currentTimeMillis();
    private long lastSynchTimeDemo;
    private double rate;

    public CdmClock() {
        rate = 1.0D;
        lastSynchTimeReal = System.currentTimeMillis();
        lastSynchTimeDemo = lastSynchTimeReal;
    }

    public double getRate() {
        return rate;
    }

    public void setRate(double rate) {
        // Re-anchoring first keeps time continuous: time elapsed up to now is scaled by the old
        // rate, and later time by the new one.
        synch();
        this.rate = rate;
    }

    public void setTimeUtc(long timeUtc) {
        lastSynchTimeReal = System.currentTimeMillis();
        lastSynchTimeDemo = timeUtc;
    }

    private ArrayList<ClockListener> listeners = new ArrayList<ClockListener>();
    
    public boolean addListener(ClockListener l) {
    	return listeners.add(l);
    }
    
    public boolean removeListener(ClockListener l) {
    	return listeners.remove(l);
    }
    
    @Override
    public long getTimeUtc() {
    	return getTimeUtc(System.currentTimeMillis());
    }
    
    public long getTimeUtc(long unscaledUtc) {
    	// Example: anchor demo 1000, anchor real 500, rate 2.0 and unscaled 800 give 1000 + 300 *
    	// 2 = 1600, truncated to a long.
    	return (long) (lastSynchTimeDemo + (unscaledUtc - lastSynchTimeReal) * rate);
    }

    protected void synch() {
       setTimeUtc(getTimeUtc());
    }
    
    public void sync(CdmClock newClock) {
        setRate(newClock.getRate());
        // The rate is copied first because setRate re-anchors on this clock's own time, which
        // setTimeUtc then overwrites with the other clock's current time.
        setTimeUtc(newClock.getTimeUtc());
    }
    
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        lastSynchTimeReal = System.currentTimeMillis();
        lastSynchTimeDemo = in.readLong();
        rate = in.readDouble();
    }
    
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
	    	// Re-anchors at the moment of writing, so the stored demo time already includes the
	    	// scaled elapsed time.
	    	synch();
        out.writeLong(lastSynchTimeDemo);
        out.writeDouble(rate);
    }

    @Override
    public String toString() {
        return ThreadStack.getSimpleClassName(getClass())+"[" + new Date(getTimeUtc())+" = "+getTimeUtc()+" = "+lastSynchTimeDemo+" + "+TimeUtils.makeTimeString(System.currentTimeMillis()-lastSynchTimeReal) +" * "+rate+"]";
    }
}
