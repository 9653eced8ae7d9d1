/*
 * Keeps an in-memory registry of segment summaries keyed by each summary's uid, driven by three
 * notifications. segmentAdded registers a new segment, segmentLocationConstraintChanged replaces a
 * registered summary with a copy carrying the new constraint, and undeployed empties the registry.
 * The read methods expose the same ConcurrentHashMap through unmodifiable views, so callers see
 * later changes but cannot write through them. A constraint change is accepted only for a uid that
 * has been added and not cleared since, so the expected order is add, then any constraint changes,
 * then undeployed.
 */
package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.control.api.LocationConstraint;
import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.util.Loggers;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

class ManagementNodeSegmentInfo {
    private static final Logger LOG = Loggers.getLogger(ManagementNodeSegmentInfo.class);
    
    /**
     * Each value's uid equals its key, because both writers take the key from a summary's uid and
     * the rebuilt summary copies the stored uid.
     */
    private final Map<String, SegmentSummary> segmentSummaries = new ConcurrentHashMap<String, SegmentSummary>();
    
    ManagementNodeSegmentInfo() {
        super();
    }

    void segmentAdded(SegmentSummary segmentSummary) {
        LOG.info("Control plane detected segmentAdded: segment="+segmentSummary);

        // A null summary or null uid is rejected before anything is stored.
        if (segmentSummary == null || segmentSummary.getUid() == null) {
            throw new NullPointerException("Segment must not be null: segment=" + segmentSummary);
        }
        
        String segmentId = segmentSummary.getUid();
        
        // A second add for the same uid throws and leaves the first summary in place instead of
        // overwriting it.
        if (segmentSummaries.containsKey(segmentId)) {
            throw new IllegalStateException("Notified of added segment when already exists: old="+segmentSummaries.get(segmentId)+"; new="+segmentSummary);
        }

        segmentSummaries.put(segmentId, segmentSummary);
    }

    void segmentLocationConstraintChanged(String segment, LocationConstraint constraint) {
        LOG.info("Control plane detected segmentLocationConstraintChanged: segment="+segment+"; constraint="+constraint);

        if (segment == null || constraint == null) {
            throw new NullPointerException("Segment and constraint must not be null: segment="+segment+"; constraint="+constraint);
        }
        
        if (!hasSegment(segment)) {
            throw new IllegalArgumentException("Cannot set location-constraint for unknown segment: segment=" + segment + "; constraint=" + constraint);
        }
        
        SegmentSummary old = segmentSummaries.get(segment);
        // The summary is rebuilt rather than changed: uid, tags, display name and description are
        // copied from the stored one, and only the constraint is new.
        SegmentSummary newSummary = SegmentSummary.Factory.newInstance(
                old.getUid(), 
                old.getTags(), 
                old.getDisplayName(),
                old.getDescription(), 
                constraint);
        
        segmentSummaries.put(segment, newSummary);
    }

    void undeployed() {
        LOG.info("Control plane notified of clearing all segments: segments="+segmentSummaries.keySet());

        segmentSummaries.clear();
    }

    public Map<String, SegmentSummary> getSegmentSummaries() {
        return Collections.unmodifiableMap(segmentSummaries);
    }
    
    public SegmentSummary getSegmentSummary(String segment) {
        return segmentSummaries.get(segment);
    }
    
    public Collection<String> getAllSegments() {
        return Collections.unmodifiableCollection(segmentSummaries.keySet());
    }
    
    
    public boolean hasSegment(String segment) {
        return segmentSummaries.containsKey(segment);
    }

}
