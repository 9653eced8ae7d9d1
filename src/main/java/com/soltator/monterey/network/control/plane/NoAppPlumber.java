/*
 * Stands in for the legacy plumber while no application is deployed. Operations that would act on
 * segments, bots, nodes or management messages throw IllegalStateException with the message "No
 * application deployed". The shutdown-everything, diagnostics and waiting calls succeed without
 * effect, so a caller can shut down or wait with nothing deployed and get no error. The
 * runWithMutex overloads run the job at once on the caller's thread without taking any lock, and
 * the clock is the only state, synchronised in place by syncClock.
 */
package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.api.SegmentRecord;
import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.control.basic.CdmClock;
import com.soltator.monterey.network.bot.BotBehaviour;
import com.soltator.monterey.network.control.legacy.LegacyDmn1NetworkInfo;
import com.soltator.monterey.network.control.legacy.LegacyDmn1Plumber;
import com.soltator.monterey.network.control.legacy.NodeGroupInitialisationConfiguration;
import com.soltator.monterey.node.api.NodeId;

import java.io.Serializable;
import java.util.Collection;

public class NoAppPlumber implements LegacyDmn1Plumber {

    /**
     * Held for the plumber's lifetime; syncClock updates this same object from another clock
     * instead of swapping the reference.
     */
    private final CdmClock clock;
    
    public NoAppPlumber(CdmClock clock) {
        this.clock = clock;
    }
    
    @Override
    public void syncClock(CdmClock newClock) {
        clock.sync(newClock);
    }

    @Override
    public void dumpDiagnostics() {
        // no-op
    }

    public void allocateSegments(Collection<NodeId> addressList, SegmentRecord... segments) {
        throw new IllegalStateException("No application deployed");
    }

    public void allocateSegments(Collection<String> segments) {
        throw new IllegalStateException("No application deployed");
    }

    @Override
    public void addSegments(Collection<SegmentSummary> segmentType) {
        throw new IllegalStateException("No application deployed");
    }

    @Override
    public void configureBots(Collection<NodeId> bots, BotBehaviour<?, ?> behaviour) {
        throw new IllegalStateException("No application deployed");
    }

    @Override
    public String doMigration(String segment, NodeId oldNode, NodeId newNode) {
        throw new IllegalStateException("No application deployed");
    }

    @Override
    public void doMigration(String segmentName, NodeId oldAddress, NodeId newAddress, final String migrationUid) {
        throw new IllegalStateException("No application deployed");
    }

    @Override
    public String doRouterSwitchover(NodeId subjectAddress, NodeId forwardingAddressOne, NodeId forwardingAddressTwo) {
        throw new IllegalStateException("No application deployed");
    }

    @Override
    public void doRouterSwitchover(NodeId nodeBeingReRouted, NodeId oldRouter, NodeId newRouter, final String switchoverUid) {
        throw new IllegalStateException("No application deployed");
    }

    @Override
    public void initializeNodes(NodeGroupInitialisationConfiguration nodeCfg) {
        throw new IllegalStateException("No application deployed");
    }

    @Override
    public void initializeWorkrateReporting(long periodMillis) {
        throw new IllegalStateException("No application deployed");
    }

    @Override
    public void killNodes(Collection<NodeId> nodes) {
        throw new IllegalStateException("No application deployed");
    }

    @Override
    public void offloadNodes(Iterable<NodeRecord> nodesToOffload) {
        throw new IllegalStateException("No application deployed");
    }

    @Override
    public void revertAndOffloadNodes(Iterable<NodeRecord> nodes) {
        throw new IllegalStateException("No application deployed");
    }

    @Override
    public void revertNodesForcefully(Iterable<NodeRecord> machines) {
        throw new IllegalStateException("No application deployed");
    }

    @Override
    public void rolloutBots(Collection<NodeId> nodesToUse, long workrateReportingPeriod) {
        throw new IllegalStateException("No application deployed");
    }

    @Override
    public void runWithMutex(String description, Runnable job) {
        // The job runs synchronously, and any exception it throws goes straight back to the
        // caller; the description is ignored.
        job.run();
    }

    @Override
    public void runWithMutex(String description, Runnable job, boolean waitForNoTransitionsEvenIfWeAlreadyHaveMutex) {
        // The wait flag has no effect because there are no transitions to wait for.
        job.run();
    }

    @Override
    public void runWithMutex(String name, String description, LegacyDmn1NetworkInfo.MutexScope mutexScope, Runnable task) {
        // Name, description and mutex scope are ignored; the task runs directly.
        task.run();
    }

    public void sendManagementMessageWithReceipt(Collection<NodeId> targets, Serializable configObject, String description) {
        throw new IllegalStateException("No application deployed");
    }

    public void sendManagementMessageWithReceipt(NodeId address, Serializable configObject, String description) {
        throw new IllegalStateException("No application deployed");
    }

    @Override
    public void shutdown(NodeId address) {
        throw new IllegalStateException("No application deployed");
    }

    /**
     * Shutting down all nodes succeeds without effect, whereas shutting down a single address or a
     * given collection throws.
     */
    @Override
    public void shutdownAllNodes() {
        // no-op
    }

    @Override
    public void shutdownAllNodesGracefully() {
        // no-op
    }
    
    @Override
    public void shutdownNodes(Collection<NodeId> nodes) {
        throw new IllegalStateException("No application deployed");
    }

    @Override
    public void stopClientActivity(Collection<NodeRecord> nodesNeededRevertFirst) {
        throw new IllegalStateException("No application deployed");
    }

    /**
     * Returns at once whatever the timeout, as no receipts can be outstanding.
     */
    @Override
    public void waitAndAssertAllReceipts(long timeoutMillis) {
        // no-op
    }

    @Override
    public boolean waitForAllTransitionsComplete(long timeout) {
        // Reports true immediately, so a caller waiting for transitions to finish continues
        // without delay.
        return true;
    }

}
