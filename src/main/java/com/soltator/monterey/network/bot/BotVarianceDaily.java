package com.soltator.monterey.network.bot;

public class BotVarianceDaily extends BotVariance {

	private static final long serialVersionUID = -6187254644295422406L;

	public static double MILLIS_IN_HOUR = 60*60*1000;

	private final double offsetHours;
	
	private static final double MIN = 1;
	private static final double PEAK = 12;
	private static final double MEAN = 4.5231678;

	private static final double RATIO_PEAK_TO_MEAN = 2.6530079206877972;

	public static final String NAME = "daily";	

	static {
		// This check runs only when assertions are enabled. It verifies that the curve averages to
		// 1 over a day.
		checkMeanValue(new BotVarianceDaily(0));
	}
	
	/**
	 * @param offsetHours	shift applied to the time of day, in hours
	 */
	public BotVarianceDaily(double offsetHours) {
		this.offsetHours = offsetHours;
	}
	
	@Override
	public double applyVariance(long timeUtc, double mean) {
		// Dividing by the curve's own average makes the day average the requested mean. At the
		// peak of 12, the result is 12 / 4.5231678 ≈ 2.653 times the mean, which is
		// RATIO_PEAK_TO_MEAN.
		return computeForTime(timeUtc) * mean / MEAN;
	}

	double computeForTime(long timeUtc) {
		timeUtc += offsetHours*MILLIS_IN_HOUR;
		
		// % keeps the sign of negative times, so the loop shifts t into 0..MILLIS_IN_DAY.
		double t = timeUtc % (MILLIS_IN_DAY);
		while (t<0) t += MILLIS_IN_DAY;
		
		// Piecewise curve by hour. Arguments with startX > endX run the piece backwards, which
		// puts the zero-slope end at the later hour.
		if (t<6.5*MILLIS_IN_HOUR) {
			return flatToSlopeCubic( 1d * t / MILLIS_IN_HOUR,    0, 6.5, 1,1.5,0);

		} else if (t<8*MILLIS_IN_HOUR) {
			return flatToSlopeCubic( 1d * t / MILLIS_IN_HOUR,    6.5, 8, 1.5,4,4);

		} else if (t<10*MILLIS_IN_HOUR) {
			// startX of 10 makes the 10:00 peak of 12 flat.
			return flatToSlopeCubic( 1d * t / MILLIS_IN_HOUR,    10,8, 12,4,4);

		} else if (t<12*MILLIS_IN_HOUR) {
			return flatToSlopeCubic( 1d * t / MILLIS_IN_HOUR,    10,12, 12,8,-1.0/2);
			
		} else if (t<14.5*MILLIS_IN_HOUR) {
			return flatToSlopeCubic( 1d * t / MILLIS_IN_HOUR,    14.5, 12, 10.5, 8,-1.0/2);
			
		} else if (t<16*MILLIS_IN_HOUR) {
			return flatToSlopeCubic( 1d * t / MILLIS_IN_HOUR,    14.5, 16, 10.5, 9,-3.0/1);
			
		} else if (t<19*MILLIS_IN_HOUR) {
			return flatToSlopeCubic( 1d * t / MILLIS_IN_HOUR,    19, 16, 2, 9,-3.0/1);
			
		} else if (t<24*MILLIS_IN_HOUR) {
			return flatCubic( 1d * t / MILLIS_IN_HOUR,    18.5,24, 2,MIN);
		}
		
		assert false;
		return 1.0;
	}

	/**
	 * Example: rx = -1 gives 0, rx = 0 gives 2, and rx = 1 gives 4, so y runs from startY to endY.
	 */
	private double flatCubic(double x, double startX, double endX, double startY, double endY) {
		// creates a cubic with 0 slope at ends
		
		// normalised to -1..1
		double rx = (x-startX)/(endX-startX)*2 - 1;
		// this normalised graph runs from 0 at rx=-1 to 4 at rx=1
		double y1 = 3*rx - rx*rx*rx + 2;
		// now scale to be between 0 and 1 *and*
		// add to the start and scale to the end
		y1 = startY + (endY-startY) * (y1 / 4);
		
		return y1;
	}
	
	private double flatToSlopeCubic(double x, double startX, double endX, double startY, double endY, double endSlope) {
		// creates a cubic with 0 slope at start and defined slope at end

		// normalised
		double px = (x-startX)/(endX-startX);
		// end slope and rise, in normalised x units
		double A = endSlope*(endX-startX);
		double B = endY-startY;
		
		double yu;
		// when A is (nearly) 2B the cubic term vanishes and the curve is a parabola
		if (Math.abs(2*B-A)<1e-6) {
			 yu = B * px * px ;
		} else {
			 // This gives yu = B at px = 1 and zero slope at px = 0. For 6.5..8 with rise 2.5 and
			 // end slope 4: A = 6 and B = 2.5.
			 yu = (A-2*B) * px * px * (px - (A-3*B)/(A-2*B));
		}
		return yu + startY;
	}
	
	@Override
	public double getMaxVarianceFactor() {
		return RATIO_PEAK_TO_MEAN;
	}

	@Override
	public String toString() {
		return "daily(offset="+offsetHours+")";
	}
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof BotVarianceDaily)) return false;
		return Double.compare(offsetHours, ((BotVarianceDaily) obj).offsetHours) == 0;
	}

	@Override
	public long getPeriod() {
		return BotVariance.MILLIS_IN_DAY;
	}
	
	public static void checkMeanValue(BotVariance v) {
		// Tolerance is 0.1% of the target mean, sampled in 1000 pieces.
		assert Math.abs(integrate(v, 1000) - 1) < .001 : "mean (and peak-to-mean ratio) has not been recomputed for "+v+"; actual mean is "+integrate(v, 1000)+" times target mean" ;
	}
	
    static double integrate(BotVariance v, long pieces) {
        double result = 0;
        // Left-endpoint sum with mean 1 and no offset. A day in 1000 pieces gives 86,400 ms steps.
        for (double x=0.0d; x<v.getPeriod(); x += 1.0*v.getPeriod()/pieces) {
            result += (1.0/pieces)*v.applyVariance((long)x, 1);
        }
        return result;
    }

	
}
