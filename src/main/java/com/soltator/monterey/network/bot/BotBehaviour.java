/*
 * Holds a bot's overall target rate with its BotVariance, an application parameter object, and an
 * insertion-ordered map of named segments, each with a relative weight, its own variance and its
 * own parameters. The bot loop uses isActive and computeMessagesPerSec for pacing, then
 * chooseSegment for each request, all evaluated at a mock clock time. clone copies the segment map
 * so a copy's segments can be edited without touching the original's.
 */
package com.soltator.monterey.network.bot;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;

/**
 * Items grouped here are those expected to be changed during a simulation run:
 * the overall mean rate and variance of a bot, its app-specific parameters,
 * and the weighted segments it chooses between.
 */
public class BotBehaviour<AppCustomBotParametersT, AppSegmentCustomBotParametersT> implements Serializable, Cloneable {

	private static final long serialVersionUID = -6455967515617989358L;

	double overallMeanRateMsgsPerSec;
	BotVariance overallVariance;
	AppCustomBotParametersT appCustomBotParameters;
	
	public BotBehaviour(double overallMeanRateMsgsPerSec, BotVariance overallVariance) {
		this.overallMeanRateMsgsPerSec = overallMeanRateMsgsPerSec;
		this.overallVariance = overallVariance;
	}
	
	public static class BotSegmentBehaviour<AppSegmentCustomBotParametersT> implements Serializable, Cloneable {
		private static final long serialVersionUID = -360712638319236818L;
		
		final String segmentId;
		double relativeWeight;
		BotVariance variance;
		AppSegmentCustomBotParametersT appCustomBotParameters;
		
		public BotSegmentBehaviour(String segmentId, double relativeWeight, BotVariance variance, AppSegmentCustomBotParametersT appCustomBotParameters) {
			this.segmentId = segmentId;
			this.relativeWeight = relativeWeight;
			this.variance = variance;
			this.appCustomBotParameters = appCustomBotParameters;
		}
		
		@Override
		public BotSegmentBehaviour<AppSegmentCustomBotParametersT> clone() throws CloneNotSupportedException {
			// This is a shallow copy, so the variance and the segment parameters stay shared with
			// the source.
			return (BotSegmentBehaviour<AppSegmentCustomBotParametersT>) super.clone();
		}
		
		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof BotSegmentBehaviour)) return false;
			BotSegmentBehaviour<?> other = (BotSegmentBehaviour<?>) obj;
			return Objects.equals(segmentId, other.segmentId) && relativeWeight==other.relativeWeight
					&& Objects.equals(variance, other.variance) && Objects.equals(appCustomBotParameters, other.appCustomBotParameters);
		}
		
		@Override
		public int hashCode() {
			// Hashing on segmentId alone stays consistent with equals, because equal segments have
			// equal ids.
			return Objects.hashCode(segmentId);
		}
		
		public String getSegmentId() {
			return segmentId;
		}
		
		public AppSegmentCustomBotParametersT getAppCustomBotParameters() {
			return appCustomBotParameters;
		}
		
		public void setAppCustomBotParameters(AppSegmentCustomBotParametersT appCustomBotParameters) {
			this.appCustomBotParameters = appCustomBotParameters;
		}

		public double getRelativeWeight() {
			return relativeWeight;
		}

		public BotVariance getVariance() {
			return variance;
		}

		public void setRelativeWeight(double relativeWeight) {
			this.relativeWeight = relativeWeight;
		}

		public void setVariance(BotVariance variance) {
			this.variance = variance;
		}
	}
	
	Map<String, BotSegmentBehaviour<AppSegmentCustomBotParametersT>> weightsBySegment = new LinkedHashMap<String, BotSegmentBehaviour<AppSegmentCustomBotParametersT>>();

	@Override
	public BotBehaviour<AppCustomBotParametersT, AppSegmentCustomBotParametersT> clone() throws CloneNotSupportedException {
		BotBehaviour<AppCustomBotParametersT, AppSegmentCustomBotParametersT> result = (BotBehaviour<AppCustomBotParametersT, AppSegmentCustomBotParametersT>) super.clone();
		// The map is rebuilt because super.clone would share it. Each segment is cloned shallowly,
		// and the overall variance and app parameters are shared with the original.
		result.weightsBySegment = new LinkedHashMap<String, BotSegmentBehaviour<AppSegmentCustomBotParametersT>>();
		for (Map.Entry<String, BotSegmentBehaviour<AppSegmentCustomBotParametersT>> entry : weightsBySegment.entrySet()) {
			result.weightsBySegment.put(entry.getKey(), entry.getValue().clone());
		}
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof BotBehaviour)) return false;
		BotBehaviour<?,?> other = (BotBehaviour<?,?>) obj;
		if (overallMeanRateMsgsPerSec!=other.overallMeanRateMsgsPerSec) return false;
		if (overallVariance==null) {
			if (other.overallVariance!=null) return false;
		} else {
			if (!overallVariance.equals(other.overallVariance)) return false;
		}
		if (appCustomBotParameters==null) {
			if (other.appCustomBotParameters!=null) return false;
		} else {
			if (!appCustomBotParameters.equals(other.appCustomBotParameters)) return false;
		}
		// The map comparison uses the segments' equals, so weights, variances and parameters must
		// all match.
		if (!weightsBySegment.equals(other.weightsBySegment)) return false;
		return true;
	}
	
	/** bot target mean rate */
	public double getMeanRateMsgsPerSec() {
		return overallMeanRateMsgsPerSec;
	}

	/** bot peak rate (convenience method to multiply the mean rate by the applied variance) */
	public double getPeakRateMsgsPerSec() {
		// Example: a factor of 2 on a mean of 10 gives a peak of 30. With a constant variance the
		// factor is 0, so the peak equals the mean.
		return (overallVariance.getMaxVarianceFactor()+1)*overallMeanRateMsgsPerSec;
	}
	
	/** bot overall variance (determines peak rates, and extent of flat troughs) */
	public BotVariance getVariance() {
		return overallVariance;
	}
	
	/** bot parameters (if unspecified, the bot is told via onMissingBotParameters) */ 
	public AppCustomBotParametersT getAppCustomBotParameters() {
		return appCustomBotParameters;
	}
	
	public void setOverallMeanRateMsgsPerSec(double overallMeanRateMsgsPerSec) {
		this.overallMeanRateMsgsPerSec = overallMeanRateMsgsPerSec;
	}

	public void setVariance(BotVariance overallVariance) {
		this.overallVariance = overallVariance;
	}

	public void setAppCustomBotParameters(AppCustomBotParametersT appCustomBotParameters) {
		this.appCustomBotParameters = appCustomBotParameters;
	}

	public BotSegmentBehaviour<AppSegmentCustomBotParametersT> getSegmentBehaviour(String segmentId) {
		return weightsBySegment.get(segmentId);
	}

	public Map<String, BotSegmentBehaviour<AppSegmentCustomBotParametersT>> getSegmentBehaviours() {
		// Returns the live map, so changes through it alter this behaviour.
		return weightsBySegment;
	}
	
	public void setSegmentBehaviour(String segmentId, double relativeWeight, BotVariance variance, AppSegmentCustomBotParametersT appCustomBotParameters) {
		// Replaces any segment with the same id while keeping its original position in the
		// iteration order.
		weightsBySegment.put(segmentId, new BotSegmentBehaviour<AppSegmentCustomBotParametersT>(segmentId, relativeWeight, variance, appCustomBotParameters));
	}

	public boolean removeSegment(String name) {
		return weightsBySegment.remove(name)!=null;
	}

	public void clearSegments() {
		weightsBySegment.clear();
	}
	
	
	// === CONVENIENCE METHODS ===

	public boolean isActive() {
		return overallMeanRateMsgsPerSec > 0.0000001;  // 1/(10^7 seconds) ~ 4 months
	}

	public double computeMessagesPerSec(long timeUtc) {
		// This throws if the overall variance is null.
		return overallVariance.applyVariance(timeUtc, overallMeanRateMsgsPerSec);
	}
	
	public BotSegmentBehaviour<AppSegmentCustomBotParametersT> chooseSegment(long timeUtc) {
		// weighted random choice; throws if there are no segments
		
		// first, compute the total weights
		Map<String, BotSegmentBehaviour<AppSegmentCustomBotParametersT>> weights = weightsBySegment;

		double[] w = new double[weights.size()];
		double total = 0.0;
		
		int i = 0;
		for (BotSegmentBehaviour<?> sw : weights.values()) {
			// per-segment variance
			w[i] = sw.variance.applyVariance(timeUtc, sw.relativeWeight);
			// Each weight is first scaled by its segment's variance at this time, so relative
			// shares can shift during the day.
			total += w[i];
			i++;
		}
		// pick one and return it
		double wi = Math.random() * total;
		i=0;
		for (BotSegmentBehaviour<AppSegmentCustomBotParametersT> s : weights.values()) {
			wi -= w[i++];
			// If every segment has weight zero, the draw is 0 and the first segment matches at
			// once.
			if (wi<=0.0) {
				return s;
			}
		}
		// Only reached when there are no segments, because the draw is then 0 and the loop has
		// nothing to subtract.
		throw new java.util.NoSuchElementException("no segments specified; cannot choose a segment for bot, bot will not do anything");
	}
	
	@Override
	public String toString() {
		return "meanRatePerSec="+overallMeanRateMsgsPerSec;
	}

}
