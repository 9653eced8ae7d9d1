/*
 * Exposes a policy's id, name, status text and suspended or disposed flags.
 */
package com.soltator.monterey.network.control.policy;

public interface PolicySummary {

    DmnPolicyManager.PolicyId getId();

    String getName();

    boolean isSuspended();

    boolean isDisposed();

    String getStatus();
}
