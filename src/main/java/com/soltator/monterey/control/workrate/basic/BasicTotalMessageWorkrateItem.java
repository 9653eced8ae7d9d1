/*
 * Holds a node's received and sent message counts and bytes written for a reporting period. Its
 * rollable form is scaled and merged by weight when reports are aggregated, and a nested adjusted
 * wrapper adds recorded deltas to a stored item's counts. Unlike the capacity item, all three
 * values here are weighted in both scale and merge. The wrapper leaves its wrapped item untouched
 * and recomputes each count from its adjustment list on every getter call.
 */
package com.soltator.monterey.control.workrate.basic;

import com.soltator.monterey.control.workrate.api.WorkrateItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Monitor workrate information about node message counts
 * 
 * @see WorkrateItem
 */
public class BasicTotalMessageWorkrateItem extends BasicWorkrateItem implements TotalMessageWorkrateItem, WorkrateItem.WorkrateItemRollable, WorkrateItem.WorkrateItemToRollable {
	
	private static final long serialVersionUID = 3337017879512791069L;

	private double receivedMessageCount;
	private double sentMessageCount;
	private double bytesWritten;
	
	public BasicTotalMessageWorkrateItem() {
		// for serialisation
	}

	public BasicTotalMessageWorkrateItem(double receivedMessageCount, double sentMessageCount) {
		// Passes -1 for bytes written when no byte count is supplied. That -1 is then weighted in
		// merge and scale like any real value.
		this(receivedMessageCount, sentMessageCount, -1d);
	}
	
	public BasicTotalMessageWorkrateItem(double receivedMessageCount, double sentMessageCount, double bytesWritten) {
		// This fixed name is the report key, so a report holds at most one item of this kind.
		super("TotalMessageWorkrate");
		this.receivedMessageCount = receivedMessageCount;
		this.sentMessageCount = sentMessageCount;
		this.bytesWritten = bytesWritten;
	}

	@Override
	public double getReceivedMessageCount() {
		return this.receivedMessageCount;
	}

	@Override
	public double getSentMessageCount() {
		return this.sentMessageCount;
	}

	@Override
	public double getBytesWritten() {
		return this.bytesWritten;
	}

	@Override
	public void merge(WorkrateItem target, double weight) {
		TotalMessageWorkrateItem other = (TotalMessageWorkrateItem) target;
		
		this.receivedMessageCount = AdjustmentHelper.mergeDouble(getReceivedMessageCount(), weight, other.getReceivedMessageCount());
		this.sentMessageCount = AdjustmentHelper.mergeDouble(getSentMessageCount(), weight, other.getSentMessageCount());
		this.bytesWritten = AdjustmentHelper.mergeDouble(getBytesWritten(), weight, other.getBytesWritten());
	}

	@Override
	public void scale(double interval) {
		this.receivedMessageCount = AdjustmentHelper.mergeDouble(0, interval, getReceivedMessageCount());
		this.sentMessageCount = AdjustmentHelper.mergeDouble(0, interval, getSentMessageCount());
		this.bytesWritten = AdjustmentHelper.mergeDouble(0, interval, getBytesWritten());
	}

	@Override
	public WorkrateItemRollable createRollableCopy() {
		// Copies through the getters into a new item, which scale and merge can then change
		// without touching this one.
		return new BasicTotalMessageWorkrateItem(getReceivedMessageCount(), getSentMessageCount(), getBytesWritten());
	}

	@Override
	public String toString() {
		return (getClass().getSimpleName()+"["+getName()+"]  "+getSentMessageCount()+" messages sent, "+getReceivedMessageCount()+" messages received ");
	}
	
	public static class TotalMessageWorkrateItemAdjusted extends BasicWorkrateItem implements WorkrateItemAdjusted, TotalMessageWorkrateItem {
		private static final long serialVersionUID = -4943721640147601914L;
		
		private TotalMessageWorkrateItem nonAdjustedItem;
		private long nonAdjustedItemDuration;
		
		/** Holds double[]{delta duration, deltaReceivedMessages, deltaSentMessages, deltaBytesWritten}, in order of calculation */ 
		private final List<double[]> adjustments = new ArrayList<double[]>();
		
		public TotalMessageWorkrateItemAdjusted() {
		}
		
		public TotalMessageWorkrateItemAdjusted(TotalMessageWorkrateItem nonAdjustedItem, long nonAdjustedItemDuration) {
			// Reusing the wrapped item's name keeps this view under the same report key.
			super(nonAdjustedItem.getName());
			this.nonAdjustedItem = nonAdjustedItem;
			this.nonAdjustedItemDuration = nonAdjustedItemDuration;
		}
		@Override
		public double getReceivedMessageCount() {
			// Index 1 is the received delta; sent uses 2 and bytes written uses 3, matching the
			// order addAdjustment stores them in.
			return applyAdjustments(nonAdjustedItem.getReceivedMessageCount(), 1);
		}
		@Override
		public double getSentMessageCount() {
			return applyAdjustments(nonAdjustedItem.getSentMessageCount(), 2);
		}
		@Override
		public double getBytesWritten() {
			return applyAdjustments(nonAdjustedItem.getBytesWritten(), 3);
		}
		/**
		 * Appends one delta record; the getters sum every record in insertion order.
		 */
		public void addAdjustment(long deltaReportDuration, double deltaReceiptCount, double deltaSentCount, double deltaByteCount) {
			adjustments.add(new double[] {deltaReportDuration, deltaReceiptCount, deltaSentCount, deltaByteCount});
		}
		protected int applyAdjustments(int input, int index) {
			for (double[] adj : adjustments) {
				// TODO State jumps according to changing reports, so linear scaling will be unrepresentative
				input += AdjustmentHelper.adjust((int)adj[index], (long)adj[0], getNonAdjustedItemDuration()); 
			}
			return input;
		}
		protected double applyAdjustments(double input, int index) {
			// Each delta is scaled by wrapped duration / delta duration, and a zero duration adds
			// nothing. For example, 100 received with a delta of 20 over 250 and a wrapped
			// duration of 1000 gives 100 + 80 = 180.
			for (double[] adj : adjustments) {
				// TODO State jumps according to changing reports, so linear scaling will be unrepresentative
				input += AdjustmentHelper.adjust(adj[index], (long)adj[0], getNonAdjustedItemDuration()); 
			}
			return input;
		}
		@Override
		public TotalMessageWorkrateItem getNonAdjustedItem() {
			return this.nonAdjustedItem;
		}
		@Override
		public long getNonAdjustedItemDuration() {
			return nonAdjustedItemDuration;
		}
	}

}
