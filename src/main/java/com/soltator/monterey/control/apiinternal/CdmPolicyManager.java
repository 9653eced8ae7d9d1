package com.soltator.monterey.control.apiinternal;

/**
 * Marker for the policy manager of a control plane; the network sub-interface declares the operations.
 */
public interface CdmPolicyManager {
}
