/*
 * Holds a rollout as concrete node ids for each node kind plus a node-to-target map, assembled
 * through a Builder and validated when built. Builder sets drop duplicate ids and keep
 * first-insertion order; build copies them into unmodifiable lists. The workrate reporting period
 * is fixed at 1000 with variance 100. Building fails if a node appears under more than one of lpp,
 * mr, m and tp, or if any lpp or m node lacks a non-null target.
 */
package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.collections.CollectionsUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class NodesRolloutProceduralConfiguration {

	public final List<NodeId> newLpps;
	public final List<NodeId> newMrs;
	public final List<NodeId> newMs;
	public final List<NodeId> newTps;
	public final List<NodeId> newLppBackups;
	public final Map<NodeId, NodeId> targets;
	public final long workrateReportingPeriod;
	public final long workrateReportingPeriodVariance;
	
	public static class Builder {

		private final Set<NodeId> newLpps = new LinkedHashSet<NodeId>();
		private final Set<NodeId> newMrs = new LinkedHashSet<NodeId>();
		private final Set<NodeId> newMs = new LinkedHashSet<NodeId>();
		private final Set<NodeId> newTps = new LinkedHashSet<NodeId>();
		private final Set<NodeId> newLppBackups = new LinkedHashSet<NodeId>();
		private final Map<NodeId, NodeId> targets = new LinkedHashMap<NodeId, NodeId>();
		
		public Builder() {
		}
		
		public NodesRolloutProceduralConfiguration build() {
			return new NodesRolloutProceduralConfiguration(this);
		}
		
		public void addLpps(Collection<NodeId> nodes) {
			newLpps.addAll(nodes);
		}
	
		public void addMrs(Collection<NodeId> nodes) {
			newMrs.addAll(nodes);
		}
	
		public void addMs(Collection<NodeId> nodes) {
			newMs.addAll(nodes);
		}
	
		public void addTps(Collection<NodeId> nodes) {
			newTps.addAll(nodes);
		}
	
	
		public void addLppBackups(Collection<NodeId> nodes) {
			newLppBackups.addAll(nodes);
		}
	
		/**
		 * A later call for the same node replaces its target.
		 */
		public void setTarget(NodeId node, NodeId target) {
			targets.put(node, target);
		}
	}
	
	private NodesRolloutProceduralConfiguration(Builder builder) {
		newLpps = Collections.unmodifiableList(new ArrayList<NodeId>(builder.newLpps));
		newMrs = Collections.unmodifiableList(new ArrayList<NodeId>(builder.newMrs));
		newMs = Collections.unmodifiableList(new ArrayList<NodeId>(builder.newMs));
		newTps = Collections.unmodifiableList(new ArrayList<NodeId>(builder.newTps));
		newLppBackups = Collections.unmodifiableList(new ArrayList<NodeId>(builder.newLppBackups));
		targets = Collections.unmodifiableMap(new LinkedHashMap<NodeId, NodeId>(builder.targets));
		// Set here for every configuration; the Builder offers no way to change these values.
		workrateReportingPeriod = 1000;
		workrateReportingPeriodVariance = 100;
		
		// Backups are not part of this test, so a node can be both a backup and another kind.
		if (CollectionsUtils.hasOverlap(newLpps, newMrs, newMs, newTps)) {
			throw new IllegalArgumentException("The same node cannot be used for more than one type: "+toString());
		}
		// Only lpp and m nodes must have targets, but a null target anywhere fails, for example a
		// tp node mapped to null.
		if (!(targets.keySet().containsAll(newLpps) && targets.keySet().containsAll(newMs) && !targets.values().contains(null))) {
			throw new IllegalArgumentException("Not all LPPs/Mediators have a valid target: "+toString());
		}
	}

	@Override
	public String toString() {
		return newLpps.size()+"+"+newMrs.size()+"+"+newMs.size()+"+"+newTps.size()+
			"; lpp="+newLpps+
			"; mr="+newMrs+
			"; m="+newMs+
			"; tp="+newTps+
			"; targets="+targets;
	}
}
