/*
 * Makes the per-segment service and its optional backup. Both methods take the segment name, so
 * one factory can serve many segments.
 */
package com.soltator.monterey.network.api;

/**
 * Named as the segment-service factory in the application descriptor (optionally per segment);
 * needs a public no-arg constructor when loaded by class name.
 */
public interface MediationSegmentServiceFactory {

    /**
     * Returns the service for this segment, which is then set up through
     * MediationSegmentService.initialize.
     */
    public MediationSegmentService newSegmentService(String segment);

    /**
     * An application-specific backup of the segment's state, or null to use the basic backup.
     */
    public SegmentStateBackup newSegmentBackup(String segment);
}
