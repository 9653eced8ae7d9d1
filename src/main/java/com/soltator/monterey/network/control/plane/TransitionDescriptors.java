/*
 * Defines immutable, serializable descriptors for the management node's transitions, all built on
 * one abstract base that fixes a non-null transition id at construction. Each subclass supplies a
 * kind name, the nodes it involves and a details string, and the base's toString joins these into
 * one line. Ids come either from the caller, through toTransitionId, or as a fresh random id from
 * newTransitionId. Most subclasses build their node list with the shared nodesOf helper, which
 * drops nulls and repeats.
 */
package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.basic.BasicControlMessageFactory;
import com.soltator.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Describes the transitions of the management node: what a transition is doing and under which
 * id. The id is given to the nodes in the transition's messages, so a descriptor is what ties a
 * node's reports back to the transition at the control plane.
 * <p>
 * Descriptors built without an explicit id get a random 8-character id.
 */
public final class TransitionDescriptors {

    /**
     * Only nested types and static helpers live here, so the class itself is never instantiated.
     */
    private TransitionDescriptors() {}

    /**
     * Wraps an 8-character value from StringUtils.makeRandomId, and every call yields a new
     * TransitionId; the no-arg base constructor and SwitchoverRecoveryDescriptor both draw their
     * ids here.
     */
    static BasicControlMessageFactory.TransitionId newTransitionId() {
        return new BasicControlMessageFactory.TransitionId(StringUtils.makeRandomId(8));
    }
    
    /**
     * A null or empty id string gets a random id instead.
     */
    static BasicControlMessageFactory.TransitionId toTransitionId(String id) {
        // For example, "task-7" is wrapped as given, while null or "" falls through to
        // newTransitionId, so callers passing an optional id always get a usable one.
        return (id == null || id.length() == 0) ? newTransitionId() : new BasicControlMessageFactory.TransitionId(id);
    }
    
    /**
     * Serializing a descriptor also serializes its fields, so the NodeId, Dmn1NodeType and
     * collection values it holds must themselves be serializable for that to succeed.
     */
    public static abstract class TransitionDescriptor implements Serializable {
        /**
         * Java compares this value on deserialization; changing it makes streams written with the
         * old value fail with InvalidClassException, and each subclass carries its own.
         */
        private static final long serialVersionUID = -2385020946101371545L;
        
        /**
         * Set once and never null, so getId and toString can use it without checks.
         */
        private final BasicControlMessageFactory.TransitionId id;
        
        /**
         * Subclasses whose constructors do not call super explicitly land here and get a random
         * id.
         */
        protected TransitionDescriptor() {
            this(newTransitionId());
        }
        
        protected TransitionDescriptor(BasicControlMessageFactory.TransitionId id) {
            // Rejecting null here keeps the id invariant for every subclass, whichever constructor
            // path it takes.
            if (id == null) throw new NullPointerException("Transition id must not be null");
            this.id = id;
        }
        
        public BasicControlMessageFactory.TransitionId getId() {
            return id;
        }
        
        /**
         * A short name of the kind of transition, such as "rollout" or "handover".
         */
        public abstract String getKind();
        
        /**
         * The nodes named by this descriptor, in the order they are described. Used to find
         * which transitions concern a node.
         */
        public Collection<NodeId> getNodes() {
            // Default for kinds that name no node; NoopDescriptor and NewSegmentsDescriptor
            // inherit it, so they never match any node.
            return Collections.emptyList();
        }
        
        /**
         * An empty result tells toString to leave out the details separator entirely.
         */
        protected String describeDetails() {
            return "";
        }
        
        @Override
        public String toString() {
            String details = describeDetails();
            // A NoopDescriptor with id "ab12cd34" prints "noop[id=ab12cd34]", while a
            // RevertDescriptor adds "; node=" and the node's string form before the closing
            // bracket.
            return getKind()+"[id="+id.getTransitionIdAsString()+(details.length() > 0 ? "; "+details : "")+"]";
        }
    }
    
    public static class NoopDescriptor extends TransitionDescriptor {
        private static final long serialVersionUID = 5287710916287405155L;

        /**
         * Takes its id from the no-arg base constructor, so each instance gets a random id.
         */
        public NoopDescriptor() {
        }
        
        @Override public String getKind() {
            return "noop";
        }
    }
    
    /**
     * A spare node taking a role: for an LPP the target is its MR (or hub), for a mediator its TP,
     * for a bot its hub LPP. TPs and MRs have no target.
     */
    public static class RolloutDescriptor extends TransitionDescriptor {
        private static final long serialVersionUID = -5916116128012591807L;
        
        /**
         * None of these fields are checked for null; only target is expected to be null, for TPs
         * and MRs.
         */
        private final NodeId node;
        private final Dmn1NodeType type;
        private final NodeId target;
        
        public RolloutDescriptor(NodeId node, Dmn1NodeType type, NodeId target) {
            this.node = node;
            this.type = type;
            this.target = target;
        }
        
        public NodeId getNode() {
            return node;
        }
        
        public Dmn1NodeType getType() {
            return type;
        }
        
        public NodeId getTarget() {
            return target;
        }
        
        @Override public String getKind() {
            return "rollout";
        }
        
        @Override public Collection<NodeId> getNodes() {
            // nodesOf drops a null target, so a TP or MR rollout lists just the node, and a target
            // equal to the node is listed once.
            return nodesOf(node, target);
        }
        
        @Override protected String describeDetails() {
            // The target part is omitted when null, matching the TP and MR case.
            return "node="+node+"; type="+type+(target != null ? "; target="+target : "");
        }
    }
    
    public static class RegisterExternalLppDescriptor extends TransitionDescriptor {
        private static final long serialVersionUID = 4015917262263402291L;
        
        private final NodeId node;
        private final NodeId mr;
        
        /**
         * Neither argument is checked, and a null router still reaches toString as "router=null".
         */
        public RegisterExternalLppDescriptor(NodeId node, NodeId mr) {
            this.node = node;
            this.mr = mr;
        }
        
        public NodeId getNode() {
            return node;
        }
        
        public NodeId getRouter() {
            return mr;
        }
        
        @Override public String getKind() {
            return "register-external-lpp";
        }
        
        @Override public Collection<NodeId> getNodes() {
            // The LPP comes first, then its router; a null or repeated router is filtered out by
            // nodesOf.
            return nodesOf(node, mr);
        }
        
        @Override protected String describeDetails() {
            return "node="+node+"; router="+mr;
        }
    }
    
    public static class UnregisterExternalLppDescriptor extends TransitionDescriptor {
        private static final long serialVersionUID = -1880436318151457413L;
        
        private final NodeId node;
        
        public UnregisterExternalLppDescriptor(NodeId node) {
            this.node = node;
        }
        
        public NodeId getNode() {
            return node;
        }
        
        @Override public String getKind() {
            return "unregister-external-lpp";
        }
        
        @Override public Collection<NodeId> getNodes() {
            return nodesOf(node);
        }
        
        @Override protected String describeDetails() {
            return "node="+node;
        }
    }
    
    public static class NewSegmentsDescriptor extends TransitionDescriptor {
        private static final long serialVersionUID = 7733305813512474815L;
        
        private final List<String> segments;
        
        public NewSegmentsDescriptor(Collection<? extends SegmentSummary> segments) {
            // Only the uid of each summary is kept, in the collection's iteration order and with
            // duplicates, so the descriptor holds plain strings rather than the summaries; a null
            // collection throws NullPointerException at size().
            List<String> uids = new ArrayList<String>(segments.size());
            for (SegmentSummary segment : segments) {
                uids.add(segment.getUid());
            }
            // The wrapped list is the descriptor's own copy, so getSegments can return it directly
            // without callers altering it.
            this.segments = Collections.unmodifiableList(uids);
        }
        
        public List<String> getSegments() {
            return segments;
        }
        
        @Override public String getKind() {
            return "new-segments";
        }
        
        @Override protected String describeDetails() {
            return "segments="+segments;
        }
    }
    
    public static class AllocateSegmentsDescriptor extends TransitionDescriptor {
        private static final long serialVersionUID = -4224519599283426713L;
        
        private final NodeId mediator;
        private final Set<String> segments;
        
        public AllocateSegmentsDescriptor(NodeId mediator, Set<String> segments) {
            this.mediator = mediator;
            // Copying into a LinkedHashSet keeps the caller's iteration order and detaches this
            // set from later changes to the caller's set; a null argument throws
            // NullPointerException here.
            this.segments = Collections.unmodifiableSet(new LinkedHashSet<String>(segments));
        }
        
        public NodeId getMediator() {
            return mediator;
        }
        
        public Set<String> getSegments() {
            return segments;
        }
        
        @Override public String getKind() {
            return "allocate-segments";
        }
        
        @Override public Collection<NodeId> getNodes() {
            // Only the mediator is listed; the segments are uid strings, not nodes.
            return nodesOf(mediator);
        }
        
        @Override protected String describeDetails() {
            return "mediator="+mediator+"; segments="+segments;
        }
    }
    
    /**
     * The node returns to being a spare. The type is the one it had when the revert was built,
     * or null if the node was not known then.
     */
    public static class RevertDescriptor extends TransitionDescriptor {
        private static final long serialVersionUID = 1637018582312466071L;
        
        private final NodeId node;
        private final Dmn1NodeType type;
        
        /**
         * The type may be null, as the class comment allows, and no argument is checked.
         */
        public RevertDescriptor(NodeId node, Dmn1NodeType type) {
            this.node = node;
            this.type = type;
        }
        
        public NodeId getNode() {
            return node;
        }
        
        public Dmn1NodeType getType() {
            return type;
        }
        
        @Override public String getKind() {
            return "revert";
        }
        
        @Override public Collection<NodeId> getNodes() {
            return nodesOf(node);
        }
        
        @Override protected String describeDetails() {
            // The type part is left out when null, so an unknown node prints as just "node=...".
            return "node="+node+(type != null ? "; type="+type : "");
        }
    }
    
    /**
     * The backups of a master node (a mediator or an LPP) are set to the given nodes.
     */
    public static class ChangeBackupsDescriptor extends TransitionDescriptor {
        private static final long serialVersionUID = -7004823405716564624L;
        
        private final NodeId master;
        private final Dmn1NodeType type;
        private final Set<NodeId> backups;
        
        public ChangeBackupsDescriptor(NodeId master, Dmn1NodeType type, Set<NodeId> backups) {
            this.master = master;
            this.type = type;
            // Same copy-then-wrap pattern as in AllocateSegmentsDescriptor, so later edits to the
            // caller's set do not reach this descriptor.
            this.backups = Collections.unmodifiableSet(new LinkedHashSet<NodeId>(backups));
        }
        
        public NodeId getMaster() {
            return master;
        }
        
        public Dmn1NodeType getType() {
            return type;
        }
        
        public Set<NodeId> getBackups() {
            return backups;
        }
        
        @Override public String getKind() {
            return "change-backups";
        }
        
        @Override public Collection<NodeId> getNodes() {
            // Built here rather than with nodesOf, so entries are not filtered: the master comes
            // first, then each backup in set order, in a fresh list on every call.
            List<NodeId> result = new ArrayList<NodeId>();
            result.add(master);
            result.addAll(backups);
            return result;
        }
        
        @Override protected String describeDetails() {
            return "master="+master+"; type="+type+"; backups="+backups;
        }
    }
    
    /**
     * Recovery of the network after a node failed.
     */
    public static class NodeRecoveryDescriptor extends TransitionDescriptor {
        private static final long serialVersionUID = 8400213553120891393L;
        
        private final NodeId failedNode;
        private final Dmn1NodeType type;
        
        public NodeRecoveryDescriptor(NodeId failedNode, Dmn1NodeType type) {
            this.failedNode = failedNode;
            this.type = type;
        }
        
        public NodeId getFailedNode() {
            return failedNode;
        }
        
        public Dmn1NodeType getType() {
            return type;
        }
        
        @Override public String getKind() {
            return "node-recovery";
        }
        
        @Override public Collection<NodeId> getNodes() {
            // The failed node is the only one listed; the nodes that take part in the recovery are
            // not recorded here.
            return nodesOf(failedNode);
        }
        
        @Override protected String describeDetails() {
            return "failed="+failedNode+(type != null ? "; type="+type : "");
        }
    }
    
    /**
     * A management payload sent to nodes, waiting for each node's receipt.
     */
    public static class ManagementMessageDescriptor extends TransitionDescriptor {
        private static final long serialVersionUID = -2624394063536707281L;
        
        private final List<NodeId> targets;
        private final String description;
        
        public ManagementMessageDescriptor(Collection<NodeId> targets, String description) {
            // The targets are copied in order with duplicates kept and no null filtering, then
            // wrapped so getNodes can return the same list on every call.
            this.targets = Collections.unmodifiableList(new ArrayList<NodeId>(targets));
            this.description = description;
        }
        
        public String getDescription() {
            return description;
        }
        
        @Override public String getKind() {
            return "management-message";
        }
        
        @Override public Collection<NodeId> getNodes() {
            return targets;
        }
        
        @Override protected String describeDetails() {
            // A null description prints as "null", since string concatenation renders it that way.
            return "description="+description+"; targets="+targets;
        }
    }
    
    /**
     * A segment moving from one mediator to another. The id is chosen by the caller (the plumber
     * passes its task id), so the operation can be followed under that id.
     */
    public static class SegmentHandoverDescriptor extends TransitionDescriptor {
        private static final long serialVersionUID = -5536431707569226839L;
        
        private final String segment;
        private final NodeId oldMediator;
        private final NodeId newMediator;
        
        public SegmentHandoverDescriptor(String id, String segment, NodeId oldMediator, NodeId newMediator) {
            // The caller's id is used when non-empty; otherwise toTransitionId substitutes a
            // random one, so the descriptor is never left without an id.
            super(toTransitionId(id));
            this.segment = segment;
            this.oldMediator = oldMediator;
            this.newMediator = newMediator;
        }
        
        public String getSegment() {
            return segment;
        }
        
        public NodeId getOldMediator() {
            return oldMediator;
        }
        
        public NodeId getNewMediator() {
            return newMediator;
        }
        
        @Override public String getKind() {
            return "segment-handover";
        }
        
        @Override public Collection<NodeId> getNodes() {
            // Both mediators are listed, old first; if they are the same node, nodesOf keeps one
            // entry.
            return nodesOf(oldMediator, newMediator);
        }
        
        @Override protected String describeDetails() {
            return "segment="+segment+"; old="+oldMediator+"; new="+newMediator;
        }
    }
    
    /**
     * A node (LPP or mediator) changing the router it sends to. The old target may be null when
     * unknown.
     */
    public static class SwitchoverDescriptor extends TransitionDescriptor {
        private static final long serialVersionUID = 2104617335468520806L;
        
        private final NodeId node;
        private final Dmn1NodeType nodeType;
        private final NodeId oldTarget;
        private final NodeId newTarget;
        
        public SwitchoverDescriptor(String id, NodeId node, Dmn1NodeType nodeType, NodeId oldTarget, NodeId newTarget) {
            // The public constructor accepts a string id from callers, and the protected one below
            // takes an already built TransitionId so a subclass can supply its own.
            this(toTransitionId(id), node, nodeType, oldTarget, newTarget);
        }
        
        protected SwitchoverDescriptor(BasicControlMessageFactory.TransitionId id, NodeId node, Dmn1NodeType nodeType, NodeId oldTarget, NodeId newTarget) {
            super(id);
            this.node = node;
            this.nodeType = nodeType;
            this.oldTarget = oldTarget;
            this.newTarget = newTarget;
        }
        
        public NodeId getNode() {
            return node;
        }
        
        public Dmn1NodeType getNodeType() {
            return nodeType;
        }
        
        public NodeId getOldTarget() {
            return oldTarget;
        }
        
        public NodeId getNewTarget() {
            return newTarget;
        }
        
        @Override public String getKind() {
            return "router-switchover";
        }
        
        @Override public Collection<NodeId> getNodes() {
            // nodesOf drops an unknown (null) old target, and a router that appears twice is
            // listed once.
            return nodesOf(node, oldTarget, newTarget);
        }
        
        @Override protected String describeDetails() {
            // Unlike RolloutDescriptor, null values are printed literally here, for example
            // "old=null".
            return "node="+node+"; type="+nodeType+"; old="+oldTarget+"; new="+newTarget;
        }
    }
    
    /**
     * Recovery of a failed switchover. The new target is null when the node being re-routed is
     * itself down, in which case only its downstream nodes are told to stop waiting.
     */
    public static class SwitchoverRecoveryDescriptor extends SwitchoverDescriptor {
        private static final long serialVersionUID = -3014446787211186000L;
        
        /**
         * Records whether the re-routed node itself is down, the case where the new target is
         * null.
         */
        private final boolean nodeDown;
        
        public SwitchoverRecoveryDescriptor(NodeId subject, Dmn1NodeType nodeType, NodeId oldRouter, NodeId newTarget, boolean isNodeDown) {
            // Always a fresh random id: unlike its parent's public constructor, no caller id is
            // accepted.
            super(newTransitionId(), subject, nodeType, oldRouter, newTarget);
            this.nodeDown = isNodeDown;
        }
        
        public boolean isNodeDown() {
            return nodeDown;
        }
        
        @Override public String getKind() {
            return "router-switchover-recovery";
        }
        
        @Override protected String describeDetails() {
            // Extends the parent's details, so a downed node prints something like "node=...;
            // type=...; old=...; new=null; nodeDown=true".
            return super.describeDetails()+"; nodeDown="+nodeDown;
        }
    }
    
    /**
     * Keeps argument order, skips nulls, and skips repeats by equals through contains, so
     * nodesOf(a, null, a) returns [a]; the result cannot be modified by callers of getNodes.
     */
    private static List<NodeId> nodesOf(NodeId... nodes) {
        List<NodeId> result = new ArrayList<NodeId>(nodes.length);
        for (NodeId node : nodes) {
            if (node != null && !result.contains(node)) result.add(node);
        }
        return Collections.unmodifiableList(result);
    }
}
