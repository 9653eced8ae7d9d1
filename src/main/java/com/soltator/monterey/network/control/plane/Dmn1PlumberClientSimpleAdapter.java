/*
 * Implements the legacy plumber interface on top of a ManagementNodePlumber, mostly by direct
 * forwarding. Where translation is needed, it turns node records into id lists and the group
 * initialisation config into a NodesRolloutConfiguration. It also generates task ids for
 * migrations and router switchovers. Its assert-style wait turns the plumber's boolean result into
 * an exception. No state is kept besides the plumber reference.
 */
package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.control.basic.CdmClock;
import com.soltator.monterey.network.bot.BotBehaviour;
import com.soltator.monterey.network.control.legacy.LegacyDmn1NetworkInfo;
import com.soltator.monterey.network.control.legacy.LegacyDmn1Plumber;
import com.soltator.monterey.network.control.legacy.NodeGroupInitialisationConfiguration;
import com.soltator.monterey.network.control.wipapi.NodesRolloutConfiguration;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.StringUtils;
import com.soltator.util.TimeUtils;
import com.soltator.util.executors.Callback;

import java.io.Serializable;
import java.util.Collection;

public class Dmn1PlumberClientSimpleAdapter implements LegacyDmn1Plumber {
    
    private final ManagementNodePlumber plumber;
    
    Dmn1PlumberClientSimpleAdapter(ManagementNodePlumber plumber) {
        this.plumber = plumber;
    }

    @Override
    public void addSegments(Collection<SegmentSummary> segments) {
        plumber.addSegments(segments);
    }

    @Override
    public void configureBots(Collection<NodeId> bots, BotBehaviour<?, ?> behaviour) {
        plumber.configureBots(bots, behaviour);
    }

    @Override
    public String doMigration(String segment, NodeId oldNode, NodeId newNode) {
        // Returns a random 8-character id that is also passed to the plumber as the task id, so
        // the caller can match the two.
        String id = StringUtils.makeRandomId(8);
        doMigration(segment, oldNode, newNode, id);
        return id;
    }
    
    @Override
    public void doMigration(String segment, NodeId oldNode, NodeId newNode, String taskId) {
        // oldNode is not passed on. The callback is a no-op, so the caller learns nothing of the
        // outcome through this path.
        plumber.migrateSegment(segment, newNode, taskId, Callback.NOOP);
    }

    @Override
    public String doRouterSwitchover(NodeId subjectAddress, NodeId oldRouter, NodeId newRouter) {
        String id = StringUtils.makeRandomId(8);
        // Same id scheme as doMigration: the returned id is the task id given to the plumber.
        doRouterSwitchover(subjectAddress, oldRouter, newRouter, id);
        return id;
    }

    @Override
    public void doRouterSwitchover(NodeId nodeBeingReRouted, NodeId oldRouter, NodeId newRouter, String taskId) {
        // Only the new router is passed on; oldRouter is not used.
        plumber.routerSwitchover(nodeBeingReRouted, newRouter, taskId, Callback.NOOP);
    }

    @Override
    public void dumpDiagnostics() {
        plumber.dumpDiagnostics();
    }

    @Override
    public void initializeNodes(NodeGroupInitialisationConfiguration cfg) {
        // Copies each count and the node list from the legacy config into the builder one for one.
        NodesRolloutConfiguration rolloutConfig = new NodesRolloutConfiguration.Builder()
                .lpps(cfg.numLpp)
                .mrs(cfg.numMr)
                .ms(cfg.numM)
                .tps(cfg.numTp)
                .lppBackups(cfg.numLppBackups)
                .nodesToUse(cfg.nodes)
                .build();
        plumber.rolloutNodes(rolloutConfig);
    }

    @Override
    public void initializeWorkrateReporting(long periodMillis) {
        plumber.setWorkrateReporting(periodMillis);
    }

    @Override
    public void killNodes(Collection<NodeId> nodes) {
        plumber.kill(nodes);
    }

    @Override
    public void offloadNodes(Iterable<NodeRecord> nodeRecords) {
        // NodeRecord.asNodeIdList reduces the records to their ids, which is all the plumber
        // takes.
        plumber.offload(NodeRecord.asNodeIdList(nodeRecords));
    }

    @Override
    public void revertAndOffloadNodes(Iterable<NodeRecord> nodeRecords) {
        // This method and revertNodesForcefully both call plumber.revert with the same id list.
        plumber.revert(NodeRecord.asNodeIdList(nodeRecords));
    }

    @Override
    public void revertNodesForcefully(Iterable<NodeRecord> nodeRecords) {
        plumber.revert(NodeRecord.asNodeIdList(nodeRecords));
    }

    @Override
    public void rolloutBots(Collection<NodeId> nodesToUse, long workrateReportingPeriod) {
        // The reporting period is forwarded as given.
        plumber.rolloutBots(nodesToUse, workrateReportingPeriod);
    }

    @Override
    public void runWithMutex(String name, Runnable task, boolean waitEvenIfWeHaveMutex) {
        plumber.runWithMutex(name, task, waitEvenIfWeHaveMutex);
    }

    @Override
    public void runWithMutex(String name, Runnable r) {
        plumber.runWithMutex(name, r);
    }

    @Override
    public void runWithMutex(String name, String description, LegacyDmn1NetworkInfo.MutexScope mutexScope, Runnable task) {
        plumber.runWithMutex(name, description, mutexScope, task);
    }

    public void sendManagementMessageWithReceipt(Collection<NodeId> targets, Serializable configObject, String description) {
        plumber.sendManagementMessageWithReceipt(targets, configObject, description);
    }

    public void sendManagementMessageWithReceipt(NodeId node, Serializable conf, String detail) {
        plumber.sendManagementMessageWithReceipt(node, conf, detail);
    }

    @Override
    public void shutdown(NodeId node) {
        // A single node and a collection of nodes both map to plumber.release.
        plumber.release(node);
    }

    @Override
    public void shutdownAllNodes() {
        plumber.shutdownAllNodes();
    }

    @Override
    public void shutdownAllNodesGracefully() {
        plumber.shutdownAllNodesGracefully();
    }

    @Override
    public void shutdownNodes(Collection<NodeId> nodes) {
        plumber.release(nodes);
    }

    @Override
    public void stopClientActivity(Collection<NodeRecord> nodeRecords) {
        // Client activity is stopped through the plumber's bot call, using the ids of the records.
        plumber.stopBotActivity(NodeRecord.asNodeIdList(nodeRecords));
    }

    @Override
    public void syncClock(CdmClock newClock) {
        plumber.syncClock(newClock);
    }

    @Override
    public void waitAndAssertAllReceipts(long timeoutMillis) {
        // A false result becomes an IllegalStateException naming the timeout; a true result
        // returns normally.
        boolean complete = plumber.waitForAllTransitionsComplete(timeoutMillis);
        if (!complete) {
            throw new IllegalStateException("Transitions not complete within "+TimeUtils.makeTimeString(timeoutMillis));
        }
    }

    @Override
    public boolean waitForAllTransitionsComplete(long timeout) {
        // The boolean is passed through unchanged, so callers handle a timeout themselves.
        return plumber.waitForAllTransitionsComplete(timeout);
    }
}
