/*
 * Gives each segment a new CounterService and returns null for its backup; neither method uses the
 * segment name.
 */
package com.soltator.monterey.examples.counter;

import com.soltator.monterey.network.api.MediationSegmentService;
import com.soltator.monterey.network.api.MediationSegmentServiceFactory;
import com.soltator.monterey.network.api.SegmentStateBackup;

/**
 * The segment-service factory to name in the application descriptor.
 */
public class CounterServiceFactory implements MediationSegmentServiceFactory {

    @Override
    public MediationSegmentService newSegmentService(String segment) {
        // A new instance each time, so no two segments share a service or its bean.
        return new CounterService();
    }

    /**
     * The basic backup keeps the last checkpointed counter.
     */
    @Override
    public SegmentStateBackup newSegmentBackup(String segment) {
        return null;
    }
}
