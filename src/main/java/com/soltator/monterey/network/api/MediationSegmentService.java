package com.soltator.monterey.network.api;

import java.io.Serializable;

/**
 * The application's part for one segment on a mediator.
 */
public interface MediationSegmentService {

    /**
     * stateToResume is null for a new segment; otherwise it is the state from a handover, promotion
     * or checkpoint.
     */
    public void initialize(SegmentServiceContext context, Object stateToResume);

    /**
     * Handles one request; runs on the dataplane thread. Reply with the context's send or broadcast.
     */
    public void doMediation(SenderReference sender, Object request);

    /**
     * Returns the state to hand to the segment's next master.
     */
    public Serializable shutdown();
}
