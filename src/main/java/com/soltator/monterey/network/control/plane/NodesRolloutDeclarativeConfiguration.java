/*
 * Describes a planned rollout as node counts per cloud account and location, with one map per node
 * kind. Builder setters put or putAll into insertion-ordered maps, so a repeated location
 * overwrites its earlier count instead of adding to it. build copies each map into an unmodifiable
 * map, so builder changes made after build do not affect configurations already built, and the
 * builder can be reused.
 */
package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Definition of a new network.
 */
public class NodesRolloutDeclarativeConfiguration {

	/**
	 * Each map gives how many nodes of that kind to create at each location; iteration follows the
	 * order in which locations were first added.
	 */
	public final Map<CloudProviderAccountAndLocationId, Integer> newLpps;
	public final Map<CloudProviderAccountAndLocationId, Integer> newLppBackups;
	public final Map<CloudProviderAccountAndLocationId, Integer> newMrs;
	public final Map<CloudProviderAccountAndLocationId, Integer> newMs;
	public final Map<CloudProviderAccountAndLocationId, Integer> newTps;
	
	public static class Builder {

		private final Map<CloudProviderAccountAndLocationId, Integer> newLpps = new LinkedHashMap<CloudProviderAccountAndLocationId, Integer>();
		private final Map<CloudProviderAccountAndLocationId, Integer> newLppBackups = new LinkedHashMap<CloudProviderAccountAndLocationId, Integer>();
		private final Map<CloudProviderAccountAndLocationId, Integer> newMrs = new LinkedHashMap<CloudProviderAccountAndLocationId, Integer>();
		private final Map<CloudProviderAccountAndLocationId, Integer> newMs = new LinkedHashMap<CloudProviderAccountAndLocationId, Integer>();
		private final Map<CloudProviderAccountAndLocationId, Integer> newTps = new LinkedHashMap<CloudProviderAccountAndLocationId, Integer>();
		
		public Builder() {
		}
		
		public NodesRolloutDeclarativeConfiguration build() {
			return new NodesRolloutDeclarativeConfiguration(this);
		}
		
		public Builder lppBackups(CloudProviderAccountAndLocationId loc, int num) {
			newLppBackups.put(loc, num);
			return this;
		}
		
		public Builder lpps(CloudProviderAccountAndLocationId loc, int num) {
			newLpps.put(loc, num);
			return this;
		}
	
		public Builder mrs(CloudProviderAccountAndLocationId loc, int num) {
			newMrs.put(loc, num);
			return this;
		}
	
		public Builder ms(CloudProviderAccountAndLocationId loc, int num) {
			newMs.put(loc, num);
			return this;
		}

		public Builder tps(CloudProviderAccountAndLocationId loc, int num) {
			newTps.put(loc, num);
			return this;
		}

		/**
		 * putAll overwrites counts for locations already present: lpps(a, 2) followed by
		 * lpps({a=5}) leaves 5.
		 */
		public Builder lpps(Map<CloudProviderAccountAndLocationId, Integer> num) {
			newLpps.putAll(num);
			return this;
		}
	
		public Builder mrs(Map<CloudProviderAccountAndLocationId, Integer> num) {
			newMrs.putAll(num);
			return this;
		}
	
		public Builder ms(Map<CloudProviderAccountAndLocationId, Integer> num) {
			newMs.putAll(num);
			return this;
		}

		public Builder tps(Map<CloudProviderAccountAndLocationId, Integer> num) {
			newTps.putAll(num);
			return this;
		}
	}

	/**
	 * Counts are copied as given, with no range check, so zero or negative numbers pass through
	 * unchanged.
	 */
	private NodesRolloutDeclarativeConfiguration(Builder builder) {
		newLpps = Collections.unmodifiableMap(new LinkedHashMap<CloudProviderAccountAndLocationId, Integer>(builder.newLpps));
		newLppBackups = Collections.unmodifiableMap(new LinkedHashMap<CloudProviderAccountAndLocationId, Integer>(builder.newLppBackups));
		newMrs = Collections.unmodifiableMap(new LinkedHashMap<CloudProviderAccountAndLocationId, Integer>(builder.newMrs));
		newMs = Collections.unmodifiableMap(new LinkedHashMap<CloudProviderAccountAndLocationId, Integer>(builder.newMs));
		newTps = Collections.unmodifiableMap(new LinkedHashMap<CloudProviderAccountAndLocationId, Integer>(builder.newTps));
	}

	@Override
	public String toString() {
		// The leading figures count locations rather than nodes, in the order lpp+mr+m+tp; backups
		// do not appear in this string.
		return newLpps.size()+"+"+newMrs.size()+"+"+newMs.size()+"+"+newTps.size()+
			"; lpp="+newLpps+
			"; mr="+newMrs+
			"; m="+newMs+
			"; tp="+newTps;
	}
}
