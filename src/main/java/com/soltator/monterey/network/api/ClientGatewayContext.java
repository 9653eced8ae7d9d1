/*
 * Handle a client gateway receives in initialize. Through it the gateway sends mediation requests,
 * whose replies come back tagged with the same userRef, reports errors and monitor data, and
 * reaches the segment, metric and resilience helpers through the getters.
 */
package com.soltator.monterey.network.api;

import java.io.Serializable;

/**
 * What the network offers a client gateway running on an LPP.
 */
public interface ClientGatewayContext {

    /**
     * Sends a request to the mediator that masters the segment. The response arrives at
     * {@link LppClientGateway#onPrivateMessage(String, String, Object)} with the same userRef.
     */
    public void sendMediationRequest(String userRef, String segment, Serializable data);

    /**
     * Wraps the data in an application-monitor message and sends it to the monitor.
     */
    public void sendToMonitor(Object data);

    /**
     * Reports an error to the node; the exception may be null.
     */
    public void error(String msg, Throwable optionalException);

    /**
     * The same SegmentSupport type that a segment service reaches through its own context.
     */
    public SegmentSupport getSegmentSupport();

    public MetricSupport getMetricSupport();

    public ResilienceSupport getResilienceSupport();
}
