/*
 * Asynchronous control of the network: creating nodes of each role at a cloud account/location,
 * registering external LPPs, reverting, releasing, killing or offloading nodes, migrating
 * segments, switching router traffic, and setting segment constraints and workrate reporting. All
 * but three methods return a DmnFuture whose TaskId can be passed to findFuture to look the task
 * up again. The exceptions are registerExternalSatelliteLpp, waitForAllTransitionsComplete and
 * dumpDiagnostics, which return a plain value or nothing.
 */
package com.soltator.monterey.network.control.wipapi;

import com.soltator.monterey.control.api.LocationConstraint;
import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.control.apiinternal.CdmPlumber;
import com.soltator.monterey.node.api.NodeId;

import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.Map;

/**
 * Plumb/asynchronous interface
 */
public interface Dmn1PlumberInternalAsync extends CdmPlumber {
    
    /**
     * Passing CloudProviderAccountAndLocationId.ANY leaves both account and location
     * unconstrained. The future yields a collection of node ids.
     */
    DmnFuture<Collection<NodeId>> newLpp(int numToBirth, CloudProviderAccountAndLocationId provider);
    DmnFuture<Collection<NodeId>> newMr(int numToBirth, CloudProviderAccountAndLocationId provider);
    DmnFuture<Collection<NodeId>> newM(int numToBirth, CloudProviderAccountAndLocationId provider);
    DmnFuture<Collection<NodeId>> newTp(int numToBirth, CloudProviderAccountAndLocationId provider);
    DmnFuture<Collection<NodeId>> newLppBackup(int numToBirthed, CloudProviderAccountAndLocationId provider);
    
    DmnFuture<Object> registerExternalLpp(NodeId lppId, String host, String satellitePort);
    
    /**
     * Returns an address directly instead of a future.
     */
    InetSocketAddress registerExternalSatelliteLpp(String userRole, String satellitePort);
    
    DmnFuture<Object> unregisterExternalLpp(NodeId lppId);
    
    DmnFuture<Object> revert(NodeId lppToDie);
    DmnFuture<Object> release(NodeId lppToDie);
    DmnFuture<Object> offload(NodeId lppToDie);
    DmnFuture<Object> migrateSegment(String segmentName, NodeId targetLpp);
    DmnFuture<Object> routerSwitchover(NodeId fromNode, NodeId toNode);
    DmnFuture<Object> setWorkrateReporting(long periodMillis);
    DmnFuture<Object> addSegments(Collection<SegmentSummary> segments);
    DmnFuture<Object> setSegmentLocationConstraint(String segmentId, LocationConstraint segmentLocationConstraint);
    DmnFuture<Object> setSegmentLocationConstraints(Map<String, LocationConstraint> segmentLocationConstraints);
    
    DmnFuture<?> findFuture(TaskId taskId);

    /**
     * Collection forms of the single-node calls above, each returning one future for the whole
     * collection.
     */
    DmnFuture<Object> revert(Collection<NodeId> toKill);
    DmnFuture<Object> release(Collection<NodeId> toKill);
    DmnFuture<Object> offload(Collection<NodeId> toHalt);
    DmnFuture<Object> migrateSegments(Collection<String> segmentNames, NodeId targetLpp);
    DmnFuture<Object> routerSwitchover(Collection<NodeId> fromLpp, NodeId toLpp);

    /**
     * Takes a location instead of a target node, and its future carries a String-to-NodeId map
     * rather than Object.
     */
    DmnFuture<Map<String, NodeId>> migrateSegments(Collection<String> segments, CloudProviderAccountAndLocationId destination);

    DmnFuture<Collection<NodeId>> rolloutNodes(NodesRolloutConfiguration configuration);
    
    DmnFuture<Collection<NodeId>> releaseAllNodes();

    DmnFuture<Object> kill(Collection<NodeId> nodesToKill);

    DmnFuture<Collection<NodeId>> releaseAllNodesGracefully();

    /**
     * Runs synchronously: it takes a timeout in milliseconds and returns a boolean instead of a
     * future.
     */
    boolean waitForAllTransitionsComplete(long timeoutMillis);

    void dumpDiagnostics();
}
