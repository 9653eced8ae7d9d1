/*
 * Holds four tuning values for node-pool elasticity. Each starts at its field default and can be
 * overridden by fromPreferences from a named preference. Parsing is done per key: a null
 * preference source gives all defaults, and an absent or malformed value keeps that field's
 * default after a logged warning, so partial configuration works.
 */
package com.soltator.monterey.network.control.policy;

import com.soltator.util.Loggers;

import java.util.logging.Level;
import java.util.logging.Logger;

public class NodePoolElasticityParameters {

    private static final Logger LOG = Loggers.getLogger(NodePoolElasticityParameters.class);

    private NodePoolElasticityParameters() {}

    /**
     * The minimum number of unused nodes that must be available before
     * allowing any nodes to be released
     */
    public int minHotSpares = 0;
    
    /**
     * A node must have been idle for at least this period of time before 
     * it can be released/"expired"
     */
    public long minInactivityPeriodMillis = 1000;
    
    /**
     * The (maximum) rate at which nodes are released back to the node pool 
     */
    public double releaseRatePerSec = 1.0;

    /**
     * The period between checks performed on the node pool
     */
    public long checkPeriod = 1000;

    public static NodePoolElasticityParameters newDefault() {
        return new NodePoolElasticityParameters();
    }
    /**
     * The minInactivityPeriod preference is read as a whole number into minInactivityPeriodMillis;
     * for example, "2500" sets a 2.5 second idle threshold.
     */
    public static NodePoolElasticityParameters fromPreferences(HasPolicyNodePoolElasticityPreference prefs) {
        NodePoolElasticityParameters result = new NodePoolElasticityParameters();
        
        if (prefs != null) {
            result.minHotSpares = parseInt(prefs.getPreference("cdm.policy.nodePoolElasticity.minHotSpares"), result.minHotSpares);
            result.minInactivityPeriodMillis = parseLong(prefs.getPreference("cdm.policy.nodePoolElasticity.minInactivityPeriod"), result.minInactivityPeriodMillis);
            result.releaseRatePerSec = parseDouble(prefs.getPreference("cdm.policy.nodePoolElasticity.releaseRatePerSec"), result.releaseRatePerSec);
            result.checkPeriod = parseLong(prefs.getPreference("cdm.policy.nodePoolElasticity.checkPeriod"), result.checkPeriod);
        }
        
        return result;
    }

    /**
     * NaN falls back to the default. Null text throws inside Double.parseDouble and is caught, so
     * absent keys also give the default.
     */
    private static double parseDouble(String text, double defaultValue) {
        try {
            double d = Double.parseDouble(text);
            return Double.isNaN(d) ? defaultValue : d; 
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Illegal double value '"+text+"', using default "+defaultValue+": "+e, e);
            return defaultValue;
        }
    }
    /**
     * Accepts only whole numbers: "1.5" or "1000ms" throws NumberFormatException and the default
     * is kept, and null text is handled the same way.
     */
    private static long parseLong(String text, long defaultValue) {
        try {
            return Long.parseLong(text);
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Illegal long value '"+text+"', using default "+defaultValue+": "+e, e);
            return defaultValue;
        }
    }
    /**
     * Follows the same rule as parseLong but also rejects values outside the int range; for
     * example, "3000000000" keeps the default.
     */
    private static int parseInt(String text, int defaultValue) {
        try {
            return Integer.parseInt(text);
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Illegal int value '"+text+"', using default "+defaultValue+": "+e, e);
            return defaultValue;
        }
    }

    @Override
    public String toString() {
        return "Node-pool-elasticity policy params: " +
                "minHotSpares="+minHotSpares+"; "+
                "minInactivityPeriodMillis="+minInactivityPeriodMillis+"; " +
                "releaseRatePerSec="+releaseRatePerSec+"; " +
                "checkPeriod="+checkPeriod;
    }

    /**
     * Looks up raw preference strings by key; a null result leaves the corresponding parameter at
     * its default.
     */
    public static interface HasPolicyNodePoolElasticityPreference {
        public String getPreference(String name);
    }
}
