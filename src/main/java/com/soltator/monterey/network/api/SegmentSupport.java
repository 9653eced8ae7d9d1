/*
 * Segment calls to the manager: creating a segment is asynchronous and is confirmed through the
 * callback, while getSegments returns the manager's current segments keyed by uid.
 */
package com.soltator.monterey.network.api;

import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.util.executors.Callback;

import java.util.Map;

/**
 * Asks the manager about segments, or to create them.
 */
public interface SegmentSupport {

    /**
     * Asks the manager to create the segment; the callback runs when it is acknowledged.
     */
    public void addSegment(String segment, Callback callback);

    /**
     * Same as the string form, but passes a full SegmentSummary.
     */
    public void addSegment(SegmentSummary segment, Callback callback);

    /**
     * All segments known to the manager, keyed by uid.
     */
    public Map<String, SegmentSummary> getSegments();
}
