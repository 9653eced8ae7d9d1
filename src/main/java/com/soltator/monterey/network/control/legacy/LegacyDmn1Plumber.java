package com.soltator.monterey.network.control.legacy;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.control.basic.CdmClock;
import com.soltator.monterey.network.bot.BotBehaviour;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.annotation.NonNull;
import com.soltator.util.annotation.Nullable;

import java.util.Collection;

/**
 * Operations that drive the legacy network's nodes: locking, clock sync, rollout, migration,
 * router switchover and shutdown.
 */
public interface LegacyDmn1Plumber {
	
    
    void runWithMutex(String label, Runnable toRun);
    
	/** Supply a name for a lock, and a Runnable to run with the lock. */
	void runWithMutex(String label, Runnable toRun, boolean waitIfLocked);
	
	/**
	 * Scoped form of runWithMutex, taking one of the LegacyDmn1NetworkInfo.MutexScope settings
	 * along with a trace id.
	 */
	void runWithMutex(String lockName, String traceId, LegacyDmn1NetworkInfo.MutexScope scope, Runnable toRun);
	
    /** syncs clocks of all nodes with the given clock */
	void syncClock(CdmClock clockService);

    /** waits for all receipts, with the given ms timeout */
	void waitAndAssertAllReceipts(long timeout);

    /** waits for all transition activities to complete, with the given ms timeout */
    boolean waitForAllTransitionsComplete(long timeout);
    
	void initializeNodes(NodeGroupInitialisationConfiguration configuration);
	
	void initializeWorkrateReporting(long reportingPeriod);
	
	void rolloutBots(Collection<NodeId> nodeRecords, long bootTime);
	
	void addSegments(Collection<SegmentSummary> segmentRecords);
	
	String doMigration(String traceName, NodeId from, NodeId to);

	void doMigration(String traceName, NodeId from, NodeId to, String taskId);

    /** @return trace Id */
	String doRouterSwitchover(NodeId oldRouter, NodeId newRouter, NodeId lppId);
	
    /**
     * Passing a null newRouter skips the checks. The other arguments must be non-null.
     */
    void doRouterSwitchover(@NonNull NodeId oldRouter, @Nullable("to skip checks") NodeId newRouter, @NonNull NodeId lppId, @NonNull String taskId);

	/** Requests that clients of the LPPs in the given collection of Nodes stop connecting. */
	void stopClientActivity(Collection<NodeRecord> leavingNodesList);

	/**
	 * Three ways to release nodes: offload only, revert and then offload, or force the revert.
	 */
	void offloadNodes(Iterable<NodeRecord> nodesToRevert);

	void revertAndOffloadNodes(Iterable<NodeRecord> nodesToRevert);

	void revertNodesForcefully(Iterable<NodeRecord> nodesToRevert);

	void shutdown(NodeId node);

	/**
	 * Graceful form of shutdownAllNodes.
	 */
	void shutdownAllNodesGracefully();
	
	void shutdownAllNodes();
	
	/** Requests that the Nodes log their current diagnostics */
	void dumpDiagnostics();

	void configureBots(Collection<NodeId> nodes, BotBehaviour<?, ?> behaviour);

	void shutdownNodes(Collection<NodeId> list);

	void killNodes(Collection<NodeId> nodeIds);
}
