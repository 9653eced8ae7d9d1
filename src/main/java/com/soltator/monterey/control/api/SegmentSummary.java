/*
 * Read-only view of a segment's id, display name, description, tags and location constraint; the
 * nested Factory creates BasicSegmentSummary instances.
 */
package com.soltator.monterey.control.api;

import com.soltator.monterey.control.basic.BasicSegmentSummary;

import java.util.Set;

public interface SegmentSummary {
    
    public static class Factory {
        public static SegmentSummary newInstance(String id, Set<String> tags, String displayName, String description) {
            // With no constraint given, the summary accepts any location through
            // LocationConstraint.ANY_LOCATION.
            return new BasicSegmentSummary(id, tags, displayName, description, LocationConstraint.ANY_LOCATION);
        }

        public static SegmentSummary newInstance(String id, Set<String> tags, String displayName, String description, LocationConstraint locationConstraint) {
            return new BasicSegmentSummary(id, tags, displayName, description, locationConstraint);
        }

        /**
         * Only the id is supplied; the other fields get whatever defaults BasicSegmentSummary's
         * one-argument constructor sets.
         */
        public static SegmentSummary newInstance(String id) {
            return new BasicSegmentSummary(id);
        }
    }


    public String getUid();
    public String getDisplayName();
    public String getDescription();
    public Set<String> getTags();
    
    public LocationConstraint getLocationConstraint();
}
