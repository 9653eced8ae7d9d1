/*
 * Adapts the management node's observed topology and transition mutex handler to the legacy
 * NodeType-based network-info interface. Questions about nodes, types, routes and segments go to
 * the observed topology, converting between Dmn1NodeType and the legacy NodeType where a type is
 * asked for or returned. Migration and transition checks and locked transactions go straight to
 * the mutex handler. No network state is cached here, so each call reflects the topology at that
 * moment.
 */
package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.control.api.NodeSummary;
import com.soltator.monterey.network.control.legacy.LegacyDmn1NetworkInfo;
import com.soltator.monterey.network.control.legacy.LegacyDmn1Plumber;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.NodeType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The legacy (NodeType-based) view of the network, for the policies and console code written
 * against it. Nodes, types, routes and segments come from the observed topology; the transaction
 * lock and the state of transitions come from the plumber.
 */
class LegacyNetworkInfoAdapter implements LegacyDmn1NetworkInfo {

    private final ManagementNodeObservedTopology observedTopology;
    private final LegacyDmn1Plumber plumber;
    /**
     * Every lock-related call of this adapter is passed unchanged to this handler.
     */
    private final ManagementNodePlumber.TransitionMutexHandler mutexHandler;

    LegacyNetworkInfoAdapter(ManagementNodeObservedTopology observedTopology, LegacyDmn1Plumber plumber, ManagementNodePlumber.TransitionMutexHandler mutexHandler) {
        this.observedTopology = observedTopology;
        this.plumber = plumber;
        this.mutexHandler = mutexHandler;
    }

    @Override
    public Collection<MontereyActiveLocation> getActiveLocations() {
        return observedTopology.getActiveLocations();
    }

    /**
     * @param traceId a migration's id, or a segment (true if that segment is being migrated)
     */
    @Override
    public boolean hasActiveMigration(String traceId) {
        return mutexHandler.hasActiveMigration(traceId);
    }

    @Override
    public boolean hasActiveTransition(NodeId nodeId) {
        return mutexHandler.hasActiveTransition(nodeId);
    }

    @Override
    public void runTransactionWithLockOnScope(String id, Object mutexValue, MutexScope mutexScope, Runnable run) {
        // Blocking and ordering are entirely those of the mutex handler; nothing is done before or
        // after the call.
        mutexHandler.runTransactionWithLockOnScope(id, mutexValue, mutexScope, run);
    }

    /**
     * Null for a node not in the network.
     */
    @Override
    public NodeType getType(NodeId node) {
        // Checking contains first means getType and toLegacyType are only reached for a node the
        // topology knows, so an absent node yields null.
        return observedTopology.contains(node) ? observedTopology.getType(node).toLegacyType() : null;
    }

    @Override
    public Map<NodeId, Map<String, Boolean>> getAllUsers() {
        return observedTopology.getAllUsers();
    }

    @Override
    public Collection<NodeId> getBackupsOf(NodeId nodeId) {
        return observedTopology.getBackupsOf(nodeId);
    }

    @Override
    public Collection<NodeId> getAllNodes() {
        return observedTopology.getAllNodes();
    }

    /**
     * Empty for a type with no Monterey equivalent (such as a changing type).
     */
    @Override
    public Collection<NodeId> getNodesOfType(NodeType type) {
        Dmn1NodeType dmn1Type;
        try {
            // valueOf signals a legacy type with no Dmn1 equivalent by throwing
            // IllegalArgumentException, which becomes an empty result rather than propagating.
            dmn1Type = Dmn1NodeType.valueOf(type);
        } catch (IllegalArgumentException e) {
            return Collections.emptyList();
        }
        return observedTopology.getAllOfType(dmn1Type);
    }

    @Override
    public List<NodeId> getNodesOfTypeInOrder(NodeType type) {
        // A new list in the iteration order of getNodesOfType's result, which the caller may
        // modify; an unmapped type gives an empty list.
        return new ArrayList<NodeId>(getNodesOfType(type));
    }

    /**
     * Null if the node is not a router (an MR, TP, LPP hub or JMS broker).
     */
    @Override
    public Set<NodeId> getInputsToRouter(NodeId router) {
        // Both checks give null: contains guards getType against unknown nodes, and isRouter
        // rejects known nodes that do not route.
        if (!observedTopology.contains(router) || !observedTopology.getType(router).isRouter()) {
            return null;
        }
        // Copied into a LinkedHashSet so the caller gets a mutable Set in the topology's order
        // that later topology changes do not affect.
        return new LinkedHashSet<NodeId>(observedTopology.getTopology().getInputsTo(router));
    }

    @Override
    public NodeId getTargetRouter(NodeId actor) {
        Collection<NodeId> targets = observedTopology.getTopology().getTargetsOf(actor);
        // Only the first target is returned; an actor with no target yields null.
        return targets.isEmpty() ? null : targets.iterator().next();
    }

    @Override
    public NodeId getNodeForTopic(String topic) {
        return observedTopology.getSegmentAllocation(topic);
    }

    @Override
    public Set<String> getTopics() {
        return new LinkedHashSet<String>(observedTopology.getAllSegments());
    }

    @Override
    public Collection<String> getTopicsAtNode(NodeId node) {
        return observedTopology.getSegmentsAtNode(node);
    }

    /**
     * The node's creation uid and current type: a node rolled out again (after a revert, or as a
     * new incarnation) gets a new id.
     */
    @Override
    public String getRollOutInstanceId(NodeId node) {
        NodeSummary summary = observedTopology.getNodeSummaries().get(node);
        if (summary == null) {
            // An unknown node gets a descriptive string built from its id rather than null.
            return "unknown node "+node;
        }
        // For example, a node created with uid u1 and now of type MR gives u1, a slash, then MR's
        // string form; reverting it to a spare changes the type part, so the id changes although
        // the creation uid does not.
        return summary.getCreationUid()+"/"+summary.getType();
    }
    
    @Override
    public String toString() {
        return getClass().getSimpleName()+"[plumber="+plumber+"]";
    }
}
