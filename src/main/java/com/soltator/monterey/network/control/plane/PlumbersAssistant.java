/*
 * Declares one factory method per kind of network change, each returning a Transition that has not
 * yet started. Factory binds an assistant to the management node's shared state: segment info,
 * expected and observed topologies, resilience manager, application descriptor and node comms.
 * Every transition the assistant returns reads or updates that state. Callers pass affectedNodes
 * where other nodes beyond the named ones are touched by the change.
 */
package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.network.deployment.MontereyApplicationDescriptor;
import com.soltator.monterey.network.deployment.UseHubLpps;
import com.soltator.monterey.node.api.NodeId;

import java.util.Collection;
import java.util.Set;

/**
 * Builds the transition for each kind of network change. The transitions are not started here:
 * the plumber runs them through the {@link TransitionManager}. Each transition records its change
 * in the expected topology when it starts, then sends the messages that make the nodes carry it
 * out, and succeeds when the nodes have confirmed.
 * <p>
 * Implementations differ in how nodes are connected ({@link PlumbersAssistantForPubSub} over a
 * broker, {@link PlumbersAssistantForUniDir} over routers and proxies).
 */
interface PlumbersAssistant {

    /**
     * The spare node becomes an LPP (a hub LPP if useHubLpps is TRUE) sending to the given MR.
     */
    Transition newLpp(NodeId node, NodeId mr, UseHubLpps useHubLpps, Set<NodeId> affectedNodes);

    /**
     * The spare node becomes a backup LPP (the hub variant if useHubLpps is TRUE) connected to the
     * given MR. The nodes in affectedNodes are counted among those the transition touches.
     */
    Transition newLppBackup(NodeId node, NodeId mr, UseHubLpps useHubLpps, Set<NodeId> affectedNodes);

    /**
     * The spare node becomes a mediator whose responses go out through the given TP.
     */
    Transition newMediator(NodeId node, NodeId tp);

    /**
     * The spare node becomes a satellite bot of the given hub LPP.
     */
    Transition newBot(NodeId node, NodeId hub, Set<NodeId> affectedNodes);

    /**
     * An external node (not created by a provisioner) becomes an LPP sending to the given MR.
     */
    Transition registerExternalLpp(NodeId node, NodeId mr, Set<NodeId> affectedNodes);

    /**
     * The external LPP is withdrawn from the network and forgotten by the topologies.
     */
    Transition unregisterExternalLpp(NodeId node);

    /**
     * The given segments become known to the network without yet being allocated to any mediator.
     */
    Transition newSegments(Collection<? extends SegmentSummary> segments);

    /**
     * The named segments are allocated to the mediator and made routable to it. affectedNodes adds
     * further nodes the change touches.
     */
    Transition allocateSegments(NodeId mediator, Set<String> segments, Set<NodeId> affectedNodes);

    /**
     * The node gives up its role and becomes a spare.
     */
    Transition revert(NodeId node);

    /**
     * The spare node becomes a TP.
     */
    Transition newTp(NodeId node);

    /**
     * The spare node becomes an MR.
     */
    Transition newMr(NodeId node);

    /**
     * Sets the backups of the segments mastered at the mediator.
     */
    Transition changeSegmentBackups(NodeId node, Set<NodeId> newBackups);

    /**
     * Sets the backups of the LPP whose master is the given node.
     */
    Transition changeLppBackups(NodeId master, Set<NodeId> newBackups);

    interface Factory {
        /**
         * Creates an assistant bound to the management node's state;
         * PlumbersAssistantForUniDir.FACTORY is one such factory.
         */
        PlumbersAssistant newInstance(ManagementNodeSegmentInfo segmentInfo, ManagementNodeExpectedTopology canonicalTopology, ManagementNodeObservedTopology networkInfo,
                ResilienceManager resilienceStrategy, MontereyApplicationDescriptor appDescriptor, SimpleNodeComms comms);
    }
}
