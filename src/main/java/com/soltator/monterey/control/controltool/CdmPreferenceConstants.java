/*
 * Holds the control client's preference keys as string constants. They cover connection settings,
 * the application descriptor, workrate reporting, intergeography trigger and node-pool elasticity
 * policies, simulated latency and cost, the comms factory and segment colours. The four connection
 * keys are read from CloudsoftSystemProperties so they match the system property names there; all
 * the others are literal strings.
 */
package com.soltator.monterey.control.controltool;

import com.soltator.monterey.control.basic.CloudsoftSystemProperties;

public class CdmPreferenceConstants {

    // connection params
    
    public static final String CONTROL_PLANE_EXTENSION = CloudsoftSystemProperties.CONTROL_PLANE.getPropertyName();
    
    /**
     * Same text as CloudsoftSystemProperties.CONTROL_PLANE_URL,
     * "com.soltator.monterey.controlplane.url". Because the value comes from a method call, it is
     * not a compile-time constant and cannot serve as a switch case label.
     */
    public static final String REMOTE_CONTROL_PLANE_URL = CloudsoftSystemProperties.CONTROL_PLANE_URL.getPropertyName();
    
    public static final String REMOTE_CONTROL_PLANE_USERNAME = CloudsoftSystemProperties.CONTROL_PLANE_USERNAME.getPropertyName();
    
    public static final String REMOTE_CONTROL_PLANE_PASSWORD = CloudsoftSystemProperties.CONTROL_PLANE_PASSWORD.getPropertyName();

    // descriptor
    
    public static final String APP_DESCRIPTOR = "monterey.application.descriptor";

    /**
     * A separate key from CloudsoftSystemProperties.APP_BUNDLE_PATHS, which uses
     * "com.soltator.monterey.bundlePaths"; the two names do not alias each other.
     */
    public static final String APP_BUNDLE_PATHS = "monterey.application.bundlePaths";

    public static final String WORKRATE_REPORTING_PERIOD = "cdm.prefs.control.workrateReporting.period";

    public static final String FORCE_LOCAL_IP_ADDRESS = "cdm.prefs.local.ip";

    public static final String POLICY_WATERMARK_SCALING_FACTOR = "cdm.policy.watermark.scalingFactor";

    /**
     * Intergeography trigger keys come in three forms: percent of total, percent of majority and
     * absolute. Each percent form also has a variant that adds ".deltaAbove" to the same name.
     */
    public static final String POLICY_INTERGEOGRAPHY_TRIGGER_PERCENT_TOTAL = "cdm.policy.intergeo.trigger.percentTotal";

    public static final String POLICY_INTERGEOGRAPHY_TRIGGER_DELTA_ABOVE_PERCENT_TOTAL = "cdm.policy.intergeo.trigger.percentTotal.deltaAbove";

    public static final String POLICY_INTERGEOGRAPHY_TRIGGER_ABSOLUTE_TOTAL = "cdm.policy.intergeo.trigger.absoluteTotal";

    public static final String POLICY_INTERGEOGRAPHY_TRIGGER_PERCENT_MAJORITY = "cdm.policy.intergeo.trigger.percentMajority";

    public static final String POLICY_INTERGEOGRAPHY_TRIGGER_DELTA_ABOVE_PERCENT_MAJORITY = "cdm.policy.intergeo.trigger.percentMajority.deltaAbove";

    public static final String POLICY_INTERGEOGRAPHY_TRIGGER_ABSOLUTE_MAJORITY = "cdm.policy.intergeo.trigger.absoluteMajority";

    public static final String POLICY_INTERGEOGRAPHY_EXCLUDED = "cdm.policy.intergeo.excluded";
    
    /**
     * The node-pool elasticity keys share the "cdm.policy.nodePoolElasticity." prefix; only the
     * names are defined here, not units or defaults.
     */
    public static final String POLICY_NODE_POOL_ELASTICITY_MIN_HOT_SPARES = "cdm.policy.nodePoolElasticity.minHotSpares";

    public static final String POLICY_NODE_POOL_ELASTICITY_MIN_INACTIVITY_PERIOD = "cdm.policy.nodePoolElasticity.minInactivityPeriod";

    public static final String POLICY_NODE_POOL_ELASTICITY_RELEASE_RATE_PER_SEC = "cdm.policy.nodePoolElasticity.releaseRatePerSec";

    public static final String POLICY_NODE_POOL_ELASTICITY_CHECK_PERIOD = "cdm.policy.nodePoolElasticity.checkPeriod";

    public static final String LOCATION_SIMULATED_LATENCY = "cdm.prefs.latency";

    public static final String GEOGRAPHY_SIMULATED_COST = "cdm.prefs.geoCost";

    public static final String NODE_COMMS_FACTORY = "cdm.prefs.comms.factory";

    public static final String SEGMENT_COLORS = "cdm.prefs.gui.segments";

}
