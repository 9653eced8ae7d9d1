package com.soltator.monterey.control.stats;

import com.soltator.monterey.control.api.NodeRecord;

/**
 * For describing the overall behaviour of a set of nodes including:
 * <ol>
 *   <li>recent actual</li>
 *   <li>aggregate over area of interest</li>
 *   <li>predicted behaviour (e.g. if one more node added)</li>
 * </ol>
 */
public interface NodeActivityModelSet {
	/**
	 * One node's activity seen three ways: last known, rolled up over the recent period, and
	 * predicted.
	 */
	NodeRecord getNodeRecord();
	
	/**
	 * Most recent values as reported, without rolling up.
	 */
	NodeActivityModel activityLastKnown();
	
	/** Summary of activity over the "recent period", intended for more concrete use */
	NodeActivityModel activityRolledUp();
	
	/** Like {@link #activityLastKnown()} but if we inserted another node here; intended for making decisions (e.g. a pod-like activity model will predict how the others change if we perhaps insert one spare) */
	NodeActivityModel activityPredicted();
	
}
