/*
 * Pairs one node's machine load data with the node it came from and the time the report was
 * received. The receipt time stays -1 until setReportReceiptTime is called.
 */
package com.soltator.monterey.control.workrate.basic;

import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.proc.MachineLoadData;

import java.io.Serializable;

/**
 * Machine load data reported by a node.
 */
public class MachineLoadReport implements Serializable {

	private static final long serialVersionUID = 3924922910171231332L;

	private NodeId sourceNodeAddress;
	private MachineLoadData loadData;
	private long reportReceiptTime = -1;
	
	/**
	 * Leaves both fields null.
	 */
	public MachineLoadReport() {
	}
	
	public MachineLoadReport(NodeId sourceNodeAddress, MachineLoadData loadData) {
		this.sourceNodeAddress = sourceNodeAddress;
		this.loadData = loadData;
	}
	
	public NodeId getSourceNodeAddress() {
		return sourceNodeAddress;
	}
	
	public MachineLoadData getLoadData() {
		return loadData;
	}
	
	public void setReportReceiptTime(long currentTimeMillis) {
		this.reportReceiptTime = currentTimeMillis;
	}
	
	public long getReportReceiptTime() {
		return reportReceiptTime;
	}
	
	@Override
	public String toString() {
		return "Machine load report for "+getSourceNodeAddress().toString()+"\n"+getLoadData().toString();
	}
}
