/*
 * Turns node lifecycle, load report and transition events into three kinds of queued update that
 * subclasses implement: pool-only, for one source node, or for all nodes. Provisioned, reverted
 * and released nodes ask for a pool-only update; rollouts and machine-load or workrate reports
 * target the reporting node. Failed or superseded handovers and switchovers ask for all nodes,
 * while their start and completion are ignored. A thread-safe suspended flag backs isSuspended,
 * setSuspended and getStatus.
 */
package com.soltator.monterey.network.control.policy;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.control.workrate.basic.MachineLoadReport;
import com.soltator.monterey.node.api.NodeId;

import java.util.concurrent.atomic.AtomicBoolean;

abstract public class AbstractPolicyRunner implements PolicyRunner.PolicyRunnerQueueable {

	/**
	 * AtomicBoolean, so a flag set on one thread is seen at once by other threads reading
	 * isSuspended.
	 */
	private final AtomicBoolean suspended = new AtomicBoolean(false);
	
	@Override
	public void onNodeProvisioned(NodeRecord machine) {
		queueUpdatePoolOnly();
	}

	@Override
	public void onNodeRolledOut(NodeRecord machine) {
		queueUpdate(machine.getAddress());
	}

	@Override
	public void onNodeReverted(NodeRecord machine) {
		queueUpdatePoolOnly();
	}

	@Override
	public void onNodeReleased(NodeRecord machine) {
		queueUpdatePoolOnly();
	}

	@Override
	public void onMachineLoadReport(MachineLoadReport report) {
		queueUpdate(report.getSourceNodeAddress());
	}

	@Override
	public void onWorkrateReport(WorkrateReport report) {
		queueUpdate(report.getSourceNodeAddress());
	}

	/**
	 * Starts and completions queue nothing; only the failures and supersessions below trigger an
	 * update, and that update covers all nodes.
	 */
	@Override
	public void onHandoverStart(String migrationId, String segmentName, NodeId oldMediator, NodeId newMediator) {
		// no op	
	}

	@Override
	public void onSwitchoverStart(String transitionId, NodeId nodeBeingReRouted, NodeId oldRouter, NodeId newRouter) {
		// no op	
	}
	
	@Override
	public void onHandoverComplete(String migrationId) {
		// no op
	}

	@Override
	public void onSwitchoverComplete(String switchoverId) {
		// no op
	}

	@Override
	public void onHandoverFailure(String migrationId, String reason) {
		queueUpdateAllNodes();
	}

	@Override
	public void onSwitchoverFailure(String switchoverId, String reason) {
		queueUpdateAllNodes();
	}
	
	@Override
	public void onSwitchoverSuperseded(String transitionId, String recoveryTransitionId, NodeId nodeBeingReRouted,
			NodeId oldRouter, NodeId newRouter) {
		queueUpdateAllNodes();
	}

	@Override
	public void onHandoverSuperseded(String transitionId, String recoveryTransitionId, String segmentName,
			NodeId oldMediator, NodeId newMediator) {
		queueUpdateAllNodes();
	}

	/**
	 * Asks for an update to be queued, but without any specific target node.
	 */
	@Override
	public abstract void queueUpdatePoolOnly();

	/**
	 * Asks for an update to be queued for the given source node.
	 */
	@Override
	public abstract void queueUpdate(NodeId source);

	/**
	 * Asks for an update on all nodes to be queued.
	 */
	@Override
	public abstract void queueUpdateAllNodes();

	@Override
	public boolean isSuspended() {
		return suspended.get();
	}

	@Override
	public void setSuspended(boolean suspended) {
		// The flag is stored before queueing so the queued update sees the new state; every call,
		// even with an unchanged value, queues a pool-only update.
		this.suspended.set(suspended);
		queueUpdatePoolOnly();
	}

	@Override
	public String getStatus() {
		return isSuspended() ? "suspended" : "active";
	}
}
