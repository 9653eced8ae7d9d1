/*
 * A variance that returns the mean unchanged at every time, with no peak above the mean and no
 * period.
 */
package com.soltator.monterey.network.bot;

public class BotVarianceConstant extends BotVariance {

	private static final long serialVersionUID = 135384034342734734L;

	/**
	 * A shared instance is enough, because equals treats every BotVarianceConstant as equal.
	 */
	public static final BotVariance INSTANCE = new BotVarianceConstant();

	public static final String NAME = "constant";
	
	@Override
	public double applyVariance(long timeUtc, double mean) {
		return 1.0d * mean ;
	}
	
	@Override
	public double getMaxVarianceFactor() {
		// Zero makes getPeakRateMsgsPerSec equal the mean rate.
		return 0;
	}

	@Override
	public String toString() {
		return "constant";
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof BotVarianceConstant;
	}
	
	@Override
	public long getPeriod() {
		return 0;
	}
}
