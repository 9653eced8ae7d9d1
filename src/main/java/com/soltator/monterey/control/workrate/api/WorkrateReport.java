package com.soltator.monterey.control.workrate.api;

import com.soltator.monterey.node.api.NodeId;

import java.io.Serializable;
import java.util.Collection;

/**
 * A node's items for one reporting period, looked up by each item's getName().
 */
public interface WorkrateReport extends Serializable, Iterable<WorkrateItem> {

	public long getReportTime();

	public long getReportReceiptTime();
	
	/** 
	 * Duration over which this workrate report was calculated.
	 */
	public long getReportPeriodDuration();
	
	/**
	 * Address of the node from which the report came from.
	 */
	public NodeId getSourceNodeAddress();
	
	public void addItem(WorkrateItem val);
	
	public void addItems(Collection<? extends WorkrateItem> vals);

	/**
	 * Returns the item whose getName() matches, so at most one item per name is retrievable.
	 */
	public WorkrateItem getWorkrateItem(String name);
	
	public Collection<WorkrateItem> getWorkrateItems();
}
