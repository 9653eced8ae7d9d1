/*
 * Passes every DmnPolicyManager call straight to a replaceable delegate, so holders of this object
 * keep one reference while the real policy manager behind it is swapped.
 */
package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.network.control.policy.DmnPolicyManager;
import com.soltator.monterey.network.control.policy.PolicySummary;
import com.soltator.monterey.network.control.userpolicy.UserPolicyDescriptor;

import java.util.List;

public class PolicyManagerDelegator implements DmnPolicyManager {

    /**
     * Read afresh on each forwarded call, so a change through setDelegate applies to every later
     * call; a null delegate makes the next forwarded call throw NullPointerException.
     */
    private DmnPolicyManager delegate;
    
    public PolicyManagerDelegator(DmnPolicyManager delegate) {
        this.delegate = delegate;
    }
    
    /**
     * Replaces the target for later calls only; calls already running keep the manager they read.
     */
    public void setDelegate(DmnPolicyManager newVal) {
        this.delegate = newVal;
    }
    
    @Override
    public PolicyId create(PolicyConfiguration policy) {
        return delegate.create(policy);
    }

    @Override
    public void dispose(PolicyId policy) {
        delegate.dispose(policy);
    }

    @Override
    public void disposeAll() {
        delegate.disposeAll();
    }

    @Override
    public List<UserPolicyDescriptor> getAvailableUserPolicies() {
        return delegate.getAvailableUserPolicies();
    }

    @Override
    public List<PolicySummary> getExtantPolicies() {
        return delegate.getExtantPolicies();
    }

    @Override
    public void resume(PolicyId policy) {
        delegate.resume(policy);
    }

    @Override
    public void suspend(PolicyId policy) {
        delegate.suspend(policy);
    }

    @Override
    public void updateConfiguration(PolicyId policy, PolicyConfiguration conf) {
        delegate.updateConfiguration(policy, conf);
    }

}
