/*
 * Wraps a BasicLppWorkrateItem for one mediation segment under the name
 * SegmentLppWorkrate:<segment>, and passes every figure, merge and scale on to it. A rollable copy
 * wraps the inner item's own rollable copy under the same segment, so the copy's state is whatever
 * that inner copy holds.
 */
package com.soltator.monterey.network.lpp;

import com.soltator.monterey.control.workrate.api.WorkrateItem;
import com.soltator.monterey.control.workrate.basic.BasicWorkrateItem;

/**
 * For workrate about a specific mediation segment at an LPP.
 */
public class SegmentLppWorkrateItem extends BasicWorkrateItem implements LppWorkrateItem, WorkrateItem.WorkrateItemRollable, WorkrateItem.WorkrateItemToRollable {

    private static final long serialVersionUID = 3598288916522306891L;
    
    private String segment;
    private BasicLppWorkrateItem workrate;
    
    /**
     * Leaves segment and workrate null, so any method that delegates will throw
     * NullPointerException on such an instance.
     */
    public SegmentLppWorkrateItem() {
    }
    
    public SegmentLppWorkrateItem(String segment, 
            long sampleSize, long minRoundTripTime, long maxRoundTripTime, long meanRoundTripTime,
            long mediationRequestCount, long mediationResponseCount, long mediationBraodcastCount) {
        // The seven figures are passed unchanged to the inner item, and the wrapper adds only the
        // segment.
        this(segment, new BasicLppWorkrateItem(sampleSize, minRoundTripTime, maxRoundTripTime, meanRoundTripTime,
                mediationRequestCount, mediationResponseCount, mediationBraodcastCount));
    }
    
    private SegmentLppWorkrateItem(String segment, BasicLppWorkrateItem wi) {
        // The name comes from the segment: orders gives SegmentLppWorkrate:orders, and a null
        // segment gives SegmentLppWorkrate:null.
        super(getName(segment));
        this.segment = segment;
        this.workrate = wi;
    }

    public String getSegment() {
        return segment;
    }

    @Override
    public long getMaxRoundTripTime() {
        return workrate.getMaxRoundTripTime();
    }

    @Override
    public long getMeanRoundTripTime() {
        return workrate.getMeanRoundTripTime();
    }

    @Override
    public long getMinRoundTripTime() {
        return workrate.getMinRoundTripTime();
    }

    @Override
    public double getSentRequestCount() {
        return workrate.getSentRequestCount();
    }

    @Override
    public double getReceivedResponseCount() {
        return workrate.getReceivedResponseCount();
    }

    @Override
    public double getReceivedBroadcastCount() {
        return workrate.getReceivedBroadcastCount();
    }

    @Override
    public double getMediationRequestsWithImmediateResponseCount() {
        return workrate.getMediationRequestsWithImmediateResponseCount();
    }

    public static String getName(String segment) {
        return "SegmentLppWorkrate:" + segment;
    }

    @Override
    public void merge(WorkrateItem target, double targetWeight) {
        // Only the wrapped item changes; the segment and name stay as they are.
        workrate.merge(target, targetWeight);
    }
    
    @Override
    public void scale(double durationExtensionFactor) {
        workrate.scale(durationExtensionFactor);
    }
    
    @Override
    public WorkrateItemRollable createRollableCopy() {
        // The cast expects the inner item's rollable copy to be a BasicLppWorkrateItem; any other
        // type throws ClassCastException.
        return new SegmentLppWorkrateItem(segment, (BasicLppWorkrateItem) workrate.createRollableCopy());
    }
}
