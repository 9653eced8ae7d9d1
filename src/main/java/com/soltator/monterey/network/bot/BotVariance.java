package com.soltator.monterey.network.bot;

import java.io.Serializable;

public abstract class BotVariance implements Serializable {

	private static final long serialVersionUID = -3613420489068389749L;
	
	public static final long MILLIS_IN_DAY = 24*60*60*1000; 

	/**
	 * scaling in terms of ratio to be applied to the mean (ie 1d=mean, 2d=mean twice, 0.5d=mean/2 )
	 */
	public abstract double applyVariance(long timeUtc, double mean);

	/**
	 * The peak rate is (1 + this factor) times the mean.
	 */
	public abstract double getMaxVarianceFactor();
	
	/**
	 * period of variance in ms (0 = no period, constant)
	 */
	public abstract long getPeriod();

	@Override
	public boolean equals(Object obj) {
		// Equality is decided by toString, so a subclass's toString must include every parameter
		// that distinguishes it.
		if (!(obj instanceof BotVariance)) return false;
		if (!toString().equals(obj.toString())) return false;
		return true;
	}

}
