/*
 * Mutable record of one segment: its uid, display name, hosting node, description, tags, location
 * constraint and a short event history. The uid is fixed at construction and alone drives hashCode
 * and compareTo. equals also compares description, name and node, so records that differ only
 * there share a hash but are unequal. updateNodeInformation merges data from another record with
 * the same uid. Only the history methods synchronize; the other accessors do no locking.
 */
package com.soltator.monterey.control.basic;

import com.soltator.monterey.control.api.LocationConstraint;
import com.soltator.monterey.control.api.SegmentRecord;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.StringUtils;
import com.soltator.util.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class BasicSegmentRecord implements SegmentRecord {
    
    /**
     * Maximum number of history entries kept; addHistory drops the oldest ones beyond this.
     */
    private static final int HISTORY_SIZE = 10;
    
    public static final SegmentRecord EMPTY = new BasicSegmentRecord("");
    
    /**
     * Collects each record's uid in argument order, keeping duplicates.
     */
    public static Collection<String> asIdList(SegmentRecord ... segmentRecords) {
        List<String> result = new ArrayList<String>();
        for (SegmentRecord segmentRecord : segmentRecords) result.add(segmentRecord.getUid());
        return result;
    }
    public static Collection<String> asIdList(Iterable<? extends SegmentRecord> segmentRecords) {
        List<String> result = new ArrayList<String>();
        for (SegmentRecord segmentRecord : segmentRecords) result.add(segmentRecord.getUid());
        return result;
    }
    private String uid;
    private String description;
    private String name;
    private NodeId node;
    /**
     * The name starts as the uid and the node may be null until setNode or updateNodeInformation
     * supplies one.
     */
    private BasicSegmentRecord(String id, NodeId address) {
        this.uid = id;
        this.name = id;
        this.node = address;
        this.description = "";
        this.locationConstraint = LocationConstraint.ANY_LOCATION;
        this.history = new ArrayList<String>();
    }
    public BasicSegmentRecord(String id) {
        this(id, null);
    }
    

    
    private Set<String> tags = new LinkedHashSet<String>();
    private LocationConstraint locationConstraint;
    public Object segmentService;

    private final ArrayList<String> history;
    
    @Override
    public String getUid() {
        return uid;
    }
    
    @Override
    public String getDisplayName() {
        return name;
    }
    
    @Override
    public NodeId getNode() {
        return node;
    }
    
    @Override
    public String toString() {
        return uid+": name="+name+"; tags=["+StringUtils.join(tags,",")+"]; "+description;
    }
    
    @Override
    public boolean equals(Object other) {
        // Tags, location constraint and history take no part in equality.
        return (other instanceof BasicSegmentRecord
                        && areEqual(uid, ((BasicSegmentRecord)other).uid)
                        && areEqual(description, ((BasicSegmentRecord)other).description)
                        && areEqual(name, ((BasicSegmentRecord)other).name)
                        && areEqual(node, ((BasicSegmentRecord)other).node));
    }
    private static boolean areEqual(Object first, Object second) {
        // Null matches only null; otherwise ordinary equals decides.
        if (first == null || second == null) {
            return first==second;
        } else {
            return first.equals(second);
        }
    }
    
    @Override
    public int hashCode() {
        return uid.hashCode();
    }
    
    @Override
    public int compareTo(SegmentRecord o) {
        return uid.compareTo(o.getUid());
    }
    
    @Override
    public void setDescription(String description) {
        this.description = description;
    }
    
    @Override
    public String getDescription() {
        return description;
    }
    
    
    @Override
    public void updateNodeInformation(SegmentRecord s) {
        // Merges from a record with the same uid: the node is taken only if none is set yet, tags
        // are unioned, and the description is overwritten even when the other record's description
        // is null.
        assert this.uid.equals(s.getUid());
        if (this.node == null) {
            this.node = s.getNode();
        }
        this.tags.addAll(s.getTags());
        this.description = s.getDescription();
    }
    
    @Override
    public synchronized String getHistory() {
        // Exposes only the latest event, or an empty string when there is no history.
        if (!history.isEmpty())
            return history.get(history.size()-1);
        else
            return "";
    }
    
    @Override
    public synchronized void addHistory(String event) {
        // Trims to HISTORY_SIZE minus one before adding, so with 10 entries stored the oldest goes
        // and the new event brings the count back to 10.
        while (history.size()>=HISTORY_SIZE) {
            history.remove(0); // could be made more efficient, currently O(n)
        }
        history.add(event);
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void setNode(NodeId node) {
        this.node = node;
    }
    @Override
    public Set<String> getTags() {
        // Returns the live set, so changes made by callers alter this record.
        return tags;
    }

    public void setTags(Set<String> tags) {
        // Copies the given set, so later changes to the caller's set do not reach this record.
        this.tags = new LinkedHashSet<String>(tags);
    }
    @Override
    public LocationConstraint getLocationConstraint() {
        return locationConstraint;
    }
    @Override
    public void setLocationConstraint(@NonNull LocationConstraint locationConstraint) {
        this.locationConstraint = locationConstraint;
    }
}
