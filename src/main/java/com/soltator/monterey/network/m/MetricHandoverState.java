/*
 * Serializable snapshot of metric string properties, passed from one holder to the next when state
 * is handed over.
 */
package com.soltator.monterey.network.m;

import com.soltator.util.collections.CollectionsUtils;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;

public class MetricHandoverState implements Serializable {

	private static final long serialVersionUID = -2552171867727746456L;

	/** no metric state to handover */
	public static final MetricHandoverState EMPTY = new MetricHandoverState(Collections.<String, String>emptyMap());
	
	private Map<String,String> props;
	
	public MetricHandoverState(Map<String,String> props) {
		// The map is copied into an unmodifiable copy, so later changes to the caller's map do not
		// alter this state.
		this.props = CollectionsUtils.unmodifiableCopy(props);
	}
	
	public Map<String,String> getProperties() {
		return props;
	}
}
