package com.soltator.monterey.network.control.policy;

/**
 * Configuration for {@link WatermarkElasticityPolicy}
 */
class WatermarksConfiguration implements CdmPolicyConfiguration {

    public final double nodeLowWaterMark;
    public final double nodeHighWaterMark;
    /**
     * The policy grows and shrinks on the pool marks, aiming for their midpoint when growing. It
     * expects poolLow to be below poolHigh.
     */
    public final double poolLowWaterMark;
    public final double poolHighWaterMark;
    
    /**
     * @param nodeLow        watermark for node activity in non-empty pool
     * @param nodeHigh       watermark for node activity in bounded-enough pool
     * @param poolLow        watermark for pool activity, used to shrink pool
     * @param poolHigh       watermark for pool activity, used to grow pool
     */
    public WatermarksConfiguration(double nodeLow, double nodeHigh, double poolLow, double poolHigh)
    {
        nodeLowWaterMark = nodeLow;
        nodeHighWaterMark = nodeHigh;
        poolLowWaterMark = poolLow;
        poolHighWaterMark = poolHigh;
    }
}
