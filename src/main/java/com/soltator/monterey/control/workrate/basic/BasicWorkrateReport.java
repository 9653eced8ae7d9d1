/*
 * Collects the workrate items one node produced for one period, keyed by item name so each name
 * holds at most one item. It also carries when the report was made, how long a period it covers
 * and which node sent it. The receipt time stays -1 until the receiving side sets it.
 */
package com.soltator.monterey.control.workrate.basic;

import com.soltator.monterey.control.workrate.api.WorkrateItem;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.TimeUtils;
import com.soltator.util.annotation.NonNull;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Standard implementation of {@link WorkrateReport}.
 */
public class BasicWorkrateReport implements WorkrateReport {

	private static final long serialVersionUID = 1469455897470709988L;
	
	private final long reportTime;
	private final long reportingPeriodDuration;
	private final NodeId sourceNodeAddress;
	/**
	 * Insertion order is kept for iteration and toString. Re-adding a name replaces the item but
	 * keeps its original position.
	 */
	private final Map<String, WorkrateItem> items = new LinkedHashMap<String,WorkrateItem>();
	private long reportReceiptTime = -1;
	
	public BasicWorkrateReport(long reportTime, long reportingPeriodDuration, @NonNull NodeId sourceNodeAddress) {
		this.reportTime = reportTime;
		this.reportingPeriodDuration = reportingPeriodDuration;
		this.sourceNodeAddress = sourceNodeAddress;
	}
	
	@Override
	public void addItem(@NonNull WorkrateItem val) {
		// An item with the same name as an earlier one silently replaces it.
		items.put(val.getName(), val);
	}
	
	@Override
	public void addItems(@NonNull Collection<? extends WorkrateItem> vals) {
		for (WorkrateItem item : vals) {
			items.put(item.getName(), item);
		}
	}
	
	@Override
	public long getReportTime() {
		return reportTime;
	}
	
	@Override
	public long getReportPeriodDuration() {
		return reportingPeriodDuration;
	}
	
	@Override
	public NodeId getSourceNodeAddress() {
		return sourceNodeAddress;
	}
	
	@Override
	public Collection<WorkrateItem> getWorkrateItems() {
		// A read-only view backed by the map, so items added later still show up through it.
		return Collections.unmodifiableCollection(items.values());
	}
	
	@Override @NonNull
	public Iterator<WorkrateItem> iterator() {
		return items.values().iterator();
	}
	
	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer(getClass().getSimpleName());
		// The identity hash tells apart report instances that share a source and time in log
		// output.
		buf.append("["+System.identityHashCode(this)+"]");
		buf.append(" from ").append(sourceNodeAddress);
		buf.append(" at ").append(TimeUtils.makeDateString(reportTime));
		buf.append(" for ").append(TimeUtils.makeTimeString(reportingPeriodDuration));
		for (WorkrateItem item : items.values()) {
			buf.append("\n").append("    ").append(item);
		}
		return buf.toString();
	}
	
	@Override
	public WorkrateItem getWorkrateItem(String name) {
		// Returns null when no item with that name was added.
		return items.get(name);
	}

	public void setReportReceiptTime(long currentTimeMillis) {
		this.reportReceiptTime = currentTimeMillis;
	}
	
	@Override
	public long getReportReceiptTime() {
		return reportReceiptTime;
	}
	
}
