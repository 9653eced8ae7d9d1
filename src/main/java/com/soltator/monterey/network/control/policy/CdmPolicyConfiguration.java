package com.soltator.monterey.network.control.policy;

/**
 * Marker interface.
 */
public interface CdmPolicyConfiguration {
    
}
