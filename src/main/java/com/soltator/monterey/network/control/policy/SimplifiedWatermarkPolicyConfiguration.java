/*
 * Holds three throughput targets and a variance and spreads each target into node and pool
 * watermarks. Values come either from four parsed properties or from averages of node records'
 * per-domain throughput maps built by computeMeans, which also feeds the single count-weighted
 * mean of computeOverallMeanAndVariance; toListOfKeyEqualValueStrings writes the same four keys
 * back out.
 */
package com.soltator.monterey.network.control.policy;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.stats.SetAverager;
import com.soltator.monterey.node.api.PropertiesContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Generates an easily readable <code>PolicyConfiguration</code> based on a global computed mean and variance.
 * <p>
 * Where <code>m</code> is initialized to <code>50</code>, 
 * and <code>mr</code> is initialized to <code>90</code>,
 * and <code>tp</code> is initialized to <code>70</code>,
 * and <code>variance</code> is initialized to <code>0.1</code>,
 * the values are computed as follows:
 * <li>mNodeHighWaterMark: <code>int((1.0+2.0*variance)*mTarget)</code>.
 * <li>mPoolHighWaterMark: <code>int((1.0+variance)*mTarget)</code>.
 * <li>mPoolLowWaterMark: <code>        int((1.0-variance)*mTarget)</code>
 * <li>mNodeLowWaterMark: <code>        int((1.0-2.0*variance)*mTarget)</code>.
 * <li>mrNodeHighWaterMark: <code>int((1.0+2.0*variance)*mrTarget)</code>.
 * <li>mrPoolHighWaterMark: <code>int((1.0+variance)*mrTarget)</code>.
 * <li>mrPoolLowWaterMark: <code>        int((1.0-variance)*mrTarget)</code>
 * <li>mrNodeLowWaterMark: <code>        int((1.0-2.0*variance)*mrTarget)</code>.
 * <li>tpNodeHighWaterMark: <code>int((1.0+2.0*variance)*tpTarget)</code>.
 * <li>tpPoolHighWaterMark: <code>int((1.0+variance)*tpTarget)</code>.
 * <li>tpPoolLowWaterMark: <code>        int((1.0-variance)*tpTarget)</code>
 * <li>tpNodeLowWaterMark: <code>        int((1.0-2.0*variance)*tpTarget)</code>.
 * 
 */
public class SimplifiedWatermarkPolicyConfiguration {
    public static final String M_TARGET = "mTarget";
    public static final String MR_TARGET = "mrTarget";
    public static final String TP_TARGET = "tpTarget";
    public static final String VARIANCE = "variance";
    /**
     * Public and unchecked; a new instance holds zeros until filled, and toBasicConfiguration uses
     * whatever is present.
     */
    public double mTarget, mrTarget, tpTarget, variance;

    public SimplifiedWatermarkPolicyConfiguration() {
    }
    /**
     * Uses the keys readFromProperties parses, for example mTarget=50.0.
     */
    public Collection<String> toListOfKeyEqualValueStrings() {
        List<String> result = new ArrayList<String>();
        result.add(M_TARGET+"="+mTarget);
        result.add(MR_TARGET+"="+mrTarget);
        result.add(TP_TARGET+"="+tpTarget);
        result.add(VARIANCE+"="+variance);
        return result;
    }
    /**
     * Double.parseDouble throws on a null or non-numeric value, and fields parsed before the
     * failure stay overwritten.
     */
    public void readFromProperties(PropertiesContext properties) {
        mTarget  = Double.parseDouble(properties.getProperty(M_TARGET));
        mrTarget = Double.parseDouble(properties.getProperty(MR_TARGET));
        tpTarget = Double.parseDouble(properties.getProperty(TP_TARGET));
        variance = Double.parseDouble(properties.getProperty(VARIANCE));
    }
    /**
     * With mTarget 50 and variance 0.1 the m marks come out as node high 60, pool high 55, pool
     * low 45 and node low 40, so node marks sit at or outside pool marks for positive inputs.
     */
    public BasicWatermarkPolicyConfiguration toBasicConfiguration() {
        BasicWatermarkPolicyConfiguration result = new BasicWatermarkPolicyConfiguration();
        // m
        result.mNodeHighWaterMark =         (int)   ((   1.0 + 2.0*variance)     *mTarget);
        result.mPoolHighWaterMark =         (int)   ((   1.0 +     variance)     *mTarget);
        result.mPoolLowWaterMark =          (int)   ((   1.0 -     variance)     *mTarget);
        result.mNodeLowWaterMark =          (int)   ((   1.0 - 2.0*variance)     *mTarget);
        // mr
        result.mrNodeHighWaterMark =        (int)   ((   1.0 + 2.0*variance)     *mrTarget);
        result.mrPoolHighWaterMark =        (int)   ((   1.0 +     variance)     *mrTarget);
        result.mrPoolLowWaterMark =         (int)   ((   1.0 -     variance)     *mrTarget);
        result.mrNodeLowWaterMark =         (int)   ((   1.0 - 2.0*variance)     *mrTarget);
        // tp
        result.tpNodeHighWaterMark =        (int)   ((   1.0 + 2.0*variance)     *tpTarget);
        result.tpPoolHighWaterMark =        (int)   ((   1.0 +     variance)     *tpTarget);
        result.tpPoolLowWaterMark =         (int)   ((   1.0 -     variance)     *tpTarget);
        result.tpNodeLowWaterMark =         (int)   ((   1.0 - 2.0*variance)     *tpTarget);
        return result;
    }
    /**
     * @param domain    The application domain to filter to
     */
    public static SimplifiedWatermarkPolicyConfiguration newConfigurationFrom(Collection<NodeRecord> nodes, String domain) {
        SimplifiedWatermarkPolicyConfiguration result = new SimplifiedWatermarkPolicyConfiguration();
        Map<String, SetAverager> mean = computeMeans(nodes, domain);

        // Means are truncated to whole numbers, so 72.8 becomes 72. They are looked up under the
        // strings M, MR and TP, so they apply only when node types print as those strings.
        result.mTarget =     (int)(mean.get("M") != null ? mean.get("M").getAverage() :  50.0);
        result.mrTarget =    (int)(mean.get("MR") != null ? mean.get("MR").getAverage() :  90.0);
        result.tpTarget =    (int)(mean.get("TP") != null ? mean.get("TP").getAverage() :  70.0);
        // Truncates to four decimals: 0.123456 becomes (int)1234.56 = 1234, times 0.0001, about
        // 0.1234.
        result.variance =    mean.get("variance") != null ? (int)(mean.get("variance").getAverage()*10000.0)*0.0001 :  0.1;
        return result;
    }
    /**
     * @param nodes   Should contain all the <code>NodeRecord</code>s for all currently active <code>NodeType</code>s.
     * @param domain  The application domain to filter to
     * @return   An array of <code>[mean, variance]</code> incorporating all the entered <code>nodes</code> for a certain domain.
     */
    public static double[] computeOverallMeanAndVariance(Collection<NodeRecord> nodes, String domain) {
        // Pools raw totals and counts rather than averaging per-type means: M totalling 100 over 2
        // nodes plus TP totalling 60 over 1 gives 160/3, about 53.3, not 55.
        double result = 0;
        int count = 0;
        Map<String, SetAverager> means = computeMeans(nodes, domain);
        for (String type : new String[] {"LPP", "M", "MR", "TP"}) {
            SetAverager avgT = means.get(type);
            if (avgT != null) {
                result += avgT.getTotal();
                count += avgT.getCount();
            }
        }
        // With no samples of the four types the mean is 100; the variance, unlike in
        // newConfigurationFrom, is not truncated.
        double mean = count==0 ? 100 : result / (double)count;
        double variance =     means.get("variance") != null ? means.get("variance").getAverage() : 0.1;
        return new double[] {mean, variance};
    }
    private static Map<String,SetAverager> computeMeans(Collection<NodeRecord> nodes, String domain) {
        Map<String, SetAverager> mean = new HashMap<String, SetAverager>();
        // Each node feeds only the averager for its own type string plus a shared variance
        // averager; nodes with no throughput map for the domain are skipped.
        for (NodeRecord n : nodes) {
            Map<String,String> thrup = n.getThroughputForDomain(domain);
            if (thrup != null) {
                String val, key; SetAverager vmean;
                key = n.getNodeType()+"";
                val = thrup.get(key);
                if (val != null) {
                    vmean = mean.get(key);
                    // recompute throws UnsupportedOperationException, so these averagers must stay
                    // off any path that calls it.
                    if (vmean == null) {mean.put(key, vmean = new SetAverager(key, true) {
                        @Override
                        protected void recompute() {
                            throw new UnsupportedOperationException();
                        }});}
                    // A non-numeric value makes parseDouble throw, aborting the whole computation
                    // rather than skipping the node.
                    vmean.add(null,Double.parseDouble(val));
                }
                key = "variance";
                String varianceValue = thrup.get(key);
                if (varianceValue != null) {
                    vmean = mean.get(key);
                    if (vmean == null) {mean.put(key, vmean = new SetAverager(key, true) {
                        @Override
                        protected void recompute() {
                            throw new UnsupportedOperationException();
                        }});}
                    vmean.add(null,Double.parseDouble(varianceValue));
                }
            }
        }
        return mean;
    }
}
