/*
 * Stands in for the asynchronous plumber while no application is deployed. Nearly every request to
 * roll out, migrate, offload, release, revert, reroute or register nodes or segments throws
 * IllegalStateException with the message "No application deployed" at call time. No future is ever
 * made for these, so callers see the failure synchronously rather than through a DmnFuture. The
 * exceptions are dumpDiagnostics, which does nothing; waitForAllTransitionsComplete, which reports
 * true at once; releaseAllNodes, which answers with a future over an empty list; and findFuture,
 * which returns null. The class holds no state.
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
import java.util.Collections;
import java.util.Map;

public class NoAppPlumberAsync implements Dmn1PlumberInternalAsync {

    /**
     * Takes no arguments because no method reads or writes any field.
     */
    public NoAppPlumberAsync() {
    }

    @Override
    public void dumpDiagnostics() {
        // no-op
    }

    @Override
    public boolean waitForAllTransitionsComplete(long timeoutMillis) {
        // The timeout is ignored: no transition can be in progress, so the wait reports success
        // straight away.
        return true;
    }

    @Override
    public DmnFuture<Collection<NodeId>> releaseAllNodes() {
        // Releasing all nodes is answered rather than refused: the result is what
        // Dmn1FuturePlaceholder.newDoneFuture builds around an empty list, so a caller iterating
        // the released nodes sees none. releaseAllNodesGracefully, by contrast, throws.
        return Dmn1FuturePlaceholder.newDoneFuture(Collections.<NodeId>emptyList());
    }

    @Override
    public DmnFuture<Object> kill(Collection<NodeId> nodes) {
        // Like the other node operations, kill throws instead of returning a failed future, so
        // callers must guard the call itself.
        throw new IllegalStateException("No application deployed");
    }

    @Override
    public DmnFuture<Object> migrateSegments(Collection<String> segmentNames, NodeId newMediator) {
        throw new IllegalStateException("No application deployed");
    }

    @Override
    public DmnFuture<Map<String, NodeId>> migrateSegments(Collection<String> segments, CloudProviderAccountAndLocationId accountAndLocationId) {
        throw new IllegalStateException("No application deployed");
    }

    @Override
    public DmnFuture<Object> offload(Collection<NodeId> nodes) {
        throw new IllegalStateException("No application deployed");
    }

    @Override
    public DmnFuture<Object> release(Collection<NodeId> nodes) {
        throw new IllegalStateException("No application deployed");
    }

    @Override
    public DmnFuture<Collection<NodeId>> releaseAllNodesGracefully() {
        throw new IllegalStateException("No application deployed");
    }

    @Override
    public DmnFuture<Object> revert(Collection<NodeId> nodes) {
        throw new IllegalStateException("No application deployed");
    }

    @Override
    public DmnFuture<Collection<NodeId>> rolloutNodes(NodesRolloutConfiguration config) {
        throw new IllegalStateException("No application deployed");
    }

    @Override
    public DmnFuture<Object> routerSwitchover(Collection<NodeId> nodes, NodeId newDownstream) {
        throw new IllegalStateException("No application deployed");
    }

    @Override
    public DmnFuture<Object> setWorkrateReporting(long period) {
        throw new IllegalStateException("No application deployed");
    }

    @Override
    public DmnFuture<Object> addSegments(Collection<SegmentSummary> segments) {
        throw new IllegalStateException("No application deployed");
    }

    @Override
    public DmnFuture<Object> migrateSegment(String segment, NodeId newMediator) {
        throw new IllegalStateException("No application deployed");
    }

    @Override
    public DmnFuture<Collection<NodeId>> newLpp(int count, CloudProviderAccountAndLocationId accountAndLocationId) {
        throw new IllegalStateException("No application deployed");
    }

    @Override
    public DmnFuture<Collection<NodeId>> newLppBackup(int count, CloudProviderAccountAndLocationId accountAndLocationId) {
        throw new IllegalStateException("No application deployed");
    }

    @Override
    public DmnFuture<Collection<NodeId>> newM(int count, CloudProviderAccountAndLocationId accountAndLocationId) {
        throw new IllegalStateException("No application deployed");
    }

    @Override
    public DmnFuture<Collection<NodeId>> newMr(int count, CloudProviderAccountAndLocationId accountAndLocationId) {
        throw new IllegalStateException("No application deployed");
    }

    @Override
    public DmnFuture<Collection<NodeId>> newTp(int count, CloudProviderAccountAndLocationId accountAndLocationId) {
        throw new IllegalStateException("No application deployed");
    }

    @Override
    public DmnFuture<Object> registerExternalLpp(NodeId node, String iso3166Code, String creationUid) {
        throw new IllegalStateException("No application deployed");
    }

    /**
     * This method returns an address directly rather than a future, so the exception is the only
     * outcome a caller can get.
     */
    @Override
    public InetSocketAddress registerExternalSatelliteLpp(String iso3166Code, String creationUid) {
        throw new IllegalStateException("No application deployed");
    }

    @Override
    public DmnFuture<Object> unregisterExternalLpp(NodeId node) {
        throw new IllegalStateException("No application deployed");
    }

    @Override
    public DmnFuture<Object> offload(NodeId node) {
        throw new IllegalStateException("No application deployed");
    }

    @Override
    public DmnFuture<Object> release(NodeId node) {
        throw new IllegalStateException("No application deployed");
    }

    @Override
    public DmnFuture<Object> revert(NodeId node) {
        throw new IllegalStateException("No application deployed");
    }

    @Override
    public DmnFuture<Object> routerSwitchover(NodeId node, NodeId newDownstream) {
        throw new IllegalStateException("No application deployed");
    }

    @Override
    public DmnFuture<Object> setSegmentLocationConstraint(String segmentUid, LocationConstraint newConstraint) {
        // Setting location constraints needs deployed segments, so both the single and the map
        // form throw.
        throw new IllegalStateException("No application deployed");
    }

    @Override
    public DmnFuture<Object> setSegmentLocationConstraints(Map<String, LocationConstraint> newConstraints) {
        throw new IllegalStateException("No application deployed");
    }

    @Override
    public DmnFuture<?> findFuture(TaskId task) {
        // No task is ever created here, so no TaskId resolves to a future and callers must handle
        // null.
        return null;
    }

}
