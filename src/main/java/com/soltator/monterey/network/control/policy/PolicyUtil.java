package com.soltator.monterey.network.control.policy;

import com.soltator.monterey.network.deployment.MontereyDeploymentDescriptor;

/**
 * Holder for static helpers only; the private constructor prevents instances.
 */
public class PolicyUtil {
    
    private PolicyUtil() {}
    
    /** 
     * Domain identifier used for policies: the application's segment service factory name,
     * or null when there is no deployment descriptor.
     */
    public static String DOMAIN_IDENTIFIER_FOR_POLICIES(MontereyDeploymentDescriptor md) {
        if (md == null)
            return null;
        return md.getApplicationDescriptor().getSegmentServiceFactoryName("");
    }
}
