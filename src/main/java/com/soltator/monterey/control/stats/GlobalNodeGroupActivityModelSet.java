package com.soltator.monterey.control.stats;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.controltool.CdmControlClientAspects;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.control.workrate.basic.MachineLoadReport;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.Loggers;
import com.soltator.util.condition.Filter;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The all-nodes group. It keeps one activity per rolled-out node, keyed by address, and passes
 * lifecycle and load events on to every subgroup view that holds the node.
 */
public abstract class GlobalNodeGroupActivityModelSet extends AbstractNodeGroupActivityModelSet implements NodeGroupActivityModelSet.WithSubGroups, CdmControlClientAspects.NodeLifecycleListener, CdmControlClientAspects.NodeLoadListener {
	
	private static final Logger LOG = Loggers.getLogger(GlobalNodeGroupActivityModelSet.class);
	
	/**
	 * Entries are created only at roll-out and dropped at revert or release. Reports from
	 * addresses with no entry are ignored.
	 */
	private final Map<NodeId, BasicNodeActivityModelSet> nodeActivityInfo = new ConcurrentHashMap<NodeId, BasicNodeActivityModelSet>();

	public GlobalNodeGroupActivityModelSet(String name) {
		super(name);
	}
	
	/**
	 * Construct an BasicNodeActivityModelSet instance, using the given node-record.
	 * 
	 * @param nodeRecord The given node
	 * @return a not-null instance of BasicNodeActivityModelSet (or a subclass of it).
	 */
	abstract public BasicNodeActivityModelSet newNodeActivityInfo(NodeRecord nodeRecord);
	
	/** 
	 * As part of CdmControlClientAspects.NodeLifecycleListener, we're notified when a node is provisioned.
	 * However we will ignore this: we instead register a new blank activity model at rolled-out.
	 */
	@Override
	public void onNodeProvisioned(NodeRecord node) {
	}

	/**
	 * As part of CdmControlClientAspects.NodeLifecycleListener, we're notified when a node is rolled out.
	 */
	@Override
	public void onNodeRolledOut(NodeRecord node) {
		// The subclass factory must return non-null, because the result is stored and added to
		// every matching group.
		BasicNodeActivityModelSet newActivity = newNodeActivityInfo(node);
		// An address that is rolled out again replaces its entry here, so later reports go to the
		// new activity.
		nodeActivityInfo.put(node.getAddress(), newActivity);
		// Adds the node to the all-nodes group, then to each subgroup whose filter accepts the
		// record.
		add(node, newActivity);
	}

	/** 
	 * As part of CdmControlClientAspects.NodeLifecycleListener, we're notified when a node is reverted.
	 */
	@Override
	public void onNodeReverted(NodeRecord node) {
		// Removing from the map first means reports that arrive afterwards for this address are
		// ignored.
		NodeActivityModelSet activity = nodeActivityInfo.remove(node.getAddress());
		// Reverting an unknown or already-removed node does nothing, so a release after a revert
		// is harmless.
		if (activity==null) {
			return;
		}
		remove(activity);
	}

	/** 
	 * As part of CdmControlClientAspects.NodeLifecycleListener, we're notified when a node is merely released.
	 * For our purposes we treat this as a revert.
	 */
	@Override
	public void onNodeReleased(NodeRecord node) {
		onNodeReverted(node);
	}

	/**
	 * super.add(n, a): adds to all-nodes group
	 * then iterates through to add to any matching subgroups.
	 */
	@Override
	protected void add(NodeRecord nodeRecord, NodeActivityModelSet blankActivity) {
		super.add(nodeRecord, blankActivity);
		// Subgroup membership is decided by the filter only here and when a subgroup is created.
		// Later updates do not re-test the filter.
		for (NodeSubGroupActivityModelSet child : subgroupViews) {
			if (child.accepts(nodeRecord)) {
				child.add(nodeRecord, blankActivity);
			}
		}
	}

	/**
	 * As super remove(a): removes from all-nodes group;
	 * then iterates through to remove from any subgroups that know this node.
	 */
	@Override
	protected void remove(NodeActivityModelSet activity) {
		super.remove(activity);
		
		for (NodeSubGroupActivityModelSet child : subgroupViews) {
			// This uses knowsAddress rather than accepts, so a subgroup holding the node is
			// cleared even if its filter would now reject the record.
			if (child.knowsAddress(activity.getNodeRecord().getAddress())) {
				child.remove(activity);
			}
		}
	}
	
	/**
	 * Handler for new load reports, which updates the node's latest activity, then all affected aggregate info (here and down in subgroups).
	 * @see CdmControlClientAspects.NodeLoadListener#onMachineLoadReport(com.soltator.monterey.control.workrate.basic.MachineLoadReport)
	 */
	@Override
	public void onMachineLoadReport(MachineLoadReport report) {
		BasicNodeActivityModelSet activity = nodeActivityInfo.get(report.getSourceNodeAddress());
		if (activity==null) {
			return;
		}
		
		// preUpdate sees the activity before the report is applied and postUpdate sees it after.
		// Reordering or dropping either step leaves group and subgroup aggregates out of step with
		// the node.
		preUpdate(activity, report);
		activity.updateOnMachineLoad(report);
		postUpdate(activity, report);
	}
	
	/**
	 * Handler for new workrate reports, which updates the node activity, then all affected aggregate info (here and down in subgroups).
	 * @see CdmControlClientAspects.NodeLoadListener#onWorkrateReport(com.soltator.monterey.control.workrate.api.WorkrateReport)
	 */
	@Override
	public void onWorkrateReport(WorkrateReport report) {
		BasicNodeActivityModelSet activity = nodeActivityInfo.get(report.getSourceNodeAddress());
		if (activity==null) {
			return;
		}
		
		if (LOG.isLoggable(Level.FINER)) 
			LOG.finer("received got workrate report "+report);
		
		preUpdate(activity, report);
		activity.updateOnWorkrate(report);
		postUpdate(activity, report);
	}
	
	@Override
	protected void preUpdate(NodeActivityModelSet oldActivity, MachineLoadReport r) {
		super.preUpdate(oldActivity, r);
		// Only subgroups that already hold this address are told, matching the membership set up
		// in add.
		for (NodeSubGroupActivityModelSet child : subgroupViews) {
			if (child.knowsAddress(oldActivity.getNodeRecord().getAddress())) {
				child.preUpdate(oldActivity, r);
			}
		}
	}

	@Override
	protected void postUpdate(NodeActivityModelSet newActivity, MachineLoadReport r) {
		super.postUpdate(newActivity, r);
		for (NodeSubGroupActivityModelSet child : subgroupViews) {
			if (child.knowsAddress(newActivity.getNodeRecord().getAddress())) {
				child.postUpdate(newActivity, r);
			}
		}
	}
	
	@Override
	protected void preUpdate(NodeActivityModelSet oldActivity, WorkrateReport r) {
		super.preUpdate(oldActivity, r);
		for (NodeSubGroupActivityModelSet child : subgroupViews) {
			if (child.knowsAddress(oldActivity.getNodeRecord().getAddress())) {
				child.preUpdate(oldActivity, r);
			}
		}
	}

	@Override
	protected void postUpdate(NodeActivityModelSet newActivity, WorkrateReport r) {
		super.postUpdate(newActivity, r);

		for (NodeSubGroupActivityModelSet child : subgroupViews) {
			if (child.knowsAddress(newActivity.getNodeRecord().getAddress())) {
				child.postUpdate(newActivity, r);
			}
		}
	}

	@Override
	public NodeGroupActivityModelSet addSubGroup(String name, Filter<NodeRecord> nodeRecordFilter) {
		NodeSubGroupActivityModelSet child;
		// The new subgroup is filled from the current nodes before it is published in
		// subgroupViews, so event handlers never iterate over a half-filled child. Creation and
		// removal are serialized by this lock.
		synchronized (subgroupViews) {
			child = newSubgroup(name, nodeRecordFilter);
			for (NodeActivityModelSet node : getAllActivity().values()) {
				if (child.accepts(node.getNodeRecord())) 
					child.add(node.getNodeRecord(), node);
			}
			subgroupViews.add(child);	
		}
		return child;
	}
	
	/** override point: in case you need to add stuff. */
	protected NodeSubGroupActivityModelSet newSubgroup(String name, Filter<NodeRecord> nodeRecordFilter) {
		return new NodeSubGroupActivityModelSet(name, this, nodeRecordFilter);
	}

	@Override
	public void removeSubGroup(NodeGroupActivityModelSet activity) {
		synchronized (subgroupViews) {
			boolean removed = (subgroupViews.remove(activity));
			// Removing a group that was never added trips this only when assertions are enabled;
			// otherwise it is ignored.
			assert removed;
		}
	}
	
	/**
	 * A concurrent queue lets event handlers iterate without the lock while subgroups are added or
	 * removed.
	 */
	Queue<NodeSubGroupActivityModelSet> subgroupViews = new ConcurrentLinkedQueue<NodeSubGroupActivityModelSet>();
	
	protected Queue<NodeSubGroupActivityModelSet> getSubgroupViews() {
		return subgroupViews;
	}

	@Override
	public boolean accepts(NodeRecord node) {
		// subgroups are the ones that filter; the global group accepts every node.
		return true;
	}
}
