/*
 * Lists the operations a user policy can ask of the running network: adding nodes of each role or
 * spares at a location, reverting, releasing or offloading single nodes, moving a segment,
 * switching router traffic between two nodes, and sending a management message. Every method
 * returns void, so callers get no result or completion handle.
 */
package com.soltator.monterey.network.control.userpolicy.api;

import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.node.api.NodeId;

import java.io.Serializable;

public interface NetworkHandle {
    
    // scaling
    void newLpp(int numNodes, MontereyActiveLocation location);
    void newTp(int numNodes, MontereyActiveLocation location);
    void newMr(int numNodes, MontereyActiveLocation location);
    void newM(int numNodes, MontereyActiveLocation location);
    void newLppBackup(int numNodes, MontereyActiveLocation location);
    void newSpares(int numSpareNodes, MontereyActiveLocation location);
    void revert(NodeId node);
    void release(NodeId node);
    void migrateSegment(String segmentName, NodeId targetLpp);
    void lppRouterSwitchover(NodeId fromNode, NodeId toNode);
    void mediatorRouterSwitchover(NodeId fromNode, NodeId toNode);
    void offload(NodeId node);

    // messaging
    void sendManagementMessage(NodeId nodeId, Serializable content);
}
