/*
 * Read-only description of a node rollout, made through the nested Builder. It holds per-type node
 * counts, a workrate reporting value, and either a target account-and-location id or an explicit
 * list of nodes to use. Builder setters overwrite earlier values, except nodesToUse, which
 * appends. build() passes the builder to the private constructor, which copies the fields and then
 * validates them, throwing IllegalArgumentException on a bad combination.
 */
package com.soltator.monterey.network.control.wipapi;

import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.node.api.NodeId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/** 
 * Configuration for rolling out nodes.
 * 
 * TODO express anti-affinity, to reduce chances of the nodes failing at same time
 */
public class NodesRolloutConfiguration {

	public static class Builder {
		private int lpps = 0;
		private int lppBackups = 0;
		private int mrs = 0;
		private int ms = 0;
		private int tps = 0;
		private long workrateReporting;
		private CloudProviderAccountAndLocationId accountAndLocationId;
		/**
		 * Public and mutable. The built configuration wraps this same list in an unmodifiable view
		 * rather than copying it, so nodes added after build() also show up there. Duplicates are
		 * kept.
		 */
		public final List<NodeId> nodesToUse = new ArrayList<NodeId>();
		
		public NodesRolloutConfiguration build() {
			return new NodesRolloutConfiguration(this);
		}
		
		/**
		 * Arguments are in the order LPP, MR, M, TP; the LPP backup count is left unchanged.
		 */
		public Builder shape(int lppVal, int mrsVal, int mVal, int tpVal) {
			lpps = lppVal;
			mrs = mrsVal;
			ms = mVal;
			tps = tpVal;
			return this;
		}
		
		public Builder lpps(int val) {
			lpps = val;
			return this;
		}
		
		public Builder mrs(int val) {
			mrs = val;
			return this;
		}
		
		public Builder ms(int val) {
			ms = val;
			return this;
		}
		
		public Builder tps(int val) {
			tps = val;
			return this;
		}
		
		public Builder lppBackups(int val) {
			lppBackups = val;
			return this;
		}
		
		public Builder ofType(Dmn1NodeType targetType, int val) {
			switch (targetType) {
				case LPP: lpps = val; break;
				case MR: mrs = val; break;
				case M: ms = val; break;
				case TP: tps = val; break;
				case LPP_BACKUP: lppBackups = val; break;
				// Reached for any node type not listed above.
				default: throw new IllegalArgumentException("Invalid rollout request: type="+targetType+"; count="+val);
			}
			return this;
		}
		
		public Builder workrateReporting(long val) {
			workrateReporting = val;
			return this;
		}
		
		public Builder nodesToUse(NodeId val) {
			nodesToUse.add(val);
			return this;
		}
		
		public Builder nodesToUse(Collection<NodeId> val) {
			nodesToUse.addAll(val);
			return this;
		}
		
		public Builder accountAndLocationId(CloudProviderAccountAndLocationId val) {
			this.accountAndLocationId = val;
			return this;
		}
		
		/**
		 * Converts through LocationUtils, taking the account from the location's metadata. This
		 * and accountAndLocationId() set the same field, so the last call wins.
		 */
		public Builder location(MontereyActiveLocation val) {
			this.accountAndLocationId = LocationUtils.toAccountAndLocationId(val);
			return this;
		}
	}
	
	public final int lpps;
	public final int lppBackups;
	public final int mrs;
	public final int ms;
	public final int tps;
	
	public final long workrateReporting;
	
	public final CloudProviderAccountAndLocationId accountAndLocationId;
	
	public final List<NodeId> nodesToUse;
	
	private NodesRolloutConfiguration(Builder builder) {
		this.lpps = builder.lpps;
		this.lppBackups = builder.lppBackups;
		this.mrs = builder.mrs;
		this.ms = builder.ms;
		this.tps = builder.tps;
		this.workrateReporting = builder.workrateReporting;
		this.accountAndLocationId = builder.accountAndLocationId;
		this.nodesToUse = Collections.unmodifiableList(builder.nodesToUse);
		
		// Checks run after every field is assigned, so toString in the messages shows the real
		// values. A location and explicit nodes are mutually exclusive. Without a location, the
		// five counts together must not exceed the node list size; for example, shape(1,1,1,1)
		// plus one LPP backup needs 5 nodes, so 4 nodes throws. With a location, the counts are
		// not checked.
		if (accountAndLocationId != null && nodesToUse.size() > 0) {
			throw new IllegalArgumentException("Must not specify location and nodes-to-use: "+toString());
		}
		if (accountAndLocationId == null && lpps + lppBackups + mrs + ms + tps > nodesToUse.size()) {
			throw new IllegalArgumentException("Insufficient nodes specified for rollout: "+toString());
		}
	}
	
	@Override
	public String toString() {
		// The shape part lists counts in shape() argument order: LPP+MR+M+TP.
		return "shape="+lpps+"+"+mrs+"+"+ms+"+"+tps+"; lppBackups="+lppBackups+"; location="+accountAndLocationId+"; nodes="+nodesToUse;
	}
}
