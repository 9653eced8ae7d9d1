package com.soltator.monterey.control.workrate.api;

import java.io.Serializable;

public interface WorkrateItem extends Serializable {

	/**
	 * E.g. generated reference, "fabric reference", "component reference", "nodes reference", "dataplane throughput",
	 * "controlplane throughput", or other name as known by the contributor.
	 */
	public String getName();

	public static class AdjustmentHelper {

		/**
		 * Linear adjustment of the given value according to the different durations
		 */
		public static double adjust(double preAdjustmentCount, long preAdjustmentDuration, long postAdjustmentDuration) {
			// Scales a count linearly by the ratio of the two durations. Returns 0 if either
			// duration is 0, so no division by zero occurs. E.g. adjust(30, 1000, 2000) = 60.0.
			return ((preAdjustmentDuration == 0 || postAdjustmentDuration == 0) ? 0 : (1.0 * preAdjustmentCount * postAdjustmentDuration / preAdjustmentDuration));
		}

		public static int adjustRound(int preAdjustmentCount, long preAdjustmentDuration, long postAdjustmentDuration) {
			// Same scaling as adjust, but the int cast truncates toward zero instead of rounding:
			// adjustRound(5, 2000, 1000) = 2, not 3.
			return (int) ((preAdjustmentDuration == 0 || postAdjustmentDuration == 0) ? 0 : (1.0 * preAdjustmentCount * postAdjustmentDuration / preAdjustmentDuration));
		}

		public static int mergeInt(int oldValue, double newValueWeight, int newValue) {
			// Weighted average: weight 0 keeps oldValue, weight 1 takes newValue. E.g.
			// mergeInt(10, 0.25, 20) = round(7.5 + 5) = 13.
			return (int) Math.round(((1 - newValueWeight) * oldValue) + newValueWeight * newValue);
		}

		public static long mergeLong(long oldValue, double newValueWeight, long newValue) {
			return Math.round(((1 - newValueWeight) * oldValue) + newValueWeight * newValue);
		}

		public static double mergeDouble(double oldValue, double newValueWeight, double newValue) {
			// With oldValue 0 this reduces to newValueWeight * newValue, which the scale()
			// implementations rely on to multiply a value by a weight.
			return (((1 - newValueWeight) * oldValue) + newValueWeight * newValue);
		}
	}

	/**
	 * Exists to support aggregation of workrate items into groupings.
	 * 
	 * @see WorkrateItemToRollable
	 */
	public static interface WorkrateItemRollable extends WorkrateItem {
		/**
		 * Adjust the values contained within this item, so that they are adjusted by the given weight. That weight will
		 * typically be the interval (the totalReportingPeriodDuration divided by the reportPeriodDuratio).
		 * 
		 * Values should be adjust so that they represent that value for the entire reportPeriodDuration if a report was
		 * only received for the totalReportingPeriodDuration.
		 */
		public void scale(double weight);

		/**
		 * Merge another workrate item of the same type. The values should be merged using average weighted by the given
		 * ratios of each.
		 */
		public void merge(WorkrateItem item, double reportPeriodDurationRatio);
	}

	/**
	 * Supports aggregation of workrate items into groupings. Those that wish to be considered for workrates need to
	 * have an instance of this interface.
	 */
	public static interface WorkrateItemToRollable extends WorkrateItem {
		/**
		 * Create an instance of the workrate-item in a version which is safe to manipulate. That is, will not be
		 * exposed to other thread and values can be adjusted.
		 */
		public WorkrateItemRollable createRollableCopy();
	}

	/**
	 * If needing to access the original unadjusted value (before the adjustments).
	 */
	public static interface WorkrateItemAdjusted extends WorkrateItem {

		/**
		 * The non-adjusted version of this item.
		 */
		public WorkrateItem getNonAdjustedItem();

		/**
		 * Duration of the non-adjusted item.
		 */
		public long getNonAdjustedItemDuration();
	}
}
