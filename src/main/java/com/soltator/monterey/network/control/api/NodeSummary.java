/*
 * Holds a node's id, type, optional transition info, active location, name, machine, creation uid
 * and external flag. The shorter constructors chain into the eight-argument one, which enforces
 * the non-null rules, so every instance passes the same checks. Builder derives a changed copy
 * from an existing summary, and the NodeRecord constructor and toNodeRecord convert to and from
 * the legacy record form.
 */
package com.soltator.monterey.network.control.api;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;
import com.soltator.monterey.network.control.wipapi.LocationUtils;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.resource.ResourceLocation;
import com.soltator.util.resource.basic.BasicResourceLocation;

/**
 * A simplified representation of a node.
 * <p>
 * Contains the node's type, id and name, the machine and creation uid if known, and the location
 * where the node is running.
 */
public final class NodeSummary {

    /**
     * Only type, name and transition info can be replaced; node id, location, machine, creation
     * uid and external flag are always copied from old.
     */
    public static final class Builder {
        private final NodeSummary old;
        private Dmn1NodeType type;
        private String name;
        
        // Set through targetType(...)
        private NodeTransitionInfo transitionInfo;
        
        public Builder(NodeSummary old) {
            if (old == null) throw new NullPointerException("Old node summary must not be null");
            this.old = old;
        }
        public Builder type(Dmn1NodeType val) {
            if (val == null) throw new NullPointerException("Type must not be null, when updating "+old);
            this.type = val; return this;
        }
        public Builder name(String val) {
            if (val == null) throw new NullPointerException("Name must not be null, when updating "+old);
            this.name = val; return this;
        }
        /**
         * Keeps the original starting type across repeated transitions: if old has no transition
         * info and type A, the new info is A to targetType; if old already has info with previous
         * type A, the previous type stays A rather than becoming CHANGING.
         */
        public Builder targetType(Dmn1NodeType targetType) {
            this.transitionInfo = new NodeTransitionInfo(old.transitionInfo != null ? old.transitionInfo.getPreviousType() : old.getType(), targetType); return this;
        }

        public NodeSummary build() {
            Dmn1NodeType newType = (this.type != null) ? this.type : old.getType();
            // An explicit targetType wins; otherwise a new type drops the old transition, and with
            // no change the old info is kept. Setting type to CHANGING without targetType leaves
            // transition info null, so the constructor throws.
            NodeTransitionInfo newTransitionInfo = (this.transitionInfo != null) ? this.transitionInfo : (this.type != null)? null : old.transitionInfo;
            return new NodeSummary(old.nodeId, newType, newTransitionInfo, old.location, this.name != null ? this.name : old.name, old.machine, old.creationUid, old.isExternal);
        }
    }
    
    private final NodeId nodeId;
    private final Dmn1NodeType type;
    private final MontereyActiveLocation location;
    private final String name;
    private final String machine;
    private final String creationUid;
    private final boolean isExternal;
    
    public NodeTransitionInfo transitionInfo;
    
    /**
     * Passes isExternal as false and, through the next constructor, transition info as null, so
     * calling this with type CHANGING throws.
     */
    public NodeSummary(NodeId nodeId, Dmn1NodeType type, MontereyActiveLocation location, String name, String machine, String creationUid) {
        this(nodeId, type, location, name, machine, creationUid, false);
    }        

    public NodeSummary(NodeId nodeId, Dmn1NodeType type, MontereyActiveLocation location, String name, String machine, String creationUid, boolean isExternal) {
        this(nodeId, type, null, location, name, machine, creationUid, isExternal);
    }        

    public NodeSummary(NodeId nodeId, Dmn1NodeType type, NodeTransitionInfo transitionInfo, MontereyActiveLocation location, String name, String machine, String creationUid, boolean isExternal) {
        // Machine and creationUid may be null; creationUid appears in the message only to identify
        // the node.
        if (nodeId==null || type==null || location==null || name==null) 
            throw new NullPointerException("Must not be null: id="+nodeId+"; type="+type+"; location="+location+"; name="+name+"; creationUid="+creationUid);
        // A CHANGING node must record its previous and target types; other types may still carry
        // transition info.
        if (type==Dmn1NodeType.CHANGING) {
            if (transitionInfo==null)
                throw new NullPointerException("Transition info must not be null when changing: id="+nodeId+"; type="+type+"; location="+location+"; name="+name+"; creationUid="+creationUid);
        }
        this.nodeId = nodeId;
        this.type = type;
        this.transitionInfo = transitionInfo;
        this.location = location;
        this.name = name;
        this.machine = machine;
        this.creationUid = creationUid;
        this.isExternal = isExternal;
    }        

    /**
     * Dmn1NodeType.valueOf throws IllegalArgumentException if the record's type string names no
     * constant; the record's session id becomes the creation uid.
     */
    public NodeSummary(NodeRecord n) {
        this(n.getNodeId(), Dmn1NodeType.valueOf(n.getNodeType()), n.getTransitionInfo()!=null ? new NodeTransitionInfo(n.getTransitionInfo()) : null, n.getMontereyActiveLocation(), n.getName(), n.getMachine(), n.getSessionId(), n.isExternal());
    }

    @Deprecated
    public NodeRecord toNodeRecord() {
        // Reverse of the NodeRecord constructor: creation uid goes back into the record's first
        // argument, and types are mapped to legacy values.
        NodeRecord result = new NodeRecord(getCreationUid(), getName(), getNodeId(), getMontereyActiveLocation(), isExternal());
        result.setNodeType(getType().toLegacyType());
        result.setMachine(getMachine());
        result.setTransitionInfo(transitionInfo!=null ? transitionInfo.toLegacy() : null);
        return result;
    }
    
    public NodeId getNodeId() {
        return nodeId;
    }

    public Dmn1NodeType getType() {
        return type;
    }
    
    public NodeTransitionInfo getTransitionInfo() {
        return transitionInfo;
    }
    
    /**
     * Wraps the location's id in a new BasicResourceLocation on each call, so callers get a fresh
     * object every time.
     */
    public ResourceLocation getLocation() {
        return new BasicResourceLocation(location.getLocation().getId());
    }
    
    public MontereyLocation getMontereyLocation() {
        return location.getLocation();
    }
    
    public MontereyActiveLocation getMontereyActiveLocation() {
        return location;
    }

    public CloudProviderAccountAndLocationId getMontereyLocationAndAccountId() {
        return LocationUtils.toAccountAndLocationId(location);
    }
    
    public String getName() {
        return name;
    }
    
    public String getMachine() {
        return machine;
    }
    
    public String getCreationUid() {
        return creationUid;
    }

    public boolean isExternal() {
        return isExternal;
    }
    
    @Override
    public String toString() {
        // Short form is node id plus location abbreviation, e.g. an id followed by "@" and the
        // abbreviation.
        return nodeId+"@"+location.getLocation().getAbbr();
    }
    
    public String toVerboseString() {
        // Null machine or creation uid print as "<unknown>" instead of "null".
        return toString()+",type="+type+",name="+name+",machine="+(machine!=null ? machine : "<unknown>")+",creationUid="+(creationUid!=null ? creationUid : "<unknown>");
    }
    
}
