package com.soltator.monterey.control.stats;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.control.workrate.basic.MachineLoadReport;
import com.soltator.util.annotation.NonNull;
import com.soltator.util.annotation.Nullable;

/**
 * Per-node snapshot. The record is never null; load and workrate stay null until the node has
 * reported.
 */
public interface NodeActivityModel {
	@NonNull
	NodeRecord getNodeRecord();
	
	/** Node load, including machine and workrate info, if known about this node (according to the particular view required) */
	@Nullable("if no data available")
	MachineLoadReport getMachineLoad();
	@Nullable("if no data available")
	WorkrateReport getNodeWorkrate();
}
