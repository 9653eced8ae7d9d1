/*
 * Defines the request, response and broadcast counts shared by mediation workrate items, and the
 * four concrete items built on them. Plain items hold fixed counts and can produce rollable copies
 * of themselves. Adjusted items wrap a non-adjusted item. The segment variant rescales the wrapped
 * counts once, in its constructor. The mediator-total variant recomputes its counts on every
 * getter call from the wrapped item plus a list of registered deltas. merge and scale overwrite
 * the three stored fields, and toString prints them directly.
 */
package com.soltator.monterey.network.m;

import com.soltator.monterey.control.workrate.api.WorkrateItem;
import com.soltator.monterey.control.workrate.basic.BasicWorkrateItem;
import com.soltator.monterey.network.basic.DmnLoggers;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

public abstract class AbstractMediationWorkrateItem extends BasicWorkrateItem implements MediationWorkrateItem {

	private static final long serialVersionUID = -1609028933339252637L;

	/**
	 * Segment item whose workrate name is derived from the segment name. The raw segment name is
	 * also kept in a field, so getSegmentName never has to parse the name back out.
	 */
	public static class BasicSegmentWorkrateItem extends AbstractMediationWorkrateItem implements SegmentWorkrateItem, WorkrateItemRollable, WorkrateItemToRollable {
		private static final long serialVersionUID = -6296730031521777008L;
		private String segment;
		public BasicSegmentWorkrateItem() {}
		public BasicSegmentWorkrateItem(String segmentName, double receivedMessageCount, double sentResponseCount, double sentBroadcastCount) {
			// For example, segment "orders" gives the name "SegmentMediationWorkrate:orders".
			super(MediationWorkrateItemNames.nameForSegment(segmentName), receivedMessageCount, sentResponseCount, sentBroadcastCount);
			this.segment = segmentName;
		}
		@Override
		public String getSegmentName() {
			return segment;
		}
		@Override
		public WorkrateItemRollable createRollableCopy() {
			// The copy takes its counts from the getters at the moment of the call, and its name
			// is rebuilt from the stored segment. Later merge or scale calls on either object do
			// not affect the other.
			return new BasicSegmentWorkrateItem(segment, getReceivedRequestCount(), getSentResponseCount(), getSentBroadcastCount());
		}
	}
	/**
	 * The numbers in this class are adjusted from the duration of the non-adjusted item to the given adjusted duration.
	 */
	public static class SegmentWorkrateItemAdjusted extends AbstractMediationWorkrateItem implements SegmentWorkrateItem, WorkrateItemAdjusted {
		private static final long serialVersionUID = 1L;
		private SegmentWorkrateItem nonAdjustedItem;
		private long nonAdjustedItemDuration;
		public SegmentWorkrateItemAdjusted() {}
		/**
		 * Each of the three counts is passed through AdjustmentHelper.adjust with the same pair of
		 * durations. The adjusted duration itself is not stored; only the wrapped item and its
		 * duration are kept.
		 */
		public SegmentWorkrateItemAdjusted(SegmentWorkrateItem nonAdjustedItem, long nonAdjustedItemDuration, long adjustedItemDuration) {
			super(MediationWorkrateItemNames.nameForSegment(nonAdjustedItem.getSegmentName()), 
					WorkrateItem.AdjustmentHelper.adjust(nonAdjustedItem.getReceivedRequestCount(), nonAdjustedItemDuration, adjustedItemDuration), 
					WorkrateItem.AdjustmentHelper.adjust(nonAdjustedItem.getSentResponseCount(), nonAdjustedItemDuration, adjustedItemDuration), 
					WorkrateItem.AdjustmentHelper.adjust(nonAdjustedItem.getSentBroadcastCount(), nonAdjustedItemDuration, adjustedItemDuration));
			this.nonAdjustedItem = nonAdjustedItem;
			this.nonAdjustedItemDuration = nonAdjustedItemDuration;
		}
		@Override
		public SegmentWorkrateItem  getNonAdjustedItem() {
			return nonAdjustedItem;
		}
		@Override
		public long getNonAdjustedItemDuration() {
			return nonAdjustedItemDuration;
		}
		@Override
		public String getSegmentName() {
			// The name is read from the wrapped item, so this needs an item that was set by the
			// three-argument constructor.
			return nonAdjustedItem.getSegmentName();
		}
	}
	
	/**
	 * NAME has the same literal value as MediatorTotalWorkrateItem.NAME, so plain and adjusted
	 * totals share one workrate name.
	 */
	public static class BasicMediatorTotalWorkrateItem extends AbstractMediationWorkrateItem implements MediatorTotalWorkrateItem, WorkrateItemRollable, WorkrateItemToRollable {
		private static final long serialVersionUID = -6296730031521777008L;
		public static final String NAME = "MediatorTotalWorkrate";
		public BasicMediatorTotalWorkrateItem() {
			super(NAME);
		}
		public BasicMediatorTotalWorkrateItem(double receivedMessageCount, double sentResponseCount, double sentBroadcastCount) {
			super(NAME, receivedMessageCount, sentResponseCount, sentBroadcastCount);
		}
		@Override
		public WorkrateItemRollable createRollableCopy() {
			// The copy takes the counts as the getters return them at the moment of the call.
			return new BasicMediatorTotalWorkrateItem(getReceivedRequestCount(), getSentResponseCount(), getSentBroadcastCount());
		}
	}

	/**
	 * The numbers in this class are {@link #applyAdjustments(double, int) adjusted} by the deltas
	 * registered through {@link #addAdjustment(long, double, double, double)}.
	 */
	public static class MediatorTotalWorkrateItemAdjusted extends AbstractMediationWorkrateItem implements MediatorTotalWorkrateItem, WorkrateItemAdjusted {
		private static final long serialVersionUID = 1L;
		private MediatorTotalWorkrateItem nonAdjustedItem;
		private long nonAdjustedItemDuration;

		public MediatorTotalWorkrateItemAdjusted() {}

		/**
		 * The superclass fields are seeded from the wrapped item's counts. The getters below are
		 * overridden and do not read those fields, though toString still prints them.
		 */
		public MediatorTotalWorkrateItemAdjusted(MediatorTotalWorkrateItem nonAdjustedItem, long nonAdjustedItemDuration) {
			super(MediatorTotalWorkrateItem.NAME, 
					nonAdjustedItem.getReceivedRequestCount(), 
					nonAdjustedItem.getSentResponseCount(), 
					nonAdjustedItem.getSentBroadcastCount());
			this.nonAdjustedItem = nonAdjustedItem;
			this.nonAdjustedItemDuration = nonAdjustedItemDuration;
		}

		@Override
		public MediatorTotalWorkrateItem getNonAdjustedItem() {
			return nonAdjustedItem;
		}
		@Override
		public long getNonAdjustedItemDuration() {
			return nonAdjustedItemDuration;
		}

		/**
		 * The duration is stored as a double in slot 0 so that one array can hold the duration and
		 * the three deltas. It is cast back to long in applyAdjustments.
		 */
		public void addAdjustment(long deltaDuration, double deltaRequestCount, double deltaSentResponseCount, double deltaSentBroadcastCount) {
			adjustments.add(new double[] { (double)deltaDuration, deltaRequestCount, deltaSentResponseCount, deltaSentBroadcastCount });
		}

		// each entry is laid out as in addAdjustment(long, double, double, double)
		List<double[]> adjustments = new ArrayList<double[]>();

		// index selects the delta in each adjustment: 1 requests, 2 responses, 3 broadcasts
		protected double applyAdjustments(double input, int index) {
			// Entries are applied in the order they were added. With no adjustments the input is
			// returned unchanged.
			for (double[] adj: adjustments) {
				// Each delta is rescaled from the duration it was measured over to the
				// non-adjusted item's duration before it is added to the running total.
				input += WorkrateItem.AdjustmentHelper.adjust(adj[index], (long) adj[0], getNonAdjustedItemDuration());
				// The log message always shows the request count and the request delta (slot 1),
				// whatever index is being adjusted.
				if (DmnLoggers.TRANSITIONS_AT_CONTROL.isLoggable(Level.FINEST)) {
					DmnLoggers.TRANSITIONS_AT_CONTROL.finest("applying adjustments to M workrate, total "
							+nonAdjustedItem.getReceivedRequestCount()+"/"+getNonAdjustedItemDuration()
							+" delta "+adj[1]+"/"+adj[0]
							+", result "+input+"/"+getNonAdjustedItemDuration()
					);
				}
			}
			return input;
		}

		/**
		 * Each call recomputes the value from the wrapped item and the full adjustment list;
		 * nothing is cached.
		 */
		@Override
		public double getReceivedRequestCount() {
			return applyAdjustments(nonAdjustedItem.getReceivedRequestCount(), 1);
		}

		@Override
		public double getSentResponseCount() {
			return applyAdjustments(nonAdjustedItem.getSentResponseCount(), 2);
		}

		@Override
		public double getSentBroadcastCount() {
			return applyAdjustments(nonAdjustedItem.getSentBroadcastCount(), 3);
		}
	}

	/**
	 * These fields back the base getters; subclasses that override the getters can ignore them.
	 */
	private double receivedRequestCount;
	private double sentResponseCount;
	private double sentBroadcastCount;
	
	protected AbstractMediationWorkrateItem() {}
	protected AbstractMediationWorkrateItem(String name) {
		super(name);
	}
	protected AbstractMediationWorkrateItem(String name, double receivedMessageCount, double sentResponseCount, double sentBroadcastCount) {
		super(name);
		this.receivedRequestCount = receivedMessageCount;
		this.sentResponseCount = sentResponseCount;
		this.sentBroadcastCount = sentBroadcastCount;
	}
	
	@Override
	public double getReceivedRequestCount() {
		return receivedRequestCount;
	}
	@Override
	public double getSentResponseCount() {
		return sentResponseCount;
	}
	@Override
	public double getSentBroadcastCount() {
		return sentBroadcastCount;
	}

	/**
	 * The target must be a MediationWorkrateItem, or the cast throws ClassCastException. Current
	 * values are read through the getters, so an overriding subclass feeds its computed counts
	 * into AdjustmentHelper.mergeDouble, and each result overwrites the stored field.
	 */
	public void merge(WorkrateItem target, double targetWeight) {
		MediationWorkrateItem mt = (MediationWorkrateItem)target;
		receivedRequestCount = WorkrateItem.AdjustmentHelper.mergeDouble(getReceivedRequestCount(), targetWeight, mt.getReceivedRequestCount());
		sentResponseCount = WorkrateItem.AdjustmentHelper.mergeDouble(getSentResponseCount(), targetWeight, mt.getSentResponseCount());
		sentBroadcastCount = WorkrateItem.AdjustmentHelper.mergeDouble(getSentBroadcastCount(), targetWeight, mt.getSentBroadcastCount());
	}
	
	/**
	 * Each count is passed to mergeDouble with 0 as the first value and weight as the weight, and
	 * the result replaces the stored field.
	 */
	public void scale(double weight) {
		receivedRequestCount = WorkrateItem.AdjustmentHelper.mergeDouble(0, weight, getReceivedRequestCount());
		sentResponseCount = WorkrateItem.AdjustmentHelper.mergeDouble(0, weight, getSentResponseCount());
		sentBroadcastCount = WorkrateItem.AdjustmentHelper.mergeDouble(0, weight, getSentBroadcastCount());
	}
	
	@Override
	public String toString() {
		// The stored fields are printed, not the getter results.
		StringBuffer buf = new StringBuffer(getClass().getSimpleName()).append("[").append(getName()).append("] ");
		buf.append(receivedRequestCount).append(" requests received, ");
		buf.append(sentResponseCount).append(" responses sent, ");
		buf.append(sentBroadcastCount).append(" broadcasts sent");
		return buf.toString();
	}

}
