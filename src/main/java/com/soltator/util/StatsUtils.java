/*
 * Summarises doubles as count, min, max, mean, sample standard deviation, percentiles and a tail
 * average. It also groups the values into a frequency distribution whose buckets run between
 * adjacent powers of two. getSummary works on raw values and sorts the caller's array in place.
 * getAggregatedSummary merges existing summaries' buckets and estimates percentiles as bucket
 * means. Buckets stay ordered by lower bound, which the percentile walk depends on.
 */
package com.soltator.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

public class StatsUtils {
	
	private static final Logger LOG = Loggers.getLogger(StatsUtils.class);
	
	/**
	 * With no data the fields keep these defaults. getAggregatedSummary sets neither es01 nor
	 * hasPValues.
	 */
	public static class PopulationSummary {
		public int count = 0;
		public double max = Double.NaN;
		public double min = Double.NaN;
		public double mean = Double.NaN;
		public double stddev = Double.NaN;
		public FrequencyDistribution frequencyDistribution = new FrequencyDistributionImpl();
		public boolean hasPValues = true;
		public double es01 = Double.NaN;
		public double p50 = Double.NaN;
		public double p75 = Double.NaN;
		public double p90 = Double.NaN;
		public double p99 = Double.NaN;
		public double p999 = Double.NaN;
	}

	public static PopulationSummary getSummary(double[] vals) {
		PopulationSummary result = new PopulationSummary();
		if (vals.length == 0) {
			return result;
		}
		
		// Sorting changes the caller's array; the min, max and percentile lookups below need
		// ascending order.
		Arrays.sort(vals);
		int count = vals.length;
		result.count = count;
		result.min = vals[0];
		result.max = vals[vals.length-1];
		
		double total=0;
		for (double val : vals) {
			total += val;
		}
		result.mean = total/count;
		
		FrequencyDistributionImpl frequencyDestribution = new FrequencyDistributionImpl();
		for (double val : vals) {
			frequencyDestribution.addVal(val);
		}
		result.frequencyDistribution = frequencyDestribution; 
		
		// A single value would make the n-1 divisor zero, so stddev stays NaN.
		if (count > 1) {
			double sumSquareDiffs = 0.0d;
			for (double val : vals) {
				sumSquareDiffs += Math.pow(val-result.mean,2);
			}
			result.stddev = Math.sqrt( sumSquareDiffs / (count-1) ); // for Bessel's normalisation use n-1
		}

		// The index is ceil(count*p) capped at count-1. For count 10, p50 reads vals[5], p90 reads
		// vals[9], and p99's index 10 is capped to 9.
		result.p50 = vals[Math.min( (int)Math.ceil( count*0.50 ), count-1)]; 
		result.p75 = vals[Math.min( (int)Math.ceil( count*0.75 ), count-1)];
		result.p90 = vals[Math.min( (int)Math.ceil( count*0.90 ), count-1)];
		result.p99 = vals[Math.min( (int)Math.ceil( count*0.99 ), count-1)];
		result.p999 = vals[Math.min( (int)Math.ceil( count*0.999 ), count-1)];
		
		int c=0;
		double es01=0;
		// Averages from the p90 index to the end. The start is at most count-1, so c is at least
		// 1; for count 20 this averages vals[18] and vals[19].
		for (int i=Math.min( (int)Math.ceil( count*0.90 ), count-1); i<count; i++) {
			es01+=vals[i];
			c++;
		}
		result.es01=es01/c;
		
		return result;
	}
	
	public static FrequencyDistribution getAggregatedFrequencyDistribution(List<? extends FrequencyDistribution> freqDistribs) {
		FrequencyDistributionImpl result = new FrequencyDistributionImpl();
		for (FrequencyDistribution freqDistrib : freqDistribs) {
			for (FrequencyDistributionBucket bucket : freqDistrib.getBuckets()) {
				result.addVals(bucket);
			}
		}
		return result;
	}
	
	public static PopulationSummary getAggregatedSummary(List<PopulationSummary> summaries) {
		PopulationSummary result = new PopulationSummary();
		if (summaries.isEmpty()) {
			return result;
		}
		
		int count = 0;
		double total = 0;
		double min = Double.NaN;
		double max = Double.NaN;
		double maxStddev = Double.NaN;
		List<FrequencyDistribution> freqDistribs = new ArrayList<FrequencyDistribution>();
		
		for (PopulationSummary summary : summaries) {
			// Skipping empty summaries keeps their NaN fields out of the running values. If every
			// summary is empty, count stays 0 and the mean becomes 0/0 = NaN.
			if (summary.count == 0) {
				continue;
			}
			count += summary.count;
			// Weighting each mean by its count gives the pooled mean: counts 2 and 6 with means 3
			// and 5 give total 36 and mean 4.5.
			total += summary.count * summary.mean;
			min = (Double.isNaN(min)) ? summary.min : Math.min(min, summary.min);
			max = (Double.isNaN(max)) ? summary.max : Math.max(max, summary.max);
			maxStddev = (Double.isNaN(maxStddev)) ? summary.stddev : Math.max(maxStddev, summary.stddev);
			freqDistribs.add(summary.frequencyDistribution);
		}
		
		result.count = count;
		result.min = min;
		result.max = max;
		result.mean = total/count;
		// The largest single stddev is used, not a pooled one.
		result.stddev = maxStddev;
		result.frequencyDistribution = getAggregatedFrequencyDistribution(freqDistribs);
		
		result.p50 = result.frequencyDistribution.estimatePercentile(50);
		result.p75 = result.frequencyDistribution.estimatePercentile(75);
		result.p90 = result.frequencyDistribution.estimatePercentile(90);
		result.p99 = result.frequencyDistribution.estimatePercentile(99);
		result.p999 = result.frequencyDistribution.estimatePercentile(99.9d);

		return result;
	}
	
	public static class FrequencyDistributionImpl implements FrequencyDistribution {
		private final List<FrequencyDistributionBucketImpl> buckets = new ArrayList<FrequencyDistributionBucketImpl>();
		
		@Override
		public List<FrequencyDistributionBucket> getBuckets() {
			return Collections.<FrequencyDistributionBucket>unmodifiableList(buckets);
		}
		
		@Override
		public double estimatePercentile(double percentile) {
			if (buckets.isEmpty()) {
				return Double.NaN;
			}
			
			int count = 0;
			for (FrequencyDistributionBucketImpl bucket : buckets) {
				count += bucket.count;
			}
			
			// The index is truncated. With bucket counts 3, 5, 2 and percentile 50, the index is
			// 5: it is above 3 but within 8, so the second bucket's mean is returned. Percentile
			// 100 gives index 10, which falls in the last bucket.
			int index = (int) ((percentile / 100) * count);
			
			int runningCount = 0;
			for (FrequencyDistributionBucketImpl bucket : buckets) {
				if (index <= (runningCount+bucket.count)) {
					return bucket.mean();
				}
				runningCount += bucket.count;
			}
			
			// Reached only when the index exceeds the total count, e.g. percentile 110 over 10
			// values.
			throw new IllegalStateException("Failed to estimate: =percentile="+percentile+"; count="+count+"; index="+index+"; "+toString());
		}
		
		@Override
		public String toString() {
			return buckets.toString();
		}
		
		/**
		 * Linear search over the buckets. A value no bucket holds opens a new one: 5 gets [4,8)
		 * and 0.3 gets [0.25,0.5).
		 */
		void addVal(double val) {
			for (FrequencyDistributionBucketImpl bucket : buckets) {
				if (bucket.canContain(val)) {
					bucket.addVal(val);
					return;
				}
			}
			
			FrequencyDistributionBucketImpl bucket = new FrequencyDistributionBucketImpl(nearestLowerPower(val), nearestHigherPower(val));
			addBucket(bucket);
			bucket.addVal(val);
		}
		
		void addVals(FrequencyDistributionBucket vals) {
			if (vals.count() == 0) {
				
			}
			for (FrequencyDistributionBucketImpl bucket : buckets) {
				// An incoming bucket is placed by its mean, so a new bucket matches the incoming
				// bounds when those are power-of-two bounds.
				if (bucket.canContain(vals.mean())) {
					bucket.addVals(vals);
					return;
				}
			}
			
			FrequencyDistributionBucketImpl bucket = new FrequencyDistributionBucketImpl(nearestLowerPower(vals.mean()), nearestHigherPower(vals.mean()));
			addBucket(bucket);
			bucket.addVals(vals);
		}
		
		private void addBucket(FrequencyDistributionBucketImpl bucket) {
			int i = 0;
			// Inserts before the first bucket whose lower bound is not smaller, keeping the list
			// sorted.
			while (buckets.size() > i && buckets.get(i).lowerBound < bucket.lowerBound) {
				i++;
			}
			buckets.add(i, bucket);
		}
		
		/**
		 * Largest power of two not above val; for a negative val, the negated smallest power of
		 * two not below -val.
		 */
		private double nearestLowerPower(double val) {
			double result = 1;
			if (val < 0) {
				double power = nearestLowerPower(-val);
				// For -5 the positive power is 4, which is below 5, giving -8; for -4 the result
				// is -4.
				return (power < -val) ? -2*power : -power;
			} else if (val < 1) {
				while (val < result) {
					result = result / 2;
				}
			} else {
				while (val >= result*2) {
					result = result * 2;
				}
			}
			return result;
		}
		
		/**
		 * Smallest power of two strictly above val; for a negative val, half of
		 * nearestLowerPower(val).
		 */
		private double nearestHigherPower(double val) {
			double result = 1;
			if (val < 0) {
				// Together with nearestLowerPower this gives -5 the bucket [-8,-4).
				return nearestLowerPower(val) / 2;
			} else if (val < 1) {
				while (val < (result/2)) {
					result = result / 2;
				}
			} else {
				// Strictly above, so 1 gets 2 and lands in [1,2), while 0.5 lands in [0.5,1).
				while (val >= result) {
					result = result * 2;
				}
			}
			return result;
		}
	}
	
	public static class FrequencyDistributionBucketImpl implements FrequencyDistributionBucket {
		private final double lowerBound;
		private final double upperBound;
		private int count;
		private double min = Double.NaN;
		private double max = Double.NaN;
		private double total;
		
		public FrequencyDistributionBucketImpl(double lowerBound, double upperBound) {
			this.lowerBound = lowerBound;
			this.upperBound = upperBound;
		}
		
		@Override
		public synchronized double lowerBound() {
			return lowerBound;
		}

		@Override
		public synchronized double upperBound() {
			return upperBound;
		}

		@Override
		public synchronized int count() {
			return count;
		}

		@Override
		public synchronized double mean() {
			// NaN when count is 0.
			return total / count;
		}

		@Override
		public synchronized double min() {
			return min;
		}

		@Override
		public synchronized double max() {
			return max;
		}

		synchronized void addVals(FrequencyDistributionBucket vals) {
			if (!canContain(vals.mean())) {
				throw new IllegalArgumentException("Value "+vals.mean()+" out of range: must be >= "+lowerBound+" && < "+upperBound);
			}
			// Mismatched bounds only log a warning; the values are merged anyway.
			if (vals.lowerBound() != lowerBound() || vals.upperBound() != upperBound()) {
				LOG.warning("Problem merging frequency distributions, non-matching buckets: "+toString()+"; "+vals);
			}
			
			count += vals.count();
			min =  (Double.isNaN(min)) ? vals.min() : Math.min(min, vals.min());
			max = (Double.isNaN(max)) ? vals.max() : Math.max(max, vals.max());
			// Adding count times mean keeps total equal to the sum of all merged values, so mean()
			// is the weighted mean.
			total += vals.count() * vals.mean();
		}
		
		synchronized void addVal(double val) {
			if (!canContain(val)) {
				throw new IllegalArgumentException("Value "+val+" out of range: must be >= "+lowerBound+" && < "+upperBound);
			}
			
			count++;
			min =  (Double.isNaN(min)) ? val : Math.min(min, val);
			max = (Double.isNaN(max)) ? val : Math.max(max, val);
			total += val;
		}
		
		boolean canContain(final double val) {
			// The range is half-open, so a power of two belongs to the bucket it starts.
			return (val >= lowerBound && val < upperBound);
		}
		
		@Override
		public String toString() {
			return "["+lowerBound+","+upperBound+") count="+count;
		}
	}
	
	public interface FrequencyDistribution {
		public List<FrequencyDistributionBucket> getBuckets();
		
		public double estimatePercentile(double percentile);
	}
	
	public interface FrequencyDistributionBucket {
		public double lowerBound();
		
		public double upperBound();
		
		public int count();
		
		public double mean();
		
		public double min();
		
		public double max();
	}
	

}
