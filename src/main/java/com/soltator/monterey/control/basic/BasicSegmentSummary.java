/*
 * Immutable value describing a segment by uid, tags, display name, description and location
 * constraint, convertible to and from a single line of text. getConstructionString builds a
 * key/value map under fixed part names and encodes the tag set as a nested line. It renders the
 * constraint through the default class-loading context. The String constructor parses that map
 * back and instantiates the constraint with the supplied ClassLoadingContext. The round trip
 * therefore needs a string-constructible location constraint, and any other kind makes
 * getConstructionString throw.
 */
package com.soltator.monterey.control.basic;

import com.soltator.monterey.control.api.LocationConstraint;
import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.javalang.JarUrlUtils;
import com.soltator.util.javalang.ReflectionUtils;
import com.soltator.util.javalang.StringConstructible;
import com.soltator.util.text.ConfigParser;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class BasicSegmentSummary implements SegmentSummary, Serializable, StringConstructible.StringConstructibleWithClassLoadingContext {

    private static final long serialVersionUID = 1754678316975701199L;
    
    /**
     * Part names used as keys in the construction string; writing and parsing must use the same
     * names.
     */
    private static final String UID_PART = "uid";
    private static final String TAGS_PART = "tags";
    private static final String DISPLAY_PART = "display";
    private static final String DESCRIPTION_PART = "description";
    private static final String LOCATION_CONSTRAINT_PART = "locationConstraint";
    
    private final String uid;
    private final String displayName;
    private final Set<String> tags;
    private final String description;
    private final LocationConstraint locationConstraint;

    public BasicSegmentSummary(String uid) {
        // The display name defaults to the uid, the description to null and the constraint to
        // ANY_LOCATION.
        this(uid, Collections.<String>emptySet(), uid, null, LocationConstraint.ANY_LOCATION);
    }

    public BasicSegmentSummary(String uid, Set<String> tags,
            String displayName, String description, LocationConstraint locationConstraint) {
        this.uid = uid;
        // Copied in insertion order and wrapped read-only, so neither this object's users nor the
        // caller's original set can change the tags afterwards.
        this.tags = Collections.unmodifiableSet(new LinkedHashSet<String>(tags));
        this.displayName = displayName;
        this.description = description;
        this.locationConstraint = locationConstraint;
    }

    public BasicSegmentSummary(SegmentSummary segment) {
        uid = segment.getUid();
        // Takes the other summary's tag set as returned, without copying it.
        tags = segment.getTags();
        displayName = segment.getDisplayName();
        description = segment.getDescription();
        locationConstraint = segment.getLocationConstraint();
    }
    
    public BasicSegmentSummary(String serializedForm, ClassLoadingContext loader) throws ReflectionUtils.ReflectionNotFoundException {
        Map<String, String> parts = ConfigParser.parseMap(serializedForm);
        uid = parts.get(UID_PART);
        // Tags come from the nested line written by getConstructionString and keep their parsed
        // order.
        tags = new LinkedHashSet<String>(ConfigParser.parseList(parts.get(TAGS_PART)));
        displayName = parts.get(DISPLAY_PART);
        description = parts.get(DESCRIPTION_PART);
        
        // The constraint is rebuilt by reflection from its own construction string, using the
        // supplied loading context.
        locationConstraint = (LocationConstraint) new JarUrlUtils(loader).instantiate(parts.get(LOCATION_CONSTRAINT_PART));
    }
    
    @Override
    public String getConstructionString() {
        // LinkedHashMap keeps the parts in a fixed order, so equal summaries produce the same
        // string.
        Map<String, String> parts = new LinkedHashMap<String, String>();
        parts.put(UID_PART, uid);
        parts.put(TAGS_PART, ConfigParser.toLine(tags));
        parts.put(DISPLAY_PART, displayName);
        parts.put(DESCRIPTION_PART, description);
        // A constraint that cannot be rendered as text fails the whole conversion with
        // IllegalStateException.
        if (locationConstraint instanceof StringConstructible) {
            parts.put(LOCATION_CONSTRAINT_PART, JarUrlUtils.toStringUsingDefaultClassloadingContext(locationConstraint));
        } else {
            throw new IllegalStateException("Location-constraint is not string-constructable: "+locationConstraint);
        }
        return ConfigParser.toLine(parts);
    }
    
    @Override
    public String getUid() {
        return uid;
    }

    public String getSegment() {
        return uid;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    public String getName() {
        return displayName;
    }

    @Override
    public Set<String> getTags() {
        return tags;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public LocationConstraint getLocationConstraint() {
        return locationConstraint;
    }

    @Override
    public String toString() {
        // For example, uid "a" with tags x and y prints as a@[x, y], and with no tags just the uid
        // is printed.
        return uid+(tags.isEmpty() ? "" : "@"+tags);
    }

    @Override
    public int hashCode() {
        return uid.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof BasicSegmentSummary)) return false;
        BasicSegmentSummary o = (BasicSegmentSummary) obj;
        // Uid, tags and constraint are compared directly, while display name and description may
        // be null on either side.
        return uid.equals(o.uid) && tags.equals(o.tags) && 
                equalsHandlingNull(displayName, o.displayName) &&
                equalsHandlingNull(description, o.description) &&
                locationConstraint.equals(o.locationConstraint);
    }
    private boolean equalsHandlingNull(Object o1, Object o2) {
        return o1 != null ? o1.equals(o2) : o2==null;
    }
}
