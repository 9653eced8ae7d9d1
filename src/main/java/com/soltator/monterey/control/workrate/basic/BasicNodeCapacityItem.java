/*
 * Holds one node's capacity snapshot: three incoming queue lengths and two idle times. It offers a
 * rollable form that callers scale and merge when aggregating reports, and a nested adjusted
 * wrapper that projects queue lengths from a stored item. The copy returned by createRollableCopy
 * is the instance that scale and merge mutate. Queue lengths are never weighted by those calls;
 * merge only replaces them. The wrapper never changes its wrapped item; it records deltas through
 * addAdjustment and reapplies them on every queue-length getter call.
 */
package com.soltator.monterey.control.workrate.basic;

import com.soltator.monterey.control.workrate.api.WorkrateItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Monitor workrate information about node level capacity.
 * 
 * @see WorkrateItem
 */
public class BasicNodeCapacityItem extends BasicWorkrateItem implements NodeCapacityItem, WorkrateItem.WorkrateItemRollable, WorkrateItem.WorkrateItemToRollable {
	private static final long serialVersionUID = -369657989168987391L;
	
	private int incomingControlQueue;
	private int incomingDataplaneQueue;
	private int incomingReplicationQueue;
	private double mainMessageIdleTime;
	private double replicationMessageIdletime;
	
	/**
	 * Leaves the name null; only the field-setting constructor gives the item its name.
	 */
	public BasicNodeCapacityItem() {
		// for serialisation
	}

	public BasicNodeCapacityItem(int incomingControlQueue, int incomingDataplaneQueue, int incomingReplicationQueue, double mainMessageIdleTime, double replicationMessageIdletime) {
		// Reports store items by getName, so every instance built here shares this key and
		// replaces any earlier capacity item in the same report.
		super("NodeCapacityItem");
		this.incomingControlQueue = incomingControlQueue;
		this.incomingDataplaneQueue = incomingDataplaneQueue;
		this.incomingReplicationQueue = incomingReplicationQueue;
		this.mainMessageIdleTime = mainMessageIdleTime;
		this.replicationMessageIdletime = replicationMessageIdletime;
	}

	@Override
	public int getIncomingControlQueueLength() {
		return incomingControlQueue;
	}

	@Override
	public int getIncomingDataplaneQueueLength() {
		return incomingDataplaneQueue;
	}

	@Override
	public int getIncomingReplicationQueueLength() {
		return incomingReplicationQueue;
	}
	
	@Override
	public int getAggregatedQueueLength() {
		// Plain sum of the three queues, with no weighting between them.
		return incomingControlQueue + incomingDataplaneQueue + incomingReplicationQueue;
	}

	@Override
	public double getMainMessageIdleTime() {
		return mainMessageIdleTime;
	}
	
	@Override
	public double getReplicationIdleTime() {
		return replicationMessageIdletime;
	}
	
	@Override
	public double getNormalisedProcessingTime(double duration) {
		double mainProcessingTime = duration - mainMessageIdleTime;
		double replicationProcessingTime = duration - replicationMessageIdletime;
		return (mainProcessingTime > replicationProcessingTime ? mainProcessingTime : replicationProcessingTime) / duration;
	}

	@Override
	public void merge(WorkrateItem target, double targetWeight) {
		NodeCapacityItem other = (NodeCapacityItem) target;
		
		// The queue lengths take the other item's values outright; the weight is not applied to
		// them.
		this.incomingControlQueue = other.getIncomingControlQueueLength();
		this.incomingDataplaneQueue = other.getIncomingDataplaneQueueLength();
		this.incomingReplicationQueue = other.getIncomingReplicationQueueLength();
		this.mainMessageIdleTime = AdjustmentHelper.mergeDouble(getMainMessageIdleTime(), targetWeight, other.getMainMessageIdleTime());
		this.replicationMessageIdletime = AdjustmentHelper.mergeDouble(getReplicationIdleTime(), targetWeight, other.getReplicationIdleTime());

		// The queue-lengths are instantaneous values, so no formula for how to scale
	}

	@Override
	public void scale(double weight) {
		// The queue lengths are instantaneous values, so we leave them as they are.
		this.mainMessageIdleTime = AdjustmentHelper.mergeDouble(0, weight, getMainMessageIdleTime());
		this.replicationMessageIdletime = AdjustmentHelper.mergeDouble(0, weight, getReplicationIdleTime());
	}

	@Override
	public WorkrateItemRollable createRollableCopy() {
		// Built from the getters, so the new item does not share any mutable state with this one.
		return new BasicNodeCapacityItem(getIncomingControlQueueLength(), getIncomingDataplaneQueueLength(), getIncomingReplicationQueueLength(), getMainMessageIdleTime(), getReplicationIdleTime());
	}

	@Override
	public String toString() {
		return (getClass().getSimpleName()+"["+getName()+"]  "+getIncomingControlQueueLength()+" control messages queued, "+getIncomingDataplaneQueueLength()+" dataplane messages queued, "+getIncomingReplicationQueueLength()+" replication messages queued, "+getMainMessageIdleTime()+" main message idle time, "+getReplicationIdleTime()+" replication idle time ");
	}
	
	/**
	 * Read-only view over another capacity item whose queue lengths are shifted by recorded
	 * deltas. Idle and processing times are passed through unchanged.
	 */
	public static class BasicNodeCapacityItemAdjusted extends BasicWorkrateItem implements WorkrateItemAdjusted, NodeCapacityItem {
		
		private static final long serialVersionUID = -4943721640147601914L;
		private NodeCapacityItem nonAdjustedItem;
		private long nonAdjustedItemDuration;
		
		/** Holds double[]{delta duration, deltaControlQueue, deltaDataplaneQueue, deltaReplicationQueue}, in order of calculation */ 
		private final List<double[]> adjustments = new ArrayList<double[]>();
		
		public BasicNodeCapacityItemAdjusted() {
		}
		
		public BasicNodeCapacityItemAdjusted(NodeCapacityItem nonAdjustedItem, long nonAdjustedItemDuration) {
			// Taking the wrapped item's name keeps this view under the same report key as the item
			// it adjusts.
			super(nonAdjustedItem.getName());
			this.nonAdjustedItem = nonAdjustedItem;
			this.nonAdjustedItemDuration = nonAdjustedItemDuration;
		}
		@Override
		public int getIncomingControlQueueLength() {
			// Index 1 selects the control-queue delta from each adjustment array; dataplane uses 2
			// and replication uses 3.
			return applyAdjustments(nonAdjustedItem.getIncomingControlQueueLength(), 1);
		}
		@Override
		public int getIncomingDataplaneQueueLength() {
			return applyAdjustments(nonAdjustedItem.getIncomingDataplaneQueueLength(), 2);
		}
		@Override
		public int getIncomingReplicationQueueLength() {
			return applyAdjustments(nonAdjustedItem.getIncomingReplicationQueueLength(), 3);
		}
		@Override
		public int getAggregatedQueueLength() {
			return getIncomingControlQueueLength() + getIncomingDataplaneQueueLength() + getIncomingReplicationQueueLength();
		}
		@Override
		public double getMainMessageIdleTime() {
			// Idle times and the processing time below are not adjusted; only the queue lengths
			// are.
			return nonAdjustedItem.getMainMessageIdleTime();
		}
		@Override
		public double getReplicationIdleTime() {
			return nonAdjustedItem.getReplicationIdleTime();
		}
		@Override
		public double getNormalisedProcessingTime(double duration) {
			return nonAdjustedItem.getNormalisedProcessingTime(duration);
		}
		/**
		 * Each call appends one array, and every getter adds all of them in order. Zero calls
		 * leaves the getters returning the wrapped values.
		 */
		public void addAdjustment(long deltaReportDuration, int deltaControlQueue, int deltaDataplaneQueue, int deltaReplicationQueue) {
			adjustments.add(new double[] {deltaReportDuration, deltaControlQueue, deltaDataplaneQueue, deltaReplicationQueue});
		}
		protected int applyAdjustments(int input, int index) {
			// Each delta is rescaled by wrapped duration / delta duration. A zero in either
			// duration adds nothing. For example, input 10, delta 3 over 2000 and a wrapped
			// duration of 1000 add 1.5, and the int compound assignment truncates the result to
			// 11.
			for (double[] adj : adjustments) {
				// TODO State jumps according to changing reports, so linear scaling will be unrepresentative
				input += AdjustmentHelper.adjust((int)adj[index], (long)adj[0], getNonAdjustedItemDuration()); 
			}
			return input;
		}
		protected double applyAdjustments(double input, int index) {
			// Same rescaling as the int overload, but the fractional part is kept.
			for (double[] adj : adjustments) {
				// TODO State jumps according to changing reports, so linear scaling will be unrepresentative
				input += AdjustmentHelper.adjust(adj[index], (long)adj[0], getNonAdjustedItemDuration()); 
			}
			return input;
		}
		
		@Override
		public NodeCapacityItem getNonAdjustedItem() {
			return nonAdjustedItem;
		}
		
		@Override
		public long getNonAdjustedItemDuration() {
			return nonAdjustedItemDuration;
		}
	}

}
