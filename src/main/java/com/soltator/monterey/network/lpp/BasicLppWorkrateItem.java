/*
 * Holds one LPP workrate sample: round-trip min, max and mean times plus request, response and
 * broadcast counts. The item can be merged with another LppWorkrateItem using a weight, scaled, or
 * copied so that rollups change a separate object. merge combines min and max directly, weights
 * the mean by each side's sample size, and passes the counts to
 * WorkrateItem.AdjustmentHelper.mergeDouble.
 */
package com.soltator.monterey.network.lpp;

import com.soltator.monterey.control.workrate.api.WorkrateItem;
import com.soltator.monterey.control.workrate.basic.BasicWorkrateItem;

public class BasicLppWorkrateItem extends BasicWorkrateItem implements
        LppWorkrateItem, WorkrateItem.WorkrateItemRollable, WorkrateItem.WorkrateItemToRollable {

    private static final long serialVersionUID = 5065822728240474930L;

    /**
     * Count of samples behind the round-trip figures, exposed as
     * getMediationRequestsWithImmediateResponseCount and used as the weight for the mean in merge.
     */
    private double sampleSize;
    private long minRoundTripTime;
    private long maxRoundTripTime;
    private long meanRoundTripTime;
    private double mediationRequestCount;
    private double mediationResponseCount;
    private double mediationBroadcastCount;

    public BasicLppWorkrateItem() {
    }

    /**
     * Uses the fixed name "LppWorkrate"; the protected constructor lets createRollableCopy keep an
     * existing name.
     */
    public BasicLppWorkrateItem(double sampleSize, long minRoundTripTime, long maxRoundTripTime, long meanRoundTripTime, double mediationRequestCount, double mediationResponseCount, double broadcastCount) {
        this("LppWorkrate", sampleSize, minRoundTripTime, maxRoundTripTime, meanRoundTripTime, mediationRequestCount, mediationResponseCount, broadcastCount);
    }
    
    protected BasicLppWorkrateItem(String name, double size, long minRoundTripTime, long maxRoundTripTime, long meanRoundTripTime, double reqCount, double responseCount, double broadcastCount) {
        super(name);
        this.sampleSize = size;
        this.minRoundTripTime = minRoundTripTime;
        this.maxRoundTripTime = maxRoundTripTime;
        this.meanRoundTripTime = meanRoundTripTime;
        this.mediationRequestCount = reqCount;
        this.mediationResponseCount = responseCount;
        this.mediationBroadcastCount = broadcastCount;
    }

    @Override
    public double getMediationRequestsWithImmediateResponseCount() {
        return sampleSize;
    }

    @Override
    public long getMinRoundTripTime() {
        return minRoundTripTime;
    }

    @Override
    public long getMaxRoundTripTime() {
        return maxRoundTripTime;
    }
    
    @Override
    public long getMeanRoundTripTime() {
        return meanRoundTripTime;
    }

    @Override
    public double getSentRequestCount() {
        return mediationRequestCount;
    }

    @Override
    public double getReceivedResponseCount() {
        return mediationResponseCount;
    }

    @Override
    public double getReceivedBroadcastCount() {
        return mediationBroadcastCount;
    }

    /**
     * Prints the three times separated by slashes with a trailing slash before the label, for
     * example "1/9/4/ min/max/mean".
     */
    public String toString() {
        StringBuffer buf = new StringBuffer(getClass().getSimpleName()).append("[").append(getName()).append("] for ");
        buf.append(getMediationRequestsWithImmediateResponseCount()).append(" samples, RoundTripTime is ");
        buf.append(getMinRoundTripTime()).append("/");
        buf.append(getMaxRoundTripTime()).append("/");
        buf.append(getMeanRoundTripTime()).append("/");
        buf.append(" min/max/mean");
        return buf.toString();
    }

    /**
     * Weights are (1 - targetWeight) for this item and targetWeight for the target, each
     * multiplied by sample size. Example with weight 0.5: this item has mean 10 over 4 samples and
     * the target has mean 20 over 6; denom = 2 + 3 = 5, numerator = 20 + 60 = 80, mean = 16. The
     * mean must be computed before sampleSize is overwritten below, because it reads this item's
     * old sample size.
     */
    @Override
    public void merge(WorkrateItem target, double targetWeight) {
        LppWorkrateItem lpp2 = (LppWorkrateItem) target;
        
        minRoundTripTime = Math.min(getMinRoundTripTime(), lpp2.getMinRoundTripTime());
        maxRoundTripTime = Math.max(getMaxRoundTripTime(), lpp2.getMaxRoundTripTime());
        
        double denom = ((1 - targetWeight) * getMediationRequestsWithImmediateResponseCount() 
                + targetWeight * lpp2.getMediationRequestsWithImmediateResponseCount());
        // When both weighted sample sizes are zero there is nothing to average, so the mean is set
        // to 0 rather than dividing by zero.
        if (denom > 0) {
            meanRoundTripTime = Math.round(((1 - targetWeight) * getMeanRoundTripTime() * getMediationRequestsWithImmediateResponseCount() 
                    + targetWeight * lpp2.getMeanRoundTripTime() * lpp2.getMediationRequestsWithImmediateResponseCount()) 
                    / denom);
        } else {
            meanRoundTripTime = 0;
        }
        
        sampleSize = WorkrateItem.AdjustmentHelper.mergeDouble(getMediationRequestsWithImmediateResponseCount(), targetWeight, lpp2.getMediationRequestsWithImmediateResponseCount());
        mediationRequestCount = WorkrateItem.AdjustmentHelper.mergeDouble(getSentRequestCount(), targetWeight, lpp2.getSentRequestCount());
        mediationResponseCount = WorkrateItem.AdjustmentHelper.mergeDouble(getReceivedResponseCount(), targetWeight, lpp2.getReceivedResponseCount());
        mediationBroadcastCount = WorkrateItem.AdjustmentHelper.mergeDouble(getReceivedBroadcastCount(), targetWeight, lpp2.getReceivedBroadcastCount());
    }

    /**
     * Only the sample size and the three counts pass through mergeDouble with a zero base; the
     * min, max and mean round-trip times stay unchanged.
     */
    @Override
    public void scale(double weight) {
        sampleSize = WorkrateItem.AdjustmentHelper.mergeDouble(0, weight, getMediationRequestsWithImmediateResponseCount());
        mediationRequestCount = WorkrateItem.AdjustmentHelper.mergeDouble(0, weight, getSentRequestCount());
        mediationResponseCount = WorkrateItem.AdjustmentHelper.mergeDouble(0, weight, getReceivedResponseCount());
        mediationBroadcastCount = WorkrateItem.AdjustmentHelper.mergeDouble(0, weight, getReceivedBroadcastCount());
    }    

    /**
     * Builds a new item from the current values, so merge or scale on the copy does not change
     * this one.
     */
    public WorkrateItem.WorkrateItemRollable createRollableCopy() {
        return new BasicLppWorkrateItem(
                getName(),
                getMediationRequestsWithImmediateResponseCount(),
                getMinRoundTripTime(),
                getMaxRoundTripTime(),
                getMeanRoundTripTime(),
                getSentRequestCount(),
                getReceivedResponseCount(),
                getReceivedBroadcastCount());
    }
}
