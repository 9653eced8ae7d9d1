/*
 * Holds the control side's mutable view of one node: its id, name, session id, node type,
 * location, geography, machine, core count and throughput targets. Every constructor ends in the
 * seven-argument one, which takes an active location, a legacy resource location or both, and
 * substitutes NullGeography for a null geography. Changing the type through setNodeType also keeps
 * the transition info up to date. A bounded, synchronized history keeps the latest events, while
 * the other fields use plain unsynchronized getters and setters.
 */
package com.soltator.monterey.control.api;

import com.soltator.monterey.control.apiinternal.CdmGeography;
import com.soltator.monterey.control.basic.BasicNodeTypes;
import com.soltator.monterey.control.provisioning.NodeThroughputTargets;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.NodeType;
import com.soltator.util.annotation.Nullable;
import com.soltator.util.proc.ThreadStack;
import com.soltator.util.resource.ResourceLocation;
import com.soltator.util.resource.basic.BasicResourceLocation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Tracks information about an existing node id.
 */
public class NodeRecord {

    /**
     * Upper bound on stored history entries; addHistory drops the oldest ones so at most this many
     * remain.
     */
    private static final int HISTORY_SIZE = 10;

    /**
     * Copies each record's getAddress (the node id) in iteration order into a new list; duplicates
     * are kept and an empty input gives an empty list.
     */
    public static Collection<NodeId> asNodeIdList(Iterable<NodeRecord> nodeRecords) {
        List<NodeId> result = new ArrayList<NodeId>();
        for (NodeRecord nodeRecord : nodeRecords) {
            result.add(nodeRecord.getAddress());
        }
        return result;
    }
    
    /**
     * The last seen session id of the node.
     */
    private String sessionId;
    /**
     * Guarded only by the synchronized getHistory and addHistory methods.
     */
    private final ArrayList<String> history;
    private String name;
    private final NodeId nodeId;
    private final ResourceLocation legacyLocation;
    /**
     * Null when the record is built through the legacy ResourceLocation constructors, so
     * getMontereyLocation and the fallback in getLocation need a record that has an active
     * location.
     */
    private final MontereyActiveLocation activeLocation;
    private final CdmGeography geography;
    private NodeType nodeType;
    /**
     * Per-record targets read and written per application through forApplication.
     */
    private NodeThroughputTargets nodeThroughput = new NodeThroughputTargets();
    private String machine;
    
    /**
     * Set or cleared by setNodeType; null when no type change is in progress.
     */
    private NodeRecordTransitionInfo transitionInfo;
    
    /**
     * Stays -1 until setCoresAvailable is called.
     */
    private double coresAvailable = -1;
    private boolean isExternal;
    
    @Deprecated
    public NodeRecord(String sessionId, String name, NodeId nodeId, CdmGeography geography) {
        // Builds the legacy location from the geography's name, so geography must not be null on
        // this path.
        this(sessionId, name, nodeId, new BasicResourceLocation(geography.getName()), geography);
    }

    public NodeRecord(String sessionId, String name, NodeId nodeId, ResourceLocation location, CdmGeography geography) {
        this(sessionId, name, nodeId, location, geography, false);
    }

    public NodeRecord(String sessionId, String name, NodeId nodeId, MontereyActiveLocation location) {
        this(sessionId, name, nodeId, location, false);
    }
    
    public NodeRecord(String sessionId, String name, NodeId nodeId, MontereyActiveLocation location, boolean isExternal) {
        // No legacy location and no geography; the geography becomes NullGeography in the main
        // constructor.
        this(sessionId, name, nodeId, location, null, null, isExternal);
    }

    public NodeRecord(String sessionId, String name, NodeId nodeId, ResourceLocation location, CdmGeography geography, boolean isExternal) {
        this(sessionId, name, nodeId, (MontereyActiveLocation)null, location, geography, isExternal);
    }

    /**
     * Copies only identity, location and external flag; node type, transition info, history,
     * cores, machine and throughput start at their defaults.
     */
    public NodeRecord(NodeRecord record) {
        this(record.sessionId, record.name, record.nodeId, record.activeLocation, record.legacyLocation, record.geography, record.isExternal);
    }

    public NodeRecord(String sessionId, String name, NodeId nodeId, MontereyActiveLocation activeLocation, ResourceLocation legacyLocation, CdmGeography geography, boolean isExternal) {
        this.sessionId = sessionId;
        this.name = name;
        this.nodeId = nodeId;
        this.activeLocation = activeLocation;
        this.legacyLocation = legacyLocation;
        // Guarantees geography is never null, so getGeography always returns a usable object.
        this.geography = (geography != null) ? geography : NullGeography.INSTANCE;
        this.history = new ArrayList<String>();
        this.isExternal = isExternal;
    }

    public NodeId getNodeId() {
        return nodeId;
    }

    public String getSessionId() {
        return sessionId;
    }

    @Deprecated
    public void setSessionId(String val) {
        this.sessionId = val;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Nullable("if no node is set up there")
    public NodeId getAddress() {
        return nodeId;
    }
    
    public ResourceLocation getLocation() {
        // Prefers the legacy location; otherwise builds one from the active location's id. With
        // both null, the fallback dereferences a null active location.
        return (legacyLocation != null) ? legacyLocation : new BasicResourceLocation(activeLocation.getLocation().getId());
    }
    
    public MontereyLocation getMontereyLocation() {
        return activeLocation.getLocation();
    }
    
    public MontereyActiveLocation getMontereyActiveLocation() {
        return activeLocation;
    }

    public CdmGeography getGeography() {
        return geography != null ? geography : NullGeography.INSTANCE;
    }

    public NodeType getNodeType() {
        return nodeType;
    }

    public void setNodeType(NodeType newNodeType) {
        // transitionInfo captures the old nodeType before the assignment below, with a null
        // target; any type that is not a changing type clears it.
        if (BasicNodeTypes.isChangingType(newNodeType)) { 
            this.transitionInfo = new NodeRecordTransitionInfo(nodeType, null);
        } else { 
            this.transitionInfo = null;
        }
        this.nodeType = newNodeType;
    }

    public NodeRecordTransitionInfo getTransitionInfo() {
        return transitionInfo;
    }

    public void setTransitionInfo(NodeRecordTransitionInfo val) {
        this.transitionInfo = val;
    }

    /**
     * Placeholder geography with fixed values: compareTo always returns -1, includes always
     * returns false, and the icon path is built from the abbreviation "x".
     */
    public static class NullGeography implements CdmGeography {

        public static final NullGeography INSTANCE = new NullGeography();

        private NullGeography() {
            // singleton
        }

        @Override
        public String getName() {
            return "(none)";
        }

        @Override
        public String getAbbr() {
            return "x";
        }

        @Override
        public double getTimeZoneOffset() {
            return 0;
        }

        @Override
        public String getIsoCountryCode() {
            return "xx";
        }

        @Override
        public String getIconPath() {
            return "/icons/flags/" + getAbbr() + ".png";
        }

        @Override
        public int compareTo(CdmGeography o) {
            return -1;
        }

        @Override
        public TimeZone getTimeZone() {
            return TimeZone.getTimeZone("UTC");
        }

        public boolean includes(ResourceLocation location) {
            return false;
        }

        @Override
        public String toString() {
            return "NullGeography";
        }

        @Override
        public String getLocationRegex() {
            return "x";
        }
    }

    @Override
    public String toString() {
        // Produces text such as "NodeRecord[name@nodeId:type]" from the simple class name.
        return ThreadStack.getSimpleClassName(getClass())+"["+getName()+"@"+getAddress()+":"+getNodeType()+"]";
    }

    public synchronized String getHistory() {
        // Returns only the most recent event, or an empty string when nothing has been recorded.
        return (!history.isEmpty()) ? history.get(history.size() - 1) : "";
    }

    public synchronized void addHistory(String event) {
        // With 10 entries stored, one removal leaves 9 and the add brings it back to 10, so the
        // oldest event is discarded first.
        while (history.size() >= HISTORY_SIZE) {
            history.remove(0);
        }
        history.add(event);
    }

    public double getCoresAvailable() {
        return coresAvailable;
    }

    public void setCoresAvailable(double coresAvailable) {
        this.coresAvailable = coresAvailable;
    }
    
    public Map<String, String> getThroughputForDomain(String appName) {
        return nodeThroughput.forApplication(appName);
    }

    public void setThroughputForDomain(String appName, Map<String, String> values) {
        // Merges into the map forApplication returns: keys in values overwrite, and other existing
        // keys are left as they are.
        nodeThroughput.forApplication(appName).putAll(values);
    }

    public void setMachine(String machine) {
        this.machine = machine;
    }
    
    public String getMachine() {
        return machine;
    }

    public boolean isExternal() {
        return isExternal;
    }

    public void setExternal(boolean val) {
        this.isExternal = val;
    }
}
