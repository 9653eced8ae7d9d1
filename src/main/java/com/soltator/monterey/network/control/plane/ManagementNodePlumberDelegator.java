/*
 * Forwards every LegacyDmn1Plumber call, arguments unchanged, to a delegate that setDelegate can
 * replace at any time, so code holding this object keeps a single reference while the plumber
 * behind it changes. Each method is a one-line pass-through, and methods with a return value hand
 * back exactly what the delegate returns.
 */
package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.control.basic.CdmClock;
import com.soltator.monterey.network.bot.BotBehaviour;
import com.soltator.monterey.network.control.legacy.LegacyDmn1NetworkInfo;
import com.soltator.monterey.network.control.legacy.LegacyDmn1Plumber;
import com.soltator.monterey.network.control.legacy.NodeGroupInitialisationConfiguration;
import com.soltator.monterey.node.api.NodeId;

import java.util.Collection;

public class ManagementNodePlumberDelegator implements LegacyDmn1Plumber {

    /**
     * Target of every forwarded call; it is reassigned in place rather than wrapped, so there is
     * no fallback, and a null delegate makes each call throw NullPointerException.
     */
    private LegacyDmn1Plumber delegate;

    /**
     * Package-private, so only code in this package can build the delegator and choose its first
     * target.
     */
    ManagementNodePlumberDelegator(LegacyDmn1Plumber delegate) {
        this.delegate = delegate;
    }

    /**
     * Swaps the target; calls made after the swap reach the new delegate, while a call already
     * running inside the old delegate finishes there.
     */
    void setDelegate(LegacyDmn1Plumber delegate) {
        this.delegate = delegate;
    }
    
    @Override
    public void addSegments(Collection<SegmentSummary> segments) {
        delegate.addSegments(segments);
    }

    @Override
    public void configureBots(Collection<NodeId> bots, BotBehaviour<?, ?> behaviour) {
        delegate.configureBots(bots, behaviour);
    }

    @Override
    public void doMigration(String segmentName, NodeId oldAddress, NodeId newAddress, String migrationUid) {
        // This overload takes the migration uid from the caller and returns nothing; the
        // three-argument overload below returns whatever String the delegate produces instead.
        delegate.doMigration(segmentName, oldAddress, newAddress, migrationUid);
    }

    @Override
    public String doMigration(String segment, NodeId oldNode, NodeId newNode) {
        return delegate.doMigration(segment, oldNode, newNode);
    }

    @Override
    public void doRouterSwitchover(NodeId nodeBeingReRouted, NodeId oldRouter, NodeId newRouter, String switchoverUid) {
        delegate.doRouterSwitchover(nodeBeingReRouted, oldRouter, newRouter, switchoverUid);
    }

    @Override
    public String doRouterSwitchover(NodeId subjectAddress, NodeId oldRouter, NodeId newRouter) {
        return delegate.doRouterSwitchover(subjectAddress, oldRouter, newRouter);
    }

    @Override
    public void dumpDiagnostics() {
        delegate.dumpDiagnostics();
    }

    @Override
    public void initializeNodes(NodeGroupInitialisationConfiguration nodeCfg) {
        delegate.initializeNodes(nodeCfg);
    }

    @Override
    public void initializeWorkrateReporting(long periodMillis) {
        delegate.initializeWorkrateReporting(periodMillis);
    }

    @Override
    public void killNodes(Collection<NodeId> nodes) {
        delegate.killNodes(nodes);
    }

    @Override
    public void offloadNodes(Iterable<NodeRecord> nodesToOffload) {
        delegate.offloadNodes(nodesToOffload);
    }

    @Override
    public void revertAndOffloadNodes(Iterable<NodeRecord> nodes) {
        delegate.revertAndOffloadNodes(nodes);
    }

    @Override
    public void revertNodesForcefully(Iterable<NodeRecord> machines) {
        delegate.revertNodesForcefully(machines);
    }

    @Override
    public void rolloutBots(Collection<NodeId> nodesToUse, long workrateReportingPeriod) {
        delegate.rolloutBots(nodesToUse, workrateReportingPeriod);
    }

    /**
     * The three runWithMutex overloads go to the matching delegate overload, so any locking,
     * waiting or scoping behaviour belongs to the delegate, not to this class.
     */
    @Override
    public void runWithMutex(String description, Runnable job,
            boolean waitForNoTransitionsEvenIfWeAlreadyHaveMutex) {
        // The flag is passed through untouched; this class takes no lock of its own.
        delegate.runWithMutex(description, job, waitForNoTransitionsEvenIfWeAlreadyHaveMutex);
    }

    @Override
    public void runWithMutex(String description, Runnable job) {
        delegate.runWithMutex(description, job);
    }

    @Override
    public void runWithMutex(String name, String description,
            LegacyDmn1NetworkInfo.MutexScope mutexScope, Runnable task) {
        delegate.runWithMutex(name, description, mutexScope, task);
    }

    @Override
    public void shutdown(NodeId address) {
        delegate.shutdown(address);
    }

    @Override
    public void shutdownAllNodes() {
        delegate.shutdownAllNodes();
    }

    @Override
    public void shutdownAllNodesGracefully() {
        delegate.shutdownAllNodesGracefully();
    }

    @Override
    public void shutdownNodes(Collection<NodeId> nodes) {
        delegate.shutdownNodes(nodes);
    }

    @Override
    public void stopClientActivity(Collection<NodeRecord> nodesNeededRevertFirst) {
        delegate.stopClientActivity(nodesNeededRevertFirst);
    }

    @Override
    public void syncClock(CdmClock newClock) {
        delegate.syncClock(newClock);
    }

    @Override
    public void waitAndAssertAllReceipts(long timeoutMillis) {
        delegate.waitAndAssertAllReceipts(timeoutMillis);
    }

    @Override
    public boolean waitForAllTransitionsComplete(long timeout) {
        // Returns the delegate's own result, so its meaning for an expired timeout is whatever the
        // delegate decides.
        return delegate.waitForAllTransitionsComplete(timeout);
    }
}
