/*
 * Handle a segment service receives in initialize. Through it the service replies privately to one
 * sender by its SenderReference, broadcasts to all LPPs, reports errors, and reaches the same
 * helpers an LPP gateway gets.
 */
package com.soltator.monterey.network.api;

import java.io.Serializable;

/**
 * What the network offers a segment service running on a mediator.
 */
public interface SegmentServiceContext {

    /**
     * The segment this context and its service belong to.
     */
    public String getSegment();

    /**
     * Sends a private response to the LPP and userRef that made the request.
     */
    public void send(SenderReference ref, Serializable data);

    /**
     * Sends to all LPPs.
     */
    public void broadcast(Serializable data);

    /**
     * optionalException may be null.
     */
    public void error(String msg, Throwable optionalException);

    public SegmentSupport getSegmentSupport();

    public MetricSupport getMetricSupport();

    public ResilienceSupport getResilienceSupport();
}
