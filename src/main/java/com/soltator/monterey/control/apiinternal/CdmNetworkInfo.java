/*
 * Read-only queries over a network's nodes, node types, router wiring and topic placement.
 * Consumers either pull an instance through CdmNetworkInfoProvider or are handed one through
 * CdmNetworkInfoInjectable.
 */
package com.soltator.monterey.control.apiinternal;

import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.NodeType;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Read-only view of the network topology: the nodes, their types, the routing between them and
 * the topics (segments) they hold.
 */
public interface CdmNetworkInfo {

    /**
     * Gives access to a network info.
     */
    public interface CdmNetworkInfoProvider {
        /**
         * Returns the network info this provider exposes.
         */
        public CdmNetworkInfo getCdmNetworkInfo();
    }

    /**
     * Accepts the network info to use.
     */
    public interface CdmNetworkInfoInjectable {
        /**
         * Receives the network info the implementer should use from then on.
         */
        public void setCdmNetworkInfo(CdmNetworkInfo networkInfo);
    }

    public Collection<NodeId> getAllNodes();

    /**
     * Nodes of one type, with no order promised; getNodesOfTypeInOrder returns them as a List.
     */
    public Collection<NodeId> getNodesOfType(NodeType type);

    public List<NodeId> getNodesOfTypeInOrder(NodeType type);

    /** the nodes routing to the given router; null if the node is not a router */
    public Set<NodeId> getInputsToRouter(NodeId router);

    /**
     * Returns the router for the given actor node.
     */
    public NodeId getTargetRouter(NodeId actor);

    /** the node holding the given topic (segment) */
    public NodeId getNodeForTopic(String topic);

    public Set<String> getTopics();

    /**
     * The reverse lookup of getNodeForTopic: every topic held at the given node.
     */
    public Collection<String> getTopicsAtNode(NodeId node);

    /** instance id of the current roll-out of the node */
    public String getRollOutInstanceId(NodeId node);
}
