/*
 * Forwards every Dmn1PlumberInternalAsync call, unchanged, to whichever implementation it
 * currently holds. Code in this package can swap that target at run time through setDelegator,
 * while callers keep one stable reference. No method adds behaviour: arguments and results pass
 * straight through. Each call reads the field afresh, so a swap takes effect on the next call.
 */
package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.control.api.LocationConstraint;
import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;
import com.soltator.monterey.network.control.wipapi.Dmn1PlumberInternalAsync;
import com.soltator.monterey.network.control.wipapi.DmnFuture;
import com.soltator.monterey.network.control.wipapi.NodesRolloutConfiguration;
import com.soltator.monterey.network.control.wipapi.TaskId;
import com.soltator.monterey.node.api.NodeId;

import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.Map;

public class AsyncPlumberDelegator implements Dmn1PlumberInternalAsync {

    /**
     * Not final, because setDelegator replaces it; every method dereferences it without a null
     * check, so it must be non-null before any call.
     */
    private Dmn1PlumberInternalAsync delegator;
    
    /**
     * Package-private, so only classes in this package can create a delegator or choose its first
     * target.
     */
    AsyncPlumberDelegator(Dmn1PlumberInternalAsync delegator) {
        this.delegator = delegator;
    }
    
    /**
     * Calls that have already read the field finish on the old target; only later calls go to
     * newVal.
     */
    void setDelegator(Dmn1PlumberInternalAsync newVal) {
        this.delegator = newVal;
    }
    
    @Override
    public DmnFuture<Object> addSegments(Collection<SegmentSummary> segments) {
        return delegator.addSegments(segments);
    }

    @Override
    public void dumpDiagnostics() {
        delegator.dumpDiagnostics();
    }

    @Override
    public DmnFuture<?> findFuture(TaskId task) {
        // Asks the current target, so a future returned before a swap is looked up in the new
        // target, not in the one that created it.
        return delegator.findFuture(task);
    }

    @Override
    public DmnFuture<Object> kill(Collection<NodeId> nodes) {
        return delegator.kill(nodes);
    }

    @Override
    public DmnFuture<Object> migrateSegment(String segment, NodeId newMediator) {
        // Single-item overloads forward to the target's own single-item method rather than to the
        // bulk one here, so any wrapping into a collection is left to the target.
        return delegator.migrateSegment(segment, newMediator);
    }

    @Override
    public DmnFuture<Object> migrateSegments(Collection<String> segments, NodeId newMediator) {
        return delegator.migrateSegments(segments, newMediator);
    }

    @Override
    public DmnFuture<Map<String, NodeId>> migrateSegments(Collection<String> segments, CloudProviderAccountAndLocationId accountAndLocationId) {
        return delegator.migrateSegments(segments, accountAndLocationId);
    }

    @Override
    public DmnFuture<Collection<NodeId>> newLpp(int num, CloudProviderAccountAndLocationId accountAndLocationId) {
        return delegator.newLpp(num, accountAndLocationId);
    }

    @Override
    public DmnFuture<Collection<NodeId>> newLppBackup(int num, CloudProviderAccountAndLocationId accountAndLocationId) {
        return delegator.newLppBackup(num, accountAndLocationId);
    }

    @Override
    public DmnFuture<Collection<NodeId>> newM(int num, CloudProviderAccountAndLocationId accountAndLocationId) {
        return delegator.newM(num, accountAndLocationId);
    }

    @Override
    public DmnFuture<Collection<NodeId>> newMr(int num, CloudProviderAccountAndLocationId accountAndLocationId) {
        return delegator.newMr(num, accountAndLocationId);
    }

    @Override
    public DmnFuture<Collection<NodeId>> newTp(int num, CloudProviderAccountAndLocationId accountAndLocationId) {
        return delegator.newTp(num, accountAndLocationId);
    }

    @Override
    public DmnFuture<Object> registerExternalLpp(NodeId node, String targetIso3166Code, String configuration) {
        return delegator.registerExternalLpp(node, targetIso3166Code, configuration);
    }

    @Override
    public InetSocketAddress registerExternalSatelliteLpp(String targetIso3166Code, String configuration) {
        // Returns a plain address rather than a future, passed back exactly as the target gives
        // it.
        return delegator.registerExternalSatelliteLpp(targetIso3166Code, configuration);
    }

    @Override
    public DmnFuture<Object> unregisterExternalLpp(NodeId node) {
        return delegator.unregisterExternalLpp(node);
    }

    @Override
    public DmnFuture<Object> offload(Collection<NodeId> nodes) {
        return delegator.offload(nodes);
    }

    @Override
    public DmnFuture<Object> offload(NodeId node) {
        return delegator.offload(node);
    }

    @Override
    public DmnFuture<Object> release(Collection<NodeId> nodes) {
        return delegator.release(nodes);
    }

    @Override
    public DmnFuture<Object> release(NodeId node) {
        return delegator.release(node);
    }

    @Override
    public DmnFuture<Collection<NodeId>> releaseAllNodes() {
        // releaseAllNodes and releaseAllNodesGracefully stay distinct calls on the target, so the
        // target decides which shutdown path runs.
        return delegator.releaseAllNodes();
    }

    @Override
    public DmnFuture<Collection<NodeId>> releaseAllNodesGracefully() {
        return delegator.releaseAllNodesGracefully();
    }

    @Override
    public DmnFuture<Object> revert(Collection<NodeId> nodes) {
        return delegator.revert(nodes);
    }

    @Override
    public DmnFuture<Object> revert(NodeId node) {
        return delegator.revert(node);
    }

    @Override
    public DmnFuture<Collection<NodeId>> rolloutNodes(NodesRolloutConfiguration config) {
        return delegator.rolloutNodes(config);
    }

    @Override
    public DmnFuture<Object> routerSwitchover(Collection<NodeId> nodes, NodeId newDownstream) {
        // The second argument is named newDownstream here but fills the same position that the
        // adapter calls newRouter.
        return delegator.routerSwitchover(nodes, newDownstream);
    }

    @Override
    public DmnFuture<Object> routerSwitchover(NodeId node, NodeId newDownstream) {
        return delegator.routerSwitchover(node, newDownstream);
    }

    @Override
    public DmnFuture<Object> setWorkrateReporting(long period) {
        return delegator.setWorkrateReporting(period);
    }

    @Override
    public boolean waitForAllTransitionsComplete(long timeout) {
        // The boolean comes from the target; no timing or waiting is added here.
        return delegator.waitForAllTransitionsComplete(timeout);
    }

    @Override
    public DmnFuture<Object> setSegmentLocationConstraint(String segmentId, LocationConstraint newConstraint) {
        return delegator.setSegmentLocationConstraint(segmentId, newConstraint);
    }

    @Override
    public DmnFuture<Object> setSegmentLocationConstraints(Map<String, LocationConstraint> newConstraints) {
        return delegator.setSegmentLocationConstraints(newConstraints);
    }
}
