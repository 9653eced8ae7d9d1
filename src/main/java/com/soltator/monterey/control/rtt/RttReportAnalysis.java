/*
 * Summarizes a list of rtts in milliseconds: count, min, max, mean, sample standard deviation,
 * five percentiles and the mean of the upper tail. The constructor sorts the given list in place
 * by trip time, then reads min and max from its ends and the percentiles by index. An empty list
 * leaves total at 0 and every other field at its starting value. A single sample sets min, max and
 * mean but leaves stddev and the percentiles NaN.
 */
package com.soltator.monterey.control.rtt;

import java.util.Collections;
import java.util.List;

@Deprecated
public class RttReportAnalysis {
    /**
     * Sentinels replaced only when at least one sample exists.
     */
    public double max = Long.MIN_VALUE;
    public double min = Long.MAX_VALUE;
    public int total = 0;
    public double mean = 0;
    public double stddev = Double.NaN;
    public double es01 = 0;

    public double p50 = Double.NaN;
    public double p75 = Double.NaN;
    public double p90 = Double.NaN;
    public double p99 = Double.NaN;
    public double p999 = Double.NaN;

    RttReportAnalysis(List<MessageRtt> rtts) {
        if (rtts.size() == 0)
            return;

        total = rtts.size();
        Collections.sort(rtts, new MessageRtt.RttComparator());
        min = rtts.get(0).getTripTimeMillisDouble();
        max = rtts.get(total - 1).getTripTimeMillisDouble();
        for (MessageRtt rtt : rtts)
            mean += rtt.getTripTimeMillisDouble();
        
        mean /= total;
        if (total <= 1)
            return;
        double sumSquareDiffs = 0;
        for (MessageRtt rtt : rtts)
            sumSquareDiffs += Math.pow(rtt.getTripTimeMillisDouble() - mean, 2);

        // Divides by total-1, the sample form, which is why a single sample returns before
        // reaching here.
        stddev = Math.sqrt(sumSquareDiffs / (total - 1));

        // The index is ceil(total*p) capped at the last element; with 10 samples, p50 reads index
        // 5 (the sixth smallest) and p90 reads index 9, while p99 and p99.9 also cap at index 9.
        p50 = rtts.get(Math.min((int)Math.ceil(total*0.5), total-1)).getTripTimeMillisDouble();
        p75 = rtts.get(Math.min((int)Math.ceil(total*0.75), total-1)).getTripTimeMillisDouble();
        p90 = rtts.get(Math.min((int)Math.ceil(total*0.90), total-1)).getTripTimeMillisDouble();
        p99 = rtts.get(Math.min((int)Math.ceil(total*0.99), total-1)).getTripTimeMillisDouble();
        p999 = rtts.get(Math.min((int)Math.ceil(total*0.999), total-1)).getTripTimeMillisDouble();

        int c = 0;
        // Averages from the p90 index to the end; with 10 samples that is only index 9, so es01
        // equals max, and c is at least 1 because the start index is at most total-1.
        for (MessageRtt rtt : rtts.subList(Math.min((int)Math.ceil(total*0.90), total-1), total)) {
            es01 += rtt.getTripTimeMillisDouble();
            ++c;
        }
        es01 /= c;
    }

    public String toString() {
        // Only the empty case is special, so a single sample prints NaN for stddev and the
        // percentiles.
        if (total == 0)
            return "no samples";
        else
            return "count=" + total + " min=" + min + " mean=" + mean + " max=" + max + " stddev=" + stddev + " p50=" + p50 + " p75=" + p75
                    + " p90=" + p90 + " es0.1=" + es01 + " p99=" + p99 + " p99.9=" + p999;
    }
}
